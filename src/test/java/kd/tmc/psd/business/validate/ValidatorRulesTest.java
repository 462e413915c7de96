/*
 * Covers the branches of the automatic-schedule-rule, schedule-bill and processor validators,
 * using the data helpers and run from ValidatorJobsTest. Rule rows are built from a format
 * template, and several tests reopen the store partway through to check a second scenario.
 * assertHas checks that each expected part appears in a '|'-joined error string without fixing
 * their order. Processor tests pass the serialized models as the key_payschemodel option, except
 * submitRowChecks, which relies on the entry rows stored on the processors.
 */
package kd.tmc.psd.business.validate;

import static kd.tmc.psd.business.validate.ValidatorJobsTest.BASE;
import static kd.tmc.psd.business.validate.ValidatorJobsTest.bill;
import static kd.tmc.psd.business.validate.ValidatorJobsTest.models;
import static kd.tmc.psd.business.validate.ValidatorJobsTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.TestStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.service.PayScheServiceFactory;

/** Rules, branches and error paths of the rule, schedule-bill and processor validators. */
class ValidatorRulesTest {

    /**
     * %1$d reuses the id for the number AR<id> and the name R<id>; expireddate is left unquoted so
     * JSON null can be written; the last %s adds extra members with their own leading comma.
     */
    private static final String RULE = "{'id':%d,'number':'AR%1$d','name':'R%1$d','enable':'%s','enabledate':'%s','expireddate':%s%s}";

    private static String rule(long id, String enable, String from, String to, String more) {
        // A null end date becomes JSON null, so rule(24, "0", "2032-01-01", null, "") has no
        // expiry; any other date is quoted.
        return String.format(RULE, id, enable, from, to == null ? "null" : "'" + to + "'", more);
    }

    private static void assertHas(String errors, String... parts) {
        for (String part : parts) {
            // On failure, reports the missing part together with the whole error string.
            assertTrue(errors.contains(part), part + " not in " + errors);
        }
    }

    @Test
    void autoRuleSaveOverlaps() {
        // rules without org: only the stored rule that overlaps is named
        TestStore.open("{'psd_autoschedule_rule':[" + rule(20, "1", "2025-01-01", "2030-12-31", "") + ","
                + rule(21, "1", "2025-01-01", "2027-06-30", "") + "," + rule(23, "0", "2029-01-01", "2031-12-31", "") + ","
                + rule(24, "0", "2032-01-01", null, "") + "]}");
        // Rule 23 (2029 to 2031) overlaps enabled rule 20 (2025 to 2030) but not 21, which ends in
        // mid-2027; 24 starts in 2032 and overlaps no enabled rule.
        Map<Object, String> errors = run("save", "psd_autoschedule_rule", "23,24");
        assertEquals("系统中适用组织为空的规则(AR20)，有效时间存在重叠。", errors.get(23L));
        assertEquals(1, errors.size());
        // rules with org: one message per stored overlapping rule of a shared org
        TestStore.open("{" + BASE + ",'psd_autoschedule_rule':[" + rule(10, "1", "2026-01-01", "2026-12-31", ",'orgentryentity':[{'org':1}]")
                + "," + rule(11, "1", "2027-01-01", "2027-12-31", ",'orgentryentity':[{'org':1},{'org':2}]") + ","
                + rule(12, "0", "2026-06-01", "2027-06-30", ",'orgentryentity':[{'org':1}]") + ","
                + rule(13, "0", "2026-06-01", "2027-06-30", ",'orgentryentity':[{'org':3}]") + "]}");
        // Rule 12 (mid-2026 to mid-2027) on org 1 overlaps both 10 and 11, so it gets two
        // messages; 13 on org 3 shares no org with an enabled rule.
        errors = run("save", "psd_autoschedule_rule", "12,13");
        // The org is shown by its BASE name, O1.
        assertEquals("组织“O1”启用状态的自动排程规则“R10”与“R12”存在启用期间重叠，请调整启用日期范围。|"
                + "组织“O1”启用状态的自动排程规则“R11”与“R12”存在启用期间重叠，请调整启用日期范围。", errors.get(12L));
        assertEquals(1, errors.size());
    }

    @Test
    void autoRuleSaveOneKeyRows() {
        // Template for one one-key rule item: name, cash ratio, draft ratio, then extra fields
        // with a leading comma.
        String row = ",'entryentity':[{'e_rulename':'%s','onekeysche':true,'scheradio':%s,'schedraftradio':%s%s}]";
        // Queue rule 2 has bill pay type draftpay and queue rule 3 another type; payment rule 1
        // only needs to exist so it can be referenced.
        TestStore.open("{'psd_payment_rule':[{'id':1}],'psd_queueticket_rule':[{'id':2,'billpaytype':'draftpay'},{'id':3,'billpaytype':'x'}],"
                + "'psd_autoschedule_rule':["
                + rule(50, "0", "2030-01-01", null, String.format(row, "half", 0.5, 0.5, "")) + ","
                + rule(51, "0", "2030-01-01", null, String.format(row, "cash", 1, 0, "")) + ","
                + rule(52, "0", "2030-01-01", null, String.format(row, "draft", 0, 1, "")) + ","
                + rule(53, "0", "2030-01-01", null, String.format(row, "other", 0, 1, ",'rowticketrule':3")) + ","
                + rule(54, "0", "2030-01-01", null, String.format(row, "ok", "1.00", 0, ",'rowchengtrule':1,'rowticketrule':2")) + "]}");
        // Rule 50 splits half and half; 51 is full cash with no cash rule; 52 is full draft with
        // no draft rule; 53 uses draft rule 3, which is not draftpay; 54 gives the ratio as the
        // string "1.00", sets both rules and passes.
        Map<Object, String> errors = run("save", "psd_autoschedule_rule", "50,51,52,53,54");
        assertEquals("保存失败，开启一键自动排程时，仅支持全额排款或全额排票，请重新确认规则项half。", errors.get(50L));
        assertEquals("保存失败，全额排款时，规则项“cash”的排款规则不允许为空。", errors.get(51L));
        assertEquals("保存失败，全额排票时，规则项“draft”的排票规则不允许为空。", errors.get(52L));
        assertEquals("保存失败，一键排程进行全额排票时仅支持选择票据付款方式为“开票付款”的排票规则，请确认。", errors.get(53L));
        assertFalse(errors.containsKey(54L));
    }

    @Test
    void autoRuleEnableChecks() {
        TestStore.open("{" + BASE + ",'psd_autoschedule_rule':["
                + rule(30, "1", "2026-01-01", "2026-12-31", ",'orgentryentity':[{'org':1}]") + ","
                + rule(32, "1", "2026-01-01", "2026-02-01", ",'orgentryentity':[{'org':1}]") + ","
                + rule(33, "0", "2026-06-01", "2027-12-31", ",'orgentryentity':[{'org':1}]") + ","
                + rule(34, "0", "2026-01-01", "2027-12-31", "") + "," + rule(35, "1", "2026-01-01", "2027-12-31", "") + ","
                + rule(36, "1", "2026-01-01", "2027-12-31", "") + "]}");
        // Rule 33 on org 1 overlaps enabled rule 30 but not 32, which ends before 33 starts; 34
        // has no org and overlaps both org-less rules 35 and 36, yet only AR35 is named.
        Map<Object, String> errors = run("enable", "psd_autoschedule_rule", "32,33,34");
        assertEquals("组织“O1”启用状态的自动排程规则“R30”与“R33”存在启用期间重叠，请调整启用日期范围。", errors.get(33L));
        assertEquals("系统中适用组织为空的规则(AR35)，有效时间存在重叠。", errors.get(34L));
        assertEquals(2, errors.size());
        // rules of one batch are compared with each other: the first one passing is enabled
        TestStore.open("{" + BASE + ",'psd_autoschedule_rule':[" + rule(37, "0", "2030-01-01", "2030-12-31", ",'orgentryentity':[{'org':2}]") + ","
                + rule(38, "0", "2030-06-01", "2031-12-31", ",'orgentryentity':[{'org':1},{'org':2}]") + ","
                + rule(39, "0", "2030-01-01", "2030-12-31", "") + "," + rule(40, "0", "2030-06-01", null, "") + "]}");
        // Rule 37 passes first, so 38, which shares org 2 from mid-2030, is reported against it;
        // likewise 39 passes and the open-ended rule 40 is reported against AR39.
        errors = run("enable", "psd_autoschedule_rule", "37,38,39,40");
        assertEquals("组织“O2”启用状态的自动排程规则“R37”与“R38”存在启用期间重叠，请调整启用日期范围。", errors.get(38L));
        assertEquals("系统中适用组织为空的规则(AR39)，有效时间存在重叠。", errors.get(40L));
        assertEquals(2, errors.size());
    }

    @Test
    void scheduleBillFlagsAndPayBills() {
        // Bill 82 fails three separate checks, on isexistchangedate, prescheduleid and
        // entrustpayid, and all three messages land on the one bill.
        TestStore.open("{'psd_schedulebill':[{'id':82,'billno':'S82','schedulstatus':'noschedule','isexistchangedate':true,"
                + "'prescheduleid':7,'entrustpayid':9}]}");
        assertEquals("该付款排程单存在改期记录，不允许删除。|该付款排程单为转期生成的单据，不允许删除。|"
                + "付款排程单：S82由委托付款生成，不允许拆分或取消合并或删除。", run("delete", "psd_schedulebill", "82").get(82L));
        // Pay bill 111 is deferred with matchflag "1", and 112 has matchflag "2". Bill 103's
        // paybill entry points to 999, which does not exist; its schebill entry to 111 does not
        // stand in for it.
        TestStore.open("{'cas_paybill':[{'id':111,'priority':'defer','matchflag':'1'},{'id':112,'matchflag':'2'}],'psd_schedulebill':["
                + "{'id':102,'schedulstatus':'paying','entrys':[{'e_billtype':'paybill','e_payid':111}]},"
                + "{'id':103,'schedulstatus':'paying','entrys':[{'e_billtype':'paybill','e_payid':999},{'e_billtype':'schebill','e_payid':111}]},"
                + "{'id':104,'schedulstatus':'paying','entrys':[{'e_billtype':'paybill','e_payid':112}]}]}");
        Map<Object, String> errors = run("cancelpay", "psd_schedulebill", "102,103,104");
        assertEquals("暂缓付款单据不允许撤回。|付款单已匹配流水。", errors.get(102L));
        assertEquals("付款单不存在。", errors.get(103L));
        // Bill 104, whose pay bill has matchflag "2", passes.
        assertEquals(2, errors.size());
    }

    @Test
    void chargeBackSettings() {
        // Only org 2 sets chargebackset to delete, so bills 120 (company 1) and 123 (company 2)
        // together mix two settings.
        TestStore.open("{" + BASE + ",'bos_appparam':[{'app':'psd','org':2,'key':'chargebackset','value':'delete'}],"
                + "'cas_paybill':[{'id':130,'billstatus':'C'}],'psd_schedulebill':["
                + "{'id':120,'company':1,'schedulstatus':'yetschedule','entrys':[{'e_billtype':'schebill','e_payid':130}]},"
                + "{'id':121,'company':1,'schedulstatus':'paying'},"
                + "{'id':123,'company':2,'schedulstatus':'noschedule'}]}");
        Map<Object, String> errors = run("chargeback", "psd_schedulebill", "120,123");
        assertEquals("当前所选排程单的“排程单退单设置”不允许同时存在退单和删除两种配置。", errors.get(123L));
        assertEquals(1, errors.size());
        // With key_isskipvalidate=1, even paying bill 121 alongside 123 produces no error.
        assertTrue(run("chargeback", "psd_schedulebill", "121,123", "key_isskipvalidate=1").isEmpty());
    }

    /** Merged batch B1 at rate 6.5: 60 + 40 applied against 390 scheduled and the given draft amount. */
    private static void openMerged(String draftAmt, boolean dibs) {
        TestStore.open("{" + BASE + ",'psd_schedealbill':[{'id':9,'billstatus':'A'}],'psd_schedulebill':["
                + bill(201, "'batchnum':'B1','ismasterdata':true,'exchangerate':6.5,'applyamt':60,'amount':390,'isbilldibs':" + dibs) + ","
                + bill(202, "'batchnum':'B1','exchangerate':6.5,'applyamt':40,'draftamt':" + draftAmt) + "],"
                + "'psd_schebillcalc':[{'id':210}]}");
    }

    @Test
    void mergedBatchFullAmount() {
        // At currency 5's precision of 2, the draft 259.995 counts as 260, so 390 + 260 equals the
        // applied (60 + 40) × 6.5 = 650.
        openMerged("259.995", false);
        assertTrue(run("save", "psd_schebillcalc", "210", models()).isEmpty());
        openMerged("259", false);
        // A draft of 259 leaves 1 unscheduled; the error has no primary key and is found under
        // "none".
        assertEquals("操作失败。合并批次号B1未全额排程，请修改后再保存。", run("save", "psd_schebillcalc", "210", models()).get("none"));
        assertEquals("操作失败。合并批次号[B1]未全额排程，请修改后再提交。", run("submit", "psd_schebillcalc", "210", models()).get("none"));
        // With isbilldibs on the master bill, the same shortfall is accepted.
        openMerged("259", true);
        assertTrue(run("save", "psd_schebillcalc", "210", models()).isEmpty());
    }

    @Test
    void draftInfoChecks() {
        String drafts = "";
        // Drafts 401 to 404, each with a face amount of 30; a comma goes only before later items.
        for (int i = 401; i <= 404; i++) {
            drafts += (i > 401 ? "," : "") + "{'id':" + i + ",'amount':30}";
        }
        TestStore.open("{" + BASE + ",'cdm_draftbillf7':[" + drafts + "],'psd_schedealbill':[{'id':9,'billstatus':'A'}],'psd_schedulebill':["
                + bill(301, "'applyamt':30,'draftamt':30,'draftinfoentry':[{'de_draftinfo':401,'de_transferamt':0}]") + ","
                + bill(302, "'applyamt':30,'draftamt':30,'draftinfoentry':[{'de_draftinfo':402,'de_transferamt':-5}]") + ","
                + bill(303, "'applyamt':30,'draftamt':30,'isbilldibs':true,'draftinfoentry':[{'de_draftinfo':403,'de_transferamt':-5}]") + ","
                + bill(304, "'batchnum':'B2','applyamt':30,'draftamt':30,'draftinfoentry':[{'de_draftinfo':404,'de_transferamt':10}]") + "],"
                + "'psd_schebillcalc':[{'id':310},{'id':311}]}");
        // Every bill belongs to processor 9, so all of these errors are reported on the first
        // processor, 310.
        String errors = run("save", "psd_schebillcalc", "310,311", models()).get(310L);
        // Transfer 0 on S301 gives both the must-be-positive and the mismatch messages; S302's -5
        // is reported with its value; S303 with dibs gets the negative message; B2 is named by
        // batch, not as S304.
        assertHas(errors, "S301 排程单对应的票面信息内的票据转让金额需大于0。", "S301 排程单对应的票面信息内的票据转让金额与排票金额不相等",
                "S302 排程单对应票面信息转让金额不能小于0，当前金额为 -5", "S303 排程单对应票面信息转让金额不能小于0",
                "批次号为B2 排程单对应的票面信息内的票据转让金额与排票金额不相等");
        // A negative amount does not also raise the mismatch message, and bill S304 is never
        // named.
        assertFalse(errors.contains("S302 排程单对应的票面信息内的票据转让金额与排票金额不相等") || errors.contains("S304"), errors);
        // Processor 311 still saves to status A.
        assertEquals("A", BusinessDataServiceHelper.loadSingle(311L, "psd_schebillcalc").getString("billstatus"));
        // transfer amounts the page left empty are reported and count as zero
        TestStore.open("{" + BASE + ",'cdm_draftbillf7':[{'id':405,'amount':30},{'id':406,'amount':30}],'psd_schedealbill':[{'id':9,'billstatus':'A'}],"
                + "'psd_schedulebill':[" + bill(305, "'applyamt':30,'draftamt':30,'draftpaymethod':'draftbook','draftno':[405],'draftinfoentry':[{'de_draftinfo':405}]") + ","
                + bill(306, "'applyamt':30,'draftamt':30,'isbilldibs':true,'draftinfoentry':[{'de_draftinfo':406}]") + "],'psd_schebillcalc':[{'id':312}]}");
        // Loads the models directly so every transfer amount can be cleared before serializing,
        // which models() cannot do.
        List<PayScheCalcModel> list = PayScheServiceFactory.getPayScheService(null).loadProcessor(9L).getResult();
        list.forEach(m -> m.getPayScheDraftInfos().forEach(d -> d.setTransferAmt(null)));
        String option = "key_payschemodel=" + PayScheCalcModel.serializeList(list);
        // S305 gets the positivity and mismatch messages, as if its amount were zero; S306 with
        // dibs gets only the positivity message.
        assertEquals("S305 排程单对应的票面信息内的票据转让金额需大于0。|S305 排程单对应的票面信息内的票据转让金额与排票金额不相等，请修改。|S306 排程单对应的票面信息内的票据转让金额需大于0。",
                run("save", "psd_schebillcalc", "312", option).get(312L));
        assertHas(run("submit", "psd_schebillcalc", "312", option).get(312L), "S305 排程单对应的票面信息内的票据转让金额需大于0。");
    }

    @Test
    void submitModelChecks() {
        // Org 1's emptyacctsettletype parameter names type 603; S406 uses 603 without an account
        // and raises no error.
        TestStore.open("{" + BASE + ",'bos_appparam':[{'app':'psd','org':1,'key':'emptyacctsettletype','value':'603'}],"
                + "'bd_settlementtype':[{'id':601},{'id':602,'paymentchannel':'bei'},{'id':603},{'id':607,'settlementtype':'7'}],"
                + "'cas_accountcash':[{'id':701}],'bd_accountbanks':[{'id':802,'currency':[6]}],"
                + "'psd_schedealbill':[{'id':9,'billstatus':'A'}],'psd_schedulebill':["
                + bill(400, "'schedulstatus':'yetchargeback','applyamt':10") + ","
                + bill(401, "'expectdate':null,'amount':10") + ","
                + bill(402, "'amount':10,'settletype':602,'paymentchannel':'counter','acctbanktype':'cas_accountcash','acctbank':701") + ","
                + bill(403, "'paycurrency':6,'draftamt':10,'draftpaymethod':'draftbook'") + ","
                + bill(404, "'draftamt':10,'draftsettletype':607,'draftpaychannel':'counter'") + ","
                + bill(405, "'amount':10,'settletype':601,'paymentchannel':'bei','acctbanktype':'bd_accountbanks','acctbank':802") + ","
                + bill(406, "'amount':10,'settletype':603,'paymentchannel':'counter'") + "],"
                + "'psd_schebillcalc':[{'id':410},{'id':411}]}");
        // S400 in yetchargeback is skipped; S401 lacks date, settlement type, account and channel;
        // S402's counter channel is outside type 602's bei; S403 drafts in pay currency 6 against
        // currency 5; S404's type 607 needs a settlement number; S405's account 802 holds only
        // currency 6.
        Map<Object, String> result = run("submit", "psd_schebillcalc", "410,411", models());
        String errors = result.get(410L);
        assertHas(errors, "“S401”的排程付款日期不能为空", "“S401”的排款结算方式不能为空", "请填写付款排程单“S401”的排款结算方式",
                "“S401”的排款付款账户不能为空", "“S401”的排款支付渠道不能为空", "“S402”的排款支付渠道不在选定的排款结算方式限定支付渠道范围内",
                "S403为异币种付款业务，不支持排票", "“S403”的排票结算方式不能为空", "“S403”的排票支付渠道不能为空", "“S403”的票据号不能为空",
                "请填写付款排程单“S403”的排票结算方式", "“S404”的结算号不能为空", "“S405”的付款账户不支持所选的付款币种",
                "“S405”的付款账户未开通银企直连");
        // S404 has a draft channel, so no draft-channel message is raised for it.
        assertFalse(errors.contains("S400") || errors.contains("S406") || errors.contains("“S404”的排票支付渠道"), errors);
        // All of these errors are collected on processor 410.
        assertEquals(1, result.size());
    }

    @Test
    void submitRowChecks() {
        TestStore.open("{" + BASE + ",'bd_settlementtype':[{'id':601},{'id':602}],'bd_accountstrategy':[{'id':901,'singlelimit':50}],"
                + "'bd_accountbanks':[{'id':801,'settlementtype':[602],'strategy':901}],'cas_payapplybill':[{'billno':'PA1'}],"
                + "'psd_schebillcalc':[{'id':500,'entryentity':["
                + "{'e_billno':'S1','e_entrustpayid':7,'e_amount':10,'e_balanceamt':5},"
                + "{'e_isarchivemerger':true,'e_batchnum':'B9','e_amount':10,'e_acctbanktype':'bd_accountbanks','e_acctbank':801,'e_settletype':601},"
                + "{'e_billno':'S3','e_draftamt':10,'e_draftpayacct':801,'e_draftsettletype':601},"
                + "{'e_billno':'S4','e_sourcebilltype':'cas_payapplybill','e_sourcebillnumber':'PA1','e_amount':10,'e_draftamt':10}]},"
                + "{'id':501,'entryentity':[{'e_billno':'S5','e_amount':40,'e_acctbanktype':'bd_accountbanks','e_acctbank':801,'e_settletype':602}]}]}");
        // No models option is passed, so submit reads the rows stored on the processors.
        Map<Object, String> errors = run("submit", "psd_schebillcalc", "500,501");
        // Row errors appear in row order: S1 has an entrust id with a balance left; the
        // archive-merged row is named by its batch B9; S3's draft type 601 is outside account
        // 801's allowed 602; S4 both pays and drafts an apply bill.
        assertEquals("付款排程单：S1由委托付款生成，不支持部分排款、部分排票、同时排款排票、批量排款、批量排票、自动排程、汇总排程。|"
                + "付款排程单号“B9”的排款结算方式不在排款付款账户的限定结算方式范围，请确认。|"
                + "付款排程单号“S3”的排票结算方式不在排款付款账户的限定结算方式范围，请确认。|"
                + "资金付款申请单不允许拆分，不可同时排款排票，也不可部分排款或部分排票。", errors.get(500L));
        // Processor 501 pays 40 from account 801, under its cap of 50, with the allowed type 602,
        // so it passes.
        assertEquals(1, errors.size());
    }

    @Test
    void billDibsChecks() {
        // Template arguments: draft id, transfer amount, then extra fields; %1$d reuses the draft
        // id for the draft-info row.
        String dibs = "'isbilldibs':true,'applyamt':100,'draftamt':100,'draftpaymethod':'draftbook','draftno':[%d],"
                + "'draftinfoentry':[{'de_draftinfo':%1$d,'de_transferamt':%d}]%s";
        // S601's draft face of 80 is below its apply amount of 100 and it has no receipt; S602 and
        // S603 use drafts of 120 with receipts 801 (10) and 802 (20).
        TestStore.open("{" + BASE + ",'cdm_draftbillf7':[{'id':701,'amount':80},{'id':702,'amount':120},{'id':703,'amount':120}],"
                + "'cas_recbill':[{'id':801,'actrecamt':10},{'id':802,'actrecamt':20}],'psd_schedealbill':[{'id':9,'billstatus':'A'}],"
                + "'psd_schedulebill':[" + bill(601, String.format(dibs, 701, 80, "")) + ","
                + bill(602, String.format(dibs, 702, 120, ",'dibsbalance':801")) + ","
                + bill(603, String.format(dibs, 703, 120, ",'dibsbalance':802")) + "],'psd_schebillcalc':[{'id':610}]}");
        // The outcomes fit a change check: 120 − 100 = 20 matches S603's receipt of 20 but not
        // S602's 10.
        String errors = run("submit", "psd_schebillcalc", "610", models()).get(610L);
        assertHas(errors, "付款排程单号S601的票据票面金额必须大于等于付款申请金额", "付款排程单S602进行票据找零业务, 所选票据或收款单金额有误");
        // S601 fails only the face-amount check, and S603 raises nothing.
        assertFalse(errors.contains("付款排程单S601进行") || errors.contains("S603的票据票面") || errors.contains("付款排程单S603进行"), errors);
    }
}
