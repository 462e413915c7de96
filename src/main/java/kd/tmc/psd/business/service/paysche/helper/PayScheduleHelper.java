/*
 * Keeps payment-info entries from being consumed twice across payment schedule bills that share a
 * source bill. Given the ids of payment-info entries to drop, it loads every other
 * psd_schedulebill with the same source bill number but a different bill number, strips the
 * matching entry rows and saves those bills. The helper holds no state and is reached through a
 * lazily created singleton.
 */
package kd.tmc.psd.business.service.paysche.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.psd.business.service.paysche.rpc.bean.PayRpcResult;

/**
 * 付款排程帮助类
 */
public class PayScheduleHelper {

    private static final Log logger = LogFactory.getLog(PayScheduleHelper.class);

    /**
     * Private constructor; the single instance is created by the nested holder class on the first
     * getInstance call, which class loading makes thread-safe.
     */
    private PayScheduleHelper() {
    }

    public static PayScheduleHelper getInstance() {
        return Singleton.instance;
    }

    private static class Singleton {
        private static final PayScheduleHelper instance = new PayScheduleHelper();
    }

    /**
     * RPC返回的付款信息分录id进行筛选
     *
     * @param dataEntities 付款排程单据数据集合
     * @param rpcResult    付款RPC接口结果
     */
    public void deletePaySchePayBillEntry(DynamicObject[] dataEntities, PayRpcResult rpcResult) {
        // Does nothing when the result carries no delete set or an empty one.
        if (null == rpcResult.getDelEntryIdSet()) {
            return;
        }
        Set<Long> delPayEntryIdSet = rpcResult.getDelEntryIdSet();
        if (null != delPayEntryIdSet && delPayEntryIdSet.size() > 0) {
            // 排除掉本单据已经选中付款信息后，这个付款信息应该不在其它付款排程消耗
            List<String> sourceBillNumbers = new ArrayList<>(dataEntities.length);
            List<String> billNos = new ArrayList<>(dataEntities.length);
            for (DynamicObject paySche : dataEntities) {
                DynamicObjectCollection entryList = paySche.getDynamicObjectCollection("entrys");
                // The passed bills lose their matching rows only in memory; this method saves the
                // other bills, not these.
                entryList.removeIf(row -> delPayEntryIdSet.contains(row.getLong("e_payentryid")));
                sourceBillNumbers.add(paySche.getString("sourcebillnumber"));
                billNos.add(paySche.getString("billno"));
            }
            logger.info("查询其它排程单中是否存在付款信息分录信息，查询条件：源单编码：{}, 非本单据编号:{}", sourceBillNumbers, billNos);
            // Other bills are those whose source bill number is among the passed ones and whose
            // bill number is not; e.g. passing bill B1 of source S1 finds B2 and B3 of S1 but
            // never B1 itself.
            QFilter query = new QFilter("sourcebillnumber", "in", sourceBillNumbers)
                    .and(new QFilter("billno", "not in", billNos));
            DynamicObject[] payScheduleBills = BusinessDataServiceHelper.load("psd_schedulebill",
                    "id,entrys,entrys.e_payentryid,entrys.e_billtype", new QFilter[]{query});
            if (null != payScheduleBills && payScheduleBills.length > 0) {
                logger.info("查询到其它排程单中存在付款信息分录信息需要删除");
                // 找到本单据已经付款了的付款信息，其它单据也需要去掉，避免影响付款排程计算
                for (DynamicObject payScheduleBill : payScheduleBills) {
                    DynamicObjectCollection payScheduleBillEntry = payScheduleBill.getDynamicObjectCollection("entrys");
                    if (null == payScheduleBillEntry || payScheduleBillEntry.size() == 0) {
                        continue;
                    }
                    // Rows match on e_payentryid alone, whatever their e_billtype; e.g. with
                    // delete set {7}, a row of B2 whose e_payentryid is 7 is removed.
                    payScheduleBillEntry.removeIf(row -> delPayEntryIdSet.contains(row.getLong("e_payentryid")));
                }
                // All loaded bills are saved in one call, including those from which nothing was
                // removed.
                SaveServiceHelper.save(payScheduleBills);
            }
        }
    }

    /**
     * RPC返回的付款信息分录id进行筛选
     *
     * @param dataEntities 付款排程单据数据集合
     * @param delEntryIdSet 需要删除的付款信息分录id
     */
    public void deletePayingPayBillEntry(DynamicObject[] dataEntities, Set<Long> delEntryIdSet) {
        // The delete set must be non-null; an empty set returns before any query.
        if (delEntryIdSet.size() <= 0) {
            return;
        }
        // 排除掉本单据已经选中付款信息后，这个付款信息应该不在其它付款排程消耗
        List<String> sourceBillNumbers = new ArrayList<>(dataEntities.length);
        List<String> billNos = new ArrayList<>(dataEntities.length);
        // Unlike deletePaySchePayBillEntry, the passed bills are only read here to build the
        // filter and keep all their rows.
        for (DynamicObject paySche : dataEntities) {
            sourceBillNumbers.add(paySche.getString("sourcebillnumber"));
            billNos.add(paySche.getString("billno"));
        }
        logger.info("查询其它排程单中是否存在付款信息分录信息(新返回的付款信息只是更新状态)，查询条件：源单编码：{}, 非本单据编号:{}", sourceBillNumbers, billNos);
        QFilter query = new QFilter("sourcebillnumber", "in", sourceBillNumbers)
                .and(new QFilter("billno", "not in", billNos));
        DynamicObject[] payScheduleBills = BusinessDataServiceHelper.load("psd_schedulebill",
                "id,entrys,entrys.e_payentryid,entrys.e_billtype", new QFilter[]{query});
        if (null != payScheduleBills && payScheduleBills.length > 0) {
            // 找到本单据已经付款了的付款信息，其它单据也需要去掉，避免影响付款排程计算
            for (DynamicObject payScheduleBill : payScheduleBills) {
                DynamicObjectCollection payScheduleBillEntry = payScheduleBill.getDynamicObjectCollection("entrys");
                if (null == payScheduleBillEntry || payScheduleBillEntry.size() == 0) {
                    continue;
                }
                // Only rows of type schebill are removed, so a row with a matching e_payentryid
                // but another e_billtype stays on the other bill.
                payScheduleBillEntry.removeIf(row -> delEntryIdSet.contains(row.getLong("e_payentryid"))
                        && "schebill".equals(row.getString("e_billtype")));
            }
            SaveServiceHelper.save(payScheduleBills);
        }
    }
}
