// Stand-in for the cash module's receiveBillSynUse service: marks cas_recbill records used by a schedule
// bill or batch (`isused`, `usesourcebill`, `usebatchnum`) or free again.
package host;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class CasReceiveBillSynUse {

    private CasReceiveBillSynUse() {
    }

    /** Each {isUsed, batchNum | usesourcebill, receiveBillId}: the user's other bills are freed, this one is marked used. */
    public static void lockReceiveBill(String json) {
        JSONArray uses = JSON.parseArray(json);
        for (int i = 0; i < uses.size(); i++) {
            JSONObject use = uses.getJSONObject(i);
            Long billId = use.getLong("receiveBillId");
            List<DynamicObject> changed = free(heldBy(use));
            changed.removeIf(held -> billId.equals(held.getPkValue()));
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "cas_recbill");
            bill.set("isused", use.getBooleanValue("isUsed"));
            bill.set("usesourcebill", use.getString("usesourcebill"));
            bill.set("usebatchnum", use.getString("batchNum"));
            changed.add(bill);
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /** Each {receiveBillId} frees that bill; without an id, the bills held by its usesourcebill or batchNum. */
    public static void releaseReceiveBill(String json) {
        JSONArray uses = JSON.parseArray(json);
        for (int i = 0; i < uses.size(); i++) {
            JSONObject use = uses.getJSONObject(i);
            DynamicObject[] bills = use.getLong("receiveBillId") != null
                    ? new DynamicObject[] { BusinessDataServiceHelper.loadSingle(use.getLong("receiveBillId"), "cas_recbill") }
                    : heldBy(use);
            SaveServiceHelper.save(free(bills).toArray(new DynamicObject[0]));
        }
    }

    private static DynamicObject[] heldBy(JSONObject use) {
        String source = use.getString("usesourcebill");
        QFilter filter = source != null ? new QFilter("usesourcebill", "=", source)
                : new QFilter("usebatchnum", "=", use.getString("batchNum"));
        return BusinessDataServiceHelper.load("cas_recbill", "id,isused,usesourcebill,usebatchnum",
                new QFilter[] { filter, new QFilter("isused", "=", true) });
    }

    private static List<DynamicObject> free(DynamicObject[] bills) {
        List<DynamicObject> freed = new ArrayList<>();
        for (DynamicObject bill : bills) {
            bill.set("isused", false);
            bill.set("usesourcebill", "");
            bill.set("usebatchnum", "");
            freed.add(bill);
        }
        return freed;
    }
}
