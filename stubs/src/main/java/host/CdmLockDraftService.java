// Stand-in for the draft module's LockDraftService: keeps draft lock amounts on the draft records
// (availableamount, locksourcebillid, locksourcebilltype) and one `cdm_draftlocklog` record per lock.
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public final class CdmLockDraftService {

    private static final String[] DRAFT_ENTITIES = { "cdm_draftbillf7", "cdm_payandrecdraft_f7", "cdm_receivablebill", "cdm_payablebill" };
    private static final String LOG = "cdm_draftlocklog";
    private static final String LOG_FIELDS = "draftid,sourcebillid,sourcebilltype,billtrade,amount,bizbillno";

    private CdmLockDraftService() {
    }

    public static String lockOrReleaseBill(String json) {
        return lockAndRelease(json);
    }

    public static String lockBillsByLog(String json) {
        return lockAndRelease(json);
    }

    public static String updateBillsByLog(String json) {
        return lockAndRelease(json);
    }

    /** Moves the source bill's locks (those of the sub-infos, or all when there are none) to the target bill. */
    public static String changeBillLockInfo(String json) {
        JSONArray infos = JSON.parseArray(json);
        JSONArray results = new JSONArray();
        for (int i = 0; i < infos.size(); i++) {
            JSONObject info = infos.getJSONObject(i);
            results.add(inOwnTransaction(info, result -> {
                List<DynamicObject> logs = new ArrayList<>();
                JSONArray subs = info.getJSONArray("lockSubInfoList");
                if (subs == null || subs.isEmpty()) {
                    logs.addAll(logsOf(info.getLong("sourceBillId"), null));
                } else {
                    for (int j = 0; j < subs.size(); j++) {
                        logs.addAll(logsOf(info.getLong("sourceBillId"), subs.getJSONObject(j)));
                    }
                }
                for (DynamicObject log : logs) {
                    log.set("sourcebillid", info.getLong("targetBillId"));
                    log.set("sourcebilltype", info.getString("targetBillType"));
                    for (DynamicObject draft : drafts(log.getLong("draftid"))) {
                        draft.set("locksourcebillid", String.valueOf(info.getLong("targetBillId")));
                        draft.set("locksourcebilltype", info.getString("targetBillType"));
                        SaveServiceHelper.save(new DynamicObject[] { draft });
                    }
                    result.getJSONObject("billIdLogIdMap").put(String.valueOf(log.getLong("draftid")), log.getPkValue());
                }
                SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
            }));
        }
        return results.toJSONString();
    }

    /**
     * Per info: first the releases (operateType delete: the log billLogId, or every lock of billId held by
     * the source bill), then the locks (billTradeStatus process: dealAmount for the source bill, under
     * billLogId when that log exists, else under a new log).
     */
    private static String lockAndRelease(String json) {
        JSONArray infos = JSON.parseArray(json);
        JSONArray results = new JSONArray();
        for (int i = 0; i < infos.size(); i++) {
            JSONObject info = infos.getJSONObject(i);
            results.add(inOwnTransaction(info, result -> {
                JSONArray subs = info.getJSONArray("lockSubInfoList");
                for (int j = 0; j < subs.size(); j++) {
                    JSONObject sub = subs.getJSONObject(j);
                    if ("delete".equals(sub.getString("operateType"))) {
                        for (DynamicObject log : logsOf(info.getLong("sourceBillId"), sub)) {
                            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(LOG), new Object[] { log.getPkValue() });
                            changeAvailable(log.getLong("draftid"), log.getBigDecimal("amount"), null);
                        }
                    }
                }
                for (int j = 0; j < subs.size(); j++) {
                    JSONObject sub = subs.getJSONObject(j);
                    if ("process".equals(sub.getString("billTradeStatus")) && !"delete".equals(sub.getString("operateType"))) {
                        Long logId = lock(info, sub);
                        result.getJSONObject("billIdLogIdMap").put(String.valueOf(sub.getLong("billId")), logId);
                    }
                }
            }));
        }
        return results.toJSONString();
    }

    private static Long lock(JSONObject info, JSONObject sub) {
        Long draftId = sub.getLong("billId");
        BigDecimal amount = sub.getBigDecimal("dealAmount") == null ? BigDecimal.ZERO : sub.getBigDecimal("dealAmount");
        DynamicObject log = EmptyUtil.isEmpty(sub.getLong("billLogId")) ? null
                : BusinessDataServiceHelper.loadSingle(sub.getLong("billLogId"), LOG);
        BigDecimal locked = BigDecimal.ZERO;
        if (log == null) {
            log = BusinessDataServiceHelper.newDynamicObject(LOG);
            log.set("id", DB.genGlobalLongId());
        } else {
            locked = log.getBigDecimal("amount");
        }
        changeAvailable(draftId, locked.subtract(amount), info);
        log.set("draftid", draftId);
        log.set("sourcebillid", info.getLong("sourceBillId"));
        log.set("sourcebilltype", info.getString("sourceBillType"));
        log.set("billtrade", sub.getString("billTrade"));
        log.set("amount", amount);
        log.set("bizbillno", info.getString("bizBillNo"));
        SaveServiceHelper.save(new DynamicObject[] { log });
        return (Long) log.getPkValue();
    }

    /**
     * Adds delta to the available amount of the draft in every draft entity holding it. A lock (holder
     * given) sets the lock source; a release that leaves no lock log of the draft clears it.
     */
    private static void changeAvailable(Long draftId, BigDecimal delta, JSONObject holder) {
        List<DynamicObject> drafts = drafts(draftId);
        if (drafts.isEmpty()) {
            throw new KDBizException(String.format("Draft %s does not exist.", draftId));
        }
        boolean stillLocked = holder != null || BusinessDataServiceHelper.load(LOG, LOG_FIELDS,
                new QFilter[] { new QFilter("draftid", "=", draftId) }).length > 0;
        for (DynamicObject draft : drafts) {
            BigDecimal available = draft.getBigDecimal("availableamount").add(delta);
            if (available.signum() < 0) {
                throw new KDBizException(String.format("Draft %s has only %s available.", draftId, draft.getBigDecimal("availableamount")));
            }
            draft.set("availableamount", available);
            if (holder != null) {
                draft.set("locksourcebillid", String.valueOf(holder.getLong("sourceBillId")));
                draft.set("locksourcebilltype", holder.getString("sourceBillType"));
            } else if (!stillLocked) {
                draft.set("locksourcebillid", "");
                draft.set("locksourcebilltype", "");
            }
        }
        SaveServiceHelper.save(drafts.toArray(new DynamicObject[0]));
    }

    private static List<DynamicObject> drafts(Long draftId) {
        List<DynamicObject> drafts = new ArrayList<>();
        for (String entity : DRAFT_ENTITIES) {
            for (DynamicObject draft : BusinessDataServiceHelper.load(entity, "id,availableamount,locksourcebillid,locksourcebilltype",
                    new QFilter[] { new QFilter("id", "=", draftId) })) {
                drafts.add(draft);
            }
        }
        return drafts;
    }

    /** The logs a sub-info names: its billLogId, else the locks of its billId (all when null) held by the source bill. */
    private static List<DynamicObject> logsOf(Long sourceBillId, JSONObject sub) {
        List<QFilter> filters = new ArrayList<>();
        if (sub != null && EmptyUtil.isNoEmpty(sub.getLong("billLogId"))) {
            filters.add(new QFilter("id", "=", sub.getLong("billLogId")));
        } else {
            filters.add(new QFilter("sourcebillid", "=", sourceBillId));
            if (sub != null) {
                filters.add(new QFilter("draftid", "=", sub.getLong("billId")));
            }
        }
        List<DynamicObject> logs = new ArrayList<>();
        for (DynamicObject log : BusinessDataServiceHelper.load(LOG, LOG_FIELDS, filters.toArray(new QFilter[0]))) {
            logs.add(log);
        }
        return logs;
    }

    private interface Work {
        void run(JSONObject result);
    }

    /** LockResult of one info; its work runs in its own transaction, rolled back on failure. */
    private static JSONObject inOwnTransaction(JSONObject info, Work work) {
        JSONObject result = new JSONObject();
        result.put("sourceBillId", info.getLong("sourceBillId"));
        result.put("billIdLogIdMap", new JSONObject());
        try (TXHandle tx = TX.requiresNew("cdmdraftlock")) {
            try {
                work.run(result);
                result.put("success", true);
            } catch (KDBizException e) {
                tx.markRollback();
                result.put("success", false);
                result.put("errMsg", e.getMessage());
                result.put("billIdLogIdMap", new JSONObject());
            }
        }
        return result;
    }
}
