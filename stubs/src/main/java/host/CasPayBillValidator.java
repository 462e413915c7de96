// Stand-in for the cash module's validators of the pay bill's delete and charge-back operations: a paid
// pay bill (billstatus D) can be neither deleted nor charged back.
package host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;

public class CasPayBillValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject payBill = data.getDataEntity();
            if (BillStatusEnum.PAYED.getValue().equals(payBill.getString("billstatus"))) {
                addErrorMessage(data, String.format("Pay bill %s is already paid.", payBill.getString("billno")));
            }
        }
    }
}
