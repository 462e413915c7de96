// Stand-in for the host platform's ShowFormHelper: builds the parameter of a list (picker) form.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {

    private ShowFormHelper() {
    }

    public static ListShowParameter createShowListForm(String billFormId, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(billFormId);
        parameter.setMultiSelect(multiSelect);
        return parameter;
    }
}
