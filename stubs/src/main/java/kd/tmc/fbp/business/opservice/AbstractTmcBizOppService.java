// Stand-in for the treasury framework's AbstractTmcBizOppService: base of operation plug-ins. The host
// (host.OperationRunner) makes a new instance per run and calls the hooks in its order.
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.IOperationResult;

public abstract class AbstractTmcBizOppService {

    private OperateOption option = OperateOption.create();

    /** Fields to load; a new mutable list that subclasses extend. */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    /** Main work, inside the operation transaction. */
    public abstract void process(DynamicObject[] dataEntities);

    /** Inside the transaction, after process and the built-in action. */
    public void beforeCommit(DynamicObject[] dataEntities) {
    }

    /** After the transaction committed. */
    public void afterProcess(DynamicObject[] dataEntities) {
    }

    /** Last; errors added to the result reach the caller. */
    public void onReturnOperation(IOperationResult result) {
    }

    /** After a failure rolled the transaction back. */
    public void handlerException(DynamicObject[] dataEntities) {
    }

    public Map<String, String> getOperationVariable() {
        return option.getVariables();
    }

    /** Called by the host before the hooks. */
    public void setOption(OperateOption option) {
        this.option = option;
    }
}
