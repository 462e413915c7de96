// Stand-in for the host platform's FormShowParameter: how to open a form (plain holder).
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {

    private String formId;
    private final Map<String, Object> customParams = new HashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private OperationStatus status;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }
}
