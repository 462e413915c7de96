/*
 * Tests payment-schedule helpers against fixtures that TestStore.open loads from single-quoted
 * JSON, one store per test, with each test reopening the store before it reads. Each test builds
 * its data, calls a PaymentRuleHelper, PayScheHelper or SumSchePrimeRule method, and then checks
 * the result. For filter-building methods, the check runs the returned QFilters back through
 * QueryServiceHelper and compares the bill numbers that match. The private helpers numbers, rows,
 * draft, payDraft and form turn fixtures and results into short strings or minimal models. The
 * DRAFTS fixture is shared by both draft-picker tests.
 */
package kd.tmc.psd.business.service.paysche.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.TestStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.psd.business.service.paysche.autosche.bill.DraftBillLockCache;
import kd.tmc.psd.business.service.paysche.sumsche.data.SumSchePrimeRule;

/** Payment-rule upgrade and picker, draft picker filters, page draft locks, receipt-first check, prime rules. */
public class PayScheHelpersTest {

    /**
     * Runs the filters against the entity and joins the chosen field of every matching row with
     * single spaces, in query order, so a whole filter result can be compared as one string such
     * as "D1 D3 D4".
     */
    private static String numbers(String entity, String field, QFilter... filters) {
        return QueryServiceHelper.query(entity, field, filters).stream().map(r -> r.getString(field)).collect(Collectors.joining(" "));
    }

    /**
     * Reloads the rule so the comparison sees what was saved. It then renders each defaultentry
     * row as field:proposal:valdesc:eval, so an empty eval shows as nothing after the last colon.
     */
    private static String rows(long ruleId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, "psd_payment_rule");
        return rule.getDynamicObjectCollection("defaultentry").stream().map(e -> e.getDynamicObject("erulefield").getString("schebillprop")
                + ":" + e.getDynamicObject("eproposal").getString("number") + ":" + e.getString("evaldesc") + ":" + e.getString("eval"))
                .collect(Collectors.joining(" "));
    }

    /**
     * The rule stores its defaults only in the top-level fields (redefined settlement type 401,
     * channel counter, redefined account 451), with no defaultentry rows, so the upgrade has to
     * build those rows.
     */
    private static final String RULES = "{'bd_settlementtype':[{'id':401,'name':'Cash','settlementtype':'0'}],"
            + "'psd_defaultaccount':[{'id':451,'name':'Main'}],'psd_payment_rule':["
            + "{'id':601,'name':'R1','selectsettletype':'redefinesettle','defaultsettletype':401,'paymentchannel':'counter','selectpaymentacc':'redefine','defaultaccount':451}]}";

    @Test
    public void upgradeDefaultRuleOnce() {
        TestStore.open(RULES);
        PaymentRuleHelper.upgradeDefaultRule(601L);
        // The upgrade turns the four fields into four rows in a fixed order: constant settlement
        // type showing the name Cash with eval 401; constant channel showing its localized label
        // with eval counter; a condition row for the account showing Main with an empty eval; and
        // a crosstrantype row with proposal schedeal and nothing in it.
        assertEquals("settletype:const:Cash:401 paymentchannel:const:柜面:counter acctbank:condition:Main: crosstrantype:schedeal::", rows(601));
        DynamicObject acct = BusinessDataServiceHelper.loadSingle(601L, "psd_payment_rule").getDynamicObjectCollection("defaultentry").get(2);
        // Row index 2 is the account row; its id 451 is kept in the JSON evalcondition_tag, not in
        // eval.
        assertEquals("451", JSON.parseArray(acct.getString("evalcondition_tag")).getJSONObject(0).getString("val"));
        DynamicObject again = BusinessDataServiceHelper.loadSingle(601L, "psd_payment_rule");
        again.set("name", "changed");
        // On an already-upgraded rule the overload returns the very object passed in. The two
        // reloads below show that the unsaved name change was not persisted and that no rows were
        // added.
        assertSame(again, PaymentRuleHelper.upgradeDefaultRule(again));
        assertEquals("R1", BusinessDataServiceHelper.loadSingle(601L, "psd_payment_rule").getString("name"));
        assertEquals(4, BusinessDataServiceHelper.loadSingle(601L, "psd_payment_rule").getDynamicObjectCollection("defaultentry").size());
    }

    @Test
    public void defaultValuePicker() {
        TestStore.open("{'bd_settlementtype':[{'id':401,'number':'T1','settlementtype':'0','enable':'1'},{'id':402,'number':'T2','settlementtype':'5','enable':'1'},"
                + "{'id':403,'number':'T3','settlementtype':'4','enable':'1'},{'id':404,'number':'T4','settlementtype':'1','enable':'0'},{'id':405,'number':'T5','settlementtype':'3','enable':'1'}],"
                + "'bd_accountbanks':[{'id':801,'number':'A1','enable':'1','usebusiness':'payment'},{'id':802,'number':'A2','enable':'1','usebusiness':'receipt'},"
                + "{'id':803,'number':'A3','enable':'0','usebusiness':'payment'}]}");
        // Settlement types 402 and 403 (kinds 5 and 4) and the disabled 404 are excluded, which
        // leaves T1 and T5. The string "401" is parsed into the long selected row.
        ListShowParameter settle = (ListShowParameter) PaymentRuleHelper.makeDefaultValFormParam(false, "bd_settlementtype", "settletype", "401");
        assertEquals("T1 T5", numbers("bd_settlementtype", "number", settle.getListFilterParameter().getQFilters().toArray(new QFilter[0])));
        assertEquals("bd_settlementtype", settle.getFormId());
        assertEquals(401L, settle.getSelectedRow());
        // Only A1 is both enabled and for payment use, and the blank value leaves no row
        // preselected.
        ListShowParameter acct = (ListShowParameter) PaymentRuleHelper.makeDefaultValFormParam(false, "bd_accountbanks", "acctbank", " ");
        assertEquals("A1", numbers("bd_accountbanks", "number", acct.getListFilterParameter().getQFilters().toArray(new QFilter[0])));
        assertNull(acct.getSelectedRow());
        // With the first flag true, no list is returned; the form psd_paymentlistitem comes back
        // instead, with the target field passed as the custom parameter "field".
        FormShowParameter combo = PaymentRuleHelper.makeDefaultValFormParam(true, "bd_settlementtype", "paymentchannel", "401");
        assertEquals("psd_paymentlistitem", combo.getFormId());
        assertEquals("paymentchannel", combo.getCustomParams().get("field"));
        // The value is parsed as a number before any lookup, so a non-numeric value fails with
        // NumberFormatException.
        assertThrows(NumberFormatException.class, () -> PaymentRuleHelper.makeDefaultValFormParam(false, "bd_settlementtype", "settletype", "abc"));
    }

    /**
     * Builds a receivable draft that sits in the picker's baseline set (currency 11, bill type 21,
     * accepter bank 1021, company 31, amount 300). The text in more is appended after these keys,
     * so it can add fields or restate one of them, as draft(2, ...) does to make the amount 600.
     */
    private static String draft(int id, String more) {
        return "{'id':" + id + ",'billno':'D" + id + "','rptype':'receivebill','istransfer':true,'billstatus':'C','draftbillstatus':'registered',"
                + "'currency':11,'draftbilltype':21,'accepterbankno':'1021','company':31,'availableamount':300" + more + "}";
    }

    /**
     * Payable counterpart of draft: payable bill from source cdm, drawer company 31, receiver Sup,
     * amount 300, with more appended after the base keys in the same way.
     */
    private static String payDraft(int id, String more) {
        return "{'id':" + id + ",'billno':'P" + id + "','rptype':'paybill','billstatus':'C','draftbillstatus':'registered','currency':11,"
                + "'draftbilltype':21,'drawercompany':31,'receivername':'Sup','source':'cdm','availableamount':300" + more + "}";
    }

    /**
     * Each numbered draft differs from the baseline in about one field, so a bill that disappears
     * from a result points to one filter condition. Draft 46 of cdm_draftbillf7 exists only so
     * that cas_paybill 61 can reference it. Schedule calc 71 ties drafts 4 and 9 to its entries
     * and has one empty row, and calc 72 has a single empty row.
     */
    private static final String DRAFTS = "{'bd_currency':[{'id':11},{'id':12}],'bos_org':[{'id':31},{'id':32}],"
            + "'bd_settlementtype':[{'id':403,'settlementtype':'5'}],'cdm_billtype':[{'id':21,'settlementtype':'5','settlementtypebd':[403]},{'id':22,'settlementtype':'5'}],"
            + "'bd_bankcgsetting':[{'id':901,'type_code':'102'}],'cdm_billpool':[{'id':951}],'cdm_draftbillf7':["
            + draft(1, ",'availableamount':400") + "," + draft(2, ",'availableamount':600") + "," + draft(3, ",'availableamount':600,'issplit':true,'company':32") + ","
            + draft(4, ",'isendorsepay':true,'locksourcebilltype':'psd_schedulebill','locksourcebillid':'1001'") + ","
            + draft(5, ",'isendorsepay':true,'locksourcebilltype':'psd_schedulebill','locksourcebillid':'1002'") + ","
            + draft(6, ",'currency':12") + "," + draft(7, ",'draftbilltype':22") + "," + draft(8, ",'accepterbankno':'305'") + ","
            + draft(9, "") + "," + draft(10, ",'billpool':951") + "," + draft(11, ",'draftbillstatus':'endorsed'") + ","
            + draft(12, ",'rptype':'paybill'") + "," + draft(13, ",'availableamount':0,'issplit':true") + ",{'id':46}],'cdm_payablebill':["
            + payDraft(41, ",'availableamount':400") + "," + payDraft(42, ",'availableamount':600") + "," + payDraft(43, "") + "," + payDraft(44, "") + ","
            + payDraft(45, ",'source':'cas'") + "," + payDraft(46, "") + "," + payDraft(47, ",'receivername':'Other'") + "," + payDraft(48, ",'drawercompany':32") + "],"
            + "'cas_paybill':[{'id':61,'billstatus':'D','draftbill':[46]}],"
            + "'psd_schebillcalc':[{'id':71,'entryentity':[{'id':711,'e_draftno':[4]},{'id':712,'e_draftno':[9]},{'id':713}]},{'id':72,'entryentity':[{'id':721}]}]}";

    /**
     * Wraps a loaded psd_schebillcalc in an IDataModel that only serves entry collections and
     * ignores setValue. That is just enough for the helpers to read which drafts other rows
     * already hold.
     */
    private static IDataModel form(long id) {
        DynamicObject calc = BusinessDataServiceHelper.loadSingle(id, "psd_schebillcalc");
        return new IDataModel() {
            public DynamicObjectCollection getEntryEntity(String key) {
                return calc.getDynamicObjectCollection(key);
            }

            public void setValue(String key, Object value, int row) {
            }
        };
    }

    @Test
    public void receivableDraftPicker() {
        TestStore.open(DRAFTS);
        DynamicObject st = BusinessDataServiceHelper.loadSingle(403L, "bd_settlementtype");
        DynamicObject cur = BusinessDataServiceHelper.loadSingle(11L, "bd_currency");
        List<Long> banks = Collections.singletonList(901L);
        List<Long> own = Collections.singletonList(4L);
        BigDecimal bal = new BigDecimal(500);
        // Balance 500 without the split flag gives D1, D3 and D4. D2 (600, not split) drops out,
        // split D3 stays although it is also 600, and D4 stays because its lock source is schedule
        // 1001 and it is in the own list. D5, locked for 1002, is excluded. D9 matches the
        // baseline, so its exclusion rests on its sitting in row 712 of calc 71.
        assertEquals("D1 D3 D4", numbers("cdm_draftbillf7", "billno", PayScheHelper.getChooseDraftQFilter(1001L, st, cur, banks, own, form(71), bal, false)));
        // Setting the last flag to true admits the over-balance D2, while D13 with a zero amount
        // stays out.
        assertEquals("D1 D2 D3 D4", numbers("cdm_draftbillf7", "billno", PayScheHelper.getChooseDraftQFilter(1001L, st, cur, banks, own, form(71), bal, true)));
        // With no settlement type, bank list or own list, D7 (bill type 22) and D8 (bank 305) come
        // back, and D4 drops out because it is no longer listed as the caller's own.
        assertEquals("D1 D3 D7 D8", numbers("cdm_draftbillf7", "billno", PayScheHelper.getChooseDraftQFilter(1001L, null, cur, null, null, form(71), bal, false)));
        // The overload taking org 31 also removes D3, the only remaining match that belongs to
        // company 32.
        assertEquals("D1 D4", numbers("cdm_draftbillf7", "billno", PayScheHelper.getChooseDraftQFilter(1001L, 31L, st, cur, banks, own, form(71), bal, false)));
        QFilter untouched = new QFilter("rptype", "=", "receivebill");
        // Calc 72's only row holds no draft, so the given filter comes back with the same string
        // form.
        assertEquals(untouched.toString(), PayScheHelper.getSelectedDraftFilter(form(72), own, untouched).toString());
    }

    @Test
    public void payableDraftPicker() {
        TestStore.open(DRAFTS);
        DynamicObject st = BusinessDataServiceHelper.loadSingle(403L, "bd_settlementtype");
        DynamicObject cur = BusinessDataServiceHelper.loadSingle(11L, "bd_currency");
        // Page PG1 locks 43 and 44 before the search, which lets the test show how page locks
        // interact with the own list.
        PayScheHelper.changeDraftLockCache(null, "[43,44]", "PG1");
        BigDecimal limit = new BigDecimal(500);
        // P43 stays despite the PG1 lock because it is in the own list, while P44 is locked and
        // not owned. P42 exceeds the limit, and P45 (source cas), P46 (on pay bill 61), P47
        // (another receiver) and P48 (drawer 32) fail their single differing field.
        assertEquals("P41 P43", numbers("cdm_payablebill", "billno",
                PayScheHelper.getChoosePayDraftQFilter(1001L, 31L, st, cur, "Sup", Collections.singletonList(43L), "PG1", limit, false)));
        // For page PG2 the PG1 locks do not apply, a null receiver admits P47, and the flag admits
        // P42. P45, P46 and P48 are still filtered out.
        assertEquals("P41 P42 P43 P44 P47", numbers("cdm_payablebill", "billno",
                PayScheHelper.getChoosePayDraftQFilter(1001L, 31L, st, cur, null, null, "PG2", limit, true)));
    }

    @Test
    public void pageDraftLocksFollowFieldChange() {
        TestStore.open("{}");
        // Old and new values may be a JSON id array, a List of Long or null, and each page id
        // keeps its own lock set.
        PayScheHelper.changeDraftLockCache(null, "[1,2,3]", "PG1");
        PayScheHelper.changeDraftLockCache(null, Arrays.asList(7L, 8L), "PG2");
        // Replacing [1,2,3] with [2,3,4] leaves exactly 2, 3 and 4 in PG1's set, so 1 is released.
        PayScheHelper.changeDraftLockCache("[1,2,3]", "[2,3,4]", "PG1");
        assertEquals("[2, 3, 4]", new DraftBillLockCache("PG1").getLockedBillIdSet().toString());
        // A null new value only releases the old ids, which empties PG2.
        PayScheHelper.changeDraftLockCache(Arrays.asList(7L, 8L), null, "PG2");
        assertEquals("[]", new DraftBillLockCache("PG2").getLockedBillIdSet().toString());
    }

    @Test
    public void receiptFirstCheck() {
        // The cdm parameter isneedrecfirst is true only for org 31. Receipt bill 701 (status D)
        // covers draft 2, while 702 covers draft 3 but has status B.
        TestStore.open("{'bos_org':[{'id':31},{'id':32}],'bos_appparam':[{'id':11,'app':'cdm','viewtype':'08','org':31,'key':'isneedrecfirst','value':'true'}],"
                + "'cdm_draftbillf7':[{'id':1,'billno':'RB1','rptype':'receivebill','company':31},{'id':2,'billno':'RB2','rptype':'receivebill','company':31},"
                + "{'id':3,'billno':'RB3','rptype':'receivebill','company':31},{'id':4,'billno':'RB4','rptype':'receivebill','company':32},"
                + "{'id':5,'billno':'PB5','rptype':'paybill','company':31}],"
                + "'cas_recbill':[{'id':701,'billstatus':'D','draftbill':[2]},{'id':702,'billstatus':'B','draftbill':[3]}]}");
        // RB1 (no receipt) and RB3 (receipt not in status D) are reported, one per CRLF-separated
        // line. RB2 is already received, RB4 belongs to org 32 and PB5 is a payable draft.
        String msg = PayScheHelper.getNeedPreRecButNotRec(BusinessDataServiceHelper.load("cdm_draftbillf7", "id,billno,rptype,company", null));
        String[] lines = msg.split("\r\n");
        assertEquals(2, lines.length);
        assertEquals(true, lines[0].contains("RB1") && lines[1].contains("RB3"));
        // When no draft needs reporting, the result is an empty string, not null.
        assertEquals("", PayScheHelper.getNeedPreRecButNotRec(BusinessDataServiceHelper.load("cdm_draftbillf7", "id,billno,rptype,company",
                new QFilter("id", "in", new Long[]{2L, 4L, 5L}).toArray())));
    }

    @Test
    public void primeRuleValues() {
        // Prime rules A and B apply to org 31, A through its u_entry org and B through faceallorg.
        // C's enable date is later than the run, D is disabled and E is assigned only to org 32.
        TestStore.open("{'bd_projectkind':[{'id':81,'name':'Infra'},{'id':82,'name':'Maint'}],'bd_suppliergroup':[{'id':91,'name':'Strategic'}],"
                + "'bos_org':[{'id':31},{'id':32}],'psd_prime_rule':[{'id':1,'number':'A','enable':'1','enabledate':'2024-01-01','u_entry':[{'id':11,'u_org':31}]},"
                + "{'id':2,'number':'B','enable':'1','enabledate':'2024-01-01','faceallorg':'1'},{'id':3,'number':'C','enable':'1','enabledate':'2099-01-01','faceallorg':'1'},"
                + "{'id':4,'number':'D','enable':'0','enabledate':'2024-01-01','faceallorg':'1'},{'id':5,'number':'E','enable':'1','enabledate':'2024-01-01','u_entry':[{'id':51,'u_org':32}]}]}");
        // The helper's name/value list survives a JSON round trip into a rule. printVal joins the
        // names with commas, and valToJson emits the values as strings.
        SumSchePrimeRule<?> sort = SumSchePrimeRule.createRuleFromJson("projectsort", JSON.toJSONString(PayScheHelper.getProjectOrSupplierSort("projectsort")));
        assertEquals("Infra,Maint", sort.printVal());
        assertEquals("[{\"name\":\"Infra\",\"value\":\"81\"},{\"name\":\"Maint\",\"value\":\"82\"}]", sort.valToJson());
        assertEquals("91", PayScheHelper.getProjectOrSupplierSort("suppliersort").get(0).getValue());
        assertEquals("A B", numbers("psd_prime_rule", "number", PayScheHelper.getPrimeRuleFiler(31L)));
        // Nested arrays form groups: names join with commas inside a group and with semicolons
        // between groups.
        SumSchePrimeRule<?> groups = SumSchePrimeRule.createRuleFromJson("suppliergroup",
                "[[{\"name\":\"S1\",\"value\":\"1\"},{\"name\":\"S2\",\"value\":\"2\"}],[{\"name\":\"S3\",\"value\":\"3\"}]]");
        assertEquals("S1,S2;S3", groups.printVal());
        // For applydate, a rule is still created, but both the sorted values and the printed value
        // come back null.
        assertNull(SumSchePrimeRule.createRuleFromJson("applydate", "[1]").getSortedValList());
        assertNull(SumSchePrimeRule.createRuleFromJson("applydate", "[1]").printVal());
        assertNull(SumSchePrimeRule.createRuleFromJson("suppliersort", "[]").printVal());
        // An unsupported dimension such as costcenter is rejected when the rule is created, with
        // the localized KDBizException message.
        KDBizException e = assertThrows(KDBizException.class, () -> SumSchePrimeRule.createRuleFromJson("costcenter", "[]"));
        assertEquals("维度类型不支持。", e.getMessage());
        // With an empty store there are no project kinds, and the helper returns null rather than
        // an empty list.
        TestStore.open("{}");
        assertNull(PayScheHelper.getProjectOrSupplierSort("projectsort"));
    }
}
