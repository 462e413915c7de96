/*
 * Exercises PayScheduleUtil on fixture data loaded into TestStore: discarding schedule bills
 * through processPayScheduleBillDelete, and the lookups that group bills by entrustpayid. The
 * discard tests seed bills together with the drafts, draft lock logs and receipts they hold, run
 * the discard, then reload each record to see what was reset or released. The entrust tests share
 * the ENTRUSTED fixture and check sibling lookup, the per-bill flag map, the entrust id set and
 * the validation message built from list rows or deal entries.
 */
package kd.tmc.psd.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.TestStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.psd.business.service.paysche.service.DraftLockServiceHelper;

/** Discard of schedule bills from a processor, entrusted-payment siblings and messages. */
public class PayScheduleUtilTest {

    /**
     * A JSON fragment without outer braces that ends in a comma, so callers wrap it in "{" and
     * append the schedule-bill array. Draft 501 has 50 of 100 available; drafts 502 and 503 are
     * fully locked; each has one lock-log row tied to its source bill. Receipt 701 is marked used
     * by batch B1 and receipt 702 by source bill 102.
     */
    private static final String DRAFTS = "'cdm_draftbillf7':[{'id':501,'amount':100,'availableamount':50,'locksourcebillid':'101','locksourcebilltype':'psd_schedulebill'},"
            + "{'id':502,'amount':80,'availableamount':0,'locksourcebillid':'102','locksourcebilltype':'psd_schedulebill'},"
            + "{'id':503,'amount':70,'availableamount':0,'locksourcebillid':'103','locksourcebilltype':'psd_schedulebill'}],"
            + "'cdm_draftlocklog':[{'id':9,'draftid':501,'sourcebillid':101,'amount':50},{'id':10,'draftid':502,'sourcebillid':102,'amount':80},"
            + "{'id':11,'draftid':503,'sourcebillid':103,'amount':70}],"
            + "'cas_recbill':[{'id':701,'isused':true,'usebatchnum':'B1'},{'id':702,'isused':true,'usesourcebill':'102'}],";

    private static DynamicObject bill(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "psd_schedulebill");
    }

    /**
     * Takes the first returned row, so the row must exist or get(0) throws.
     */
    private static DynamicObject row(String entity, long id, String fields) {
        return QueryServiceHelper.query(entity, fields, new QFilter("id", "=", id).toArray()).get(0);
    }

    /**
     * Loads every listed bill with all fields and discards them in one call with a new
     * DraftLockServiceHelper.
     */
    private static void discard(Long... ids) {
        PayScheduleUtil.processPayScheduleBillDelete(BusinessDataServiceHelper.load("psd_schedulebill", "*",
                new QFilter("id", "in", ids).toArray()), new DraftLockServiceHelper());
    }

    @Test
    public void discardResetsBillAndReleasesItsDraftAndReceipt() {
        // Bill 101 is master data in batch B1; it holds draft 501 through one draft-info row whose
        // lock log is 9, and it uses receipt 701 as its dibs balance.
        TestStore.open("{" + DRAFTS + "'psd_schedulebill':[{'id':101,'billno':'S1','schedulstatus':'scheduling','amount':50,'draftamt':50,"
                + "'scheduletotalamt':50,'draftpaymethod':'draftbook','draftno':[501],'batchnum':'B1','ismasterdata':true,'schedealid':9,"
                + "'isbilldibs':true,'dibsbalance':701,'balance':20,'draftinfoentry':[{'id':1,'de_draftinfo':501,'de_transferamt':50,'de_draftlogid':9}]}]}");
        discard(101L);
        DynamicObject s = bill(101);
        // The bill returns to noschedule with zero amounts, and its draft, batch, processor and
        // dibs fields are cleared.
        assertEquals("noschedule", s.getString("schedulstatus"));
        assertEquals(0, s.getBigDecimal("amount").signum());
        assertEquals(0, s.getBigDecimal("scheduletotalamt").signum());
        assertTrue(s.getDynamicObjectCollection("draftinfoentry").isEmpty());
        assertTrue(s.getDynamicObjectCollection("draftno").isEmpty());
        assertNull(s.getString("batchnum"));
        assertEquals(0L, s.getLong("schedealid"));
        assertFalse(s.getBoolean("isbilldibs"));
        assertNull(s.get("dibsbalance"));
        // Releasing the 50 locked by bill 101 brings draft 501 from 50 back to its full face
        // amount of 100.
        assertEquals(0, row("cdm_draftbillf7", 501, "availableamount").getBigDecimal("availableamount").compareTo(new java.math.BigDecimal(100)));
        assertTrue(QueryServiceHelper.query("cdm_draftlocklog", "id", new QFilter("id", "=", 9L).toArray()).isEmpty());
        // Receipt 701, which was used by batch B1, is freed.
        assertFalse(row("cas_recbill", 701, "isused").getBoolean("isused"));
    }

    /** Old data (no draft rows) falls back to draftno only for master or unbatched bills; other statuses keep their amounts. */
    @Test
    public void discardOldDataAndBatchedBills() {
        // Bill 102 has no draft-info rows and an empty batch, so draft 502 can only be reached
        // through draftno; bill 103 is batched, not master data, and already in yetschedule.
        TestStore.open("{" + DRAFTS + "'psd_schedulebill':["
                + "{'id':102,'billno':'S2','schedulstatus':'scheduling','amount':0,'draftamt':80,'draftno':[502],'batchnum':'',"
                + "'draftpaymethod':'relatedpay','isbilldibs':true,'dibsbalance':702},"
                + "{'id':103,'billno':'S3','schedulstatus':'yetschedule','amount':70,'draftno':[503],'batchnum':'B3','ismasterdata':false}]}");
        discard(102L, 103L);
        assertEquals("noschedule", bill(102).getString("schedulstatus"));
        // Draft 502 goes from 0 available to its full 80.
        assertEquals(0, row("cdm_draftbillf7", 502, "availableamount").getBigDecimal("availableamount").compareTo(new java.math.BigDecimal(80)));
        // Receipt 702 is found through usesourcebill "102", not through a batch.
        assertFalse(row("cas_recbill", 702, "isused").getBoolean("isused"));
        DynamicObject s3 = bill(103);
        // Bill 103 keeps its status, amount and draftno; only its batch number is cleared.
        assertEquals("yetschedule", s3.getString("schedulstatus"));
        assertEquals(0, s3.getBigDecimal("amount").compareTo(new java.math.BigDecimal(70)));
        assertEquals(1, s3.getDynamicObjectCollection("draftno").size());
        assertNull(s3.getString("batchnum"));
        // Since bill 103 is batched and not master, draft 503 stays fully locked and its lock log
        // 11 remains.
        assertEquals(0, row("cdm_draftbillf7", 503, "availableamount").getBigDecimal("availableamount").signum());
        assertEquals(1, QueryServiceHelper.query("cdm_draftlocklog", "id", new QFilter("id", "=", 11L).toArray()).size());
    }

    /**
     * Bills 201, 202 and 204 share entrust id 9, with 204 in tonext; 203 has no entrust id and 205
     * has 8. The entries of deal 301 mirror bills A, C and F.
     */
    private static final String ENTRUSTED = "{'psd_schedulebill':[{'id':201,'billno':'A','schedulstatus':'scheduling','entrustpayid':9},"
            + "{'id':202,'billno':'B','schedulstatus':'yetschedule','entrustpayid':9},{'id':203,'billno':'C','schedulstatus':'noschedule'},"
            + "{'id':204,'billno':'E','schedulstatus':'tonext','entrustpayid':9},{'id':205,'billno':'F','schedulstatus':'noschedule','entrustpayid':8}],"
            + "'psd_schedealbill':[{'id':301,'entryentity':[{'id':311,'e_billno':'A','e_entrustpayid':9},{'id':312,'e_billno':'C'},"
            + "{'id':313,'e_billno':'F','e_entrustpayid':8}]}]}";

    @Test
    public void entrustedSiblingsAndMessage() {
        TestStore.open(ENTRUSTED);
        // The input bill itself is not returned, and 204 is left out even though it shares id 9.
        assertEquals(Collections.singletonList(202L), PayScheduleUtil.addSameEntrustScheduleId(Collections.singletonList(201L)));
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(201L, "A"));
        rows.add(new ListSelectedRow(203L, "C"));
        rows.add(new ListSelectedRow(205L, "F"));
        // Id 999 matches no stored bill.
        rows.add(new ListSelectedRow(999L, "X"));
        // Only rows whose bill has an entrust id yield a line, formatted with the pattern and
        // joined by CRLF; rows C and X add nothing.
        assertEquals("A entrusted\r\nF entrusted", PayScheduleUtil.getEntrustScheduleValidateMsg(rows, "%s entrusted"));
    }

    @Test
    public void entrustedLookupsAndRowMessages() {
        TestStore.open(ENTRUSTED);
        // Keys exist only for stored bills, so 999 is absent and the map holds two entries.
        Map<Long, Boolean> map = PayScheduleUtil.isEntrust(Arrays.asList(201L, 203L, 999L));
        assertEquals(2, map.size());
        assertTrue(map.get(201L));
        assertFalse(map.get(203L));
        // Ids 9 (from 201 and 202) and 8 (from 205) make two distinct values.
        assertEquals(2, PayScheduleUtil.getEntrustPayIdSet(Arrays.asList(201L, 202L, 205L)).size());
        assertTrue(PayScheduleUtil.addSameEntrustScheduleId(Collections.singletonList(203L)).isEmpty());
        // Unlike addSameEntrustScheduleId, the result includes the given bill: A, then its sibling
        // B, and not E.
        DynamicObjectCollection same = PayScheduleUtil.querySameEntrustScheduleBill(Collections.singletonList(201L));
        assertEquals(2, same.size());
        assertEquals("A", same.get(0).getString("billno"));
        assertEquals("B", same.get(1).getString("billno"));
        // A bill without an entrust id yields null, not an empty collection.
        assertNull(PayScheduleUtil.querySameEntrustScheduleBill(Collections.singletonList(203L)));
        DynamicObject deal = BusinessDataServiceHelper.loadSingle(301L, "psd_schedealbill");
        // Deal entries are judged the same way as list rows: entries A and F carry an entrust id
        // and C does not.
        assertEquals("A!\r\nF!", PayScheduleUtil.getEntrustScheduleValidateMsg(deal.getDynamicObjectCollection("entryentity"), "%s!"));
    }
}
