/*
 * One page operation run by PayScheCalcBaseHandler.doScheFormOperate: the summary and the schedule
 * ids it works on (null: all rows), an optional narrowing of the rows, and the service call itself;
 * the operation name the constructors take is not needed. doOperate and filterScheData are
 * package-private because the handlers override them in anonymous classes without an access modifier.
 */
package kd.tmc.psd.business.service.paysche.controller;

import java.util.List;

import kd.tmc.psd.business.service.paysche.data.PayScheProcessResult;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.sum.SumScheData;

/**
 * 排程表单操作
 */
public abstract class PayScheFormOperate<T extends SumScheData, R> {

    final Long sumId;
    /** Not named scheIdList: in the handlers' anonymous subclasses it would hide their parameter of that name. */
    final List<Long> scheIds;

    public PayScheFormOperate() {
        this(null, null, null);
    }

    public PayScheFormOperate(String opName) {
        this();
    }

    public PayScheFormOperate(Long sumId, List<Long> scheIdList, String opName) {
        this.sumId = sumId;
        this.scheIds = scheIdList;
    }

    abstract PayScheProcessResult<R> doOperate(List<T> sumDataList, List<PayScheCalcModel> scheDataList);

    /**
     * Narrows the rows in place before doOperate; keeps them all by default.
     */
    void filterScheData(List<PayScheCalcModel> scheDataList) {
    }
}
