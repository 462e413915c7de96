/*
 * Pays schedule bills in two phases. process stamps each bill with a pay batch id and marks it as
 * paying in memory. It then runs a guarded SQL update that moves the rows from 'yetschedule' to
 * 'paying' and fails the whole operation unless every row moved; only then does it save the
 * stamped fields. afterProcess sends the bills as JSON to the cas service pushPayBill and applies
 * each returned result to the bills. It records pay bill numbers and entries, rolls back or flags
 * failures, and saves. Failure messages gathered by setPayErrMsg in errorInfoList are handed to
 * the operation result in onReturnOperation, which runs after afterProcess.
 */
package kd.tmc.psd.business.opservice.payschebill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;
import kd.tmc.psd.business.service.paysche.helper.PayScheduleHelper;
import kd.tmc.psd.business.service.paysche.rpc.bean.PayRpcResult;
import kd.tmc.psd.business.service.paysche.rpc.bean.PaySchePayInfo;
import kd.tmc.psd.business.service.paysche.rpc.bean.PayScheRpcResult;
import kd.tmc.psd.business.service.paysche.rpc.bean.RpcStatus;
import kd.tmc.psd.common.enums.PayScheRespEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.enums.SettleMentTypeEnum;
import kd.tmc.psd.common.helper.LoggerPrintHelper;
import kd.tmc.psd.common.untils.StringUtils;

/**
 * <p>
 * 排程单付款
 * </p>
 */
public class PayScheBillPayService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(PayScheBillPayService.class);
    /**
     * Filled only by setPayErrMsg, for each bill that gets a non-null error message, and read only
     * in onReturnOperation, so errors raised in afterProcess reach the caller's operation result.
     */
    private List<OperateErrorInfo>errorInfoList = new ArrayList<>();

    @Override
    public List<String> getSelector() {
        // Every field read or set in process and afterProcess, including batchnum, batchpayid, the
        // entrys and draftinfoentry subfields, and the response and error fields, must be listed
        // here so that it is loaded on the data entities.
        List<String> selector = super.getSelector();
        selector.add("schedulstatus");  //排程状态
        selector.add("scheduleeditnum"); //排程修改次数
        selector.add("expectdate"); //付款期限
        selector.add("expectpaydate"); //期望付款日期
        selector.add("currency"); //币种
        selector.add("fundflowitem"); //现金流量项目
        selector.add("amount"); //排程付款金额
        selector.add("settletype"); //结算方式
        selector.add("acctbank"); //本方银行账号
        selector.add("paymentchannel"); //付款通道
        selector.add("draftamt"); //已出票金额
        selector.add("draftpaymethod"); //汇票付款方式
        selector.add("draftsettletype"); //汇票转账类型
        selector.add("draftno"); //汇票号备注
        selector.add("applyamt"); //申请付款金额
        selector.add("balanceamt"); //结余金额
        selector.add("schedulstatus"); //排程状态
        selector.add("payid"); //付款单id
        selector.add("payentryid"); //付款单分录id
        selector.add("sourcebillid"); //来源单据Id
        selector.add("sourcebilltype"); //来源单据类型
        selector.add("sourcebillentryid"); //来源单据分录id
        selector.add("acctbanktype"); //银行账号类型
        selector.add("scheduletotalamt"); //排程总额
        selector.add("paymentno"); //付款单号
        selector.add("draftpaystatus"); //汇票付款单状态
        selector.add("paybillstatus"); //付款单状态
        selector.add("nopayamt"); //剩余金额
        selector.add("batchnum"); //批次号
        selector.add("entrys"); //付款操作明细信息
        selector.add("e_payid"); //付款单id
        selector.add("e_payentryid"); //付款单分录id
        selector.add("e_billtype"); //单据类型
        selector.add("paycurrency"); //付款币种
        selector.add("draftpaychannel"); //汇票付款通道
        selector.add("exchangerate"); //汇率
        selector.add("quotation"); //汇率方向
        selector.add("waitpayamt");//待预算金额
        selector.add("exratetable");//汇率表
        selector.add("transferpost");//转入单据
        selector.add("iscasexitbill");
        selector.add("payrespstatus");
        selector.add("paytime");
        selector.add("payerrmsg");
        selector.add("payerrmsg_TAG");
        selector.add("batchpayid");
        selector.add("fixcnt");
        selector.add("isbilldibs");

        selector.add("dibsbalance");
        selector.add("paymenttype");
        selector.add("draftpayno");
        selector.add("draftpaystatus");
        selector.add("sourcebillnumber");
        selector.add("billno");
        selector.add("entrys.e_payentryid");
        selector.add("draftpayacct");
        selector.add("draftinfoentry");
        selector.add("lcarrivalno");
        selector.add("businesstype");
        selector.add("institutioncode");
        selector.add("institutionname");
        selector.add("crosstrantype");
        // String.format joins the entry name and field name with a dot, giving paths such as
        // "draftinfoentry.de_transferamt" for subfields of the draftinfoentry collection.
        selector.add(String.format("%s.%s","draftinfoentry","de_transferamt"));
        selector.add(String.format("%s.%s","draftinfoentry","de_draftinfo"));
        selector.add(String.format("%s.%s","draftinfoentry","de_draftlogid"));
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {

        //获取点付款操作的数据
        List<DynamicObject> singlePayList = Arrays.stream(dataEntities).filter(o -> StringUtils.isEmpty(o.getString("batchnum"))).collect(Collectors.toList());
        //获取点批量付款操作的数据
        Map<String, List<DynamicObject>> batchMap = Arrays.stream(dataEntities).filter(o -> !StringUtils.isEmpty(o.getString("batchnum")))
                .collect(Collectors.groupingBy(o -> o.getString("batchnum")));
        // A bill paid on its own, with an empty batchnum, gets its own serial number as
        // batchpayid.
        for (DynamicObject data : singlePayList) {
            data.set("batchpayid", BeServiceHelper.generateSerialNumber());
        }
        // All bills sharing one batchnum share a single serial number. For example, two bills in
        // batch "B1" plus one bill with no batchnum produce two different batchpayid values.
        for (List<DynamicObject> values : batchMap.values()) {
            String batchPayId = BeServiceHelper.generateSerialNumber();
            for (DynamicObject data : values) {
                data.set("batchpayid", batchPayId);
            }
        }

        // 乐观锁校验，并更新排程单状态已排程到付款中
        List<Long> ids = new ArrayList<>(dataEntities.length);
        // These values are only set in memory here and are written by SaveServiceHelper.update at
        // the end, after the status guard has passed.
        for (DynamicObject data : dataEntities) {
            data.set("schedulstatus", ScheStatusEnum.PAYING.getValue());
            data.set("iscasexitbill", "0");
            data.set("fixcnt", 0);
            data.set("payrespstatus", PayScheRespEnum.WAIT_RESP.getValue());
            data.set("paytime", new Date());
            // The cast assumes the primary key is a Long; the ids feed both the log line and the
            // IN clause of the guarded update.
            ids.add((Long) data.getPkValue());
        }

        logger.info("付款服务通过校验的数据：{}", LoggerPrintHelper.printCollectionLogger(ids));
        // The extra condition fschedulstatus = 'yetschedule' acts as an optimistic lock. A row
        // that another operation has already moved out of 'yetschedule' is not updated, and so is
        // not counted in the affected-row result.
        int[] result = DB.executeBatch(DBRouteConst.TMC, "update t_psd_schedulebill set fschedulstatus = 'paying' where fid in ("
                + TmcBusinessBaseHelper.idListToString(ids) + ") and fschedulstatus = 'yetschedule'", Collections.singletonList(new Object[]{}));
        // result[0] is the affected-row count of the single batch entry. For example, if 5 ids are
        // sent but only 4 rows were still 'yetschedule', 4 != 5 and the exception stops the
        // operation before any stamped fields are saved.
        if (result.length < 1 || result[0] != ids.size()) {
            throw new KDBizException(ResManager.loadKDString("排程单付款失败， 排程单状态不全为已排程。", "PayScheBillFixEntryValidator_2", "tmc-psd-business",
                    new Object[0]));
        }
        SaveServiceHelper.update(dataEntities);
    }

    /**
     * 前置操作执行成功后的后置操作
     *
     * @param dataEntities
     * @throws KDException
     */
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // Runs after process has committed the 'paying' status. Every path below ends in
        // SaveServiceHelper.save, so the bills' response status always reflects the outcome.
        super.afterProcess(dataEntities);
        try {
            // 1.获取排程单id
            Map<Object, DynamicObject> payScheIndexMap = Arrays.stream(dataEntities)
                    .collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o, (o1, o2) -> o1, HashMap::new));

            // 2.调用内部rpc接口方法
            List<PaySchePayInfo> infos = Arrays.stream(dataEntities)
                    .map(PayScheHelper::beanFromDynamicObject)
                    .collect(Collectors.toList());

            String infoStr = JSON.toJSONString(infos);
            logger.info("排程单付款发送报文：{}", infoStr);
            // The payload and the reply are both JSON strings. The reply is parsed as a list of
            // PayRpcResult, one per result group, each carrying its own status.
            String invokeResult = (String) DispatchServiceHelper.invokeBizService("fi", "cas", "payScheService",
                    "pushPayBill", new Object[]{infoStr});

            List<PayRpcResult> rpcResultList = JSON.parseArray(invokeResult, PayRpcResult.class);

            logger.info("排程单付款返回报文：{}", invokeResult);

            // Collects pay bill number to arrival number for credit-settled pay bills across all
            // results; it is used once, after the loop, to update the letter-of-credit operation
            // type.
            Map<String, String> payBillArrivalNos = new HashMap<>(16);
            for(PayRpcResult rpcResult : rpcResultList){
                // 3.根据rpc返回结果更新排程单状态
                Set<Long> delEntryIdSet = new HashSet<>();
                if (RpcStatus.SUCCESS == rpcResult.getStatus()) {
                    logger.info("付款微服务成功");

                    Set<Long> successPayScheIdSet = new HashSet<>(8);
                    // 查询生成的付款单信息
                    Set<Long> payBillIds = rpcResult.getSuccessList().stream().map(o -> o.getPayBillId()).collect(Collectors.toSet());
                    DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill",
                            "id, settletype, settletnumber, settletype.settlementtype as settlementtype,billno,billstatus", new QFilter[]{new QFilter("id", "in", payBillIds)});
                    Map<Long, DynamicObject> payBillMap = payBills.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (o1, o2) -> o1));
                    for (PayScheRpcResult result : rpcResult.getSuccessList()) {
                        successPayScheIdSet.add(result.getPayScheId());
                        DynamicObject paySche = payScheIndexMap.get(result.getPayScheId());
                        // Results for bills outside this operation's data entities are skipped.
                        if (paySche == null) {
                            continue;
                        }
                        // 回传成功则清空
                        paySche.set("payrespstatus", null);
                        setPayErrMsg(paySche, null);
                        DynamicObjectCollection entryList = paySche.getDynamicObjectCollection("entrys");
                        Long resultPayEntryId = result.getPayBillEntryId();
                        // Collects the ids of existing entries whose e_payentryid equals the
                        // returned pay bill entry id. These are removed later by
                        // deletePayingPayBillEntry, and the fresh entry below takes their place.
                        for (DynamicObject entry : entryList) {
                            Long payEntryId = entry.getLong("e_payentryid");
                            if (payEntryId != null && resultPayEntryId != null && payEntryId.equals(resultPayEntryId)) {
                                // 收集明细中已接收付款单分录id
                                delEntryIdSet.add(payEntryId);
                            }
                        }
                        // 结余金额为零则删除排程单分录
                        BigDecimal balance = paySche.getBigDecimal("balanceamt");
                        // compareTo is used so that scales like 0.00 also count as zero; only then
                        // are the schedule-bill entries (e_billtype "schebill") dropped.
                        if (BigDecimal.ZERO.compareTo(balance) == 0) {
                            // 分录行筛选
                            entryList.removeIf(o -> "schebill".equals(o.get("e_billtype")));
                        }

                        // 新增付款单明细
                        DynamicObject newEntry = entryList.addNew();
                        newEntry.set("e_payid", result.getPayBillId());
                        newEntry.set("e_payentryid", result.getPayBillEntryId());
                        newEntry.set("e_billtype", "paybill");
                        DynamicObject payBill = payBillMap.get(result.getPayBillId());
                        updatePayScheduleInfo(paySche, payBill, payBillArrivalNos);
                    }

                    // 更新排程单的待预算金额
                    for (PaySchePayInfo payInfo : infos) {
                        for (Long scheId : successPayScheIdSet) {
                            if (scheId.equals(payInfo.getScheId())) {
                                DynamicObject paySche = payScheIndexMap.get(scheId);
                                BigDecimal scheAmt = payInfo.getScheAmt();
                                BigDecimal billAmt = payInfo.getDraftBillAmt();
                                BigDecimal waitPayAmt = paySche.getBigDecimal("waitpayamt");
                                if(BigDecimal.ZERO.compareTo(waitPayAmt) == 0){
                                    waitPayAmt = paySche.getBigDecimal("applyamt");
                                }
                                waitPayAmt = waitPayAmt.subtract(scheAmt.add(billAmt));
                                paySche.set("waitpayamt", waitPayAmt);
                            }
                        }
                    }
                } else if (RpcStatus.ROLLBACK == rpcResult.getStatus()) {
                    logger.info("付款微服务回滚");
                    for (Long errPayScheId : rpcResult.getErrPayScheIdList()) {
                        DynamicObject paySche = payScheIndexMap.get(errPayScheId);
                        if (paySche == null) {
                            continue;
                        }
                        paySche.set("schedulstatus", ScheStatusEnum.YETSCHEDULE.getValue());
                        paySche.set("payrespstatus", null);
                        setPayErrMsg(paySche, rpcResult.getErrMsg());
                    }
                } else if (RpcStatus.ERROR == rpcResult.getStatus()) {
                    logger.info("付款微服务失败");
                    for (Long errPayScheId : rpcResult.getErrPayScheIdList()) {
                        DynamicObject paySche = payScheIndexMap.get(errPayScheId);
                        if (paySche == null) {
                            continue;
                        }
                        paySche.set("payrespstatus", PayScheRespEnum.PUSH_ERR.getValue());
                        setPayErrMsg(paySche, rpcResult.getErrMsg());
                    }
                }
                // 4.删除付款单分录
                PayScheduleHelper.getInstance().deletePaySchePayBillEntry(dataEntities, rpcResult);
                PayScheduleHelper.getInstance().deletePayingPayBillEntry(dataEntities,delEntryIdSet);
            }

            // 5.同步修改信用证的操作类型
            PayScheHelper.updateLcOperateType(payBillArrivalNos, "");
            // 6.保存排程单数据
            SaveServiceHelper.save(dataEntities);
       } catch (Exception e) {
            logger.error(e);
            // 出现异常时更新状态为未知异常
            String exceptionInfo = ExceptionUtils.getExceptionStackTraceMessage(e);
            for(DynamicObject data : dataEntities){
                data.set("payrespstatus", PayScheRespEnum.UNKNOWN_ERR.getValue());
                setPayErrMsg(data, exceptionInfo);
            }
            SaveServiceHelper.save(dataEntities);
            throw e;
        }
    }

    /**
     * 更新排程单信息
     * @param paySchedule 排程单
     * @param payBill 付款单
     * @param payBillArrivalNos 信用证结算的付款单号与到单号
     */
    private void updatePayScheduleInfo(DynamicObject paySchedule, DynamicObject payBill, Map<String, String> payBillArrivalNos) {
        // Chooses which pay bill fields on the schedule bill receive the pay bill's number and
        // status, based on the pay bill's settlement type. For credit settlement it also records
        // the arrival number.
        String settleType = "";
        // These settlement types are handled as drafts and fill draftpayno and draftpaystatus; any
        // other or empty type fills paymentno and paybillstatus.
        String[] settlementTypes = { SettleMentTypeEnum.PROMISSORY.getValue(),SettleMentTypeEnum.CHECK.getValue(),
                SettleMentTypeEnum.BANK.getValue(),SettleMentTypeEnum.BUSINESS.getValue(),SettleMentTypeEnum.CREDIT.getValue()};
        List<String> settlementTypeList = Arrays.asList(settlementTypes);
        // A pay bill missing from the query result leaves the schedule bill unchanged.
        if(payBill == null || EmptyUtil.isEmpty(payBill)){
            return;
        }else{
            if (EmptyUtil.isNoEmpty(payBill)) {
                settleType = payBill.getString("settlementtype");
            }
            if (StringUtils.isNotEmpty(settleType) && settlementTypeList.contains(settleType)) {	//汇票
                paySchedule.set("draftpayno", payBill.getString("billno"));
                paySchedule.set("draftpaystatus", payBill.getString("billstatus"));
            } else {	//其他
                paySchedule.set("paymentno", payBill.getString("billno"));
                paySchedule.set("paybillstatus", payBill.getString("billstatus"));
            }
            // This is the PayScheHelper from the common package, not the imported business one; it
            // decides whether the settlement type is credit settlement.
            if(kd.tmc.psd.common.helper.PayScheHelper.isCreditSettlement(settleType)){
                String arrivalNo = payBill.getString("settletnumber");
                // Only a non-empty settletnumber is recorded, keyed by the pay bill's billno.
                if(StringUtils.isNotEmpty(arrivalNo)){
                    payBillArrivalNos.put(payBill.getString("billno"), arrivalNo);
                }
            }
        }
    }

    private void setPayErrMsg(DynamicObject data, String msg){
        // A null message clears both fields. Otherwise payerrmsg gets StringUtils.maxString(msg,
        // 255), and payerrmsg_TAG keeps the full text, such as a whole stack trace.
        data.set("payerrmsg", msg != null ? StringUtils.maxString(msg, 255) : null);
        data.set("payerrmsg_TAG", msg);
        // Only non-null messages add an error entry, so clearing an error on success never reports
        // a failure. The entry message is formatted with the bill's billno.
        if (msg != null) {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error, data.getPkValue(), data.getDynamicObjectType().getName());
            operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s:付款失败, 详情请查看单据付款异常信息字段", "PayScheBillPayService_3", "tmc-psd-business", new Object[]{}), data.get("billno")));
            errorInfoList.add(operateErrorInfo);
        }
    }

    @Override
    public void onReturnOperation(IOperationResult e) throws KDException {
        // Copies the errors collected during afterProcess into the operation result after the
        // parent has handled it.
        super.onReturnOperation(e);
        for(OperateErrorInfo operateErrorInfo : errorInfoList){
            e.addErrorInfo(operateErrorInfo);
        }
    }

}
