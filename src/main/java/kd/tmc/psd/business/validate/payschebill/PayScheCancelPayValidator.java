/*
 * When payment schedule bills are withdrawn, this checks that each bill is in the paying state.
 * Each entry of type paybill must also point to an existing cas_paybill whose priority is not
 * defer and whose match flag is either unmatched or no-need-match. All referenced pay bill ids
 * from every entity are loaded in one query into a map keyed by id, and the per-entry checks then
 * look up that map. At the end, the withdraw action is logged for every bill number processed,
 * whether or not errors were added.
 */
package kd.tmc.psd.business.validate.payschebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.MatchStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.helper.PayScheduleLog;
import kd.tmc.psd.common.enums.PriorityEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;

public class PayScheCancelPayValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // A new list is used instead of extending the parent selector, so only the fields that
        // validate reads are requested here.
        List<String> selectors = new ArrayList<>(5);
        selectors.add("billno");
        selectors.add("schedulstatus");
        selectors.add("entrys");
        selectors.add("entrys.e_billtype");
        selectors.add("entrys.e_payid");
        return selectors;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Starts empty so that, when no entry is a paybill, lookups return null rather than
        // failing on a null map.
        Map<Long, DynamicObject> payBillMap = new HashMap<>(16);
        List<DynamicObject> paySchBills = Arrays.stream(dataEntity).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // Entities whose entry collection is null are skipped, and the set removes pay ids shared
        // by several entries or bills.
        Set<Long> payBillIds = paySchBills.stream()
                .filter(paySchBill -> null != paySchBill.getDynamicObjectCollection("entrys"))
                .flatMap(paySchBill ->
                        paySchBill.getDynamicObjectCollection("entrys").stream()
                                .filter(entry -> "paybill".equals(entry.getString("e_billtype")))
                                .map(entry -> entry.getLong("e_payid")))
                .collect(Collectors.toSet());

        // The query runs only when there is at least one id, which avoids an in-filter with an
        // empty set.
        if (!EmptyUtil.isEmpty(payBillIds)) {
            QFilter qFilter = new QFilter("id", "in", payBillIds);
            DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill", "id,priority,matchflag", qFilter.toArray());
            // Ids come back from a query on the primary key, so each key occurs once and toMap
            // does not hit duplicate keys.
            payBillMap = payBills.stream().collect(Collectors.toMap(payBill -> payBill.getLong("id"), Function.identity()));
        }

        List<String> billNos = new ArrayList<>(dataEntity.length);
        for (ExtendedDataEntity data : dataEntity) {

            DynamicObject payScheBill = data.getDataEntity();
            String scheStatus = payScheBill.getString("schedulstatus");
            // 记录操作的排程单号
            billNos.add(payScheBill.getString("billno"));
            // 判断单据状态是否为付款中
            if (!scheStatus.equals(ScheStatusEnum.PAYING.getValue())) {
                // The wrong-status error does not stop the loop; entry checks still run, so one
                // bill can gather several messages.
                this.addErrorMessage(data,
                        ResManager.loadKDString("付款中单据才允许撤回",
                                "PayScheCancelPayValidator_0", "tmc-psd-business", new Object[0]));
            }
            DynamicObjectCollection entrys = payScheBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entrys) {
                String type = entry.getString("e_billtype");
                if ("paybill".equals(type)) {
                    Long payId = entry.getLong("e_payid");
                    DynamicObject payBillObj = payBillMap.get(payId);
                    // A pay id with no matching row is reported and skipped, because the checks
                    // that follow need the loaded row.
                    if (payBillObj == null) {
                        this.addErrorMessage(data,
                                ResManager.loadKDString("付款单不存在。",
                                        "PayScheCancelPayValidator_4", "tmc-psd-business", new Object[0]));
                        continue;
                    }
                    //判断付款单的优先级其不能为暂缓，
                    if (PriorityEnum.DEFER.getValue().equals(payBillObj.getString("priority"))) {
                        this.addErrorMessage(data,
                                ResManager.loadKDString("暂缓付款单据不允许撤回。",
                                        "PayScheCancelPayValidator_1", "tmc-psd-business", new Object[0]));
                    }
                    //判断付款单的匹配状态，其不能匹配了流水
                    String matchFlag = payBillObj.getString("matchflag");
                    // Any match flag other than the two allowed values counts as matched to a bank
                    // statement, and withdrawal is refused.
                    if (!MatchStatusEnum.UNSMARTMATCH.getValue().equals(matchFlag) && !MatchStatusEnum.NONEEDMATCH.getValue().equals(matchFlag)) {
                        this.addErrorMessage(data,
                                ResManager.loadKDString("付款单已匹配流水。",
                                        "PayScheCancelPayValidator_3", "tmc-psd-business", new Object[0]));
                    }
                }
            }
        }
        // Logging happens on every call, after all checks, and records all bill numbers in order.
        PayScheduleLog.getInstance().logPaySchedule(billNos,
                ResManager.loadKDString("撤回",
                        "PayScheCancelPayValidator_2", "tmc-psd-business", new Object[0]));
    }
}
