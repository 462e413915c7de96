/*
 * The save of payment schedule bills runs two checks. First, if the operation option carries
 * serialized calculation models under key_payschemodel, each merged-batch model that is not
 * bill-dibs must have its scheduled amount plus draft amount equal to its apply amount at the
 * exchange rate. Any mismatch throws and stops the whole operation. Second, for entries whose
 * source is cas_payapplybill, PayScheHelper reports whether each source bill allows part payment.
 * Where a source bill does not allow it, a per-entity error is added if the entry's balance, draft
 * and amount make it a partial schedule. Because of the throw, the second check runs only when the
 * first one passes.
 */
package kd.tmc.psd.business.validate.payschebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcAmountHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.common.helper.PayScheHelper;

public class PayScheBillFullAmountValidator extends AbstractTmcBizOppValidator {

    /**
     * Used only to record the batch numbers that fail the full-amount check.
     */
    private static Log logger = LogFactory.getLog(PayScheBillFullAmountValidator.class);

    @Override
    public List<String> getSelector() {
        // A new list is built instead of extending the parent selector, so only the entry fields
        // named here are requested.
        List<String> list = new ArrayList<>();
        list.add("entryentity");
        list.add("entryentity.e_sourcebilltype");
        list.add("entryentity.e_sourcebillnumber");
        list.add("entryentity.e_balanceamt");
        list.add("entryentity.e_amount");
        list.add("entryentity.e_draftamt");
        return list;
    }
    
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // 合并批次单全额排程校验
        String cacheDataStr = getOption().getVariableValue("key_payschemodel", "");
        // If the option is absent, the default is an empty string, and the merged-batch check is
        // skipped.
        if (EmptyUtil.isNoEmpty(cacheDataStr)) {
            // The models come from the operation option, not from the entities, so this check
            // covers whatever the caller put there.
            List<PayScheCalcModel> scheDataList = PayScheCalcModel.deserializeList(cacheDataStr);
            fullAmountValidate(scheDataList);
        }
        // 部分排款校验
        Set<String> sourceBillNos = new HashSet<>(16);
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObjectCollection entryEntities = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntities) {
                String sourceBillType = entry.getString("e_sourcebilltype");
                if (!"cas_payapplybill".equals(sourceBillType)) {
                    continue;
                }
                String sourceBillNo = entry.getString("e_sourcebillnumber");
                sourceBillNos.add(sourceBillNo);
            }
        }
        Map<String, Boolean> isPartPaymentMap = new HashMap<>(16);
        // The helper is called only when at least one entry comes from cas_payapplybill; otherwise
        // the map stays empty.
        if (sourceBillNos.size() > 0) {
            isPartPaymentMap = PayScheHelper.isPartPaymentBySourceBillNo(sourceBillNos);
        }
        // An empty map means no source bill has a known part-payment rule, so the second pass
        // would flag nothing and the method returns early.
        if (isPartPaymentMap.size() == 0) {
            return;
        }
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObjectCollection entryEntities = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntities) {
                String sourceBillType = entry.getString("e_sourcebilltype");
                if (!"cas_payapplybill".equals(sourceBillType)) {
                    continue;
                }
                String sourceBillNo = entry.getString("e_sourcebillnumber");

                // Only source bills mapped to false reach the amount check; bills that are missing
                // from the map or are mapped to true (part payment allowed) are skipped.
                if (!isPartPaymentMap.containsKey(sourceBillNo) || isPartPaymentMap.get(sourceBillNo)) {
                    continue;
                }
                BigDecimal balanceAmount = entry.getBigDecimal("e_balanceamt");
                BigDecimal amount = entry.getBigDecimal("e_amount");
                BigDecimal draftAmount = entry.getBigDecimal("e_draftamt");
                // The helper decides from the balance, draft and amount values whether this entry
                // schedules only part of the bill or mixes payment and ticket.
                Boolean isSchePartPayment = PayScheHelper.isSchePartPayment(balanceAmount, draftAmount, amount);
                // The error is added once per offending entry, so an entity with several such
                // entries gets the message several times.
                if (isSchePartPayment) {
                    addErrorMessage(data, ResManager.loadKDString( "资金付款申请单不允许拆分，不可同时排款排票，也不可部分排款或部分排票。",
                            "PayScheBillFullAmountValidator_1", "tmc-psd-business", new Object[0] ));
                }
            }
        }
    }


    /**
     * Unlike the per-entity errors in validate, a failure here throws a KDBizException, which
     * stops the operation for every entity at once.
     */
    private void fullAmountValidate(List<PayScheCalcModel> scheDataList) {
        // 验证数据-合并批次数据未全额排程-不允许保存数据过滤出来
        List<PayScheCalcModel> mergeDataList = scheDataList.parallelStream()
                .filter(o -> Objects.nonNull(o) && o.isArchiveMerger() && !o.isBillDibs()) // 是合并数据 且 非款票同启
                .collect(Collectors.toList());
        // If no model is both merged and not bill-dibs, nothing is checked and no currency scales
        // are fetched.
        if (EmptyUtil.isNoEmpty(mergeDataList)){
            // 币种-精度映射
            Map<Long, Integer> scaleMap = TmcAmountHelper.getScaleMap(
                    mergeDataList.stream().map(PayScheCalcModel::getCurrencyId).collect(Collectors.toSet()));

            // The set removes duplicate batch numbers, so a batch with several failing models
            // appears only once in the message.
            Set<String> batchnumSet = new HashSet<>();
            // Each model is compared on its own, and both sides are rounded to the currency's
            // scale with rounding mode 4 (half-up). For example, an apply amount of 100.00 at rate
            // 7 gives 700.00, while a scheduled 500 plus a draft 199.995 rounds to 700.00, so they
            // match; a scheduled 500 plus a draft 199 gives 699.00, and the batch is recorded.
            mergeDataList.forEach(data -> {
                // 申请金额
                BigDecimal applyAmt = data.getApplyAmt().multiply(data.getExchangerate()).setScale(scaleMap.get(data.getCurrencyId()), BigDecimal.ROUND_HALF_UP);
                // 排款金额+排票金额
                BigDecimal totalAmt = data.getScheAmt().add(data.getDraftBillAmt()).setScale(scaleMap.get(data.getCurrencyId()), BigDecimal.ROUND_HALF_UP);

                // 合并批次数据全额排款排票验证。合并批次数据的合并组内 金额之和（排款金额+排票金额） = 申请金额，才可以保存数据
                if (applyAmt.compareTo(totalAmt) != 0){
                    // compareTo ignores the difference in scale, so 700.0 and 700.00 count as
                    // equal and only a real difference in value records the batch.
                    batchnumSet.add(data.getBatchnum());
                }
            });

            // 合并批次数据的合并组内 金额之和（排款金额+排票金额） != 申请金额
            if (EmptyUtil.isNoEmpty(batchnumSet)) {
                // Batch numbers are joined with commas, for example "B1,B2", and placed in the %s
                // of the localized message.
                String numStr = batchnumSet.stream().collect(Collectors.joining(","));
                logger.info("--- PayScheBillFullAmountValidator,fullAmountValidate: error numStr={}", numStr);
                String errormsg = String.format(ResManager.loadKDString( "操作失败。合并批次号%s未全额排程，请修改后再保存。",
                        "PayScheBillFullAmountValidator_2", "tmc-psd-business", new Object[0] ), numStr);
                // Throwing here means the part-payment pass below never runs for this call.
                throw new KDBizException(errormsg);
            }
        }
    }
}
