/*
 * Runs one-key automatic scheduling over the selected payment schedule bills (psd_schedulebill)
 * and saves and audits the bills that pass. process loads the bills and, for organizations whose
 * rule combines, adds unscheduled sibling bills of the same payment application. It turns them
 * into calc models, gives shared batch numbers through addBillBatchNum, and schedules each
 * organization separately with its draft-bill data and default accounts. It then writes the
 * results back, validates them in check, saves the bills that have no error and sets them to
 * audit. errorInfoList and errIdSet are shared by addErrorMessage, check, process and
 * onReturnOperation, which hands the collected errors to the operation result.
 */
package kd.tmc.psd.business.opservice.payschebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcAmountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.bean.PayScheParam;
import kd.tmc.psd.business.service.paysche.IDraftBillBatchProvider;
import kd.tmc.psd.business.service.paysche.IPayScheService;
import kd.tmc.psd.business.service.paysche.autosche.AutoScheDataCreator;
import kd.tmc.psd.business.service.paysche.autosche.bill.DraftBillBatchProvider;
import kd.tmc.psd.business.service.paysche.autosche.data.DraftBillCoreData;
import kd.tmc.psd.business.service.paysche.data.PayScheDataTransfer;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.provider.PayScheBaseDataProvider;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;
import kd.tmc.psd.business.service.paysche.service.PayScheServiceFactory;
import kd.tmc.psd.common.enums.DraftPayTypeEnum;
import kd.tmc.psd.common.enums.FreezeStatusEnum;
import kd.tmc.psd.common.enums.PayChannelEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;

/**
 * 一键自动排程
 */
public class PayScheBillAutoScheService extends AbstractTmcBizOppService {

    /**
     * Adds every field key of psd_schedulebill to the base selector, so the operation loads bills
     * with all of their fields.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("psd_schedulebill");
        selector.addAll(entityType.getAllFields().keySet());
        return selector;
    }

    /**
     * 处理排程申请单信息
     *
     * @param dynamicObjects 实体信息
     */
    public void process(DynamicObject[] dynamicObjects) throws KDException {

        // Filled by getDynamicObject with payment application ids that already have a bill inside
        // the scheduling flow; addBillBatchNum then skips those applications.
        Set<Long> noSchedulePayBillIds = new HashSet<>(16);
        // Selected bills, freshly reloaded, followed by any sibling bills that were added; these
        // same objects are written to and saved later.
        DynamicObject[] newDynamicObjects = getDynamicObject(dynamicObjects, noSchedulePayBillIds);
        List <PayScheCalcModel> scheModels = new PayScheDataTransfer().transScheDataToCalcModelList(Arrays.asList(newDynamicObjects));

        // The grouped lists hold the same model instances as scheModels, so batch numbers and
        // scheduling results written through one view are visible in the other.
        Map<Long, List<PayScheCalcModel>> orgIdGroupedMap = scheModels.stream().collect(Collectors.groupingBy(PayScheCalcModel::getOrgId));

        // 添加批次号
        Map<Long, DynamicObject> defaultRules = new HashMap<>(16);
        addBillBatchNum(scheModels, orgIdGroupedMap, noSchedulePayBillIds, defaultRules);

        // One page id shared by the scheduling calls of every organization in this run.
        String virtualPageId = String.valueOf(DB.genGlobalLongId());
        IPayScheService payScheService = PayScheServiceFactory.getPayScheService(defaultRules);
        // Collectors.toMap throws if two bills share a primary key; getDynamicObject removes
        // already-selected ids from the added siblings before merging them.
        Map<Object, DynamicObject> scheBillMap = Stream.of(newDynamicObjects).collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o));

        // Decimal scale per currency, used by reCalcBalance when each model's balance is
        // recalculated.
        Map<Long, Integer> scaleMap = TmcAmountHelper.getScaleMap(scheModels.stream().map(PayScheCalcModel::getCurrencyId).collect(Collectors.toSet()));

        // The keys are copied into a new set so the provider calls get their own collection, not a
        // view of the grouped map.
        Set<Long> orgIds = orgIdGroupedMap.keySet();
        Set<Long> orgIdSet = new HashSet<>(orgIds.size());
        orgIdSet.addAll(orgIds);

        IDraftBillBatchProvider billProvider = DraftBillBatchProvider.getInstance();
        // Each draft-bill dataset is fetched once for all organizations, and the per-organization
        // set is picked out inside the loop.
        Map<Long, Set<DraftBillCoreData>> allBankBills = billProvider.getAllBankBills(orgIdSet);// 银行单据数据
        Map<Long, Set<DraftBillCoreData>> allBizBills = billProvider.getAllBizBills(orgIdSet);// 业务单据数据
        Map<Long, Set<DraftBillCoreData>> allBankPayBills = billProvider.getAllBankPayBills(orgIdSet);// 银行付款单据数据
        Map<Long, Set<DraftBillCoreData>> allBizPayBills = billProvider.getAllBizPayBills(orgIdSet);// 业务付款单据数据
        Map<Long, DynamicObject> defaultCashAccounts = PayScheHelper.getDefaultCashAccount(orgIdSet);
        Map<Long, DynamicObject> defaultBankAccounts = PayScheHelper.getDefaultBankAccount(orgIdSet);

        // Each organization is scheduled on its own, so an exception in one organization marks
        // only its bills and the loop carries on.
        for (Map.Entry<Long, List<PayScheCalcModel>> entry : orgIdGroupedMap.entrySet()) {
            PayScheDataTransfer dataTransfer = new PayScheDataTransfer();

            Long orgId = entry.getKey();
            try {
                // An organization with no data of a kind gets whatever get returns for a missing
                // key, and that value is passed into the parameter unchanged.
                Set<DraftBillCoreData> bankBills = allBankBills.get(orgId);
                Set<DraftBillCoreData> bankPayBills = allBankPayBills.get(orgId);
                Set<DraftBillCoreData> bizBills = allBizBills.get(orgId);
                Set<DraftBillCoreData> bizPayBills = allBizPayBills.get(orgId);

                PayScheParam param = new PayScheParam();
                param.setOrgId(orgId);
                param.setScheDataList(entry.getValue());
                param.setPageId(virtualPageId);
                param.setBankBills(bankBills);
                param.setBankPayBills(bankPayBills);
                param.setBizBills(bizBills);
                param.setBizPayBills(bizPayBills);
                param.setDefaultCashAccounts(defaultCashAccounts.get(orgId));
                param.setDefaultBankAccounts(defaultBankAccounts.get(orgId));

                // Scheduling results are read back later from the same model objects in
                // entry.getValue().
                payScheService.autoScheduleByOneKey(param);

                String errMsg = ResManager.loadKDString("无符合条件的一键自动排程规则，请确认。", "PayScheBillAutoScheService_1", "tmc-psd-business");
                // A model that matched no one-key rule gets an error, which puts its bill in
                // errIdSet; it is still written back below but is excluded from the save.
                for (PayScheCalcModel paySche : entry.getValue()) {
                    if (paySche.isNotMatchAutoScheRule()) {
                        DynamicObject scheBill = scheBillMap.get(paySche.getScheId());
                        if (scheBill != null) {
                            addErrorMessage(scheBill, errMsg);
                        }
                    }
                }

            } catch (Exception e) {
                // On failure every bill of the organization gets the exception text. continue
                // skips the write-back, so these bills keep their loaded values and are never
                // saved.
                for (PayScheCalcModel paySche : entry.getValue()) {
                    paySche.reCalcBalance(scaleMap.get(paySche.getCurrencyId()));
                    DynamicObject scheBill = scheBillMap.get(paySche.getScheId());
                    if (scheBill != null) {
                        addErrorMessage(scheBill, e.getMessage());
                    }
                }
                continue;
            }

            // 将改好的排程写回排程单操作数据包
            // 校验 一方排程单数据错误时，剩余排程单仍然继续流程
            PayScheBaseDataProvider dataProvider = new PayScheBaseDataProvider(entry.getValue());

            for (PayScheCalcModel paySche : entry.getValue()) {
                // If the currency is missing from scaleMap, a null scale is passed to
                // reCalcBalance.
                paySche.reCalcBalance(scaleMap.get(paySche.getCurrencyId()));
                DynamicObject scheBill = scheBillMap.get(paySche.getScheId());
                if (scheBill == null) continue;
                // waitpayamt is reset to applyamt before the model properties are copied onto the
                // bill.
                scheBill.set("waitpayamt", scheBill.get("applyamt"));
                // A fresh empty map is passed for every bill, so nothing is carried from one bill
                // to the next.
                dataTransfer.transCalcModelPropsToPayScheData(scheBill, paySche, dataProvider, new HashMap<>(2));
            }
        }


        // Provider over the models of all organizations, because check validates every model in
        // one pass.
        PayScheBaseDataProvider dataProvider = new PayScheBaseDataProvider(scheModels);
        check(scheBillMap, scheModels, dataProvider);

        // errIdSet now holds bills that failed scheduling, had no matching rule or failed check;
        // only the rest are saved.
        List<DynamicObject> successDataList = Arrays.stream(newDynamicObjects).filter(o -> !errIdSet.contains(o.getLong("id"))).collect(Collectors.toList());

        // With nothing to save the method just returns; the errors collected so far still reach
        // the caller through onReturnOperation.
        if (successDataList.size() == 0) return;

        // Runs the standard save operation. A failed save throws with the decoded message, so no
        // bill gets the audit status update below.
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "psd_schedulebill",
                successDataList.toArray(new DynamicObject[0]), OperateOption.create());
        if (!saveResult.isSuccess()) {
            throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(saveResult));
        }
        List<DynamicObject> needUpdateScheIdList = new ArrayList<>(successDataList.size());
        for (DynamicObject payScheBill : successDataList) {
            // A bare object of the bill type carries only the fields to update.
            // newDynamicObjects[0] exists because successDataList is non-empty here.
            DynamicObject scheBillUpdateInfo = new DynamicObject(newDynamicObjects[0].getDynamicObjectType());
            scheBillUpdateInfo.set("id", payScheBill.getPkValue());
            scheBillUpdateInfo.set("billstatus", BillStatusEnum.AUDIT.getValue());

            BigDecimal checkAmt = payScheBill.getBigDecimal("amount");
            BigDecimal checkDraftAmt = payScheBill.getBigDecimal("draftamt");
            // Sets further audit-time fields on the update object from the saved bill's amount and
            // draftamt.
            PayScheHelper.scheBillTransAuditProcess(scheBillUpdateInfo, checkAmt, checkDraftAmt);
            needUpdateScheIdList.add(scheBillUpdateInfo);
        }
        // Writes only the fields set on the bare objects, not the full bills.
        SaveServiceHelper.update(needUpdateScheIdList.toArray(new DynamicObject[0]));

    }

    /**
     * Instance state that collects error entries during process; onReturnOperation copies them
     * into the operation result.
     */
    private List<OperateErrorInfo> errorInfoList = new ArrayList<>(8);

    /**
     * Ids of bills with at least one error. addErrorMessage adds to it, check skips ids already in
     * it, and process leaves these ids out of the save.
     */
    private Set<Long> errIdSet = new HashSet<>(8);

    /**
     * -------------------------------- 校验规则集合 --------------------------
     */
    private void check(Map<Object, DynamicObject> scheBillMap, List<PayScheCalcModel> scheModels, PayScheBaseDataProvider dataProvider) {


        // Each rule adds its own error, so one bill can collect several messages. The errIdSet
        // test runs only once, at the top of the loop.
        for (PayScheCalcModel payScheCalcModel : scheModels) {
            Long scheId = payScheCalcModel.getScheId();
            // Bills that already failed in scheduling get no further validation messages.
            if (errIdSet.contains(scheId)) continue;

            DynamicObject entity = scheBillMap.get(scheId);
            if (entity == null) continue;

            String billno = payScheCalcModel.getScheNumber();

            BigDecimal scheAmt = payScheCalcModel.getScheAmt();
            BigDecimal draftBillAmt = payScheCalcModel.getDraftBillAmt();

            // 一键排程，只能选择未排程的排程申请单
            if (!ScheStatusEnum.NOSCHEDULE.getValue().equals(payScheCalcModel.getScheStatus())) {
                String scheStatusMsg = String.format(ResManager.loadKDString("请选择排程状态为未排程的付款申请单。", "PayScheBillAutoScheService_10", "tmc-psd-business"), billno);
                addErrorMessage(entity, scheStatusMsg);
            }


            // The cash (排款) checks run only when scheAmt is non-zero; a bill scheduled entirely as
            // draft, with scheAmt 0, skips them.
            if (scheAmt.compareTo(BigDecimal.ZERO) != 0) {
                // 结算方式
                Long settleTypeId = payScheCalcModel.getSettleTypeId();
                // An id of 0 is treated the same as a missing id.
                if (null == settleTypeId || 0 == settleTypeId) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString("付款排程单号%s的排款结算方式不能为空。", "PayScheBillAutoScheService_2", "tmc-psd-business"), billno));
                }

                // 付款账户
                Long acctBankId = payScheCalcModel.getAcctBankId();
                if (null == acctBankId || 0 == acctBankId) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString("付款排程单号%s的排款付款账户不能为空。", "PayScheBillAutoScheService_3", "tmc-psd-business"), billno));
                }

                // 付款通道
                String payChannel = payScheCalcModel.getPayChannel();
                if (StringUtils.isEmpty(payChannel)) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString("付款排程单号%s的排款支付渠道不能为空。", "PayScheBillAutoScheService_4", "tmc-psd-business"), billno));
                }

                // 校验排款结算方式及其限定的支付渠道
                DynamicObject settleTypeDO = dataProvider.getBaseData("bd_settlementtype", payScheCalcModel.getSettleTypeId());
                // An unset settlement type gives both this message and the "cannot be empty" one
                // above, because the lookup by a null or zero id does not find a record.
                if (settleTypeDO == null) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString("请填写付款排程单“%s”的排款结算方式。",
                            "PayScheProcSubmitValidator_31", "tmc-psd-business"), billno));
                } else {
                    String paymentchannel = settleTypeDO.getString("paymentchannel");
                    // paymentchannel lists the channels allowed for the settlement type. An empty
                    // value allows any channel; otherwise the bill's channel code must appear in
                    // the string. A null channel, already reported above, skips the check.
                    if (EmptyUtil.isNoEmpty(paymentchannel) && payChannel != null && !paymentchannel.contains(payChannel)) {
                        addErrorMessage(entity, String.format(ResManager.loadKDString("付款排程单“%s”的排款支付渠道不在选定的排款结算方式限定支付渠道范围内，请更换排款支付渠道。",
                                "PayScheProcSubmitValidator_28", "tmc-psd-business"), billno));
                    }
                }



                Long payAcctId = payScheCalcModel.getAcctBankId();
                // Uses the same id as acctBankId above. The account rules below run only when the
                // account record is found.
                DynamicObject payBankAcct = dataProvider.getBaseData("bd_accountbanks", payAcctId);
                if (payBankAcct != null && EmptyUtil.isNoEmpty(payBankAcct)) {
                    Set<Long> currencyIdSet = payBankAcct.getDynamicObjectCollection("currency").stream()
                            .map(o -> o.getDynamicObject("fbasedataid"))
                            .map(o -> (Long) o.getPkValue())
                            .collect(Collectors.toSet());
                    // The bill's currency must be among the account's currencies; an account with
                    // no currencies fails this for every bill.
                    if (!currencyIdSet.contains(payScheCalcModel.getCurrencyId())) {
                        addErrorMessage(entity, String.format(ResManager.loadKDString("付款排程单号%s的排款付款账户不支持所选的付款币种，请重新选择。", "PayScheBillAutoScheService_18", "tmc-psd-business"), billno));
                    }
                    // BEI needs issetbankinterface and ONLINEBANK needs isopenbank on the account.
                    // Other channels have no account capability check.
                    if (PayChannelEnum.BEI.getValue().equals(payScheCalcModel.getPayChannel())) {
                        boolean isSetBankInterface = payBankAcct.getBoolean("issetbankinterface");
                        if (!isSetBankInterface) {
                            addErrorMessage(entity, String.format(ResManager.loadKDString("付款排程单号%s的排款付款账户未开通银企直连，请更换排票支付渠道。",
                                    "PayScheBillAutoScheService_12", "tmc-psd-business"), billno));
                        }
                    } else if (PayChannelEnum.ONLINEBANK.getValue().equals(payScheCalcModel.getPayChannel())) {
                        boolean isOpenBank = payBankAcct.getBoolean("isopenbank");
                        if (!isOpenBank) {
                            addErrorMessage(entity, String.format(ResManager.loadKDString("付款排程单号%s的排款付款账户未开通网上银行，请更换排票支付渠道。",
                                    "PayScheBillAutoScheService_13", "tmc-psd-business"), billno));
                        }
                    }

                    // 校验结算方式
                    Set<Long> settlementTypeIds = payBankAcct.getDynamicObjectCollection("settlementtype").stream()
                            .map(o -> o.getDynamicObject("fbasedataid"))
                            .map(o -> (Long) o.getPkValue())
                            .collect(Collectors.toSet());
                    // 结算方式匹配付款银行账户做校验
                    if (settleTypeDO != null && settlementTypeIds.size() > 0 && !settlementTypeIds.contains(settleTypeDO.getLong("id"))) {
                        // Reached only when the account lists settlement types and the chosen one
                        // is absent; an account with an empty list accepts any settlement type.
                        addErrorMessage(entity, String.format(ResManager.loadKDString("付款排程单号“%s”的排款结算方式不在排款付款账户的限定结算方式范围，请确认。",
                                "PayScheBillAutoScheService_19", "tmc-psd-business"), billno));
                    }

                    // 校验单笔支付限额
                    DynamicObject strategy = payBankAcct.getDynamicObject("strategy");
                    if (EmptyUtil.isNoEmpty(strategy)) {
                        BigDecimal singlelimit = strategy.getBigDecimal("singlelimit");
                        if (EmptyUtil.isNoEmpty(singlelimit)) {
                            // Strictly greater fails: with a single limit of 100000, a scheAmt of
                            // 100000 passes and 100000.01 fails.
                            if (scheAmt.compareTo(singlelimit) > 0) {
                                addErrorMessage(entity, String.format(ResManager.loadKDString("付款排程单号“%s”排款金额超出排款付款账户的单笔支付限额，请确认。",
                                        "PayScheBillAutoScheService_20", "tmc-psd-business"), billno));
                            }
                        }
                    }
                }
            }

        // The draft (排票) checks run when draftBillAmt is non-zero, so a bill split between cash
        // and draft goes through both sections.
        if (draftBillAmt.compareTo(BigDecimal.ZERO)!=0) {
                // 结算方式
                Long draftSettleTypeId = payScheCalcModel.getDraftSettleTypeId();

                // 支付渠道
                String draftPayChannel = payScheCalcModel.getDraftpaychannel();

                if (null == draftSettleTypeId || 0 == draftSettleTypeId) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString("付款排程单号%s的排票结算方式不能为空。", "PayScheBillAutoScheService_5", "tmc-psd-business"), billno));
                }

                if (StringUtils.isEmpty(draftPayChannel)) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString("付款排程单号%s的排票支付渠道不能为空。", "PayScheBillAutoScheService_6", "tmc-psd-business"), billno));
                }

                String draftPayMethod = payScheCalcModel.getDraftPayMethod();
                // For the DRAFTBOOK method, an empty draft bill list is an error only when the
                // freeze status is UnFrozen; other freeze statuses pass.
                if (DraftPayTypeEnum.DRAFTBOOK.getValue().equals(draftPayMethod)) {
                    List<Long> draftBillIds = payScheCalcModel.getDraftBillIds();
                    if (EmptyUtil.isEmpty(draftBillIds) || draftBillIds.size() < 1) {
                        // 是否冻结
                        String freezeStatus = payScheCalcModel.getFreezeStatus();
                        if (FreezeStatusEnum.UnFrozen.getValue().equals(freezeStatus)) {
                            addErrorMessage(entity, String.format(ResManager.loadKDString("付款排程单号%s的票据号不能为空。", "PayScheBillAutoScheService_7", "tmc-psd-business"), billno));
                        }
                    }
                }

                // 校验排票付款账户是否支持付款币种
                Long draftPayAcctId = payScheCalcModel.getDraftAcctBankId();
                DynamicObject draftBankAcct = null;
                // draftBankAcct stays null when no draft account id is set or the id is not found.
                // Then the BEI and online-bank checks below fail and the settlement-type range
                // check is skipped.
                if (EmptyUtil.isNoEmpty(draftPayAcctId)) {
                    draftBankAcct = dataProvider.getBaseData("bd_accountbanks", draftPayAcctId);
                    if (draftBankAcct != null) {
                        Set<Long> currencyIdSet = draftBankAcct.getDynamicObjectCollection("currency").stream()
                                .map(o -> o.getDynamicObject("fbasedataid"))
                                .map(o -> (Long) o.getPkValue())
                                .collect(Collectors.toSet());
                        if (!currencyIdSet.contains(payScheCalcModel.getCurrencyId())) {
                            addErrorMessage(entity, String.format(ResManager.loadKDString("付款排程单号%s的排票付款账户不支持所选的付款币种，请重新选择。", "PayScheBillAutoScheService_8", "tmc-psd-business"), billno));
                        }
                    }
                }


                // 选择银企直连，校验付款账户是否开通银企直连
                boolean isDraftBePayChannelType = PayChannelEnum.BEI.getValue().equals(payScheCalcModel.getDraftpaychannel());
                if (isDraftBePayChannelType) {
                    // A missing draft account counts as not connected, so a BEI channel without an
                    // account always gets this error.
                    boolean hasBeOfDraftBankAcct = false;
                    if (draftBankAcct != null) {
                        hasBeOfDraftBankAcct = draftBankAcct.getBoolean("issetbankinterface");
                    }
                    if (!hasBeOfDraftBankAcct && draftBillAmt.compareTo(BigDecimal.ZERO) != 0) {
                        addErrorMessage(entity, String.format(ResManager.loadKDString("付款排程单号%s的排票付款账户未开通银企直连，请更换排票支付渠道。",
                                "PayScheBillAutoScheService_9", "tmc-psd-business"), billno));
                    }
                }

                // 选择网上银行，校验付款账户是否开通网上银行
                boolean isDraftBePayChannelOnline = PayChannelEnum.ONLINEBANK.getValue().equals(payScheCalcModel.getDraftpaychannel());
                if (isDraftBePayChannelOnline) {
                    // As with BEI, a missing draft account counts as not having online banking.
                    boolean hasOpenBank = false;
                    if (draftBankAcct != null) {
                        hasOpenBank = draftBankAcct.getBoolean("isopenbank");
                    }
                    if (!hasOpenBank) {
                        addErrorMessage(entity, String.format(ResManager.loadKDString("付款排程单号%s的排票付款账户未开通网上银行，请更换排票支付渠道。",
                                "PayScheBillAutoScheService_11", "tmc-psd-business"), billno));
                    }
                }
                // 结算方式
                DynamicObject settleTypeDO = dataProvider.getBaseData("bd_settlementtype", draftSettleTypeId);
                // Looked up by the draft settlement type id; an unset id gives this message as
                // well as the "cannot be empty" one above.
                if (settleTypeDO == null) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString("请填写付款排程单“%s”的排票结算方式。",
                            "PayScheProcSubmitValidator_30", "tmc-psd-business"), billno));
                } else {
                    String paymentchannel = settleTypeDO.getString("paymentchannel");
                    // Same allowed-channel rule as the cash side: an empty paymentchannel allows
                    // any draft channel, and a null draft channel skips the check.
                    if (EmptyUtil.isNoEmpty(paymentchannel) && draftPayChannel != null && !paymentchannel.contains(draftPayChannel)) {
                        addErrorMessage(entity, String.format(ResManager.loadKDString("付款排程单“%s”的排票支付渠道不在选定的排票结算方式限定支付渠道范围内，请更换排票支付渠道。",
                                "PayScheProcSubmitValidator_29", "tmc-psd-business"), billno));
                    }
                }
                // 校验结算方式
                if (draftBankAcct != null) {
                    // Settlement types allowed on the draft payment account, compared with the
                    // draft settlement type.
                    Set<Long> settlementTypeIds = draftBankAcct.getDynamicObjectCollection("settlementtype").stream()
                            .map(o -> o.getDynamicObject("fbasedataid"))
                            .map(o -> (Long) o.getPkValue())
                            .collect(Collectors.toSet());
                    // 结算方式匹配付款银行账户做校验
                    if (settleTypeDO != null && settlementTypeIds.size() > 0 && !settlementTypeIds.contains(settleTypeDO.getLong("id"))) {
                        // An account with an empty settlement-type list accepts any draft
                        // settlement type.
                        addErrorMessage(entity, String.format(ResManager.loadKDString("付款排程单号“%s”的排票结算方式不在排款付款账户的限定结算方式范围，请确认。",
                                "PayScheBillAutoScheService_21", "tmc-psd-business"), billno));
                    }
                }
            }
        }
    }

    /**
     * 添加失败信息
     *
     * @param paySche 排程申请单实体
     * @param msg     失败信息
     */
    private void addErrorMessage(DynamicObject paySche, String msg) {
        // Builds an Error-level entry tied to the bill's primary key and entity name. The message
        // is prefixed with the bill's billno and a colon, e.g. "PS-001:" followed by msg.
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error,
                paySche.getPkValue(),
                paySche.getDynamicObjectType().getName());
        operateErrorInfo.setMessage(paySche.get("billno") + ":" + msg);
        errorInfoList.add(operateErrorInfo);
        // Recording the id here is what keeps the bill out of the save in process and out of later
        // validation in check.
        errIdSet.add(paySche.getLong("id"));
    }

    /**
     * 记录失败信息
     *
     * @param e 处理的日志明细
     */
    @Override
    public void onReturnOperation(IOperationResult e) throws KDException {
        // Base handling runs first, then every error collected during process is appended to the
        // result returned to the caller.
        super.onReturnOperation(e);
        // 逻辑错误处理
        for (OperateErrorInfo operateErrorInfo : errorInfoList) {
            e.addErrorInfo(operateErrorInfo);
        }
    }


    /**
     * 在操作前获取，请求中是否存在重复数据，如果存在的话，生成一样的批次号
     */
    private void addBillBatchNum(List<PayScheCalcModel> scheModels, Map<Long, List<PayScheCalcModel>> orgIdGroupedMap, Set<Long> noSchedulePayBillIds, Map<Long, DynamicObject> defaultRules) {

        // Only payment applications that have more than one schedule model in this request get a
        // shared batch number.
        Map<Long, List<PayScheCalcModel>> groupByPayBillIdMap = scheModels.stream().collect(Collectors.groupingBy(PayScheCalcModel::getPayBillId));

        // A page id separate from the one process uses for scheduling.
        String pageId = String.valueOf(DB.genGlobalLongId());

        Map<Long, String> sourceBatchNums = new HashMap<>(16);

        Set<Long> orgIds = new HashSet<>(16);
        // The first pass only collects organizations, taken from each group's first model, so the
        // organizations and their rules can be loaded in one batch.
        for (Map.Entry<Long, List<PayScheCalcModel>> entry : groupByPayBillIdMap.entrySet()) {
            List<PayScheCalcModel> payScheCalcModels = entry.getValue();
            if (payScheCalcModels == null || payScheCalcModels.size() <= 1 ) {
                continue;
            }
            PayScheCalcModel payScheCalcModel = payScheCalcModels.get(0);
            Long orgId = payScheCalcModel.getOrgId();
            orgIds.add(orgId);
        }

        DynamicObject[] orgs = TmcDataServiceHelper.load(orgIds.toArray(), EntityMetadataCache.getDataEntityType("bos_org"));
        // If the load returns an organization more than once, the first copy is kept.
        Map<Long, DynamicObject> orgMap = Arrays.stream(orgs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (o1, o2) -> o1));

        AutoScheDataCreator asdc = new AutoScheDataCreator(orgIds);
        Map<Long, DynamicObject> rules = asdc.getRules();

        // The second pass works out a batch number for each multi-model application.
        for (Map.Entry<Long, List<PayScheCalcModel>> entry : groupByPayBillIdMap.entrySet()) {
            List<PayScheCalcModel> payScheCalcModels = entry.getValue();
            if (payScheCalcModels == null || payScheCalcModels.size() <= 1) {
                continue;
            }

            PayScheCalcModel payScheCalcModel = payScheCalcModels.get(0);
            Long orgId = payScheCalcModel.getOrgId();
            long payBillId = entry.getKey();
            // Applications that already have a bill inside the scheduling flow get no new batch
            // number.
            if (noSchedulePayBillIds.contains(payBillId)) {
                continue;
            }
            AutoScheDataCreator autoScheDataCreator = new AutoScheDataCreator(orgId, pageId, entry.getValue(), true);
            DynamicObject org = orgMap.get(orgId);
            DynamicObject rule = rules.get(orgId);
            String batchNum = autoScheDataCreator.getBatchNum(payBillId, org, rule);


            // The creator's default rules are merged only when it returns a non-empty rule for
            // this application; all of its entries are then added.
            Map<Long, DynamicObject> ruleMap = autoScheDataCreator.getDefaultRules();
            if (ruleMap != null && ruleMap.get(payBillId) != null
                    && EmptyUtil.isNoEmpty(ruleMap.get(payBillId))) {
                defaultRules.putAll(ruleMap);
            }

            // A batch number is kept only if it is non-empty and the group's first model is
            // unscheduled.
            if (StringUtils.isNotEmpty(batchNum) && ScheStatusEnum.NOSCHEDULE.getValue().equals(payScheCalcModel.getScheStatus())) {
                sourceBatchNums.put(payBillId, batchNum);
            }
        }

        // Returning here still leaves the default rules gathered above in place for process.
        if (sourceBatchNums.isEmpty()) {
            return;
        }

        Set<Long> masterPayBillIds = new HashSet<>(16);
        for (Map.Entry<Long, List<PayScheCalcModel>> entry : orgIdGroupedMap.entrySet()) {
            List<PayScheCalcModel> payScheCalcModels = entry.getValue();
            // Organization groups with fewer than two models are skipped.
            if (payScheCalcModels.size() == 0 || payScheCalcModels.size() == 1) continue;

            for (PayScheCalcModel payScheCalcModel : payScheCalcModels) {

                // 将操作数据包中的相同付款申请单ID的批次号换成是增加的批次号，并将此单据置为主单，只置一次
                long payBillId = payScheCalcModel.getPayBillId();
                // Every model of a numbered application gets the same batch number.
                // masterPayBillIds.add returns true only once per application, so only the first
                // model met in iteration order becomes the master.
                if (sourceBatchNums.containsKey(payBillId)) {
                    String batchNum = sourceBatchNums.get(payBillId);
                    payScheCalcModel.setBatchnum(batchNum);
                    if (masterPayBillIds.add(payBillId)) {
                        payScheCalcModel.setMasterData(true);
                    }
                }
            }
        }

    }

    /**
     * 加载所选排程单，并对合并排程的组织补充同一付款申请单下其余未排程的排程单
     */
    private DynamicObject[] getDynamicObject(DynamicObject[] dynamicObjects, Set<Long> noSchedulePayBillIds) {
        // Only the ids of the incoming objects are used; the bills are reloaded in full from the
        // database.
        List<Long> existIds = Arrays.stream(dynamicObjects).map(v -> v.getLong("id")).collect(Collectors.toList());
        DynamicObject[] payScheduleObject = TmcDataServiceHelper.load(existIds.toArray(), EntityMetadataCache.getDataEntityType("psd_schedulebill"));
        Map<Long, Set<Long>> orgPayBillIds = new HashMap<>(payScheduleObject.length);
        // Builds organization (from company) to payment application ids from each bill's e_payid
        // entries. Bills without entries add nothing, and null ids are skipped.
        for (DynamicObject dynamicObject : payScheduleObject) {
            DynamicObjectCollection entries = dynamicObject.getDynamicObjectCollection("entrys");
            if (entries == null || entries.size() == 0) continue;
            Long org = dynamicObject.getDynamicObject("company").getLong("id");
            Set<Long> payBillIds = orgPayBillIds.computeIfAbsent(org, v -> new HashSet<>(16));
            for (DynamicObject entry : entries) {
                Long payBillId = entry.getLong("e_payid");
                if (payBillId == null) {
                    continue;
                }
                payBillIds.add(payBillId);
            }
        }
        Set<Long> removeOrgId = new HashSet<>(32);
        // Rules for each organization; organizations whose rule does not combine are removed, so
        // only combining organizations get sibling bills added.
        AutoScheDataCreator autoScheDataCreator = new AutoScheDataCreator(orgPayBillIds.keySet());
        Map<Long, DynamicObject> rules = autoScheDataCreator.getRules();
        for (Long orgId : orgPayBillIds.keySet()) {
            DynamicObject rule = rules.get(orgId);
            boolean isCombine = autoScheDataCreator.isCombine(rule);
            if (!isCombine) removeOrgId.add(orgId);
        }
        orgPayBillIds.keySet().removeIf(p -> removeOrgId.contains(p));

        Set<Long> payIds = new HashSet<>(32);
        for (Map.Entry<Long, Set<Long>> entry : orgPayBillIds.entrySet()) {
            payIds.addAll(entry.getValue());
        }

        //查询同一付款申请单下的排程单据
        DynamicObject[] scheduleBills = null;
        // Without any combining organization scheduleBills stays null and only the selected bills
        // are returned.
        if (payIds.size() > 0) {
            // Finds every schedule bill with an entry for any of these applications, loading only
            // id, status and e_payid.
            QFilter qPayId = new QFilter("entrys.e_payid", "in", payIds);
            DynamicObject[] payScheduleBills = TmcDataServiceHelper.load("psd_schedulebill", "id, schedulstatus, entrys.e_payid",
                    new QFilter[]{qPayId});

            // Example: application P has bill A (selected), B (noschedule) and C in a status
            // outside the four excluded ones. P is flagged here, and later only B is added as a
            // sibling.
            noSchedulePayBillIds.addAll(getNoSchedulePayIds(payScheduleBills));

            List<DynamicObject> scheduledBills = getScheduleObjects(payScheduleBills);
            // removeIds covers every bill not in noschedule, including charged-back, re-scheduled
            // and discarded ones, so only unscheduled siblings are added.
            Set<Long> removeIds = scheduledBills.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
            List<Long> payScheduleBillsIds = Arrays.stream(payScheduleBills).map(v -> v.getLong("id")).collect(Collectors.toList());
            // Selected bills are removed so they are not loaded twice, which keeps scheBillMap
            // free of duplicate keys.
            payScheduleBillsIds.removeAll(existIds);
            payScheduleBillsIds.removeAll(removeIds);

            scheduleBills = TmcDataServiceHelper.load(payScheduleBillsIds.toArray(),
                    EntityMetadataCache.getDataEntityType("psd_schedulebill"));

        }

        // Selected bills come first and the added siblings follow in one combined array.
        DynamicObject[] newDynamicObjects = new DynamicObject[payScheduleObject.length];
        if (scheduleBills != null && scheduleBills.length > 0) {
            newDynamicObjects = new DynamicObject[payScheduleObject.length + scheduleBills.length];
        }
        System.arraycopy(payScheduleObject, 0, newDynamicObjects, 0, payScheduleObject.length);
        if(scheduleBills != null && scheduleBills.length > 0){
            System.arraycopy(scheduleBills, 0, newDynamicObjects, payScheduleObject.length, scheduleBills.length);
        }

        return newDynamicObjects;
    }

    /**
     * 获取已进入排程流程（非退单、重新排程、废弃、未排程）的单据对应的付款申请单id
     */
    private Set<Long> getNoSchedulePayIds(DynamicObject[] payScheduleBills) {
        // Statuses treated as outside the scheduling flow; a bill in any other status marks all of
        // its payment applications.
        Set<String> scheduleStatus = new HashSet<>(4);
        scheduleStatus.add("yetchargeback");
        scheduleStatus.add("afreshsche");
        scheduleStatus.add("discard");
        scheduleStatus.add("noschedule");
        List<DynamicObject> inFlowBills = Arrays.stream(payScheduleBills).filter(v -> !scheduleStatus.contains(v.getString("schedulstatus"))).collect(Collectors.toList());
        Set<Long> noSchedulePayBillIds = new HashSet<>(16);
        for (DynamicObject scheduleBill : inFlowBills) {
            DynamicObjectCollection entries = scheduleBill.getDynamicObjectCollection("entrys");
            if (entries == null || EmptyUtil.isEmpty(entries) || entries.size() == 0) continue;
            for (DynamicObject entry : entries) {
                // Every e_payid of the bill's entries is added, without a null check.
                noSchedulePayBillIds.add(entry.getLong("e_payid"));
            }
        }
        return noSchedulePayBillIds;
    }


    /**
     * 排程状态不为未排程的单据
     */
    private List<DynamicObject> getScheduleObjects(DynamicObject[] payScheduleBills) {
        // Keeps bills whose status is anything except noschedule; getDynamicObject uses their ids
        // to exclude them from the added siblings.
        return Arrays.stream(payScheduleBills).filter(v -> !v.getString("schedulstatus").equals("noschedule")).collect(Collectors.toList());
    }

}
