/*
 * A schedule as handed to extensions: the calc-model entries by key (e.g. "e_amount"). It keeps
 * the map it is given, since the callers fill it after construction.
 */
package kd.sdk.tmc.psd.extpoint.param;

import java.io.Serializable;
import java.util.Map;

/**
 * 付款排程信息
 */
public class PayScheduleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, PaySchedulePropVal> dataMap;

    public PayScheduleInfo(Map<String, PaySchedulePropVal> dataMap) {
        this.dataMap = dataMap;
    }

    public Map<String, PaySchedulePropVal> getDataMap() {
        return dataMap;
    }
}
