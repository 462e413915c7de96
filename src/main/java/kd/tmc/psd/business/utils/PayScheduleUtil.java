/*
 * Shared static helpers for psd_schedulebill pay schedule bills. Most methods query the bills'
 * entrustpayid to find entrusted bills, group bills that share one entrusted payment, or build
 * per-row validation text from a format pattern. processPayScheduleBillDelete resets bills in
 * memory and saves them. Only after the save does it release draft locks and receiving-bill links
 * through DraftLockServiceHelper and PayScheHelper. The PayScheCalcModel helpers filter
 * calculation rows and rewrite each row's e_expectdate value in place.
 */
package kd.tmc.psd.business.utils;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.data.DraftAmountLockSubInfo;
import kd.tmc.psd.business.service.paysche.data.DraftLockInfo;
import kd.tmc.psd.business.service.paysche.data.LockResult;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.calc.PaySchePropVal;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;
import kd.tmc.psd.business.service.paysche.service.DraftLockServiceHelper;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.helper.LoggerPrintHelper;
import kd.tmc.psd.common.untils.StringUtils;

public class PayScheduleUtil {
    /**
     * Field key for the primary key, used both in query field lists and in filters.
     */
    private static final String ID = "id";

    private static Log logger = LogFactory.getLog(PayScheduleUtil.class);

    /**
     * Runs one query and maps each found bill id to whether its entrustpayid is non-empty. Ids
     * with no matching bill are absent from the map, which is why callers use getOrDefault with
     * false.
     */
    public static Map<Long, Boolean> isEntrust(List<Long> scheduleBillIds) {
        DynamicObjectCollection scheduleBills = QueryServiceHelper.query("psd_schedulebill",
                String.join(",", ID, "entrustpayid"), new QFilter(ID, "in", scheduleBillIds).toArray());
        Map<Long, Boolean> isEntrustMap = new HashMap<>(16);
        scheduleBills.forEach(paySchedule -> {
            isEntrustMap.put(paySchedule.getLong(ID), EmptyUtil.isNoEmpty(paySchedule.getLong("entrustpayid")));
        });
        return isEntrustMap;
    }

    /**
     * Bills without an entrusted payment are dropped, and the Set collapses duplicates: two bills
     * sharing entrust id 9 yield just {9}.
     */
    public static Set<Long> getEntrustPayIdSet(List<Long> scheduleBillIds) {
        DynamicObjectCollection scheduleBills = QueryServiceHelper.query("psd_schedulebill",
                String.join(",", ID, "entrustpayid"), new QFilter(ID, "in", scheduleBillIds).toArray());
        return scheduleBills.stream()
                .filter(scheduleBill -> EmptyUtil.isNoEmpty(scheduleBill.getLong("entrustpayid")))
                .map(scheduleBill -> scheduleBill.getLong("entrustpayid"))
                .collect(Collectors.toSet());
    }


    /**
     * 获取挂了相同委托支付的其他排程单据
     *
     * @param scheduleBillIds 排程单据IDs
     * @return 相同委托支付的其他排程单据IDs
     */
    public static List<Long> addSameEntrustScheduleId(List<Long> scheduleBillIds) {
        // With no entrusted payments among the inputs there is nothing to look up, so an empty
        // list is returned without a second query.
        Set<Long> entrustPayIdSet = getEntrustPayIdSet(scheduleBillIds);
        if (EmptyUtil.isNoEmpty(entrustPayIdSet)) {
            Set<String> scheduleStatusSet = new HashSet<>(8);
            scheduleStatusSet.add(ScheStatusEnum.TONEXT.getValue());
            scheduleStatusSet.add(ScheStatusEnum.AFRESHSCHE.getValue());
            scheduleStatusSet.add(ScheStatusEnum.YETCHARGEBACK.getValue());
            // Three filters are combined: same entrust ids, status outside the three excluded
            // values, and not one of the input ids. Example: input [1], where bill 1 has entrust 9
            // and bills 2 and 3 also have entrust 9, but bill 3 is TONEXT; the result is [2].
            DynamicObjectCollection scheduleBills = QueryServiceHelper.query("psd_schedulebill", ID
                    , new QFilter[]{
                            new QFilter("entrustpayid", "in", entrustPayIdSet)
                            , new QFilter("schedulstatus", "not in", scheduleStatusSet)
                            , new QFilter(ID, "not in", scheduleBillIds)
                    });
            return EmptyUtil.isNoEmpty(scheduleBills)
                    ? scheduleBills.stream().map(s -> s.getLong(ID)).collect(Collectors.toList())
                    : Collections.emptyList();
        } else {
            return Collections.emptyList();
        }

    }

    /**
     * Unlike addSameEntrustScheduleId, the input bills are not excluded, so they appear in the
     * result. It returns null rather than an empty collection when no input bill has an entrusted
     * payment, so callers must check for null.
     */
    public static DynamicObjectCollection querySameEntrustScheduleBill(List<Long> scheduleBillIds) {
        Set<Long> entrustPayIdSet = getEntrustPayIdSet(scheduleBillIds);
        if (EmptyUtil.isNoEmpty(entrustPayIdSet)) {
            Set<String> scheduleStatusSet = new HashSet<>(8);
            scheduleStatusSet.add(ScheStatusEnum.TONEXT.getValue());
            scheduleStatusSet.add(ScheStatusEnum.AFRESHSCHE.getValue());
            scheduleStatusSet.add(ScheStatusEnum.YETCHARGEBACK.getValue());
            return QueryServiceHelper.query("psd_schedulebill", String.join(",", ID, "entrustpayid", "billno")
                    , new QFilter[]{
                            new QFilter("entrustpayid", "in", entrustPayIdSet)
                            , new QFilter("schedulstatus", "not in", scheduleStatusSet)});
        } else {
            return null;
        }
    }

    public static String getEntrustScheduleValidateMsg(ListSelectedRowCollection listSelectedData, String msg) {
        // Each primary key is parsed from its string form; a non-numeric key throws
        // NumberFormatException.
        List<Long> selectedList = listSelectedData.stream().map(row -> Long.parseLong(row.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        Map<Long, Boolean> isEntrustMap = isEntrust(selectedList);
        return getEntrustScheduleValidateMsg(isEntrustMap, listSelectedData, msg);
    }

    /**
     * msg is a format pattern whose single %s receives the bill number. Matching lines are joined
     * with \r\n and no leading separator. Example: rows A (entrusted), B (not) and C (entrusted)
     * give format(A), \r\n, format(C).
     */
    public static String getEntrustScheduleValidateMsg(Map<Long, Boolean> isEntrustMap, ListSelectedRowCollection listSelectedData, String msg) {
        StringBuilder errMsg = new StringBuilder();
        listSelectedData.forEach(row -> {
            boolean isEntrust = isEntrustMap.getOrDefault(Long.parseLong(row.getPrimaryKeyValue().toString()), false);
            if (isEntrust) {
                if (EmptyUtil.isNoEmpty(errMsg.toString())) {
                    errMsg.append("\r\n");
                }
                errMsg.append(String.format(msg, row.getBillNo()));
            }
        });
        return errMsg.toString();
    }

    /**
     * Reads e_entrustpayid and e_billno, so the objects passed in must carry those e_-prefixed
     * fields.
     */
    public static String getEntrustScheduleValidateMsg(List<DynamicObject> entrustScheduleList, String msg) {
        StringBuilder errMsg = new StringBuilder();
        entrustScheduleList.forEach(paySchedule -> {
            if (EmptyUtil.isNoEmpty(paySchedule.getLong("e_entrustpayid"))) {
                if (EmptyUtil.isNoEmpty(errMsg.toString())) {
                    errMsg.append("\r\n");
                }
                errMsg.append(String.format(msg, paySchedule.getString("e_billno")));
            }
        });
        return errMsg.toString();
    }

    /**
     * Each bill is processed in a fixed order: draft release info is built from its draft rows,
     * status and amounts are reset, a receipt-release record is collected, and reference fields
     * are cleared. All bills are then saved in one call. Draft locks and receiving bills are
     * released only after that save.
     */
    public static void processPayScheduleBillDelete(DynamicObject[] payScheBills,DraftLockServiceHelper draftLockServiceHelper){

        List<DraftLockInfo> waitReleaseDraftInfos = new ArrayList<>(8);

        List<JSONObject> releaseObjectList = new ArrayList<>(payScheBills.length);

        for(DynamicObject payScheBill:payScheBills){
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            draftLockInfo.setSourceBillType(payScheBill.getDataEntityType().getName());
            draftLockInfo.setBizBillNo(payScheBill.getString("billno"));
            draftLockInfo.setSourceBillId(payScheBill.getLong("id"));
            String draftPayMethod =  payScheBill.getString("draftpaymethod");
            boolean isDraftBook = "draftbook".equals(draftPayMethod);
            // Declared as Object because it is either the bill's draftinfoentry collection or, for
            // old data, a plain list of query rows.
            Object draftRows = payScheBill.getDynamicObjectCollection("draftinfoentry");
            boolean isOld = false;
            // The fallback applies only when there are no draft rows and the bill is master data
            // or has no batch number. In that case the draft ids come from the draftno basedata
            // field's fbasedataid, and isOld tells getReleaseLockInfo which row shape it receives.
            if(EmptyUtil.isEmpty((Collection<?>)draftRows)&&(payScheBill.getBoolean("ismasterdata")
                    || EmptyUtil.isEmpty(payScheBill.getString("batchnum")))){
                // 兼容旧数据：没有票据信息分录时，取票据号字段中的票据
                DynamicObjectCollection draftnos = payScheBill.getDynamicObjectCollection("draftno");
                List<Long> draftnoIds = draftnos.stream().map(v ->v.getDynamicObject("fbasedataid")).map(v ->v.getLong("id")).collect(Collectors.toList());
                DynamicObjectCollection draftArr = QueryServiceHelper.query("cdm_draftbillf7", "id,amount", new QFilter[]{new QFilter("id","in", draftnoIds)});
                draftRows = new ArrayList<>(draftArr);
                isOld = true;
            }
            List<DraftAmountLockSubInfo> draftAmountLockSubInfoList = new ArrayList<>(8);
            // One release sub-info is built per draft row; the third argument is passed as false
            // on every call here.
            for (Object o : (List<?>) draftRows) {
                DynamicObject draftInfoEntry = (DynamicObject) o;
                DraftAmountLockSubInfo needReleaseDraftAmountLockInfo = PayScheHelper.getReleaseLockInfo(payScheBill,isDraftBook,false,draftInfoEntry,isOld);
                draftAmountLockSubInfoList.add(needReleaseDraftAmountLockInfo);
            }
            // A bill with no draft rows adds no lock info, so nothing is released for it.
            if(EmptyUtil.isNoEmpty(draftAmountLockSubInfoList)){
                draftLockInfo.getLockSubInfoList().addAll(draftAmountLockSubInfoList);
                waitReleaseDraftInfos.add(draftLockInfo);
            }
            String scheStatus = payScheBill.getString("schedulstatus");
            //排程中变未排程，金额票据信息清零
            if(scheStatus.equals(ScheStatusEnum.SCHEDULING.getValue())){
                logger.info("排程中的排程处理单，状态改为未排程，金额票据清零");
                payScheBill.set("schedulstatus",ScheStatusEnum.NOSCHEDULE.getValue());
                payScheBill.set("amount",BigDecimal.ZERO);
                payScheBill.set("draftamt",BigDecimal.ZERO);
                payScheBill.set("scheduletotalamt",BigDecimal.ZERO);
                payScheBill.set("draftno",null);
                payScheBill.set("lcarrivalno",null);
            }
            // 收款信息关联和释放处理
            Boolean isBillDibs = payScheBill.getBoolean("isbilldibs");
            // The receiving bill and batch number are read here, before they are nulled further
            // down, so the release record still sees their values.
            DynamicObject receiveBill = (DynamicObject) payScheBill.get("dibsbalance");
            if(isBillDibs && EmptyUtil.isNoEmpty(receiveBill)){
                JSONObject record = new JSONObject();
                record.put("receiveBillId",receiveBill.get("id"));
                record.put("isUsed",false);
                // With a batch number the release is keyed by batch; otherwise it is keyed by this
                // bill's own id under usesourcebill.
                String batchNum = payScheBill.getString("batchnum");
                if(StringUtils.isNotEmpty(batchNum)) {
                    record.put("batchNum", batchNum);
                } else{
                    record.put("usesourcebill",payScheBill.getLong("id"));
                }
                releaseObjectList.add(record);
            }
            // 去除引用字段信息
            payScheBill.set("schedealid",null);
            payScheBill.set("scheduleeditnum",null);
            payScheBill.set("summaryid",null);
            payScheBill.set("batchnum",null);
            payScheBill.set("ismasterdata",false);
            // 收款信息清空
            if(isBillDibs){
                payScheBill.set("isbilldibs",false);
                payScheBill.set("dibsbalance",null);
                payScheBill.set("balance",BigDecimal.ZERO);
            }
            // 清空票据信息分录
            DynamicObjectCollection draftinfoEntryCol = payScheBill.getDynamicObjectCollection("draftinfoentry");
            draftinfoEntryCol.clear();

        }
        OperateOption option = OperateOption.create();
        // The proc_del mode variable travels with the save operation for psd_schedulebill.
        option.setVariableValue("mode","proc_del");
        TmcOperateServiceHelper.execOperate("save", "psd_schedulebill", payScheBills, option);
        // Locks are released only when at least one bill had draft rows. Receiving bills are
        // released below even when the list is empty.
        if(!waitReleaseDraftInfos.isEmpty()){
            List<LockResult> lockResults = draftLockServiceHelper.releaseOrLockDraft(waitReleaseDraftInfos);
            logger.info("PayScheduleUtil Discard Result => " + LoggerPrintHelper.printCollectionLogger(lockResults));
        }
        //释放收款信息
        logger.info("PayScheduleUtil:Release the receiving information::{}",releaseObjectList.toString());
        PayScheHelper.releaseReceiveBills(releaseObjectList);
    }


    public static List<PayScheCalcModel> getNotMergerScheduleDataList(List<PayScheCalcModel> allScheDataList){
       // Null models and models flagged as archive-merged are both dropped.
       return allScheDataList.stream().filter(Objects::nonNull).filter(o -> !o.isArchiveMerger()).collect(Collectors.toList());
    }

    /**
     * 处理 e_expectdate 的值，
     * 值为0时取当天的起始时间，值为数字时取该天数后的起始时间，为空或paysche时保持原值
     * @param scheDatas 排程数据集
     */
    public static void processExpectDate(List<PayScheCalcModel> scheDatas) {
        // Each model must contain an e_expectdate entry. Its setting is trimmed, and a value is
        // then kept, set to today's midnight, or set to midnight N days ahead. Example: setting 3
        // gives 00:00:00.000 on the day three days from now.
        scheDatas.stream().forEach(scheData -> {
            Map<String, PaySchePropVal> dataMap = scheData.getDataMap();
            PaySchePropVal paySchePropVal = dataMap.get("e_expectdate");
            String payScheDataConfig = paySchePropVal.getPayScheDataSetting().trim();

            Object val = paySchePropVal.getData();

            // A blank setting or paysche leaves the data unchanged, although it is still written
            // back at the end.
            if (EmptyUtil.isEmpty(payScheDataConfig)
                    || "paysche".equals(payScheDataConfig)) {
                // 保持原值
            } else if ("0".equals(payScheDataConfig)) {
                // 当天
                String timestamp = String.format("%s %s", DateUtils.formatString(new Date(), "yyyy-MM-dd"), "00:00:00.000");
                val = Timestamp.valueOf(timestamp);
            } else if (payScheDataConfig.trim().matches("[0-9]+")) {
                // 无论是天数后还是天数，expect_date都是天数后的起始时间
                Date nextDay = DateUtils.getNextDay(new Date(), Integer.parseInt(payScheDataConfig));
                String timestamp = String.format("%s %s", DateUtils.formatString(nextDay, "yyyy-MM-dd"), "00:00:00.000");
                val = Timestamp.valueOf(timestamp);
            } else {
                // Any other setting, such as 2d or -1, stops processing with a KDBizException
                // naming the setting.
                throw new KDBizException(String.format("not support paysche data type: %s", payScheDataConfig));
            }
            // The value is written back into the shared PaySchePropVal, so the caller's list is
            // changed in place.
            paySchePropVal.setData(val);
        });

    }

}
