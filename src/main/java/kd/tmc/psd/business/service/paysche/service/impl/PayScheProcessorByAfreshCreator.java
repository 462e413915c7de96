/*
 * Creates a processor from picked schedule bills that may also wait for rescheduling (afreshsche),
 * for a given start and end date; used by the batch import that then splits and schedules them.
 */
package kd.tmc.psd.business.service.paysche.service.impl;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.psd.common.enums.ScheStatusEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 批量导入付款排程时根据选择的排程单及开始、结束日期生成排程信息的service
 */
public class PayScheProcessorByAfreshCreator extends PayScheProcessorDirectCreator {

    private Date startDate;
    private Date endDate;

    public PayScheProcessorByAfreshCreator(List<Long> scheBillIds, Date startDate, Date endDate) {
        super(scheBillIds);
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    protected List<String> getScheStatusList() {
        return Arrays.asList(ScheStatusEnum.NOSCHEDULE.getValue(), ScheStatusEnum.AFRESHSCHE.getValue());
    }

    @Override
    protected Pair<DynamicObject, Object> getScheInfo() {
        Map<String, Date> value = new HashMap<>();
        value.put("startdate", startDate);
        value.put("enddate", endDate);
        return Pair.of(super.getScheInfo().getLeft(), value);
    }
}
