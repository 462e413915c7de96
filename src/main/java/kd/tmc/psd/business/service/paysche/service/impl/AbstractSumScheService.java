/*
 * Applies incremental changes to payment-schedule rows onto per-summary aggregate records and
 * leaves the arithmetic to subclass hooks. calculateSumInfo indexes the summaries by summary id
 * and groups the old and new rows by summary id. It also loads a decimal-scale map for every
 * currency seen in the old or new rows. For each summary that has new rows, it calls
 * beforeHandleSumInfo, then handleSumInfo once per new row paired with its old row by schedule id,
 * then recalculateSumAmt with the batched rows, then afterHandleSumInfo. Deleted rows are
 * processed afterwards, one at a time, as old rows with no new counterpart.
 */
package kd.tmc.psd.business.service.paysche.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.tmc.fbp.common.helper.TmcAmountHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.ISumScheService;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.sum.SumScheData;
import kd.tmc.psd.common.untils.StringUtils;

/**
 * Subclasses override the four no-op hooks, and the type parameter fixes which summary record type
 * those hooks receive.
 */
public abstract class AbstractSumScheService<T extends SumScheData> implements ISumScheService<T> {

    @Override
    public void calculateSumInfo(List<T> scheSumInfoList, List<PayScheCalcModel> oldDataList, List<PayScheCalcModel> newDataList,
                                 List<PayScheCalcModel> deleteDataList) {
        // If two summaries share a summary id, the first one in the list is kept and the later one
        // is ignored.
        Map<Long, T> scheMapBySumId = scheSumInfoList.stream()
                .collect(Collectors.toMap(SumScheData::getSummaryId, o -> o, (entity1, entity2) -> entity1));

        Map<Long, List<PayScheCalcModel>> oldScheMapBySumId = oldDataList.stream()
                .collect(Collectors.groupingBy(PayScheCalcModel::getSummaryId));
        Map<Long, List<PayScheCalcModel>> newScheMapBySumId = newDataList.stream()
                .collect(Collectors.groupingBy(PayScheCalcModel::getSummaryId));

        // Only old and new rows feed this set, so a deleted row's currency is present in scaleMap
        // only if it also occurs among the old or new rows.
        Set<Long> currencyIdSet = Stream.concat(oldDataList.stream(), newDataList.stream())
                .map(PayScheCalcModel::getCurrencyId).collect(Collectors.toSet());
        Map<Long, Integer> scaleMap = TmcAmountHelper.getScaleMap(currencyIdSet);
        for (Map.Entry<Long, List<PayScheCalcModel>> newEntry : newScheMapBySumId.entrySet()) {
            List<PayScheCalcModel> newScheDataList = newEntry.getValue();
            // New rows whose summary id has no matching summary record are skipped and change
            // nothing.
            T sumData = scheMapBySumId.get(newEntry.getKey());
            if (EmptyUtil.isNoEmpty(sumData)) {
                List<PayScheCalcModel> oldScheDataList = oldScheMapBySumId.get(newEntry.getKey());
                // Stays null when the summary had no old rows, so every new row in that summary
                // reaches handleSumInfo with a null old row, which marks it as an insertion.
                Map<Long, PayScheCalcModel> scheDataMapByScheId = null;
                if (oldScheDataList != null) {
                    // If two old rows share a schedule id, the first one is used as the old
                    // counterpart.
                    scheDataMapByScheId = oldScheDataList.stream()
                            .collect(Collectors.toMap(PayScheCalcModel::getScheId, o -> o, (o1, o2) -> o1, HashMap::new));
                }
                beforeHandleSumInfo(sumData);
                Map<String, List<PayScheCalcModel>> batchPaySchCaclModels = new HashMap<>(newScheDataList.size());
                for (PayScheCalcModel newScheData : newScheDataList) {
                    // Archive-merged rows take no part in the totals and are not batched either.
                    if (newScheData.isArchiveMerger()) {
                        continue;
                    }
                    // todo 这里是预留多币种获取票据金额批号的处理
                    String batchNum = newScheData.getBatchnum();
                    // Only rows that carry a batch number and are flagged as different-currency
                    // are grouped by batch number; these rows still also go through handleSumInfo
                    // below.
                    if (StringUtils.isNotEmpty(batchNum) && newScheData.isDiffCurrency()) {
                        List<PayScheCalcModel> payScheCalcModels = batchPaySchCaclModels.get(batchNum);
                        if (payScheCalcModels == null) {
                            payScheCalcModels = new ArrayList<>(16);
                            batchPaySchCaclModels.put(batchNum, payScheCalcModels);
                        }
                        payScheCalcModels.add(newScheData);
                    }

                    PayScheCalcModel oldScheData = null;
                    if (scheDataMapByScheId != null) {
                        oldScheData = scheDataMapByScheId.get(newScheData.getScheId());
                    }

                    handleSumInfo(sumData, oldScheData, newScheData, scaleMap);
                }
                // Runs once per summary, after all of its rows have been handled; the map is empty
                // when no row qualified for batching.
                recalculateSumAmt(sumData, batchPaySchCaclModels, scaleMap);
                afterHandleSumInfo(sumData);
            }
        }

        // Each deletion gets its own before/handle/after cycle, passing the deleted row as the old
        // row and null as the new row, against the summary found by the row's summary id.
        for (PayScheCalcModel deleteData : deleteDataList) {
            if (deleteData.isArchiveMerger()) {
                continue;
            }
            Long sumId = deleteData.getSummaryId();
            T sumData = scheMapBySumId.get(sumId);
            beforeHandleSumInfo(sumData);
            handleSumInfo(sumData, deleteData, null, scaleMap);
            afterHandleSumInfo(sumData);
        }
    }

    /**
     * The default hooks do nothing, so a subclass overrides only the steps it needs.
     */
    protected void beforeHandleSumInfo(T sumData) {}

    protected void handleSumInfo(T sumData, PayScheCalcModel oldScheData, PayScheCalcModel newScheData,
                                 Map<Long, Integer> scaleMap) {}

    protected void afterHandleSumInfo(T sumData) {}

    protected void recalculateSumAmt(T sumData, Map<String, List<PayScheCalcModel>> batchPaySchCaclModels,
                                     Map<Long, Integer> scaleMap) {
    }
}
