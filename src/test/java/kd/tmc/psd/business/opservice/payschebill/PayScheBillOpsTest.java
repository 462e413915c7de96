/*
 * Runs the registered operations of schedule bills end to end: autoschedule, pay and save on
 * psd_schedulebill, and submit on psd_schebillcalc. Each test first opens a full data set through
 * TestStore.open, then calls OperationServiceHelper through run or save, and reads the results
 * back with load. errors folds an operation result into a map from pk to message, which keeps each
 * assertion to a single map lookup. The builders rule, bill, select and fresh put the rows
 * together, so each test spells out only the fields where it differs.
 */
package kd.tmc.psd.business.opservice.payschebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.TestStore;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Auto scheduling, pay, save with draft selection and receiving-bill locks, run as registered operations. */
class PayScheBillOpsTest {

    /**
     * Shared master data: two orgs, a currency with two decimals, settlement types 31 (category
     * "0") and 32 (category "6"), and cash account 41, which is org 100's default payer.
     */
    static final String BASE = "'bos_org':[{'id':100,'name':'O1'},{'id':200,'name':'O2'}],"
            + "'bd_currency':[{'id':1,'amtprecision':2}],"
            + "'bd_settlementtype':[{'id':31,'settlementtype':'0'},{'id':32,'settlementtype':'6'}],"
            + "'cas_accountcash':[{'id':41,'org':100,'isdefaultpayer':true}]";

    /** Payment rule 61: constant cash settle type 31, channel counter, the org's default account. */
    static final String PAY_RULE = "'psd_payment_rule':[{'id':61,'defaultentry':["
            + "{'erulefield':1000017,'eproposal':1000101,'eval':'31'},"
            + "{'erulefield':1000018,'eproposal':1000101,'eval':'counter'},"
            + "{'erulefield':1000009,'eproposal':1000105}]}]";

    /** An auto-schedule rule for the org with the given one-key rows. */
    static String rule(long id, long org, boolean combine, String rows) {
        // TestStore.open turns single quotes into double quotes; iscombine is written unquoted so
        // it arrives as a JSON boolean, and the wide effective period keeps the rule in force.
        return String.format("{'id':%d,'enable':'1','enabledate':'2020-01-01','expireddate':'2099-12-31','iscombine':%s,"
                + "'orgentryentity':[{'org':%d}],'entryentity':[%s]}", id, combine, org, rows);
    }

    /** An unscheduled schedule bill of the org for payment application payId. */
    static String bill(long id, long org, int amt, long payId, String extra) {
        // balanceamt starts equal to applyamt; extra is placed inside the object, and the tests
        // expect a repeated key in extra, such as schedulstatus, to replace the earlier one.
        return String.format("{'id':%d,'billno':'S%d','company':%d,'currency':1,'paycurrency':1,'schedulstatus':'noschedule',"
                + "'applyamt':%d,'balanceamt':%d,'exchangerate':1,'expectpaydate':'2099-01-20',"
                + "'entrys':[{'e_billtype':'schebill','e_payid':%d}]%s}", id, id, org, amt, amt, payId, extra);
    }

    static Map<Object, String> run(String op, String entity, Object[] pks) {
        // Runs the named operation on stored primary keys with default options and keeps only its
        // errors.
        return errors(OperationServiceHelper.executeOperate(op, entity, pks, OperateOption.create()));
    }

    static Map<Object, String> errors(OperationResult result) {
        Map<Object, String> errors = new LinkedHashMap<>();
        for (OperateErrorInfo e : result.getAllErrorInfo()) {
            // Several messages for one pk are joined with "|", as the channel test expects; errors
            // without a pk are filed under "none".
            errors.merge(e.getPkValue() == null ? "none" : e.getPkValue(), e.getMessage(), (a, b) -> a + "|" + b);
        }
        return errors;
    }

    static DynamicObject load(String entity, long id) {
        // Loads from the store again each time, so the assertions see what the operation saved.
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    static BigDecimal dec(String entity, long id, String field) {
        return load(entity, id).getBigDecimal(field);
    }

    static void assertAmt(String expected, BigDecimal actual) {
        // compareTo ignores scale, so "100" equals 100.00; the failure message shows both values.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    static List<Long> draftIds(DynamicObject scheBill) {
        // The ids are sorted, so the assertions do not depend on the order in which drafts were
        // picked.
        return scheBill.getDynamicObjectCollection("draftinfoentry").stream()
                .map(o -> o.getDynamicObject("de_draftinfo").getLong("id")).sorted().collect(Collectors.toList());
    }

    @Test
    void autoScheduleByOneKey() {
        // One row with scheradio 1 and schedraftradio 0, so all of the 100 should go to cash and
        // none to drafts.
        TestStore.open("{" + BASE + "," + PAY_RULE + ",'psd_autoschedule_rule':["
                + rule(71, 100, false, "{'onekeysche':true,'scheradio':1,'schedraftradio':0,'rowchengtrule':61}") + "],"
                + "'psd_schedulebill':[" + bill(201, 100, 100, 801, "") + "]}");
        assertTrue(run("autoschedule", "psd_schedulebill", new Object[] {201L}).isEmpty());
        DynamicObject s1 = load("psd_schedulebill", 201);
        // 100 × 1 = 100 scheduled, which leaves a balance of 100 − 100 = 0.
        assertAmt("100", s1.getBigDecimal("amount"));
        assertAmt("0", s1.getBigDecimal("balanceamt"));
        assertEquals(31L, s1.getDynamicObject("settletype").getLong("id"));
        // Account 41 is the only default payer of org 100 in BASE, and its entity is written to
        // acctbanktype.
        assertEquals("cas_accountcash", s1.getString("acctbanktype"));
        assertEquals(41L, s1.getDynamicObject("acctbank").getLong("id"));
        assertEquals("counter", s1.getString("paymentchannel"));
        assertEquals("C", s1.getString("billstatus"));
        assertEquals("yetschedule", s1.getString("schedulstatus"));
        // The check amounts and the amount still to pay all equal the scheduled 100, because there
        // is no draft part.
        assertAmt("100", s1.getBigDecimal("checkamt"));
        assertAmt("100", s1.getBigDecimal("checktotalamt"));
        assertAmt("100", s1.getBigDecimal("waitpayamt"));
    }

    /** Fields of a registered receivable draft of company 100 that auto scheduling may pick. */
    static final String DRAFT = "'company':100,'currency':1,'draftbilltype':51,'rptype':'receivebill','istransfer':true,'billstatus':'C',"
            + "'isendorsepay':false,'draftbillstatus':'registered','source':'cdm'";

    @Test
    void autoScheduleCombinesSiblingsSharesDraftsAndMovesDates() {
        // The pool has drafts 91 (50) and 92 (30) in both f7 entities and 93 (500) only in
        // cdm_receivablebill; the first rule row splits 0.6/0.4 with a date rule, and the second
        // is cash only.
        TestStore.open("{" + BASE + "," + PAY_RULE + ","
                + "'cdm_billtype':[{'id':51,'settlementtype':'6','settlementtypebd':[32]}],"
                + "'cdm_receivablebill':[{'id':91,'amount':50,'availableamount':50," + DRAFT + "},"
                + "{'id':92,'amount':30,'availableamount':30," + DRAFT + "},{'id':93,'amount':500,'availableamount':500," + DRAFT + "}],"
                + "'cdm_payandrecdraft_f7':[{'id':91,'amount':50,'availableamount':50},{'id':92,'amount':30,'availableamount':30}],"
                + "'cdm_draftbillf7':[{'id':91,'amount':50,'availableamount':50},{'id':92,'amount':30,'availableamount':30}],"
                + "'psd_queueticket_rule':[{'id':62,'selectsettletype':'redefinesettle','defaultsettletype':32,"
                + "'billpaytype':'draftbook','paymentchannel':'counter','primerule':'amount','balancerule':'transfund'}],"
                + "'psd_expectdaterule':[{'id':63,'ruleentry':[{'factorfield':'applyamt','factorruletext_tag':'[{\\'ahead\\':5}]'}]}],"
                + "'psd_autoschedule_rule':[" + rule(71, 100, true,
                "{'onekeysche':true,'scheradio':0.6,'schedraftradio':0.4,'rowchengtrule':61,'rowticketrule':62,'expectdaterule':63,"
                        + "'e_datafilterdesc_real_TAG':'{\\'expression\\':\\'applyamt >= 100\\'}'},"
                        + "{'onekeysche':true,'scheradio':1,'schedraftradio':0,'rowchengtrule':61}") + "],"
                + "'psd_schedulebill':[" + bill(201, 100, 200, 801, "") + "," + bill(202, 100, 50, 802, "") + ","
                + bill(203, 100, 100, 801, "") + "," + bill(204, 100, 10, 801, ",'schedulstatus':'discard'") + "]}");
        // Only 201 and 202 are passed; 203 and 204 are reached, or left alone, through combining
        // of siblings.
        assertTrue(run("autoschedule", "psd_schedulebill", new Object[] {201L, 202L}).isEmpty());

        // 201 and its unselected sibling 203 (same application, combining org) share a new batch, 201 is master
        DynamicObject s1 = load("psd_schedulebill", 201);
        DynamicObject s1b = load("psd_schedulebill", 203);
        // The batch number is expected as the org id followed by two groups of eight digits.
        assertTrue(s1.getString("batchnum").matches("100-\\d{8}-\\d{8}"), s1.getString("batchnum"));
        assertEquals(s1.getString("batchnum"), s1b.getString("batchnum"));
        assertTrue(s1.getBoolean("ismasterdata"));
        assertFalse(s1b.getBoolean("ismasterdata"));
        // 204 belongs to application 801 as well, but it is discarded, so combining leaves it
        // alone.
        assertEquals("discard", load("psd_schedulebill", 204).getString("schedulstatus"));
        // 60 % cash, 40 % drafts picked greedily by amount from the pool; dates five days earlier
        assertAmt("120", s1.getBigDecimal("amount"));
        assertAmt("80", s1.getBigDecimal("draftamt"));
        // 120 = 0.6 × 200 and 80 = 0.4 × 200; 50 + 30 fill the 80 exactly, while 93 at 500 is too
        // large.
        assertEquals(Arrays.asList(91L, 92L), draftIds(s1));
        assertEquals("draftbook", s1.getString("draftpaymethod"));
        // The ticket rule's redefinesettle with defaultsettletype 32 sets the draft settlement
        // type.
        assertEquals(32L, s1.getDynamicObject("draftsettletype").getLong("id"));
        // expectpaydate from bill(), moved back by the rule's ahead value of 5.
        assertEquals("2099-01-15", String.format("%tF", s1.getDate("expectdate")));
        assertAmt("80", s1.getBigDecimal("checkdraftamt"));
        // the save locked the picked drafts for 201 and wrote the lock log ids back
        for (DynamicObject row : s1.getDynamicObjectCollection("draftinfoentry")) {
            DynamicObject log = load("cdm_draftlocklog", row.getLong("de_draftlogid"));
            assertEquals(201L, log.getLong("sourcebillid"));
            assertEquals("endorse", log.getString("billtrade"));
        }
        // The lock used up all of 91, while 93 was never picked and keeps its 500.
        assertAmt("0", dec("cdm_receivablebill", 91, "availableamount"));
        assertAmt("500", dec("cdm_receivablebill", 93, "availableamount"));
        // no draft of the pool fits 40, so 203 keeps only its 60 % cash share
        assertAmt("60", s1b.getBigDecimal("amount"));
        assertAmt("40", s1b.getBigDecimal("balanceamt"));
        // the small bill takes the cash-only row, no draft and no date rule
        DynamicObject s2 = load("psd_schedulebill", 202);
        assertAmt("50", s2.getBigDecimal("amount"));
        // 202's applyamt of 50 fails the first row's applyamt >= 100 filter, and the test expects
        // the second row to be used and no batch number to be set.
        assertEquals("", s2.getString("batchnum"));
        assertNull(s2.getDate("expectdate"));
    }

    /** Org 100 shows unlocked pool bills, org 200 does not; a bill of 100 found for both groups keeps 100's other bills. */
    @Test
    void autoScheduleKeepsDraftsFoundForBothPoolGroups() {
        // The app parameter lets org 100 see pool bills that are not locked; draft 92 sits in pool
        // 951 of company 200 with poollockstatus '1' and poollockorg 200.
        TestStore.open("{" + BASE + "," + PAY_RULE + ",'bos_appparam':[{'app':'cdm','viewtype':'08','org':100,'key':'isshowunlockbill','value':true}],"
                + "'cdm_billtype':[{'id':51,'settlementtype':'6','settlementtypebd':[32]}],'cdm_billpool':[{'id':951,'company':200,'enable':'1'}],"
                + "'cdm_receivablebill':[{'id':91,'amount':50,'availableamount':50," + DRAFT + "},"
                + "{'id':92,'amount':30,'availableamount':30,'billpool':951,'poollockstatus':'1','poollockorg':200," + DRAFT + "}],"
                + "'cdm_payandrecdraft_f7':[{'id':91,'amount':50,'availableamount':50},{'id':92,'amount':30,'availableamount':30}],"
                + "'cdm_draftbillf7':[{'id':91,'amount':50,'availableamount':50},{'id':92,'amount':30,'availableamount':30}],"
                + "'psd_queueticket_rule':[{'id':62,'selectsettletype':'redefinesettle','defaultsettletype':32,"
                + "'billpaytype':'draftbook','paymentchannel':'counter','primerule':'amount','balancerule':'ignore'}],"
                + "'psd_autoschedule_rule':[" + rule(71, 100, false, "{'onekeysche':true,'schedraftradio':1,'rowchengtrule':61,'rowticketrule':62}") + "],"
                + "'psd_schedulebill':[" + bill(201, 100, 100, 801, "") + "," + bill(202, 200, 10, 802, "") + "]}");
        // Errors are not checked here; only 201's drafts are.
        run("autoschedule", "psd_schedulebill", new Object[] {201L, 202L});
        // schedraftradio 1 asks for all 100 in drafts, and balancerule ignore is set, so both 91
        // (50) and 92 (30) are expected on 201.
        assertEquals(Arrays.asList(91L, 92L), draftIds(load("psd_schedulebill", 201)));
    }

    @Test
    void autoScheduleRefusesAndSavesNothingForFailedBills() {
        // Org 100's rule has a one-key row filtered to applyamt >= 100 and a row without
        // onekeysche; org 200 has a rule but no payer account, since BASE lists an account only
        // for org 100.
        TestStore.open("{" + BASE + "," + PAY_RULE + ",'psd_autoschedule_rule':["
                + rule(71, 100, false, "{'onekeysche':true,'scheradio':1,'rowchengtrule':61,"
                + "'e_datafilterdesc_real_TAG':'{\\'expression\\':\\'applyamt >= 100\\'}'},{'scheradio':1,'rowchengtrule':61}") + ","
                + rule(72, 200, false, "{'onekeysche':true,'scheradio':1,'rowchengtrule':61}") + "],"
                + "'psd_schedulebill':[" + bill(201, 100, 100, 801, ",'schedulstatus':'yetschedule','amount':70") + ","
                + bill(202, 100, 50, 802, "") + "," + bill(203, 200, 100, 803, "") + "," + bill(204, 100, 120, 804, "") + "]}");
        // Four outcomes in one call: 201 is not unscheduled, 202 at 50 has no matching one-key
        // row, 203 has no payer account, and 204 succeeds.
        Map<Object, String> errors = run("autoschedule", "psd_schedulebill", new Object[] {201L, 202L, 203L, 204L});
        assertEquals("S201:请选择排程状态为未排程的付款申请单。", errors.get(201L));
        assertEquals("S202:无符合条件的一键自动排程规则，请确认。", errors.get(202L));
        assertEquals("S203:付款排程单号S203的排款付款账户不能为空。", errors.get(203L));
        // One bill's failure does not stop the others, and the failed bills keep an empty
        // billstatus and amount 0, so none of their changes were saved.
        assertFalse(errors.containsKey(204L));
        assertAmt("70", dec("psd_schedulebill", 201, "amount"));
        for (long id : new long[] {202, 203}) {
            assertEquals("", load("psd_schedulebill", id).getString("billstatus"));
            assertAmt("0", dec("psd_schedulebill", id, "amount"));
        }
        assertEquals("yetschedule", load("psd_schedulebill", 204).getString("schedulstatus"));
    }

    @Test
    void autoScheduleFlagsBillWithoutChannelsUnderRestrictedSettleTypes() {
        // Both settlement types get the channel list "counter,bei"; rule 64 is rule 61 with a null
        // channel, ticket rule 62 has a null channel, and cas_accountcash appears again later to
        // add account 42 for org 200.
        TestStore.open("{" + BASE.replace("'6'}", "'6','paymentchannel':'counter,bei'}").replace("'0'}", "'0','paymentchannel':'counter,bei'}")
                + "," + PAY_RULE.replace("]}]", "]},{'id':64,'defaultentry':[{'erulefield':1000017,'eproposal':1000101,'eval':'31'},"
                + "{'erulefield':1000018,'eproposal':1000101,'eval':null},{'erulefield':1000009,'eproposal':1000105}]}]")
                + ",'cdm_billtype':[{'id':51,'settlementtype':'6','settlementtypebd':[32]}],"
                + "'cdm_receivablebill':[{'id':91,'amount':50,'availableamount':50," + DRAFT + "}],"
                + "'cdm_payandrecdraft_f7':[{'id':91,'amount':50,'availableamount':50}],'cdm_draftbillf7':[{'id':91,'amount':50,'availableamount':50}],"
                + "'psd_queueticket_rule':[{'id':62,'selectsettletype':'redefinesettle','defaultsettletype':32,"
                + "'billpaytype':'draftbook','paymentchannel':null,'primerule':'amount','balancerule':'transfund'}],"
                + "'psd_autoschedule_rule':[" + rule(71, 100, false, "{'onekeysche':true,'scheradio':0.6,'schedraftradio':0.4,"
                + "'rowchengtrule':64,'rowticketrule':62}") + "," + rule(72, 200, false, "{'onekeysche':true,'scheradio':1,'rowchengtrule':61}")
                + "],'cas_accountcash':[{'id':41,'org':100,'isdefaultpayer':true},{'id':42,'org':200,'isdefaultpayer':true}],"
                + "'psd_schedulebill':[" + bill(201, 100, 200, 801, "") + "," + bill(203, 200, 100, 803, "") + "]}");
        Map<Object, String> errors = run("autoschedule", "psd_schedulebill", new Object[] {201L, 203L});
        // The missing cash channel and the missing draft channel are both reported for 201, joined
        // by errors().
        assertEquals("S201:付款排程单号S201的排款支付渠道不能为空。|S201:付款排程单号S201的排票支付渠道不能为空。", errors.get(201L));
        // Only 201 fails; 203 goes through rule 72, which uses rule 61 with the counter channel.
        assertEquals(1, errors.size());
        assertEquals("", load("psd_schedulebill", 201).getString("billstatus"));
        assertEquals("yetschedule", load("psd_schedulebill", 203).getString("schedulstatus"));
    }

    /**
     * 201 is all cash with a cash account and no batch; 202 is partly scheduled (50 of 80, balance
     * 30) on settlement type 32; 203 shares batch B1 with 202 but has no settlement type.
     */
    static final String PAY_BILLS = "'psd_schedulebill':["
            + "{'id':201,'billno':'S1','currency':1,'schedulstatus':'yetschedule','applyamt':100,'amount':100,'exchangerate':1,"
            + "'settletype':31,'acctbanktype':'cas_accountcash','acctbank':41,'entrys':[{'e_billtype':'schebill'}]},"
            + "{'id':202,'billno':'S2','currency':1,'schedulstatus':'yetschedule','applyamt':80,'amount':50,'balanceamt':30,"
            + "'waitpayamt':80,'exchangerate':1,'batchnum':'B1','settletype':32,'entrys':[{'e_billtype':'schebill'}]},"
            + "{'id':203,'billno':'S3','currency':1,'schedulstatus':'yetschedule','applyamt':60,'amount':60,'exchangerate':1,"
            + "'batchnum':'B1'}]";

    @Test
    void pay() {
        TestStore.open("{" + BASE + "," + PAY_BILLS + "}");
        // Only 203 is refused; 201 and 202 each get a pay bill.
        Map<Object, String> errors = run("pay", "psd_schedulebill", new Object[] {201L, 202L, 203L});
        assertEquals(1, errors.size());
        assertEquals("S3:付款失败, 详情请查看单据付款异常信息字段", errors.get(203L));

        DynamicObject s1 = load("psd_schedulebill", 201);
        assertEquals("paying", s1.getString("schedulstatus"));
        // The schedule row of a fully paid bill is replaced by one paybill row that points at the
        // new cas_paybill and its first entry.
        assertEquals(1, s1.getDynamicObjectCollection("entrys").size());
        DynamicObject row = s1.getDynamicObjectCollection("entrys").get(0);
        assertEquals("paybill", row.getString("e_billtype"));
        DynamicObject payBill = load("cas_paybill", row.getLong("e_payid"));
        assertEquals(payBill.getString("billno"), s1.getString("paymentno"));
        assertEquals(payBill.getDynamicObjectCollection("entry").get(0).getLong("id"), row.getLong("e_payentryid"));
        // Nothing is left to pay, and no response status stays after a successful push.
        assertAmt("0", s1.getBigDecimal("waitpayamt"));
        assertNull(s1.getString("payrespstatus"));
        // bank-draft settlement fills the draft pay fields; a remaining balance keeps the schedule row
        DynamicObject s2 = load("psd_schedulebill", 202);
        // The pay row plus the kept schedule row for the remaining 30.
        assertEquals(2, s2.getDynamicObjectCollection("entrys").size());
        assertEquals("", s2.getString("paymentno"));
        assertTrue(s2.getString("draftpayno").length() > 0);
        // waitpayamt 80 less the 50 paid leaves 30.
        assertAmt("30", s2.getBigDecimal("waitpayamt"));
        // Bills in batch B1 share a batchpayid, and 201, which has no batch, gets a different one.
        assertEquals(s2.getString("batchpayid"), load("psd_schedulebill", 203).getString("batchpayid"));
        assertFalse(s2.getString("batchpayid").equals(s1.getString("batchpayid")));
        // the cash module refused 203 (no settlement type): flagged, still paying
        DynamicObject s3 = load("psd_schedulebill", 203);
        assertEquals("pusherr", s3.getString("payrespstatus"));
        assertEquals("paying", s3.getString("schedulstatus"));
        assertTrue(s3.getString("payerrmsg").length() > 0);
    }

    @Test
    void payNeedsEveryBillScheduled() {
        // Only 201 is switched to noschedule, so the selection is mixed.
        TestStore.open("{" + BASE + "," + PAY_BILLS.replace("'id':201,'billno':'S1','currency':1,'schedulstatus':'yetschedule'",
                "'id':201,'billno':'S1','currency':1,'schedulstatus':'noschedule'") + "}");
        Map<Object, String> errors = run("pay", "psd_schedulebill", new Object[] {201L, 202L});
        // The refusal has no pk and lands under "none"; 202 is untouched and no cas_paybill
        // exists, so the check runs before any bill is paid.
        assertEquals("排程单付款失败， 排程单状态不全为已排程。", errors.get("none"));
        assertEquals("yetschedule", load("psd_schedulebill", 202).getString("schedulstatus"));
        assertEquals("", load("psd_schedulebill", 202).getString("batchpayid"));
        assertEquals(0, BusinessDataServiceHelper.load("cas_paybill", "id", new QFilter[0]).length);
    }

    /**
     * D1 has 100 available and D2 has 500 in both draft entities; bill 301 pays by draftbook, and
     * 302 has no draft pay method.
     */
    static final String DRAFTS = "'cdm_payandrecdraft_f7':[{'id':91,'draftbillno':'D1','availableamount':100},"
            + "{'id':92,'draftbillno':'D2','availableamount':500}],"
            + "'cdm_draftbillf7':[{'id':91,'availableamount':100},{'id':92,'availableamount':500}],"
            + "'psd_schedulebill':[{'id':301,'billno':'S1','draftpaymethod':'draftbook'},{'id':302,'billno':'S2'}]";

    /** The stored bill with its draft selection replaced, as the page hands it to save. */
    static DynamicObject select(long billId, long draftId, String transferAmt) {
        DynamicObject scheBill = load("psd_schedulebill", billId);
        DynamicObject draft = load("cdm_draftbillf7", draftId);
        // The multi-select draftno and the draftinfoentry rows are both replaced, so they agree on
        // the single draft.
        scheBill.getDynamicObjectCollection("draftno").clear();
        scheBill.getDynamicObjectCollection("draftno").addNew().set("fbasedataid", draft);
        scheBill.getDynamicObjectCollection("draftinfoentry").clear();
        DynamicObject row = scheBill.getDynamicObjectCollection("draftinfoentry").addNew();
        row.set("de_draftinfo", draft);
        // The transfer amount is what the save is expected to lock from the draft's available
        // amount.
        row.set("de_transferamt", new BigDecimal(transferAmt));
        return scheBill;
    }

    static Map<Object, String> save(DynamicObject... bills) {
        // Saves the objects as they are passed, not stored keys, so unsaved changes reach the
        // operation.
        return errors(OperationServiceHelper.executeOperate("save", "psd_schedulebill", bills, OperateOption.create()));
    }

    @Test
    void saveDraftSelection() {
        TestStore.open("{" + DRAFTS + "}");
        // 301 locks 50 of D1 and 302 locks 200 of D2 in one save.
        assertTrue(save(select(301, 91, "50"), select(302, 92, "200")).isEmpty());
        DynamicObject s1 = load("psd_schedulebill", 301);
        long logId = s1.getDynamicObjectCollection("draftinfoentry").get(0).getLong("de_draftlogid");
        DynamicObject log = load("cdm_draftlocklog", logId);
        assertEquals(91L, log.getLong("draftid"));
        assertEquals(301L, log.getLong("sourcebillid"));
        // 301 pays by draftbook and its lock log has billtrade endorse; 302 has no pay method and
        // gets relatedpay.
        assertEquals("endorse", log.getString("billtrade"));
        // 100 − 50 leaves 50 on D1.
        assertAmt("50", dec("cdm_payandrecdraft_f7", 91, "availableamount"));
        // The lock also writes the bill id, as text, onto the draft.
        assertEquals("301", load("cdm_draftbillf7", 91).getString("locksourcebillid"));
        assertEquals("relatedpay", load("cdm_draftlocklog",
                load("psd_schedulebill", 302).getDynamicObjectCollection("draftinfoentry").get(0).getLong("de_draftlogid")).getString("billtrade"));
        // 500 − 200 leaves 300 on D2.
        assertAmt("300", dec("cdm_draftbillf7", 92, "availableamount"));
    }

    @Test
    void saveDraftSelectionReleasesChecksAndReportsFailedLocks() {
        TestStore.open("{" + DRAFTS + "}");
        assertTrue(save(select(301, 91, "50")).isEmpty());
        // another draft replaces D1: D1 is released, D2 locked
        assertTrue(save(select(301, 92, "200")).isEmpty());
        // D1 is back to its full 100 and unlocked, while D2 is down to 300.
        assertAmt("100", dec("cdm_payandrecdraft_f7", 91, "availableamount"));
        assertEquals("", load("cdm_draftbillf7", 91).getString("locksourcebillid"));
        assertAmt("300", dec("cdm_payandrecdraft_f7", 92, "availableamount"));
        assertEquals(Arrays.asList(92L), draftIds(load("psd_schedulebill", 301)));
        // unchanged selection: no lock call, nothing moves
        assertTrue(save(load("psd_schedulebill", 301)).isEmpty());
        assertAmt("300", dec("cdm_payandrecdraft_f7", 92, "availableamount"));
        // a new draft over its available amount is refused by the validator, nothing saved or locked
        Map<Object, String> errors = save(select(302, 91, "800"));
        // 800 is more than D1's 100, so the validator refuses before any lock and the stored bill
        // keeps an empty draftno.
        assertEquals("S2 排程单对应 D1 票面信息转让金额不能大于票据的可用金额，当前转让金额为 800，可用金额为 100，请修改。", errors.get(302L));
        assertAmt("100", dec("cdm_payandrecdraft_f7", 91, "availableamount"));
        assertTrue(load("psd_schedulebill", 302).getDynamicObjectCollection("draftno").isEmpty());
        // raising the amount of a kept draft beyond what is left fails in the draft module
        errors = save(select(301, 92, "600"));
        assertEquals("排程单（S1）锁票失败，详情请检查票据管理锁票日志信息。", errors.get(301L));
        assertAmt("300", dec("cdm_payandrecdraft_f7", 92, "availableamount"));
    }

    /** A bill not stored yet with one draft picked, as the page hands a new bill to save. */
    static DynamicObject fresh(long billId, long draftId, String transferAmt) {
        // newDynamicObject gives a bill that is not yet stored; id and billno are set by hand so
        // the lock and the messages can name it.
        DynamicObject scheBill = BusinessDataServiceHelper.newDynamicObject("psd_schedulebill");
        scheBill.set("id", billId);
        scheBill.set("billno", "S" + billId);
        DynamicObject draft = load("cdm_draftbillf7", draftId);
        scheBill.getDynamicObjectCollection("draftno").addNew().set("fbasedataid", draft);
        DynamicObject row = scheBill.getDynamicObjectCollection("draftinfoentry").addNew();
        row.set("de_draftinfo", draft);
        row.set("de_transferamt", new BigDecimal(transferAmt));
        return scheBill;
    }

    @Test
    void saveDraftsOfNewBillsAndWithoutDraftEntries() {
        TestStore.open("{" + DRAFTS + "}");
        // drafts picked without draft entry rows are locked, on a stored bill and on a new one
        DynamicObject stored = select(301, 91, "0");
        stored.getDynamicObjectCollection("draftinfoentry").clear();
        assertTrue(save(stored).isEmpty());
        assertEquals("301", load("cdm_draftbillf7", 91).getString("locksourcebillid"));
        DynamicObject created = fresh(303, 92, "0");
        created.getDynamicObjectCollection("draftinfoentry").clear();
        assertTrue(save(created).isEmpty());
        assertEquals("303", load("cdm_draftbillf7", 92).getString("locksourcebillid"));
        // two new bills take 60 each of D1's 100: the second lock fails and is reported on that bill
        Map<Object, String> errors = save(fresh(304, 91, "60"), fresh(305, 91, "60"));
        // 304 takes 60 of D1's 100 first; 305 asks for 60 of the 40 left, fails, and is reported
        // alone, and D1 stays at 40.
        assertEquals("{305=排程单（S305）锁票失败，详情请检查票据管理锁票日志信息。}", errors.toString());
        assertAmt("40", dec("cdm_payandrecdraft_f7", 91, "availableamount"));
    }

    @Test
    void lockAndReleaseReceivingBills() {
        // 501 is free, 502 is used by source bill 12, 503 by batch B9, and 504 by source bill 14;
        // rows 11 to 13 have e_isbilldibs true, row 14 false, and only row 11 names an
        // e_dibsbalance (501).
        TestStore.open("{'cas_recbill':[{'id':501},{'id':502,'isused':true,'usesourcebill':'12'},"
                + "{'id':503,'isused':true,'usebatchnum':'B9'},{'id':504,'isused':true,'usesourcebill':'14'}],"
                + "'psd_schebillcalc':[{'id':900,'entryentity':[{'e_id':11,'e_isbilldibs':true,'e_dibsbalance':501},"
                + "{'e_id':12,'e_isbilldibs':true},{'e_id':13,'e_isbilldibs':true,'e_batchnum':'B9'},"
                + "{'e_id':14,'e_isbilldibs':false}]}]}");
        // The submit is expected to lock 501 for row 11 and release 502 and 503, held by
        // e_isbilldibs rows without e_dibsbalance, while 504, held by row 14, stays used.
        assertTrue(run("submit", "psd_schebillcalc", new Object[] {900L}).isEmpty());
        DynamicObject locked = load("cas_recbill", 501);
        assertTrue(locked.getBoolean("isused"));
        // The lock records the owning row's e_id as text.
        assertEquals("11", locked.getString("usesourcebill"));
        assertFalse(load("cas_recbill", 502).getBoolean("isused"));
        assertFalse(load("cas_recbill", 503).getBoolean("isused"));
        assertTrue(load("cas_recbill", 504).getBoolean("isused"));
    }
}
