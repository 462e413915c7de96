/*
 * Summary cards of the processor page. Without a dimension type all real rows form one summary with
 * id 0; with one (a calc key such as e_company), the rows are grouped by their value of that key and
 * each group gets summary id 1, 2, ... in order of first appearance, written onto the rows so that
 * later per-row changes find their summary. Totals are in base currency as in SplitSumScheService:
 * scheduled, draft-bill and balance amounts converted by the row's rate and quotation, apply amounts
 * as they are, plus the row count. Archive-merged (virtual) rows take no part.
 */
package kd.tmc.psd.business.service.paysche.service.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.sum.PayScheSumData;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;
import kd.tmc.psd.business.service.paysche.sumsche.data.SumScheInfo;
import kd.tmc.psd.common.enums.QuotationEnum;

public class SumScheService extends AbstractSumScheService<PayScheSumData> {

    private Long orgId;
    /** 汇总维度(排程计算属性)，空表示不汇总 */
    private String dimType;

    /**
     * The processor and period type are not needed: summaries come from the rows alone.
     */
    public SumScheService(Long processorId, Long orgId, Long periodTypeId, String dimType) {
        this.orgId = orgId;
        this.dimType = dimType == null ? "" : dimType;
    }

    public String getDimType() {
        return dimType;
    }

    public boolean isSumSche() {
        return !dimType.isEmpty();
    }

    @Override
    public List<PayScheSumData> loadSummaryData(List<PayScheCalcModel> payScheDataList) {
        Map<String, PayScheSumData> sumMap = new LinkedHashMap<>();
        if (!isSumSche()) {
            sumMap.put("", createSumData(0L, ""));
        }
        payScheDataList.stream().filter(Objects::nonNull).filter(o -> !o.isArchiveMerger()).forEach(scheData -> {
            String dimVal = isSumSche() ? String.valueOf(scheData.getGroupVal(dimType)) : "";
            PayScheSumData sumData = sumMap.computeIfAbsent(dimVal, v -> createSumData(sumMap.size() + 1L, v));
            scheData.setSummaryId(sumData.getSummaryId());
            addSumAmt(sumData, scheData, 1);
        });
        return new ArrayList<>(sumMap.values());
    }

    @Override
    public List<PayScheSumData> rebuildSummaryData(List<PayScheCalcModel> payScheDataList) {
        return loadSummaryData(payScheDataList);
    }

    /**
     * 计算分析汇总数据是否准确，不准确则更新: the totals are recomputed from the summary's rows.
     */
    public void fixSumScheData(PayScheSumData sumData, List<PayScheCalcModel> scheDataList) {
        if (sumData == null) {
            return;
        }
        PayScheSumData fixData = createSumData(sumData.getSummaryId(), sumData.getDimVal());
        scheDataList.stream().filter(Objects::nonNull).filter(o -> !o.isArchiveMerger())
                .forEach(o -> addSumAmt(fixData, o, 1));
        sumData.setApplyAmt(fixData.getApplyAmt());
        sumData.setScheAmt(fixData.getScheAmt());
        sumData.setBillAmt(fixData.getBillAmt());
        sumData.setBalance(fixData.getBalance());
        sumData.setCount(fixData.getCount());
    }

    /**
     * 汇总排程参数: the first prime rule in force for the organisation orders the plans; no caps.
     */
    public SumScheInfo getSumScheInfo(String dimType, String dimVal) {
        SumScheInfo sumScheInfo = new SumScheInfo();
        if (orgId != null) {
            DynamicObjectCollection rules = QueryServiceHelper.query("psd_prime_rule", "id",
                    new QFilter[]{PayScheHelper.getPrimeRuleFiler(orgId)});
            if (!rules.isEmpty()) {
                sumScheInfo.setPrimaryRuleId(rules.get(0).getLong("id"));
            }
        }
        return sumScheInfo;
    }

    @Override
    protected void handleSumInfo(PayScheSumData sumData, PayScheCalcModel oldScheData, PayScheCalcModel newScheData,
                                 Map<Long, Integer> scaleMap) {
        // A deleted row's summary may be missing (null), e.g. a virtual row's id -1.
        if (sumData == null) {
            return;
        }
        addSumAmt(sumData, newScheData, 1);
        addSumAmt(sumData, oldScheData, -1);
    }

    private PayScheSumData createSumData(Long summaryId, String dimVal) {
        PayScheSumData sumData = new PayScheSumData();
        sumData.setSummaryId(summaryId);
        sumData.setDimVal(dimVal);
        return sumData;
    }

    /**
     * Adds (sign 1) or subtracts (sign -1) one row's amounts; a null row changes nothing.
     */
    private void addSumAmt(PayScheSumData sumData, PayScheCalcModel scheData, int sign) {
        if (scheData == null) {
            return;
        }
        BigDecimal s = BigDecimal.valueOf(sign);
        sumData.setApplyAmt(sumData.getApplyAmt().add(scheData.getApplyAmt().multiply(s)));
        sumData.setScheAmt(sumData.getScheAmt().add(toBaseAmt(scheData.getScheAmt(), scheData).multiply(s)));
        sumData.setBillAmt(sumData.getBillAmt().add(toBaseAmt(scheData.getDraftBillAmt(), scheData).multiply(s)));
        sumData.setBalance(sumData.getBalance().add(toBaseAmt(scheData.getScheBalance(), scheData).multiply(s)));
        sumData.setCount(sumData.getCount() + sign);
    }

    /**
     * 原币转本位币: indirect quotation multiplies by the rate, direct divides (scale 10).
     */
    private BigDecimal toBaseAmt(BigDecimal amt, PayScheCalcModel scheData) {
        BigDecimal rate = scheData.getExchangerate();
        if (BigDecimal.ONE.compareTo(rate) == 0) {
            return amt;
        }
        if (QuotationEnum.INDIRECT.getValue().equals(scheData.getQuotation())) {
            return amt.multiply(rate);
        }
        return amt.divide(rate, 10, RoundingMode.HALF_UP);
    }
}
