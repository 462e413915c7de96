/*
 * Creates a processor from picked schedule bills, like the direct creator, and gives it the window
 * from the earliest to the latest expected date of those bills.
 */
package kd.tmc.psd.business.service.paysche.service.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 根据选择的排程单按开始、结束日期生成排程信息的service
 */
public class PayScheProcessorDirectByStartEndDateCreator extends PayScheProcessorDirectCreator {

    public PayScheProcessorDirectByStartEndDateCreator(List<Long> scheBillIds) {
        super(scheBillIds);
    }

    @Override
    protected Pair<DynamicObject, Object> getScheInfo() {
        List<Date> dates = bills.stream().map(o -> o.getDate("expectdate")).filter(Objects::nonNull)
                .sorted().collect(Collectors.toList());
        Map<String, Date> value = new HashMap<>();
        value.put("startdate", dates.isEmpty() ? null : dates.get(0));
        value.put("enddate", dates.isEmpty() ? null : dates.get(dates.size() - 1));
        return Pair.of(super.getScheInfo().getLeft(), value);
    }
}
