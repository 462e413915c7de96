/*
 * Drives the payment-schedule RPC entry points against an in-memory store seeded from JSON
 * fixtures, then reads schedule bills back to check what each call wrote. Each test opens
 * TestStore with PAY or BACK, often edited by String.replace, before its first call, so the one
 * shared RPC instance only ever sees the store the test just opened. Results are compared as flat
 * strings built by text, rows and lockHolder, which keeps each check to one line. PAY serves the
 * pay, cancel, sync and charge-back calls; BACK serves the return calls, their rollback and the
 * linked-bill queries.
 */
package kd.tmc.psd.business.service.paysche.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.TestStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcCacheHelper;

/** The cash module's calls (pay, cancelPay, synPaySche, chargeBack, return and its rollback, execute). */
public class PayScheRpcApiImplTest {

    /**
     * PB1 and PB3 use settlement type 11 (category '0') and PB2 uses 12 (category '5'), which the
     * pay test treats as the draft side. S1 links PB1, S2 links PB3 and PB2 through two entry
     * rows, and S3 points at PB3 only through payid, with no entry rows. The fixture goes to
     * TestStore.open with its single quotes as written; only RPC payloads pass through json.
     */
    private static final String PAY = "{'bd_settlementtype':[{'id':11,'settlementtype':'0'},{'id':12,'settlementtype':'5'}],"
            + "'cdm_draftbillf7':[{'id':901,'amount':100,'availableamount':0}],'cas_paybill':["
            + "{'id':501,'billno':'PB1','billstatus':'D','settletype':11,'entry':[{'id':5011,'e_payableamt':300}]},"
            + "{'id':502,'billno':'PB2','billstatus':'C','settletype':12,'entry':[{'id':5021,'e_payableamt':150}]},"
            + "{'id':503,'billno':'PB3','billstatus':'D','settletype':11,'entry':[{'id':5031,'e_payableamt':50}]}],'psd_schedulebill':["
            + "{'id':1,'billno':'S1','schedulstatus':'paying','checkamt':1000,'payid':501,'entrys':[{'id':11,'e_billtype':'paybill','e_payid':501,'e_payentryid':5011}]},"
            + "{'id':2,'billno':'S2','schedulstatus':'paying','checkamt':400,'checkdraftamt':500,'applyamt':900,'payid':502,'entrys':["
            + "{'id':21,'e_billtype':'paybill','e_payid':503,'e_payentryid':5031},{'id':22,'e_billtype':'paybill','e_payid':502,'e_payentryid':5021}]},"
            + "{'id':3,'billno':'S3','schedulstatus':'paying','payid':503,'entrys':[]}]}";

    /** S1 mixed (cash 60 by PB1, draft 40 by PB2 holding draft 901 under log 7001), S2 cash only by PB1. */
    private static final String BACK = "{'bos_context':[{'id':1,'orgid':100}],'bos_org':[{'id':100,'number':'O1'}],"
            + "'cdm_draftbillf7':[{'id':901,'amount':100,'availableamount':60,'locksourcebillid':'602','locksourcebilltype':'cas_paybill'}],"
            + "'cdm_draftlocklog':[{'id':7001,'draftid':901,'sourcebillid':602,'sourcebilltype':'cas_paybill','amount':40}],'cas_paybill':["
            + "{'id':601,'billno':'PB1','billstatus':'C'},"
            + "{'id':602,'billno':'PB2','billstatus':'D','draftbill':[901],'cas_draftinfo':[{'id':60201,'draftbillinfo':901,'transamount':40,'draftbilllogid':7001}]}],"
            + "'psd_schedulebill':[{'id':1,'billno':'S1','company':100,'schedulstatus':'paying','applyamt':100,'amount':60,'draftamt':40,"
            + "'checkamt':60,'checkdraftamt':40,'checktotalamt':100,'scheduletotalamt':100,'paymentno':'PB1','paybillstatus':'C',"
            + "'draftpayno':'PB2','draftpaystatus':'D','draftno':[901],'draftinfoentry':[{'id':101,'de_draftinfo':901,'de_transferamt':40,'de_draftlogid':7001}],"
            + "'entrys':[{'id':11,'e_billtype':'paybill','e_payid':601,'e_payentryid':6011},{'id':12,'e_billtype':'paybill','e_payid':602,'e_payentryid':6021}]},"
            + "{'id':2,'billno':'S2','company':100,'schedulstatus':'paying','applyamt':50,'amount':50,"
            + "'entrys':[{'id':21,'e_billtype':'paybill','e_payid':601,'e_payentryid':6012}]}]}";

    /**
     * One instance serves every test; what a call sees comes from the store the test opened just
     * before it.
     */
    private static final PayScheRpcApiImpl RPC = new PayScheRpcApiImpl();

    /**
     * Swaps every single quote for a double quote so payloads can be written inline without
     * escaping; an apostrophe inside a value would be swapped too.
     */
    private static String json(String text) {
        return text.replace('\'', '"');
    }

    /**
     * Loads a schedule bill by id; the rollback test expects null once the split-off bill is
     * deleted.
     */
    private static DynamicObject bill(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "psd_schedulebill");
    }

    /**
     * Builds field=value pairs joined by single spaces from one fresh load. BigDecimal values go
     * through stripTrailingZeros and toPlainString, so 700.00 prints 700 and 1E+3 prints 1000;
     * other values use getString, and the assertions expect a blank field to print as paymentno=
     * with nothing after the sign.
     */
    private static String text(long id, String... fields) {
        DynamicObject bill = bill(id);
        return Arrays.stream(fields).map(f -> f + "=" + (bill.get(f) instanceof java.math.BigDecimal
                ? bill.getBigDecimal(f).stripTrailingZeros().toPlainString() : bill.getString(f))).collect(Collectors.joining(" "));
    }

    /**
     * Lists the entry rows in stored order as billtype:payid, e.g. paybill:601 paybill:602, so a
     * test can see paybill rows being replaced by a schebill row.
     */
    private static String rows(long id) {
        return bill(id).getDynamicObjectCollection("entrys").stream().map(e -> e.getString("e_billtype") + ":" + e.getLong("e_payid"))
                .collect(Collectors.joining(" "));
    }

    /**
     * Reports which bill holds draft lock log 7001 as sourcebilltype:sourcebillid; the return
     * tests follow it from cas_paybill:602 to a schedule bill and back.
     */
    private static String lockHolder() {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(7001L, "cdm_draftlocklog");
        return log.getString("sourcebilltype") + ":" + log.getLong("sourcebillid");
    }

    /**
     * Boxes the arguments into a mutable ArrayList, keeping order and duplicates, for the calls
     * that take a List or Set of Long.
     */
    private static List<Long> ids(long... ids) {
        List<Long> list = new ArrayList<>();
        for (long id : ids) {
            list.add(id);
        }
        return list;
    }

    @Test
    public void payCopiesPayBillsOntoScheduleBills() {
        TestStore.open(PAY);
        // An empty JSON array is the reply when no schedule bill failed to save; status D is
        // copied onto each linked bill.
        assertEquals("[]", RPC.pay(json("{'payBillIds':'[501,502,503]','status':'D'}")));
        // S1: checkamt 1000 less PB1's payable 300 leaves nopayamt 700. S2: cash 400 less PB3's 50
        // gives nopayamt 350, and draft 500 less PB2's 150 gives draftnopayamt 350.
        assertEquals("schedulstatus=yetpay paymentno=PB1 paybillstatus=D nopayamt=700", text(1, "schedulstatus", "paymentno", "paybillstatus", "nopayamt"));
        // PB2 is a draft bill and not paid yet: draft side filled, status kept
        assertEquals("schedulstatus=paying paymentno=PB3 nopayamt=350 draftpayno=PB2 draftpaystatus=D draftnopayamt=350",
                text(2, "schedulstatus", "paymentno", "nopayamt", "draftpayno", "draftpaystatus", "draftnopayamt"));
    }

    @Test
    public void cancelPayAndSyncStatusRules() {
        // Every bill starts as yetpay so the cancel has a paid state to undo.
        TestStore.open(PAY.replace("'paying'", "'yetpay'"));
        assertEquals("[]", RPC.cancelPay(json("{'payBillIds':'[501,502]','status':'C'}")));
        // S1 keeps yetpay while its paybillstatus takes the cancel status C; S2, whose draft side
        // is PB2, drops back to paying.
        assertEquals("schedulstatus=yetpay paybillstatus=C", text(1, "schedulstatus", "paybillstatus"));
        assertEquals("schedulstatus=paying draftpaystatus=C", text(2, "schedulstatus", "draftpaystatus"));
        // A sync with status TS leaves S2 at paying, and the assertion expects its draft status to
        // read D.
        assertEquals("[]", RPC.synPaySche(json("{'payBillIds':'[502]','status':'TS'}")));
        assertEquals("schedulstatus=paying draftpaystatus=D", text(2, "schedulstatus", "draftpaystatus"));
        // an id no schedule bill links to changes nothing
        assertEquals("[]", RPC.pay(json("{'payBillIds':'[999]','status':'D'}")));
        // S2's paymentno is still blank, since nothing in this test filled it.
        assertEquals("schedulstatus=paying paymentno=", text(2, "schedulstatus", "paymentno"));
    }

    /** S3 holds a draft that cannot be locked again, so the save fails: nothing is kept, execute throws. */
    @Test
    public void failingSaveRollsBackAndExecuteThrows() {
        // Gives S3 draft 901, whose available amount is 0 so it cannot be locked again, and an
        // entry row to PB3 in place of its payid. Paying 501 and 503 then reaches S1 through PB1
        // and both S2 and S3 through PB3.
        TestStore.open(PAY.replace("'payid':503,'entrys':[]", "'draftno':[901],'entrys':[{'id':31,'e_billtype':'paybill','e_payid':503,'e_payentryid':5031}]"));
        JSONArray results = JSON.parseArray(RPC.pay(json("{'payBillIds':'[501,503]','status':'D'}")));
        // Three result entries come back; the first, for payment bill 501, is marked ROLLBACK with
        // the save-failure message, although S1's own data is valid.
        assertEquals(3, results.size());
        JSONObject first = results.getJSONObject(0);
        assertEquals("ROLLBACK", first.getString("status"));
        assertEquals(501L, first.getLongValue("payBillId"));
        assertTrue(first.getString("errMsg").startsWith("付款排程单保存失败"), first.getString("errMsg"));
        // S1 still reads paying with no payment number, so the failure kept none of the bills.
        assertEquals("schedulstatus=paying paymentno=", text(1, "schedulstatus", "paymentno"));

        // Through execute, the operation name picks the call and the payload sits under the same
        // key; here the same failure is raised as a KDBizException naming S3 instead of being
        // returned.
        CommonParam param = new CommonParam();
        param.put("operation", "pay");
        param.put("pay", json("{'payBillIds':'[501,503]','status':'D'}"));
        KDBizException e = assertThrows(KDBizException.class, () -> RPC.execute(param, null));
        assertTrue(e.getMessage().contains("S3"), e.getMessage());
        // Nothing is kept on this path either.
        assertEquals("schedulstatus=paying paymentno=", text(1, "schedulstatus", "paymentno"));
    }

    @Test
    public void executeRunsPayAndSyncOnly() throws Exception {
        TestStore.open(PAY);
        CommonParam param = new CommonParam();
        // The sync with status TS still fills S1's payment number, and the assertion expects D,
        // PB1's own status, rather than TS.
        param.put("operation", "synPaySche");
        param.put("synPaySche", json("{'payBillIds':'[501]','status':'TS'}"));
        assertNull(RPC.execute(param, null));
        assertEquals("schedulstatus=paying paymentno=PB1 paybillstatus=D", text(1, "schedulstatus", "paymentno", "paybillstatus"));
        // The same param is reused, so put replaces the operation; cancelPay through execute
        // returns null and leaves S2's draftpayno blank, in line with the test name saying only
        // pay and sync run here.
        param.put("operation", "cancelPay");
        param.put("cancelPay", json("{'payBillIds':'[502]','status':'C'}"));
        assertNull(RPC.execute(param, null));
        assertEquals("draftpayno=", text(2, "draftpayno"));
    }

    @Test
    public void chargeBackUnlinksBills() {
        TestStore.open(PAY);
        // Charging back PB1 marks S1 yetchargeback and zeroes its payid and payentryid, while S3,
        // linked to PB3, is untouched.
        RPC.chargeBack(json("{'payBillIds':'[501]'}"));
        assertEquals("schedulstatus=yetchargeback payid=0 payentryid=0", text(1, "schedulstatus", "payid", "payentryid"));
        assertEquals("schedulstatus=paying payid=503", text(3, "schedulstatus", "payid"));
    }

    @Test
    public void backPayBillReturnsWholeBill() {
        TestStore.open(BACK);
        // Returning S2 whole through PB1 (type "0") creates no bill. S2 goes back to yetschedule
        // with iscasexitbill set and waitpayamt equal to its applyamt of 50, and its entries
        // become one schebill row for 601. A snapshot is cached under the payment bill's id.
        assertEquals("{\"newPaySchBillIdList\":[],\"oldPaySchBillIdList\":[2]}", RPC.backPayBill(601L, "0", new ArrayList<>(), ids(2)));
        assertEquals("schedulstatus=yetschedule iscasexitbill=1 waitpayamt=50", text(2, "schedulstatus", "iscasexitbill", "waitpayamt"));
        assertEquals("schebill:601", rows(2));
        assertNotNull(TmcCacheHelper.getSessionlessCacheInstance().get("TMC:PSD:BACKBILL:601"));
    }

    @Test
    public void cashReturnSplitsOffCashPart() {
        TestStore.open(BACK);
        // S1 mixes cash 60 through PB1 with draft 40 through PB2, so a cash return through PB1
        // splits it: the original keeps the draft part and a new bill takes the cash part.
        JSONObject reply = JSON.parseObject(RPC.backPayBill(601L, "0", new ArrayList<>(), ids(1)));
        assertEquals("[1]", reply.getString("oldPaySchBillIdList"));
        long newId = reply.getJSONArray("newPaySchBillIdList").getLongValue(0);
        // Original: applyamt 100 - 60 = 40, cash amount and checkamt 0, both totals 40 and payment
        // number cleared, reading yetpay.
        assertEquals("schedulstatus=yetpay applyamt=40 amount=0 checkamt=0 checktotalamt=40 scheduletotalamt=40 paymentno= iscasexitbill=",
                text(1, "schedulstatus", "applyamt", "amount", "checkamt", "checktotalamt", "scheduletotalamt", "paymentno", "iscasexitbill"));
        assertEquals("paybill:602", rows(1));
        // Split-off: applyamt and waitpayamt 60, draft amounts 0, back in yetschedule with
        // iscasexitbill 1, a schebill row for 601, its own bill number and no drafts.
        assertEquals("schedulstatus=yetschedule applyamt=60 draftamt=0 checkdraftamt=0 checktotalamt=60 waitpayamt=60 iscasexitbill=1",
                text(newId, "schedulstatus", "applyamt", "draftamt", "checkdraftamt", "checktotalamt", "waitpayamt", "iscasexitbill"));
        assertEquals("schebill:601", rows(newId));
        assertNotEquals("S1", bill(newId).getString("billno"));
        assertTrue(bill(newId).getDynamicObjectCollection("draftno").isEmpty());
    }

    @Test
    public void draftReturnKeepsDraftPartOnOriginal() {
        // Marks S1's cash payment as paid (D) and gives it a balance of 10 and batch B0 before its
        // draft part is returned through PB2.
        String data = BACK.replace("'paybillstatus':'C'", "'paybillstatus':'D','balanceamt':10,'batchnum':'B0'");
        TestStore.open(data);
        // backPayBillRollBackSchedule takes one JSON payload holding the payment bill, its type,
        // the draft ids, the schedule bill ids and a reason.
        JSONObject reply = JSON.parseObject(RPC.backPayBillRollBackSchedule(json("{'backPayBillId':602,'payBillType':'5','draftIds':[901],"
                + "'schDataIdList':[1],'reason':'refused'}")));
        long newId = reply.getJSONArray("newPaySchBillIdList").getLongValue(0);
        // The original keeps the returned draft side with applyamt 30, balance 0 and waitpayamt
        // 30, while the split-off holds the balance of 10. Batch B0 is replaced by a new batch
        // starting with 100-, and lock log 7001 moves to schedule bill 1.
        assertEquals("schedulstatus=yetschedule applyamt=30 balanceamt=0 waitpayamt=30 backreason=refused",
                text(1, "schedulstatus", "applyamt", "balanceamt", "waitpayamt", "backreason"));
        assertTrue(bill(1).getString("batchnum").startsWith("100-"), bill(1).getString("batchnum"));
        assertEquals("schebill:602", rows(1));
        // the split-off cash part keeps the balance and, its payment bill being paid, is paid
        assertEquals("schedulstatus=yetpay applyamt=60 balanceamt=10", text(newId, "schedulstatus", "applyamt", "balanceamt"));
        assertEquals("paybill:601", rows(newId));
        assertEquals("psd_schedulebill:1", lockHolder());

        // a return amount equal to the cash amount returns the split-off bill too
        TestStore.open(data);
        // backPayAmount maps schedule bill id 1 to a returned cash amount. 60 equals S1's cash
        // amount, so the split-off bill is also sent back to yetschedule, with a schebill row for
        // 601 and no draft rows.
        reply = JSON.parseObject(RPC.backPayBillRollBackSchedule(json("{'backPayBillId':602,'payBillType':'5','draftIds':[901],"
                + "'schDataIdList':[1],'reason':'refused','backPayAmount':{'1':60}}")));
        newId = reply.getJSONArray("newPaySchBillIdList").getLongValue(0);
        assertEquals("schedulstatus=yetschedule iscasexitbill=1 backreason=refused", text(newId, "schedulstatus", "iscasexitbill", "backreason"));
        assertEquals("schebill:601", rows(newId));
        assertTrue(bill(newId).getDynamicObjectCollection("draftinfoentry").isEmpty());
    }

    /** S1 holds draft 901 without draft rows: the save locks its whole amount again and fails without throwing. */
    @Test
    public void failedSaveOfReturnIsReported() {
        // Drops S1's draft rows but keeps draftno [901]; draft 901 has only 60 of its 100
        // available, so the whole amount cannot be locked.
        TestStore.open(BACK.replace("'draftinfoentry':[{'id':101,'de_draftinfo':901,'de_transferamt':40,'de_draftlogid':7001}],", ""));
        JSONObject reply = JSON.parseObject(RPC.backPayBill(602L, "5", ids(901), ids(1)));
        // String.valueOf keeps the check from throwing when errMsg is absent, so a failure shows
        // the whole reply. No new-bill list is sent, and S1 stays at paying with applyamt 100.
        assertTrue(String.valueOf(reply.getString("errMsg")).startsWith("付款排程单保存失败"), reply.toJSONString());
        assertNull(reply.get("newPaySchBillIdList"));
        assertEquals("schedulstatus=paying applyamt=100", text(1, "schedulstatus", "applyamt"));
    }

    /** The rollback restores the original, deletes the split-off bill and gives the draft lock back to the payment bill. */
    @Test
    public void rollBackRestoresSplitAndLocks() {
        // Sets the log id on S1's draft row to 0; after the return, lock log 7001 names schedule
        // bill 1.
        TestStore.open(BACK.replace("'de_draftlogid':7001", "'de_draftlogid':0"));
        JSONObject reply = JSON.parseObject(RPC.backPayBill(602L, "5", ids(901), ids(1)));
        long newId = reply.getJSONArray("newPaySchBillIdList").getLongValue(0);
        assertEquals("psd_schedulebill:1", lockHolder());
        // The rollback is keyed by payment bill id. The split-off bill is gone, and S1 regains
        // applyamt 100, amount 60, PB1 and both paybill rows. The lock and draft 901's
        // locksourcebillid go back to 602.
        RPC.backPayBillRollBack(602L);
        assertNull(bill(newId));
        assertEquals("schedulstatus=paying applyamt=100 amount=60 checktotalamt=100 paymentno=PB1 iscasexitbill=",
                text(1, "schedulstatus", "applyamt", "amount", "checktotalamt", "paymentno", "iscasexitbill"));
        assertEquals("paybill:601 paybill:602", rows(1));
        assertEquals("cas_paybill:602", lockHolder());
        assertEquals("602", BusinessDataServiceHelper.loadSingle(901L, "cdm_draftbillf7").getString("locksourcebillid"));
        // no snapshot for this payment bill: nothing happens
        RPC.backPayBillRollBack(601L);
        assertEquals("schedulstatus=paying applyamt=100", text(1, "schedulstatus", "applyamt"));
    }

    /** Several returned bills: the locks go to the merged master, and the rollback takes them from there. */
    @Test
    public void rollBackOfMergedReturnTakesLocksFromMaster() {
        // S2 becomes the master of batch B1, with draft 901 and a draft row on log 7001; S1 joins
        // B1 with cash amount 0 and its draft row's log id set to 0. The last replace matches only
        // S1, since S2's draft row is now followed by ismasterdata rather than entrys.
        TestStore.open(BACK.replace("'company':100,'schedulstatus':'paying','applyamt':50,'amount':50,",
                "'company':100,'schedulstatus':'paying','applyamt':50,'draftamt':50,'batchnum':'B1','draftno':[901],"
                        + "'draftinfoentry':[{'id':201,'de_draftinfo':901,'de_transferamt':40,'de_draftlogid':7001}],'ismasterdata':true,")
                .replace("'amount':60,'draftamt':40,", "'batchnum':'B1','amount':0,'draftamt':40,")
                .replace("'de_transferamt':40,'de_draftlogid':7001}],'entrys'", "'de_transferamt':40,'de_draftlogid':0}],'entrys'"));
        // Returning both bills through PB2 hands lock 7001 to S2, the master, and the rollback
        // hands it back to PB2.
        RPC.backPayBill(602L, "5", ids(901), ids(1, 2));
        assertEquals("psd_schedulebill:2", lockHolder());
        RPC.backPayBillRollBack(602L);
        assertEquals("cas_paybill:602", lockHolder());
    }

    /** Draft ids passed for a bill that holds no drafts: the payment bill's locks are released, nothing is moved. */
    @Test
    public void draftsOfPayBillReleasedWhenBillHoldsNone() {
        // Removes both draftno and the draft rows from S1, so the draft ids passed for it match
        // nothing on the bill.
        TestStore.open(BACK.replace("'draftno':[901],'draftinfoentry':[{'id':101,'de_draftinfo':901,'de_transferamt':40,'de_draftlogid':7001}],", ""));
        RPC.backPayBill(602L, "5", ids(901), ids(1));
        // The lock log itself is deleted rather than moved.
        assertNull(BusinessDataServiceHelper.loadSingle(7001L, "cdm_draftlocklog"));
        DynamicObject draft = BusinessDataServiceHelper.loadSingle(901L, "cdm_draftbillf7");
        // Draft 901 is fully available again (60 + 40 = 100) with no lock source, hence the
        // trailing space; the cached snapshot for PB2 carries no billIdList.
        assertEquals("100 ", draft.getBigDecimal("availableamount").stripTrailingZeros().toPlainString() + " " + draft.getString("locksourcebillid"));
        assertFalse(JSON.parseObject((String) TmcCacheHelper.getSessionlessCacheInstance().get("TMC:PSD:BACKBILL:602")).containsKey("billIdList"));
    }

    @Test
    public void schePayBillsAreThoseStillLinked() {
        TestStore.open(BACK);
        // PB1 counts as a schedule payment bill while an entry row links it. getSchePayBills keeps
        // only the linked ids from its input, drops 999, and returns an empty set when none match.
        assertTrue(RPC.isSchePayBill(601L));
        assertEquals(new HashSet<>(ids(601, 602)), RPC.getSchePayBills(new HashSet<>(ids(601, 602, 999))));
        assertTrue(RPC.getSchePayBills(new HashSet<>(ids(999))).isEmpty());
        // After both bills are returned through PB1, their rows for 601 are schebill rows, so 601
        // drops out while 602 stays linked through S1's remaining draft row.
        RPC.backPayBill(601L, "0", new ArrayList<>(), ids(1, 2));
        assertFalse(RPC.isSchePayBill(601L));
        assertEquals(new HashSet<>(ids(602)), RPC.getSchePayBills(new HashSet<>(ids(601, 602))));
    }
}
