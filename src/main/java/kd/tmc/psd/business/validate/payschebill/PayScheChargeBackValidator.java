/*
 * This validates the charge-back of payment schedule bills. For each bill, the company's
 * chargebackset parameter gives the operation to run on the bill's source pay bills, and it
 * defaults to chargeback when unset. All selected bills must share one setting, and each must be
 * unscheduled or scheduled. Entries of type schebill supply pay bill ids, which are grouped by
 * operation. fireCheck then runs each operation once on cas_paybill in validate-only mode and
 * copies every error back to the schedule bill that owns the pay id. A non-empty
 * key_isskipvalidate option skips all of this.
 */
package kd.tmc.psd.business.validate.payschebill;

import java.util.ArrayList;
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
import kd.tmc.psd.business.service.paysche.helper.PayScheduleLog;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.helper.PsdParameterHelper;

public class PayScheChargeBackValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Extends the parent selector with status, date, number and source type; the company and
        // entrys read later are not added here.
        List<String> selector = super.getSelector();
        selector.add("schedulstatus");
        selector.add("expectpaydate");
        selector.add("billno");
        selector.add("sourcebilltype");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Any non-empty value disables every check, and the log as well, because the method
        // returns before both.
        String isSkipvalidate = this.getOption().getVariables().getOrDefault("key_isskipvalidate", "");
        if (EmptyUtil.isNoEmpty(isSkipvalidate)) {
            return;
        }
        // The set holds distinct settings across all entities. Once a second value appears, that
        // entity and every later one gets the error. For example, settings chargeback, delete,
        // chargeback give no error for the first bill and errors for the second and third.
        Set<String> collScheTypes = new HashSet<>(2);//配置返回结果集 -- 用于存储同时存在两（返回类型<删除和退单>）不被允许
        List<String> billNos = new ArrayList<>(dataEntity.length);
        //按操作存储需要校验的付款单id
        Map<String, Set<Long>> operatePayBillIds = new HashMap<>(16);
        //存储付款单id与对应的排程单数据
        Map<Long, ExtendedDataEntity> payBillIdEntity = new HashMap<>(16);
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject payScheBill = data.getDataEntity();
            // 记录操作的排程单号
            billNos.add(payScheBill.getString("billno"));
            // The parameter is read per company, so bills from different companies may resolve to
            // different operations.
            Long companyId = payScheBill.getDynamicObject("company").getLong("id");
            //获取配置返回值
            String chargeBackSet = PsdParameterHelper.getAppStringParameter(companyId, "chargebackset");
            //未配置时默认退单
            if (EmptyUtil.isEmpty(chargeBackSet)){
                // An empty parameter counts as chargeback, so a company without the setting
                // conflicts with one set to delete.
                chargeBackSet = "chargeback";
            }
            //存储到集合中
            collScheTypes.add(chargeBackSet);
            //验证是否存在两种结果集
            if (collScheTypes.size() > 1){
                this.addErrorMessage(data,
                        ResManager.loadKDString("当前所选排程单的“排程单退单设置”不允许同时存在退单和删除两种配置。",
                                "PayScheChargeBackValidator_2", "tmc-psd-business", new Object[0]));
            }
            //校验单据状态为 未排程 和 已排程 才允许退单
            String schedulStatus = payScheBill.getString("schedulstatus");
            // Any status other than unscheduled or scheduled is refused, but the entries are still
            // collected and checked below.
            if (!ScheStatusEnum.NOSCHEDULE.getValue().equals(schedulStatus) && !ScheStatusEnum.YETSCHEDULE.getValue().equals(schedulStatus)){
                this.addErrorMessage(data,
                        ResManager.loadKDString("只有未排程和已排程状态下，才能退单。",
                                "PayScheChargeBackValidator_0", "tmc-psd-business", new Object[0]));
            }
            //获取该操作对应的付款单id集合
            Set<Long> payBillIds = operatePayBillIds.get(chargeBackSet);
            // A set is created the first time each operation value is seen and is shared by all
            // later bills with the same setting.
            if (payBillIds == null){
                payBillIds = new HashSet<>(16);
                operatePayBillIds.put(chargeBackSet,payBillIds);
            }
            DynamicObjectCollection entryList = payScheBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entryList){
                String type = entry.getString("e_billtype");
                long payId = entry.getLong("e_payid");
                // Only schebill entries are passed to the pay-bill operation. If two schedule
                // bills hold the same pay id, the later one overwrites the map entry and receives
                // that pay bill's errors.
                if ("schebill".equals(type)){
                    payBillIds.add(payId);
                    payBillIdEntity.put(payId,data);
                }
            }
        }
        //统一对付款单执行校验操作
        fireCheck(operatePayBillIds,payBillIdEntity);
        PayScheduleLog.getInstance().logPaySchedule(billNos,
                ResManager.loadKDString("退单",
                        "PayScheChargeBackValidator_3", "tmc-psd-business", new Object[0]));
    }

    /**
     * The map keys are the parameter values, which are used directly as operation keys on
     * cas_paybill. Each key runs one batch call.
     */
    private void fireCheck(Map<String, Set<Long>> operatePayBillIds, Map<Long, ExtendedDataEntity> payBillIdEntity) {
        for (Map.Entry<String, Set<Long>> operatePayBill : operatePayBillIds.entrySet()){
            String operation = operatePayBill.getKey();
            Set<Long> payBillIds = operatePayBill.getValue();
            //这里还是通过通用的操作执行触发
            OperateOption option = OperateOption.create();
            //将其设置成仅校验
            option.setVariableValue("onlyvalidate","true");
            // The pay bill ids are passed as an array, and the onlyvalidate option is set just
            // above.
            OperationResult executeOperate = OperationServiceHelper.executeOperate(operation, "cas_paybill", payBillIds.toArray(new Long[0]), option);
            //如果操作不成功，则取出所有错误信息，依次设置到对应的排程单上
            if (executeOperate.isSuccess()){
                continue;
            }
            List<OperateErrorInfo> errorInfo = executeOperate.getAllErrorInfo();
            for (OperateErrorInfo error : errorInfo) {
                // Each error's primary key is cast to Long to find the schedule bill that
                // contributed that pay id in validate.
                Long payBillId = (Long)error.getPkValue();
                ExtendedDataEntity extendedDataEntity = payBillIdEntity.get(payBillId);
                this.addErrorMessage(extendedDataEntity, error.getMessage());
            }
        }
    }
}
