/*
 * Runs each registered operation of the schedule module through OperationServiceHelper on a small
 * TestStore data set. It checks which records fail, with which message, and what was saved. The
 * helpers here are shared with ValidatorRulesTest: BASE supplies orgs and currencies, bill builds
 * a schedule-bill row, run executes an operation and groups errors by primary key, and models
 * serializes processor 9's calculation models into the option variable that processor operations
 * read. Each test opens its own store before running anything.
 */
package kd.tmc.psd.business.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.TestStore;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.service.PayScheServiceFactory;

/** The registered operations with their validators, one run each on a small data set. */
class ValidatorJobsTest {

    /**
     * A fragment without braces, so callers place it after "{" and add a comma before the next
     * entity.
     */
    static final String BASE = "'bos_org':[{'id':1,'name':'O1'},{'id':2,'name':'O2'}],'bd_currency':[{'id':5,'amtprecision':2},{'id':6,'amtprecision':2}]";

    /** A schedule bill of processor 9 in scheduling, currency 5, rate 1; extra fields appended. */
    static String bill(long id, String extra) {
        // The extra text is inserted as is, so it must be valid members with no trailing comma;
        // for example bill(201, "'amount':60") gives id 201 with billno S201.
        return String.format("{'id':%d,'billno':'S%d','company':1,'currency':5,'paycurrency':5,'exchangerate':1,'schedealid':9,"
                + "'schedulstatus':'scheduling','expectdate':'2026-12-20',%s}", id, id, extra);
    }

    /** Runs the operation registered for the entity; vars are name=value option variables. */
    static Map<Object, String> run(String op, String entity, String ids, String... vars) {
        // Each var is split at its first '=', so a value may itself contain '=', as a serialized
        // model list does.
        OperateOption option = OperateOption.create();
        for (String v : vars) {
            option.setVariableValue(v.substring(0, v.indexOf('=')), v.substring(v.indexOf('=') + 1));
        }
        // ids is a comma-separated list such as "80,81,83"; each part is parsed to a Long primary
        // key.
        Object[] pks = Arrays.stream(ids.split(",")).map(Long::valueOf).toArray();
        OperationResult result = OperationServiceHelper.executeOperate(op, entity, pks, option);
        // LinkedHashMap keeps keys in the order their first error was reported.
        Map<Object, String> errors = new LinkedHashMap<>();
        for (OperateErrorInfo e : result.getAllErrorInfo()) {
            // Errors without a primary key are filed under "none"; several messages for one key
            // are joined by '|' in report order, so two errors on rule 12 give "first|second".
            errors.merge(e.getPkValue() == null ? "none" : e.getPkValue(), e.getMessage(), (a, b) -> a + "|" + b);
        }
        return errors;
    }

    /** key_payschemodel as the scheduling page passes it: the models of processor 9, serialized. */
    static String models() {
        // Reads processor 9's models from the store as it stands, so call it after TestStore.open
        // and before run.
        return "key_payschemodel=" + PayScheCalcModel.serializeList(
                PayScheServiceFactory.getPayScheService(null).loadProcessor(9L).getResult());
    }

    static String field(String entity, long id, String field) {
        // Throws if the record does not exist, because loadSingle then yields null.
        return BusinessDataServiceHelper.loadSingle(id, entity).getString(field);
    }

    @Test
    void autoScheduleRuleSave() {
        // Rule 11 is valid; rule 12 expires before it takes effect. Stored enabled rule 10 covers
        // org 1, which 11's org 2 does not share.
        TestStore.open("{" + BASE + ",'psd_autoschedule_rule':["
                + "{'id':10,'name':'Old','enable':'1','enabledate':'2026-01-01','expireddate':'2026-12-31','orgentryentity':[{'org':1}]},"
                + "{'id':11,'name':'New','enabledate':'2026-01-01','expireddate':'2026-12-31','orgentryentity':[{'org':2}],"
                + "'entryentity':[{'e_rulename':'r','scheradio':0.5}]},"
                + "{'id':12,'name':'Bad','enabledate':'2027-01-01','expireddate':'2026-12-31','orgentryentity':[{'org':2}]}]}");
        Map<Object, String> errors = run("save", "psd_autoschedule_rule", "11,12");
        assertEquals("失效时间应大于启用时间。", errors.get(12L));
        assertFalse(errors.containsKey(11L));
    }

    @Test
    void autoScheduleRuleEnable() {
        // Rule 31 ends on 2026-01-31, which is taken to be before the current date; rule 30 runs
        // to the end of 2027.
        TestStore.open("{" + BASE + ",'psd_autoschedule_rule':["
                + "{'id':30,'enable':'0','enabledate':'2026-01-01','expireddate':'2027-12-31','orgentryentity':[{'org':1}]},"
                + "{'id':31,'enable':'0','enabledate':'2026-01-01','expireddate':'2026-01-31','orgentryentity':[{'org':1}]}]}");
        Map<Object, String> errors = run("enable", "psd_autoschedule_rule", "30,31");
        assertEquals("失效时间小于当前时间，无法启用。", errors.get(31L));
        // The passing rule is enabled and the failing one stays at "0".
        assertEquals("1", field("psd_autoschedule_rule", 30, "enable"));
        assertEquals("0", field("psd_autoschedule_rule", 31, "enable"));
    }

    @Test
    void expectDateRuleSave() {
        // Stored rule 40 already covers org 1, so 42 on the same org fails and the message names
        // ED40; 41 on org 2 passes.
        TestStore.open("{" + BASE + ",'psd_expectdaterule':[{'id':40,'number':'ED40','entryentity':[{'ruleorg':1}]},"
                + "{'id':41,'number':'ED41','entryentity':[{'ruleorg':2}]},{'id':42,'number':'ED42','entryentity':[{'ruleorg':1}]}]}");
        Map<Object, String> errors = run("save", "psd_expectdaterule", "41,42");
        assertEquals("当前适用组织已有排程付款日期规则，规则编码：ED40，请确认。", errors.get(42L));
        assertEquals(1, errors.size());
    }

    @Test
    void paymentRuleDefaultValues() {
        // 1000101 = preset proposal "const", 1000103 = "schedule"
        TestStore.open("{'psd_payment_rule':[{'id':70,'defaultentry':[{'eproposal':1000101,'evaldesc':'Cash'}]},"
                + "{'id':71,'defaultentry':[{'eproposal':1000103},{'eproposal':1000101,'evaldesc':'  '}]}]}");
        // Rule 71's second default row uses the const proposal with a blank description, reported
        // as row 2; rule 70's description is filled in.
        Map<Object, String> errors = run("save", "psd_payment_rule", "70,71");
        assertEquals("请填写“默认值设置”第2行的”默认取值”。", errors.get(71L));
        assertEquals(1, errors.size());
    }

    @Test
    void scheduleBillDelete() {
        // Bill 80 links to pay bill 90 in status A and is deleted; 83 links to pay bill 91 in
        // status D, which is reported as paid.
        TestStore.open("{'cas_paybill':[{'id':90,'billno':'PB90','billstatus':'A'},{'id':91,'billno':'PB91','billstatus':'D'}],"
                + "'psd_schedulebill':[{'id':80,'schedulstatus':'noschedule','entrys':[{'e_billtype':'schebill','e_payid':90}]},"
                + "{'id':81,'schedulstatus':'yetschedule'},"
                + "{'id':83,'schedulstatus':'noschedule','entrys':[{'e_billtype':'schebill','e_payid':91}]}]}");
        Map<Object, String> errors = run("delete", "psd_schedulebill", "80,81,83");
        assertEquals("只有未排程的数据才允许删除操作。", errors.get(81L));
        assertEquals("Pay bill PB91 is already paid.", errors.get(83L));
        // The schedule bill is deleted but pay bill 90 remains.
        assertNull(BusinessDataServiceHelper.loadSingle(80L, "psd_schedulebill"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(83L, "psd_schedulebill"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(90L, "cas_paybill"));
    }

    @Test
    void withdrawPayment() {
        // Both bills point to pay bill 110; they differ only in status.
        TestStore.open("{'cas_paybill':[{'id':110,'priority':'normal','matchflag':'0'}],'psd_schedulebill':["
                + "{'id':100,'schedulstatus':'paying','entrys':[{'e_billtype':'paybill','e_payid':110}]},"
                + "{'id':101,'schedulstatus':'yetschedule','entrys':[{'e_billtype':'paybill','e_payid':110}]}]}");
        Map<Object, String> errors = run("cancelpay", "psd_schedulebill", "100,101");
        assertEquals("付款中单据才允许撤回", errors.get(101L));
        assertEquals(1, errors.size());
    }

    @Test
    void chargeBack() {
        // Bill 120 is in yetschedule and its pay bill 130 is in status C, so it passes; 121 is
        // paying; 122 is in noschedule, but its pay bill 131 is in D.
        TestStore.open("{" + BASE + ",'cas_paybill':[{'id':130,'billstatus':'C'},{'id':131,'billno':'PB131','billstatus':'D'}],"
                + "'psd_schedulebill':[{'id':120,'company':1,'schedulstatus':'yetschedule','entrys':[{'e_billtype':'schebill','e_payid':130}]},"
                + "{'id':121,'company':1,'schedulstatus':'paying'},"
                + "{'id':122,'company':1,'schedulstatus':'noschedule','entrys':[{'e_billtype':'schebill','e_payid':131}]}]}");
        Map<Object, String> errors = run("chargeback", "psd_schedulebill", "120,121,122");
        assertEquals("只有未排程和已排程状态下，才能退单。", errors.get(121L));
        assertEquals("Pay bill PB131 is already paid.", errors.get(122L));
        assertEquals(2, errors.size());
    }

    @Test
    void abnormalStatusChange() {
        // Only paying bills in waitresp pass; bill 141 is in pusherr.
        TestStore.open("{'psd_schedulebill':[{'id':140,'schedulstatus':'paying','payrespstatus':'waitresp'},"
                + "{'id':141,'schedulstatus':'paying','payrespstatus':'pusherr'}]}");
        Map<Object, String> errors = run("errchange", "psd_schedulebill", "140,141");
        assertEquals("付款中且付款响应状态为等待响应的排程单，才能进行异常状态变更。", errors.get(141L));
        assertEquals(1, errors.size());
    }

    @Test
    void processorSave() {
        // Processor 210 applies the full 100 of PA1, while 211 applies 20 and leaves 80 as
        // balance, a partial payment on an apply bill whose ispartpayment is false.
        TestStore.open("{" + BASE + ",'cdm_draftbillf7':[{'id':301,'amount':40,'availableamount':40}],"
                + "'cas_payapplybill':[{'billno':'PA1','ispartpayment':false}],'psd_schedealbill':[{'id':9,'billstatus':'A'}],"
                + "'psd_schedulebill':[" + bill(201, "'batchnum':'B1','applyamt':60,'amount':60") + ","
                + bill(202, "'batchnum':'B1','ismasterdata':true,'applyamt':40,'draftamt':40,'draftpaymethod':'draftbook',"
                        + "'draftno':[301],'draftinfoentry':[{'de_draftinfo':301,'de_transferamt':40}]") + "],"
                + "'psd_schebillcalc':[{'id':210,'entryentity':[{'e_sourcebilltype':'cas_payapplybill','e_sourcebillnumber':'PA1','e_amount':100}]},"
                + "{'id':211,'entryentity':[{'e_sourcebilltype':'cas_payapplybill','e_sourcebillnumber':'PA1','e_amount':20,'e_balanceamt':80}]}]}");
        Map<Object, String> errors = run("save", "psd_schebillcalc", "210,211", models());
        assertEquals("资金付款申请单不允许拆分，不可同时排款排票，也不可部分排款或部分排票。", errors.get(211L));
        assertEquals(1, errors.size());
        // The saved processor reaches status A; the rejected one keeps an empty status.
        assertEquals("A", field("psd_schebillcalc", 210, "billstatus"));
        assertEquals("", field("psd_schebillcalc", 211, "billstatus"));
    }

    @Test
    void processorSubmit() {
        // Processor 261 pays 80 from bank account 801, whose strategy 901 caps single payments at
        // 50; 260 pays 100 from cash account 701, which has no such strategy.
        TestStore.open("{" + BASE + ",'bd_settlementtype':[{'id':601,'settlementtype':'0'},{'id':602}],"
                + "'bd_accountstrategy':[{'id':901,'singlelimit':50}],'cas_accountcash':[{'id':701,'org':1}],"
                + "'bd_accountbanks':[{'id':801,'currency':[5],'settlementtype':[602],'strategy':901}],"
                + "'psd_schedealbill':[{'id':9,'billstatus':'A'}],'psd_schedulebill':["
                + bill(251, "'applyamt':100,'amount':100,'settletype':601,'acctbanktype':'cas_accountcash','acctbank':701,'paymentchannel':'counter'") + "],"
                + "'psd_schebillcalc':[{'id':260,'entryentity':[{'e_amount':100,'e_acctbanktype':'cas_accountcash','e_acctbank':701,'e_settletype':601}]},"
                + "{'id':261,'entryentity':[{'e_billno':'S252','e_amount':80,'e_acctbanktype':'bd_accountbanks','e_acctbank':801,'e_settletype':602}]}]}");
        Map<Object, String> errors = run("submit", "psd_schebillcalc", "260,261", models());
        assertEquals("付款排程单号“S252”排款金额超出排款付款账户的单笔支付限额，请确认。", errors.get(261L));
        assertEquals(1, errors.size());
        // Submit moves the passing processor to B and leaves the failing one without a status.
        assertEquals("B", field("psd_schebillcalc", 260, "billstatus"));
        assertTrue(field("psd_schebillcalc", 261, "billstatus").isEmpty());
    }
}
