/*
 * Base of the scheduling page controllers. It keeps the page's rows and summary cards in a data
 * repository: initData stores the loaded rows (virtual merged rows included) and builds the
 * summaries through the subclass's summary service. Every read of the repository returns a fresh
 * list holding the same row objects, because the scheduling service prunes the lists it gets and
 * changes rows in place. doScheFormOperate runs one page operation on the rows of a summary (or all
 * rows), drops the rows the service asks to delete, applies the row changes to the summaries and
 * pushes errors and rows to the view.
 */
package kd.tmc.psd.business.service.paysche.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.IPayScheProcessorView;
import kd.tmc.psd.business.service.paysche.IPayScheService;
import kd.tmc.psd.business.service.paysche.ISumScheService;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessResult;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.sum.SumScheData;
import kd.tmc.psd.business.service.paysche.service.impl.PayScheServiceImpl;

/**
 * 排程计算处理基类
 */
public abstract class PayScheCalcBaseHandler<T extends SumScheData> {

    protected IPayScheService payScheService = new PayScheServiceImpl();
    protected DataRepository dataRepository = new DataRepository();

    /**
     * Must not call getView/getSumScheService: subclasses set them after this constructor. The page
     * id is not needed here.
     */
    public PayScheCalcBaseHandler(String pageId) {
    }

    protected abstract IPayScheProcessorView<T> getView();

    protected abstract ISumScheService<T> getSumScheService();

    public abstract void loadScheDataList(Long sumId);

    protected void initData(List<PayScheCalcModel> scheDataList) {
        dataRepository.scheDataList = new ArrayList<>(scheDataList);
        payScheService.initCombineData(scheDataList);
        dataRepository.sumDataList = getSumScheService().loadSummaryData(scheDataList);
    }

    /**
     * Rows that belong to a merge batch.
     */
    protected List<PayScheCalcModel> getAllCombineDataList() {
        return dataRepository.scheDataList.stream().filter(o -> EmptyUtil.isNotEmpty(o.getBatchnum()))
                .collect(Collectors.toList());
    }

    protected <R> PayScheProcessResult<R> doScheFormOperate(PayScheFormOperate<T, R> operate) {
        List<PayScheCalcModel> scheDataList;
        List<T> sumDataList;
        if (operate.sumId != null) {
            scheDataList = dataRepository.getScheDataList(operate.sumId, operate.scheIds);
            sumDataList = dataRepository.sumDataList.stream()
                    .filter(o -> operate.sumId.equals(o.getSummaryId())).collect(Collectors.toList());
        } else {
            scheDataList = dataRepository.getAllScheDataList();
            sumDataList = new ArrayList<>(dataRepository.sumDataList);
        }
        operate.filterScheData(scheDataList);
        List<PayScheCalcModel> oldDataList = scheDataList.stream().map(PayScheCalcModel::cloneBean)
                .collect(Collectors.toList());
        PayScheProcessResult<R> result = operate.doOperate(sumDataList, scheDataList);

        List<PayScheCalcModel> deleteDataList = result.getNeedDeleteDataList();
        dataRepository.scheDataList.removeAll(deleteDataList);
        scheDataList.removeAll(deleteDataList);
        getSumScheService().calculateSumInfo(sumDataList, oldDataList, scheDataList, deleteDataList);
        if (!result.isSuccess()) {
            getView().showErrorMessage(result.getErrMsgList());
        }
        // After a reload request or deletions the view gets the current summary's rows in full.
        if (result.isReload() || !deleteDataList.isEmpty()) {
            getView().updateScheDataList(dataRepository.getScheDataList(dataRepository.currSumId), true);
        } else {
            getView().updateScheDataList(scheDataList, false);
        }
        return result;
    }

    /**
     * 页面排程数据: the rows (real and virtual merged) and the summary cards of the page.
     */
    protected class DataRepository {

        private List<PayScheCalcModel> scheDataList = new ArrayList<>();
        private List<T> sumDataList = new ArrayList<>();
        private Long currSumId;

        public void setCurrSumId(Long currSumId) {
            this.currSumId = currSumId;
        }

        public List<PayScheCalcModel> getAllScheDataList() {
            return new ArrayList<>(scheDataList);
        }

        /**
         * Rows of the summary (all rows when sumId is null), with the virtual merged rows whose
         * members belong to it.
         */
        public List<PayScheCalcModel> getScheDataList(Long sumId) {
            if (sumId == null) {
                return getAllScheDataList();
            }
            return scheDataList.stream().filter(o -> isOfSum(o, sumId)).collect(Collectors.toList());
        }

        /**
         * The summary's rows with the given schedule ids (all of them when scheIds is null).
         */
        public List<PayScheCalcModel> getScheDataList(Long sumId, List<Long> scheIds) {
            return getScheDataList(sumId).stream().filter(o -> scheIds == null || scheIds.contains(o.getScheId()))
                    .collect(Collectors.toList());
        }

        public T getScheSumInfo(Long sumId) {
            return sumDataList.stream().filter(o -> Objects.equals(sumId, o.getSummaryId())).findFirst().orElse(null);
        }

        private boolean isOfSum(PayScheCalcModel scheData, Long sumId) {
            if (scheData.isArchiveMerger() && scheData.getMergeScheduleList() != null) {
                return scheData.getMergeScheduleList().stream().anyMatch(o -> sumId.equals(o.getSummaryId()));
            }
            return sumId.equals(scheData.getSummaryId());
        }
    }
}
