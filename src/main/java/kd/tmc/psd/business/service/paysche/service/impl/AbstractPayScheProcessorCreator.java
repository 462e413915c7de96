/*
 * Creates a schedule processing bill (psd_schedealbill) from the schedule bills a subclass selects.
 * createProcessor validates, queries the bills through the subclass filter, saves a new processor in
 * status "A" for the organisation of getScheInfo (the right side, when a map, gives further header
 * fields such as startdate and enddate), and links the bills to it as scheduling rows, all in one
 * transaction. The result carries the new processor id, or the error messages.
 */
package kd.tmc.psd.business.service.paysche.service.impl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessResult;
import kd.tmc.psd.common.enums.ScheStatusEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 排程处理单创建
 */
public abstract class AbstractPayScheProcessorCreator {

    protected List<String> errMsgList = new ArrayList<>();

    protected abstract void validate();

    /**
     * 待排程的排程单(psd_schedulebill)过滤条件
     */
    protected abstract List<QFilter> getPayScheBillFilter();

    /**
     * left: 组织(bos_org)；right: 排程处理单表头字段(Map，如 startdate、enddate)，可为空
     */
    protected abstract Pair<DynamicObject, Object> getScheInfo();

    public PayScheProcessResult<Long> createProcessor() {
        PayScheProcessResult<Long> result = new PayScheProcessResult<>();
        validate();
        if (!errMsgList.isEmpty()) {
            result.getErrMsgList().addAll(errMsgList);
            return result;
        }
        Set<Object> billIds = new LinkedHashSet<>();
        QueryServiceHelper.query("psd_schedulebill", "id", getPayScheBillFilter().toArray(new QFilter[0]))
                .forEach(o -> billIds.add(o.getLong("id")));
        Pair<DynamicObject, Object> info = getScheInfo();
        DynamicObject org = info.getLeft();
        try (TXHandle tx = TX.required()) {
            try {
                DynamicObject processor = BusinessDataServiceHelper.newDynamicObject("psd_schedealbill");
                long processorId = DB.genLongId("t_psd_schedealbill");
                processor.set("id", processorId);
                processor.set("org", org);
                processor.set("billstatus", "A");
                if (info.getRight() instanceof Map) {
                    ((Map<?, ?>) info.getRight()).forEach((k, v) -> processor.set((String) k, v));
                }
                processor.set("billno", CodeRuleHelper.generateNumber("psd_schedealbill", processor,
                        String.valueOf(org.getPkValue()), ""));
                SaveServiceHelper.save(new DynamicObject[]{processor});

                DynamicObject[] bills = BusinessDataServiceHelper.load(billIds.toArray(),
                        EntityMetadataCache.getDataEntityType("psd_schedulebill"));
                for (DynamicObject bill : bills) {
                    bill.set("schedealid", processorId);
                    bill.set("schedulstatus", ScheStatusEnum.SCHEDULING.getValue());
                    bill.set("summaryid", 0L);
                    bill.set("scheduleeditnum", bill.getInt("scheduleeditnum") + 1);
                }
                SaveServiceHelper.update(bills);
                result.setResult(processorId);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return result;
    }
}
