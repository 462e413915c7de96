/*
 * What the processor handler needs from the page that shows it. The page's form plug-in, outside
 * this module, implements it and hands itself to the handler.
 */
package kd.tmc.psd.business.service.paysche;

import java.util.List;

import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.sum.SumScheData;

/**
 * 排程处理单页面
 */
public interface IPayScheProcessorView<T extends SumScheData> {

    String getPageId();

    Long getOrgId();

    Long getPeriodTypeId();

    /**
     * 汇总维度，空表示不汇总
     */
    String getDimType();

    /**
     * Shows the messages; an empty list shows nothing.
     */
    void showErrorMessage(List<String> errMsgList);

    /**
     * 刷新排程数据
     *
     * @param reload true: replace the whole grid with the rows; false: update the given rows
     */
    void updateScheDataList(List<PayScheCalcModel> scheDataList, boolean reload);
}
