/*
 * Builds and maintains the summary cards of a scheduling page from its rows.
 */
package kd.tmc.psd.business.service.paysche;

import java.util.List;

import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.sum.SumScheData;

/**
 * 汇总排程服务
 */
public interface ISumScheService<T extends SumScheData> {

    /**
     * 加载汇总数据
     */
    List<T> loadSummaryData(List<PayScheCalcModel> scheDataList);

    /**
     * 重建汇总数据
     */
    List<T> rebuildSummaryData(List<PayScheCalcModel> scheDataList);

    /**
     * 按修改前、修改后和删除的排程数据更新汇总数据
     */
    void calculateSumInfo(List<T> sumDataList, List<PayScheCalcModel> oldDataList, List<PayScheCalcModel> newDataList,
                          List<PayScheCalcModel> deleteDataList);
}
