/*
 * Keeps one aggregate for splitting an original schedule row into parts. It holds the scheduled
 * and draft-bill totals converted to base currency, what remains of the original apply amount
 * after those totals, and the unsplit remainder. loadSummaryData builds this aggregate from
 * scratch over all rows that are neither null nor archive-merged, and rebuildSummaryData does the
 * same. The incremental path adds converted differences in handleSumInfo, and afterHandleSumInfo
 * then recomputes the balance from the original row's apply amount.
 */
package kd.tmc.psd.business.service.paysche.service.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.sum.PayScheSplitSumData;
import kd.tmc.psd.common.enums.QuotationEnum;

public class SplitSumScheService extends AbstractSumScheService<PayScheSplitSumData> {

    /**
     * The row being split; its apply amount is the figure both balances are measured from.
     */
    private PayScheCalcModel originModel;

    public SplitSumScheService(PayScheCalcModel originModel) {
        this.originModel = originModel;
    }

    @Override
    public List<PayScheSplitSumData> loadSummaryData(List<PayScheCalcModel> payScheDataList) {
        // Null rows and archive-merged rows are dropped before summing.
        List<PayScheCalcModel> needCreateSummaryCardPaySches = payScheDataList.stream()
                .filter(Objects::nonNull).filter(o -> !o.isArchiveMerger()).collect(Collectors.toList());
        PayScheSplitSumData sumData = new PayScheSplitSumData();
        BigDecimal balance = BigDecimal.ZERO;
        BigDecimal scheAmt = BigDecimal.ZERO;
        BigDecimal billAmt = BigDecimal.ZERO;
        BigDecimal splitAmt = BigDecimal.ZERO;
        for (PayScheCalcModel scheData : needCreateSummaryCardPaySches) {
            //原币统一转为本位币
            BigDecimal rate = scheData.getExchangerate();
            // A rate equal to 1 by value (so 1.00 also matches) adds the amounts unconverted.
            if (BigDecimal.ONE.compareTo(rate) == 0) {
                balance = balance.add(scheData.getScheBalance());
                scheAmt = scheAmt.add(scheData.getScheAmt());
                billAmt = billAmt.add(scheData.getDraftBillAmt());
            } else {
                String quotation = scheData.getQuotation();
                // 间接标价法 原币 * 汇率 本位币
                if (QuotationEnum.INDIRECT.getValue().equals(quotation)) {
                    // Example: a balance of 100 at rate 7 under indirect quotation adds 700.
                    balance = balance.add(scheData.getScheBalance().multiply(rate));
                    scheAmt = scheAmt.add(scheData.getScheAmt().multiply(rate));
                    billAmt = billAmt.add(scheData.getDraftBillAmt().multiply(rate));
                } else {
                    // 直接标价法 原币 / 汇率 本位币
                    balance = balance.add(scheData.getScheBalance().divide(rate, 10, RoundingMode.HALF_UP));
                    scheAmt = scheAmt.add(scheData.getScheAmt().divide(rate, 10, RoundingMode.HALF_UP));
                    billAmt = billAmt.add(scheData.getDraftBillAmt().divide(rate, 10, RoundingMode.HALF_UP));
                }
            }
            // Apply amounts are summed without any rate conversion, unlike the scheduled and bill
            // totals.
            splitAmt = splitAmt.add(scheData.getApplyAmt());
        }
        // The single aggregate has summary id 0, so calculateSumInfo pairs it only with rows whose
        // summary id is 0.
        sumData.setSummaryId(0L);
        sumData.setScheAmt(scheAmt);
        sumData.setBillAmt(billAmt);
        // Example: an original apply amount of 1000 with converted scheduled 600 and bill 300
        // gives a balance of 100.
        sumData.setBalance(originModel.getApplyAmt().subtract(scheAmt.add(billAmt)));
        // Example: an original apply amount of 1000 with parts applying 400 and 350 leaves a split
        // balance of 250.
        sumData.setSplitBalance(originModel.getApplyAmt().subtract(splitAmt));
        return new ArrayList<>(Collections.singletonList(sumData));
    }


    @Override
    public List<PayScheSplitSumData> rebuildSummaryData(List<PayScheCalcModel> payScheDataList) {
        // Recomputes everything from scratch instead of applying deltas.
        return loadSummaryData(payScheDataList);
    }

    @Override
    protected void handleSumInfo(PayScheSplitSumData sumData, PayScheCalcModel oldScheData, PayScheCalcModel newScheData,
                                 Map<Long, Integer> scaleMap) {
        super.handleSumInfo(sumData, oldScheData, newScheData, scaleMap);
        // 按新增、删除、修改计算金额差额并累加到汇总数据
        BigDecimal scheAmtDiff;
        BigDecimal billAmtDiff;
        BigDecimal splitAmtDiff;
        // No old row means an insertion: the converted amounts are added, and the new apply amount
        // reduces the split balance.
        if (oldScheData == null) {
            BigDecimal rate = newScheData.getExchangerate();
            String quotation = newScheData.getQuotation();
            scheAmtDiff = getSumAmt(newScheData.getScheAmt(), rate, quotation);
            billAmtDiff = getSumAmt(newScheData.getDraftBillAmt(), rate, quotation);
            splitAmtDiff = newScheData.getApplyAmt().negate();
        } else if (newScheData == null) {
            BigDecimal rate = oldScheData.getExchangerate();
            String quotation = oldScheData.getQuotation();
            scheAmtDiff = getSumAmt(oldScheData.getScheAmt().negate(), rate, quotation);
            billAmtDiff = getSumAmt(oldScheData.getDraftBillAmt().negate(), rate, quotation);
            splitAmtDiff = oldScheData.getApplyAmt();
        } else {
            // The old amounts are taken out at the old row's rate and quotation, which may differ.
            BigDecimal rate = newScheData.getExchangerate();
            String quotation = newScheData.getQuotation();
            BigDecimal oldRate = oldScheData.getExchangerate();
            String oldQuotation = oldScheData.getQuotation();
            scheAmtDiff = getSumAmt(newScheData.getScheAmt(), rate, quotation)
                    .subtract(getSumAmt(oldScheData.getScheAmt(), oldRate, oldQuotation));
            billAmtDiff = getSumAmt(newScheData.getDraftBillAmt(), rate, quotation)
                    .subtract(getSumAmt(oldScheData.getDraftBillAmt(), oldRate, oldQuotation));
            splitAmtDiff = newScheData.getApplyAmt().subtract(oldScheData.getApplyAmt()).negate();
        }
        sumData.setScheAmt(sumData.getScheAmt().add(scheAmtDiff));
        sumData.setBillAmt(sumData.getBillAmt().add(billAmtDiff));
        sumData.setSplitBalance(sumData.getSplitBalance().add(splitAmtDiff));
    }

    @Override
    protected void afterHandleSumInfo(PayScheSplitSumData sumData) {
        super.afterHandleSumInfo(sumData);
        // Runs after each summary pass and after each deletion, so the balance is rederived from
        // the updated scheduled and bill totals.
        sumData.setBalance(originModel.getApplyAmt().subtract(sumData.getScheAmt().add(sumData.getBillAmt())));
    }

    /**
     * Unlike loadSummaryData, there is no shortcut for a rate of 1; division keeps 10 places as
     * there, so the incremental totals match a rebuild.
     */
    private BigDecimal getSumAmt(BigDecimal amt, BigDecimal rate, String quotation) {
        if (QuotationEnum.INDIRECT.getValue().equals(quotation)) {
            return amt.multiply(rate);
        } else {
            return amt.divide(rate, 10, RoundingMode.HALF_UP);
        }
    }
}
