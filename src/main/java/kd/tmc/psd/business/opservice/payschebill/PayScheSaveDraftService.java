/*
 * Handles the save-draft operation of payment schedule bills by keeping the draft occupation held
 * in the draft service in step with the drafts each bill now carries. process loads the stored
 * copy of every bill, turns it into calc models and keeps the models that hold draft info; process
 * must run before beforeCommit, which reads those fields. beforeCommit compares the incoming and
 * stored draft sets and transfer amounts per bill, builds one DraftLockInfo per bill or per merged
 * master, and sends them all to DraftLockServiceHelper in one call. Returned lock log ids are
 * written into the draft entries and saved directly; failures are kept for onReturnOperation;
 * handlerException asks the same helper to roll back.
 */
package kd.tmc.psd.business.opservice.payschebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.data.DraftAmountLockSubInfo;
import kd.tmc.psd.business.service.paysche.data.DraftLockInfo;
import kd.tmc.psd.business.service.paysche.data.LockResult;
import kd.tmc.psd.business.service.paysche.data.PayScheDataTransfer;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheDraftInfo;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;
import kd.tmc.psd.business.service.paysche.service.DraftLockServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @description:付款排程单之暂存处理
 *
 */
public class PayScheSaveDraftService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(PayScheSaveDraftService.class);
    private DraftLockServiceHelper draftLockServiceHelper;
    /**
     * Stays null unless the lock call reports a failure, which is why onReturnOperation checks for
     * null before reading it.
     */
    private List<OperateErrorInfo> failureMsgs = null;
    /**
     * Stored copies of the bills being saved, loaded in process; beforeCommit uses them as the
     * baseline for which drafts are already occupied.
     */
    private DynamicObject[] payScheBillFromDB;

    /**
     * Calc models built from the stored bills; beforeCommit runs the merged-bill release branch
     * only when this list is not empty.
     */
    List<PayScheCalcModel> scheDatasFromDB = new ArrayList<>(10);

    /**
     * key：排程单id，value：含票据信息的在库计算模型
     * 合并排程单暂存时，据此释放源单对应的票据占用数
     * */
    Map<Long, PayScheCalcModel> payScheDraftInfoMap = new HashMap<>(16);

    /**
     * One helper per service instance, so the rollback in handlerException goes to the same helper
     * that made the lock calls.
     */
    public PayScheSaveDraftService() {
        draftLockServiceHelper = new DraftLockServiceHelper();
    }
    /**
     * Adds the batch number and the draft entry fields to the loaded fields, because beforeCommit
     * reads batchnum, de_transferamt and de_draftinfo from the incoming entities.
     */
    @Override
    public List<String> getSelector() {
        List<String> selectors = super.getSelector();
        selectors.add("batchnum");
        selectors.add("batchnum");
        selectors.add("draftinfoentry.de_transferamt");
        selectors.add("draftinfoentry.de_draftinfo");
        return selectors;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Stored bills are loaded by the primary keys of the incoming ones, so each incoming bill
        // can later be matched to its stored copy by pk.
        List<Object> payScheBillIds = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());

        //排程单原数据
        payScheBillFromDB = TmcDataServiceHelper.load(payScheBillIds.toArray(), EntityMetadataCache.getDataEntityType("psd_schedulebill"));

        //计算模型原数据
        scheDatasFromDB.addAll(new PayScheDataTransfer().transScheDataToCalcModelList(Arrays.asList(payScheBillFromDB)));

        // Only models with at least one draft info enter payScheDraftInfoMap, so a lookup there
        // that returns null means the stored bill holds no drafts to release or carry over.
        for (PayScheCalcModel payScheCalcModel : scheDatasFromDB) {
            List<PayScheDraftInfo> payScheDraftInfoList = payScheCalcModel.getPayScheDraftInfos();
            if (payScheDraftInfoList == null || payScheDraftInfoList.size() == 0) {
                // 无票据则不需要释放
                continue;
            }
            payScheDraftInfoMap.put(payScheCalcModel.getScheId(), payScheCalcModel);
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);
        logger.info("beforeCommit is start");
        // The mode operation variable set to proc_del returns before any lock or release work.
        String mode = getOperationVariable().get("mode");
        if("proc_del".equals(mode)) {
            // 流程撤销不做处理
            logger.info("is from proc_del");
            return;
        }
        // key = billid,value = billboj 在库数据取出的排程列表
        HashMap<Object, DynamicObject> payScheBillFromDBMap = Arrays.stream(payScheBillFromDB).collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v, (o1, o2) -> o1, HashMap::new));

        // 加减票据信息 list
        List<DraftLockInfo> lockInfoList = new ArrayList<>();

        // viewMap: K 排程单id V父排程单id(页面变了的不一定存库了)
        Map<Long, Long> viewMap = getMasterIdMap(dataEntities);

        // dbMap: K 排程单id V父排程单id(入参库的不一定页面改了)
        Map<Long, Long> dbMap = getMasterIdMap(payScheBillFromDB);

        //排程单暂存数据中已占用但未改变的票据集合
        Map<Long, Map<String, Long>> noChangeDraft = new HashMap<>(16);


        // 分批次号放一块，汇总票据处理
        Map<String, List<Long>> batchScheIds = new HashMap<>(16);
        // Groups bill ids by batchnum, e.g. A and B with batch B1 and C with none give B1 to [A,
        // B] and C under its own key; the merged release branch later walks the list of the
        // master's batch.
        for (DynamicObject dataEntity : dataEntities) {
            String batch = dataEntity.getString("batchnum");
            List<Long> scheIds = batchScheIds.get(batch);
            if (scheIds == null) {
                scheIds = new ArrayList<>(16);
                batchScheIds.put(batch, scheIds);
            }
            //分批次号记录它所包含的scheid的列表
            scheIds.add(dataEntity.getLong("id"));
        }

        // 记录最后一次处理的master排程单id，同一master不重复处理
        Long tmpMasterId = 0L;
        // 循环单据进行票据解锁处理
        for (DynamicObject scheBill : dataEntities) {
            // 获取在库排程单
            DynamicObject scheBillFromDB = payScheBillFromDBMap.get(scheBill.getPkValue());
            // Both sets hold the pk values of the draftno base data; a bill with no stored copy
            // yields an empty set, so all its current drafts count as new.
            Set<Object> lockedDraftnoFromDB = getDraftIds(scheBillFromDB);
            Set<Object> currNeedLockDraftno = getDraftIds(scheBill);

            Long billId = scheBill.getLong("id");
            // Non-master bills that carry a batch number are skipped here; their drafts are
            // handled once through the master bill of the same batch.
            if (!scheBill.getBoolean("ismasterdata") && EmptyUtil.isNoEmpty(scheBill.getString("batchnum"))) {
                logger.info("billId is not ismasterdata:{}",billId);
                // 有批次号的非主单据不做处理
                continue;
            }
            String batchNum = scheBill.getString("batchnum");
            // When the draft set is unchanged, the bill is skipped only if every stored entry has
            // the same transfer amount as the incoming entry with the same draft id; otherwise it
            // falls through and is released and locked again like a changed bill.
            if (lockedDraftnoFromDB.equals(currNeedLockDraftno)) {
                // 如果占用的票据id集合没变，比较票据的转账金额有无变化
                // 若有变化则重算，数据无变化则跳过
                if (scheBillFromDB == null) {
                    continue;
                }
                DynamicObjectCollection draftInfos = scheBill.getDynamicObjectCollection("draftinfoentry");
                DynamicObjectCollection draftInfosFromDB = scheBillFromDB.getDynamicObjectCollection("draftinfoentry");
                // If either side has no draftinfoentry rows, the amount check is not made and the
                // bill goes on to the lock steps below.
                if (EmptyUtil.isNoEmpty(draftInfos) && EmptyUtil.isNoEmpty(draftInfosFromDB)) {
                    Map<Long, BigDecimal> viewEntryMap = new HashMap<>(8);
                    for (DynamicObject draftInfo : draftInfos) {
                        long draftId = PayScheHelper.getDraftId(draftInfo);
                        BigDecimal tranAmount = draftInfo.getBigDecimal("de_transferamt");
                        viewEntryMap.put(draftId, tranAmount);
                    }
                    boolean isNeedCall = false;
                    // Each stored entry is looked up in the incoming entries by draft id; the
                    // first amount that differs sets isNeedCall and ends the scan.
                    for (DynamicObject draftInfoDb : draftInfosFromDB) {
                        long draftId = PayScheHelper.getDraftId(draftInfoDb);
                        BigDecimal tranAmountDb = draftInfoDb.getBigDecimal("de_transferamt");
                        BigDecimal viewAmount = viewEntryMap.get(draftId);
                        if (viewAmount.compareTo(tranAmountDb) != 0) {
                            isNeedCall = true;
                            break;
                        }
                    }
                    if (!isNeedCall) {
                        logger.info("billId is not isNeedCall :{}",billId);
                        //存储传入的最新entry信息
                        PayScheCalcModel payScheCalcModel = payScheDraftInfoMap.get(billId);
                        List<PayScheDraftInfo> storedDraftInfos = payScheCalcModel == null ? null : payScheCalcModel.getPayScheDraftInfos();
                        List<PayScheDraftInfo> payScheDraftInfoList = new ArrayList<>(16);
                        if (payScheCalcModel != null && storedDraftInfos != null && storedDraftInfos.size() > 0) {
                            payScheDraftInfoList.addAll(storedDraftInfos);
                        }
                        if (payScheDraftInfoList.size() > 0) {
                            // Keeps the existing lock log id of each unchanged draft so it can be
                            // written back without a new lock call; the key joins schedule id and
                            // draft id, e.g. schedule 1001 and draft 55 give "1001_55", and the
                            // write-back step rebuilds the same key.
                            for (DynamicObject draftInfo : draftInfos) {
                                //票据id
                                Long deDraftId = PayScheHelper.getDraftId(draftInfo);
                                //排程暂存历史票据信息，与传入的票据信息
                                for (PayScheDraftInfo payScheDraftInfo : payScheDraftInfoList) {
                                    Long schId = payScheDraftInfo.getPayScheId();
                                    Long draft = payScheDraftInfo.getDraftId();
                                    if (!draft.equals(deDraftId)) {
                                        continue;
                                    }
                                    Map<String, Long> draftLogIdMap = noChangeDraft.get(schId);
                                    if (draftLogIdMap == null) {
                                        draftLogIdMap = new HashMap<>(16);
                                        noChangeDraft.put(schId, draftLogIdMap);
                                    }
                                    Long draftLogId = payScheDraftInfo.getDraftLogId();
                                    String latKey = schId + "_" + deDraftId;
                                    draftLogIdMap.put(latKey, draftLogId);
                                }
                            }
                        }
                        // No DraftLockInfo is built for an unchanged bill.
                        continue;
                    }
                }
            }
            Set<Object> tempDraftIds = new HashSet<>();

            //组合成 DraftLockInfo(单笔排程一个) 列表
            DraftLockInfo draftLockInfo = new DraftLockInfo();

            // viewMap comes from the incoming bills and dbMap from the stored ones; a non-zero
            // master id on either side marks the bill as merged.
            Long viewMasterId = viewMap.get(billId);
            Long dbMasterId = dbMap.get(billId);
            Long sourceBillId = 0L;
            boolean isMerged = false;
            if ((!EmptyUtil.isEmpty(viewMasterId) && 0L != viewMasterId) || (!EmptyUtil.isEmpty(dbMasterId) && 0L != dbMasterId)) {
                //合并的排程单
                isMerged = true;
                // The incoming master id wins when both exist; tmpMasterId only remembers the most
                // recently handled master, so bills of the same master that come one after another
                // yield one DraftLockInfo.
                Long curMasterId = EmptyUtil.isEmpty(viewMasterId) ? dbMasterId : viewMasterId;
                if(tmpMasterId.equals(curMasterId)) {
                    //同一主单已处理过，跳过
                    continue;
                }
                tmpMasterId = curMasterId;
                sourceBillId = curMasterId;
            } else {
                //不合并的排程单
                sourceBillId = billId;
            }
            // For a merged bill the master id is the source bill id, otherwise the bill's own id;
            // lock results come back keyed on this id and are matched to bills by it.
            draftLockInfo.setSourceBillId(sourceBillId);
            draftLockInfo.setSourceBillType(scheBill.getDataEntityType().getName());
            draftLockInfo.setBizBillNo(scheBill.getString("billno"));

            String draftPayMethod = scheBill.getString("draftpaymethod");
            // isDraftBook is passed to every release and lock entry built for this bill.
            boolean isDraftBook = "draftbook".equals(draftPayMethod);

            // 1.1 释放票据资金占用数
            tempDraftIds.addAll(lockedDraftnoFromDB);
            // Stored drafts minus current drafts gives the drafts to release, e.g. stored {1, 2,
            // 3} and current {2, 4} release {1, 3}.
            tempDraftIds.removeAll(currNeedLockDraftno);
            // Per-draft release entries are built only for unmerged bills that have a stored copy;
            // merged bills use the branch below.
            if (!isMerged && scheBillFromDB != null && !CollectionUtils.isEmpty(tempDraftIds)) {
                boolean isOld = false;
                List<DynamicObject> needReleaseDraftInfos = new ArrayList<>(8);
                DynamicObjectCollection draftinfoentryColl = scheBillFromDB.getDynamicObjectCollection("draftinfoentry");
                // When the stored bill has no draftinfoentry rows, the draft ids come from its
                // draftno base data and id and amount are queried from cdm_draftbillf7; isOld
                // tells getReleaseLockInfo the rows come from that query.
                if (EmptyUtil.isEmpty(draftinfoentryColl)) {
                    //无票据分录时按票据号查询票据
                    DynamicObjectCollection draftnos = scheBillFromDB.getDynamicObjectCollection("draftno");
                    List<Long> draftIDList = new ArrayList<>(8);
                    for (DynamicObject draftno : draftnos) {
                        long draftId = draftno.getDynamicObject("fbasedataid").getLong("id");
                        if (tempDraftIds.contains(draftId)) {
                            draftIDList.add(draftId);
                        }
                    }
                    DynamicObjectCollection draftArr = QueryServiceHelper.query("cdm_draftbillf7", "id,amount", new QFilter[]{new QFilter("id", "in", draftIDList)});
                    needReleaseDraftInfos = new ArrayList<>(draftArr);
                    isOld = true;
                } else {
                    List<DynamicObject> filterList = new ArrayList<>(8);
                    for (DynamicObject draftinfoentry : draftinfoentryColl) {
                        long draftId = PayScheHelper.getDraftId(draftinfoentry);
                        if (tempDraftIds.contains(draftId)) {
                            filterList.add(draftinfoentry);
                        }
                    }
                    needReleaseDraftInfos = filterList;
                }
                List<DraftAmountLockSubInfo> draftAmountLockSubInfoList = new ArrayList<>(8);
                // Each draft to release becomes one sub-info built with the lock flag false.
                for (DynamicObject needReleaseDraftInfo : needReleaseDraftInfos) {
                    // 释放
                    DraftAmountLockSubInfo draftAmountLockSubInfo = PayScheHelper.getReleaseLockInfo(scheBill, isDraftBook, false, needReleaseDraftInfo, isOld);
                    draftAmountLockSubInfoList.add(draftAmountLockSubInfo);
                }
                if (EmptyUtil.isNoEmpty(draftAmountLockSubInfoList)) {
                    //单次循环DraftLockInfo，加'释放'多条明细数据
                    draftLockInfo.getLockSubInfoList().addAll(draftAmountLockSubInfoList);
                }
            } else if (isMerged && scheDatasFromDB.size() > 0) {
                //合并单据的释放逻辑
                List<Long> schIds = batchScheIds.get(batchNum);
                // Every bill in the master's batch that has stored draft info has its occupation
                // released directly through PayScheHelper.releaseDraft, outside the batched lock
                // call.
                for (Long schId : schIds) {
                    PayScheCalcModel payScheCalcModel = payScheDraftInfoMap.get(schId);
                    if (payScheCalcModel != null && !EmptyUtil.isEmpty(payScheCalcModel)
                            && payScheCalcModel.getPayScheDraftInfos() != null
                            && payScheCalcModel.getPayScheDraftInfos().size() != 0) {
                        PayScheHelper.releaseDraft(payScheCalcModel);
                    }
                }
            }

            // 1.2 锁定票据资金占用数
            tempDraftIds.clear();
            // The lock set is the full current draft set, not only the added drafts, e.g. stored
            // {2, 3} and current {2, 4} release {3} and lock {2, 4}.
            tempDraftIds.addAll(currNeedLockDraftno);
            if (!CollectionUtils.isEmpty(tempDraftIds)) {
                List<DynamicObject> needLockDraftInfos = new ArrayList<>(8);
                boolean isOld = false; // 是否旧的票据数据
                DynamicObjectCollection draftInfoEntries = scheBill.getDynamicObjectCollection("draftinfoentry");
                // Without incoming draftinfoentry rows, the draft ids are taken from the incoming
                // bill's draftno and queried as in the release step.
                if (EmptyUtil.isEmpty(draftInfoEntries)) {
                    // 无票据分录时按票据号查询票据
                    DynamicObjectCollection draftnos = scheBill.getDynamicObjectCollection("draftno");
                    List<Long> draftIDList = new ArrayList<>(8);
                    for (DynamicObject draftno : draftnos) {
                        long draftId = draftno.getDynamicObject("fbasedataid").getLong("id");
                        if (tempDraftIds.contains(draftId)) {
                            draftIDList.add(draftId);
                        }
                    }
                    DynamicObjectCollection draftArr = QueryServiceHelper.query("cdm_draftbillf7", "id,amount", new QFilter[]{new QFilter("id", "in", draftIDList)});
                    needLockDraftInfos = new ArrayList<>(draftArr);
                    isOld = true;
                } else {
                    List<DynamicObject> filterList = new ArrayList<>(8);
                    for (DynamicObject draftinfoentry : draftInfoEntries) {
                        long draftId = PayScheHelper.getDraftId(draftinfoentry);
                        if (tempDraftIds.contains(draftId)) {
                            filterList.add(draftinfoentry);
                        }
                    }
                    needLockDraftInfos = filterList;
                }
                List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>(8);
                // Each draft to lock becomes one sub-info built with the lock flag true.
                for (DynamicObject needLockDraftInfo : needLockDraftInfos) {
                     // 锁定
                    DraftAmountLockSubInfo draftAmountLockSubInfo = PayScheHelper.getReleaseLockInfo(scheBill, isDraftBook, true, needLockDraftInfo, isOld);
                    lockSubInfoList.add(draftAmountLockSubInfo);
                }
                if (EmptyUtil.isNoEmpty(lockSubInfoList)) {
                    draftLockInfo.getLockSubInfoList().addAll(lockSubInfoList);
                }
            }

            // 有释放或锁定明细时，加入待调用票据服务的列表
            if (EmptyUtil.isNoEmpty(draftLockInfo.getLockSubInfoList())) {
                // A DraftLockInfo with no release or lock entries is not sent.
                lockInfoList.add(draftLockInfo);
            }
        }

        // 依次对单据回填票据加锁结果
        Map<Object, List<DynamicObject>> waitDealScheMap = Arrays.stream(dataEntities).filter(Objects::nonNull).collect(Collectors.groupingBy(o1 -> o1.getPkValue()));
        // All DraftLockInfos go to the draft service in one call; the carry-over of unchanged log
        // ids further down is inside this block, so it runs only when some bill produced lock
        // entries.
        if (EmptyUtil.isNoEmpty(lockInfoList)) {
            List<LockResult> lockResults = draftLockServiceHelper.releaseOrLockDraft(lockInfoList);
            List<LockResult> failureResults = lockResults.stream().filter(o1 -> !o1.isSuccess()).collect(Collectors.toList());
            if (failureResults != null && !failureResults.isEmpty()) {
                // 有锁票失败的
                failureMsgs = new ArrayList<>(failureResults.size());
                for (LockResult failureResult : failureResults) {
                    Long sourceBillId = failureResult.getSourceBillId();
                    // The incoming bill is looked up by the result's source bill id to give the
                    // error its pk, entity name and billno; a new bill has no stored copy.
                    DynamicObject payscheDy = waitDealScheMap.get(sourceBillId).get(0);
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error, payscheDy.getPkValue(), payscheDy.getDynamicObjectType().getName());
                    operateErrorInfo.setMessage(String.format(ResManager.loadKDString("排程单（%1$s）锁票失败，详情请检查票据管理锁票日志信息。",
                            "PayScheBillPayService_5", "tmc-psd-business", new Object[0]), payscheDy.getString("billno")));
                    failureMsgs.add(operateErrorInfo);
                }

            }
            List<LockResult> successResults = lockResults.stream().filter(LockResult::isSuccess).collect(Collectors.toList());
            if (successResults != null && !successResults.isEmpty()) {
                Set<DynamicObject> willUpdatePsdBill = new HashSet<>(8);
                for (LockResult successResult : successResults) {
                    Long sourceBillId = successResult.getSourceBillId();
                    // waitDealScheMap groups the incoming bills by pk, so the first entry is the
                    // incoming bill whose id equals the source bill id.
                    DynamicObject waitDealSche = waitDealScheMap.get(sourceBillId).get(0);
                    Map<Long, Long> billIdLogIdMap = successResult.getBillIdLogIdMap();
                    DynamicObjectCollection draftInfoEntry = waitDealSche.getDynamicObjectCollection("draftinfoentry");
                    for (DynamicObject draftInfo : draftInfoEntry) {
                        long draftId = PayScheHelper.getDraftId(draftInfo);
                        // billIdLogIdMap maps a draft id to the lock log id the draft service
                        // recorded; entries with no log id keep their current value.
                        Long draftLogId = billIdLogIdMap.get(draftId);
                        if (EmptyUtil.isNoEmpty(draftLogId)) {
                            draftInfo.set("de_draftlogid", draftLogId);
                        }
                    }
                    willUpdatePsdBill.add(waitDealSche);
                }
                // The bills are written with SaveServiceHelper.update inside beforeCommit, so the
                // new log ids are stored along with this save.
                if(EmptyUtil.isNoEmpty(willUpdatePsdBill)) {
                    // 直接更新
                    SaveServiceHelper.update(willUpdatePsdBill.toArray(new DynamicObject[0]));
                }
            }

            // Writes back the log ids kept for unchanged drafts, matching each entry by the same
            // schedule-id-and-draft-id key built earlier.
            if (noChangeDraft.size() > 0) {
                Set<DynamicObject> willUpdatePsdBill = new HashSet<>(8);
                for (Map.Entry<Long, Map<String, Long>> draft : noChangeDraft.entrySet()) {
                    Long sourceBillId = draft.getKey();
                    Map<String, Long> values = draft.getValue();
                    if (values.size() == 0) {
                        continue;
                    }
                    DynamicObject waitDealSche = waitDealScheMap.get(sourceBillId).get(0);
                    DynamicObjectCollection draftInfoEntry = waitDealSche.getDynamicObjectCollection("draftinfoentry");
                    for (DynamicObject draftInfo : draftInfoEntry) {
                        Long draftId = draftInfo.getLong("de_draftinfo");
                        String latKey = sourceBillId + "_" + draftId;
                        Long draftLogId = values.get(latKey); //获取锁票日志id
                        if (EmptyUtil.isNoEmpty(draftLogId)) {
                            draftInfo.set("de_draftlogid", draftLogId);
                        }
                    }
                    willUpdatePsdBill.add(waitDealSche);
                }
                if(EmptyUtil.isNoEmpty(willUpdatePsdBill)) {
                    // 直接更新
                    SaveServiceHelper.update(willUpdatePsdBill.toArray(new DynamicObject[0]));
                }
            }

        }
    }

    /**
     * Adds each stored lock failure to the operation result, one error per failed source bill.
     */
    @Override
    public void onReturnOperation(IOperationResult e) throws KDException {
        super.onReturnOperation(e);
        if(failureMsgs != null && !failureMsgs.isEmpty()) {
            for (OperateErrorInfo failureMsg : failureMsgs) {
                e.addErrorInfo(failureMsg);
            }
        }
    }

    /**
     * A null bill gives an empty set, and draftno rows whose fbasedataid is null are left out.
     */
    private Set<Object> getDraftIds(DynamicObject scheBill) {
        if(null == scheBill) {
            return new HashSet<>();
        }
        DynamicObjectCollection draftnoList = scheBill.getDynamicObjectCollection("draftno");
        Set<Object> draftnoIds = draftnoList.stream().filter(v -> v.getDynamicObject("fbasedataid") != null).map(v -> v.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
        return draftnoIds;
    }

    /**
     * 获取排程单id与主单id的对应关系
     * 有批次号的排程单，主单id为同批次主数据单据的id；无批次号的记为0
     */
    private static Map<Long, Long> getMasterIdMap(DynamicObject[] payScheBills) {

        // 批次号 -> 主数据单据id
        Map<String, Long> batchnumMap = Arrays.stream(payScheBills).
                filter(d -> StringUtils.isNoneBlank(d.getString("batchnum")) && d.getBoolean("ismasterdata")).
                collect(Collectors.toMap(d -> d.getString("batchnum"), d -> d.getLong("id")));

        // toMap above throws IllegalStateException if two masters share a batch number; when no
        // bill is a batch master an empty map is returned, so every lookup gives null and
        // beforeCommit treats all bills as unmerged.
        if (EmptyUtil.isEmpty(batchnumMap)) {
            return new HashMap<>(16);
        }
        Map<Long, Long> result = new HashMap<>();
        // Example: master 10 and bill 11 both in batch B1, and bill 12 with no batch, give {10=10,
        // 11=10, 12=0}; the master maps to itself, so beforeCommit also treats it as merged.
        for (DynamicObject data : payScheBills) {

            String batchnum = data.getString("batchnum");
            if (EmptyUtil.isEmpty(batchnum)) {
                result.put(data.getLong("id"), 0L);
            } else {
                // A batched bill whose master is not in the array maps to null.
                Long masterId = batchnumMap.get(batchnum);
                result.put(data.getLong("id"), masterId);
            }
        }
        return result;
    }

    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        super.handlerException(dataEntities);
        // Rolls back the lock and release calls made through the helper when the operation fails.
        draftLockServiceHelper.rollback();
    }
}
