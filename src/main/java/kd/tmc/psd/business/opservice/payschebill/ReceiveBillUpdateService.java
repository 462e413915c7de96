/*
 * Marks receiving bills as used or releases them for the processed bills' entries that are flagged
 * e_isbilldibs. Each flagged entry becomes a JSON record with isUsed set, keyed by its batch
 * number or, without one, by its schedule id. Entries with a linked e_dibsbalance receiving bill
 * go to a lock list with that bill's id; the others go to a release list with a null id. Each
 * non-empty list is passed to PayScheHelper in one call.
 */
package kd.tmc.psd.business.opservice.payschebill;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;

/**
 * 收款单的锁定释放状态更新
 * */
public class ReceiveBillUpdateService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(ReceiveBillUpdateService.class);

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<JSONObject> lockObjectList = new ArrayList<>(dataEntities.length);
        List<JSONObject> releaseObjectList = new ArrayList<>(dataEntities.length);
        for (DynamicObject data : dataEntities) {
            DynamicObjectCollection entries = (DynamicObjectCollection)data.get("entryentity");
            for (DynamicObject entry : entries) {
                Boolean isBillDibs = entry.getBoolean("e_isbilldibs");
                if (!isBillDibs) continue;
                DynamicObject receiveBill = (DynamicObject) entry.get("e_dibsbalance");
                //有批次号按批次号记录，否则按排程单id记录
                Long schId = entry.getLong("e_id");
                String batchNum = entry.getString("e_batchnum");
                JSONObject record = new JSONObject();
                record.put("isUsed",true);
                // A record carries only one key: batchNum when the entry has a batch number,
                // otherwise usesourcebill holding the schedule id as a string.
                if (StringUtils.isNotEmpty(batchNum)) {
                    record.put("batchNum",batchNum);
                }
                else  {
                    record.put("usesourcebill", String.valueOf(schId));
                }
                // An entry with no linked receiving bill is released, not locked; the continue
                // keeps it out of the lock list.
                if (EmptyUtil.isEmpty(receiveBill)) {
                    record.put("receiveBillId",null);
                    releaseObjectList.add(record);
                    continue;
                }
                record.put("receiveBillId",receiveBill.get("id"));
                lockObjectList.add(record);

              }
        }
        logger.info("ReceiveBillUpdateService:Lock the receiving information::{}",lockObjectList.toString());
        logger.info("ReceiveBillUpdateService:Release Lock the receiving information::{}",releaseObjectList.toString());
        // Locks are sent before releases, and an empty list makes no call.
        if (!lockObjectList.isEmpty()) {
            PayScheHelper.lockReceiveBills(lockObjectList);
        }
        if (!releaseObjectList.isEmpty()) {
            PayScheHelper.releaseReceiveBills(releaseObjectList);
        }

    }
}
