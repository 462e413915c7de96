/*
 * When the payment and ticket rule is saved, this checks every row of the default-value entry. A
 * row needs a default value when its proposal is set and the proposal's number is the condition
 * value or the constant value of DefaultProposalEnum. When such a row has a blank default-value
 * text, an error is added to the entity that names the row. Rows with no proposal, or with any
 * other proposal, pass without a check.
 */
package kd.tmc.psd.business.validate.payorticketrule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.common.enums.DefaultProposalEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 付款排票规则保存时校验
 */
public class PaymentDefValueSaveValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Extends the parent selector so that each row's proposal and default-value text are
        // loaded for the check below.
        List<String> selector = super.getSelector();
        selector.add("defaultentry.eproposal");
        selector.add("defaultentry.evaldesc");
        return selector;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedData : extendedDataEntities) {
            DynamicObjectCollection defList = extendedData.getDataEntity().getDynamicObjectCollection("defaultentry");
            // An index loop is used instead of for-each because the row position is needed for the
            // message.
            for (int i=0; i<defList.size(); i++) {
                DynamicObject row = defList.get(i);
                DynamicObject proposal = row.getDynamicObject("eproposal");
                // A row with an empty proposal never requires a value, whatever its text holds.
                boolean isValRequired = EmptyUtil.isNoEmpty(proposal)
                        && StringUtils.equalsAny(proposal.getString("number"), DefaultProposalEnum.CONDITION.getValue(), DefaultProposalEnum.CONST.getValue());
                // A blank check is used, so text made only of whitespace also counts as missing.
                if (isValRequired && EmptyUtil.isBlank(row.getString("evaldesc"))) {
                    // The index is turned into a 1-based row number; for example, the first row
                    // (index 0) is reported as row 1.
                    this.addErrorMessage(extendedData, ResManager.loadKDString("请填写“默认值设置”第%s行的”默认取值”。",
                        "PaymentDefValueSaveValidator_0", "tmc-psd-business", new Object[]{String.valueOf(i + 1)} ));
                }
            }
        }
    }

}
