/*
 * What the processor page tells the service about itself: the page id under which its draft picks
 * are locked, and the processor's period type and date range (a changed expect date must lie in
 * the range, both ends included, when a period type is set).
 */
package kd.tmc.psd.business.service.paysche.data;

import java.util.Date;

/**
 * 排程处理单信息
 */
public class PayScheProcessorInfo {

    /** 锁票使用的页面id */
    private String pageIdForBids;
    private Long periodTypeId;
    private Date startDate;
    private Date endDate;

    public String getPageIdForBids() {
        return pageIdForBids;
    }

    public void setPageIdForBids(String pageIdForBids) {
        this.pageIdForBids = pageIdForBids;
    }

    public Long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(Long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
