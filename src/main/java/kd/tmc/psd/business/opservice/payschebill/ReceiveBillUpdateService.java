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
        List<JSONObject> jsonObjectList = new ArrayList<>(dataEntities.length);
        List<JSONObject> releaseObjectList = new ArrayList<>(dataEntities.length);
        for (DynamicObject data : dataEntities) {
            DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection)data.get("entryentity");
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                Boolean isBillDibs = dynamicObject.getBoolean("e_isbilldibs");
                if (!isBillDibs) continue;
                DynamicObject receiveBill = (DynamicObject) dynamicObject.get("e_dibsbalance");
                //有批次号按批次号记录，否则按排程单id记录
                Long schId = dynamicObject.getLong("e_id");
                String batchNum = dynamicObject.getString("e_batchnum");
                JSONObject object = new JSONObject();
                object.put("isUsed",true);
                // A record carries only one key: batchNum when the entry has a batch number,
                // otherwise usesourcebill holding the schedule id as a string.
                if (StringUtils.isNotEmpty(batchNum)) {
                    object.put("batchNum",batchNum);
                }
                else  {
                    object.put("usesourcebill", String.valueOf(schId));
                }
                // An entry with no linked receiving bill is released, not locked; the continue
                // keeps it out of the lock list.
                if (EmptyUtil.isEmpty(receiveBill)) {
                    object.put("receiveBillId",null);
                    releaseObjectList.add(object);
                    continue;
                }
                object.put("receiveBillId",receiveBill.get("id"));
                jsonObjectList.add(object);

              }
        }
        logger.info("ReceiveBillUpdateService:Lock the receiving information::{}",jsonObjectList.toString());
        logger.info("ReceiveBillUpdateService:Release Lock the receiving information::{}",releaseObjectList.toString());
        // Locks are sent before releases, and an empty list makes no call.
        if (!jsonObjectList.isEmpty()) {
            PayScheHelper.lockReceiveBills(jsonObjectList);
        }
        if (!releaseObjectList.isEmpty()) {
            PayScheHelper.releaseReceiveBills(releaseObjectList);
        }

    }
}
