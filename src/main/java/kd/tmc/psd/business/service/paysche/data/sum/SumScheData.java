/*
 * Base of every summary card of the scheduling pages: the summary id its rows share.
 */
package kd.tmc.psd.business.service.paysche.data.sum;

import java.io.Serializable;

/**
 * 汇总排程数据
 */
public class SumScheData implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long summaryId;

    public Long getSummaryId() {
        return summaryId;
    }

    public void setSummaryId(Long summaryId) {
        this.summaryId = summaryId;
    }
}
