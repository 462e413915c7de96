// Stand-in for the host platform's IOperationResult: the result an operation plug-in may add errors to.
package kd.bos.entity.operate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public interface IOperationResult {

    void addErrorInfo(OperateErrorInfo errorInfo);
}
