/*
 * Allows the abnormal-status change only for payment schedule bills that are currently paying and
 * whose payment response is still waiting; every other bill gets an error.
 */
package kd.tmc.psd.business.validate.payschebill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.psd.common.enums.PayScheRespEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;

/**
 * 付款排程单异常状态变更校验器
 */
public class PayScheErrChangeValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds schedulstatus and payrespstatus so both are loaded for the check.
        List<String> selector = super.getSelector();
        selector.add("schedulstatus");
        selector.add("payrespstatus");
        return  selector;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            String scheStatus = data.getString("schedulstatus");
            String respStatus = data.getString("payrespstatus");
            // Both conditions must hold; failing either one, for example a paying bill that
            // already has a response, produces the same message.
            if (!ScheStatusEnum.PAYING.getValue().equals(scheStatus)
                    || !PayScheRespEnum.WAIT_RESP.getValue().equals(respStatus)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("付款中且付款响应状态为等待响应的排程单，才能进行异常状态变更。", "PayScheErrChangeValidator_0", "tmc-psd-business",  new Object[0]));
            }
        }
    }
}
