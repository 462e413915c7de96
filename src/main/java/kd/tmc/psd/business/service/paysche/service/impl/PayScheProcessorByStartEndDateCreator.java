/*
 * Prepares payment scheduling for one company across an expected-date window and a set of
 * currencies. The constructor loads the company record and the currency records once.
 * getPayScheBillFilter turns these records and the dates into query filters. validate reuses those
 * filters to check that at least one matching schedule bill exists and records an error message if
 * none does. getScheInfo hands the company and the date range to the parent creator.
 */
package kd.tmc.psd.business.service.paysche.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.psd.common.enums.ScheStatusEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 根据指定的开始、结束日期、币别生成排程信息的service
 *
 */
public class PayScheProcessorByStartEndDateCreator extends AbstractPayScheProcessorCreator {

    private DynamicObject org;
    private Date startDate;
    private Date endDate;

    /**
     * Holds the loaded currency records, whose primary keys feed the currency filter.
     */
    private List<DynamicObject> currCurrencys = new ArrayList<>();

    public PayScheProcessorByStartEndDateCreator(Long orgId, Date startDate, Date endDate, List<Long> currencyIds){
        this.org = TmcDataServiceHelper.loadSingle(orgId,"bos_org");
        this.startDate = startDate;
        this.endDate = endDate;
        //获取币别
        DynamicObject[] currencyArr = TmcDataServiceHelper.load(currencyIds.toArray(), EntityMetadataCache.getDataEntityType("bd_currency"));
        this.currCurrencys.addAll(Arrays.asList(currencyArr));
        // Starts the inherited error list empty; validate appends to it.
        this.errMsgList = new ArrayList<>();
    }

    @Override
    protected void validate() {
        List<QFilter> billFilter = this.getPayScheBillFilter();
        boolean existScheBill = TmcDataServiceHelper
                .exists("psd_schedulebill", billFilter.toArray(new QFilter[0]));
        if (!existScheBill) {
            this.errMsgList.add(ResManager.loadKDString("排程开始、结束日期范围内，未找到符合条件的排程单。",
                "PayScheProcessorByStartEndDateCreator_0", "tmc-psd-business"));
        }
    }

    @Override
    protected List<QFilter> getPayScheBillFilter() {
        // Both bounds are inclusive, and each is formatted through getDataFormat with a different
        // boolean flag for the start date and the end date.
        QFilter dateFilter = new QFilter("expectdate", "<=", DateUtils.getDataFormat(this.endDate,false))
                .and("expectdate", ">=",DateUtils.getDataFormat(this.startDate,true));
        // Only audited bills that are still unscheduled qualify.
        QFilter statusFilter =  new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        statusFilter.and(new QFilter("schedulstatus", "=", ScheStatusEnum.NOSCHEDULE.getValue()));
        QFilter orgFilter = new QFilter("company", "=", org.getPkValue());
        List<Object> currencyIds = this.currCurrencys.stream()
            .map(DataEntityBase::getPkValue).collect(Collectors.toList());
        QFilter currCurrencyFilter = new QFilter("currency", "in", currencyIds);
        // Excludes bills whose paycurrency field holds 0L.
        QFilter currNullFilter = new QFilter("paycurrency", "!=", 0L);

        // Wrapped in an ArrayList, so the returned list can be extended, unlike the fixed-size
        // Arrays.asList view.
        return new ArrayList<>(Arrays
                .asList(dateFilter, statusFilter, orgFilter, currCurrencyFilter, currNullFilter));
    }

    @Override
    protected Pair<DynamicObject, Object> getScheInfo() {
        // The date range travels as a map keyed by startdate and enddate, paired with the company
        // record.
        Map<String, Date> value = new HashMap<>();
        value.put("startdate",this.startDate);
        value.put("enddate",this.endDate);
        return Pair.of(org, value);
    }
}
