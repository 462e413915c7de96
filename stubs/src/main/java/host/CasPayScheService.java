// Stand-in for the cash module's payScheService: turns pushed schedule infos into cas_paybill records.
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.MatchStatusEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public final class CasPayScheService {

    private CasPayScheService() {
    }

    /**
     * One saved (status A) payment bill per PaySchePayInfo, with one `entry` row paying schedule plus
     * draft amount and the drafts of draftInfoMap. Reply: a SUCCESS PayRpcResult listing the created
     * bills, and an ERROR one for the infos without a settlement type.
     */
    public static String pushPayBill(String infosJson) {
        JSONArray infos = JSON.parseArray(infosJson);
        JSONArray successList = new JSONArray();
        List<Long> errIds = new ArrayList<>();
        List<String> errMsgs = new ArrayList<>();
        List<DynamicObject> bills = new ArrayList<>();
        for (int i = 0; i < infos.size(); i++) {
            JSONObject info = infos.getJSONObject(i);
            Long scheId = info.getLong("scheId");
            Long settleTypeId = EmptyUtil.isNoEmpty(info.getLong("settleTypeId")) ? info.getLong("settleTypeId")
                    : info.getLong("draftSettleTypeId");
            if (EmptyUtil.isEmpty(settleTypeId)) {
                errIds.add(scheId);
                errMsgs.add(String.format("Schedule bill %s has no settlement type.", scheId));
                continue;
            }
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
            long billId = DB.genGlobalLongId();
            bill.set("id", billId);
            bill.set("billno", CodeRuleHelper.generateNumber("cas_paybill", bill, "", ""));
            bill.set("billstatus", "A");
            // A new pay bill is not yet matched with a bank flow.
            bill.set("matchflag", MatchStatusEnum.UNSMARTMATCH.getValue());
            bill.set("settletype", settleTypeId);
            bill.set("sourcebillid", scheId);
            bill.set("sourcebilltype", "psd_schedulebill");
            DynamicObject entry = bill.getDynamicObjectCollection("entry").addNew();
            long entryId = DB.genGlobalLongId();
            entry.set("id", entryId);
            entry.set("e_payableamt", amount(info, "scheAmt").add(amount(info, "draftBillAmt")));
            JSONObject draftAmounts = info.getJSONObject("draftInfoMap");
            JSONObject draftLogIds = info.getJSONObject("draftIdLogIdMap");
            if (draftAmounts != null) {
                for (String draftId : draftAmounts.keySet()) {
                    bill.getDynamicObjectCollection("draftbill").addNew().set("fbasedataid", Long.valueOf(draftId));
                    DynamicObject draftRow = bill.getDynamicObjectCollection("cas_draftinfo").addNew();
                    draftRow.set("id", DB.genGlobalLongId());
                    draftRow.set("draftbillinfo", Long.valueOf(draftId));
                    draftRow.set("transamount", draftAmounts.getBigDecimal(draftId));
                    draftRow.set("draftbilllogid", draftLogIds == null ? null : draftLogIds.getLong(draftId));
                }
            }
            bills.add(bill);
            JSONObject success = new JSONObject();
            success.put("payScheId", scheId);
            success.put("payBillId", billId);
            success.put("payBillEntryId", entryId);
            successList.add(success);
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        JSONArray reply = new JSONArray();
        if (!successList.isEmpty()) {
            JSONObject result = new JSONObject();
            result.put("status", "SUCCESS");
            result.put("successList", successList);
            reply.add(result);
        }
        if (!errIds.isEmpty()) {
            JSONObject result = new JSONObject();
            result.put("status", "ERROR");
            result.put("errPayScheIdList", errIds);
            result.put("errMsg", String.join("\n", errMsgs));
            reply.add(result);
        }
        return reply.toJSONString();
    }

    private static BigDecimal amount(JSONObject info, String key) {
        BigDecimal value = info.getBigDecimal(key);
        return value == null ? BigDecimal.ZERO : value;
    }
}
