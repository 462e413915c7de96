/*
 * Keeps payment schedule bills (psd_schedulebill) in step with payment bills (cas_paybill). Pay,
 * cancel and sync calls copy a payment bill's number, status and unpaid amount onto the schedule
 * bills that link to it, and can move their schedule status. The return call splits schedule bills
 * that hold both a cash part and a draft part, and it releases or relinks the locked drafts.
 * Before it saves, it writes a snapshot of the original fields and entries to the distributed
 * cache, keyed by payment bill id. backPayBillRollBack later reads that snapshot to restore the
 * originals, delete the split-off bills and move the draft locks back. execute is the
 * eventual-consistency entry point, and it throws when a schedule bill save fails so that the
 * whole operation rolls back.
 */
package kd.tmc.psd.business.service.paysche.rpc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcCacheHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.data.DraftAmountLockSubInfo;
import kd.tmc.psd.business.service.paysche.data.DraftLockInfo;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;
import kd.tmc.psd.business.service.paysche.rpc.bean.PayBillBackRequest;
import kd.tmc.psd.business.service.paysche.rpc.bean.PayBillBackResult;
import kd.tmc.psd.business.service.paysche.rpc.bean.PaySchBackCacheInfo;
import kd.tmc.psd.business.service.paysche.rpc.bean.PayScheRpcResult;
import kd.tmc.psd.business.service.paysche.rpc.bean.RpcStatus;
import kd.tmc.psd.business.service.paysche.service.DraftLockServiceHelper;
import kd.tmc.psd.business.utils.CombineUtil;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.enums.SettleMentTypeEnum;
import kd.tmc.psd.common.helper.LoggerPrintHelper;

/**
 * The class holds no instance state, so the only state shared between calls is the database and
 * the cache entry under CACHE_KEY_BACKBILL. That entry ties backPayBill to the later rollback
 * calls.
 */
public class PayScheRpcApiImpl extends EventualConsistencyService implements PayScheRpcApi {
    private static Log logger = LogFactory.getLog(PayScheRpcApiImpl.class);
    /**
     * These operation codes steer synPayInfo2PaySche. OP_SYNPAYSCHE matches neither status branch
     * there, so it updates numbers, statuses and amounts but never the schedule status.
     */
    private static String OP_CANCELPAY = "cancelPay";
    private static String OP_SYNPAYSCHE  = "synPaySche";
    private static String OP_PAY = "pay";

    /**
     * The full key is this prefix plus the payment bill id. setCacheData writes it, and
     * backPayBillRollBack, splitPsySchRollback and changeDraftLockRollBack read it.
     */
    private static final String CACHE_KEY_BACKBILL="TMC:PSD:BACKBILL:";
    /**
     * These are the fields read when schedule bills are queried by payment link. chargeBack saves
     * objects loaded with only these fields. synPayInfo2PaySche reloads the full bills by primary
     * key before changing them.
     */
    private static String[] SELECTOR = {
            "acctbanktype",
            "acctbank",
            "currency",
            "srcpaytotalamt",
            "sourcebillid",
            "sourcebilltype",
            "company",
            "billno",
            "payid",
            "payentryid",
            "schedulstatus",
            "nopayamt",
            "draftnopayamt",
            "checkamt",
            "paymentno",
            "paybillstatus"
    };

    /**
     * After the sync, a schedule bill moves to the paying status unless isAllPayed finds every
     * linked payment bill already paid.
     */
    public String cancelPay(String payBillIdListJson) {
        logger.info("开始执行取消付款操作: {}", payBillIdListJson);
        return synPayInfo2PaySche(payBillIdListJson, OP_CANCELPAY);
    }

    /**
     * This call copies payment numbers, statuses and unpaid amounts only; OP_SYNPAYSCHE leaves
     * schedulstatus untouched.
     */
    public String synPaySche(String payBillIdListJson) {
        logger.info("开始执行付款操作: {}", payBillIdListJson);
        return synPayInfo2PaySche(payBillIdListJson, OP_SYNPAYSCHE);
    }

    /**
     * This call sets a schedule bill to the paid status only when isAllPayed confirms that every
     * payment bill linked through a "paybill" entry is paid.
     */
    public String pay(String payBillIdListJson){
        logger.info("开始执行付款操作: {}", payBillIdListJson);
        return synPayInfo2PaySche(payBillIdListJson, OP_PAY);
    }

    /**
     * 判断付款单是否关联排程单
     */
    @Override
    public boolean isSchePayBill(Long payBillId) {
        // Only entries still typed "paybill" count. buildCancelPay retypes returned entries to
        // "schebill", so after a return a payment bill no longer shows as scheduled here.
        return TmcDataServiceHelper.exists("psd_schedulebill",new QFilter[]{new QFilter("entrys.e_payid","=",payBillId),new QFilter("entrys.e_billtype","=","paybill")});
    }

    /**
     * 付款单退单-排程单-更新字段值
     */
    @Override
    public void chargeBack(String payBillIdListJson) {
        logger.info("开始执行退单操作: {}", payBillIdListJson);
        // The input is a JSON object whose "payBillIds" value is itself a JSON array string, so it
        // is parsed twice; synPayInfo2PaySche expects the same shape.
        Map<String,String> params = JSON.parseObject(payBillIdListJson,new TypeReference<Map<String,String>>(){});
        List<Long> payBillIdList  = JSON.parseObject(params.get("payBillIds"),new TypeReference<List<Long>>(){});

        // Bills are matched on the header field payid, not on the entry link that
        // synPayInfo2PaySche uses, and only the SELECTOR fields are loaded.
        DynamicObject[] payScheBills = TmcDataServiceHelper.load("psd_schedulebill", String.join(",", SELECTOR), new QFilter[]{ new QFilter("payid", "in", payBillIdList) });

        for(DynamicObject payScheBill : payScheBills){
            // The bill is marked charged back and all header links to the payment bill and its
            // entry are cleared, so later lookups by payid no longer find it.
            payScheBill.set("schedulstatus",ScheStatusEnum.YETCHARGEBACK.getValue());
            payScheBill.set("paymentno",null);
            payScheBill.set("paybillstatus",null);
            payScheBill.set("payentryid",null);
            payScheBill.set("payid",null);
        }
        // On failure doSaveOp rolls the save back; its message is thrown, as execute does, so the
        // caller learns that the schedule bills were not updated.
        List<PayScheRpcResult> resultList = doSaveOp(payScheBills);
        if (!resultList.isEmpty()) {
            throw new KDBizException(resultList.get(0).getErrMsg());
        }
    }

    /**
     * 支付单退单-修改排程单
     * @param backPayBillId 付款单id
     * @param payBillType 付款单类型
     * @param draftIds 票据id
     * @param schDataIdList 排程单id
     * @return
     */
    @Override
    public String backPayBill(Long backPayBillId, String payBillType, List<Long> draftIds, List<Long> schDataIdList) {
        // An empty reason and a null amount map are passed, so no split-off bill is ever put into
        // changeStatusNewPaySch on this path.
        return backPayBill(backPayBillId,  payBillType,  draftIds,  schDataIdList,"", null);
    }

    /**
     * 支付单退单-修改排程单
     * @param parameters 退单请求参数json
     * @return
     */
    @Override
    public String backPayBillRollBackSchedule(String parameters) {
        // The request JSON is mapped onto PayBillBackRequest. backPayAmount is keyed by schedule
        // bill id, because backPayBill looks it up with each schedule bill's primary key.
        PayBillBackRequest receive = JSON.parseObject(parameters, PayBillBackRequest.class);
        Long backPayBillId    = receive.getBackPayBillId();
        String payBillType    = receive.getPayBillType();
        List<Long> draftIds   = receive.getDraftIds();
        List<Long> schDataIdList = receive.getSchDataIdList();
        String reason         = receive.getReason();
        Map<Long, BigDecimal> backPayAmount    = receive.getBackPayAmount();
        return backPayBill(backPayBillId,  payBillType,  draftIds,  schDataIdList, reason, backPayAmount);
    }

    /**
     * 支付单退单-修改排程单
     *
     * @param backPayBillId 付款单id
     * @param payBillType   付款单类型
     * @param draftIds      票据id
     * @param schDataIdList 排程单id
     * @param reason        退单原因
     * @param backPayAmount 退款金额
     * @return String
     */
    private String backPayBill(Long backPayBillId, String payBillType, List<Long> draftIds, List<Long> schDataIdList,
                               String reason, Map<Long, BigDecimal> backPayAmount) {
        // The method runs in stages. It first releases drafts the payment bill locked itself. It
        // then splits or returns each schedule bill, snapshots the originals to the cache and
        // saves both halves in a new transaction. Finally it moves the remaining draft locks to a
        // returned schedule bill. The JSON result carries the new and old schedule bill ids, or
        // only an error message.
        logger.info(String.format("【排程付款单退单】付款单id：{%s}，付款单类型:{%s}，票据id：{%s}，排程单id：{%s}",
                backPayBillId, payBillType, LoggerPrintHelper.printCollectionLogger(draftIds), LoggerPrintHelper.printCollectionLogger(schDataIdList)));
        // Every id in schDataIdList is loaded with its full entity, including entries and the
        // draft collection.
        DynamicObject[] paySchDataArr = TmcDataServiceHelper.load(schDataIdList.toArray(), MetadataServiceHelper.getDataEntityType("psd_schedulebill"));
        // 【排程付款单退单】排票型数据退回
        if (EmptyUtil.isNoEmpty(paySchDataArr)) {
            // Only the first schedule bill's draft method and selected drafts decide whether
            // drafts are released, even when several schedule bills are returned together.
            DynamicObject paysche = paySchDataArr[0];
            // 排票方式
            String draftPayMethod = paysche.getString("draftpaymethod");

            //是否为排票
            boolean isDraftBook = "draftbook".equals(draftPayMethod);
            DynamicObjectCollection drafts = paysche.getDynamicObjectCollection("draftno");
            // If the schedule bill has no selected drafts but the caller passed draft ids, the
            // locks belong to the payment bill alone, so they are released rather than moved to
            // the schedule bill.
            if (EmptyUtil.isEmpty(drafts) && EmptyUtil.isNoEmpty(draftIds)) {
                List<DraftLockInfo> releaseDraftInfos = new ArrayList<>(8);
                DynamicObject payBill = BusinessDataServiceHelper.loadSingle(backPayBillId, "cas_paybill");
                //组装释放金额
                DraftLockInfo draftLockInfo = new DraftLockInfo();
                draftLockInfo.setSourceBillId(payBill.getLong("id"));
                draftLockInfo.setSourceBillType(payBill.getDataEntityType().getName());
                draftLockInfo.setBizBillNo(payBill.getString("billno"));
                List<DynamicObject> draftInfos = payBill.getDynamicObjectCollection("cas_draftinfo");
                boolean isOld = false;
                // A payment bill with no cas_draftinfo rows falls back to its draftbill base data,
                // re-queried as cdm_draftbillf7 rows of id and amount. isOld tells
                // PayScheHelper.getReleaseLockInfo which row shape it receives.
                if (EmptyUtil.isEmpty(draftInfos)) {
                    isOld = true;
                    DynamicObjectCollection draftbills = payBill.getDynamicObjectCollection("draftbill");
                    Set<Long> needLockDraftIds = new HashSet<>();
                    draftbills.stream().filter(o -> o.getDynamicObject("fbasedataid") != null)
                            .forEach(o -> needLockDraftIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
                    DynamicObjectCollection draftArr = QueryServiceHelper.query("cdm_draftbillf7", "id,amount",
                            new QFilter[]{new QFilter("id", "in", needLockDraftIds)});
                    draftInfos = new ArrayList<>(draftArr);
                }
                List<DraftAmountLockSubInfo> draftAmountLockSubInfoList = new ArrayList<>(8);
                for (DynamicObject draftInfo : draftInfos) {
                    DraftAmountLockSubInfo draftAmountLockSubInfo = PayScheHelper.getReleaseLockInfo(payBill, isDraftBook, false, draftInfo, isOld);
                    draftAmountLockSubInfoList.add(draftAmountLockSubInfo);
                }
                if (EmptyUtil.isNoEmpty(draftAmountLockSubInfoList)) {
                    draftLockInfo.setLockSubInfoList(draftAmountLockSubInfoList);
                    releaseDraftInfos.add(draftLockInfo);
                }
                if (!CollectionUtils.isEmpty(releaseDraftInfos)) {
                    DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();
                    draftLockServiceHelper.releaseOrLockDraft(releaseDraftInfos);
                }

                //票据已释放，清空票据id
                draftIds.clear();
            }
        }

        PayBillBackResult payBillBackResult = new PayBillBackResult();
        // 排程付款单退单
        List<DynamicObject> needCancelPayList = new ArrayList<>(2);
        List<DynamicObject> oldPsySchDataList = new ArrayList<>(2);
        List<DynamicObject> newPsySchDataList = new ArrayList<>(2);
        List<DynamicObject> changeStatusNewPaySch = new ArrayList<>(2);
        // This list collects every header field name changed on an original bill, and duplicates
        // are allowed. setCacheData snapshots those fields from the untouched clones, so each name
        // must be added before the cache is written.
        List<String> needCacheFiledList = new ArrayList<>(10);
        List<DynamicObject> needUpdateList = new ArrayList<>(2);
        //新排程单id集合
        long[] newPkIds = null;
        if (EmptyUtil.isNoEmpty(paySchDataArr) && paySchDataArr.length > 0) {
            // One id is reserved for each loaded bill, even bills that end up not being split. Ids
            // are consumed in order only by bills that are split, and the rest go unused.
            newPkIds = DB.genLongIds(EntityMetadataCache.getDataEntityType("psd_schedulebill").getAlias(), paySchDataArr.length);
        }
        int index = 0;
        Long curLoginOrg = RequestContext.get().getOrgId();
        String newBatchNum = null;
        // 存在合并编号时生成新的合并编号
        if (Arrays.stream(paySchDataArr).anyMatch(p -> StringUtils.isNotEmpty(p.getString("batchnum")))) {
            newBatchNum = CombineUtil.generateCombineNum(curLoginOrg);
        }
        for (DynamicObject paySchData : paySchDataArr) {
            // The apply amount is read before any change, so the backPayAmount comparison below
            // uses the value the bill had before the split.
            BigDecimal applyAmount = paySchData.getBigDecimal("applyamt");
            String batchNum = paySchData.getString("batchnum");
            //未拆单原排程单
            DynamicObject oldPaySchData = TmcDataServiceHelper.clone(paySchData);
            oldPaySchData.set("id", paySchData.getPkValue());
            oldPsySchDataList.add(oldPaySchData);
            BigDecimal amount = paySchData.getBigDecimal("amount");
            BigDecimal draftAmount = paySchData.getBigDecimal("draftamt");
            // A bill with only a cash amount or only a draft amount has nothing to split. The
            // whole bill is returned and saved, and no new bill or id is used.
            if (new BigDecimal(0).compareTo(amount) == 0 || new BigDecimal(0).compareTo(draftAmount) == 0) {
                logger.info(String.format("【排程付款单退单】排程单只排款或只排票，无需拆单，直接退回，排程单id：{%s}", paySchData.getPkValue()));
                needCancelPayList.add(paySchData);
                needUpdateList.add(paySchData);
            } else {
                // For a split, the original and the clone share the amounts. Take applyamt 100,
                // amount 60, draftamt 40, checkamt 60, checktotalamt 100 and checkdraftamt 40. The
                // original becomes applyamt 40, scheduletotalamt 40, amount 0, checkamt 0 and
                // checktotalamt 40. The new bill becomes applyamt 60, scheduletotalamt 60,
                // draftamt 0, checkdraftamt 0 and checktotalamt 60. The branch below then adjusts
                // both bills by balanceamt.
                DynamicObject newPaySchData = TmcDataServiceHelper.clone(paySchData);
                // 新排程单编号
                if (newPkIds != null) {
                    Long newPkId = newPkIds[index];
                    // The new bill gets its own coded number, generated from the company on the
                    // cloned bill, so both halves can exist side by side.
                    String newBillNo = CodeRuleHelper.generateNumber("psd_schedulebill",
                            newPaySchData, newPaySchData.getDynamicObject("company").getPkValue().toString(), "");
                    newPaySchData.set("id", newPkId);
                    newPaySchData.set("billno", newBillNo);
                    // 拆单后原排程单申请金额=原排程单申请金额-原排程单排程金额
                    buildOldPaySchData(needCacheFiledList, paySchData, "applyamt",
                            oldPaySchData.getBigDecimal("applyamt").subtract(oldPaySchData.getBigDecimal("amount")));
                    // 拆单后原排程单排款排票总金额=原排程单排票总金额
                    buildOldPaySchData(needCacheFiledList, paySchData, "scheduletotalamt", oldPaySchData.getBigDecimal("draftamt"));
                    // 原排程单排程金额和审核金额置为0
                    buildOldPaySchData(needCacheFiledList, paySchData, "amount", new BigDecimal(0));
                    buildOldPaySchData(needCacheFiledList, paySchData, "checkamt", new BigDecimal(0));
                    // checktotalamt=原checktotalamt-原退单排程的checkamt
                    buildOldPaySchData(needCacheFiledList, paySchData, "checktotalamt",
                            oldPaySchData.getBigDecimal("checktotalamt").subtract(oldPaySchData.getBigDecimal("checkamt")));
                    // 原排程单的付款单相关状态字段清空
                    buildOldPaySchData(needCacheFiledList, paySchData, "paymentno", "");
                    buildOldPaySchData(needCacheFiledList, paySchData, "paybillstatus", "");
                    buildOldPaySchData(needCacheFiledList, paySchData, "nopayamt", new BigDecimal(0));

                    // 新排程单票相关字段清空
                    newPaySchData.set("draftpayno", "");
                    newPaySchData.set("draftpaystatus", "");
                    newPaySchData.set("draftnopayamt", new BigDecimal(0));
                    newPaySchData.set("draftamt", new BigDecimal(0));
                    // 新排程单申请金额=原排程单原申请金额-拆单后排票排程总金额
                    newPaySchData.set("applyamt", oldPaySchData.getBigDecimal("applyamt").subtract(oldPaySchData.getBigDecimal("draftamt")));
                    newPaySchData.set("scheduletotalamt", oldPaySchData.getBigDecimal("amount"));
                    newPaySchData.set("checkdraftamt", new BigDecimal(0));
                    newPaySchData.set("checktotalamt", oldPaySchData.getBigDecimal("checktotalamt")
                            .subtract(oldPaySchData.getBigDecimal("checkdraftamt")));
                    newPaySchData.set("draftno",null);

                    DynamicObjectCollection newPaySchDataPayEntry = newPaySchData.getDynamicObjectCollection("entrys");
                    // Any payment bill type outside these four draft settlement types counts as a
                    // cash-side return. There, the new bill carries the cash part that is sent
                    // back, and the original keeps the draft part.
                    if (!SettleMentTypeEnum.CHECK.getValue().equals(payBillType)
                            && !SettleMentTypeEnum.BUSINESS.getValue().equals(payBillType)
                            && !SettleMentTypeEnum.BANK.getValue().equals(payBillType)
                            && !SettleMentTypeEnum.CREDIT.getValue().equals(payBillType)) {
                        logger.info(String.format("【排程付款单退单】所退付款单为排款付款单，付款单id：{%s}", backPayBillId));
                        // 新排程单申请金额扣减原待付款金额
                        newPaySchData.set("applyamt", newPaySchData.getBigDecimal("applyamt").subtract(oldPaySchData.getBigDecimal("balanceamt")));
                        //原排程单票据付款状态为已付款时，原排程单状态置为已付款
                        if (BillStatusEnum.PAYED.getValue().equals(oldPaySchData.get("draftpaystatus"))) {
                            // The original then holds only the draft side, so a draft side that is
                            // already paid leaves it fully paid.
                            buildOldPaySchData(needCacheFiledList, paySchData, "schedulstatus", ScheStatusEnum.YETPAY.getValue());
                        }
                        newPaySchData.set("balanceamt", new BigDecimal(0));

                        // 原排程单针对本笔付款的排程单分录删掉，新排程单 针对非本笔单的付款排程单分录删掉
                        DynamicObjectCollection paySchDataPayEntry = paySchData.getDynamicObjectCollection("entrys");
                        // The original keeps every entry except those of the returned payment
                        // bill. The new bill keeps only that payment bill's "paybill" entries, and
                        // its "schebill" entries are dropped. The two halves end up with entry
                        // sets that do not overlap.
                        List<DynamicObject> payData = paySchDataPayEntry.stream().filter(i -> i.get("e_payid").equals(backPayBillId)).collect(Collectors.toList());
                        paySchDataPayEntry.removeAll(payData);
                        List<DynamicObject> needRemoveData = newPaySchDataPayEntry.stream().filter(i -> (!i.get("e_payid").equals(backPayBillId) && i.get("e_billtype").equals("paybill"))
                                || i.get("e_billtype").equals("schebill")).collect(Collectors.toList());
                        newPaySchDataPayEntry.removeAll(needRemoveData);
                        //退回新排程单数据清空批组编号
                        newPaySchData.set("batchnum", "");
                        // Only the split-off cash bill is returned to scheduling; the original
                        // stays linked to its draft payment.
                        needCancelPayList.add(newPaySchData);
                    } else {
                        logger.info(String.format("【排程付款单退单】所退付款单为排票付款单，付款单id：{%s}", backPayBillId));
                        // 新排程单待付款金额取原排程单待付款金额
                        newPaySchData.set("balanceamt", oldPaySchData.getBigDecimal("balanceamt"));

                        //原排程单付款状态为已付款时，新排程单状态置为已付款
                        if (BillStatusEnum.PAYED.getValue().equals(oldPaySchData.get("paybillstatus"))) {
                            newPaySchData.set("schedulstatus", ScheStatusEnum.YETPAY.getValue());
                        }

                        // 原排程单待付款金额置为0，申请金额扣减原待付款金额
                        buildOldPaySchData(needCacheFiledList, paySchData, "balanceamt", new BigDecimal(0));
                        // This subtracts from the already reduced original apply amount. With the
                        // example's 40 and balanceamt 20, the original ends at 20.
                        buildOldPaySchData(needCacheFiledList, paySchData, "applyamt", paySchData.getBigDecimal("applyamt")
                                .subtract(oldPaySchData.getBigDecimal("balanceamt")));

                        DynamicObjectCollection paySchDataPayEntry = paySchData.getDynamicObjectCollection("entrys");
                        // The original keeps only the returned payment bill's entries, and the new
                        // bill keeps everything else. This mirrors the cash branch.
                        List<DynamicObject> payData = paySchDataPayEntry.stream().filter(i -> (!i.get("e_payid").equals(backPayBillId) && i.get("e_billtype").equals("paybill"))
                                || i.get("e_billtype").equals("schebill")).collect(Collectors.toList());
                        paySchDataPayEntry.removeAll(payData);
                        List<DynamicObject> needRemoveData = newPaySchDataPayEntry.stream().filter(i -> i.get("e_payid").equals(backPayBillId)).collect(Collectors.toList());
                        newPaySchDataPayEntry.removeAll(needRemoveData);
                        // A merged original gets the shared new merge number, which detaches it
                        // from its former batch; an unmerged one gets an empty number.
                        if (StringUtils.isNotEmpty(batchNum)) {
                            buildOldPaySchData(needCacheFiledList, paySchData, "batchnum", newBatchNum);
                        } else {
                            buildOldPaySchData(needCacheFiledList, paySchData, "batchnum", "");
                        }
                        needCancelPayList.add(paySchData);
                    }
                    // Both halves are saved together later. The returned half also sits in
                    // needCancelPayList and gets its status reset before the save.
                    needUpdateList.add(newPaySchData);
                    needUpdateList.add(paySchData);
                    newPsySchDataList.add(newPaySchData);
                    // If the returned amount equals the pre-split apply amount or the scheduled
                    // amount, the new bill is reset as well. For example, applyamt 100 with a
                    // return of 100 puts it into addNewScheduleBillInfo.
                    if (backPayAmount != null) {
                        BigDecimal backAmount = backPayAmount.get(paySchData.getPkValue());
                        // 当应付申请金额或者排程金额等于退款金额,需要重新处理新排程单状态
                        if ((backAmount != null && applyAmount.compareTo(backAmount) == 0)
                                || (amount != null && backAmount != null && amount.compareTo(backAmount) == 0)) {
                            changeStatusNewPaySch.add(newPaySchData);
                        }
                    }
                    // index advances only when a bill is split, which keeps newPkIds consumed in
                    // the order of split bills.
                    index++;
                    logger.info(String.format("【排程付款单退单】旧排程单id：{%s}，新排程单id：{%s}", paySchData.getPkValue(), newPaySchData.getPkValue()));
                }
            }
        }
        // buildCancelPay also appends the status, reason and wait-amount field names, so it must
        // run before setCacheData for those fields to be restored on rollback.
        buildCancelPay(needCacheFiledList, needCancelPayList, reason);
        List<DynamicObject> draftLockBills = new ArrayList<>(1);
        // When several bills are returned, the draft lock goes to a merged master bill, one that
        // has ismasterdata set and a batchnum. Otherwise it goes to the first returned bill.
        if (needCancelPayList.size() > 1) {
            for (DynamicObject cancelPayBill : needCancelPayList) {
                Boolean isMasterData = cancelPayBill.getBoolean("ismasterdata");
                String batchNum = cancelPayBill.getString("batchnum");
                //合并场景下的主数据
                if (isMasterData && StringUtils.isNotEmpty(batchNum)) {
                    draftLockBills.add(cancelPayBill);
                }
            }
        }
        if (draftLockBills.size() == 0) {
            //原单
            draftLockBills.add(needCancelPayList.get(0));
        }
        // That bill is stored as the draft source. get(0) throws when no schedule bill was loaded,
        // so at least one id is required. The cache is written before the save so that both
        // rollback paths can find it.
        setCacheData(backPayBillId, Long.valueOf(draftLockBills.get(0).getPkValue().toString()),
                needCacheFiledList, oldPsySchDataList, newPsySchDataList, draftIds);
        // This runs after the snapshot, so these changes are not cached. That matters little,
        // because rollback deletes the new bills.
        addNewScheduleBillInfo(changeStatusNewPaySch, reason);
        OperationResult savePayResult = null;
        //保存原单及新生成的单据
        try (TXHandle h = TX.requiresNew("txsplitbillsave")){
            try {
                savePayResult = TmcOperateServiceHelper.execOperate("save",
                        "psd_schedulebill", needUpdateList.toArray(new DynamicObject[0]), OperateOption.create());
                // An unsuccessful result is turned into an exception, as in doSaveOp, so that it
                // is rolled back and reported below.
                if (!savePayResult.isSuccess()) {
                    String errMessage = TmcOperateServiceHelper.decodeErrorMsg(savePayResult);
                    throw new KDBizException(String.format(ResManager.loadKDString("付款排程单保存失败：%s。", "PayScheRpcApiImpl_0", "tmc-psd-business", new Object[0]), errMessage));
                }
            } catch (Exception e) {
                h.markRollback();
                logger.error("付款单退单-排程单拆单异常", e);
                payBillBackResult.setErrMsg(e.getMessage());
                return JSON.toJSONString(payBillBackResult);
            }
        }
        if (savePayResult != null && savePayResult.isSuccess()) {
            logger.info(String.format("票据信息变更，付款单id：{%s}，票据信息：{%s}", backPayBillId, LoggerPrintHelper.printCollectionLogger(draftIds)));
            // 票据信息变更
            if (!CollectionUtils.isEmpty(draftIds)) {
                try (TXHandle h = TX.requiresNew("txsplitbillsave")){
                    try {
                        changeDraftLock(draftIds, backPayBillId, Long.valueOf(draftLockBills.get(0).getPkValue().toString()));
                    } catch (Exception e) {
                        // The saved split is already committed, so it is restored from the cache
                        // snapshot before this transaction is marked for rollback.
                        splitPsySchRollback(backPayBillId);
                        h.markRollback();
                        logger.error("付款单退单-更新锁票信息异常", e);
                        payBillBackResult.setErrMsg(e.getMessage());
                        return JSON.toJSONString(payBillBackResult);
                    }
                }
            }
        }
        //拆单后新排程单id
        List<Long> newPkList = newPsySchDataList.stream().map(i -> (Long) i.getPkValue()).collect(Collectors.toList());
        //拆单后旧排程单id
        List<Long> oldPkList = oldPsySchDataList.stream().map(i -> (Long) i.getPkValue()).collect(Collectors.toList());
        payBillBackResult.setNewPaySchBillIdList(newPkList);
        payBillBackResult.setOldPaySchBillIdList(oldPkList);
        String resultStr = JSON.toJSONString(payBillBackResult);
        logger.info(String.format("【排程付款单退单】结果，{%s}", resultStr));

        return resultStr;
    }

    /**
     * 排程付款单退单后回滚
     */
    @Override
    public void backPayBillRollBack(Long backPayBillId) {
        // A missing cache entry, because it expired or because backPayBill never reached
        // setCacheData, makes this a no-op. Otherwise the schedule bills are restored first and
        // the draft locks are moved back second.
        logger.info(String.format("【排程付款单退单-回滚】，付款单id：{%s}", backPayBillId));
        DistributeSessionlessCache cacheInstance = TmcCacheHelper.getSessionlessCacheInstance();
        String cacheStr = (String) cacheInstance.get(String.format("%s%s", CACHE_KEY_BACKBILL, backPayBillId.toString()));
        // 票据锁定信息
        if (StringUtils.isEmpty(cacheStr)) {
            logger.info(String.format("【排程付款单退单-回滚】缓存不存在，付款单id：{%s}", backPayBillId));
            return;
        }
        // 排程单拆单回滚
        splitPsySchRollback(backPayBillId);
        // 付款单退单-票据锁定信息变更回滚
        changeDraftLockRollBack(backPayBillId);
    }

    /**
     * 返回传入的付款单中已关联排程单的付款单id
     *
     * @param payBillIds
     * @return
     */
    @Override
    public Set<Long> getSchePayBills(Set<Long> payBillIds) {
        // Only "paybill" entries match, so ids whose links were retyped to "schebill" by a return
        // are not reported.
        QFilter[] qFilters = new QFilter[]{
                new QFilter("entrys.e_payid", "in", payBillIds),
                new QFilter("entrys.e_billtype", "=", "paybill")
        };
        DynamicObjectCollection collection = QueryServiceHelper.query("psd_schedulebill", "entrys.e_payid", qFilters);

        if (EmptyUtil.isEmpty(collection)) {
            // An empty set is returned rather than null when nothing matches. Duplicate links
            // collapse in the set.
            return new HashSet<>();
        }
        return collection.parallelStream()
                .map(d -> d.getLong("entrys.e_payid"))
                .collect(Collectors.toSet());
    }

    /**
     * The snapshot records the listed header fields from the pre-change clones, the three link
     * fields of each original entry, and the new bill ids. Draft lock routing is added only when
     * drafts are still locked. It is stored as JSON with a timeout of 60 * 5.
     */
    private void setCacheData(Long backPayBillId, Long paySchId, List<String> needCacheFiledList,
                              List<DynamicObject> oldPsySchDataList, List<DynamicObject> newPsySchDataList,
                              List<Long> draftIds) {
        DistributeSessionlessCache cacheInstance = TmcCacheHelper.getSessionlessCacheInstance();
        PaySchBackCacheInfo paySchBackCacheInfo = new PaySchBackCacheInfo();
        if (!CollectionUtils.isEmpty(newPsySchDataList)) {
            List<Long> newPkList = newPsySchDataList.stream().map(i -> (Long) i.getPkValue()).collect(Collectors.toList());
            paySchBackCacheInfo.setNewPaySchIdList(newPkList);
        }
        Map<Long, Map<String, Object>> oldInfoMap = new HashMap<>(5);
        Map<Long, List<Map<String, Object>>> oldEntryInfoMap = new HashMap<>(5);
        for (DynamicObject oldPaySch : oldPsySchDataList) {
            Map<String, Object> currOldInfoMap = new HashMap<>(5);
            // Repeated field names simply write the same pre-change value again, so duplicates in
            // the list cause no harm.
            for (String key : needCacheFiledList) {
                currOldInfoMap.put(key, oldPaySch.get(key));
            }
            oldInfoMap.put(oldPaySch.getLong("id"), currOldInfoMap);
            DynamicObjectCollection entryColl = oldPaySch.getDynamicObjectCollection("entrys");
            List<Map<String, Object>> currOldEntryInfoList = new ArrayList<>(5);
            // Only e_billtype, e_payentryid and e_payid are kept. When splitPsySchRollback
            // rebuilds entries, any other entry fields are left at their defaults.
            for (DynamicObject entry : entryColl) {
                Map<String, Object> currOldEntryInfoMap = new HashMap<>(3);
                currOldEntryInfoMap.put("e_billtype", entry.get("e_billtype"));
                currOldEntryInfoMap.put("e_payentryid", entry.get("e_payentryid"));
                currOldEntryInfoMap.put("e_payid", entry.get("e_payid"));
                currOldEntryInfoList.add(currOldEntryInfoMap);
            }
            oldEntryInfoMap.put(oldPaySch.getLong("id"), currOldEntryInfoList);
        }
        paySchBackCacheInfo.setOldPaySchInfoMap(oldInfoMap);
        paySchBackCacheInfo.setOldPaySchEntryInfoMap((oldEntryInfoMap));
        // When the drafts were released earlier, draftIds is empty, so no routing is stored and
        // changeDraftLockRollBack does nothing.
        if (!CollectionUtils.isEmpty(draftIds)) {
            paySchBackCacheInfo.setSourceBillId(paySchId);
            paySchBackCacheInfo.setSourceBillType("psd_schedulebill");
            paySchBackCacheInfo.setTargetBillId(backPayBillId);
            paySchBackCacheInfo.setTargetBillType("cas_paybill");
            paySchBackCacheInfo.setBillIdList(draftIds);
            logger.info("锁定的票据信息: {}", LoggerPrintHelper.printObjectLoggerByToString(paySchBackCacheInfo));
        }
        cacheInstance.put(CACHE_KEY_BACKBILL + backPayBillId, JSON.toJSONString(paySchBackCacheInfo), 60 * 5);
    }

    /**
     * 组装旧排程单
     *
     * @param needCacheFiledList 待处理字段
     * @param paySchData         排程单
     * @param key                字段
     * @param value              更改值
     * @return
     */
    private List<String> buildOldPaySchData(List<String> needCacheFiledList,
                                            DynamicObject paySchData, String key, Object value) {
        // The field name is recorded before the value changes, which is what lets setCacheData
        // restore it. The same list is returned for chaining.
        needCacheFiledList.add(key);
        paySchData.set(key, value);
        return needCacheFiledList;
    }

    /**
     * 退回排程单处理信息
     * @param needCacheFiledList
     * @param needCancelPayList
     * @param reason
     */
    private void buildCancelPay(List<String> needCacheFiledList,
                                List<DynamicObject> needCancelPayList,
                                String reason) {
        // Every returned bill goes back to the scheduled status with the return flag and reason
        // set. waitpayamt takes the apply amount after the split adjustments. All four fields are
        // recorded for rollback.
        for (DynamicObject payScheBill : needCancelPayList) {
            buildOldPaySchData(needCacheFiledList, payScheBill, "schedulstatus", ScheStatusEnum.YETSCHEDULE.getValue());
            buildOldPaySchData(needCacheFiledList, payScheBill, "iscasexitbill", "1");
            buildOldPaySchData(needCacheFiledList, payScheBill, "backreason", reason);
            BigDecimal applyAmt = payScheBill.getBigDecimal("applyamt");
            buildOldPaySchData(needCacheFiledList, payScheBill, "waitpayamt", applyAmt);

            DynamicObjectCollection entryColl = payScheBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entryColl) {
                // Retyping the links to "schebill" hides them from isSchePayBill, getSchePayBills
                // and isAllPayed, which look only at "paybill" entries.
                if ("paybill".equals(entry.getString("e_billtype"))) {
                    entry.set("e_billtype", "schebill");
                }
            }
        }
    }

    /**
     * 新排程单数据处理逻辑
     * @param newScheduleBills
     */
    private void addNewScheduleBillInfo(List<DynamicObject> newScheduleBills, String reason) {
        // This applies the same status reset to new bills whose return amount matched. Unlike
        // buildCancelPay it records no fields and sets no waitpayamt.
        for (DynamicObject newScheduleBill : newScheduleBills) {
            newScheduleBill.set("schedulstatus", ScheStatusEnum.YETSCHEDULE.getValue());
            newScheduleBill.set("iscasexitbill", "1");
            newScheduleBill.set("backreason", reason);
            DynamicObjectCollection drafts = newScheduleBill.getDynamicObjectCollection("draftno");
            // A new bill with no selected drafts has its draft info entry cleared, so it carries
            // no draft rows over from the clone.
            if (EmptyUtil.isEmpty(drafts)) {
                // 未选票据时清空排票分录
                DynamicObjectCollection draftinfoEntryCol = newScheduleBill.getDynamicObjectCollection("draftinfoentry");
                draftinfoEntryCol.clear();
            }

            DynamicObjectCollection entryColl = newScheduleBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entryColl) {
                if ("paybill".equals(entry.getString("e_billtype"))) {
                    entry.set("e_billtype", "schebill");
                }
            }
        }
    }

    /**
     * 更新票据锁定信息
     * @param draftIds
     * @param backPayBillId
     * @param paySchId
     */
    private void changeDraftLock(List<Long> draftIds, Long backPayBillId, Long paySchId) {
        // PayScheHelper builds the lock change from the payment bill to the schedule bill. When it
        // yields nothing, no lock change is sent.
        logger.info(String.format("【排程付款单退单】票据锁定信息变更，票据id：{%s}，付款单id：{%s}，排程单id：{%s}",
                JSON.toJSONString(draftIds), backPayBillId, paySchId));
        DraftLockInfo draftLockInfo = PayScheHelper.getPayToSchChangeLockInfo(backPayBillId, paySchId);
        if (EmptyUtil.isNoEmpty(draftLockInfo)) {
            DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();
            List<DraftLockInfo> linkInfoList = new ArrayList<>(1);
            linkInfoList.add(draftLockInfo);
            draftLockServiceHelper.changeDraftLock(linkInfoList);
        }
    }

    /**
     * 付款单退单-票据锁定信息变更回滚
     * @param backPayBillId
     */
    private void changeDraftLockRollBack(Long backPayBillId) {
        // This is reached only after backPayBillRollBack has confirmed the cache entry exists,
        // because the parsed snapshot is used without a null check.
        logger.info(String.format("付款单退单-票据锁定信息变更回滚，付款单id：{%s}", backPayBillId));
        DistributeSessionlessCache cacheInstance = TmcCacheHelper.getSessionlessCacheInstance();
        String cacheStr = (String) cacheInstance.get(String.format("%s%s", CACHE_KEY_BACKBILL, backPayBillId.toString()));
        // 票据锁定信息
        PaySchBackCacheInfo paySchBackCacheInfo = JSON.parseObject(cacheStr, PaySchBackCacheInfo.class);
        List<Long> billIdList = paySchBackCacheInfo.getBillIdList();
        if (!CollectionUtils.isEmpty(billIdList)) {
            List<DraftLockInfo> linkInfoList = new ArrayList<>(1);
            String sourceBillType = paySchBackCacheInfo.getSourceBillType();
            Long sourceBillId = paySchBackCacheInfo.getSourceBillId();
            Long targetBillId = paySchBackCacheInfo.getTargetBillId();
            // setCacheData always writes psd_schedulebill as the source, so this branch reverses
            // the forward move and hands the drafts from the schedule bill back to the payment
            // bill. The cas_paybill branch serves entries with the opposite routing.
            if ("psd_schedulebill".equals(sourceBillType)) {
                DraftLockInfo draftLockInfo = PayScheHelper.getSchToPayChangeLockInfo(targetBillId, sourceBillId);
                linkInfoList.add(draftLockInfo);
            } else if ("cas_paybill".equals(sourceBillType)) {
                DraftLockInfo draftLockInfo = PayScheHelper.getPayToSchChangeLockInfo(sourceBillId, targetBillId);
                linkInfoList.add(draftLockInfo);
            }
            if (EmptyUtil.isNoEmpty(linkInfoList)) {
                DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();
                draftLockServiceHelper.changeDraftLock(linkInfoList);
            }
        }
    }

    /**
     * 付款单退单-拆排程单-回滚
     * @param backPayBillId
     */
    private void splitPsySchRollback(Long backPayBillId) {
        // Both the failure path in backPayBill and backPayBillRollBack call this method. In each
        // case setCacheData has already written the snapshot.
        logger.info(String.format("付款单退单-拆排程单回滚，付款单id：{%s}", backPayBillId));
        DistributeSessionlessCache cacheInstance = TmcCacheHelper.getSessionlessCacheInstance();
        String cacheStr = (String) cacheInstance.get(String.format("%s%s", CACHE_KEY_BACKBILL, backPayBillId.toString()));
        // 拆单前排程单数据
        PaySchBackCacheInfo paySchBackCacheInfo = JSON.parseObject(cacheStr, PaySchBackCacheInfo.class);
        List<Long> newPaySchIdList = paySchBackCacheInfo.getNewPaySchIdList();
        Map<Long, Map<String, Object>> oldPaySchInfoMap = paySchBackCacheInfo.getOldPaySchInfoMap();
        Map<Long, List<Map<String, Object>>> oldPaySchEntryInfoMap = paySchBackCacheInfo.getOldPaySchEntryInfoMap();
        // 原排程单
        Set<Long> oldPaySchIdS = oldPaySchInfoMap.keySet();
        DynamicObject[] oldPaySchDbDataArr = TmcDataServiceHelper.load(oldPaySchIdS.toArray(), MetadataServiceHelper.getDataEntityType("psd_schedulebill"));
        for (DynamicObject dbData : oldPaySchDbDataArr) {
            // Each original bill gets back every snapshotted field. Its entries are then cleared
            // and rebuilt from the three saved link fields, so bills that were not split are also
            // restored.
            Map<String, Object> needSetDataMap = oldPaySchInfoMap.get(dbData.getPkValue());
            Iterator<Map.Entry<String, Object>> iterator = needSetDataMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> next = iterator.next();
                dbData.set(next.getKey(), next.getValue());
            }
            DynamicObjectCollection entryColl = dbData.getDynamicObjectCollection("entrys");
            entryColl.clear();
            List<Map<String, Object>> needSetEntryDataList = oldPaySchEntryInfoMap.get(dbData.getPkValue());
            for (Map<String, Object> needSetEntryDataMap : needSetEntryDataList) {
                Iterator<Map.Entry<String, Object>> entryIterator = needSetEntryDataMap.entrySet().iterator();
                DynamicObject entryData = entryColl.addNew();
                while (entryIterator.hasNext()) {
                    Map.Entry<String, Object> next = entryIterator.next();
                    entryData.set(next.getKey(), next.getValue());
                }
            }
        }
        // The split-off bills are deleted and the originals saved in a separate new transaction
        // that commits explicitly. A failure is rolled back, logged and rethrown, so callers do
        // not go on (for example to move the draft locks back) as if the restore succeeded.
        try (TXHandle h = TX.requiresNew("txsplitbill")) {
            try {
                if (!CollectionUtils.isEmpty(newPaySchIdList)) {
                    DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("psd_schedulebill"), newPaySchIdList.toArray());
                }
                SaveServiceHelper.save(oldPaySchDbDataArr);
                h.commit();
            } catch (Exception e) {
                h.markRollback();
                logger.error("付款单退单-排程单拆单-回滚异常", e);
                throw e;
            }
        }
    }


    /**
     * 付款单信息同步到排程单
     */
    private String synPayInfo2PaySche(String payBillIdListJson, String opType) {
        logger.info("同步付款信息操作类型：{}", opType);
        Map<String, String> params = JSON.parseObject(payBillIdListJson, new TypeReference<Map<String, String>>() {
        });
        // A missing status becomes an empty string, and the TS status is stored on schedule bills
        // as paid.
        String payBillStatus = String.valueOf(params.getOrDefault("status", ""));
        if(BeBillStatusEnum.TS.getValue().equals(payBillStatus)){
            payBillStatus = BillStatusEnum.PAYED.getValue();
        }
        // The payment bills are loaded in full, because their settlement type, bill number and
        // entries are needed further down.
        List<Long> payBillIdList = JSON.parseObject(params.get("payBillIds"), new TypeReference<List<Long>>() {
        });
        DynamicObject[] payBills = TmcDataServiceHelper.load(payBillIdList.toArray(new Object[payBillIdList.size()]), EntityMetadataCache.getDataEntityType("cas_paybill"));

        //支付排程单
        DynamicObject[] payScheBills = TmcDataServiceHelper.load("psd_schedulebill", String.join(",", SELECTOR), new QFilter[]{ new QFilter("entrys.e_payid", "in", payBillIdList) });
        if (payScheBills.length > 0) {
            List<Object> payScheIds = Stream.of(payScheBills).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            payScheBills = TmcDataServiceHelper.load(payScheIds.toArray(new Object[payScheIds.size()]), EntityMetadataCache.getDataEntityType("psd_schedulebill"));
        }

        Map<String, DynamicObject> payBillMap = new HashMap<>();
        // The map is keyed by the id as a string, which matches how e_payid is read from each
        // schedule entry.
        Stream.of(payBills).forEach(v -> payBillMap.put(v.getString("id"), v));
        for (DynamicObject payScheBill : payScheBills) {

            // 取消付款时，若关联付款单未全部付款，排程单状态改为付款中；付款时，若全部已付款，排程单状态改为已付款
            if (opType.equals(OP_CANCELPAY)) {
                if (!isAllPayed(payScheBill)) {
                    payScheBill.set("schedulstatus", ScheStatusEnum.PAYING.getValue());
                }
            } else if(opType.equals(OP_PAY)){
                if(isAllPayed(payScheBill)){
                    payScheBill.set("schedulstatus", ScheStatusEnum.YETPAY.getValue());
                    logger.info("同步排程单状态为{}",payScheBill.getString("schedulstatus"));
                }
            }

            DynamicObjectCollection payScheEntrys = payScheBill.getDynamicObjectCollection("entrys");
            for (DynamicObject payScheEntry : payScheEntrys) {
                String ePayId = payScheEntry.getString("e_payid");
                String ePayEntryId = payScheEntry.getString("e_payentryid");
                DynamicObject payBill = payBillMap.get(ePayId);
                // Entries that point at payment bills outside this call are skipped, so a schedule
                // bill linked to several payment bills is updated only for those passed in.
                if (null == payBill){
                    continue;
                }

                DynamicObject settleType = payBill.getDynamicObject("settletype");
                String [] settlementtypes = {SettleMentTypeEnum.PROMISSORY.getValue(),
                        SettleMentTypeEnum.CHECK.getValue(),
                        SettleMentTypeEnum.BANK.getValue(),
                        SettleMentTypeEnum.BUSINESS.getValue(),
                        SettleMentTypeEnum.CREDIT.getValue()};
                List<String> settlementtypeList = Arrays.asList(settlementtypes);
                DynamicObjectCollection payBillEntrys = payBill.getDynamicObjectCollection("entry");
                // Payment bills of these five settlement types fill the draft-side number, status
                // and unpaid amount; any other type fills the cash side. A payment bill without a
                // settlement type changes nothing.
                if(settleType != null){
                   if(settlementtypeList.contains(settleType.getString("settlementtype"))){
                       payScheBill.set("draftpayno",payBill.getString("billno"));
                       payScheBill.set("draftpaystatus", payBillStatus);
                       setAmt(payBillEntrys, ePayEntryId, payScheBill, "draftnopayamt", "checkdraftamt");
                   }else{
                        payScheBill.set("paymentno",payBill.getString("billno"));
                        payScheBill.set("paybillstatus", payBillStatus);
                        setAmt(payBillEntrys, ePayEntryId, payScheBill, "nopayamt", "checkamt");
                   }
                }
            }
        }

        //执行付款排程单保存
        List<PayScheRpcResult> resultList = doSaveOp(payScheBills);
        return JSON.toJSONString(resultList);
    }

    /**
     * 获取付款单分录中,和排程分录对应的核销金额,对应到排程单的相关金额字段上
     *
     * @param payBillEntrys 付款分录
     * @param ePayEntryId   排程单关联的付款单分录id
     * @param payScheBill   排程单
     * @param noPayAmtKey   排程单上相关的未达付字段
     * @param totalAmtKey   排程单上相关的总额字段
     */
    private void setAmt(DynamicObjectCollection payBillEntrys, String ePayEntryId, DynamicObject payScheBill, String noPayAmtKey, String totalAmtKey) {
        // Only the payment entry whose id equals the schedule entry's e_payentryid counts. For
        // example, checkamt 1000 and e_payableamt 300 give nopayamt 700. With no match, noPayAmtKey stays
        // unchanged; with several schedule entries, each match overwrites noPayAmtKey, so the last one
        // wins.
        for (DynamicObject entry : payBillEntrys) {
            if (ePayEntryId.equals(entry.getString("id"))) {
                // 获取本次核销金额
                BigDecimal writeBackAmt = entry.getBigDecimal("e_payableamt");
                // 用排程单的总金额减去本次核销的金额即为未达付金额
                payScheBill.set(noPayAmtKey, payScheBill.getBigDecimal(totalAmtKey).subtract(writeBackAmt));
                break;
            }
        }
    }

    /**
     * 判断排程单关联的所有付款单是否均已付款
     *
     * @param payScheBill 排程单
     * @return 是否符合条件, 符合返回True, 否则false
     */
    private boolean isAllPayed(DynamicObject payScheBill) {
        // The method returns false when there are no entries or no "paybill" entries. Otherwise it
        // loads every linked payment bill and returns true only if each has the paid billstatus.
        DynamicObjectCollection entrys = payScheBill.getDynamicObjectCollection("entrys");
        if (!CollectionUtils.isEmpty(entrys)) {
            List<Long> payBillIds = entrys.stream()
                    .filter(Objects::nonNull)
                    .filter(p -> p.getString("e_billtype").equals("paybill"))
                    .map(o -> Long.valueOf(o.getString("e_payid")))
                    .collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(payBillIds)) {
                // 判断排程单关联的所有付款单的 付款单状态 是否 为 已付款 状态
                // 如果有前置付款单状态不为已付款,则返回false,否则返回true
                DynamicObject[] payBills = TmcDataServiceHelper.load(payBillIds.toArray(), EntityMetadataCache.getDataEntityType("cas_paybill"));
                for (DynamicObject payBill : payBills) {
                    if (!payBill.getString("billstatus").equals(BillStatusEnum.PAYED.getValue())) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * All bills are saved in one operation inside a required transaction, which joins any
     * transaction the caller already has. A thrown error or an unsuccessful result marks the
     * transaction for rollback and yields one ROLLBACK result per bill, carrying its header payid
     * and payentryid. Success yields an empty list.
     */
    private List<PayScheRpcResult> doSaveOp(DynamicObject[] payScheBills) {
        List<PayScheRpcResult> resultList = new ArrayList<>();
        Map<Long, DynamicObject> billMap = new HashMap<>();
        Stream.of(payScheBills).forEach(v -> billMap.put(v.getLong("id"), v));
        try (TXHandle tx = TX.required()) {
            try {
                OperationResult saveResult = TmcOperateServiceHelper.execOperate(
                        "save",
                        "psd_schedulebill", payScheBills, OperateOption.create());
                // An unsuccessful result is turned into an exception so that it reaches the same
                // rollback and result-building path as a thrown error.
                if (!saveResult.isSuccess()) {
                    String errMessage = TmcOperateServiceHelper.decodeErrorMsg(saveResult);
                    throw new KDBizException(String.format(ResManager.loadKDString("付款排程单保存失败：%s。", "PayScheRpcApiImpl_0", "tmc-psd-business", new Object[0]), errMessage));
                }
            } catch (Exception e) {
                tx.markRollback();
                logger.error(e);
                resultList.addAll(
                        Stream.of(payScheBills).map(o -> {
                            PayScheRpcResult result = new PayScheRpcResult();
                            result.setPayScheId(o.getLong("id"));
                            result.setStatus(RpcStatus.ROLLBACK);
                            result.setPayBillId(o.getLong("payid"));
                            result.setPayBillEntryId(o.getLong("payentryid"));
                            result.setErrMsg(e.getMessage());
                            return result;
                        }).collect(Collectors.toList())
                );
            }
        }
        return resultList;
    }

    @Override
    public DtxResponse execute(Object context, Object extra) throws Exception {
        // Only "pay" and "synPaySche" run; any other operation does nothing and returns null. Each
        // operation reads its JSON from the parameter named after itself.
        CommonParam param = (CommonParam) context;
        String operation = param.getString("operation");

        logger.info("操作参数operation：{}", operation);
        String resultJson = null;
        if("pay".equals(operation)){
            resultJson = pay((String) param.get("pay"));
        }else if("synPaySche".equals(operation)) {
            resultJson = synPaySche((String) param.get("synPaySche"));
        }
        List<PayScheRpcResult> payScheRpcResults;
        if (EmptyUtil.isNoEmpty(resultJson)){
            try {
                // If the result cannot be parsed, the error is logged and null is returned without
                // throwing, so that case does not trigger a rollback.
                payScheRpcResults = JSON.parseArray(resultJson, PayScheRpcResult.class);
            } catch (Exception e) {
                logger.error("parse result json error", e);
                return null;
            }
            for (PayScheRpcResult result : payScheRpcResults) {
                // Throwing here makes the distributed transaction fail, so a schedule bill save
                // that rolled back also undoes the payment-side work.
                if (RpcStatus.ERROR == result.getStatus() || RpcStatus.ROLLBACK == result.getStatus()) { //排程单保存失败,抛异常使付款单回滚
                    logger.error("execute sync rollback: " + result.getErrMsg());
                    throw new KDBizException(result.getErrMsg());
                }
            }
        }
        return  null;
    }
}
