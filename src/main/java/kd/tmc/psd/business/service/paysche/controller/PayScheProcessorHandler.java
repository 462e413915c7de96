/*
 * Routes a payment-processor form's operations to the inherited payScheService and dataRepository,
 * and pushes results or error messages back to the view. The summary-schedule service is built
 * once in the constructor from the processor id and the view's org, period type and dimension
 * type. loadProcessor passes the loaded models to initData, and later methods read rows through
 * dataRepository by sum id. Combine, cancel, clean and draft-amount updates are each wrapped in an
 * anonymous PayScheFormOperate handed to doScheFormOperate, whose doOperate receives the sum and
 * schedule rows. updateTransferAmt also narrows those rows and reads transDraftAmounts, which
 * setTransDraftAmounts can replace.
 */
package kd.tmc.psd.business.service.paysche.controller;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.IPayScheProcessorView;
import kd.tmc.psd.business.service.paysche.ISumScheService;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessResult;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessorInfo;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheDraftInfo;
import kd.tmc.psd.business.service.paysche.data.sum.PayScheSumData;
import kd.tmc.psd.business.service.paysche.service.impl.SumScheService;
import kd.tmc.psd.business.service.paysche.sumsche.data.SumScheInfo;

/**
 *
 * 计划处理器操作处理
 *
 */
@SdkDeprecated
public class PayScheProcessorHandler extends PayScheCalcBaseHandler<PayScheSumData> {

    private final static Log logger = LogFactory.getLog(PayScheProcessorHandler.class);
    //处理器ID
    private Long processorId;
    //当前汇总计划处理配置
    private SumScheService sumScheService;
    //计划表单数据处理操作
    private IPayScheProcessorView<PayScheSumData> view;
    //草稿流水转让金额
    private Map<Long, BigDecimal> transDraftAmounts = new HashMap<>(4);

    /**
     * The view's page id goes to the base handler, and the org, period type and dimension type are
     * read from the view only here, so later changes on the view do not reach sumScheService.
     */
    public PayScheProcessorHandler(IPayScheProcessorView<PayScheSumData> view, Long processorId) {
        super(view.getPageId());
        this.view = view;
        this.processorId = processorId;
        this.sumScheService = new SumScheService(processorId,
                view.getOrgId(),
                view.getPeriodTypeId(),
                view.getDimType());
    }

    /**
     * These overrides give the base handler this class's view and summary service.
     */
    @Override
    protected IPayScheProcessorView<PayScheSumData> getView() {
        return this.view;
    }

    @Override
    protected ISumScheService<PayScheSumData> getSumScheService() {
        return this.sumScheService;
    }

    /**
     * Returns null when loading fails, after showing the errors, so callers tell failure from
     * success by null; on success it returns the dimension type of the summary service.
     */
    public String loadProcessor() {
        PayScheProcessResult<List<PayScheCalcModel>> result = this.payScheService.loadProcessor(processorId);
        if (!result.isSuccess()) {
            this.view.showErrorMessage(result.getErrMsgList());
            return null;
        }
        List<PayScheCalcModel> scheCalcModelList = result.getResult();
        this.initData(scheCalcModelList);
        return this.sumScheService.getDimType();
    }

    @Override
    public void loadScheDataList(Long sumId) {
        // The current sum id is stored in the repository before its rows are read and pushed to
        // the view.
        this.dataRepository.setCurrSumId(sumId);
        List<PayScheCalcModel> scheDataList = this.dataRepository.getScheDataList(sumId);
        this.view.updateScheDataList(scheDataList, true);
    }

    /**
     * 单据合并预处理
     */
    public List<PayScheCalcModel> preCombine(List<String> combinePropList) {
        // Only rows with no batch number and no entrust-pay id are offered to the service as
        // combine candidates; the method returns null after showing errors when filtering fails.
        List<PayScheCalcModel> allScheDataList = this.dataRepository.getAllScheDataList();
        //过滤已分批、保函已关联数据
        List<PayScheCalcModel> nonCombineData = allScheDataList.stream()
                .filter(o -> EmptyUtil.isEmpty(o.getBatchnum()))//过滤已分批数据
                .filter(p -> EmptyUtil.isEmpty(p.getEntrustPayId()))// 过滤保函已关联数据
                .collect(Collectors.toList());
        PayScheProcessResult<List<PayScheCalcModel>> preCombineResult = this.payScheService.filterCombineData(combinePropList, nonCombineData);
        if (preCombineResult.isSuccess()) {
            return preCombineResult.getResult();
        } else {
            this.view.showErrorMessage(preCombineResult.getErrMsgList());
            return null;
        }
    }

    /**
     * 检测拆分
     */
    public boolean checkSplit(Long sumId, Long scheId) {
        // Reads only the one requested row and checks the first element, so the repository must
        // return that row for the given sum.
        List<PayScheCalcModel> scheDataList = this.dataRepository.getScheDataList(sumId, Collections.singletonList(scheId));
        PayScheProcessResult<Boolean> result = this.payScheService.checkSplit(scheDataList.get(0));
        if (!result.isSuccess()) {
            this.view.showErrorMessage(result.getErrMsgList());
        }
        // The service's boolean is returned whether or not error messages were shown.
        return result.getResult();
    }

    /**
     * 合并操作检测
     *
     * @param isSubmit true:提交检测 false:保存检测
     */
    public boolean checkCombine(boolean isSubmit) {
        List<PayScheCalcModel> allCombineDataList = getAllCombineDataList();
        // With no combined rows the check passes without calling the service; otherwise the
        // service's messages are always handed to the view and its boolean decides.
        if (allCombineDataList.size() > 0) {
            PayScheProcessResult<Boolean> result = this.payScheService.checkCombine(allCombineDataList, isSubmit);
            this.getView().showErrorMessage(result.getErrMsgList());
            return result.getResult();
        }
        return true;
    }

    /**
     * 查询汇总数据，同时进行汇总数据的计算，以保证汇总的准确性
     */
    public PayScheSumData getSumScheData(Long sumId) {
        PayScheSumData sumInfo = this.dataRepository.getScheSumInfo(sumId);
        List<PayScheCalcModel> scheDataList = this.dataRepository.getScheDataList(sumId);
        //计算分析汇总数据是否准确，不准确则更新
        this.sumScheService.fixSumScheData(sumInfo, scheDataList);
        return sumInfo;
    }

    public Tuple<Boolean, String> manualCombine(Long sumId, final List<Long> scheIdList) {
        // The sum id, the selected schedule ids and a localized operation label go to the operate;
        // the service combines the rows doOperate receives, and its tuple is returned to the
        // caller.
        PayScheProcessResult<Tuple<Boolean, String>> result = this.doScheFormOperate(new PayScheFormOperate<PayScheSumData, Tuple<Boolean, String>>(sumId, scheIdList, ResManager.loadKDString("合并", "PayScheProcessorHandler_10", "tmc-psd-business", new Object[0])) {

            @Override
            PayScheProcessResult<Tuple<Boolean, String>> doOperate(List<PayScheSumData> sumDataList, List<PayScheCalcModel> scheDataList) {
                return payScheService.manualCombine(scheDataList, null);
            }
        });
        return result.getResult();
    }

    public void manualUniqueCombine(Long sumId, final List<Long> scheIdList) {
        // Works like manualCombine, but the service result is not returned.
        this.doScheFormOperate(new PayScheFormOperate<PayScheSumData, Void>(sumId, scheIdList, ResManager.loadKDString("统一合并项", "PayScheProcessorHandler_17", "tmc-psd-business", new Object[0])) {

            @Override
            PayScheProcessResult<Void> doOperate(List<PayScheSumData> sumDataList, List<PayScheCalcModel> scheDataList) {
                return payScheService.manualUniqueCombine(scheDataList, null);
            }
        });
    }

    public void cancelCombine(final List<Long> scheIdList) {
        // No sum or schedule ids are given to the operate; the selected ids go straight to the
        // service together with whatever rows doOperate receives.
        this.doScheFormOperate(new PayScheFormOperate<PayScheSumData, Void>(ResManager.loadKDString("取消合并", "PayScheProcessorHandler_18", "tmc-psd-business", new Object[0])) {

            @Override
            PayScheProcessResult<Void> doOperate(List<PayScheSumData> sumDataList, List<PayScheCalcModel> scheDataList) {
                return payScheService.cancelCombine(scheDataList, scheIdList);
            }
        });
    }

    public void cleanFiled(PayScheProcessorInfo payScheProcessorInfo) {
        // Neither ids nor a label are supplied; the service clears fields on the rows doOperate
        // receives, using the given processor info.
        this.doScheFormOperate(new PayScheFormOperate<PayScheSumData, Void>() {

            @Override
            PayScheProcessResult<Void> doOperate(List<PayScheSumData> sumDataList, List<PayScheCalcModel> scheDataList) {
                return payScheService.cleanField(scheDataList, payScheProcessorInfo);
            }
        });
    }


    /**
     * 更新草稿分配金额
     */
    public void updateTransferAmt(List<PayScheDraftInfo> payScheDraftInfos) {
        // Narrows the rows sent to the service to those named by the draft infos. An
        // archive-merged row also brings the master row of its batch. Example: infos for schedules
        // 11 and 12, where 12 is archive-merged in batch B whose master is 20, leave [11, 12, 20].
        // Order follows the infos, and a schedule named twice is added twice.
        doScheFormOperate(new PayScheFormOperate<PayScheSumData, Void>() {

            @Override
            void filterScheData(List<PayScheCalcModel> scheDataList) {
                super.filterScheData(scheDataList);
                List<PayScheCalcModel> waitUpdateCalcModels = new ArrayList<>(payScheDraftInfos.size());

                for (PayScheDraftInfo payScheDraftInfo : payScheDraftInfos) {
                    Long payScheId = payScheDraftInfo.getPayScheId();
                    // compareTo compares the Long values rather than references; a null payScheId
                    // or row id throws here.
                    Optional<PayScheCalcModel> firstScheModelOp = scheDataList.stream()
                            .filter(o -> payScheId.compareTo(o.getScheId()) == 0)
                            .findFirst();
                    if(firstScheModelOp.isPresent()) {
                        PayScheCalcModel calcModel = firstScheModelOp.get();
                        waitUpdateCalcModels.add(calcModel);
                        if(calcModel.isArchiveMerger()) {
                            // An archive-merged row must have a batch number, as equals is called
                            // on it.
                            Optional<PayScheCalcModel> masterScheModelOp = scheDataList.stream()
                                    .filter(o -> calcModel.getBatchnum().equals(o.getBatchnum()))
                                    .filter(o -> o.isMasterData())
                                    .findFirst();
                            if(masterScheModelOp.isPresent()) {
                                waitUpdateCalcModels.add(masterScheModelOp.get());
                            }
                        }
                    }
                }

                // The list is cleared and refilled in place because filterScheData returns nothing
                // and the caller keeps using this same list; if no info matched, it ends empty.
                scheDataList.clear();
                if(EmptyUtil.isNoEmpty(waitUpdateCalcModels)) {
                    scheDataList.addAll(waitUpdateCalcModels);
                }
            }

            @Override
            PayScheProcessResult<Void> doOperate(List<PayScheSumData> sumDataList, List<PayScheCalcModel> scheDataList) {
                // Uses whatever map transDraftAmounts holds at this moment, including one set by
                // setTransDraftAmounts.
                return payScheService.updateTransferAmt(payScheDraftInfos, scheDataList, transDraftAmounts);
            }
        });
    }

    public boolean isSumSche() {
        return this.sumScheService.isSumSche();
    }

    /**
     * The caller's dimType is used together with the stored dimension value of the given sum, not
     * the service's own dimension type.
     */
    public SumScheInfo getSumScheInfo(long sumId, String dimType) {
        PayScheSumData sumData = this.dataRepository.getScheSumInfo(sumId);
        return this.sumScheService.getSumScheInfo(dimType, sumData.getDimVal());
    }

    public void setTransDraftAmounts(Map<Long, BigDecimal> transDraftAmounts) {
        // Stores the caller's map itself, so later changes to it are seen by updateTransferAmt.
        this.transDraftAmounts = transDraftAmounts;
    }

}
