/*
 * Tests the row operations of the scheduling page, either through a PayScheProcessorHandler whose
 * View collects the shown rows and messages, or directly through the service from
 * PayScheServiceFactory. Each test first seeds the store with open and the bill helpers shared
 * with PayScheCombineTest, then works on rows taken from load() or from view.rows. Draft locks
 * live in DraftBillLockCache under a page id, so a test locks drafts for a page and later reads
 * which ids are still locked. Amounts are checked with compareTo or signum, so differences in
 * BigDecimal scale never fail an assertion.
 */
package kd.tmc.psd.business.service.paysche.service.impl;

import static kd.tmc.psd.business.service.paysche.service.impl.PayScheCombineTest.bill;
import static kd.tmc.psd.business.service.paysche.service.impl.PayScheCombineTest.handler;
import static kd.tmc.psd.business.service.paysche.service.impl.PayScheCombineTest.load;
import static kd.tmc.psd.business.service.paysche.service.impl.PayScheCombineTest.open;
import static kd.tmc.psd.business.service.paysche.service.impl.PayScheCombineTest.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.tmc.psd.business.service.paysche.IPayScheService;
import kd.tmc.psd.business.service.paysche.autosche.bill.DraftBillLockCache;
import kd.tmc.psd.business.service.paysche.controller.PayScheProcessorHandler;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessResult;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessorInfo;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheDraftInfo;
import kd.tmc.psd.business.service.paysche.data.sum.PayScheSplitSumData;
import kd.tmc.psd.business.service.paysche.data.sum.PayScheSumData;
import kd.tmc.psd.business.service.paysche.service.PayScheServiceFactory;
import kd.tmc.psd.business.service.paysche.service.impl.PayScheCombineTest.View;

/**
 * Row jobs of the scheduling page: clear draft fields, split, freeze / thaw, draft transfer
 * amounts, summary cards. Data as in PayScheCombineTest; S4 (id 14) holds draft D1 (801).
 */
public class PayScheRowOpsTest {

    /**
     * Extra JSON fields appended to a bill: the draft-number list holds 801, and one draft-info
     * entry ties draft 801 to a transfer amount of 150.
     */
    static final String S4_DRAFT = ",'draftno':[801],'draftinfoentry':[{'de_draftinfo':801,'de_transferamt':150}]";

    /**
     * Built from a string so that decimals such as "0.14" stay exact; the assertions compare with
     * compareTo, so "30" still equals a result of 30.00.
     */
    static BigDecimal dec(String val) {
        return new BigDecimal(val);
    }

    @Test
    public void cleanFieldClearsDraftSelectionAndReleasesPageLocks() {
        // S4 is a bill-dibs row paying by draftbook, with draft amount 150 and balance 250, which
        // together make up its apply amount of 400.
        open(bill(11, 100, ""), bill(14, 400, S4_DRAFT + ",'isbilldibs':true,'draftpaymethod':'draftbook','draftamt':150,'balance':250"));
        // Locks both 801 and 802 for page p1, but only 801 belongs to S4, so the check below shows
        // that clearing releases only the drafts of the cleared rows.
        new DraftBillLockCache("p1").lock(Arrays.asList(801L, 802L));
        View view = new View();
        PayScheProcessorInfo info = new PayScheProcessorInfo();
        info.setPageIdForBids("p1");
        // The page id reaches the handler through the info object; the lock release is keyed on
        // it.
        handler(view).cleanFiled(info);
        // A fresh cache object for the same page id sees the remaining lock, so lock state is
        // shared by page id and not held by the instance.
        assertEquals(Collections.singleton(802L), new DraftBillLockCache("p1").getLockedBillIdSet());
        PayScheCalcModel s4 = row(view.rows, 14L);
        assertFalse(s4.isBillDibs());
        assertTrue(s4.getDraftBillIds().isEmpty());
        assertTrue(s4.getPayScheDraftInfos().isEmpty());
        assertEquals(0, s4.getDraftBillAmt().signum());
        assertEquals(0, s4.getBalance().signum());
        assertEquals("", s4.getDraftPayMethod());
    }

    @Test
    public void splitMakesANewLinkedRow() {
        // S2 carries a scheduled amount of 10, so the split check refuses it, while S1, with all
        // amounts at zero, passes.
        open(bill(11, 100, ""), bill(12, 200, ",'amount':10"));
        View view = new View();
        PayScheProcessorHandler handler = handler(view);
        // checkSplit returns true or false, and on refusal it appends a numbered message to
        // view.msgs; S1 adds no message.
        assertTrue(handler.checkSplit(0L, 11L));
        assertFalse(handler.checkSplit(0L, 12L));
        assertEquals(Arrays.asList("S2：排款金额和排票金额不全为0，不能进行此操作"), view.msgs);

        IPayScheService service = PayScheServiceFactory.getPayScheService(null);
        PayScheCalcModel s1 = row(load(), 11L);
        // The split row takes the given 30 as its apply amount, links back through split id 11 and
        // split number S1, gets its own id and number, and has summary id 0; S1 keeps its 100.
        PayScheCalcModel split = service.split(s1, dec("30")).getResult();
        assertEquals(0, dec("30").compareTo(split.getApplyAmt()));
        assertEquals(Long.valueOf(11L), split.getSplitId());
        assertEquals("S1", split.getSplitno());
        assertNotEquals(Long.valueOf(11L), split.getScheId());
        assertTrue(split.isNewScheData());
        assertNotEquals("S1", split.getScheNumber());
        assertEquals(Long.valueOf(0L), split.getSummaryId());
        assertEquals(0, dec("100").compareTo(s1.getApplyAmt()));
        // With no amount given, the split row starts at an apply amount of zero.
        assertEquals(0, service.split(s1).getResult().getApplyAmt().signum());

        // The origin copy keeps S1's id but starts at an apply amount of zero.
        PayScheCalcModel origin = service.createSplitOriginData(s1).getResult();
        assertEquals(Long.valueOf(11L), origin.getScheId());
        assertEquals(0, origin.getApplyAmt().signum());
    }

    @Test
    public void checkSplitRules() {
        // S1 is manually frozen and S2 has moved to the next period; each is refused with its own
        // message, and msgs is cleared between the two checks.
        open(bill(11, 100, ",'freezestatus':'manualfrozen'"), bill(12, 200, ",'schedulstatus':'tonext'"));
        View view = new View();
        PayScheProcessorHandler handler = handler(view);
        assertFalse(handler.checkSplit(0L, 11L));
        assertEquals(Arrays.asList("S1: 冻结数据不允许该操作。"), view.msgs);
        view.msgs.clear();
        assertFalse(handler.checkSplit(0L, 12L));
        assertEquals(Arrays.asList("S2：排程状态不等于排程中，不能进行此操作"), view.msgs);
    }

    @Test
    public void freezeReleasesDraftsAndThawOnlyManualFrozen() {
        // S1 has gone to the next period, S2 is manually frozen, S3 is frozen by the system, and
        // S4 holds draft 801.
        open(bill(11, 100, ",'schedulstatus':'tonext'"), bill(12, 200, ",'freezestatus':'manualfrozen'"),
                bill(13, 300, ",'freezestatus':'sysfrozen'"), bill(14, 400, S4_DRAFT));
        new DraftBillLockCache("page1").lock(Arrays.asList(801L));
        IPayScheService service = PayScheServiceFactory.getPayScheService(null);
        List<PayScheCalcModel> rows = load();
        // The rows go in as S4, S2, S1, and the errors come back in that order for the refused
        // rows: S2 is already frozen and S1 is not in scheduling. The accepted S4 becomes
        // manualfrozen, loses its drafts, and 801 is unlocked on page1.
        PayScheProcessResult<Void> result = service.freeze(
                new ArrayList<>(Arrays.asList(row(rows, 14L), row(rows, 12L), row(rows, 11L))), "page1");
        assertEquals(Arrays.asList("S2：只有未冻结的付款排程单才能进行冻结。", "S1：只有处于排程中的付款排程单才能被冻结。"),
                result.getErrMsgList());
        assertEquals("manualfrozen", row(rows, 14L).getFreezeStatus());
        assertTrue(row(rows, 14L).getDraftBillIds().isEmpty());
        assertTrue(new DraftBillLockCache("page1").getLockedBillIdSet().isEmpty());
        assertEquals("unfrozen", row(rows, 11L).getFreezeStatus());

        // Thawing accepts S4, which freeze had set to manualfrozen, and refuses S3, which stays
        // sysfrozen.
        result = service.thaw(new ArrayList<>(Arrays.asList(row(rows, 14L), row(rows, 13L))));
        assertEquals(Arrays.asList("S3: 仅支持手工冻结的付款排程单解冻。"), result.getErrMsgList());
        assertEquals("unfrozen", row(rows, 14L).getFreezeStatus());
        assertEquals("sysfrozen", row(rows, 13L).getFreezeStatus());
    }

    @Test
    public void updateTransferAmtSetsDraftAmountOfTheNamedRows() {
        // S4 already has 340 scheduled out of its 400 apply amount, which leaves 60 of room for a
        // draft amount.
        open(bill(11, 100, ""), bill(14, 400, S4_DRAFT + ",'amount':340"));
        View view = new View();
        PayScheProcessorHandler handler = handler(view);
        Map<Long, BigDecimal> amounts = new HashMap<>();
        amounts.put(11L, dec("75"));
        amounts.put(14L, dec("75"));
        // Both S1 and S4 get a transfer amount, but only S4 is named in the draft-info list below,
        // and the reload at the end shows S1's draft amount still at zero.
        handler.setTransDraftAmounts(amounts);
        PayScheDraftInfo info = new PayScheDraftInfo(14L, 801L, dec("75"));
        info.setAvailableAmount(dec("425"));
        // Only the row named in the draft infos ends up in view.rows.
        handler.updateTransferAmt(Arrays.asList(info));
        assertEquals(1, view.rows.size());
        PayScheCalcModel s4 = view.rows.get(0);
        // capped at apply 400 - scheduled 340
        assertEquals(0, dec("60").compareTo(s4.getDraftBillAmt()));
        // The draft info keeps the given transfer amount of 75 and available amount of 425, even
        // though the row's draft amount was cut to 60.
        assertEquals(0, dec("75").compareTo(s4.getPayScheDraftInfos().get(0).getTransferAmt()));
        assertEquals(0, dec("425").compareTo(s4.getPayScheDraftInfos().get(0).getAvailableAmount()));
        handler.loadScheDataList(0L);
        assertEquals(0, row(view.rows, 11L).getDraftBillAmt().signum());
    }

    @Test
    public void transferAmtOfBillDibsRowsGoesToTheBalance() {
        // A bill-dibs row whose draft amount of 400 already equals its apply amount.
        open(bill(14, 400, S4_DRAFT + ",'isbilldibs':true,'draftamt':400"));
        List<PayScheCalcModel> rows = load();
        Map<Long, BigDecimal> amounts = new HashMap<>();
        amounts.put(14L, dec("500"));
        // The first list is empty. A transfer amount of 500 against the 400 draft amount leaves
        // the draft amount at 400 and puts the excess of 100 into the balance.
        PayScheServiceFactory.getPayScheService(null).updateTransferAmt(new ArrayList<>(), rows, amounts);
        assertEquals(0, dec("400").compareTo(row(rows, 14L).getDraftBillAmt()));
        assertEquals(0, dec("100").compareTo(row(rows, 14L).getBalance()));
    }

    @Test
    public void summaryCardsPerDimensionValue() {
        // S1 and S2 share batch B1 and so are merged; S1 has 40 scheduled and a balance of 60. S3
        // belongs to company 101.
        open(bill(11, 100, ",'batchnum':'B1','amount':40,'balanceamt':60"), bill(12, 200, ",'batchnum':'B1'"),
                bill(13, 300, ",'company':101"));
        View view = new View();
        view.dimType = "e_company";
        // Opens processor 500 with dimension e_company; loadProcessor has to run before the rows
        // of card 1 are loaded.
        PayScheProcessorHandler handler = new PayScheProcessorHandler(view, 500L);
        handler.loadProcessor();
        handler.loadScheDataList(1L);
        // the two members and their virtual merged row
        assertEquals(3, view.rows.size());
        // Card 1 is company 100: apply 300 = 100 + 200, scheduled 40, balance 260 = 300 - 40, and
        // a count of 2 that covers the members but not the virtual merged row.
        PayScheSumData sum = handler.getSumScheData(1L);
        assertEquals("100", sum.getDimVal());
        assertEquals(0, dec("300").compareTo(sum.getApplyAmt()));
        assertEquals(0, dec("40").compareTo(sum.getScheAmt()));
        assertEquals(0, dec("260").compareTo(sum.getBalance()));
        assertEquals(2, sum.getCount());
    }

    @Test
    public void splitSummaryFollowsRowChanges() {
        // A single bill with an apply amount of 1000, used as the split origin.
        open(bill(11, 1000, ""));
        PayScheCalcModel origin = load().get(0);
        // The sums start from the origin copy, whose apply amount is zero.
        SplitSumScheService sumService = new SplitSumScheService(origin);
        IPayScheService service = PayScheServiceFactory.getPayScheService(null);
        List<PayScheSplitSumData> sums = sumService.loadSummaryData(
                new ArrayList<>(Arrays.asList(service.createSplitOriginData(origin).getResult())));
        PayScheCalcModel part = service.split(origin, dec("400")).getResult();
        PayScheCalcModel edited = part.cloneBean();
        edited.setScheAmt(dec("300"));
        // As used here, the argument lists are the rows before the change, the rows after it, and
        // the deleted rows. Adding a part with 300 scheduled gives a balance of 1000 - 300 = 700
        // and a split balance of 1000 - 400 = 600, since 400 is the part's apply amount.
        sumService.calculateSumInfo(sums, new ArrayList<>(), Arrays.asList(edited), new ArrayList<>());
        PayScheSplitSumData sum = sums.get(0);
        assertEquals(0, dec("300").compareTo(sum.getScheAmt()));
        assertEquals(0, dec("700").compareTo(sum.getBalance()));
        assertEquals(0, dec("600").compareTo(sum.getSplitBalance()));

        PayScheCalcModel less = edited.cloneBean();
        less.setScheAmt(dec("200"));
        // Replacing the 300 version with the 200 version returns 100, so the balance becomes 1000
        // - 200 = 800.
        sumService.calculateSumInfo(sums, Arrays.asList(edited), Arrays.asList(less), new ArrayList<>());
        assertEquals(0, dec("800").compareTo(sum.getBalance()));

        // Deleting the part returns all of its amounts, so the scheduled sum is 0 and both
        // balances go back to 1000.
        sumService.calculateSumInfo(sums, new ArrayList<>(), new ArrayList<>(), Arrays.asList(less));
        assertEquals(0, sum.getScheAmt().signum());
        assertEquals(0, dec("1000").compareTo(sum.getBalance()));
        assertEquals(0, dec("1000").compareTo(sum.getSplitBalance()));

        // a new rate: the old amount leaves at the old rate, the new one comes in at the new rate
        PayScheCalcModel rated = less.cloneBean();
        rated.setExchangerate(dec("2"));
        // First adds the 200 part back, which brings the balance to 800, then swaps it for the
        // copy at rate 2. The 200 leaves at rate 1, giving 1000, and comes back in as 200 / 2 =
        // 100, giving 900.
        sumService.calculateSumInfo(sums, new ArrayList<>(), Arrays.asList(less), new ArrayList<>());
        sumService.calculateSumInfo(sums, Arrays.asList(less), Arrays.asList(rated), new ArrayList<>());
        assertEquals(0, dec("900").compareTo(sum.getBalance()));
    }
}
