// Stand-in for the host platform's ListShowParameter: how to open a list form (plain holder).
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private boolean multiSelect;
    private Object selectedRow;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public Object getSelectedRow() {
        return selectedRow;
    }

    public void setSelectedRow(Object selectedRow) {
        this.selectedRow = selectedRow;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
