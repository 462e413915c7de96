/*
 * Creates a processor from schedule bills the user picked. validate requires every picked bill to be
 * audited, in a creatable schedule status and with a pay currency, and all of them to belong to one
 * company; that company becomes the processor's organisation.
 */
package kd.tmc.psd.business.service.paysche.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.common.enums.ScheStatusEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 根据选择的排程单生成排程信息的service
 */
public class PayScheProcessorDirectCreator extends AbstractPayScheProcessorCreator {

    private List<Long> scheBillIds;

    /**
     * The bills found by validate (id, company, expectdate).
     */
    protected DynamicObjectCollection bills;

    public PayScheProcessorDirectCreator(List<Long> scheBillIds) {
        this.scheBillIds = scheBillIds;
        this.errMsgList = new ArrayList<>();
    }

    /**
     * Schedule statuses a picked bill may have.
     */
    protected List<String> getScheStatusList() {
        return Collections.singletonList(ScheStatusEnum.NOSCHEDULE.getValue());
    }

    @Override
    protected void validate() {
        bills = QueryServiceHelper.query("psd_schedulebill", "id, company, expectdate",
                getPayScheBillFilter().toArray(new QFilter[0]));
        Set<Long> foundIds = bills.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
        if (EmptyUtil.isEmpty(scheBillIds) || !foundIds.containsAll(scheBillIds)) {
            this.errMsgList.add(ResManager.loadKDString("所选排程单须为已审核、可排程且有付款币别的排程单。",
                    "PayScheProcessorDirectCreator_0", "tmc-psd-business"));
        } else if (bills.stream().map(o -> o.getLong("company")).distinct().count() > 1) {
            this.errMsgList.add(ResManager.loadKDString("所选排程单须属于同一组织。",
                    "PayScheProcessorDirectCreator_1", "tmc-psd-business"));
        }
    }

    @Override
    protected List<QFilter> getPayScheBillFilter() {
        QFilter idFilter = new QFilter("id", "in", scheBillIds);
        QFilter statusFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        statusFilter.and(new QFilter("schedulstatus", "in", getScheStatusList()));
        QFilter currNullFilter = new QFilter("paycurrency", "!=", 0L);
        return new ArrayList<>(Arrays.asList(idFilter, statusFilter, currNullFilter));
    }

    @Override
    protected Pair<DynamicObject, Object> getScheInfo() {
        DynamicObject org = TmcDataServiceHelper.loadSingle(bills.get(0).getLong("company"), "bos_org");
        return Pair.of(org, null);
    }
}
