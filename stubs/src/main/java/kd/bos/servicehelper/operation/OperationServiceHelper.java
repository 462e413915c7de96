// Stand-in for the host platform's OperationServiceHelper: runs an entity operation with its validators
// and plug-ins (see host.OperationRunner).
package kd.bos.servicehelper.operation;

import host.OperationRunner;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] data, OperateOption option) {
        return OperationRunner.run(opKey, entity, data, null, option);
    }

    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        return OperationRunner.run(opKey, entity, null, pks, option);
    }
}
