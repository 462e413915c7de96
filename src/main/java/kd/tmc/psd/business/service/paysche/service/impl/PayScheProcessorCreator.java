/*
 * Creates a processor for one company, one schedule period and a set of currencies: the period
 * record (psd_scheperiod) gives the expected-date window, so the bills are found as by the
 * start/end-date creator, and the processor also keeps the period.
 */
package kd.tmc.psd.business.service.paysche.service.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 根据组织、排程期间、币别生成排程信息的service
 */
public class PayScheProcessorCreator extends PayScheProcessorByStartEndDateCreator {

    private DynamicObject period;

    public PayScheProcessorCreator(Long orgId, Long schePeriodId, List<Long> currencyIds) {
        this(orgId, TmcDataServiceHelper.loadSingle(schePeriodId, "psd_scheperiod"), currencyIds);
    }

    private PayScheProcessorCreator(Long orgId, DynamicObject period, List<Long> currencyIds) {
        super(orgId, period.getDate("startdate"), period.getDate("enddate"), currencyIds);
        this.period = period;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Pair<DynamicObject, Object> getScheInfo() {
        Pair<DynamicObject, Object> info = super.getScheInfo();
        Map<String, Object> value = new HashMap<>((Map<String, Date>) info.getRight());
        value.put("scheperiod", period);
        return Pair.of(info.getLeft(), value);
    }
}
