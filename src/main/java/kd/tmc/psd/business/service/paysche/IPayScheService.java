package kd.tmc.psd.business.service.paysche;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.tmc.psd.business.bean.PayScheParam;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessResult;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessorInfo;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheDraftInfo;
import kd.tmc.psd.business.service.paysche.sumsche.data.SumScheInfo;

/**
 * 付款排程业务接口
 */
public interface IPayScheService {

    /**
     * 创建
     *
     * @param orgId        组织ID
     * @param bankAcctId   银行账户ID
     * @param payScheIdSet 付款计划ID
     * @return 结果
     */
    PayScheProcessResult<Long> createNewProcessor(Long orgId, Long bankAcctId,
                                                  List<Long> payScheIdSet);

    /**
     * 创建
     *
     * @param orgId        组织ID
     * @param payScheIdSet 付款计划ID
     * @param beginDate    开始日期
     * @param endDate      结束日期
     * @return 结果
     */
    PayScheProcessResult<Long> createNewProcessor(Long orgId,
                                                  Date beginDate, Date endDate,
                                                  List<Long> payScheIdSet);

    /**
     * 创建
     *
     * @param payScheIdSet 付款计划ID
     * @return 结果
     */
    PayScheProcessResult<Long> createNewProcessor(List<Long> payScheIdSet);

    /**
     * 批量导入付款排程，完成拆单和自动执行
     *
     * @param payScheIdSet 付款计划ID
     * @param beginDate    开始日期
     * @param endDate      结束日期
     * @return 结果
     */
    PayScheProcessResult<Long> createNewProcessorByAfresh(List<Long> payScheIdSet,
                                                          Date beginDate, Date endDate);

    /**
     * 按开始结束日期创建
     *
     * @param paySchIdList 付款计划ID
     * @return 结果
     */
    PayScheProcessResult<Long> createNewProcessorByStartEndDate(List<Long> paySchIdList);

    /**
     * 根据付款排程单ID加载付款排程
     *
     * @param processorId 付款排程单ID
     * @return 付款排程
     */
    PayScheProcessResult<List<PayScheCalcModel>> loadProcessor(Long processorId);

    /**
     * 自动排程
     *
     * @param schedulingstrategy 排程策略
     * @param scheDataList       含有附加信息的排程
     * @param pageId             页面ID
     * @return 自动排程的结果
     */
    PayScheProcessResult<Void> autoSchedule(Long schedulingstrategy,
                                            List<PayScheCalcModel> scheDataList, String pageId);

    /**
     * 自动排程
     *
     * @param schedulingstrategy 排程策略
     * @param scheDataList       含有附加信息的排程
     * @param pageId             页面ID
     * @return 自动排程的结果
     */
    PayScheProcessResult<Void> autoSchedule(Long schedulingstrategy,
                                            List<PayScheCalcModel> scheDataList, String pageId, boolean isOneKeySche);
    /**
     * 一键排程
     *
     * @param param 一键排程参数
     * @return void
     */
    PayScheProcessResult<Void> autoScheduleByOneKey(PayScheParam param);

    /**
     * 批量汇总排程
     *
     * @param schedulingstrategy 排程策略
     * @param scheDataList       含有附加信息的排程单
     * @param sumScheInfo        汇总排程参数
     * @param pageId             页面ID
     * @return 排程结果
     */
    PayScheProcessResult<Void> sumSchedule(Long schedulingstrategy,
                                           List<PayScheCalcModel> scheDataList, SumScheInfo sumScheInfo, String pageId);

    /**
     * 自动补充汇票及保证金数据
     *
     * @param processorId           付款排程单ID
     * @param schedulingstrategy    排程单ID
     * @param paySchedulingList     含有附加信息的付款排程单
     * @param pageId                页面ID
     * @return 自动补充结果
     */
    PayScheProcessResult<Void> autoFillPayInfo(Long processorId,
                                               Long schedulingstrategy, List<PayScheCalcModel> paySchedulingList, String pageId);

    /**
     * 自动填充银行账户
     *
     * @param processorId 付款排程单ID
     * @param bankAcctId  银行账户ID
     * @param dataList    付款排程数据集合
     * @param pageId      页面ID
     * @return 自动填充结果
     */
    PayScheProcessResult<Void> autoFillTradeBillInfo(Long processorId, Long bankAcctId,
                                                     List<PayScheCalcModel> dataList, String pageId);

    /**
     * 批量拒绝付款
     *
     * @param scheDataList 含有附加信息的排程列表
     * @return 拒绝付款结果
     */
    PayScheProcessResult<Void> refusePay(List<PayScheCalcModel> scheDataList);

    /**
     * 批量取消拒绝付款
     *
     * @param scheDataList 包含排程附加信息的排程数据列表
     * @return 取消拒绝付款的结果
     */
    PayScheProcessResult<Void> cancelRefusePay(List<PayScheCalcModel> scheDataList);

    /**
     * 批量转到下期
     *
     * @param scheDataList 包含排程附加信息的排程数据列表
     * @return 转到下期的结果
     */
    PayScheProcessResult<Void> transToNextPeriod(List<PayScheCalcModel> scheDataList);

    /**
     * 批量取消转到下期
     *
     * @param scheDataList 包含排程附加信息的排程数据列表
     * @return 取消转到下期的结果
     */
    PayScheProcessResult<Void> cancelTrans(List<PayScheCalcModel> scheDataList);

    /**
     * 批量更新数据
     *
     * @param scheDataList  包含排程附加信息的修改后的排程数据列表
     * @param targetDataList 包含排程附加信息的原始排程数据列表
     * @param fieldKey      更新字段
     * @return 更新结果
     */
    PayScheProcessResult<List<Long>> updateScheData(List<PayScheCalcModel> scheDataList,
                                                    List<PayScheCalcModel> targetDataList, PayScheProcessorInfo info, String fieldKey, BigDecimal newValue);

    /**
     * 批量更新
     *
     * @param taskEntryId 任务ID
     */
    PayScheProcessResult<List<Long>> batchUpdateScheData(List<PayScheCalcModel> scheDataList,
                                                         List<PayScheCalcModel> targetDataList, PayScheProcessorInfo info, String fieldKey, BigDecimal newValue, String taskEntryId);

    /**
     * 初始化合并
     *
     * @param scheDataList 包含排程附加信息的排程数据列表
     * @return 已初始化的数据列表
     */
    PayScheProcessResult<Void> initCombineData(List<PayScheCalcModel> scheDataList);

    /**
     * 统一拆单
     *
     * @param fieldKeys    字段值
     * @param scheDataList 拆单
     * @return 拆单后的列表
     */
    PayScheProcessResult<List<PayScheCalcModel>> filterCombineData(List<String> fieldKeys,
                                                                   List<PayScheCalcModel> scheDataList);


    /**
     * 自动合并账单
     *
     * @param scheDataList 拆单后的分组
     * @return 合并结果
     */
    PayScheProcessResult<Void> autoCombine(List<PayScheCalcModel> scheDataList);

    /**
     * 校验排程是否可以合并
     *
     * @param scheDataList 待校验的数据
     * @param checkAll     是否一起校验
     * @return 校验结果
     */
    PayScheProcessResult<Boolean> checkCombine(List<PayScheCalcModel> scheDataList, boolean checkAll);


    /**
     * 手动合并账单
     *
     * @param scheDataList 拆单后的分组
     * @return 合并结果
     */
    PayScheProcessResult<Tuple<Boolean, String>> manualCombine(List<PayScheCalcModel> scheDataList, String confirmCombine);

    /**
     * 手动唯一合并账单
     *
     * @param scheDataList 拆单后的分组
     * @return 合并结果
     */
    PayScheProcessResult<Void> manualUniqueCombine(List<PayScheCalcModel> scheDataList, String totalAmtCombine);

    /**
     * 用户确认后进行合并
     * @param scheData 合并的目标元素
     * @param selectedGroupedSchedulingDataList 被合并的多个对象
     * @param fullCombine 是否完全合并
     */
    PayScheProcessResult<Void> uniqueCombine(PayScheCalcModel scheData,
                                             List<PayScheCalcModel> selectedGroupedSchedulingDataList,String fullCombine);

    /**
     * 取消合并账单
     *
     * @param scheDataList 拆单后的分组
     * @param removeDataIds 被移除的高级单据
     * @return 合并结果
     */
    PayScheProcessResult<Void> cancelCombine(List<PayScheCalcModel> scheDataList, List<Long> removeDataIds);

    /**
     * 清除合并计算参数
     *
     * @param selectedGroupedSchedulingDataList 选中的分组
     * @param info                              排程单
     * @return 执行结果
     */
    PayScheProcessResult<Void> cleanField(List<PayScheCalcModel> selectedGroupedSchedulingDataList,PayScheProcessorInfo info);

    /**
     * 移除分组
     * @param selectedGroupedSchedulingDataList 选中的分组
     * @param removeDataIds 被移除的高级单据
     * @return 执行结果
     */
    PayScheProcessResult<Void> removeCombine(List<PayScheCalcModel> selectedGroupedSchedulingDataList, List<Long> removeDataIds);

    /**
     * 创建新拆单排程的时候，将对象处理成新的对象
     *
     * @param scheData 原对象
     * @return 处理结果
     */
    PayScheProcessResult<PayScheCalcModel> createSplitOriginData(PayScheCalcModel scheData);

    /**
     * 校验当前排程是否可拆单
     *
     * @param scheData 转入排程数据
     * @return 校验结果
     */
    PayScheProcessResult<Boolean> checkSplit(PayScheCalcModel scheData);

    /**
     * 拆单
     *
     * @param scheData 当前排程
     * @return 处理结果
     */
    PayScheProcessResult<PayScheCalcModel> split(PayScheCalcModel scheData, BigDecimal splitValue);

    /**
     * 当拆出排程后处理原排程逻辑
     *
     * @param scheData 当前排程
     * @return 处理结果
     */
    PayScheProcessResult<PayScheCalcModel> split(PayScheCalcModel scheData);

    /**
     * 冻结
     *
     * @param scheDataList 排程
     * @param value        冻结原因
     * @return 处理结果
     */
    PayScheProcessResult<Void> freeze(List<PayScheCalcModel> scheDataList, String value);

    /**
     * 解冻
     *
     * @param scheDataList 排程
     * @return 处理结果
     */
    PayScheProcessResult<Void> thaw(List<PayScheCalcModel> scheDataList);

    /**
     * 迁移汇票金额
     *
     * @param draftInfoList  汇票信息
     * @param scheDataList   当前排程
     * @param transferAmtMap 迁移金额
     * @return 处理结果
     */
    PayScheProcessResult<Void> updateTransferAmt(List<PayScheDraftInfo> draftInfoList,
                                                 List<PayScheCalcModel> scheDataList, Map<Long, BigDecimal> transferAmtMap);
}
