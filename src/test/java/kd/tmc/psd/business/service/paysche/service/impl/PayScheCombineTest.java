/*
 * Runs the merge operations of the scheduling page on schedule bills of processor 500 held in
 * TestStore, through PayScheProcessorHandler or the IPayScheService from PayScheServiceFactory.
 * Each test builds bills with bill and headPushed, opens the store and loads the processor rows.
 * It then asks for candidates, merges, checks, cancels or removes, and checks batch numbers and
 * messages. Handler tests read results through View, which gathers every message shown and the
 * last rows pushed; service tests read PayScheProcessResult directly.
 */
package kd.tmc.psd.business.service.paysche.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.TestStore;
import kd.bos.dataentity.Tuple;
import kd.tmc.psd.business.service.paysche.IPayScheProcessorView;
import kd.tmc.psd.business.service.paysche.IPayScheService;
import kd.tmc.psd.business.service.paysche.controller.PayScheProcessorHandler;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessResult;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.sum.PayScheSumData;
import kd.tmc.psd.business.service.paysche.service.PayScheServiceFactory;

/**
 * Merge jobs of the scheduling page on schedule bills of processor 500: S1 (id 11) ... S5 (id 15),
 * payee 9001 unless given, pay currency 1 unless given; S5 is linked to a header-pushed payment bill.
 */
public class PayScheCombineTest {

    /**
     * Reply when no row qualifies for merging; compared whole, both in the handler's messages and
     * in the service's error list.
     */
    static final String NO_CANDIDATE = "暂无符合合并条件的排程单。";

    /** The page: collects messages and the rows pushed to the grid. */
    static class View implements IPayScheProcessorView<PayScheSumData> {
        /**
         * Gathers every message list the handler shows, in order and across calls, so tests clear
         * it between cases.
         */
        final List<String> msgs = new ArrayList<>();
        /**
         * Holds only the last list pushed to the grid; the reload flag is ignored.
         */
        List<PayScheCalcModel> rows;
        /**
         * No test sets it, so getDimType returns null.
         */
        String dimType;

        public String getPageId() { return "page1"; }
        /**
         * Org 100 matches the company of every fixture bill and the prefix of the new batch
         * numbers.
         */
        public Long getOrgId() { return 100L; }
        public Long getPeriodTypeId() { return null; }
        public String getDimType() { return dimType; }
        public void showErrorMessage(List<String> errMsgList) { msgs.addAll(errMsgList); }
        public void updateScheDataList(List<PayScheCalcModel> list, boolean reload) { rows = list; }
    }

    /** One schedule bill S(id-10) of processor 500; extra holds more fields, e.g. ",'batchnum':'B1'". */
    static String bill(int id, int apply, String extra) {
        // Every bill is unfrozen, in scheduling, priced in currency 1 at rate 1, with balanceamt
        // equal to applyamt, payee supplier 9001 and source ap_payapply. extra is appended after
        // these defaults, and the tests use it to give a second value for a default key, such as
        // payee 9002.
        return "{'id':" + id + ",'billno':'S" + (id - 10) + "','billstatus':'C','company':100,'currency':1,"
                + "'paycurrency':1,'applyamt':" + apply + ",'balanceamt':" + apply + ",'exchangerate':1,"
                + "'quotation':'direct','schedulstatus':'scheduling','freezestatus':'unfrozen','schedealid':500,"
                + "'payeetype':'bd_supplier','payee':9001,'sourcebilltype':'ap_payapply'" + extra + "}";
    }

    static void open(String... bills) {
        // Reference data shared by all tests: orgs 100 and 101, currencies 1 and 2, suppliers 9001
        // and 9002, settlement type 31 of category '1', draft 801, payment bill 701 sourced from
        // ap_payapply 9901 with a header link to 9901, and processor 500. The given bills are
        // joined into psd_schedulebill.
        TestStore.open("{'bos_org':[{'id':100,'number':'O1'},{'id':101,'number':'O2'}],"
                + "'bd_currency':[{'id':1,'number':'CNY','amtprecision':2},{'id':2,'number':'USD','amtprecision':2}],"
                + "'bd_supplier':[{'id':9001,'number':'SUP1'},{'id':9002,'number':'SUP2'}],"
                + "'bd_settlementtype':[{'id':31,'number':'JS01','settlementtype':'1'}],"
                + "'cdm_payandrecdraft_f7':[{'id':801,'draftbillno':'D1','amount':500,'availableamount':500}],"
                + "'cdm_draftbillf7':[{'id':801,'billno':'D1','amount':500,'availableamount':500}],"
                + "'cas_paybill':[{'id':701,'billno':'PB1','sourcebillid':9901,'sourcebilltype':'ap_payapply',"
                + "'billhead_lk':[{'billhead_lk_sbillid':9901}]}],"
                + "'psd_schedealbill':[{'id':500,'billno':'P1','billstatus':'A','company':100}],"
                + "'psd_schedulebill':[" + String.join(",", bills) + "]}");
    }

    /** S5: linked to payment bill 701, which was pushed from its header. */
    static String headPushed(String extra) {
        // S5's entry row points at 701, whose only link is to its source's header, so the merge
        // checks treat S5 as header-pushed.
        return bill(15, 50, ",'entrys':[{'e_billtype':'paybill','e_payid':701}]" + extra);
    }

    static PayScheProcessorHandler handler(View view) {
        // Bound to the view and processor 500; loadProcessor fills the rows that every later
        // handler call works on.
        PayScheProcessorHandler handler = new PayScheProcessorHandler(view, 500L);
        handler.loadProcessor();
        return handler;
    }

    static List<PayScheCalcModel> load() {
        // Service-level path with no view: the factory is given null, and the processor's rows
        // come back as a plain list that service tests pass in and then inspect.
        return PayScheServiceFactory.getPayScheService(null).loadProcessor(500L).getResult();
    }

    static PayScheCalcModel row(List<PayScheCalcModel> rows, long id) {
        // Null when no row has the id.
        return rows.stream().filter(o -> o.getScheId() == id).findFirst().orElse(null);
    }

    static List<Long> ids(List<PayScheCalcModel> rows) {
        // Sorted so that comparisons do not depend on row order.
        return rows.stream().map(PayScheCalcModel::getScheId).sorted().collect(Collectors.toList());
    }

    static boolean hasMsg(List<String> msgs, String part) {
        return msgs.stream().anyMatch(o -> o.contains(part));
    }

    @Test
    public void preCombineOffersRowsEqualOnTheProps() {
        open(bill(11, 100, ""), bill(12, 200, ""), bill(13, 300, ",'payee':9002"), bill(14, 400, ",'paycurrency':2"));
        View view = new View();
        PayScheProcessorHandler handler = handler(view);
        // Merging on pay currency and payee: S1 and S2 agree on 1 and 9001, S3 differs in payee
        // and S4 in currency, so only 11 and 12 are offered, with no message.
        assertEquals(Arrays.asList(11L, 12L), ids(handler.preCombine(Arrays.asList("e_paycurrency", "e_recid"))));
        assertTrue(view.msgs.isEmpty());

        // Apply amounts 100, 200, 300 and 400 all differ, so no two rows match: null comes back
        // and the no-candidate message is shown.
        assertNull(handler.preCombine(Arrays.asList("e_applyamt")));
        assertEquals(Arrays.asList(NO_CANDIDATE), view.msgs);
    }

    @Test
    public void candidatesLeaveOutFrozenOtherStatusBatchedEntrustedAndHeadPushedOnly() {
        // S3 frozen, S4 in tonext, S6 already batched and S7 with an entrust id are left out; S1,
        // S2 and S5 share pay currency 1.
        open(bill(11, 100, ""), bill(12, 200, ""), bill(13, 300, ",'freezestatus':'manualfrozen'"),
                bill(14, 400, ",'schedulstatus':'tonext'"), bill(16, 10, ",'batchnum':'B1'"),
                bill(17, 10, ",'entrustpayid':77"), headPushed(""));
        View view = new View();
        // S5 (header-pushed) stays a candidate while other rows are not all header-pushed.
        assertEquals(Arrays.asList(11L, 12L, 15L), ids(handler(view).preCombine(Arrays.asList("e_paycurrency"))));

        // A list holding only the header-pushed S5 yields no candidates at all.
        List<PayScheCalcModel> onlyHeadPushed = new ArrayList<>(Arrays.asList(row(load(), 15L)));
        PayScheProcessResult<List<PayScheCalcModel>> result = PayScheServiceFactory.getPayScheService(null)
                .filterCombineData(Arrays.asList("e_paycurrency"), onlyHeadPushed);
        assertNull(result.getResult());
        assertEquals(Arrays.asList(NO_CANDIDATE), result.getErrMsgList());
    }

    @Test
    public void autoCombineGivesEachGroupANewBatch() {
        // S6 shares payee 9002 with S3 but is in tonext, so S3 has no partner.
        open(bill(11, 100, ""), bill(12, 200, ""), bill(13, 300, ",'payee':9002"), bill(14, 400, ",'paycurrency':2"),
                bill(16, 10, ",'payee':9002,'schedulstatus':'tonext'"));
        IPayScheService service = PayScheServiceFactory.getPayScheService(null);
        List<PayScheCalcModel> rows = load();
        PayScheProcessResult<Void> result = service.autoCombine(rows);
        assertTrue(result.isSuccess());
        // Batch numbers look like 100-########-########. S1 and S2 share one, and the rows left
        // alone read an empty string.
        String batch = row(rows, 11L).getBatchnum();
        assertTrue(batch.matches("100-\\d{8}-\\d{8}"), batch);
        assertEquals(batch, row(rows, 12L).getBatchnum());
        // other payee or pay currency, and a row not in scheduling, stay unbatched
        assertEquals("", row(rows, 13L).getBatchnum());
        assertEquals("", row(rows, 14L).getBatchnum());
        assertEquals("", row(rows, 16L).getBatchnum());
    }

    @Test
    public void checkCombineOnSaveKeepsConsistentBatches() {
        // false runs the save check; a batch whose members agree passes with no message.
        open(bill(11, 100, ",'batchnum':'B1'"), bill(12, 200, ",'batchnum':'B1'"));
        View view = new View();
        assertTrue(handler(view).checkCombine(false));
        assertTrue(view.msgs.isEmpty());

        // S3 in B1 has payee 9002, so the check fails with one message. After a reload, S3 has
        // left the batch (null) while S1 and S2 keep B1.
        open(bill(11, 100, ",'batchnum':'B1'"), bill(12, 200, ",'batchnum':'B1'"), bill(13, 300, ",'batchnum':'B1','payee':9002"));
        view = new View();
        PayScheProcessorHandler handler = handler(view);
        assertFalse(handler.checkCombine(false));
        assertEquals(Arrays.asList("合并批次中存在不符合合并一致性字段的排程单，请处理。"), view.msgs);
        handler.loadScheDataList(null);
        assertEquals("B1", row(view.rows, 11L).getBatchnum());
        assertEquals("B1", row(view.rows, 12L).getBatchnum());
        assertNull(row(view.rows, 13L).getBatchnum());
    }

    @Test
    public void checkCombineRules() {
        // frozen and header-pushed members are dropped with messages; B2 then has no member left to check
        open(bill(11, 100, ",'batchnum':'B2','freezestatus':'manualfrozen'"), headPushed(",'batchnum':'B2'"));
        View view = new View();
        assertTrue(handler(view).checkCombine(true));
        assertEquals(2, view.msgs.size());
        assertTrue(view.msgs.get(0).startsWith("S1: 冻结数据不允许该操作。"));
        assertTrue(hasMsg(view.msgs, "排程单“S5”对应的业务源单“类型：ap_payapply，ID：9901”非分录下推"));

        // submit: a zero batch with settlement type category 1, and members not fully scheduled
        open(bill(11, 100, ",'batchnum':'B1','settletype':31,'balanceamt':0"), bill(12, 200, ",'batchnum':'B1','settletype':31"));
        view = new View();
        assertFalse(handler(view).checkCombine(true));
        assertEquals(Arrays.asList("合并批次号“B1”，合并排程金额为0，不支持排票，请修改后提交。",
                "合并批次号[B1]下付款排程单未全额排程，请修改后提交"), view.msgs);

        // Amounts 100 and -300 sum to -200, which fails with the negative-amount message alone.
        open(bill(11, 100, ",'batchnum':'B1','amount':100,'balanceamt':0"), bill(12, 200, ",'batchnum':'B1','amount':-300,'balanceamt':0"));
        view = new View();
        assertFalse(handler(view).checkCombine(true));
        assertEquals(Arrays.asList("合并批次号“B1”合并排程金额小于0，请修改后提交。"), view.msgs);

        // a fully scheduled batch passes the submit check
        open(bill(11, 100, ",'batchnum':'B1','amount':100,'balanceamt':0"), bill(12, 200, ",'batchnum':'B1','amount':200,'balanceamt':0"));
        view = new View();
        assertTrue(handler(view).checkCombine(true));
        assertTrue(view.msgs.isEmpty());
    }

    @Test
    public void manualCombineGivesTheRowsOneBatch() {
        open(bill(11, 100, ""), bill(12, 200, ""), bill(13, 300, ""));
        View view = new View();
        PayScheProcessorHandler handler = handler(view);
        // item1 false means no confirmation is needed and item2 holds no question; S1 and S2 get
        // one new batch.
        Tuple<Boolean, String> tuple = handler.manualCombine(0L, Arrays.asList(11L, 12L));
        assertFalse(tuple.getItem1());
        assertNull(tuple.getItem2());
        String batch = row(view.rows, 11L).getBatchnum();
        assertTrue(batch.startsWith("100-"));
        assertEquals(batch, row(view.rows, 12L).getBatchnum());

        // A single row is refused with a message and stays unbatched.
        handler.manualCombine(0L, Arrays.asList(13L));
        assertEquals(Arrays.asList("请选择多条排程单进行合并。"), view.msgs);
        assertEquals("", row(view.rows, 13L).getBatchnum());
    }

    @Test
    public void manualCombineRules() {
        open(bill(11, 100, ""), bill(12, 200, ",'freezestatus':'manualfrozen'"), bill(13, 300, ",'schedulstatus':'tonext'"),
                bill(14, 400, ",'payee':9002"), bill(16, 10, ",'batchnum':'B1'"), bill(17, 10, ",'batchnum':'B1'"),
                bill(18, 10, ",'batchnum':'B2'"), bill(19, 10, ",'batchnum':'B2'"), headPushed(""));
        View view = new View();
        PayScheProcessorHandler handler = handler(view);
        // any failed row stops the merge
        handler.manualCombine(0L, Arrays.asList(11L, 12L, 13L, 15L));
        assertEquals(3, view.msgs.size());
        assertTrue(view.msgs.get(0).startsWith("S2: 冻结数据不允许该操作。"));
        assertTrue(hasMsg(view.msgs, "“S5”"));
        assertTrue(hasMsg(view.msgs, "S3：排程状态不等于排程中"));
        assertEquals("", row(view.rows, 11L).getBatchnum());

        view.msgs.clear();
        // Rows from two different batches, B1 and B2, are refused.
        handler.manualCombine(0L, Arrays.asList(16L, 18L));
        assertEquals(Arrays.asList("合并批次号数量大于1, 请重新选择"), view.msgs);

        view.msgs.clear();
        // Payees 9001 and 9002 differ; unlike the pay-currency case below, this is refused
        // outright rather than asked about.
        handler.manualCombine(0L, Arrays.asList(11L, 14L));
        assertEquals(Arrays.asList("合并控制校验：“Payee”不一致。合并操作不允许。"), view.msgs);

        // an unbatched row joins the one existing batch
        view.msgs.clear();
        handler.manualCombine(0L, Arrays.asList(11L, 16L));
        assertTrue(view.msgs.isEmpty());
        assertEquals("B1", row(view.rows, 11L).getBatchnum());
    }

    @Test
    public void uniqueCombineAfterConfirmationTakesTheTemplateValues() {
        open(bill(11, 100, ""), bill(14, 400, ",'paycurrency':2"), headPushed(""));
        View view = new View();
        PayScheProcessorHandler handler = handler(view);
        // A differing pay currency returns item1 true with a question to confirm instead of
        // merging, so S4 stays unbatched.
        Tuple<Boolean, String> tuple = handler.manualCombine(0L, Arrays.asList(11L, 14L));
        assertTrue(tuple.getItem1());
        assertEquals("合并一致性字段“Payment currency”不同，是否统一合并？", tuple.getItem2());
        assertEquals("", row(view.rows, 14L).getBatchnum());

        // After confirmation, S4 takes S1's pay currency 1 and both share a new batch; S5 is left
        // out with one message.
        handler.manualUniqueCombine(0L, Arrays.asList(11L, 14L, 15L));
        // the header-pushed row is left out and named
        assertEquals(1, view.msgs.size());
        assertTrue(hasMsg(view.msgs, "“S5”"));
        assertEquals(Long.valueOf(1L), row(view.rows, 14L).getCalcPropVal("e_paycurrency"));
        assertTrue(row(view.rows, 11L).getBatchnum().startsWith("100-"));
        assertEquals(row(view.rows, 11L).getBatchnum(), row(view.rows, 14L).getBatchnum());

        // An empty selection with a null second argument returns the select-bills message.
        PayScheProcessResult<Void> empty = PayScheServiceFactory.getPayScheService(null).manualUniqueCombine(new ArrayList<>(), null);
        assertEquals(Arrays.asList("请选择排程单数据。"), empty.getErrMsgList());
    }

    @Test
    public void cancelCombineDissolvesBatchesLeftWithOneRow() {
        open(bill(11, 100, ",'batchnum':'B1'"), bill(12, 200, ",'batchnum':'B1'"));
        View view = new View();
        PayScheProcessorHandler handler = handler(view);
        // Taking S1 out of B1 leaves S2 alone, so the batch is dissolved and both read null.
        handler.cancelCombine(Arrays.asList(11L));
        assertTrue(view.msgs.isEmpty());
        assertNull(row(view.rows, 11L).getBatchnum());
        assertNull(row(view.rows, 12L).getBatchnum());

        // A frozen S1 is refused with a message and, after a reload, still holds B1.
        open(bill(11, 100, ",'batchnum':'B1','freezestatus':'manualfrozen'"), bill(12, 200, ",'batchnum':'B1'"));
        view = new View();
        handler = handler(view);
        handler.cancelCombine(Arrays.asList(11L));
        assertTrue(view.msgs.get(0).startsWith("S1: 冻结数据不允许该操作。"));
        handler.loadScheDataList(null);
        assertEquals("B1", row(view.rows, 11L).getBatchnum());
    }

    @Test
    public void removeCombineReturnsUnmergedRowsToDelete() {
        open(bill(11, 100, ""), bill(12, 200, ""), bill(13, 300, ",'batchnum':'B1'"), bill(14, 400, ",'batchnum':'B1'"));
        IPayScheService service = PayScheServiceFactory.getPayScheService(null);
        List<PayScheCalcModel> rows = load();
        // An unbatched row comes back in the delete list, with no reload.
        PayScheProcessResult<Void> result = service.removeCombine(rows, Arrays.asList(11L));
        assertTrue(result.isSuccess());
        assertEquals(Arrays.asList(11L), ids(result.getNeedDeleteDataList()));
        assertFalse(result.isReload());

        // The batched S3 is refused by name, while the unbatched S2 is still returned for
        // deletion.
        result = service.removeCombine(rows, Arrays.asList(12L, 13L));
        assertEquals(Arrays.asList("已合并排程单“S3”无法移除。"), result.getErrMsgList());
        assertEquals(Arrays.asList(12L), ids(result.getNeedDeleteDataList()));

        // Removing every row of the list asks for a reload.
        List<PayScheCalcModel> two = new ArrayList<>(Arrays.asList(row(rows, 11L), row(rows, 12L)));
        assertTrue(service.removeCombine(two, Arrays.asList(11L, 12L)).isReload());
    }
}
