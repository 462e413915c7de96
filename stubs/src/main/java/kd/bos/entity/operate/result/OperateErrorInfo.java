// Stand-in for the host platform's OperateErrorInfo: one error of an operation, tied to a record
// (error code, level and entity are not kept: every error the callers raise is an Error).
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {

    private final Object pkValue;
    private String message;
    private String billNo;

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue, String entityNumber) {
        this.pkValue = pkValue;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
