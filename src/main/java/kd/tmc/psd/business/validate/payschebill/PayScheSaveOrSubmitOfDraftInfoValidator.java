/*
 * Checks the draft info of payment schedule models passed in as a serialized list under the option
 * variable key_payschemodel, and checks nothing when that variable is empty. A model is kept only
 * if it has draft infos and is either an archive merger or has no batch number. No kept model may
 * have an empty or negative transfer amount. Models that are not bill dibs must also have transfer
 * amounts that sum to the draft bill amount, while bill-dibs models go through checkBillDibs,
 * which only looks for negative amounts. All messages are attached to the first data entity.
 */
package kd.tmc.psd.business.validate.payschebill;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheDraftInfo;

/**
 * 排程单保存或提交时，校验转让金额是否为空或小于0，票面信息是否合法
 */
public class PayScheSaveOrSubmitOfDraftInfoValidator extends AbstractTmcBizOppValidator {

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // The models come from the option, not from the data entities, so the entity array serves
        // only as the target for messages.
        String cacheDataStr = getOption().getVariableValue("key_payschemodel", "");
        if (EmptyUtil.isNoEmpty(cacheDataStr)) {
            List<PayScheCalcModel> scheDataList = PayScheCalcModel.deserializeList(cacheDataStr);
            scheDataList = scheDataList.stream()
                    .filter(o-> EmptyUtil.isNoEmpty(o.getPayScheDraftInfos()))
                    .filter(o-> o.isArchiveMerger() || EmptyUtil.isEmpty(o.getBatchnum()))
                    .collect(Collectors.toList());
            for (PayScheCalcModel payScheCalcModel : scheDataList) {
                String message = String.format(ResManager.loadKDString("批次号为%s",
                        "PayScheSaveOfDraftInfoValidator_5", "tmc-psd-business",  new Object[0]), payScheCalcModel.getBatchnum());
                // Archive mergers are named in messages by their batch number, others by their
                // schedule number.
                String mark = payScheCalcModel.isArchiveMerger() ? message : payScheCalcModel.getScheNumber();
                // 转让金额不能为空
                Optional<PayScheDraftInfo> anyEmptyTransferAmtOp = payScheCalcModel.getPayScheDraftInfos().stream()
                        .filter(o-> EmptyUtil.isEmpty(o.getTransferAmt()))
                        .findAny();
                // This message does not stop the model's remaining checks, which pass over empty
                // amounts, so an empty amount counts as zero in the sum below.
                if (anyEmptyTransferAmtOp.isPresent()) {
                    addErrorMessage(extendedDataEntities[0], String.format(ResManager.loadKDString("%s 排程单对应的票面信息内的票据转让金额需大于0。",
                            "PayScheSaveOfDraftInfoValidator_1", "tmc-psd-business",  new Object[0]), mark));
                }
                // 非排票时，还需校验转让金额之和与排票金额是否相等
                if (!payScheCalcModel.isBillDibs()) {
                    BigDecimal draftBillAmt = payScheCalcModel.getDraftBillAmt();
                    if (EmptyUtil.isEmpty(draftBillAmt)) {
                        // An empty draft bill amount is treated as zero, so any non-zero transfer
                        // total then fails the equality check.
                        draftBillAmt = BigDecimal.ZERO;
                    }
                    List<PayScheDraftInfo> payScheDraftInfos = payScheCalcModel.getPayScheDraftInfos();
                    List<PayScheDraftInfo> negativeAmtDraftInfos = payScheDraftInfos.stream()
                            .filter(o-> o.getTransferAmt() != null && BigDecimal.ZERO.compareTo(o.getTransferAmt()) > 0)
                            .collect(Collectors.toList());
                    if (!negativeAmtDraftInfos.isEmpty()) {
                        String errMsg = negativeAmtDraftInfos.stream()
                                .map(draftinfo -> String.format(ResManager.loadKDString("%1$s 排程单对应票面信息转让金额不能小于0，当前金额为 %2$s，请修改。",
                                        "PayScheSaveOfDraftInfoValidator_3", "tmc-psd-business",  new Object[0]),
                                        mark, draftinfo.getTransferAmt()))
                                .collect(Collectors.joining("\r\n"));
                        // After the negative amounts are reported the model is skipped, so the sum
                        // check below never adds a second message for it.
                        addErrorMessage(extendedDataEntities[0], errMsg);
                        // 若转让金额小于0，则无需再校验下方的票面和排程金额是否相等
                        continue;
                    }

                    // 校验转让金额之和是否与排票金额相等
                    BigDecimal draftTransferAmtSum = payScheCalcModel.getPayScheDraftInfos().stream()
                            .filter(Objects::nonNull)
                            .map(PayScheDraftInfo::getTransferAmt)
                            .filter(Objects::nonNull)
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    // compareTo ignores scale, so 1000.00 equals 1000. With a draft bill amount of
                    // 1000, transfers of 600 and 400 pass, while 600 and 300 sum to 900 and fail.
                    if (draftBillAmt.compareTo(draftTransferAmtSum) != 0) {
                        addErrorMessage(extendedDataEntities[0], String.format(ResManager.loadKDString("%s 排程单对应的票面信息内的票据转让金额与排票金额不相等，请修改。",
                                "PayScheSaveOfDraftInfoValidator_2", "tmc-psd-business",  new Object[0]), mark));
                    }
                } else {
                    // Bill-dibs models skip the sum comparison.
                    checkBillDibs(extendedDataEntities, payScheCalcModel, mark);
                }
            }
        }
    }

    /**
     * Reports every negative transfer amount of the model in one CRLF-joined message on the first
     * data entity, and adds nothing when all amounts are zero or above.
     */
    public void checkBillDibs(ExtendedDataEntity[] extendedDataEntities, PayScheCalcModel payScheCalcModel, String mark) {
        List<PayScheDraftInfo> payScheDraftInfos = payScheCalcModel.getPayScheDraftInfos();
        List<PayScheDraftInfo> negativeAmtDraftInfos = payScheDraftInfos.stream()
                .filter(o-> o.getTransferAmt() != null && BigDecimal.ZERO.compareTo(o.getTransferAmt()) > 0)
                .collect(Collectors.toList());
        if (!negativeAmtDraftInfos.isEmpty()) {
            String errMsg = negativeAmtDraftInfos.stream()
                    .map(draftinfo -> String.format(ResManager.loadKDString("%1$s 排程单对应票面信息转让金额不能小于0，当前金额为 %2$s，请修改。",
                            "PayScheSaveOfDraftInfoValidator_3", "tmc-psd-business",  new Object[0]),
                            mark, draftinfo.getTransferAmt()))
                    .collect(Collectors.joining("\r\n"));
            addErrorMessage(extendedDataEntities[0], errMsg);
        }
    }
}
