/*
 * Blocks deletion of payment schedule bills unless each one is still unscheduled, has no
 * date-change record, was not produced from a prescheduleid and was not produced from an
 * entrustpayid. While checking, it collects the pay-bill ids from entry rows typed "schebill". It
 * then runs the cas_paybill delete operation on those ids with onlyvalidate set, so any pay-bill
 * error is reported on the schedule bill that referenced that pay bill. getSelector lists the
 * fields these checks and the entry rows need, on top of what the base validator selects.
 */
package kd.tmc.psd.business.validate.payschebill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.common.enums.ScheStatusEnum;

/**
 * 付款排程单，删除校验
 */
public class PayScheDelValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Starts from the base selector and appends the fields read here, including the entrys
        // collection with its e_billtype and e_payid columns; a field left out would not be loaded
        // on the data entity.
        List<String> selector = super.getSelector();
        selector.add("schedulstatus");
        selector.add("scheduleeditnum");
        selector.add("expectdate");
        selector.add("currency");
        selector.add("fundflowitem");
        selector.add("amount");
        selector.add("settletype");
        selector.add("acctbank");
        selector.add("paymentchannel");
        selector.add("draftamt");
        selector.add("draftpaymethod");
        selector.add("draftsettletype");
        selector.add("draftno");
        selector.add("applyamt");
        selector.add("balanceamt");
        selector.add("payid");
        selector.add("payentryid");
        selector.add("sourcebillid");
        selector.add("sourcebilltype");
        selector.add("sourcebillentryid");
        selector.add("acctbanktype");
        selector.add("scheduletotalamt");
        selector.add("paymentno");
        selector.add("draftpaystatus");
        selector.add("paybillstatus");
        selector.add("nopayamt");
        selector.add("batchnum");
        selector.add("entrys");
        selector.add("e_payid");
        selector.add("e_payentryid");
        selector.add("e_billtype");
        selector.add("paycurrency");
        selector.add("draftpaychannel");
        selector.add("exchangerate");
        selector.add("exratetable");
        selector.add("draftno");
        selector.add("waitpayamt");
        selector.add("transferpost");
        selector.add("issplit");
        selector.add("isexistchangedate");
        selector.add("splitno");
        selector.add("prescheduleid");
        selector.add("paymenttype");
        selector.add("sourcebilltype");
        selector.add("entrustpayid");
        return selector;

    }

    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        // Both collections are filled across all bills first, so the pay-bill check runs once for
        // the whole batch rather than once per bill.
        Set<Long> payBillIds = new HashSet<>(16);
        // Maps each pay-bill id to the schedule bill that referenced it; if two bills reference
        // the same id, the later one in the array overwrites the earlier and receives any error
        // for it.
        Map<Long, ExtendedDataEntity> payBillIdEntity = new HashMap<>(16);
        // 基础数据状态校验
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject payScheBill = dataEntity.getDataEntity();
            String schedulStatus = payScheBill.getString("schedulstatus");
            // 已排程的数据不允许删除。
            if (!ScheStatusEnum.NOSCHEDULE.getValue().equals(schedulStatus)) {
                // The checks do not stop at the first failure, so one bill can collect several
                // messages in a single pass.
                addErrorMessage(dataEntity, ResManager.loadKDString("只有未排程的数据才允许删除操作。", "PayScheDelValidator_0", "tmc-psd-business",  new Object[0]));
            }
            // 存在改期记录的付款排程单，不允许删除。
            boolean isChangeDate = payScheBill.getBoolean("isexistchangedate");
            if (isChangeDate) {
                addErrorMessage(dataEntity, ResManager.loadKDString("该付款排程单存在改期记录，不允许删除。", "PayScheDelValidator_1", "tmc-psd-business",  new Object[0]));
            }
            // 付款排程单-转期生成的单据，不允许删除
            if(EmptyUtil.isNoEmpty(payScheBill.getLong("prescheduleid"))){
                addErrorMessage(dataEntity, ResManager.loadKDString("该付款排程单为转期生成的单据，不允许删除。", "PayScheDelValidator_2", "tmc-psd-business",  new Object[0]));
            }
            // 付款排程单-由委托付款生成的单据，不允许拆分或取消合并或删除
            if(EmptyUtil.isNoEmpty(payScheBill.getLong("entrustpayid"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("付款排程单：%s由委托付款生成，不允许拆分或取消合并或删除。", "PayScheDelValidator_4", "tmc-psd-business",  new Object[]{payScheBill.getString("billno")}));
            }
            DynamicObjectCollection entryList = payScheBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entryList) {
                String type = entry.getString("e_billtype");
                long payId = entry.getLong("e_payid");
                // Only rows whose e_billtype is "schebill" contribute their e_payid; other row
                // types are never passed to the pay-bill check.
                if ("schebill".equals(type)) {
                    payBillIds.add(payId);
                    payBillIdEntity.put(payId, dataEntity);
                }
            }
        }
        // Runs after the loop so all ids go in one call; the status messages above and any
        // pay-bill errors are reported side by side.
        fireCheck(payBillIds, payBillIdEntity, "delete");
    }

    private void fireCheck(Set<Long> payBillIds, Map<Long, ExtendedDataEntity> payBillIdEntity, String operation) {
        OperateOption option = OperateOption.create();
        // The operation is run with onlyvalidate set to "true", and only its error list is used
        // here.
        option.setVariableValue("onlyvalidate", "true");
        OperationResult executeOperate = OperationServiceHelper.executeOperate(operation, "cas_paybill", payBillIds.toArray(new Long[0]), option);
        // A successful result adds nothing; otherwise every error is mapped back to a schedule
        // bill by its primary key.
        if (executeOperate.isSuccess()) {
            return;
        }
        List<OperateErrorInfo> errorInfo = executeOperate.getAllErrorInfo();
        for (OperateErrorInfo error : errorInfo) {
            // The error's primary key is cast to Long, matching the Long ids sent in, and looked
            // up to find which schedule bill gets the message.
            Long payBillId = (Long) error.getPkValue();
            ExtendedDataEntity extendedDataEntity = payBillIdEntity.get(payBillId);
            addErrorMessage(extendedDataEntity, error.getMessage());
        }
    }

}
