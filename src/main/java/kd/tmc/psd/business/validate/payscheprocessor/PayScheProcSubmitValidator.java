/*
 * Checks payment schedule data before it is submitted, adding an error to a data entity for each
 * rule that fails. When the option "key_payschemodel" holds a serialized list of schedule models,
 * editFormValidate first checks totals, settlement types, pay channels, accounts, currencies,
 * arrival numbers and bill change on those models. Then fullAmountValidate throws if any merged
 * batch is not scheduled in full, which stops validation outright. After that, validate checks the
 * entry rows of every entity: entrusted bills, the permitted settlement types and single payment
 * limit of each account, and partial scheduling of rows whose source bill is a cas_payapplybill.
 * editFormValidate fills draftBillMap, and validateSubmit reads it, so editFormValidate must load
 * the draft bills before it calls validateSubmit.
 */
package kd.tmc.psd.business.validate.payscheprocessor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcAmountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheDraftInfo;
import kd.tmc.psd.business.service.paysche.data.provider.PayScheBaseDataProvider;
import kd.tmc.psd.common.enums.DraftPayTypeEnum;
import kd.tmc.psd.common.enums.FreezeStatusEnum;
import kd.tmc.psd.common.enums.PayChannelEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.helper.PayScheHelper;

/**
 * Inherits getOption and addErrorMessage from the base validator. Most failures are reported
 * through addErrorMessage, so one run can report many errors. Only fullAmountValidate throws.
 */
public class PayScheProcSubmitValidator extends AbstractTmcBizOppValidator {

    /**
     * Maps a draft bill's primary key to its cdm_draftbillf7 record. editFormValidate replaces the
     * whole map whenever the models carry draft ids, so entries from an earlier call are not kept.
     */
    private Map<Object, DynamicObject> draftBillMap = new HashMap<>();

    /**
     * Compared with the settlementtype field of a bd_settlementtype record in validateArrival; a
     * match makes getLcArrivalNo mandatory.
     */
    private static final String DRAFT_TYPE_ARRIVAL = "7";

    /**
     * Lists the entry paths under entryentity that the row checks in validate read from each data
     * entity.
     */
    @Override
    public List<String> getSelector() {
        List<String> list = new ArrayList<>();
        list.add("entryentity");
        list.add("entryentity.e_billno");
        list.add("entryentity.e_sourcebilltype");
        list.add("entryentity.e_balanceamt");
        list.add("entryentity.e_acctbanktype");
        list.add("entryentity.e_acctbank");
        list.add("entryentity.e_settletype");
        list.add("entryentity.e_amount");
        list.add("entryentity.e_draftamt");
        list.add("entryentity.e_draftpayacct");
        list.add("entryentity.e_draftsettletype");
        list.add("entryentity.e_settletype");
        list.add("entryentity.e_businesstype");
        list.add("entryentity.e_institutioncode");
        list.add("entryentity.e_institutionname");
        list.add("entryentity.e_isarchivemerger");
        list.add("entryentity.e_batchnum");
        list.add("entryentity.e_sourcebillnumber");
        list.add("entryentity.e_entrustpayid");
        return list;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // 全额排程校验
        String cacheDataStr = getOption().getVariableValue("key_payschemodel", "");
        // The model checks run only when the option holds a non-empty serialized list; with no
        // list, only the entry-row checks below run.
        if (EmptyUtil.isNoEmpty(cacheDataStr)) {
            editFormValidate(cacheDataStr, dataEntity);
            List<PayScheCalcModel> scheDataList = PayScheCalcModel.deserializeList(cacheDataStr);
            // A merged batch that is not fully scheduled throws here, so none of the entry-row
            // checks run for that submit.
            fullAmountValidate(scheDataList);
        }
        // 资金付款申请单不允许拆分，不可同时排款排票，也不可部分排款或部分排票
        Set<String> sourceBillNos = new HashSet<>(16);
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject bill = data.getDataEntity();

            DynamicObjectCollection entryEntities = bill.getDynamicObjectCollection("entryentity");

            // One combined message is added per entity, covering every entrusted row that fails.
            String errMsg = checkEntrustScheduleBill(entryEntities);
            if (EmptyUtil.isNoEmpty(errMsg)) {
                this.addErrorMessage(data, errMsg);
            }

            for (DynamicObject entry : entryEntities) {
                String billNo = entry.getString("e_billno");
                boolean isArchiveMerger = entry.getBoolean("e_isarchivemerger");
                // A merged archive row may have no bill number of its own; its batch number is
                // used in the error messages instead.
                if (isArchiveMerger && StringUtils.isEmpty(billNo)) {
                    billNo = entry.getString("e_batchnum");
                }
                // 排款校验结算方式
                BigDecimal amount = entry.getBigDecimal("e_amount");
                // Only a positive schedule amount is checked against the account; zero or negative
                // amounts skip both the settlement type check and the limit check.
                if (amount.compareTo(BigDecimal.ZERO) > 0) {
                    String acctBankType = entry.getString("e_acctbanktype");
                    // Only accounts of type bd_accountbanks are reloaded with their permitted
                    // settlement types and strategy; other account types are not checked here.
                    if ("bd_accountbanks".equals(acctBankType)) {
                        DynamicObject acctBank = getAccountBank(entry, "e_acctbank");
                        if (null != acctBank) {
                            DynamicObject settleType = entry.getDynamicObject("e_settletype");
                            checkSettleType(acctBank, settleType, data, billNo, ResManager.loadKDString("付款排程单号“%s”的排款结算方式不在排款付款账户的限定结算方式范围，请确认。", "PayScheProcSubmitValidator_33", "tmc-psd-business", new Object[0]));
                            // 排款校验单笔支付限额
                            DynamicObject strategy = acctBank.getDynamicObject("strategy");
                            if (EmptyUtil.isNoEmpty(strategy)) {
                                BigDecimal singlelimit = strategy.getBigDecimal("singlelimit");
                                // An empty limit means no limit applies.
                                if (EmptyUtil.isNoEmpty(singlelimit) && amount.compareTo(singlelimit) > 0) {
                                    this.addErrorMessage(data, String.format(ResManager.loadKDString("付款排程单号“%s”排款金额超出排款付款账户的单笔支付限额，请确认。", "PayScheProcSubmitValidator_34", "tmc-psd-business", new Object[0]), billNo));
                                }
                            }
                        }
                    }
                }
                // 排票校验结算方式
                BigDecimal draftAmount = entry.getBigDecimal("e_draftamt");
                // A draft amount is checked only against the permitted settlement types of the
                // draft pay account; no payment limit applies to drafts.
                if (draftAmount.compareTo(BigDecimal.ZERO) > 0) {
                    DynamicObject acctBank = getAccountBank(entry, "e_draftpayacct");
                    if (null != acctBank) {
                        DynamicObject settleType = entry.getDynamicObject("e_draftsettletype");
                        checkSettleType(acctBank, settleType, data, billNo, ResManager.loadKDString("付款排程单号“%s”的排票结算方式不在排款付款账户的限定结算方式范围，请确认。", "PayScheProcSubmitValidator_35", "tmc-psd-business", new Object[0]));
                    }
                }
                // 统计资金付款排程源单单据号
                String sourceBillType = entry.getString("e_sourcebilltype");
                // Only rows whose source bill type is cas_payapplybill take part in the
                // partial-payment check below.
                if (!"cas_payapplybill".equals(sourceBillType)) {
                    continue;
                }
                String sourceBillNo = entry.getString("e_sourcebillnumber");
                sourceBillNos.add(sourceBillNo);
            }
        }

        // 按源单单据号查询是否允许部分付款
        Map<String, Boolean> isPartPaymentMap = new HashMap<>(16);
        // Skips the lookup when no such rows exist, so the map stays empty.
        if (sourceBillNos.size() > 0) {
            isPartPaymentMap = PayScheHelper.isPartPaymentBySourceBillNo(sourceBillNos);
        }
        // With no source bills found, the second pass has nothing to check and validate ends here.
        if (isPartPaymentMap.size() == 0) {
            return;
        }

        // 资金付款申请单部分排款部分排票
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject bill = data.getDataEntity();
            DynamicObjectCollection entryEntities = bill.getDynamicObjectCollection("entryentity");

            for (DynamicObject entry : entryEntities) {
                // 判断源单据是否资金付款申请单
                String sourceBillType = entry.getString("e_sourcebilltype");
                if (!"cas_payapplybill".equals(sourceBillType)) {
                    continue;
                }

                // 源单允许部分付款时不校验
                String sourceBillNo = entry.getString("e_sourcebillnumber");
                // A source bill missing from the map, or one marked as allowing partial payment,
                // is skipped; only an explicit false is checked.
                if ((!isPartPaymentMap.containsKey(sourceBillNo)) || isPartPaymentMap.get(sourceBillNo)) {
                    continue;
                }

                // 判断本次是部分排款或部分排票
                BigDecimal balanceAmount = entry.getBigDecimal("e_balanceamt");
                BigDecimal amount = entry.getBigDecimal("e_amount");
                BigDecimal draftAmount = entry.getBigDecimal("e_draftamt");
                // PayScheHelper decides from the balance, draft amount and schedule amount whether
                // this row is split, mixes payment and draft, or schedules only part of the
                // balance.
                Boolean isSchePartPayment = PayScheHelper.isSchePartPayment(balanceAmount, draftAmount, amount);
                if (isSchePartPayment) {
                    this.addErrorMessage(data, ResManager.loadKDString("资金付款申请单不允许拆分，不可同时排款排票，也不可部分排款或部分排票。",
                        "PayScheProcSubmitValidator_27", "tmc-psd-business", new Object[0]));
                }
            }
        }
    }

    /**
     * Builds one message for rows created by an entrusted payment (non-empty e_entrustpayid) that
     * PayScheHelper marks as partial or mixed scheduling. It returns an empty string when no row
     * fails.
     */
    private String checkEntrustScheduleBill(DynamicObjectCollection entryEntities) {
        StringBuilder errMsg = new StringBuilder();
        entryEntities.forEach(e -> {
            if (EmptyUtil.isNoEmpty(e.getLong("e_entrustpayid"))) {

                BigDecimal balanceAmount = e.getBigDecimal("e_balanceamt");
                BigDecimal amount = e.getBigDecimal("e_amount");
                BigDecimal draftAmount = e.getBigDecimal("e_draftamt");
                if (PayScheHelper.isSchePartPayment(balanceAmount, draftAmount, amount)) {
                    // The CRLF is written only between messages, so a single failure gives a
                    // message without a line break.
                    if (EmptyUtil.isNoEmpty(errMsg.toString())) {
                        errMsg.append("\r\n");
                    }
                    errMsg.append(ResManager.loadKDString("付款排程单：%s由委托付款生成，不支持部分排款、部分排票、同时排款排票、批量排款、批量排票、自动排程、汇总排程。",
                            "PayScheProcSubmitValidator_39", "tmc-psd-business", new Object[]{e.getString("e_billno")}));
                }
            }
        });
        return errMsg.toString();
    }

    /**
     * 校验 结算方式
     */
    private void checkSettleType(DynamicObject acctBank, DynamicObject settleType, ExtendedDataEntity data, String billNo, String errorMsg) {
        DynamicObjectCollection settlementType = acctBank.getDynamicObjectCollection("settlementtype");
        // If the row has no settlement type, or the account permits any settlement type (empty
        // list), the check passes.
        if (EmptyUtil.isNoEmpty(settleType) && EmptyUtil.isNoEmpty(settlementType)) {
            // The permitted types are stored as a multi-select base data collection, so each id is
            // read through the fbasedataid reference.
            Set<Long> settlementTypeIds = settlementType.stream().map(s -> s.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            if (!settlementTypeIds.contains(settleType.getLong("id"))) {
                // errorMsg carries one %s, which is filled with the bill number or the batch
                // number.
                this.addErrorMessage(data, String.format(errorMsg, billNo));
            }
        }
    }

    /**
     * Returns null when the field is empty. Otherwise it reloads the account from the cache with
     * only id, settlementtype and strategy, so other account fields must not be read from the
     * result.
     */
    private DynamicObject getAccountBank(DynamicObject entry, String acctbankName) {
        DynamicObject acctBank = entry.getDynamicObject(acctbankName);
        if (EmptyUtil.isEmpty(acctBank)) {
            return null;
        }

        Long acctBankId = acctBank.getLong("id");
        return TmcDataServiceHelper.loadSingleFromCache(acctBankId, "bd_accountbanks", "id,settlementtype,strategy");
    }

    /**
     * 全额排程校验
     */
    private void fullAmountValidate(List<PayScheCalcModel> scheDataList) {
        // Only merged models that are not bill-change models must be scheduled in full; null
        // models are dropped first.
        List<PayScheCalcModel> mergeDataList = scheDataList.parallelStream()
                .filter(o -> Objects.nonNull(o) && o.isArchiveMerger() && !o.isBillDibs())
                .collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(mergeDataList)) {
            // Currency scales are fetched once for all currencies in the list, so both sides of
            // the comparison below round to the scale of their own currency.
            Map<Long, Integer> scaleMap =
                    TmcAmountHelper.getScaleMap(mergeDataList.stream().map(PayScheCalcModel::getCurrencyId).collect(Collectors.toSet()));
            Set<String> batchnumSet = new HashSet<>();
            mergeDataList.forEach(data -> {
                // The apply amount is converted with the exchange rate before comparing. For
                // example, 100.00 at rate 6.5 gives 650.00 at scale 2. A schedule amount of 600
                // plus a draft amount of 49.995 rounds half up to 650.00, which matches and
                // passes.
                BigDecimal applyAmt = data.getApplyAmt().multiply(data.getExchangerate())
                        .setScale(scaleMap.get(data.getCurrencyId()), BigDecimal.ROUND_HALF_UP);
                BigDecimal totalAmt = data.getScheAmt().add(data.getDraftBillAmt())
                        .setScale(scaleMap.get(data.getCurrencyId()), BigDecimal.ROUND_HALF_UP);
                // Any difference, above or below, marks the whole batch as not fully scheduled.
                if (applyAmt.compareTo(totalAmt) != 0) {
                    batchnumSet.add(data.getBatchnum());
                }
            });
            if (EmptyUtil.isNoEmpty(batchnumSet)) {
                // All failing batch numbers are joined with commas into one message.
                String numStr = batchnumSet.stream().collect(Collectors.joining(","));
                String errormsg = String.format(ResManager.loadKDString("操作失败。合并批次号[%s]未全额排程，请修改后再提交。",
                        "PayScheBillFullAmountValidator_0", "tmc-psd-business", new Object[0]), numStr);
                // Throwing, instead of adding an error, ends validation for every entity.
                throw new KDBizException(errormsg);
            }
        }
    }

    /**
     * 校验逻辑
     */
    private void editFormValidate(String cacheDataStr, ExtendedDataEntity[] dataEntity) {
        List<PayScheCalcModel> scheDataList = PayScheCalcModel.deserializeList(cacheDataStr);

        List<PayScheCalcModel> toValidate = new ArrayList<>();
        // These are the batch numbers that belong to merged models; toValidate is built from them.
        Set<String> batchNumbers = scheDataList.stream().filter(Objects::nonNull)
                .filter(o -> o.isArchiveMerger()).map(o -> o.getBatchnum()).collect(Collectors.toSet());
        List<PayScheCalcModel> mergeModel = scheDataList.stream().filter(Objects::nonNull)
                .filter(o -> o.isArchiveMerger()).collect(Collectors.toList());

        // Non-merged models whose batch number is not a merged batch go into toValidate. A
        // non-merged model that shares a merged batch number is left out.
        for (PayScheCalcModel psc : scheDataList) {
            String batchNum = psc.getBatchnum();
            if (!batchNumbers.contains(batchNum)) {
                toValidate.add(psc);
            }
        }

        // From here, the total, the draft loading and validateSubmit see only non-null, non-merged
        // models. Merged models reach only checkDibs, through toValidate.
        scheDataList = scheDataList.stream().filter(Objects::nonNull).filter(o -> !o.isArchiveMerger()).collect(Collectors.toList());
        // Merged models are appended after the others, so checkDibs covers them too.
        toValidate.addAll(mergeModel);

        // 校验排程总额
        BigDecimal totalAmt = BigDecimal.ZERO;
        // Absolute values stop positive and negative amounts from cancelling out. For example,
        // amounts of 100 and -100 give a total of 200, not 0.
        for (PayScheCalcModel payScheCalcModel : scheDataList) {
            // 排款、排票金额同时为0时，才提示排程总额为0
            totalAmt = totalAmt.add(payScheCalcModel.getScheAmt().abs()).add(payScheCalcModel.getDraftBillAmt().abs());
        }
        // A zero total is reported on the first entity, and the method returns early, so neither
        // validateSubmit nor checkDibs runs.
        if (totalAmt.compareTo(BigDecimal.ZERO) == 0) {
            this.addErrorMessage(dataEntity[0], ResManager.loadKDString("排程总额为0，无法提交。",
                    "PayScheProcSubmitValidator_0", "tmc-psd-business", new Object[0]));
            return;
        }
        // Draft ids from all non-merged models are flattened into one list so that the bills load
        // in one call.
        List<Long> draftBillIds = scheDataList.stream().filter(v -> EmptyUtil.isNoEmpty(v.getDraftBillIds())).map(p -> p.getDraftBillIds()).flatMap(v -> v.stream())
                .collect(Collectors.toList());

        // 加载票据
        if (draftBillIds.size() > 0) {
            DynamicObject[] draftBills = TmcDataServiceHelper.load(draftBillIds.toArray(),
                    EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
            // Keys are the bills' primary key values, which validateSubmit looks up by Long draft
            // id.
            draftBillMap = Stream.of(draftBills).collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o));
        }

        // draftBillMap must already be filled at this point, because validateSubmit reads it.
        validateSubmit(dataEntity[0], scheDataList);
        checkDibs(dataEntity[0], toValidate);
    }

    /**
     * 校验票据找零
     */
    private void checkDibs(ExtendedDataEntity entity, List<PayScheCalcModel> toValidate) {
        // 票据找零校验
        for (PayScheCalcModel payScheCalcModel : toValidate) {
            String draftPayMethod = payScheCalcModel.getDraftPayMethod();
            // 非票据付款不需要校验
            if (!DraftPayTypeEnum.DRAFTBOOK.getValue().equals(draftPayMethod)) {
                continue;
            }
            List<PayScheDraftInfo> payScheDraftInfos = payScheCalcModel.getPayScheDraftInfos();
            // A model with no draft info is skipped rather than treated as a zero face amount.
            if (EmptyUtil.isEmpty(payScheDraftInfos) || payScheDraftInfos.isEmpty()) {
                continue;
            }
            // The transfer amounts of the chosen drafts are summed, and the result goes to the
            // overload as draftnoAmt. For example, 600 plus 400 gives 1000. An empty amount counts
            // as zero; the draft info validator reports it.
            BigDecimal draftAmt = BigDecimal.ZERO;
            for (PayScheDraftInfo draftInfo : payScheDraftInfos) {
                BigDecimal transAmount = draftInfo.getTransferAmt();
                draftAmt = draftAmt.add(transAmount == null ? BigDecimal.ZERO : transAmount);
            }
            checkDibs(entity, payScheCalcModel, draftAmt);
        }
    }

    /**
     * 校验提交
     */
    private void validateSubmit(ExtendedDataEntity entity, List<PayScheCalcModel> payScheDataList) {
        // Provides the bd_accountbanks records for the currency and bank interface checks below;
        // it is built from the same model list.
        PayScheBaseDataProvider dataProvider = new PayScheBaseDataProvider(payScheDataList);

        // 排款结算方式Ids & 排票结算方式Ids
        Set<Long> lookUpIds = new HashSet<>();
        payScheDataList.stream().filter(Objects::nonNull).forEach(o -> {
            Long settleTypeId = o.getSettleTypeId();
            if (EmptyUtil.isNoEmpty(settleTypeId)) {
                lookUpIds.add(settleTypeId);
            }
        });
        payScheDataList.stream().filter(Objects::nonNull).forEach(o -> {
            Long draftSettleTypeId = o.getDraftSettleTypeId();
            if (EmptyUtil.isNoEmpty(draftSettleTypeId)) {
                lookUpIds.add(draftSettleTypeId);
            }
        });

        // 查询结算方式信息
        DynamicObjectCollection settleTypeArr = QueryServiceHelper.query("bd_settlementtype",
                "id,paymentchannel,settlementtype", new QFilter[]{new QFilter("id", "in", lookUpIds.toArray())});
        // Keys are Long ids, so lookups by getSettleTypeId and getDraftSettleTypeId match
        // directly.
        Map<Object, DynamicObject> settleTypeMap =
                settleTypeArr.stream().filter(Objects::nonNull).collect(Collectors.toMap(o -> o.getLong("id"), o -> o));

        for (PayScheCalcModel payScheCalcModel : payScheDataList) {
            String billno = payScheCalcModel.getScheNumber();
            BigDecimal scheAmt = payScheCalcModel.getScheAmt();
            BigDecimal draftBillAmt = payScheCalcModel.getDraftBillAmt();

            String scheStatus = payScheCalcModel.getScheStatus();
            // 处理合并批次号
            String mark = EmptyUtil.isEmpty(billno) ? payScheCalcModel.getBatchnum() : billno;
            // A model that is not in SCHEDULING status is skipped; the later models are still checked.
            if (EmptyUtil.isEmpty(scheStatus) || !scheStatus.equals(ScheStatusEnum.SCHEDULING.getValue())) {
                continue;
            }

            // 异币种付款业务，不支持排票
            if (BigDecimal.ZERO.compareTo(draftBillAmt) < 0) {
                if (EmptyUtil.isEmpty(payScheCalcModel.getCurrencyId())
                        || EmptyUtil.isEmpty(payScheCalcModel.getApplyCurrencyId())
                        || payScheCalcModel.getCurrencyId().compareTo(payScheCalcModel.getApplyCurrencyId()) != 0) {
                    this.addErrorMessage(entity, String.format(
                            ResManager.loadKDString("明细中的付款排程单号%s为异币种付款业务，不支持排票。",
                                    "PayScheProcSubmitValidator_32", "tmc-psd-business", new Object[0]),
                            billno));
                }
            }

            // 排款和排票金额都为0时，不校验排程日期
            if (scheAmt.compareTo(BigDecimal.ZERO) != 0 || draftBillAmt.compareTo(BigDecimal.ZERO) != 0) {
                // 校验排程日期不能为空
                Date expectDate = payScheCalcModel.getExpectDate();
                if (EmptyUtil.isEmpty(expectDate)) {
                    this.addErrorMessage(entity, String.format(
                            ResManager.loadKDString("付款排程单“%s”的排程付款日期不能为空。",
                                    "PayScheProcSubmitValidator_7", "tmc-psd-business", new Object[0]),
                            billno));
                }
            }
            if (scheAmt.compareTo(BigDecimal.ZERO) != 0) {
                // 校验排款时，排款结算方式不能为空
                Long settleTypeId = payScheCalcModel.getSettleTypeId();
                // Both null and 0 count as no settlement type.
                if (null == settleTypeId || 0 == settleTypeId) {
                    this.addErrorMessage(entity,
                            String.format(ResManager.loadKDString("付款排程单号“%s”的排款结算方式不能为空。",
                                            "PayScheProcSubmitValidator_1", "tmc-psd-business", new Object[0]),
                                    billno));
                }
                // 校验排款时，排款付款账户不能为空
                Long acctBankId = payScheCalcModel.getAcctBankId();
                DynamicObject settleTypeDO = settleTypeMap.get(settleTypeId);
                Long orgId = payScheCalcModel.getOrgId();
                // PayScheHelper decides from the organization's system parameter and the
                // settlement type whether a payment account is required. A missing account is
                // reported only when it is required.
                boolean isCheckOurAcc = PayScheHelper.isCheckOurAccBySysParam(orgId, settleTypeDO);
                if ((null == acctBankId || 0 == acctBankId) && isCheckOurAcc) {
                    this.addErrorMessage(entity,
                            String.format(ResManager.loadKDString("明细中的付款排程单号“%s”的排款付款账户不能为空。",
                                            "PayScheProcSubmitValidator_2", "tmc-psd-business", new Object[0]),
                                    billno));
                }

                // 排款支付渠道
                String payChannel = payScheCalcModel.getPayChannel();
                if (StringUtils.isEmpty(payChannel)) {
                    this.addErrorMessage(entity, String.format(
                            ResManager.loadKDString("付款排程单“%s”的排款支付渠道不能为空。",
                                    "PayScheProcSubmitValidator_3", "tmc-psd-business", new Object[0]),
                            billno));
                }

                // A null here means either no settlement type id was set or the query did not
                // return that id. Both cases get the same message, keyed by mark.
                if (settleTypeDO == null) {
                    this.addErrorMessage(entity, String.format(
                            ResManager.loadKDString("请填写付款排程单“%s”的排款结算方式。",
                                    "PayScheProcSubmitValidator_31", "tmc-psd-business", new Object[0]),
                            mark));
                } else {
                    String paymentchannel = settleTypeDO.getString("paymentchannel");
                    // This is a substring test on the stored channel text, so the check passes
                    // when payChannel appears anywhere within it. An empty restriction, or a null
                    // channel, skips the check.
                    if (EmptyUtil.isNoEmpty(paymentchannel) && payChannel != null && !paymentchannel.contains(payChannel)) {
                        this.addErrorMessage(entity, String.format(
                                ResManager.loadKDString(
                                        "付款排程单“%s”的排款支付渠道不在选定的排款结算方式限定支付渠道范围内，请更换排款支付渠道。",
                                        "PayScheProcSubmitValidator_28", "tmc-psd-business", new Object[0]),
                                mark));
                    }
                }

            }

            // 排票校验
            if (draftBillAmt.compareTo(BigDecimal.ZERO) != 0) {
                // 排票结算方式
                Long draftSettleTypeId = payScheCalcModel.getDraftSettleTypeId();
                // 校验排票时，排票结算方式不能为空
                String draftPayChannel = payScheCalcModel.getDraftpaychannel();
                // Both null and 0 count as no draft settlement type.
                if (null == draftSettleTypeId || 0 == draftSettleTypeId) {
                    this.addErrorMessage(entity,
                            String.format(ResManager.loadKDString("付款排程单“%s”的排票结算方式不能为空。",
                                            "PayScheProcSubmitValidator_4", "tmc-psd-business", new Object[0]),
                                    billno));
                }

                // 校验排票时，排票支付渠道不能为空
                if (StringUtils.isEmpty(draftPayChannel)) {
                    this.addErrorMessage(entity, String.format(
                            ResManager.loadKDString("付款排程单“%s”的排票支付渠道不能为空。",
                                    "PayScheProcSubmitValidator_5", "tmc-psd-business", new Object[0]),
                            billno));
                }

                // 校验排票时，票据不能为空
                String draftPayMethod = payScheCalcModel.getDraftPayMethod();
                // Draft ids are required only for the draft book pay method, and only while the
                // model is UnFrozen; other freeze states may have none.
                if (DraftPayTypeEnum.DRAFTBOOK.getValue().equals(draftPayMethod)) {
                    List<Long> draftBillIds = payScheCalcModel.getDraftBillIds();
                    if (EmptyUtil.isEmpty(draftBillIds) || draftBillIds.size() < 1) {
                        String freezeStatus = payScheCalcModel.getFreezeStatus();
                        if (FreezeStatusEnum.UnFrozen.getValue().equals(freezeStatus)) {
                            this.addErrorMessage(entity,
                                    String.format(ResManager.loadKDString("付款排程单“%s”的票据号不能为空。",
                                                    "PayScheProcSubmitValidator_6", "tmc-psd-business", new Object[0]),
                                            billno));
                        }
                    } else {
                        BigDecimal draftnoAmt = BigDecimal.ZERO;
                        for (Long draftBillId : draftBillIds) {
                            DynamicObject draft = draftBillMap.get(draftBillId);
                            draftnoAmt = draftnoAmt.add(draft.getBigDecimal("amount"));
                        }
                    }
                }

                Long draftPayAcctId = payScheCalcModel.getDraftAcctBankId();
                DynamicObject draftBankAcct = null;
                // When a draft pay account is set, that account must list the model's currency
                // among its permitted currencies.
                if (EmptyUtil.isNoEmpty(draftPayAcctId)) {
                    // 排票付款账户判断 是否支持付款币种
                    draftBankAcct = dataProvider.getBaseData("bd_accountbanks", draftPayAcctId);
                    Set<Long> currencyIdSet = draftBankAcct.getDynamicObjectCollection("currency").stream()
                            .map(o -> o.getDynamicObject("fbasedataid")).map(o -> (Long) o.getPkValue()).collect(Collectors.toSet());
                    if (!currencyIdSet.contains(payScheCalcModel.getCurrencyId())) {
                        this.addErrorMessage(entity,
                                String.format(ResManager.loadKDString("付款排程单号“%s”的付款账户不支持所选的付款币种，请重新选择。",
                                                "PayScheProcSubmitValidator_24", "tmc-psd-business", new Object[0]),
                                        billno));
                    }
                }

                // The BEI draft channel requires the draft account to have issetbankinterface set.
                // A model with no draft account fails this check.
                boolean isDraftBePayChannelType = PayChannelEnum.BEI.getValue().equals(payScheCalcModel.getDraftpaychannel());
                if (isDraftBePayChannelType) {
                    boolean hasBeOfDraftBankAcct = false;
                    if (null != draftBankAcct) {
                        hasBeOfDraftBankAcct = draftBankAcct.getBoolean("issetbankinterface");
                    }
                    if (!hasBeOfDraftBankAcct && draftBillAmt.compareTo(BigDecimal.ZERO) != 0) {
                        this.addErrorMessage(entity,
                                String.format(ResManager.loadKDString("付款排程单号“%s”的排票付款账户未开通银企直连，请更换排票支付渠道。",
                                                "PayScheProcSubmitValidator_25", "tmc-psd-business", new Object[0]),
                                        billno));
                    }
                }
                // A missing draft settlement type is reported again here, keyed by mark. The
                // channel restriction check works like the one for payments.
                DynamicObject settleTypeDO = settleTypeMap.get(draftSettleTypeId);
                if (settleTypeDO == null) {
                    this.addErrorMessage(entity, String.format(
                            ResManager.loadKDString("请填写付款排程单“%s”的排票结算方式。",
                                    "PayScheProcSubmitValidator_30", "tmc-psd-business", new Object[0]),
                            mark));
                } else {
                    String paymentchannel = settleTypeDO.getString("paymentchannel");
                    if (EmptyUtil.isNoEmpty(paymentchannel) && draftPayChannel != null && !paymentchannel.contains(draftPayChannel)) {
                        this.addErrorMessage(entity, String.format(
                                ResManager.loadKDString(
                                        "付款排程单“%s”的排票支付渠道不在选定的排票结算方式限定支付渠道范围内，请更换排票支付渠道。",
                                        "PayScheProcSubmitValidator_29", "tmc-psd-business", new Object[0]),
                                mark));
                    }
                }
                // Every model with a non-zero draft amount also goes through the arrival number
                // check.
                validateArrival(entity, payScheCalcModel, mark);
            }

            String bankAcctType = payScheCalcModel.getAcctBankType();
            Long bankAcctId = payScheCalcModel.getAcctBankId();
            Long currencyId = payScheCalcModel.getCurrencyId();
            boolean isBankAcctType = "bd_accountbanks".equals(bankAcctType);
            // 判断币种
            boolean isBePayType = PayChannelEnum.BEI.getValue().equals(payScheCalcModel.getPayChannel());
            DynamicObject bankAcct = null;
            // The currency check runs only for bd_accountbanks accounts with a non-zero id. It
            // fetches the account through dataProvider, not through the cache helper.
            if (isBankAcctType && bankAcctId != null && bankAcctId != 0L) {
                bankAcct = dataProvider.getBaseData("bd_accountbanks", bankAcctId);
                Set<Long> currencyIdSet = bankAcct.getDynamicObjectCollection("currency").stream()
                        .map(o -> o.getDynamicObject("fbasedataid")).map(o -> (Long) o.getPkValue()).collect(Collectors.toSet());
                if (!currencyIdSet.contains(currencyId)) {
                    this.addErrorMessage(entity,
                            String.format(ResManager.loadKDString("付款排程单号“%s”的付款账户不支持所选的付款币种，请重新选择。",
                                            "PayScheProcSubmitValidator_14", "tmc-psd-business", new Object[0]),
                                    billno));
                }
            }

            // The BEI pay channel needs an account of type bd_accountbanks with issetbankinterface
            // set. Any other account type, or no account, fails when the schedule amount is
            // non-zero.
            if (isBePayType) {
                boolean hasBe = false;
                if (isBankAcctType && bankAcct != null) {
                    hasBe = bankAcct.getBoolean("issetbankinterface");
                }
                if (!hasBe && scheAmt.compareTo(BigDecimal.ZERO) != 0) {
                    this.addErrorMessage(entity,
                            String.format(ResManager.loadKDString("付款排程单号“%s”的付款账户未开通银企直连，请更换排款支付渠道。",
                                            "PayScheProcSubmitValidator_15", "tmc-psd-business", new Object[0]),
                                    billno));
                }
            }
        }
    }

    /**
     * Requires an arrival number only when the draft settlement type's settlementtype equals
     * DRAFT_TYPE_ARRIVAL. A missing settlement type id, record or type value skips the check.
     */
    private void validateArrival(ExtendedDataEntity entity, PayScheCalcModel payScheCalcModel, String mark) {
        Long settlementId = payScheCalcModel.getDraftSettleTypeId();
        if (settlementId == null) {
            return;
        }
        DynamicObject settlementTypeObj = TmcDataServiceHelper.loadSingleFromCache(settlementId, "bd_settlementtype");
        // A settlement type that is not in the cache gives null here and so skips the check.
        String settlementType = Optional.ofNullable(settlementTypeObj).map(o -> o.getString("settlementtype")).orElseGet(() -> null);
        if (StringUtils.isEmpty(settlementType)) {
            return;
        }
        if (DRAFT_TYPE_ARRIVAL.equals(settlementType)) {
            String arrivalNo = payScheCalcModel.getLcArrivalNo();
            if (StringUtils.isEmpty(arrivalNo)) {
                this.addErrorMessage(entity, String.format(
                        ResManager.loadKDString("明细中的付款排程单号“%s”的结算号不能为空。",
                                "PayScheProcSubmitValidator_38", "tmc-psd-business", new Object[0]), mark));
            }
            return;
        }
    }

    /**
     * Runs only for bill-change models. draftnoAmt is the total of the chosen drafts' face
     * amounts. That total must cover the draft amount, and the receipt bill referenced by
     * getDibsBalance must make up the difference exactly.
     */
    private void checkDibs(ExtendedDataEntity entity, PayScheCalcModel payScheCalcModel, BigDecimal draftnoAmt) {
        // 不是找零业务，不需要校验
        Boolean isBillDibs = payScheCalcModel.isBillDibs();
        if (!isBillDibs) {
            return;
        }
        BigDecimal scheAmt = payScheCalcModel.getScheAmt();
        BigDecimal draftBillAmt = payScheCalcModel.getDraftBillAmt();
        String billno = payScheCalcModel.getScheNumber();

        // For example, drafts totalling 900 against a draft amount of 1000 are reported. The
        // method then stops, so the receipt checks do not run.
        if (draftnoAmt.compareTo(draftBillAmt) < 0) {
            this.addErrorMessage(entity,
                    String.format(ResManager.loadKDString("票据找零业务下，明细中的付款排程单号%s的票据票面金额必须大于等于付款申请金额，请重新选票",
                            "PayScheProcSubmitValidator_20", "tmc-psd-business", new Object[0]), billno));
            return;
        }

        // 再次校验根据收款单的金额
        Long dibsBalance = payScheCalcModel.getDibsBalance();
        // A model with no receipt bill id, or one whose cas_recbill cannot be loaded, gets the
        // general bill-change error.
        if (EmptyUtil.isEmpty(dibsBalance)) {
            addDibsError(entity, billno);
            return;
        }
        DynamicObject recBill = BusinessDataServiceHelper.loadSingle(dibsBalance, "cas_recbill", "id,actrecamt");
        if (EmptyUtil.isEmpty(recBill)) {
            addDibsError(entity, billno);
            return;
        }
        BigDecimal receiveAmount = recBill.getBigDecimal("actrecamt");
        // 排款金额为0，排票金额 等于 申请金额，排票金额 + 收款单金额 == 票据金额
        Boolean isAmountMatched = scheAmt.compareTo(BigDecimal.ZERO) == 0
                && draftBillAmt.compareTo(payScheCalcModel.getApplyAmt()) == 0
                && draftBillAmt.add(receiveAmount).compareTo(draftnoAmt) == 0;

        if (!isAmountMatched) {
            addDibsError(entity, billno);
        }
    }

    /**
     * Shared by every receipt-related failure in checkDibs, so these failures all produce the same
     * message for the schedule number.
     */
    private void addDibsError(ExtendedDataEntity entity, String billno) {
        this.addErrorMessage(entity, String.format(
                ResManager.loadKDString(
                        "操作失败。付款排程单%s进行票据找零业务, 所选票据或收款单金额有误，请处理后重新操作。",
                        "PayScheProcSubmitValidator_21", "tmc-psd-business", new Object[0]),
                billno));
    }
}
