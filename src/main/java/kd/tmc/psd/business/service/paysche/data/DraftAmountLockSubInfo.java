/*
 * One draft inside a lock request to the draft module: the draft id, its lock log id, the trade
 * (endorse or relatedpay) and the amount. A lock entry carries billTradeStatus PROCESS; a release
 * entry carries operateType DELETE. The property names are sent as JSON and must stay as they are.
 */
package kd.tmc.psd.business.service.paysche.data;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 票据锁定/释放明细
 */
public class DraftAmountLockSubInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 票据id */
    private Long billId;
    /** 票据锁定日志id */
    private Long billLogId;
    /** 业务交易方式：endorse 背书转让，relatedpay 关联付款 */
    private String billTrade;
    /** 交易状态，锁定时为 process */
    private String billTradeStatus;
    /** 操作类型，释放时为 delete */
    private String operateType;
    /** 处理金额 */
    private BigDecimal dealAmount;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getBillLogId() {
        return billLogId;
    }

    public void setBillLogId(Long billLogId) {
        this.billLogId = billLogId;
    }

    public String getBillTrade() {
        return billTrade;
    }

    public void setBillTrade(String billTrade) {
        this.billTrade = billTrade;
    }

    public String getBillTradeStatus() {
        return billTradeStatus;
    }

    public void setBillTradeStatus(String billTradeStatus) {
        this.billTradeStatus = billTradeStatus;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public BigDecimal getDealAmount() {
        return dealAmount;
    }

    public void setDealAmount(BigDecimal dealAmount) {
        this.dealAmount = dealAmount;
    }
}
