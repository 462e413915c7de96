// Stand-in for the host platform's OperationResult: success flag and the errors of one operation run.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.IOperationResult;

public class OperationResult implements IOperationResult {

    private boolean success = true;
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    /** False when the run failed or any error was reported. */
    public boolean isSuccess() {
        return success && errors.isEmpty();
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    @Override
    public void addErrorInfo(OperateErrorInfo errorInfo) {
        errors.add(errorInfo);
    }
}
