/*
 * Implements the payment-scheduling service over in-memory PayScheCalcModel lists that a
 * scheduling page loads, edits and later saves. loadProcessor builds that list from stored
 * schedule bills and adds one virtual record per merge batch number; the auto, sum and batch-fill
 * operations hand the list to AutoPayScheHandler, append any records it creates, give them fresh
 * IDs and refresh their draft details. The merge, split, freeze, refuse and carry-over operations
 * check each record, drop the ineligible ones from the caller's list with an error message, and
 * change the rest in place. updateScheData and batchUpdateScheData check edited copies against the
 * originals, recalculate exchange rates, draft amounts and draft locks, and copy accepted edits
 * back. The page ID passed to many methods keys the draft lock cache, so locks are taken and
 * released per page.
 */
package kd.tmc.psd.business.service.paysche.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.SerialNumberHelper;
import kd.tmc.fbp.common.helper.TmcAmountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.bean.PayScheParam;
import kd.tmc.psd.business.service.paysche.IPayScheService;
import kd.tmc.psd.business.service.paysche.autosche.AutoPayScheHandler;
import kd.tmc.psd.business.service.paysche.autosche.bill.DraftBillLockCache;
import kd.tmc.psd.business.service.paysche.data.PayScheDataTransfer;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessResult;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessorInfo;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheDraftInfo;
import kd.tmc.psd.business.service.paysche.data.config.PayScheConfigData;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;
import kd.tmc.psd.business.service.paysche.sumsche.data.SumScheInfo;
import kd.tmc.psd.business.utils.PayScheduleUtil;
import kd.tmc.psd.common.enums.DraftPayTypeEnum;
import kd.tmc.psd.common.enums.FreezeStatusEnum;
import kd.tmc.psd.common.enums.PayChannelEnum;
import kd.tmc.psd.common.enums.QuotationEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.enums.SettleMentTypeEnum;
import kd.tmc.psd.common.helper.LoggerPrintHelper;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 付款排程业务服务实现
 */
public class PayScheServiceImpl implements IPayScheService {

    /**
     * Shared static logger used by freeze, draft-lock release and merge checks.
     */
    private static Log logger = LogFactory.getLog(PayScheServiceImpl.class);

    /**
     * Default rule objects keyed by ID; set only by the one-argument constructor and passed to
     * AutoPayScheHandler before auto scheduling runs. When the no-argument constructor is used it
     * stays null and the handler keeps its own rules.
     */
    private Map<Long, DynamicObject> defaultRules;

    public PayScheServiceImpl() {
    }

    public PayScheServiceImpl(Map<Long, DynamicObject> defaultRules) {
        this.defaultRules = defaultRules;
    }

    /**
     * Each createNewProcessor variant only builds the creator that matches its inputs
     * (organisation, period and currencies; date range; or chosen schedule bills) and returns what
     * that creator's createProcessor yields, including the new processor ID.
     */
    @Override
    public PayScheProcessResult<Long> createNewProcessor(Long orgId, Long schePeriodId, List<Long> currencyIds) {
        return new PayScheProcessorCreator(orgId, schePeriodId, currencyIds).createProcessor();
    }

    @Override
    public PayScheProcessResult<Long> createNewProcessor(Long orgId, Date startDate, Date endDate, List<Long> currencyIds) {
        return new PayScheProcessorByStartEndDateCreator(orgId, startDate, endDate, currencyIds).createProcessor();
    }

    @Override
    public PayScheProcessResult<Long> createNewProcessor(List<Long> scheBillIds) {
        return new PayScheProcessorDirectCreator(scheBillIds).createProcessor();
    }

    /**
     * The afresh variant passes the chosen schedule bill IDs together with a new start and end
     * date to its creator.
     */
    @Override
    public PayScheProcessResult<Long> createNewProcessorByAfresh(List<Long> scheBillIds, Date startDate, Date endDate) {
        return new PayScheProcessorByAfreshCreator(scheBillIds, startDate, endDate).createProcessor();
    }

    @Override
    public PayScheProcessResult<Long> createNewProcessorByStartEndDate(List<Long> scheBillIds) {
        return new PayScheProcessorDirectByStartEndDateCreator(scheBillIds).createProcessor();
    }

    @Override
    public PayScheProcessResult<List<PayScheCalcModel>> loadProcessor(Long processorId) {
        // Starts empty so that a processor with no schedule bills returns an empty list rather
        // than null.
        List<PayScheCalcModel> scheDatas = new ArrayList<>(10);
        // Schedule bills point to their processing bill through schedealid; only their IDs are
        // queried here, and the full objects are loaded below.
        QFilter scheDealIdF = new QFilter("schedealid", "=", processorId);
        DynamicObjectCollection scheduleBills = QueryServiceHelper.query("psd_schedulebill", "id",
                new QFilter[]{scheDealIdF});
        if (EmptyUtil.isEmpty(scheduleBills)) {
            return new PayScheProcessResult<>(scheDatas);
        }
        // Only the processing bill's billstatus is loaded, because it decides whether expected
        // dates are recalculated.
        DynamicObject processBill = BusinessDataServiceHelper.loadSingle(processorId,
                "psd_schedealbill", "billstatus");
        String status = processBill.getString("billstatus");
        List<Object> scheduleBillIds = scheduleBills.stream().map(o ->
                o.getLong("id")).collect(Collectors.toList());
        // A full load, not a query, so that PayScheDataTransfer gets complete bill objects with
        // their entries.
        DynamicObject[] scheduleBillsArr = BusinessDataServiceHelper.load(
                scheduleBillIds.toArray(),
                EntityMetadataCache.getDataEntityType("psd_schedulebill")
        );
        scheDatas.addAll(new PayScheDataTransfer().transScheDataToCalcModelList(Arrays.asList(scheduleBillsArr)));
        // Expected pay dates are reprocessed only while the processing bill status equals "A"; in
        // any other status the stored dates stay as loaded.
        if ("A".equals(status)) {
            PayScheduleUtil.processExpectDate(scheDatas);
        }

        // Records with a batch number belong to a merge batch; nulls are dropped first because the
        // grouping below calls getBatchnum on each element.
        List<PayScheCalcModel> megerPayScheDataLst = scheDatas.stream()
                .filter(Objects::nonNull).filter(o -> EmptyUtil.isNoEmpty(o.getBatchnum())).collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(megerPayScheDataLst)) {
            Map<String, List<PayScheCalcModel>> megerPayScheDataMap = megerPayScheDataLst
                    .stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.groupingBy(o -> o.getBatchnum()));
            // For every batch number one virtual record is built from its members and added after
            // the real ones. With two real records in batch X and one in batch Y, the result holds
            // those three plus two virtual records, five in all.
            List<PayScheCalcModel> virtualPayScheLst = new ArrayList<>(megerPayScheDataMap.size());
            for (Map.Entry<String, List<PayScheCalcModel>> mergePayScheEntry : megerPayScheDataMap.entrySet()) {
                List<PayScheCalcModel> originPaySches = mergePayScheEntry.getValue();
                PayScheCalcModel virtualPaySche = PayScheCalcModel.createVirtualPaySche(originPaySches, true);
                virtualPayScheLst.add(virtualPaySche);
            }
            scheDatas.addAll(virtualPayScheLst);
        }
        return new PayScheProcessResult<>(scheDatas);
    }

    @Override
    public PayScheProcessResult<Void> autoSchedule(Long orgId, List<PayScheCalcModel> scheDataList, String pageId) {
        // Delegates with onKeySche set to false.
        return autoSchedule(orgId, scheDataList, pageId, false);
    }

    @Override
    public PayScheProcessResult<Void> autoSchedule(Long orgId, List<PayScheCalcModel> scheDataList, String pageId,
                                                   boolean onKeySche) {
        // Errors for frozen records are gathered into this result; auto scheduling itself adds
        // none, so the result only lists the skipped records.
        PayScheProcessResult<Void> result = new PayScheProcessResult<>();
        //整理前冻结有效性检查，已冻结的过滤掉
        validateFreeze(ResManager
                .loadKDString("自动排程", "PayScheProcessorHandler_01", "tmc-psd-business", new Object[0]),
                scheDataList, result);

        // The handler works on the list after frozen records were removed, so frozen records are
        // never scheduled automatically.
        AutoPayScheHandler autoPayScheHandler = new AutoPayScheHandler(orgId, scheDataList, pageId, onKeySche);
        if (defaultRules != null) {
            autoPayScheHandler.setDefaultRules(defaultRules);
        }
        // doAutoSche returns only the records it creates; they get database IDs and the new-data
        // flag before being appended to the caller's list, so the page sees old and new records
        // together.
        List<PayScheCalcModel> newScheDataList = autoPayScheHandler.doAutoSche();
        fillNewScheDataIdInfo(newScheDataList);
        scheDataList.addAll(newScheDataList);
        //初始化票据信息
        initDraftInfo(scheDataList, pageId);
        return result;
    }

    @Override
    public PayScheProcessResult<Void> autoScheduleByOneKey(PayScheParam param) {
        PayScheProcessResult<Void> result = new PayScheProcessResult<>();
        // The parameters carry the organisation, the record list and the page ID; oneKeySche is
        // forced on in param before the handler gets it, so any code reading param sees one-key
        // mode.
        Long orgId = param.getOrgId();
        List<PayScheCalcModel> scheDataList = param.getScheDataList();
        String pageId = param.getPageId();
        param.setOneKeySche(true);
        //整理前冻结有效性检查，已冻结的过滤掉
        validateFreeze(ResManager
                .loadKDString("自动排程", "PayScheProcessorHandler_01", "tmc-psd-business", new Object[0]),
                scheDataList, result);

        // Unlike autoSchedule, the whole param object is passed on to the handler, which can then
        // read extra settings from it.
        AutoPayScheHandler autoPayScheHandler = new AutoPayScheHandler(orgId, scheDataList, pageId, true, param);
        if (defaultRules != null) {
            autoPayScheHandler.setDefaultRules(defaultRules);
        }
        List<PayScheCalcModel> newScheDataList = autoPayScheHandler.doAutoSche();
        fillNewScheDataIdInfo(newScheDataList);
        scheDataList.addAll(newScheDataList);
        //初始化票据信息
        initDraftInfo(scheDataList, pageId);
        return result;
    }

    @Override
    public PayScheProcessResult<Void> sumSchedule(Long orgId, List<PayScheCalcModel> scheDataList,
                                                  SumScheInfo sumScheInfo, String pageId) {
        // Raw result type; only error messages from the freeze check are stored in it.
        PayScheProcessResult result = new PayScheProcessResult();
        validateFreeze(ResManager
                .loadKDString("汇总排程", "PayScheProcessorHandler_11", "tmc-psd-business", new Object[0]),
                scheDataList, result);
        // Built without the default rules field, so sum scheduling always uses what the handler
        // decides on its own.
        AutoPayScheHandler autoPayScheHandler = new AutoPayScheHandler(orgId, scheDataList, pageId);
        // The sum settings in sumScheInfo drive doSumSche; any records it returns get fresh IDs
        // and are appended like in auto scheduling.
        List<PayScheCalcModel> newScheDataList = autoPayScheHandler.doSumSche(sumScheInfo);
        fillNewScheDataIdInfo(newScheDataList);
        scheDataList.addAll(newScheDataList);
        //初始化票据信息
        initDraftInfo(scheDataList, pageId);
        return result;
    }


    @Override
    public PayScheProcessResult<Void> autoFillPayInfo(Long orgId, Long fillId,
                                                      List<PayScheCalcModel> scheDataList, String pageId) {
        // Each validator below removes the records it rejects from scheDataList and adds a
        // message, so later steps and the handler see only scheduling, unfrozen, unmerged records.
        PayScheProcessResult<Void> result = new PayScheProcessResult<>();
        //如果状态不为排程中的，返回错误信息给前端
        validateStatus(scheDataList, ScheStatusEnum.SCHEDULING, result.getErrMsgList());
        // This localized operation name is put in front of the messages from the freeze and merge
        // checks.
        String opName = ResManager.loadKDString("批量排款", "PayScheProcessorHandler_15", "tmc-psd-business",
                new Object[0]);
        //冻结单据忽略
        validateFreeze(opName, scheDataList, result);
        //已合并的排程单忽略
        validatePayScheOrDraft(scheDataList, opName, result);

        // If every record was filtered out, the payment rule is never loaded and the result only
        // carries the error messages.
        if (scheDataList.size() > 0) {
            AutoPayScheHandler handler = new AutoPayScheHandler(orgId, scheDataList, pageId);
            // fillId is the ID of a psd_payment_rule record; doBatchFundSche fills payment details
            // on the remaining records in place and creates no new records.
            DynamicObject fundRule = TmcDataServiceHelper.loadSingle(fillId, "psd_payment_rule");
            handler.doBatchFundSche(fundRule);
        }
        return result;
    }

    @Override
    public PayScheProcessResult<Void> autoFillTradeBillInfo(Long orgId, Long fillId,
                                                            List<PayScheCalcModel> scheDataList, String pageId) {
        // The handler gets a reference to the same list, which the checks below then prune in
        // place.
        PayScheProcessResult<Void> result = new PayScheProcessResult<>();
        AutoPayScheHandler handler = new AutoPayScheHandler(orgId, scheDataList, pageId);
        //如果状态不为排程中的，返回错误信息给前端
        validateStatus(scheDataList, ScheStatusEnum.SCHEDULING, result.getErrMsgList());
        // This name is put in front of the messages from the freeze and merge checks.
        String opName = ResManager.loadKDString("批量排票", "PayScheProcessorHandler_16", "tmc-psd-business",
                new Object[0]);
        //冻结单据忽略
        validateFreeze(opName, scheDataList, result);
        //已合并的排程单忽略
        validatePayScheOrDraft(scheDataList, opName, result);

        //当申请币种与付款币种不一致时，不支持开票和背书选票
        List<PayScheCalcModel> nonMatchedList = scheDataList.stream()
                .filter(scheData -> EmptyUtil.isEmpty(scheData.getCurrencyId()) ||
                        EmptyUtil.isEmpty(scheData.getApplyCurrencyId()) || scheData.getCurrencyId().compareTo(scheData.getApplyCurrencyId()) != 0)
                .collect(Collectors.toList());
        // Records whose payment currency is missing or differs from the apply currency are removed
        // because draft issuing and endorsement need both currencies equal.
        scheDataList.removeAll(nonMatchedList);
        for (PayScheCalcModel payScheCalcModel : nonMatchedList) {
            // The message names the schedule number, or the batch number when the number is empty
            // (for example a virtual merged record).
            String mark = payScheCalcModel.getScheNumber();
            if (EmptyUtil.isEmpty(mark)) {
                mark = payScheCalcModel.getBatchnum();
            }
            String errMsg = String.format(ResManager
                    .loadKDString("%s：当申请币种与付款币种不一致时，不支持开票和背书选票。", "PayScheServiceImpl_38", "tmc-psd-business", new Object[0]),
                    mark);
            result.getErrMsgList().add(errMsg);
        }

        // fillId is the ID of a psd_queueticket_rule record; doBatchBillSche may create extra
        // records, which get IDs and are appended like in auto scheduling.
        if (scheDataList.size() > 0) {
            DynamicObject billRule = TmcDataServiceHelper.loadSingle(fillId, "psd_queueticket_rule");
            List<PayScheCalcModel> newScheDataList = handler.doBatchBillSche(billRule);
            fillNewScheDataIdInfo(newScheDataList);
            scheDataList.addAll(newScheDataList);
        }
        // Runs even when nothing was scheduled, so draft details on the remaining records are
        // always refreshed against current draft data.
        initDraftInfo(scheDataList, pageId);
        return result;
    }


    @Override
    public PayScheProcessResult<Void> refusePay(List<PayScheCalcModel> scheDataList) {
        // Only scheduling records with zero scheduled and draft amounts and no batch number can be
        // refused; all others are removed with a message before the status changes.
        PayScheProcessResult<Void> result = new PayScheProcessResult<>();
        validateStatus(scheDataList, ScheStatusEnum.SCHEDULING, result.getErrMsgList());
        validateAmtIsZero(scheDataList, result.getErrMsgList());
        validateBatchnum(scheDataList, result.getErrMsgList());
        if (scheDataList.size() > 0) {
            scheDataList.forEach(v -> v.setScheStatus(ScheStatusEnum.YETCHARGEBACK.getValue()));
        }
        return result;
    }


    @Override
    public PayScheProcessResult<Void> cancelRefusePay(List<PayScheCalcModel> scheDataList) {
        // Reverses refusePay: only refused records whose amounts are both zero go back to
        // scheduling.
        PayScheProcessResult<Void> result = new PayScheProcessResult<>();
        validateStatus(scheDataList, ScheStatusEnum.YETCHARGEBACK, result.getErrMsgList());
        // 排款金额不为0的拒付排程单不能进行取消拒付操作
        validateAmtIsZero(scheDataList, result.getErrMsgList());
        if (scheDataList.size() > 0) {
            scheDataList.forEach(v -> v.setScheStatus(ScheStatusEnum.SCHEDULING.getValue()));
        }
        return result;
    }

    @Override
    public PayScheProcessResult<Void> transToNextPeriod(List<PayScheCalcModel> scheDataList) {
        // Carrying over to the next period needs an unfrozen, scheduling, unmerged record with
        // zero amounts; the survivors get the TONEXT status.
        PayScheProcessResult<Void> result = new PayScheProcessResult<>();
        validateFreeze(ResManager
                        .loadKDString("转下期", "PayScheServiceImpl_14", "tmc-psd-business", new Object[0])
                , scheDataList, result);
        validateStatus(scheDataList, ScheStatusEnum.SCHEDULING, result.getErrMsgList());
        validateAmtIsZero(scheDataList, result.getErrMsgList());
        validateBatchnum(scheDataList, result.getErrMsgList());
        if (scheDataList.size() > 0) {
            scheDataList.forEach(v -> v.setScheStatus(ScheStatusEnum.TONEXT.getValue()));
        }
        return result;
    }


    @Override
    public PayScheProcessResult<Void> cancelTrans(List<PayScheCalcModel> scheDataList) {
        // Only records in TONEXT status return to scheduling; the freeze, amount and batch checks
        // are not repeated here.
        PayScheProcessResult<Void> result = new PayScheProcessResult<>();
        validateStatus(scheDataList, ScheStatusEnum.TONEXT, result.getErrMsgList());
        if (scheDataList.size() > 0) {
            scheDataList.forEach(v -> v.setScheStatus(ScheStatusEnum.SCHEDULING.getValue()));
        }
        return result;
    }

    @Override
    public PayScheProcessResult<List<PayScheCalcModel>> filterCombineData(List<String> combinePropList,
                                                                          List<PayScheCalcModel> scheDataList) {
        PayScheProcessResult<List<PayScheCalcModel>> result = new PayScheProcessResult<>();
        // If scheduling IDs repeat, the first record wins.
        Map<Long, PayScheCalcModel> scheIdToScheMap = scheDataList.stream()
                .collect(Collectors.toMap(PayScheCalcModel::getScheId, Function.identity(), (a, b) -> a));
        Set<PayScheCalcModel> errSet = new HashSet<>(10);
        // Each row of this query is one schedule bill entry, so one schedule ID can appear once
        // per linked payment bill ID.
        QFilter scheIdFilter = new QFilter("id", "in", scheIdToScheMap.keySet());
        DynamicObjectCollection scheEntryList = QueryServiceHelper.query("psd_schedulebill",
                "id, entrys.e_payid", new QFilter[]{scheIdFilter});
        // Inverted map from payment bill ID to the schedule IDs that use it, so a header-pushed
        // payment bill can be traced back to every affected schedule.
        Map<Long, Set<Long>> payIdToScheIdMap = new HashMap<>(scheEntryList.size());
        for (DynamicObject entry : scheEntryList) {
            long scheId = entry.getLong("id");
            long payId = entry.getLong("entrys.e_payid");
            Set<Long> idSet = payIdToScheIdMap.computeIfAbsent(payId, o -> new HashSet<>());
            idSet.add(scheId);
        }

        // Returns payment bills whose billhead_lk collection is not empty; these are taken as
        // pushed from the header rather than per entry.
        List<DynamicObject> headPushList = getHeadPushPayList(scheDataList, scheIdToScheMap.keySet(),
                payIdToScheIdMap.keySet());

        // Assumes every returned payment bill ID came from payIdToScheIdMap, so the lookup gives a
        // non-null set.
        for (DynamicObject payBill : headPushList) {
            long payId = payBill.getLong("id");
            Set<Long> currScheIdSet = payIdToScheIdMap.get(payId);
            for (Long scheId : currScheIdSet) {
                PayScheCalcModel scheModel = scheIdToScheMap.get(scheId);
                if (scheModel != null) {
                    errSet.add(scheModel);
                }
            }
        }

        // Only when every given record is linked to a header-pushed payment bill does the method
        // stop early with the no-candidates message.
        if (errSet.containsAll(scheDataList)) {
            result.addErrorMessage(ResManager
                    .loadKDString("暂无符合合并条件的排程单。", "PayScheServiceImpl_15", "tmc-psd-business", new Object[0]));
            return result;
        }

        // Only scheduling, unfrozen records are grouped, by the values of the given combine
        // properties; a record whose freeze status is null is left out.
        Map<String, List<PayScheCalcModel>> groupList = scheDataList
                .stream()
                .filter(o -> o.getScheStatus().equals(ScheStatusEnum.SCHEDULING.getValue()))
                .filter(o -> FreezeStatusEnum.UnFrozen.getValue().equals(o.getFreezeStatus()))
                .collect(Collectors.groupingBy(o -> o.getGroupKey(combinePropList)));
        List<PayScheCalcModel> resultList = new ArrayList<>();
        // Groups of one record are dropped because a merge needs at least two records. With groups
        // of sizes 3, 1 and 2, five records are returned.
        for (List<PayScheCalcModel> value : groupList.values()) {
            if (value.size() > 1) {
                resultList.addAll(value);
            }
        }
        result.setResult(resultList);
        // An empty result list also produces the no-candidates message, while the (empty) result
        // is still set.
        if (resultList.size() == 0) {
            result.addErrorMessage(ResManager
                    .loadKDString("暂无符合合并条件的排程单。", "PayScheServiceImpl_15", "tmc-psd-business", new Object[0]));
        }
        return result;
    }

    @Override
    public PayScheProcessResult<Void> autoCombine(List<PayScheCalcModel> scheDataList) {
        // The unique-calc properties from the loaded config define which fields must match before
        // records can share a batch.
        List<String> combineUniqueProps = PayScheConfigData.getUniqueCalcProps(PayScheConfigData.load());
        List<List<PayScheCalcModel>> waitCombineList = new ArrayList<>(scheDataList.size());
        // Records are first split by summary ID, so records from different summaries are never
        // merged together.
        Map<Long, List<PayScheCalcModel>> groupedScheDataList = scheDataList.stream()
                .filter(o -> o.getScheStatus().equals(ScheStatusEnum.SCHEDULING.getValue()))
                .collect(Collectors.groupingBy(PayScheCalcModel::getSummaryId));
        // Inside each summary, records with equal values for all unique properties form a
        // candidate batch; single-record groups are ignored.
        for (List<PayScheCalcModel> groupedList : groupedScheDataList.values()) {
            Map<String, List<PayScheCalcModel>> groupedMap = groupedList.stream()
                    .collect(Collectors.groupingBy((o) -> o.getGroupKey(combineUniqueProps)));
            for (List<PayScheCalcModel> scheList : groupedMap.values()) {
                if (scheList.size() > 1) {
                    waitCombineList.add(scheList);
                }
            }
        }
        for (List<PayScheCalcModel> waitCombineDataList : waitCombineList) {
            //组合一个合并批次号
            String combineNumber = null;
            if (null == waitCombineDataList || waitCombineDataList.isEmpty()) {
                continue;
            }

            // A fresh batch number is made per candidate group from the organisation of its first
            // record, and every member gets it.
            combineNumber = generateCombineNum(waitCombineDataList.get(0).getOrgId());

            for (PayScheCalcModel combineData : waitCombineDataList) {
                combineData.setBatchnum(combineNumber);
            }
        }
        // Always returns an empty result; the batch numbers are written into the caller's records.
        return new PayScheProcessResult<>();
    }

    @Override
    public PayScheProcessResult<Boolean> checkCombine(List<PayScheCalcModel> scheDataList, boolean isSubmit) {
        PayScheProcessResult<Boolean> result = new PayScheProcessResult<>();
        // Virtual merged records are dropped, so the checks below only see real records; the list
        // is a new list, so later removals no longer touch the caller's list.
        scheDataList = scheDataList.stream().filter(Objects::nonNull).filter(o -> !o.isArchiveMerger()).collect(Collectors.toList());
        //校验排程单是否为冻结状态
        validateFreeze(ResManager
                .loadKDString("合并", "PayScheProcessorHandler_10", "tmc-psd-business", new Object[0]), scheDataList, result);
        //校验当前排程单是否存在非分录下推的情况
        validateCombineBotp(scheDataList, result);

        // Groups by the current batch number; records without one are not checked.
        Map<String, List<PayScheCalcModel>> groupedListMap = scheDataList.stream()
                .filter(o -> EmptyUtil.isNotEmpty(o.getBatchnum()))
                .collect(Collectors.groupingBy(PayScheCalcModel::getBatchnum));
        List<String> uniqueCalcProps = PayScheConfigData.getUniqueCalcProps(PayScheConfigData.load());
        boolean isLegal = true;
        // A batch is illegal when its members split into more than one group by the unique
        // properties; the flag stays false once any batch fails.
        for (Map.Entry<String, List<PayScheCalcModel>> entry : groupedListMap.entrySet()) {
            List<PayScheCalcModel> value = entry.getValue();
            Map<String, List<PayScheCalcModel>> groupedDataMap = value.stream()
                    .collect(Collectors.groupingBy(o -> o.getGroupKey(uniqueCalcProps)));
            // For example a batch of five that splits into groups of 3, 1 and 1 is illegal; only
            // the group of 3 keeps the batch number.
            if (groupedDataMap.size() > 1) {
                isLegal = false;
            }

            //保留在分组列表中数量最多的重复项，当多个项的长度一致时，保留第一项
            Set<Long> remainIdList = groupedDataMap.values().stream()
                    .filter(o -> o.size() > 1)
                    .max(Comparator.comparingInt(List::size))
                    .orElseGet(ArrayList::new)
                    .stream()
                    .map(PayScheCalcModel::getScheId)
                    .collect(Collectors.toSet());
            // Members outside the kept group lose their batch number. A batch whose groups all
            // have size one keeps no member, so a one-record batch is dissolved the same way.
            for (PayScheCalcModel calcModel : entry.getValue()) {
                if (!remainIdList.contains(calcModel.getScheId())) {
                    calcModel.setBatchnum(null);
                }
            }
        }
        // The result is false as soon as one batch was inconsistent, and one shared message is
        // added.
        result.setResult(isLegal);
        if (!isLegal) {
            result.addErrorMessage(ResManager
                    .loadKDString("合并批次中存在不符合合并一致性字段的排程单，请处理。", "PayScheServiceImpl_16",
                            "tmc-psd-business", new Object[0]));
        }
        // Submit checks run on the batches as they are after the cleanup above.
        if (isSubmit) {
            // Regrouped because the loop above may have cleared batch numbers.
            groupedListMap = scheDataList.stream().filter(o -> EmptyUtil.isNotEmpty(o.getBatchnum())).collect(Collectors.groupingBy(PayScheCalcModel::getBatchnum));
            //查询结算类别为1的结算方式
            DynamicObject[] settlementtypes = TmcDataServiceHelper.load("bd_settlementtype", "id", new QFilter[]{ new QFilter("settlementtype", "=", "1") });
            // These IDs are the settlement types whose settlementtype value is "1", used just
            // below.
            List<Long> settlementtypeIdList = Arrays.stream(settlementtypes).map(v -> v.getLong("id")).collect(Collectors.toList());
            for (Map.Entry<String, List<PayScheCalcModel>> entry : groupedListMap.entrySet()) {
                String batchnum = entry.getKey();
                List<PayScheCalcModel> sameBatchnumModel = entry.getValue();
                // Per batch, the scheduled amount plus the draft amount of each member are summed;
                // both getters are expected to be non-null here.
                BigDecimal sumCombineAmt = sameBatchnumModel.stream().map(v -> v.getScheAmt().add(v.getDraftBillAmt())).reduce(BigDecimal.ZERO, BigDecimal::add);
                // A batch summing to zero is rejected only if some member still has a non-zero
                // draft amount or uses one of the settlement types loaded above.
                if (sumCombineAmt.compareTo(BigDecimal.ZERO) == 0) {
                    long illegalCount = sameBatchnumModel.stream().filter(v -> v.getDraftBillAmt().compareTo(BigDecimal.ZERO) != 0 || settlementtypeIdList.contains(v.getSettleTypeId())).count();
                    if (illegalCount != 0L) {
                        result.setResult(false);
                        result.addErrorMessage(String.format(ResManager.loadKDString("合并批次号“%s”，合并排程金额为0，不支持排票，请修改后提交。", "PayScheServiceImpl_17", "tmc-psd-business", new Object[0]), batchnum));
                    }
                } else if (sumCombineAmt.compareTo(BigDecimal.ZERO) < 0) {
                    // A negative total is always rejected; the batch number goes into the message.
                    result.setResult(false);
                    result.addErrorMessage(String.format(ResManager.loadKDString("合并批次号“%s”合并排程金额小于0，请修改后提交。", "PayScheServiceImpl_18", "tmc-psd-business", new Object[0]), batchnum));
                }
                // Every member must also have a zero schedule balance, meaning it is fully
                // scheduled.
                List<PayScheCalcModel> unAllScheData = sameBatchnumModel.stream().filter(v -> v.getScheBalance().compareTo(BigDecimal.ZERO) != 0).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(unAllScheData)) {
                    result.setResult(false);
                    result.addErrorMessage(String.format(ResManager.loadKDString("合并批次号[%s]下付款排程单未全额排程，请修改后提交",
                            "PayScheServiceImpl_19", "tmc-psd-business", new Object[0]), batchnum));
                }
            }

            //校验归档合并排程单是否全额排程
            List<PayScheCalcModel> mergeDataList = scheDataList.parallelStream()
                    .filter(o -> Objects.nonNull(o) && o.isArchiveMerger() && !o.isBillDibs())
                    .collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(mergeDataList)) {
                Set<String> batchnumSet = new HashSet<>();
                mergeDataList.forEach(data -> {
                    BigDecimal applyAmt = data.getApplyAmt();
                    if (applyAmt.compareTo(data.getScheAmt().add(data.getDraftBillAmt())) != 0) {
                        batchnumSet.add(data.getBatchnum());
                    }
                });
                if (EmptyUtil.isNoEmpty(batchnumSet)) {
                    String numStr = batchnumSet.stream().collect(Collectors.joining(","));
                    logger.info("--- PayScheServiceImpl,fullAmountValidate: error numStr={}", numStr);
                    String errormsg = String.format(ResManager.loadKDString("操作失败。合并批次号[%s]未全额排程，请修改后再提交。",
                            "PayScheBillFullAmountValidator_0", "tmc-psd-business", new Object[0]), numStr);
                    throw new KDBizException(errormsg);
                }
            }
        }
        return result;
    }

    /**
     * Removes from scheDataList each record linked to a payment bill that was pushed from its
     * header, with one message per record naming the payment bill's source type and ID.
     */
    private void validateCombineBotp(List<PayScheCalcModel> scheDataList, PayScheProcessResult result) {

        // Built the same way as in filterCombineData: schedule ID to model, first record wins on
        // duplicates.
        Map<Long, PayScheCalcModel> scheIdToScheMap = scheDataList.stream()
                .collect(Collectors.toMap(PayScheCalcModel::getScheId, Function.identity(), (a, b) -> a));
        Set<PayScheCalcModel> errSet = new HashSet<>(10);
        QFilter scheIdFilter = new QFilter("id", "in", scheIdToScheMap.keySet());
        DynamicObjectCollection scheEntryList = QueryServiceHelper.query("psd_schedulebill",
                "id, entrys.e_payid", new QFilter[]{scheIdFilter});
        Map<Long, Set<Long>> payIdToScheIdMap = new HashMap<>(scheEntryList.size());
        for (DynamicObject entry : scheEntryList) {
            long scheId = entry.getLong("id");
            long payId = entry.getLong("entrys.e_payid");
            Set<Long> idSet = payIdToScheIdMap.computeIfAbsent(payId, o -> new HashSet<>());
            idSet.add(scheId);
        }
        // No linked payment bills means nothing can be header-pushed, so the payment bill load is
        // skipped.
        if (payIdToScheIdMap.size() == 0) {
            return;
        }
        List<DynamicObject> headPushList = getHeadPushPayList(scheDataList, scheIdToScheMap.keySet(),
                payIdToScheIdMap.keySet());

        for (DynamicObject payBill : headPushList) {
            // Source bill type and ID of the payment bill go into the message, so the user can
            // find the business bill.
            Long sourceBillId = payBill.getLong("sourcebillid");
            String sourceBillType = payBill.getString("sourcebilltype");
            long payId = payBill.getLong("id");
            Set<Long> currScheIdSet = payIdToScheIdMap.get(payId);
            for (Long scheId : currScheIdSet) {
                PayScheCalcModel scheModel = scheIdToScheMap.get(scheId);
                if (scheModel != null) {
                    String errMsg = ResManager.loadKDString("排程单“%1$s”对应的业务源单“类型：%2$s，ID：%3$s”非分录下推，合并失败。",
                            "PayScheServiceImpl_41", "tmc-psd-business", new Object[0]);
                    //排程单“排程单号”对应的业务源单“类型：XX，ID：NNNNNNNNNNN”非分录下推，合并失败。
                    result.addErrorMessage(String.format(errMsg, scheModel.getScheNumber(), sourceBillType, sourceBillId + ""));
                    errSet.add(scheModel);
                }
            }
        }
        // Removal runs after the loop so the set is only built while iterating.
        scheDataList.removeAll(errSet);
    }

    private List<DynamicObject> getHeadPushPayList(List<PayScheCalcModel> scheDataList, Set<Long> scheIdSet,
                                                   Set<Long> payIdSet) {
        List<DynamicObject> headPushList = new ArrayList<>();
        // Loads full cas_paybill objects because the billhead_lk collection is needed.
        DynamicObject[] payBillList = TmcDataServiceHelper.load(payIdSet.toArray(),
                EntityMetadataCache.getDataEntityType("cas_paybill"));
        for (DynamicObject payBill : payBillList) {
            // A non-empty billhead_lk collection marks a header-level push; bills without the
            // collection or with an empty one are skipped.
            DynamicObjectCollection targetRows = payBill.getDynamicObjectCollection("billhead_lk");
            if (targetRows != null && targetRows.size() > 0) {
                headPushList.add(payBill);
            }

        }
        return headPushList;
    }

    @Override
    public PayScheProcessResult<Tuple<Boolean, String>> manualCombine(List<PayScheCalcModel> scheDataList, String combineNum) {
        // Defaults to (false, null), meaning no confirmation prompt; this stays if any check below
        // fails.
        PayScheProcessResult<Tuple<Boolean, String>> result = new PayScheProcessResult<>();
        result.setResult(Tuple.create(false, null));
        validateFreeze(
                ResManager.loadKDString("合并", "PayScheProcessorHandler_21", "tmc-psd-business", new Object[0]),
                scheDataList, result);
        // Header-pushed records are removed with a message here, before the status check.
        validateCombineBotp(scheDataList, result);
        validateStatus(scheDataList, ScheStatusEnum.SCHEDULING, result.getErrMsgList());
        // Stops as soon as any check added an error, so a partial selection is never merged.
        if (!result.isSuccess()) {
            return result;
        }

        // The count is taken after the checks removed records, so two picks with one frozen still
        // fail here.
        if (scheDataList.size() <= 1) {
            result.addErrorMessage(ResManager
                    .loadKDString("请选择多条排程单进行合并。", "PayScheServiceImpl_20", "tmc-psd-business",
                            new Object[0]));
            return result;
        }
        // Empty batch numbers are ignored, so mixing unmerged records with one existing batch is
        // allowed and they join that batch.
        Set<String> combineNumSet = scheDataList.stream()
                .map(PayScheCalcModel::getBatchnum)
                .filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
        List<String> uniqueCalcProps = PayScheConfigData.getUniqueCalcProps(PayScheConfigData.load());
        List<String> combineCtlCalcProps = PayScheConfigData.getCombineCtlCalcProps(PayScheConfigData.load());
        // The source bill type is always added to the combine-control fields, so records from
        // different source bill types can never be merged.
        combineCtlCalcProps.add("e_sourcebilltype");

        // Records from two different existing batches cannot be merged in one step.
        if (combineNumSet.size() > 1) {
            result.addErrorMessage(ResManager
                    .loadKDString("合并批次号数量大于1, 请重新选择", "PayScheServiceImpl_21", "tmc-psd-business", new Object[0]));
            return result;
        }

        // Entry type metadata, used only to turn property keys into display names for the
        // messages.
        DynamicObjectType calcEntryType = PayScheCalcModel.getCalcEntryType();
        // One group means every record matches on all control fields.
        Map<String, List<PayScheCalcModel>> combineCtlGroupMap = scheDataList.stream()
                .collect(Collectors.groupingBy(o -> o.getGroupKey(combineCtlCalcProps)));

        // Each control field is checked on its own: a field whose set holds more than one value is
        // named in the error. With three records where only currency differs, only that field is
        // listed.
        if (combineCtlGroupMap.size() > 1) {//校验合并控制失败
            Map<String, Set<Object>> combineCtlCntMap = new HashMap<>(combineCtlCalcProps.size());
            for (PayScheCalcModel scheData : scheDataList) {
                for (String combineCtlCalcProp : combineCtlCalcProps) {
                    Object val = scheData.getGroupVal(combineCtlCalcProp);
                    Set<Object> valSet = combineCtlCntMap.computeIfAbsent(combineCtlCalcProp, o -> new HashSet<>());
                    valSet.add(val);
                }
            }
            // Display names come from the calc entry type, so each key must be a property of that
            // type.
            List<String> illegalFields = combineCtlCntMap.entrySet().stream()
                    .filter(o -> o.getValue().size() > 1)
                    .map(Map.Entry::getKey)
                    .map(o -> calcEntryType.getProperty(o).getDisplayName().getLocaleValue())
                    .collect(Collectors.toList());
            result.addErrorMessage(String
                    .format(ResManager.loadKDString("合并控制校验：“%s”不一致。合并操作不允许。", "PayScheServiceImpl_46",
                            "tmc-psd-business", new Object[0]), String.join(",", illegalFields)));
            return result;
        }

        // Grouping by the unique properties decides whether a confirmation is needed instead of a
        // hard failure.
        Map<String, List<PayScheCalcModel>> groupedMap = scheDataList.stream()
                .collect(Collectors.groupingBy((o) -> o.getGroupKey(uniqueCalcProps)));
        // Differing unique fields do not block the merge: the result becomes (true, message) and
        // needConfirm is set, no batch numbers are written, and the caller is expected to confirm
        // through uniqueCombine.
        if (groupedMap.size() > 1) {
            Map<String, Set<Object>> fieldValCntMap = new HashMap<>(uniqueCalcProps.size());
            for (PayScheCalcModel scheData : scheDataList) {
                for (String uniqueCalcProp : uniqueCalcProps) {
                    Object val = scheData.getGroupVal(uniqueCalcProp);
                    Set<Object> valSet = fieldValCntMap.computeIfAbsent(uniqueCalcProp, o -> new HashSet<>());
                    valSet.add(val);
                }
            }
            List<String> illegalFields = fieldValCntMap.entrySet().stream()
                    .filter(o -> o.getValue().size() > 1)
                    .map(Map.Entry::getKey)
                    .map(o -> calcEntryType.getProperty(o).getDisplayName().getLocaleValue())
                    .collect(Collectors.toList());

            result.setResult(Tuple.create(true, String.format(
                    ResManager.loadKDString("合并一致性字段“%s”不同，是否统一合并？",
                            "PayScheServiceImpl_22", "tmc-psd-business", new Object[0]),
                    String.join(",", illegalFields))));
            result.setNeedConfirm(true);
        } else {
            // The batch number comes from, in order: the caller, the single existing batch, or a
            // newly generated one for the first record's organisation.
            if (combineNum == null) {
                if (combineNumSet.size() > 0) {//得到合并批号
                    combineNum = combineNumSet.iterator().next();
                } else {
                    //组合一个合并批次号
                    if (null != scheDataList && !scheDataList.isEmpty()) {
                        combineNum = generateCombineNum(scheDataList.get(0).getOrgId());
                    }
                }
            }
            // All selected records share the batch number when no confirmation was needed.
            for (PayScheCalcModel scheData : scheDataList) {
                scheData.setBatchnum(combineNum);
            }
        }
        return result;
    }

    @Override
    public PayScheProcessResult<Void> manualUniqueCombine(List<PayScheCalcModel> scheDataList, String combineNum) {
        // An empty selection returns an error instead of picking a template record.
        if (scheDataList.size() == 0) {
            PayScheProcessResult<Void> result = new PayScheProcessResult<>();
            result.addErrorMessage(ResManager
                    .loadKDString("请选择排程单数据。", "PayScheServiceImpl_23", "tmc-psd-business",
                            new Object[0]));
            return result;
        }

        // Any record already in a batch becomes the template, so its batch number and unique
        // values are kept; otherwise the first record is used.
        PayScheCalcModel combinedData = scheDataList.stream()
                .filter(o -> EmptyUtil.isNotEmpty(o.getBatchnum()))
                .findAny().orElseGet(() -> null);
        if (combinedData == null) {
            combinedData = scheDataList.get(0);
        }
        return uniqueCombine(combinedData, scheDataList, combineNum);
    }

    @Override
    public PayScheProcessResult<Void> uniqueCombine(PayScheCalcModel uniqueData, List<PayScheCalcModel> scheDataList,
                                                    String combineNum) {
        PayScheProcessResult<Void> result = new PayScheProcessResult<>();
        // Without an explicit number the template's batch number is used.
        if (combineNum == null) {
            combineNum = uniqueData.getBatchnum();
        }
        //校验非分录下推情况
        validateCombineBotp(scheDataList, result);
        // When neither the caller nor the template gives a batch number, a new one is generated.
        if (EmptyUtil.isEmpty(combineNum)) {
            combineNum = generateCombineNum(uniqueData.getOrgId());
        }
        List<String> combineUniqueProps = PayScheConfigData.getUniqueCalcProps(PayScheConfigData.load());
        // Each record gets the template's values for every unique property, so the whole batch
        // becomes consistent on them.
        for (PayScheCalcModel scheData : scheDataList) {
            for (String uniqueProp : combineUniqueProps) {
                scheData.setCalcPropVal(uniqueProp, uniqueData.getCalcPropVal(uniqueProp));
                scheData.setBatchnum(combineNum);
            }
        }
        return result;
    }

    @Override
    public PayScheProcessResult<Void> cancelCombine(List<PayScheCalcModel> scheDataList, List<Long> scheIdList) {
        // Raw result type; it only carries freeze messages.
        PayScheProcessResult result = new PayScheProcessResult();
        Set<Long> scheIdSet = new HashSet<>(scheIdList);

        // Frozen records are removed first, so their batch numbers stay even if their IDs are in
        // scheIdList.
        validateFreeze(ResManager
                .loadKDString("取消合并", "PayScheProcessorHandler_18", "tmc-psd-business", new Object[0]), scheDataList, result);
        // Clears the batch number of every chosen record.
        for (PayScheCalcModel data : scheDataList) {
            if (scheIdSet.contains(data.getScheId())) {
                data.setBatchnum(null);
            }
        }

        // Real records are regrouped by the batch numbers left; virtual merged records are left
        // out.
        Map<String, List<PayScheCalcModel>> combineGroupMap = scheDataList.stream()
                .filter(o -> EmptyUtil.isNotEmpty(o.getBatchnum()))
                .filter(o -> !o.isArchiveMerger())
                .collect(Collectors.groupingBy(PayScheCalcModel::getBatchnum));
        // A batch with a single real member left is dissolved. Cancelling two members of a
        // three-record batch therefore also frees the third.
        for (List<PayScheCalcModel> groupedList : combineGroupMap.values()) {
            if (groupedList.size() == 1) {
                groupedList.get(0).setBatchnum(null);
            }
        }
        return result;
    }

    @Override
    public PayScheProcessResult<Void> cleanField(List<PayScheCalcModel> scheduleDataList,
                                                 PayScheProcessorInfo processorInfo) {
        // Resets the draft selection fields of every record and releases their draft locks under
        // the processor's draft page ID.
        for (PayScheCalcModel psc : scheduleDataList) {
            cleanFieldValues(psc, processorInfo);
        }
        return new PayScheProcessResult<>();
    }

    @Override
    public PayScheProcessResult<Void> removeCombine(List<PayScheCalcModel> scheDataList, List<Long> scheIdList) {
        // Only unmerged records can be removed; merged ones in scheIdList only produce a message.
        PayScheProcessResult<Void> result = new PayScheProcessResult<>();
        //校验待移除的合并排程不能有已合并排程
        for (PayScheCalcModel scheData : scheDataList) {
            if (scheIdList.contains(scheData.getScheId())
                    && EmptyUtil.isNotEmpty(scheData.getBatchnum())) {
                result.addErrorMessage(String.format(ResManager
                        .loadKDString("已合并排程单“%s”无法移除。", "PayScheServiceImpl_24", "tmc-psd-business",
                                new Object[0]), scheData.getScheNumber()));
            }
        }
        // Records to delete are those in scheIdList that have no batch number; they are not
        // removed from scheDataList here but returned for the caller to delete.
        List<PayScheCalcModel> waitRemoveList = scheDataList.stream()
                .filter(o -> EmptyUtil.isEmpty(o.getBatchnum()) && scheIdList.contains(o.getScheId()))
                .collect(Collectors.toList());
        // When the whole list is to be deleted, reload is requested so the page refreshes.
        if (scheDataList.size() == waitRemoveList.size()) {
            result.setReload(true);
        }
        result.setNeedDeleteDataList(waitRemoveList);
        return result;
    }

    @Override
    public PayScheProcessResult<PayScheCalcModel> createSplitOriginData(PayScheCalcModel originData) {
        // A clone with summary ID 0 and all four amounts set to zero, stamped with the current
        // time; it gets no new ID or number here.
        PayScheCalcModel originSplitData = originData.cloneBean();
        originSplitData.setSummaryId(0L);
        originSplitData.setApplyAmt(BigDecimal.ZERO);
        originSplitData.setScheAmt(BigDecimal.ZERO);
        originSplitData.setDraftBillAmt(BigDecimal.ZERO);
        originSplitData.setScheBalance(BigDecimal.ZERO);
        originSplitData.setCreateTime(new Date());
        return new PayScheProcessResult<>(originSplitData);
    }

    @Override
    public PayScheProcessResult<Boolean> checkSplit(PayScheCalcModel originData) {
        // The single record is wrapped in a modifiable list because each validator removes
        // rejected records from the list it gets.
        PayScheProcessResult<Boolean> result = new PayScheProcessResult<>();
        List<PayScheCalcModel> needValidList = new ArrayList<>(Collections.singletonList(originData));
        validateFreeze(
                ResManager.loadKDString("拆分", "PayScheProcessorHandler_09", "tmc-psd-business", new Object[0]),
                needValidList, result);
        // A record can be split only when unfrozen, with zero scheduled and draft amounts, and in
        // scheduling status; errors from all three checks are collected.
        validateAmtIsZero(needValidList, result.getErrMsgList());
        validateStatus(needValidList, ScheStatusEnum.SCHEDULING, result.getErrMsgList());
        // The Boolean result repeats whether any error was recorded.
        result.setResult(result.isSuccess());
        return result;
    }

    @Override
    public PayScheProcessResult<PayScheCalcModel> split(PayScheCalcModel originData) {
        return split(originData, null);
    }

    @Override
    public PayScheProcessResult<PayScheCalcModel> split(PayScheCalcModel originData, BigDecimal splitAmt) {
        // Builds the new record linked to the original; with a null amount its apply amount is
        // zero.
        PayScheCalcModel splitData = createSplitData(originData, splitAmt);

        // The split record gets a database ID and the new-data flag before it is returned.
        fillNewScheDataIdInfo(Collections.singletonList(splitData));
        return new PayScheProcessResult<>(splitData);
    }

    @Override
    public PayScheProcessResult<Void> freeze(List<PayScheCalcModel> scheDataList, String pageId) {
        // Records already frozen or not in scheduling status are removed with messages before any
        // locks change.
        PayScheProcessResult<Void> result = new PayScheProcessResult<>();
        validateFreezeCheck(scheDataList, result);
        // Collects every draft ID held by the records being frozen, so the same set can be locked
        // again if something fails.
        List<Long> lockDraftInfoIds = new ArrayList<>(16);
        try {
            if (scheDataList.size() > 0) {
                scheDataList.stream().forEach(model -> {
                    List<Long> draftBillIds = model.getDraftBillIds();
                    if (null != draftBillIds && 0 < draftBillIds.size()) {
                        lockDraftInfoIds.addAll(model.getDraftBillIds());
                    }
                });

                // changeDraftLockCache is called with these IDs as the old set and null as the new
                // set, which releases them for this page.
                if (lockDraftInfoIds.size() > 0) {
                    logger.info("当前已锁定的票据为： " + LoggerPrintHelper.printObjectLoggerByToString(lockDraftInfoIds));
                    PayScheHelper.changeDraftLockCache(lockDraftInfoIds, null, pageId);
                    logger.info("释放票据成功");
                }
                // Frozen records keep no draft selection: both draft lists are emptied before the
                // status becomes manually frozen.
                scheDataList.stream().filter(Objects::nonNull).forEach(model -> {
                    model.setDraftBillIds(new ArrayList<>(0));
                    model.setPayScheDraftInfos(new ArrayList<>(0));
                    model.setFreezeStatus(FreezeStatusEnum.ManualFrozen.getValue());
                });
                logger.info("冻结成功");
            }
        } catch (Exception e) {
            try {
                // Rollback swaps the arguments (null old, collected IDs new) to lock the drafts
                // again, and reports that releasing failed.
                if (lockDraftInfoIds.size() > 0) {
                    result.addErrorMessage(ResManager
                            .loadKDString("冻结操作释放票据失败。", "PayScheServiceImpl_40", "tmc-psd-business",
                                    new Object[0]));
                    PayScheHelper.changeDraftLockCache(null, lockDraftInfoIds, pageId);
                }
                logger.error("非票据释放问题 --> 排查。");
            } catch (Exception e1) {
                logger.error("Freeze OPs rollback error: ", e1);
                result.addErrorMessage(ResManager
                        .loadKDString("冻结操作回滚锁定票据失败。", "PayScheServiceImpl_39", "tmc-psd-business",
                                new Object[0]));
            } finally {
                // The list is cleared whether or not the rollback worked.
                lockDraftInfoIds.clear();
            }
            logger.info(String.format("Release DraftNos error：%s", LoggerPrintHelper.printObjectLoggerByJSON(new Exception[]{e})));
        }
        return result;
    }

    /**
     * Removes two kinds of records, each with its own message: those whose freeze status is set
     * and not unfrozen, then those not in scheduling status. A null or blank freeze status counts
     * as unfrozen here.
     */
    private void validateFreezeCheck(List<PayScheCalcModel> scheDataList, PayScheProcessResult<Void> result) {
        List<PayScheCalcModel> frozenList = scheDataList.stream()
                .filter(model -> {
                    String freezeStatus = model.getFreezeStatus();
                    return (null != freezeStatus && !freezeStatus.trim().equals("") && !FreezeStatusEnum.UnFrozen.getValue().equals(freezeStatus));
                }).collect(Collectors.toList());
        scheDataList.removeAll(frozenList);
        for (PayScheCalcModel payScheCalcModel : frozenList) {
            result.addErrorMessage(String.format(
                    ResManager.loadKDString("%s：只有未冻结的付款排程单才能进行冻结。",
                            "PayScheServiceImpl_25", "tmc-psd-business", new Object[0]),
                    payScheCalcModel.getScheNumber()));
        }

        List<PayScheCalcModel> notSchedulingList = scheDataList.stream()
                .filter(model -> {
                    String scheStatus = model.getScheStatus();
                    return (!ScheStatusEnum.SCHEDULING.getValue().equals(scheStatus));
                }).collect(Collectors.toList());
        scheDataList.removeAll(notSchedulingList);
        for (PayScheCalcModel payScheCalcModel : notSchedulingList) {
            result.addErrorMessage(String.format(
                    ResManager.loadKDString("%s：只有处于排程中的付款排程单才能被冻结。",
                            "PayScheServiceImpl_26", "tmc-psd-business", new Object[0]),
                    payScheCalcModel.getScheNumber()));
        }
    }

    @Override
    public PayScheProcessResult<Void> thaw(List<PayScheCalcModel> scheDataList) {
        PayScheProcessResult<Void> result = new PayScheProcessResult<>();
        // Only records with a null, blank or manually frozen status become unfrozen; others, such
        // as records frozen for other reasons, get a message and keep their status. Rejected
        // records stay in the list.
        for (PayScheCalcModel scheData : scheDataList) {
            String freezeStatus = scheData.getFreezeStatus();
            if (!(null == freezeStatus || freezeStatus.trim().equals("")
                    || FreezeStatusEnum.ManualFrozen.getValue().equals(freezeStatus))) {
                result.addErrorMessage(String.format(ResManager
                                .loadKDString("%s: 仅支持手工冻结的付款排程单解冻。", "PayScheServiceImpl_27",
                                        "tmc-psd-business", new Object[0]),
                        scheData.getScheNumber()));
                continue;
            }
            scheData.setFreezeStatus(FreezeStatusEnum.UnFrozen.getValue());
        }
        return result;
    }

    /**
     * 更新排程单票据的转让金额与可用金额，并重新设置排票金额
     *
     * @return PayScheProcessResult<Void> 操作结果
     */
    @Override
    public PayScheProcessResult<Void> updateTransferAmt(
            List<PayScheDraftInfo> payScheDraftInfos, List<PayScheCalcModel> scheDataList,
            Map<Long, BigDecimal> schDraftAmounts) {
        // Each given draft info's transfer and available amounts are copied to every draft info
        // with the same draft ID across all records, since one draft can appear under several
        // records.
        PayScheProcessResult<Void> result = new PayScheProcessResult<>();
        for (PayScheDraftInfo payScheDraftInfo : payScheDraftInfos) {
            Long draftId = payScheDraftInfo.getDraftId();
            scheDataList
                    .stream()
                    .map(o -> o.getPayScheDraftInfos())
                    .flatMap(Collection::stream)
                    .filter(o -> o.getDraftId().compareTo(draftId) == 0)
                    .forEach(o -> {
                        o.setTransferAmt(payScheDraftInfo.getTransferAmt());
                        o.setAvailableAmount(payScheDraftInfo.getAvailableAmount());
                    });
        }

        // 设置排程暂估金额
        setDraftAmounts(scheDataList, schDraftAmounts, result);
        return result;
    }

    /**
     * 检查冻结状态，冻结数据从列表中移除并记录错误信息
     */
    public <T> void validateFreeze(String opName, List<PayScheCalcModel> scheDataList, PayScheProcessResult<T> result) {
        // Any status other than exactly UnFrozen counts as frozen, including null, so records
        // without a freeze status are removed too.
        List<PayScheCalcModel> freezeDataLst = scheDataList.stream().filter(o -> {
            boolean freeze = true;
            String freezeStatus = o.getFreezeStatus();
            if (FreezeStatusEnum.UnFrozen.getValue().equals(freezeStatus)) {
                freeze = false;
            }
            return freeze;
        }).collect(Collectors.toList());
        // The caller's list is changed, so every later step of the calling operation skips these
        // records.
        scheDataList.removeAll(freezeDataLst);

        for (PayScheCalcModel model : freezeDataLst) {
            String errorMsg = String.format("%s: %s", model.getScheNumber(), String
                    .format(ResManager
                            .loadKDString("冻结数据不允许该操作。", "PayScheServiceImpl_28", "tmc-psd-business",
                                    new Object[0])));
            result.getErrMsgList().add(errorMsg);
        }
    }

    private PayScheCalcModel createSplitData(PayScheCalcModel originData, BigDecimal splitAmt) {
        // The split record keeps the original's other fields through the clone; summary ID 0
        // detaches it from the original's summary.
        PayScheCalcModel splitData = originData.cloneBean();
        splitData.setSummaryId(0L);
        // Split ID and split number point back to the original so the split can be traced.
        splitData.setSplitId(originData.getScheId());
        splitData.setSplitno(originData.getScheNumber());
        // Apply amount is the requested split amount or zero; the scheduled, draft and balance
        // amounts all start at zero.
        splitData.setApplyAmt(ObjectUtils.defaultIfNull(splitAmt, BigDecimal.ZERO));
        splitData.setScheAmt(BigDecimal.ZERO);
        splitData.setDraftBillAmt(BigDecimal.ZERO);
        splitData.setScheBalance(BigDecimal.ZERO);
        splitData.setCreateTime(new Date());

        // The stored original bill is loaded to feed the code rule, and the original's
        // organisation ID is passed as a string, so the new number follows the same numbering rule
        // as the original.
        MainEntityType scheBillEntityType = EntityMetadataCache.getDataEntityType("psd_schedulebill");
        //生成排程单号
        DynamicObject originDataDy = TmcDataServiceHelper.loadSingle(originData.getScheId(), scheBillEntityType);
        String number = CodeRuleHelper.generateNumber("psd_schedulebill", originDataDy,
                originData.getOrgId().toString(), "");
        splitData.setScheNumber(number);
        return splitData;
    }

    @Override
    public PayScheProcessResult<List<Long>> batchUpdateScheData(List<PayScheCalcModel> oldScheDataList,
                                                                List<PayScheCalcModel> newScheDataList, PayScheProcessorInfo processorInfo, String pageId, BigDecimal draftTransAmounts, String changeProp) {
        //1、更新虚拟付款排程
        List<PayScheCalcModel> upVirtMegerLst = oldScheDataList.stream().filter(PayScheCalcModel::isArchiveMerger).collect(Collectors.toList());
        // Virtual merged records and real records are handled apart: only virtual ones go through
        // full validation in updateScheData, and the real ones follow.
        List<PayScheCalcModel> upTruePaySches = oldScheDataList.stream().filter(o -> !o.isArchiveMerger()).collect(Collectors.toList());
        // The whole new list is passed, but updateScheData only keeps changes for IDs in the
        // virtual old list and removes reverted new records.
        PayScheProcessResult<List<Long>> virResult = updateScheData(upVirtMegerLst, newScheDataList, processorInfo, pageId, draftTransAmounts);
        // IDs of virtual records whose edits were rejected; those are left out of the cascade.
        List<Long> revertIds = virResult.getResult();

        //2、更新成功的虚拟排程联动更新实际排程
        List<PayScheCalcModel> upSucceedVirtPayScheLst = newScheDataList.stream().filter(o -> !revertIds.contains(o.getScheId())).collect(Collectors.toList());
        // The cascade runs only when the virtual update recorded no errors at all; a single
        // rejected record blocks it for every batch.
        if (virResult.isSuccess()) {
            //3、根据更新成功的虚拟排程单更新真实排程字段
            List<String> replaceProps = new ArrayList<>(10);
            replaceProps.add("e_expectdate");
            replaceProps.add("e_acctbank");
            replaceProps.add("e_draftpaymethod");
            replaceProps.add("e_draftsettletype");
            replaceProps.add("e_draftpaychannel");
            replaceProps.add("e_limitbank");
            replaceProps.add("e_draftno");
            replaceProps.add("e_isbilldibs");
            replaceProps.add("e_dibsbalance");
            replaceProps.add("e_itempayee");
            replaceProps.add("e_itempayeetype");
            replaceProps.add("e_draftpayacct");
            replaceProps.add("e_exchangerate");
            replaceProps.add("e_businesstype");
            replaceProps.add("e_institutioncode");
            replaceProps.add("e_institutionname");
            replaceProps.add("e_lcarrival");
            replaceProps.add("e_crosstrantype");

            // These fields are copied from the virtual record to every real member of its batch;
            // amounts are handled apart by scheduleAmountDraft.
            for (PayScheCalcModel newScheData : upSucceedVirtPayScheLst) {

                // Real members are matched by batch number, so every real record here is expected
                // to have one.
                List<PayScheCalcModel> needDealTurePaySches = upTruePaySches.stream().filter(o -> o.getBatchnum().equals(newScheData.getBatchnum())).collect(Collectors.toList());
                BigDecimal mergedScheBalance = BigDecimal.ZERO;
                BigDecimal mergedScheAmt = BigDecimal.ZERO;
                BigDecimal mergedScheDraftAmt = BigDecimal.ZERO;
                // Totals for the batch: remaining balance (apply minus scheduled minus draft),
                // scheduled amount and draft amount, with null amounts read as zero.
                if (EmptyUtil.isNoEmpty(needDealTurePaySches)) {
                    //①更新真实排程字段
                    for (PayScheCalcModel upTruePaySch : needDealTurePaySches) {
                        // Field copying is limited to virtual merged records; the balance totals
                        // are still summed either way.
                        if (newScheData.isArchiveMerger()) {
                            upTruePaySch.updateData(newScheData, replaceProps);
                        }

                        BigDecimal scheAmt = upTruePaySch.getScheAmt() == null ? BigDecimal.ZERO : upTruePaySch.getScheAmt();
                        BigDecimal draftAmt = upTruePaySch.getDraftBillAmt() == null ? BigDecimal.ZERO : upTruePaySch.getDraftBillAmt();
                        // For example members with apply 100 and 50, scheduled 20 and 0, draft 10
                        // and 0 give balance 70+50=120, scheduled 20, draft 10.
                        mergedScheBalance = mergedScheBalance.add(upTruePaySch.getApplyAmt().subtract(scheAmt).subtract(draftAmt));
                        mergedScheAmt = mergedScheAmt.add(scheAmt);
                        mergedScheDraftAmt = mergedScheDraftAmt.add(draftAmt);
                    }
                    //②排款和排票金额更新时，按各排程单余额比例分摊
                    scheduleAmountDraft(newScheData, needDealTurePaySches, changeProp,
                            mergedScheBalance, mergedScheAmt, mergedScheDraftAmt);
                }
            }
        }

        //4、取消选票时清空真实排程单的选票信息
        Map<Long, PayScheCalcModel> oldScheDataMapById = oldScheDataList.stream().collect(Collectors.toMap(PayScheCalcModel::getScheId, o -> o));
        // Real records whose bill-dibs flag went from true to false lose their draft selection
        // here, using the old records to compare.
        cleanDibsInfo(processorInfo, upTruePaySches, oldScheDataMapById);

        //5、初始化真实排程票据信息
        initDraftInfo(upTruePaySches, pageId);

        return virResult;
    }

    @Override
    public PayScheProcessResult<List<Long>> updateScheData(List<PayScheCalcModel> oldScheDataList,
                                                           List<PayScheCalcModel> newScheDataList, PayScheProcessorInfo processorInfo, String pageId, BigDecimal draftTransAmounts) {
        // The result holds the IDs of rejected records; rejected edits are dropped and the
        // originals stay unchanged.
        PayScheProcessResult<List<Long>> result = new PayScheProcessResult<>();
        // The old list must not repeat IDs, since toMap throws on duplicate keys.
        Map<Long, PayScheCalcModel> oldScheDataMapById =
                oldScheDataList.stream().collect(Collectors.toMap(PayScheCalcModel::getScheId, o -> o));
        // Records that fail a check go here; they are removed from newScheDataList after the loop,
        // so their edits never reach the old records.
        List<PayScheCalcModel> needRevertDataList = new ArrayList<>();
        //预处理结算类型和付款渠道
        List<Long> settleTypeIdList = newScheDataList.stream()
                .map(PayScheCalcModel::getSettleTypeId).distinct().collect(Collectors.toList());
        // Loads the settlement types used by the new records at once, to map each ID to its
        // settlementtype value later.
        DynamicObject[] setTypes = TmcDataServiceHelper.load(settleTypeIdList.toArray(),
                MetadataServiceHelper.getDataEntityType("bd_settlementtype"));
        // Settlement type ID to its settlementtype value, read when a record's settlement type
        // changed.
        Map<Long, String> settypeMap = Arrays.stream(setTypes)
                .collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getString("settlementtype")));

        //获取付款币种精度
        Map<Long, Integer> scaleMap = TmcAmountHelper.getScaleMap(
                newScheDataList.stream().map(PayScheCalcModel::getCurrencyId).collect(Collectors.toSet())
        );

        // Set when any record changes payment currency or quotation, which may ask for a reload.
        boolean isCurrencyChanged = false;

        //取消选票时清空选票相关字段
        cleanDibsInfo(processorInfo, newScheDataList, oldScheDataMapById);
        // Gathers all draft IDs of the new records and all old draft settlement type IDs, so both
        // can be loaded in bulk before the main loop.
        Set<Long> draftIds = new HashSet<>(16);
        Set<Long> oldDraftSettleTypeIds = new HashSet<>(16);

        // Each new record must have a non-null draft ID list here, because addAll is called on it.
        for (PayScheCalcModel newScheData : newScheDataList) {
            List<Long> draftBillIds = newScheData.getDraftBillIds();
            draftIds.addAll(draftBillIds);
            PayScheCalcModel oldScheData = oldScheDataMapById.get(newScheData.getScheId());
            if (null != oldScheData) {
                Long oldDraftSettleTypeId = oldScheData.getDraftSettleTypeId();
                oldDraftSettleTypeIds.add(oldDraftSettleTypeId);
            }
        }
        //查询票据金额
        DynamicObjectCollection queryDraftAmount = QueryServiceHelper.query("cdm_payablebill", "id, amount", new QFilter[]{
                new QFilter("id", "in", draftIds)
        });
        // Draft ID to face amount from cdm_payablebill, used to check draft-payment totals.
        Map<Long, BigDecimal> draftAmount = queryDraftAmount.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getBigDecimal("amount")));

        // Old draft settlement types by ID, loaded only when some exist; used when the draft pay
        // method changes to book.
        Map<Long, DynamicObject> settleTypeMap = new HashMap<>(16);
        if (!oldDraftSettleTypeIds.isEmpty()) {
            DynamicObject[] settlementTypeObjs = TmcDataServiceHelper
                    .load(oldDraftSettleTypeIds.toArray(), EntityMetadataCache.getDataEntityType("bd_settlementtype"));
            settleTypeMap = Arrays.asList(settlementTypeObjs)
                    .stream()
                    .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        }

        // Main pass: each record runs through the checks in order and stops at the first failure,
        // except the expected-date check, which only marks the record.
        for (PayScheCalcModel newScheData : newScheDataList) {
            // Payment currency precision, default 0; used for the apply-amount comparisons below.
            Integer scale = scaleMap.getOrDefault(newScheData.getCurrencyId(), 0);

            // Records without a scheduling ID are skipped without a message and are not rejected.
            if (EmptyUtil.isEmpty(newScheData.getScheId())) {
                continue;
            }
            //借贷方向不同
            PayScheCalcModel oldScheData = oldScheDataMapById.get(newScheData.getScheId());
            // A product below zero means opposite signs: apply 100 with scheduled -10 gives -1000,
            // so the record is rejected. A zero amount gives zero and passes.
            if (newScheData.getApplyAmt().multiply(newScheData.getScheAmt()).compareTo(BigDecimal.ZERO) < 0
                    || newScheData.getApplyAmt().multiply(newScheData.getDraftBillAmt()).compareTo(BigDecimal.ZERO) < 0) {
                result.addErrorMessage(String.format(ResManager
                        .loadKDString("%s：排款或排票金额不能与申请金额符号相反",
                                "PayScheServiceImpl_29", "tmc-psd-business", new Object[0]),
                        newScheData.getScheNumber()));
                needRevertDataList.add(newScheData);
                continue;
            }
            // A missing or zero exchange rate rejects the record before any rate lookup.
            BigDecimal exchangerate = newScheData.getExchangerate();
            // The rate checked is the one the user entered; recalculation happens only further
            // down.
            if (EmptyUtil.isEmpty(exchangerate) || exchangerate.compareTo(BigDecimal.ZERO) == 0) {
                result.addErrorMessage(String.format(ResManager
                        .loadKDString("%s：兑换汇率不能为空。",
                                "PayScheServiceImpl_11", "tmc-psd-business", new Object[0]),
                        newScheData.getScheNumber()));
                needRevertDataList.add(newScheData);
                continue;
            }

            // This list is captured before any of the clearing steps below, and the later
            // draft-amount and dibs steps still use it.
            List<Long> draftBillIds = newScheData.getDraftBillIds();
            String draftPayMethod = newScheData.getDraftPayMethod();
            //开票付款时，所选票据金额之和须与排票金额相等
            if (DraftPayTypeEnum.DRAFTPAY.getValue().equals(draftPayMethod)
                    && !CollectionUtils.isEmpty(draftBillIds)) {
                // For draft payment, the face amounts of the chosen drafts must add up to exactly
                // the draft amount. Drafts of 30 and 20 need a draft amount of 50; IDs not found
                // add nothing.
                BigDecimal queryAmt = BigDecimal.ZERO;
                for (Long draftBillId : draftBillIds) {
                    BigDecimal amount = draftAmount.get(draftBillId);
                    if (null != amount) {
                        queryAmt = queryAmt.add(amount);
                    }
                }
                // Uses compareTo, so 50 and 50.00 count as equal.
                if (queryAmt.compareTo(newScheData.getDraftBillAmt()) != 0) {
                    result.addErrorMessage(String.format(ResManager
                                    .loadKDString("%s：开票付款不允许有差额，请调整排票金额或重新选择票据，确保所选票据子票包金额之和与排票金额相等。",
                                            "PayScheServiceImpl_36", "tmc-psd-business", new Object[0]),
                            newScheData.getScheNumber()));
                    needRevertDataList.add(newScheData);
                    continue;
                }
            }

            //校验币种
            Long currencyId = newScheData.getCurrencyId();
            // Missing or zero payment currency rejects the record.
            if (null == currencyId || currencyId == 0L) {
                result.addErrorMessage(String.format(ResManager
                        .loadKDString("%s：付款币种不可为空。",
                                "PayScheServiceImpl_12", "tmc-psd-business", new Object[0]),
                        newScheData.getScheNumber()));
                needRevertDataList.add(newScheData);
                continue;
            }
            // From here the old record must exist, as its getters are called without a null check.
            boolean exchangeRateChanged = oldScheData.getExchangerate().compareTo(exchangerate) != 0;
            boolean currencyChanged = !oldScheData.getCurrencyId().equals(currencyId);
            // The expected date counts as changed when exactly one side is null, or both are set
            // and differ.
            boolean expectedDataChanged = (newScheData.getExpectDate() == null && oldScheData.getExpectDate() != null) ||
                    (newScheData.getExpectDate() != null && oldScheData.getExpectDate() == null)
                    || (oldScheData.getExpectDate() != null && newScheData.getExpectDate() != null
                    && oldScheData.getExpectDate().compareTo(newScheData.getExpectDate()) != 0);

            // A rate is needed when the payment currency differs from the apply currency, or when
            // the payment currency was just changed.
            boolean isNeedCalcRate = !currencyId.equals(newScheData.getApplyCurrencyId()) || currencyChanged;

            //自动获取汇率
            Long exratetable = newScheData.getExratetable();
            // A missing exchange rate table rejects the record, since any rate lookup needs it.
            if (EmptyUtil.isEmpty(exratetable)) {
                result.addErrorMessage(String.format(ResManager
                        .loadKDString("%s：兑换汇率表不能为空",
                                "PayScheServiceImpl_10", "tmc-psd-business", new Object[0])
                        , newScheData.getScheNumber()));
                needRevertDataList.add(newScheData);
                continue;
            }
            // Compared against the old table, which must be non-null.
            boolean exchangeRateTableChanged = oldScheData.getExratetable().compareTo(exratetable) != 0;

            // The quotation mode is compared with the old one; a change forces a new rate below.
            String quotation = newScheData.getQuotation();
            boolean quotationChanged = !oldScheData.getQuotation().equals(quotation);
            // A new currency or quotation makes old amounts meaningless, so both amounts drop to
            // zero and a reload may follow.
            if (currencyChanged || quotationChanged) {
                isCurrencyChanged = true;
                //币种变化或者汇率报价方式发生变化，排程金额，排票金额置0
                newScheData.setScheAmt(BigDecimal.ZERO);
                newScheData.setDraftBillAmt(BigDecimal.ZERO);
            }
            // Since && binds tighter than ||, this reads: (rate unchanged by the user and a rate
            // needed and currency, date or table changed) or quotation changed. A rate the user
            // typed is kept unless the quotation changed.
            if (!exchangeRateChanged && isNeedCalcRate
                    && (currencyChanged || expectedDataChanged || exchangeRateTableChanged)
                    || quotationChanged) {
                BigDecimal exchangeRate;
                if (null != newScheData.getApplyCurrencyId()
                        && newScheData.getApplyCurrencyId().equals(currencyId)) {
                    //汇率为1
                    exchangeRate = BigDecimal.ONE;
                } else {
                    // Indirect quotation passes "2" as the convert mode, anything else passes "1";
                    // the rate is looked up for the expected pay date.
                    String convertMode = QuotationEnum.INDIRECT.getValue().equals(quotation) ? "2" : "1";
                    exchangeRate = BaseDataServiceHelper.getExchangeRate(exratetable, newScheData.getApplyCurrencyId()
                            , currencyId, convertMode, newScheData.getExpectDate());
                }
                // A missing or zero rate from the table rejects the record and asks the user to
                // maintain the rate.
                if (null == exchangeRate || exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                    result.addErrorMessage(String.format(ResManager.loadKDString("%s：找不到对应的汇率。请先维护汇率，再进行异币种排款。",
                            "PayScheServiceImpl_6", "tmc-psd-business", new Object[0]),
                            newScheData.getScheNumber()));
                    needRevertDataList.add(newScheData);
                    continue;
                }
                newScheData.setExchangerate(exchangeRate);
            }

            // Absolute values are compared, so negative applications are checked too. Scheduled 60
            // plus draft 50 against an actual apply amount of 100 is 110 > 100 and is rejected.
            boolean amtErr =
                    (newScheData.getScheAmt().add(newScheData.getDraftBillAmt())).abs().compareTo(newScheData.getActualApplyAmt(scale).abs()) > 0;
            if (amtErr) {
                if (kd.bos.util.StringUtils.isNotEmpty(newScheData.getScheNumber())) {
                    result.addErrorMessage(String.format(ResManager.loadKDString("%s：排款金额与排票金额之和不能大于申请金额",
                            "PayScheServiceImpl_1", "tmc-psd-business", new Object[0]),
                            newScheData.getScheNumber()));
                } else {
                    result.addErrorMessage(ResManager.loadKDString("排款金额与排票金额之和不能大于申请金额",
                            "PayScheServiceImpl_45", "tmc-psd-business", new Object[0]));
                }
                needRevertDataList.add(newScheData);
                continue;
            }

            // A changed expected date must be present and, when the processor has a period type,
            // lie between its start and end dates inclusive.
            if (expectedDataChanged) {
                Date expectDate = newScheData.getExpectDate();
                // These two failures mark the record for revert without skipping the rest of the
                // loop; it is still dropped at the end.
                if (expectDate == null) {
                    result.addErrorMessage(String.format(ResManager
                                    .loadKDString("%s：排程付款日期不能为空。", "PayScheServiceImpl_30",
                                            "tmc-psd-business", new Object[0]),
                            newScheData.getScheNumber()));
                    needRevertDataList.add(newScheData);
                } else if (null != processorInfo.getPeriodTypeId()
                        && (expectDate.compareTo(processorInfo.getStartDate()) < 0
                        || expectDate.compareTo(processorInfo.getEndDate()) > 0)) {
                    result.addErrorMessage(String
                            .format(ResManager.loadKDString("%s：排程付款日期应在排程开始与结束日期范围内。",
                                    "PayScheServiceImpl_31", "tmc-psd-business", new Object[0]),
                                    newScheData.getScheNumber()));
                    needRevertDataList.add(newScheData);
                }
            }

            //更新账户类型
            if (null == oldScheData && null != newScheData
                    || !Objects.equals(newScheData.getSettleTypeId(), oldScheData.getSettleTypeId())) {
                // A changed non-zero settlement type sets the account type: cash types use
                // cas_accountcash, all others bd_accountbanks, and promissory types also switch to
                // the counter pay channel. A type missing from the loaded map changes nothing.
                if (null != newScheData.getSettleTypeId() && newScheData.getSettleTypeId() != 0L) {
                    if (settypeMap.containsKey(newScheData.getSettleTypeId())) {
                        String settlementTypeStr = settypeMap.get(newScheData.getSettleTypeId());
                        if (SettleMentTypeEnum.CASH.getValue().equals(settlementTypeStr)) {
                            newScheData.setAcctBankType("cas_accountcash");
                        } else {
                            newScheData.setAcctBankType("bd_accountbanks");
                        }
                        //该结算类别默认柜面付款渠道
                        if (SettleMentTypeEnum.PROMISSORY.getValue().equals(settlementTypeStr)) {
                            newScheData.setPayChannel(PayChannelEnum.COUNTER.getValue());
                        }
                    }
                } else {
                    //置空账户类型
                    newScheData.setAcctBankType(null);
                    newScheData.setAcctBankId(null);
                }

            }

            //付款币种为空或与申请币种不一致时清空票据
            if (null == oldScheData && null != newScheData
                    || EmptyUtil.isEmpty(newScheData.getCurrencyId()) || EmptyUtil.isEmpty(newScheData.getApplyCurrencyId())
                    || newScheData.getCurrencyId().compareTo(newScheData.getApplyCurrencyId()) != 0) {
                // Draft selection is cleared when payment and apply currency are missing or
                // differ, since drafts need equal currencies.
                newScheData.setDraftBillIds(null);
            }

            //排票付款方式变更
            if (null == oldScheData && null != newScheData
                    || !Objects.equals(draftPayMethod, oldScheData.getDraftPayMethod())) {
                // Any change of the draft pay method drops the chosen drafts.
                newScheData.setDraftBillIds(null);
                // When switching to book payment, a draft settlement type whose old settlementtype
                // is promissory or check is cleared.
                if (DraftPayTypeEnum.DRAFTBOOK.getValue().equals(draftPayMethod) && oldScheData != null) {
                    Long oldDraftSettleTypeId = oldScheData.getDraftSettleTypeId();
                    if (null != oldDraftSettleTypeId) {
                        DynamicObject settlementTypeObj = settleTypeMap.get(oldDraftSettleTypeId);
                        String settlementType = Optional.ofNullable(settlementTypeObj).map(o -> o.getString("settlementtype")).orElseGet(() -> null);
                        // The two settlement types that are cleared when switching to book
                        // payment.
                        List<String> draftSettleTypeLst = new ArrayList<String>(2) {
                            {
                                add(SettleMentTypeEnum.PROMISSORY.getValue());
                                add(SettleMentTypeEnum.CHECK.getValue());
                            }
                        };
                        if (null != settlementType && draftSettleTypeLst.contains(settlementType)) {
                            newScheData.setDraftSettleTypeId(null);
                        }
                    }
                }
            }

            //置空排票信息
            if (null == oldScheData && null != newScheData
                    || !Objects.equals(
                    newScheData.getDraftSettleTypeId(),
                    oldScheData.getDraftSettleTypeId())) {
                // A changed draft settlement type also drops the chosen drafts; the comparison
                // sees any clearing done just above.
                newScheData.setDraftBillIds(null);
            }

            //更新排票信息
            if (!CollectionUtils.isEmpty(draftBillIds)) {
                // The draft amount is set only when the list captured at the start of this pass
                // held drafts; an explicit transfer amount from the caller takes precedence.
                if (draftTransAmounts != null) {
                    //使用传入的票据转让金额
                    newScheData.setDraftBillAmt(draftTransAmounts);
                } else {
                    // Otherwise the old record's transfer total is used, capped at apply minus
                    // scheduled. Transfer 80 with apply 100 and scheduled 30 gives min(80, 70) =
                    // 70.
                    BigDecimal draftAmt = getTransAmount(oldScheData);
                    //排票金额不超过申请金额减排款金额
                    BigDecimal balance = newScheData.getApplyAmt().subtract(newScheData.getScheAmt());
                    BigDecimal setDraftAmt = BigDecimal.ZERO;
                    // With equal values the transfer amount is used; both sides are the same then.
                    if (draftAmt.compareTo(balance) > 0) {
                        setDraftAmt = balance;
                    } else {
                        setDraftAmt = draftAmt;
                    }
                    newScheData.setDraftBillAmt(setDraftAmt);
                }
            }
            //处理选票信息
            addDibsInfo(newScheData, draftBillIds);

            // Too much scheduled against the apply amount only adds a message here; the record is
            // not rejected, so its edit is still kept.
            boolean isMoreThanApplyAmount = newScheData.isNegativeBalance(scale);
            if (isMoreThanApplyAmount) {
                result.addErrorMessage(String.format(ResManager
                                .loadKDString("%s：排款金额与排票金额之和不能大于申请金额",
                                        "PayScheServiceImpl_1", "tmc-psd-business", new Object[0]),
                        newScheData.getScheNumber()));
            }
            // With a page ID, locks move from the old record's drafts to the new record's drafts,
            // which may be null after the clearing above.
            if (Objects.nonNull(pageId)) {
                PayScheHelper.changeDraftLockCache(oldScheData.getDraftBillIds(), newScheData.getDraftBillIds(), pageId);
            }
        }

        // Rejected records are removed from the caller's new list as well, so callers that reuse
        // that list only see accepted edits.
        newScheDataList.removeAll(needRevertDataList);
        // Accepted edits are copied into the old records, matched by ID, so callers keep holding
        // the same objects.
        for (PayScheCalcModel oldScheData : oldScheDataList) {
            for (PayScheCalcModel newScheData : newScheDataList) {
                if (oldScheData.getScheId().equals(newScheData.getScheId())) {
                    oldScheData.replaceData(newScheData);
                    break;
                }
            }
        }

        // A reload is asked only when some currency changed, not every old record was rejected,
        // and the first old record is not a virtual merged record; so oldScheDataList must not be
        // empty here.
        List<Long> needRevertIdList = needRevertDataList.stream()
                .map(PayScheCalcModel::getScheId).collect(Collectors.toList());
        result.setResult(needRevertIdList);

        //币种变化，需要全部重新载入
        result.setReload(isCurrencyChanged && (needRevertIdList.size() != oldScheDataList.size())
                && !oldScheDataList.get(0).isArchiveMerger());
        // Draft details are rebuilt from current draft data first, then doTransDraft resets draft
        // amounts from the refreshed transfer amounts.
        initDraftInfo(oldScheDataList, pageId);
        doTransDraft(oldScheDataList);
        return result;
    }

    private void doTransDraft(List<PayScheCalcModel> oldScheDataList) {
        // Schedule ID to the sum of the transfer amounts of its draft details; records without
        // draft details are skipped.
        Map<Long, BigDecimal> draftAmounts = new HashMap<>(oldScheDataList.size());
        for (PayScheCalcModel waitUpdateCalcModel : oldScheDataList) {
            List<PayScheDraftInfo> payScheDraftInfos = waitUpdateCalcModel.getPayScheDraftInfos();
            if (payScheDraftInfos == null || payScheDraftInfos.size() == 0) {
                continue;
            }

            Long schId = waitUpdateCalcModel.getScheId();
            BigDecimal draftAmount = draftAmounts.get(schId);
            if (draftAmount == null) {
                draftAmount = BigDecimal.ZERO;
            }

            for (PayScheDraftInfo payScheDraftInfo : payScheDraftInfos) {
                draftAmount = draftAmount.add(payScheDraftInfo.getTransferAmt());
            }
            draftAmounts.put(schId, draftAmount);
        }

        // 设置排程暂估金额
        setDraftAmounts(oldScheDataList, draftAmounts, null);
    }

    /**
     * 设置排程暂估金额（排票金额）, 若为选票，则是余额
     */
    private void setDraftAmounts(List<PayScheCalcModel> payScheCalcModels, Map<Long, BigDecimal> draftAmounts,
                                 PayScheProcessResult<Void> result) {
        // IDs with no amount or a zero total are left untouched.
        for (PayScheCalcModel scheDat : payScheCalcModels) {
            Long schId = scheDat.getScheId();
            BigDecimal draftAmount = draftAmounts.get(schId);
            if (draftAmount == null || BigDecimal.ZERO.compareTo(draftAmount) == 0) {
                continue;
            }

            // The draft amount is capped at apply minus scheduled. Apply 100, scheduled 40, draft
            // total 75 gives 60.
            BigDecimal balance = scheDat.getApplyAmt().subtract(scheDat.getScheAmt());
            BigDecimal setDraftAmt = BigDecimal.ZERO;
            if (draftAmount.compareTo(balance) > 0) {
                setDraftAmt = balance;
            } else {
                setDraftAmt = draftAmount;
            }
            // For bill-dibs records the draft amount stays as is and only the balance changes to
            // draft total minus draft amount, uncapped; others get the capped draft amount.
            if (scheDat.isBillDibs()) {
                scheDat.setBalance(draftAmount.subtract(scheDat.getDraftBillAmt()));
            } else {
                scheDat.setDraftBillAmt(setDraftAmt);
            }
        }
    }

    @Override
    public PayScheProcessResult<Void> initCombineData(List<PayScheCalcModel> scheDataList) {
        for (PayScheCalcModel scheData : scheDataList) {
            // Copies the current batch number into the backup field, so later changes can be
            // compared with the loaded state.
            scheData.setBatchnumBak(scheData.getBatchnum());
        }
        return new PayScheProcessResult<>();
    }


    private void validateStatus(List<PayScheCalcModel> scheDataList, ScheStatusEnum status, List<String> errMsgList) {
        // Records whose status is not the given one are removed from the caller's list, with one
        // message each naming the required status.
        List<PayScheCalcModel> nonMatchedList = scheDataList.stream()
                .filter(o -> !status.getValue().equals(o.getScheStatus()))
                .collect(Collectors.toList());
        scheDataList.removeAll(nonMatchedList);
        for (PayScheCalcModel payScheCalcModel : nonMatchedList) {
            String errMsg = String.format(ResManager.loadKDString(
                    "%1$s：排程状态不等于%2$s，不能进行此操作",
                    "PayScheServiceImpl_7", "tmc-psd-business", new Object[0]),
                    payScheCalcModel.getScheNumber(), status.getName());
            errMsgList.add(errMsg);
        }
    }

    private void validateBatchnum(List<PayScheCalcModel> scheDataList, List<String> errMsgList) {
        // Any non-empty batch number blocks the operation, virtual merged records included; the
        // records are removed with a message.
        List<PayScheCalcModel> combineData = scheDataList.stream()
                .filter(o -> EmptyUtil.isNoEmpty(o.getBatchnum()))
                .collect(Collectors.toList());
        scheDataList.removeAll(combineData);
        for (PayScheCalcModel payScheCalcModel : combineData) {
            String errMsg = String.format(ResManager
                    .loadKDString("%s：排程单已合并，不能进行此操作", "PayScheServiceImpl_9", "tmc-psd-business", new Object[0]),
                    payScheCalcModel.getScheNumber());
            errMsgList.add(errMsg);
        }
    }

    private void validateAmtIsZero(List<PayScheCalcModel> scheDataList, List<String> errMsgList) {
        // Keeps only records whose scheduled and draft amounts are both zero; each getter must
        // return non-null.
        List<PayScheCalcModel> nonMatchedList = scheDataList.stream()
                .filter(o -> BigDecimal.ZERO.compareTo(o.getScheAmt()) != 0 || BigDecimal.ZERO.compareTo(o.getDraftBillAmt()) != 0)
                .collect(Collectors.toList());
        scheDataList.removeAll(nonMatchedList);
        for (PayScheCalcModel payScheCalcModel : nonMatchedList) {
            String errMsg = String.format(ResManager
                    .loadKDString("%s：排款金额和排票金额不全为0，不能进行此操作", "PayScheServiceImpl_8", "tmc-psd-business",
                            new Object[0]), payScheCalcModel.getScheNumber());
            errMsgList.add(errMsg);
        }
    }

    /**
     * 过滤已合并的排程单（归档合并排程单除外）
     */
    private <T> void validatePayScheOrDraft(List<PayScheCalcModel> scheDataList, String opName,
                                            PayScheProcessResult<T> result) {
        // Blank batch numbers count as unmerged; virtual merged records are kept because batch
        // operations may act on them.
        List<PayScheCalcModel> containBatchNoPaySches = scheDataList.stream().filter(Objects::nonNull)
                .filter(o -> EmptyUtil.isNoEmpty(o.getBatchnum()))
                .filter(o -> EmptyUtil.isNoEmpty((o.getBatchnum().trim())))
                .filter(o -> !o.isArchiveMerger())
                .collect(Collectors.toList());
        scheDataList.removeAll(containBatchNoPaySches);
        for (PayScheCalcModel containBatchNoPaySch : containBatchNoPaySches) {
            String errorMsg = String.format("%s: %s", containBatchNoPaySch.getScheNumber(), ResManager
                    .loadKDString("合并后不允许该操作，请使用合并排程进行处理。",
                            "PayScheServiceImpl_42", "tmc-psd-business", new Object[0]));
            result.getErrMsgList().add(errorMsg);
        }
    }

    /**
     * 填充新增排程单的ID信息
     *
     * @param newScheDataList
     */
    private void fillNewScheDataIdInfo(List<PayScheCalcModel> newScheDataList) {
        if (CollectionUtils.isEmpty(newScheDataList)) {
            return;
        }

        // IDs are generated in one call for the schedule bill table alias, one per record, and
        // assigned in list order.
        long[] idArr = DB.genLongIds(
                EntityMetadataCache.getDataEntityType("psd_schedulebill").getAlias(), newScheDataList.size());
        for (int i = 0; i < newScheDataList.size(); i++) {
            PayScheCalcModel newScheData = newScheDataList.get(i);
            newScheData.setScheId(idArr[i]);
            // Flags the record as new, so it is known not to be stored yet.
            newScheData.setNewScheData(true);
        }
    }


    /**
     * 生成合并批次号
     */
    private String generateCombineNum(Long orgId) {
        // Format is organisation ID, date of the current time as yyyyMMdd, and a serial number
        // from the psd_schebillcalc e_batchnum sequence, joined by dashes. A null organisation
        // gives a number that begins with a dash.
        String orgIdStr = orgId == null ? "" : orgId.toString();
        StringBuilder numberStr = new StringBuilder(orgIdStr);
        numberStr.append("-")
                .append(DateFormatUtils.format(System.currentTimeMillis(), "yyyyMMdd"));
        Queue<String> serialNumberQueue = SerialNumberHelper.getSerialNum("psd_schebillcalc",
                "e_batchnum", "", 8, 1);
        // remove throws if the serial helper returns an empty queue.
        numberStr.append("-").append(serialNumberQueue.remove());
        return numberStr.toString();
    }

    private void scheduleAmountDraft(PayScheCalcModel mergeData, List<PayScheCalcModel> entryDataList, String changeProp,
                                     BigDecimal mergedScheBalance, BigDecimal mergedScheAmt, BigDecimal mergedScheDraftAmt) {
        // Merged totals set on the virtual record; the member amounts are split from these.
        BigDecimal mergeScheAmt = mergeData.getScheAmt();
        BigDecimal mergeDraftAmt = mergeData.getDraftBillAmt();
        BigDecimal applySumAmt = entryDataList.parallelStream().map(PayScheCalcModel::getApplyAmt).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Members are sorted by apply amount ascending before allocation, so the largest member
        // comes last and takes the rounding remainder.
        orderEntry(entryDataList);
        Long currencyId = mergeData.getCurrencyId();
        // Currency precision from the cache; a missing currency means rounding to zero decimals.
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
        int scale = EmptyUtil.isEmpty(currency) ? 0 : currency.getInt("amtprecision");
        // Running totals of what has been allocated so far, used for the last member's remainder.
        BigDecimal cumScheAmt = BigDecimal.ZERO, scheduledAmt = BigDecimal.ZERO,
                cumDraftAmt = BigDecimal.ZERO;
        int size = entryDataList.size();
        // These flags make sure the old merged totals are added to the divisor only once, on the
        // first allocated member.
        boolean hadAddMergedDraftAmt = false;
        boolean hadAddMergedScheAmt = false;
        // Besides amounts, every member takes the merged record's payment, account and draft
        // settings and a copy of its draft ID list.
        for (int i = 0; i < size; i++) {
            PayScheCalcModel entryData = entryDataList.get(i);
            entryData.setExpectPayDate(mergeData.getExpectPayDate());
            entryData.setCurrencyId(mergeData.getCurrencyId());
            entryData.setSettleTypeId(mergeData.getSettleTypeId());
            entryData.setPayChannel(mergeData.getPayChannel());
            entryData.setAcctBankType(mergeData.getAcctBankType());
            entryData.setPayeeAcct(mergeData.getPayeeAcct());
            entryData.setDraftpaychannel(mergeData.getDraftpaychannel());
            entryData.setDraftSettleTypeId(mergeData.getDraftSettleTypeId());
            entryData.setDraftPayMethod(mergeData.getDraftPayMethod());
            // Each member gets its own copy of the draft list, so later edits to one member do not
            // change the others.
            List<Long> mergeDraftBillIds = mergeData.getDraftBillIds() != null ? new ArrayList<>(mergeData.getDraftBillIds()) : new ArrayList<>(0);
            entryData.setDraftBillIds(mergeDraftBillIds);

            // Null member amounts are read as zero in the balance used as that member's share.
            BigDecimal singleScheAmt = entryData.getScheAmt();
            BigDecimal singleDraftAmt = entryData.getDraftBillAmt();
            singleScheAmt = singleScheAmt == null ? BigDecimal.ZERO : singleScheAmt;
            singleDraftAmt = singleDraftAmt == null ? BigDecimal.ZERO : singleDraftAmt;
            //余额
            BigDecimal scheduleBalanceAmount = entryData.getApplyAmt().subtract(singleScheAmt).subtract(singleDraftAmt);
            // Amounts that the active branch does not touch stay as they are on the member.
            BigDecimal newScheAmt = BigDecimal.ZERO, newDraftAmt = BigDecimal.ZERO;
            //排票金额变化 or 合并排票金额变化
            if ("e_draftamt".equals(changeProp) || ("mergeDraftAmtChg".equals(changeProp) && BigDecimal.ZERO.compareTo(mergedScheBalance) < 0)) {
                // Draft allocation runs for a direct draft edit, or for a merged draft edit while
                // the merged balance is positive; members are skipped once the running total
                // exceeds the merged draft amount.
                if (mergeDraftAmt.compareTo(cumDraftAmt) >= 0) {
                    // Divisor = merged balance + old merged draft total. Each member's share is
                    // its balance plus its own old draft amount.
                    if(!hadAddMergedDraftAmt){
                        mergedScheBalance = mergedScheBalance.add(mergedScheDraftAmt);
                        hadAddMergedDraftAmt = true;
                    }
                    scheduleBalanceAmount = scheduleBalanceAmount.add(singleDraftAmt);
                    // 最后一笔取总金额减已分摊金额
                    if (i == size - 1) {
                        // The last member gets the merged draft amount minus what was already
                        // given, so the parts add up exactly.
                        newDraftAmt = mergeDraftAmt.subtract(cumDraftAmt);
                    } else {
                        // Rounded half up (mode 4) at currency precision; a zero divisor is
                        // replaced by one. Apply 40 and 60, nothing scheduled, merged draft 50:
                        // first gets 40*50/100=20, last gets 50-20=30.
                        newDraftAmt = scheduleBalanceAmount.multiply(mergeDraftAmt)
                                .divide(BigDecimal.ZERO.compareTo(mergedScheBalance) == 0 ? BigDecimal.ONE : mergedScheBalance, scale, BigDecimal.ROUND_HALF_UP);
                        cumDraftAmt = cumDraftAmt.add(newDraftAmt);
                    }
                    entryData.setDraftBillAmt(newDraftAmt);
                }

            }

            //排款金额发生变化
            if ("e_amount".equals(changeProp)) {
                // Scheduled-amount edits use the same rule with scheduled amounts: divisor =
                // merged balance + old merged scheduled total, share = balance + own scheduled
                // amount.
                if (mergeScheAmt.compareTo(cumScheAmt) >= 0) {
                    if(!hadAddMergedScheAmt){
                        mergedScheBalance = mergedScheBalance.add(mergedScheAmt);
                        hadAddMergedScheAmt = true;
                    }
                    // Apply 30 and 70, scheduled 10 and 0, merged balance 90, merged scheduled 10,
                    // new merged amount 50: divisor 100; first gets 30*50/100=15, last gets
                    // 50-15=35.
                    scheduleBalanceAmount = scheduleBalanceAmount.add(singleScheAmt);
                    // 最后一笔取总金额减已分摊金额
                    newScheAmt = scheduleBalanceAmount.multiply(mergeScheAmt)
                            .divide(BigDecimal.ZERO.compareTo(mergedScheBalance) == 0 ? BigDecimal.ONE : mergedScheBalance, scale, BigDecimal.ROUND_HALF_UP);
                    // Here the last member's quotient is also computed and then replaced by the
                    // remainder.
                    if (i != size - 1) {
                        cumScheAmt = cumScheAmt.add(newScheAmt);
                    } else {
                        newScheAmt = mergeScheAmt.subtract(cumScheAmt);
                    }
                    entryData.setScheAmt(newScheAmt);
                }
            }
        }
    }

    private void orderEntry(List<PayScheCalcModel> entryDataList) {
        // Sorts in place by apply amount ascending; a failed comparison, such as with a null
        // amount, is logged and treated as equal.
        Collections.sort(entryDataList, new Comparator<PayScheCalcModel>() {
            @Override
            public int compare(PayScheCalcModel b1, PayScheCalcModel b2) {
                try {
                    return b1.getApplyAmt().compareTo(b2.getApplyAmt());
                } catch (Exception e) {
                    logger.error("error:", e);
                    return 0;
                }
            }
        });
    }

    private static BigDecimal calcEntryAmount(BigDecimal entryApplyAmt, BigDecimal applySumAmt, BigDecimal mergeAmt, int scale){
        if(BigDecimal.ZERO.compareTo(entryApplyAmt) == 0){
            return BigDecimal.ZERO;
        }else if(BigDecimal.ZERO.compareTo(applySumAmt) == 0){
            return BigDecimal.ZERO;
        }else if(BigDecimal.ZERO.compareTo(mergeAmt) == 0){
            return BigDecimal.ZERO;
        }else{
            return mergeAmt.multiply(entryApplyAmt).divide(applySumAmt, scale,  BigDecimal.ROUND_HALF_UP);
        }
    }
    /**
     * 处理选票信息
     *
     * @param draftBillIds 选中的票据id
     */
    private void addDibsInfo(PayScheCalcModel newScheData, List<Long> draftBillIds) {
        // Only records with the bill-dibs flag are changed; the null check keeps unboxing from
        // throwing.
        if (null != newScheData.isBillDibs() && newScheData.isBillDibs()) {
            // For bill dibs the draft amount is the full apply amount, and the chosen drafts'
            // total comes from PayScheHelper.
            BigDecimal draftBillAmount = newScheData.getApplyAmt();
            BigDecimal draftAmount = PayScheHelper.getDraftsAmts(draftBillIds);
            newScheData.setDraftBillAmt(draftBillAmount);
            //未合并或归档合并的排程单计算选票余额
            if ((EmptyUtil.isEmpty(newScheData.getBatchnum()) || newScheData.isArchiveMerger())
                    && newScheData.isBillDibs()) {
                // Balance = drafts total minus apply amount, or zero when the drafts total is
                // zero. Drafts of 120 against apply 100 give 20. Merged non-virtual records keep
                // their balance unchanged.
                BigDecimal balance = draftAmount.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : draftAmount.subtract(draftBillAmount);
                newScheData.setBalance(balance);
            }
            // Bill dibs pays only by drafts, so the pay method becomes draftbook, the scheduled
            // amount drops to zero and the cash payment settings are cleared.
            newScheData.setDraftPayMethod("draftbook");
            newScheData.setScheAmt(BigDecimal.ZERO);
            newScheData.setSettleTypeId(null);
            newScheData.setPayChannel(null);
            newScheData.setAcctBankType(null);
        }
    }

    /**
     * 取消选票时清空选票相关字段
     */
    private void cleanDibsInfo(PayScheProcessorInfo processorInfo, List<PayScheCalcModel> newScheDataList, Map<Long, PayScheCalcModel> oldScheDataMapById) {
        // Every new record must have an old record under the same ID, as the old record is read
        // without a null check.
        for (PayScheCalcModel newScheData : newScheDataList) {
            PayScheCalcModel oldScheData = oldScheDataMapById.get(newScheData.getScheId());
            //选票勾选清除
            Boolean executeNext = (null != oldScheData.isBillDibs() && oldScheData.isBillDibs() && null != newScheData.isBillDibs() && !newScheData.isBillDibs());
            // Only a change from bill dibs on to off triggers the cleanup; an unchanged or newly
            // set flag leaves the record alone.
            if (executeNext) {
                cleanFieldValues(newScheData, processorInfo);
            }
        }
    }


    private void cleanFieldValues(PayScheCalcModel newScheData, PayScheProcessorInfo processorInfo) {
        // Locks are released in the cache keyed by the processor's draft page ID, not the caller's
        // page ID.
        List<Long> draftInfoIds = newScheData.getDraftBillIds();
        String pageIdForDibs = processorInfo.getPageIdForBids();
        //清除缓存
        if (EmptyUtil.isNoEmpty(pageIdForDibs)) {
            // Nothing is released when there is no draft page ID or no drafts are held.
            if (null != draftInfoIds && draftInfoIds.size() > 0) {
                logger.info("PayScheServiceImpl:: The locked of draft bills are {} ", LoggerPrintHelper.printObjectLoggerByToString(draftInfoIds));
                DraftBillLockCache dibsFormCache = new DraftBillLockCache(pageIdForDibs);
                dibsFormCache.release(draftInfoIds);
                logger.info("PayScheServiceImpl:: release lock successfully");
            }
        }

        //清除选票 相关字段的值
        newScheData.setBillDibs(false);
        newScheData.setDraftBillIds(new ArrayList<>(0));
        newScheData.setPayScheDraftInfos(new ArrayList<>(0));
        newScheData.setBalance(BigDecimal.ZERO);
        newScheData.setDibsBalance(null);
        newScheData.setDraftPayMethod("");
        newScheData.setDraftBillAmt(BigDecimal.ZERO);

    }


    private void initDraftInfo(List<PayScheCalcModel> waitUpdateCalcModels, String pageId) {
        // All draft IDs of all records are loaded in one query to avoid one load per record.
        Set<Long> draftIds = waitUpdateCalcModels.stream()
                .map(o -> o.getDraftBillIds()).filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.toSet());

        // Loads amount, type, medium, split flag, circulation status and available amount for each
        // draft, as initPayScheDraftInfo reads them.
        DynamicObject[] draftDBInfoArr = TmcDataServiceHelper.load("cdm_payandrecdraft_f7",
                "id,amount,rptype,draftbilltype.billmedium,issplit,elccirculatestatus,availableamount",
                new QFilter[]{
                        new QFilter("id", "in", draftIds)
                }
        );

        // Draft ID to its loaded object; drafts missing from the result are not in the map.
        Map<Long, DynamicObject> draftMapRelation = Arrays.stream(draftDBInfoArr)
                .collect(Collectors.toMap(o -> o.getLong("id"), o -> o));

        // Non-master members of a merge batch are skipped, so draft details are built only on
        // unmerged records, master records and virtual merged records.
        for (PayScheCalcModel calcModel : waitUpdateCalcModels) {
            if (EmptyUtil.isNoEmpty(calcModel.getBatchnum())
                    && !calcModel.isMasterData()
                    && !calcModel.isArchiveMerger()) {
                continue;
            }
            // The draft count and IDs before refresh are kept so dropped drafts can be found.
            int size = 0;
            Set<Long> oldIdSet = new HashSet<>(16);
            if (calcModel.getDraftBillIds() != null) {
                size = calcModel.getDraftBillIds().size();
                oldIdSet = calcModel.getDraftBillIds().stream().collect(Collectors.toSet());
            }
            // Rebuilds the draft details from the loaded drafts; this can shorten the record's
            // draft ID list.
            calcModel.initPayScheDraftInfo(draftMapRelation);
            // If the list got shorter, the dropped IDs are released from the page's lock cache so
            // they can be picked again.
            if (calcModel.getDraftBillIds() != null && calcModel.getDraftBillIds().size() < size) {
                Set<Long> realIdSet = calcModel.getDraftBillIds().stream().collect(Collectors.toSet());
                Set<Long> releaseIds = oldIdSet.stream().filter(o -> !realIdSet.contains(o)).collect(Collectors.toSet());
                DraftBillLockCache dibsFormCache = new DraftBillLockCache(pageId);
                dibsFormCache.release(releaseIds);
            }
        }
    }

    /**
     * Sum of the transfer amounts of the record's draft details; with no details, the current
     * draft amount is returned.
     */
    private BigDecimal getTransAmount(PayScheCalcModel scheData){
        BigDecimal transAmount = BigDecimal.ZERO;
        List<PayScheDraftInfo> payScheDraftInfos = scheData.getPayScheDraftInfos();
        if(EmptyUtil.isEmpty(payScheDraftInfos)){
            return scheData.getDraftBillAmt();
        }
        for(int inx = 0; inx < payScheDraftInfos.size(); inx ++){
            PayScheDraftInfo payScheDraftInfo = payScheDraftInfos.get(inx);
            transAmount = transAmount.add(payScheDraftInfo.getTransferAmt());
        }
        return transAmount;
    }
}
