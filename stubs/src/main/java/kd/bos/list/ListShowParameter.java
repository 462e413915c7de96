// Stand-in for the host platform's ListShowParameter: how to open a list form (plain holder).
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private Object selectedRow;
    private boolean multiSelect;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public Object getSelectedRow() {
        return selectedRow;
    }

    public void setSelectedRow(Object selectedRow) {
        this.selectedRow = selectedRow;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
