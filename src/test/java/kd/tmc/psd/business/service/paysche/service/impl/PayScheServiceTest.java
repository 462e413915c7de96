/*
 * Tests the scheduling service end to end, as the scheduling pages call it through
 * PayScheServiceFactory and PayScheProcessorHandler. Each test resets the store with
 * TestStore.open, using single-quoted JSON built from the BASE reference data and three schedule
 * bills; openLoaded also places all three in processor 300 in scheduling status and loads them.
 * Tests then call one service method and check the error list of the returned
 * PayScheProcessResult, matched by fragment and in order, along with the models changed in place,
 * the stored records read back through BusinessDataServiceHelper, and the draft locks of the page.
 * Most tests end with a case where the service refuses a row or throws KDBizException.
 */
package kd.tmc.psd.business.service.paysche.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.TestStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.psd.business.bean.PayScheParam;
import kd.tmc.psd.business.service.paysche.IPayScheService;
import kd.tmc.psd.business.service.paysche.autosche.bill.DraftBillLockCache;
import kd.tmc.psd.business.service.paysche.autosche.data.DraftBillCoreData;
import kd.tmc.psd.business.service.paysche.controller.PayScheProcessorHandler;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessResult;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessorInfo;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.service.PayScheServiceFactory;
import kd.tmc.psd.business.service.paysche.service.impl.PayScheCombineTest.View;
import kd.tmc.psd.business.service.paysche.sumsche.data.SumScheInfo;

/**
 * The scheduling service as the scheduling pages call it (PayScheServiceFactory,
 * PayScheProcessorHandler), on company 100, currency 1 and the schedule bills S1 (100, Jan 10),
 * S2 (50, Jan 20), S3 (70, Mar 20).
 */
public class PayScheServiceTest {

    /**
     * Reference data for every test: organisations 100 and 101, currencies 1 to 3, settlement
     * types 31 and 32, cash account 41 as the default payer of org 100, period 51 covering
     * January, processor 300 covering January to March, the payment, ticket, auto-schedule and
     * prime rules, rate table 95 with 0.14 from currency 1 to 2, and drafts 91, 92 and 93. The
     * trailing comma lets the next collection follow directly.
     */
    private static final String BASE = "'bos_org':[{'id':100,'number':'O1','name':'Org one'},{'id':101,'number':'O2','name':'Org two'}],"
            + "'bd_currency':[{'id':1,'number':'CNY','amtprecision':2},{'id':2,'number':'USD','amtprecision':2},{'id':3,'number':'EUR','amtprecision':2}],"
            + "'bd_settlementtype':[{'id':31,'number':'JS01','settlementtype':'0','enable':'1'},{'id':32,'number':'JS06','settlementtype':'6','enable':'1'}],"
            + "'cas_accountcash':[{'id':41,'number':'CA1','org':100,'isdefaultpayer':true}],"
            + "'psd_scheperiod':[{'id':51,'number':'P1','startdate':'2099-01-01','enddate':'2099-01-31'}],"
            + "'psd_schedealbill':[{'id':300,'billno':'P300','billstatus':'A','org':100,'startdate':'2099-01-01','enddate':'2099-03-31'}],"
            + "'psd_payment_rule':[{'id':61,'number':'PR1','defaultentry':[{'id':611,'erulefield':1000017,'eproposal':1000101,'eval':'31'},"
            + "{'id':612,'erulefield':1000018,'eproposal':1000101,'eval':'counter'},{'id':613,'erulefield':1000009,'eproposal':1000105}]}],"
            + "'psd_queueticket_rule':[{'id':62,'number':'QT1','selectsettletype':'redefinesettle','defaultsettletype':32,'billpaytype':'draftbook',"
            + "'paymentchannel':'counter','primerule':'amount','balancerule':'newbill','scheticketrule':64},"
            + "{'id':64,'number':'QT2','selectsettletype':'redefinesettle','defaultsettletype':32,'billpaytype':'draftpay','paymentchannel':'counter',"
            + "'primerule':'amount','balancerule':'ignore'}],"
            + "'psd_autoschedule_rule':[{'id':71,'number':'AR1','enable':'1','enabledate':'2020-01-01','expireddate':'2099-12-31',"
            + "'orgentryentity':[{'id':711,'org':100}],'entryentity':[{'id':712,'onekeysche':true,'scheradio':1,'schedraftradio':0,'rowchengtrule':61,"
            + "'e_datafilterdesc_real_TAG':'{\\'expression\\': \\'applyamt >= 100\\'}'},{'id':713,'onekeysche':false,'scheradio':1,'schedraftradio':0,'rowchengtrule':61}]}],"
            + "'psd_prime_rule':[{'id':81,'number':'PRM1','enable':'1','enabledate':'2020-01-01','faceallorg':'1','entryentity':[{'id':811,'e_dimtype':'expectpaydate'}]},"
            + "{'id':82,'number':'PRM2','enable':'0','entryentity':[{'id':821,'e_dimtype':'weekday'}]}],"
            + "'bd_exratetable':[{'id':95,'number':'T1','entrys':[{'id':951,'orgcur':1,'cur':2,'excval':0.14,'effdate':'2020-01-01'}]}],"
            + "'cdm_billtype':[{'id':51,'number':'BT6','settlementtype':'6','settlementtypebd':[32]}],"
            + "'cdm_receivablebill':[" + draft(91, 50, "cdm") + "," + draft(92, 30, "cdm") + "," + draft(93, 500, "cdm") + "],"
            + "'cdm_payandrecdraft_f7':[{'id':91,'amount':50,'availableamount':50,'rptype':'receivebill','draftbilltype':51},"
            + "{'id':92,'amount':30,'availableamount':30,'rptype':'receivebill','draftbilltype':51}],"
            + "'cdm_payablebill':[{'id':97,'amount':40}],";

    /**
     * Builds a receivable draft of company 100 in currency 1 whose available amount equals its
     * face amount, with bill type 51 and an expiry date; source is inserted as given.
     */
    private static String draft(long id, int amt, String source) {
        return "{'id':" + id + ",'billno':'D" + id + "','company':100,'currency':1,'amount':" + amt + ",'availableamount':" + amt
                + ",'draftbilltype':51,'rptype':'receivebill','istransfer':true,'billstatus':'C','isendorsepay':false,"
                + "'draftbillstatus':'registered','source':'" + source + "','draftbillexpiredate':'2099-06-30'}";
    }

    /** A schedule bill of company 100 in currency 1; extra fields override the defaults (JSON keeps the last). */
    private static String bill(long id, String no, int apply, String date, String extra) {
        // Ids are derived from the bill id: for 201 the entry is 2011 and the pay id is 801. The
        // balance starts equal to the apply amount, and extra must begin with a comma because it
        // is spliced in before the closing brace.
        return "{'id':" + id + ",'billno':'" + no + "','billstatus':'C','company':100,'currency':1,'paycurrency':1,'schedulstatus':'noschedule',"
                + "'applyamt':" + apply + ",'balanceamt':" + apply + ",'exchangerate':1,'exratetable':95,'freezestatus':'unfrozen',"
                + "'expectdate':'" + date + "','expectpaydate':'" + date + "','entrys':[{'id':" + (id * 10 + 1) + ",'e_billtype':'schebill','e_payid':" + (id + 600) + "}]"
                + extra + "}";
    }

    /**
     * Puts a bill straight into processor 300, already in scheduling status.
     */
    private static final String IN_P300 = ",'schedulstatus':'scheduling','schedealid':300";

    /** Opens the base data with S1, S2, S3; the extras are added to S1, S2, S3 in turn. */
    private static void open(String s1, String s2, String s3) {
        // Each call replaces the whole store, so a test can call open again to start over with
        // fresh bills.
        TestStore.open("{" + BASE + "'psd_schedulebill':[" + bill(201, "S1", 100, "2099-01-10", s1) + ","
                + bill(202, "S2", 50, "2099-01-20", s2) + "," + bill(203, "S3", 70, "2099-03-20", s3) + "]}");
    }

    /** The three bills in processor 300, as loaded for its page. */
    private static List<PayScheCalcModel> openLoaded(String s1, String s2, String s3) {
        open(IN_P300 + s1, IN_P300 + s2, IN_P300 + s3);
        // The loaded list keeps the order S1, S2, S3, which tests that index into it rely on.
        return service().loadProcessor(300L).getResult();
    }

    private static IPayScheService service() {
        return PayScheServiceFactory.getPayScheService(null);
    }

    private static Date date(String text) {
        try {
            // Parses to local midnight, so the result compares equal to dates read from the store
            // in the same form.
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            // Wrapped as an unchecked exception so date() can be used inside expressions.
            throw new IllegalStateException(e);
        }
    }

    private static DynamicObject stored(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "psd_schedulebill");
    }

    private static PayScheCalcModel model(List<PayScheCalcModel> models, String number) {
        // Returns the first row with the given number, or null when none matches.
        return models.stream().filter(o -> number.equals(o.getScheNumber())).findFirst().orElse(null);
    }

    private static List<String> numbers(List<PayScheCalcModel> models) {
        return models.stream().map(PayScheCalcModel::getScheNumber).collect(Collectors.toList());
    }

    private static void assertAmt(int expected, BigDecimal actual) {
        // Compares with compareTo so scale does not matter, and the failure message shows both
        // values.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), "expected " + expected + " but was " + actual);
    }

    private static void assertMessage(PayScheProcessResult<?> result, String... fragments) {
        // The number of errors must match exactly, and error i must contain fragment i, so the
        // order of the service's messages is part of each check.
        assertEquals(fragments.length, result.getErrMsgList().size(), result.getErrMsgList().toString());
        for (int i = 0; i < fragments.length; i++) {
            assertTrue(result.getErrMsgList().get(i).contains(fragments[i]), result.getErrMsgList().toString());
        }
    }

    private static List<PayScheCalcModel> copies(List<PayScheCalcModel> models) {
        // cloneBean makes separate copies, so tests can edit these and pass them next to the
        // untouched originals; updateScheData writes accepted changes back into the originals.
        return models.stream().map(PayScheCalcModel::cloneBean).collect(Collectors.toList());
    }

    /** The README's flow: create a processor for a company and date range, load it, auto-schedule it. */
    @Test
    public void createLoadAndAutoSchedule() {
        open("", "", "");
        IPayScheService service = PayScheServiceFactory.getPayScheService(null);
        // A January range with currency 1 takes S1 (Jan 10) and S2 (Jan 20); S3 (Mar 20) falls
        // outside it and keeps schedeal id 0.
        PayScheProcessResult<Long> created = service.createNewProcessor(100L, date("2099-01-01"), date("2099-01-31"),
                Collections.singletonList(1L));
        Long processorId = created.getResult();
        assertTrue(created.isSuccess());
        DynamicObject processor = BusinessDataServiceHelper.loadSingle(processorId, "psd_schedealbill");
        assertEquals("A", processor.getString("billstatus"));
        assertEquals(date("2099-01-01"), processor.getDate("startdate"));
        assertEquals(processorId.longValue(), stored(201).getLong("schedealid"));
        assertEquals("scheduling", stored(202).getString("schedulstatus"));
        assertEquals(0L, stored(203).getLong("schedealid"));

        List<PayScheCalcModel> models = service.loadProcessor(processorId).getResult();
        assertEquals(Arrays.asList("S1", "S2"), numbers(models));

        // Every row gets its full apply amount scheduled, settlement type 31 and channel counter
        // from payment rule 61, and cash account 41, the default payer of org 100.
        PayScheProcessResult<Void> result = service.autoSchedule(100L, models, "page1");
        assertTrue(result.isSuccess());
        assertEquals(2, models.size());
        for (PayScheCalcModel m : models) {
            assertAmt(m.getApplyAmt().intValue(), m.getScheAmt());
            assertEquals(31L, m.getSettleTypeId().longValue());
            assertEquals("cas_accountcash", m.getAcctBankType());
            assertEquals(41L, m.getAcctBankId().longValue());
            assertEquals("counter", m.getPayChannel());
        }

        // mistake: no bill in the range
        assertMessage(service.createNewProcessor(100L, date("2098-01-01"), date("2098-01-31"), Collections.singletonList(1L)),
                "排程开始、结束日期范围内，未找到符合条件的排程单");
    }

    @Test
    public void j23OtherCreators() {
        open("", "", "");
        IPayScheService service = service();
        // Period 51 is January, so S2 joins; asking for currency 2 finds no bill.
        Long byPeriod = service.createNewProcessor(100L, 51L, Collections.singletonList(1L)).getResult();
        assertEquals(51L, BusinessDataServiceHelper.loadSingle(byPeriod, "psd_schedealbill").getLong("scheperiod"));
        assertEquals(byPeriod.longValue(), stored(202).getLong("schedealid"));
        assertMessage(service.createNewProcessor(100L, 51L, Collections.singletonList(2L)), "未找到符合条件的排程单");

        open("", "", "");
        // Builds a processor from the chosen bills 201 and 203, so S2 stays outside it.
        Long direct = service.createNewProcessor(Arrays.asList(201L, 203L)).getResult();
        assertEquals(direct.longValue(), stored(203).getLong("schedealid"));
        assertEquals(0L, stored(202).getLong("schedealid"));
        // mistake: S1 is no longer unscheduled
        assertMessage(service.createNewProcessor(Arrays.asList(201L, 202L)), "所选排程单须为已审核、可排程且有付款币别的排程单");

        open("", "", "");
        // The window runs from the earliest to the latest expected date of the chosen bills, here
        // Jan 10 to Mar 20.
        Long window = service.createNewProcessorByStartEndDate(Arrays.asList(201L, 203L)).getResult();
        DynamicObject processor = BusinessDataServiceHelper.loadSingle(window, "psd_schedealbill");
        assertEquals(date("2099-01-10"), processor.getDate("startdate"));
        assertEquals(date("2099-03-20"), processor.getDate("enddate"));

        // S2 is marked for rescheduling; building by afresh with an explicit February window takes
        // both bills and sets S2 back to scheduling.
        open("", ",'schedulstatus':'afreshsche'", "");
        Long afresh = service.createNewProcessorByAfresh(Arrays.asList(201L, 202L), date("2099-02-01"), date("2099-02-28")).getResult();
        assertEquals(date("2099-02-28"), BusinessDataServiceHelper.loadSingle(afresh, "psd_schedealbill").getDate("enddate"));
        assertEquals("scheduling", stored(202).getString("schedulstatus"));
        assertEquals(afresh.longValue(), stored(201).getLong("schedealid"));
    }

    @Test
    public void j24LoadProcessorWithVirtualBatchRecord() {
        // S1 and S2 share batch X, with S2 as the master data; loadProcessor on the handler
        // returns an empty string and posts no message.
        openLoaded(",'batchnum':'X'", ",'batchnum':'X','ismasterdata':true", "");
        View view = new View();
        view.dimType = "";
        PayScheProcessorHandler handler = new PayScheProcessorHandler(view, 300L);
        assertEquals("", handler.loadProcessor());
        assertTrue(view.msgs.isEmpty());

        List<PayScheCalcModel> models = service().loadProcessor(300L).getResult();
        // The three bills plus one virtual merged row appended last: apply 150 = 100 + 50, a
        // merger count of 2, and the master data id of S2.
        assertEquals(4, models.size());
        PayScheCalcModel virtual = models.get(3);
        assertTrue(virtual.isArchiveMerger());
        assertTrue(virtual.isNewScheData());
        assertEquals("X", virtual.getBatchnum());
        assertAmt(150, virtual.getApplyAmt());
        assertEquals(2, virtual.getMergerCnt().intValue());
        assertEquals(model(models, "S2").getMasterDataId(), virtual.getMasterDataId());
        assertEquals(date("2099-01-10"), model(models, "S1").getExpectDate());
        // A processor id that does not exist loads as an empty list.
        assertTrue(service().loadProcessor(301L).getResult().isEmpty());

        // mistake: the expected-date setting is no day count
        TestStore.open("{'psd_dataconfig':[{'id':1000011,'schecalcprop':'e_expectdate','schebillprop':'expectdate','payschedatasetting':'2d'}],"
                + "'psd_schedealbill':[{'id':300,'billstatus':'A'}],'psd_schedulebill':[{'id':201,'billno':'S1','schedealid':300}]}");
        // A day-count setting that cannot be read makes the load throw with that exact message.
        assertEquals("not support paysche data type: 2d",
                assertThrows(KDBizException.class, () -> service().loadProcessor(300L)).getMessage());
    }

    /** A saved processor (status A) takes expected dates from the config setting; a submitted one keeps them. */
    @Test
    public void expectDateSettingOnLoad() {
        // The setting " 3 " has spaces around the number; %s takes the processor status.
        String data = "{'psd_dataconfig':[{'id':1000011,'schecalcprop':'e_expectdate','schebillprop':'expectdate','payschedatasetting':' 3 '}],"
                + "'psd_schedealbill':[{'id':300,'billstatus':'%s'}],'psd_schedulebill':[{'id':201,'billno':'S1','schedealid':300,'expectdate':'2099-01-10'},"
                + "{'id':202,'billno':'S2','schedealid':300,'expectdate':'2099-01-20'}]}";
        TestStore.open(String.format(data, "A"));
        // Today plus three days, run through format and parse to drop the time of day; a processor
        // in status A gives every row this date, while status B keeps the stored one.
        Calendar in3Days = Calendar.getInstance();
        in3Days.add(Calendar.DATE, 3);
        Date day = date(new SimpleDateFormat("yyyy-MM-dd").format(in3Days.getTime()));
        for (PayScheCalcModel m : service().loadProcessor(300L).getResult()) {
            assertEquals(day.getTime(), m.getExpectDate().getTime());
        }
        TestStore.open(String.format(data, "B"));
        assertEquals(date("2099-01-20"), model(service().loadProcessor(300L).getResult(), "S2").getExpectDate());
    }

    @Test
    public void j25AutoScheduleAndOneKey() {
        List<PayScheCalcModel> models = openLoaded("", "", ",'freezestatus':'manualfrozen'");
        // S3 is frozen and refused, and is also removed from the list passed in, which leaves S1
        // and S2.
        PayScheProcessResult<Void> result = service().autoSchedule(100L, models, "page1");
        assertMessage(result, "S3: 冻结数据不允许该操作");
        assertEquals(Arrays.asList("S1", "S2"), numbers(models));

        // one-key uses only the one-key row (apply >= 100): S2 is flagged and left unscheduled
        models = openLoaded("", "", "");
        // Entry 712 of rule 71 is the one-key entry, and its filter requires apply >= 100: S1
        // (100) matches and is fully scheduled, while S2 (50) does not.
        PayScheParam param = new PayScheParam();
        param.setOrgId(100L);
        param.setScheDataList(models);
        param.setPageId("page1");
        assertTrue(service().autoScheduleByOneKey(param).isSuccess());
        assertAmt(100, model(models, "S1").getScheAmt());
        assertFalse(model(models, "S1").isNotMatchAutoScheRule());
        assertTrue(model(models, "S2").isNotMatchAutoScheRule());
        assertAmt(0, model(models, "S2").getScheAmt());

        // mistake: an organisation without a rule
        List<PayScheCalcModel> other = openLoaded("", "", "");
        // Org 101 is not among the organisations of rule 71, so autoSchedule throws.
        assertTrue(assertThrows(KDBizException.class, () -> service().autoSchedule(101L, other, "page1"))
                .getMessage().contains("没有启用状态或启用时间内的自动排程规则"));
    }

    @Test
    public void j26SumScheduleByPrimeRuleAndTotals() {
        // S3 has a blank freeze status; the handler reports summary scheduling for dimension
        // e_company before loadProcessor runs.
        List<PayScheCalcModel> models = openLoaded("", "", ",'freezestatus':''");
        View view = new View();
        view.dimType = "e_company";
        PayScheProcessorHandler handler = new PayScheProcessorHandler(view, 300L);
        assertTrue(handler.isSumSche());
        handler.loadProcessor();
        // The card's info names prime rule 81, the enabled one, which orders by expected pay date;
        // it is then given 120 of funds and no draft total.
        SumScheInfo info = handler.getSumScheInfo(1L, "e_company");
        assertEquals(81L, info.getPrimaryRuleId().longValue());
        info.setFundTotalAmt(new BigDecimal(120));
        info.setBillTotalAmt(BigDecimal.ZERO);

        Collections.reverse(models);
        // Even with the list reversed, S1 (Jan 10) takes 100 of the 120 and S2 (Jan 20) takes the
        // remaining 20, as the date order of rule 81 would give.
        PayScheProcessResult<Void> result = service().sumSchedule(100L, models, info, "page1");
        // a blank freeze status counts as frozen
        assertMessage(result, "S3: 冻结数据不允许该操作");
        assertAmt(100, model(models, "S1").getScheAmt());
        assertAmt(20, model(models, "S2").getScheAmt());

        // mistake: a prime rule with an unknown dimension
        info.setPrimaryRuleId(82L);
        // Rule 82 uses dimension weekday, and sumSchedule throws on it.
        List<PayScheCalcModel> again = openLoaded("", "", "");
        assertTrue(assertThrows(KDBizException.class, () -> service().sumSchedule(100L, again, info, "page1"))
                .getMessage().contains("维度类型不支持"));
    }

    @Test
    public void j27BatchFundFill() {
        // S3 has gone to the next period. S1 already has 40 scheduled, which the fill keeps; S2 is
        // filled with its full 50, settlement type 31 and account 41.
        List<PayScheCalcModel> models = openLoaded("", "", ",'schedulstatus':'tonext'");
        model(models, "S1").setScheAmt(new BigDecimal(40));
        PayScheProcessResult<Void> result = service().autoFillPayInfo(100L, 61L, models, "page1");
        // mistake: S3 went to the next period
        assertMessage(result, "S3：排程状态不等于排程中");
        assertEquals(2, models.size());
        assertAmt(40, model(models, "S1").getScheAmt());
        assertAmt(50, model(models, "S2").getScheAmt());
        assertEquals(31L, model(models, "S2").getSettleTypeId().longValue());
        assertEquals(41L, model(models, "S2").getAcctBankId().longValue());

        // frozen and merged rows are left out; the virtual record of the batch is filled
        models = openLoaded(",'freezestatus':'manualfrozen'", ",'batchnum':'X'", ",'batchnum':'X'");
        // S1 is frozen, and S2 and S3 are refused because they are merged; only the virtual row of
        // batch X stays, filled with 50 + 70 = 120.
        result = service().autoFillPayInfo(100L, 61L, models, "page1");
        assertMessage(result, "S1: 冻结数据不允许该操作", "S2: 合并后不允许该操作", "S3: 合并后不允许该操作");
        assertEquals(1, models.size());
        assertTrue(models.get(0).isArchiveMerger());
        assertAmt(120, models.get(0).getScheAmt());
    }

    @Test
    public void j28BatchDraftFill() {
        // S3 pays in currency 2 but applies in currency 1, so the draft fill refuses it.
        List<PayScheCalcModel> models = openLoaded("", "", ",'paycurrency':2");
        PayScheProcessResult<Void> result = service().autoFillTradeBillInfo(100L, 62L, models, "page1");
        // mistake: S3 pays in another currency than it applies in
        assertMessage(result, "S3：当申请币种与付款币种不一致时，不支持开票和背书选票");
        PayScheCalcModel s1 = model(models, "S1");
        // Drafts 91 (50) and 92 (30) go to S1 for 80, its apply amount is cut to 80, and both
        // drafts are locked for page1; draft 93 (500) is not picked.
        assertEquals(new HashSet<>(Arrays.asList(91L, 92L)), new HashSet<>(s1.getDraftBillIds()));
        assertAmt(80, s1.getDraftBillAmt());
        assertAmt(80, s1.getApplyAmt());
        assertEquals("draftbook", s1.getDraftPayMethod());
        assertEquals(32L, s1.getDraftSettleTypeId().longValue());
        assertEquals(2, s1.getPayScheDraftInfos().size());
        assertEquals(new HashSet<>(Arrays.asList(91L, 92L)), new DraftBillLockCache("page1").getLockedBillIdSet());

        // the remainders became new records to pay by new drafts
        assertEquals(4, models.size());
        // The remaining 20 of S1 becomes a new row, linked by split id 201 and split number S1,
        // that pays by draftpay as ticket rule 64 sets.
        PayScheCalcModel rest = models.stream().filter(o -> Long.valueOf(201L).equals(o.getSplitId())).findFirst().get();
        assertTrue(rest.isNewScheData());
        assertAmt(20, rest.getApplyAmt());
        assertAmt(20, rest.getDraftBillAmt());
        assertEquals("S1", rest.getSplitno());
        assertEquals("draftpay", rest.getDraftPayMethod());
        assertFalse(Arrays.asList(201L, 202L, 203L).contains(rest.getScheId()));
        assertAmt(0, model(models, "S2").getApplyAmt());
    }

    /** A rule picking by date still serves drafts without an expiry date. */
    @Test
    public void batchDraftFillByDateWithUndatedDraft() {
        // Draft 92 has no expiry date and rule 62 picks by date with balance rule ignore; both
        // drafts are still assigned to S1.
        TestStore.open("{" + BASE + "'cdm_receivablebill':[" + draft(91, 50, "cdm") + ","
                + draft(92, 30, "cdm").replace(",'draftbillexpiredate':'2099-06-30'", "") + "],"
                + "'psd_queueticket_rule':[{'id':62,'selectsettletype':'redefinesettle','defaultsettletype':32,'billpaytype':'draftbook',"
                + "'paymentchannel':'counter','primerule':'date','balancerule':'ignore'}],"
                + "'psd_schedulebill':[" + bill(201, "S1", 100, "2099-01-10", IN_P300) + "]}");
        List<PayScheCalcModel> models = service().loadProcessor(300L).getResult();
        service().autoFillTradeBillInfo(100L, 62L, models, "page1");
        assertEquals(new HashSet<>(Arrays.asList(91L, 92L)), new HashSet<>(model(models, "S1").getDraftBillIds()));
    }

    /** One-key scheduling may pick a caller's draft that lists no settlement types when the rule names none. */
    @Test
    public void oneKeyDraftWithoutSettleTypes() {
        // Ticket rule 62 names no settlement types, and entry 712 schedules drafts only (scheradio
        // 0, schedraftradio 1) through rule 62; S1 carries draft settlement type 32.
        TestStore.open("{" + BASE
                + "'psd_queueticket_rule':[{'id':62,'billpaytype':'draftbook','paymentchannel':'counter','primerule':'amount','balancerule':'ignore'}],"
                + "'psd_autoschedule_rule':[{'id':71,'enable':'1','enabledate':'2020-01-01','expireddate':'2099-12-31','orgentryentity':[{'id':711,'org':100}],"
                + "'entryentity':[{'id':712,'onekeysche':true,'scheradio':0,'schedraftradio':1,'rowchengtrule':61,'rowticketrule':62}]}],"
                + "'psd_schedulebill':[" + bill(201, "S1", 100, "2099-01-10", IN_P300 + ",'draftsettletype':32") + "]}");
        // A draft the caller supplies as a bank bill, with 50 available in currency 1; the other
        // bill sets are empty.
        DraftBillCoreData draft = new DraftBillCoreData(91L);
        draft.setAvaliableAmount(new BigDecimal(50));
        draft.setCurrencyId(1L);
        PayScheParam param = new PayScheParam();
        param.setOrgId(100L);
        param.setScheDataList(service().loadProcessor(300L).getResult());
        param.setPageId("page1");
        param.setBankBills(new HashSet<>(Collections.singleton(draft)));
        param.setBizBills(new HashSet<>());
        param.setBankPayBills(new HashSet<>());
        param.setBizPayBills(new HashSet<>());
        assertTrue(service().autoScheduleByOneKey(param).isSuccess());
        assertEquals(Collections.singletonList(91L), model(param.getScheDataList(), "S1").getDraftBillIds());
    }

    /** A saved draft row whose draft is gone loads as draft 0. */
    @Test
    public void loadDraftRowWithoutDraft() {
        // Entry 2011 has a transfer amount but no de_draftinfo, so its draft id loads as 0.
        List<PayScheCalcModel> models = openLoaded(",'draftinfoentry':[{'id':2011,'de_transferamt':10}]", "", "");
        assertEquals(0L, model(models, "S1").getPayScheDraftInfos().get(0).getDraftId().longValue());
    }

    @Test
    public void j29RefuseAndUndo() {
        // S3 alone in batch X still gets a virtual row at index 3; subList(0, 3) keeps only the
        // three real bills.
        List<PayScheCalcModel> models = openLoaded("", "", ",'batchnum':'X'");
        model(models, "S2").setScheAmt(BigDecimal.TEN);
        List<PayScheCalcModel> real = new ArrayList<>(models.subList(0, 3));
        PayScheProcessResult<Void> result = service().refusePay(real);
        // mistakes: S2 has an amount, S3 is merged
        assertMessage(result, "S2：排款金额和排票金额不全为0", "S3：排程单已合并");
        // Only S1 is refused for payment; S2 keeps scheduling because it has an amount. Undoing
        // then fails for S2, which was never refused, and returns S1 to scheduling.
        assertEquals("yetchargeback", model(models, "S1").getScheStatus());
        assertEquals("scheduling", model(models, "S2").getScheStatus());

        List<PayScheCalcModel> undo = new ArrayList<>(Arrays.asList(model(models, "S1"), model(models, "S2")));
        assertMessage(service().cancelRefusePay(undo), "S2：排程状态不等于已退单");
        assertEquals("scheduling", model(models, "S1").getScheStatus());
    }

    @Test
    public void j30NextPeriodAndUndo() {
        List<PayScheCalcModel> models = openLoaded("", "", ",'freezestatus':'manualfrozen'");
        // S3 is frozen and stays in scheduling; S1 and S2 move to the next period, and undoing
        // brings S1 back while refusing S3, which never moved.
        PayScheProcessResult<Void> result = service().transToNextPeriod(new ArrayList<>(models));
        // mistake: S3 is frozen
        assertMessage(result, "S3: 冻结数据不允许该操作");
        assertEquals("tonext", model(models, "S1").getScheStatus());
        assertEquals("tonext", model(models, "S2").getScheStatus());
        assertEquals("scheduling", model(models, "S3").getScheStatus());

        assertMessage(service().cancelTrans(new ArrayList<>(models)), "S3：排程状态不等于转下期");
        assertEquals("scheduling", model(models, "S1").getScheStatus());
    }

    @Test
    public void j31UpdateRows() {
        // S1 gets 60 and type 31, S2 gets -10 against a positive apply amount, and S3 switches to
        // currency 2 with 5 scheduled.
        List<PayScheCalcModel> old = openLoaded("", "", "");
        List<PayScheCalcModel> edited = copies(old);
        edited.get(0).setScheAmt(new BigDecimal(60));
        edited.get(0).setSettleTypeId(31L);
        edited.get(1).setScheAmt(new BigDecimal(-10));
        edited.get(2).setCurrencyId(2L);
        edited.get(2).setScheAmt(new BigDecimal(5));
        PayScheProcessResult<List<Long>> result = service().updateScheData(old, edited, new PayScheProcessorInfo(), "page1", null);
        // mistake: S2 scheduled against the sign of its apply amount
        assertMessage(result, "S2：排款或排票金额不能与申请金额符号相反");
        // The result lists the id of the refused row, the refused edit is dropped from the edited
        // list, and a reload is requested. Accepted changes land in old: S1 takes the cash account
        // type, and S2 stays at 0.
        assertEquals(Collections.singletonList(202L), result.getResult());
        assertEquals(2, edited.size());
        assertTrue(result.isReload());
        assertAmt(60, old.get(0).getScheAmt());
        assertEquals("cas_accountcash", old.get(0).getAcctBankType());
        assertAmt(0, old.get(1).getScheAmt());
        // a new pay currency clears the amounts and takes the rate from the table
        assertEquals(2L, old.get(2).getCurrencyId().longValue());
        assertAmt(0, old.get(2).getScheAmt());
        assertEquals(0, new BigDecimal("0.14").compareTo(old.get(2).getExchangerate()));
    }

    /** The checks updateScheData makes, one rejected row each, and the draft rules of accepted rows. */
    @Test
    public void updateRowChecks() {
        // A zero rate, a missing currency and a missing rate table each get their row refused, and
        // all three ids come back.
        List<PayScheCalcModel> old = openLoaded("", "", "");
        List<PayScheCalcModel> edited = copies(old);
        edited.get(0).setExchangerate(BigDecimal.ZERO);
        edited.get(1).setCurrencyId(null);
        edited.get(2).setExratetable(null);
        assertEquals(Arrays.asList(201L, 202L, 203L),
                service().updateScheData(old, edited, new PayScheProcessorInfo(), "page1", null).getResult());

        old = openLoaded("", "", "");
        edited = copies(old);
        // 101 exceeds S1's apply amount of 100, S2 loses its expected date, and rate table 95 has
        // no entry for currency 3; none of the changes reach old.
        edited.get(0).setScheAmt(new BigDecimal(101));
        edited.get(1).setExpectDate(null);
        edited.get(2).setCurrencyId(3L);
        PayScheProcessResult<List<Long>> result = service().updateScheData(old, edited, new PayScheProcessorInfo(), "page1", null);
        assertMessage(result, "S1：排款金额与排票金额之和不能大于申请金额", "S2：排程付款日期不能为空", "S3：找不到对应的汇率");
        assertEquals(Arrays.asList(201L, 202L, 203L), result.getResult());
        assertAmt(0, old.get(0).getScheAmt());
        assertEquals(1L, old.get(2).getCurrencyId().longValue());

        // expected date outside the processor period; draft payment must match the drafts' face amounts
        old = openLoaded(",'draftpaymethod':'draftpay'", "", "");
        // S1 pays by draftpay with payable draft 97 (face 40) but a draft amount of 30, a mismatch
        // that is refused; S2's May date lies outside the January to March period given in info.
        edited = copies(old);
        edited.get(0).setDraftBillIds(Collections.singletonList(97L));
        edited.get(0).setDraftBillAmt(new BigDecimal(30));
        edited.get(1).setExpectDate(date("2099-05-01"));
        PayScheProcessorInfo info = new PayScheProcessorInfo();
        info.setPeriodTypeId(1L);
        info.setStartDate(date("2099-01-01"));
        info.setEndDate(date("2099-03-31"));
        result = service().updateScheData(old, edited, info, "page1", null);
        assertMessage(result, "S1：开票付款不允许有差额", "S2：排程付款日期应在排程开始与结束日期范围内");

        // accepted: drafts picked for endorsement take the transfer amount, capped at apply - scheduled
        old = openLoaded(",'draftpaymethod':'draftbook'", "", "");
        edited = copies(old);
        // S1 has 60 scheduled and picks drafts 91 and 92 (80 in all), but its draft amount is
        // capped at 100 - 60 = 40. With settlement type 32 its account type becomes
        // bd_accountbanks, and both drafts are locked. Only S1's edit is passed in.
        edited.get(0).setScheAmt(new BigDecimal(60));
        edited.get(0).setDraftBillIds(Arrays.asList(91L, 92L));
        edited.get(0).setSettleTypeId(32L);
        result = service().updateScheData(old, edited.subList(0, 1), new PayScheProcessorInfo(), "page1", null);
        assertTrue(result.isSuccess());
        assertEquals("bd_accountbanks", old.get(0).getAcctBankType());
        assertEquals(Arrays.asList(91L, 92L), old.get(0).getDraftBillIds());
        assertEquals(2, old.get(0).getPayScheDraftInfos().size());
        assertAmt(40, old.get(0).getDraftBillAmt());
        assertEquals(new HashSet<>(Arrays.asList(91L, 92L)), new DraftBillLockCache("page1").getLockedBillIdSet());
    }

    @Test
    public void j32UpdateMergedRowsCascade() {
        // S1 and S2 form batch X; the edited virtual row sets draft amount 60, a new date and type
        // 31 under field key e_draftamt. The 60 splits by apply amount, 100 : 50, into 40 and 20,
        // and S3, outside the batch, is untouched.
        List<PayScheCalcModel> all = openLoaded(",'batchnum':'X'", ",'batchnum':'X'", "");
        List<PayScheCalcModel> old = all.stream().filter(o -> "X".equals(o.getBatchnum())).collect(Collectors.toList());
        PayScheCalcModel virtual = old.stream().filter(PayScheCalcModel::isArchiveMerger).findFirst().get().cloneBean();
        virtual.setDraftBillAmt(new BigDecimal(60));
        virtual.setExpectDate(date("2099-01-15"));
        virtual.setSettleTypeId(31L);
        PayScheProcessResult<List<Long>> result = service().batchUpdateScheData(old, new ArrayList<>(Collections.singletonList(virtual)),
                new PayScheProcessorInfo(), "page1", null, "e_draftamt");
        assertTrue(result.isSuccess());
        assertAmt(40, model(all, "S1").getDraftBillAmt());
        assertAmt(20, model(all, "S2").getDraftBillAmt());
        assertEquals(date("2099-01-15"), model(all, "S2").getExpectDate());
        assertEquals(31L, model(all, "S1").getSettleTypeId().longValue());
        assertNull(model(all, "S3").getSettleTypeId());

        all = openLoaded(",'batchnum':'X'", ",'batchnum':'X'", "");
        old = all.stream().filter(o -> "X".equals(o.getBatchnum())).collect(Collectors.toList());
        virtual = old.stream().filter(PayScheCalcModel::isArchiveMerger).findFirst().get().cloneBean();
        // Under field key e_amount, a scheduled 90 splits the same way, into 60 and 30.
        virtual.setScheAmt(new BigDecimal(90));
        service().batchUpdateScheData(old, new ArrayList<>(Collections.singletonList(virtual)), new PayScheProcessorInfo(), "page1", null, "e_amount");
        assertAmt(60, model(all, "S1").getScheAmt());
        assertAmt(30, model(all, "S2").getScheAmt());

        // mistake: the merged row has no rate, so no member changes
        all = openLoaded(",'batchnum':'X'", ",'batchnum':'X'", "");
        old = all.stream().filter(o -> "X".equals(o.getBatchnum())).collect(Collectors.toList());
        virtual = old.stream().filter(PayScheCalcModel::isArchiveMerger).findFirst().get().cloneBean();
        virtual.setDraftBillAmt(new BigDecimal(60));
        // A zero rate on the virtual row is refused, the result carries its id, and the members
        // keep their draft amounts and dates.
        virtual.setExchangerate(BigDecimal.ZERO);
        result = service().batchUpdateScheData(old, new ArrayList<>(Collections.singletonList(virtual)), new PayScheProcessorInfo(), "page1", null, "e_draftamt");
        assertMessage(result, "兑换汇率不能为空");
        assertEquals(Collections.singletonList(virtual.getScheId()), result.getResult());
        assertAmt(0, model(all, "S1").getDraftBillAmt());
        assertEquals(date("2099-01-10"), model(all, "S1").getExpectDate());
    }
}
