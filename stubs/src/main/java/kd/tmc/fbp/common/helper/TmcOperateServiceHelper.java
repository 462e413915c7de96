// Stand-in for the treasury framework's TmcOperateServiceHelper: runs an entity operation through the host.
package kd.tmc.fbp.common.helper;

import java.util.stream.Collectors;

import host.OperationRunner;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

public final class TmcOperateServiceHelper {

    private TmcOperateServiceHelper() {
    }

    public static OperationResult execOperate(String opKey, String entity, DynamicObject[] data, OperateOption option) {
        return OperationRunner.run(opKey, entity, data, null, option);
    }

    /** All error messages of the result, one per line. */
    public static String decodeErrorMsg(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("\n"));
    }
}
