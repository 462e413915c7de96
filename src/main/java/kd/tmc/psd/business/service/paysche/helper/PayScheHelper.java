/*
 * Builds query filters for picking receivable and payable drafts during payment scheduling. Turns
 * schedule bill data objects into payment and charge-back beans, and packages draft lock, release
 * and update requests that go as JSON to the cdm LockDraftService or the cas receiveBillSynUse
 * service. The draft filters share one chain: owner company, bill status C, an endorse lock that
 * is free or held by this schedule bill, currency, amount limits, settlement bill types and
 * registered status, then exclusions for drafts already used elsewhere. Page-level draft locks
 * live in DraftBillLockCache keyed by pageId, and changeDraftLockCache keeps them in step with a
 * field's old and new values. All members are static, and no state is shared between calls apart
 * from the logger.
 */
package kd.tmc.psd.business.service.paysche.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.sdk.tmc.psd.extpoint.ICheckDefaultAccount;
import kd.sdk.tmc.psd.extpoint.param.PayScheduleInfo;
import kd.sdk.tmc.psd.extpoint.param.PaySchedulePropVal;
import kd.sdk.tmc.psd.extpoint.task.IAssemblySecondaryDevFields;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.autosche.bill.DraftBillLockCache;
import kd.tmc.psd.business.service.paysche.data.DraftAmountLockInfo;
import kd.tmc.psd.business.service.paysche.data.DraftAmountLockSubInfo;
import kd.tmc.psd.business.service.paysche.data.DraftLockInfo;
import kd.tmc.psd.business.service.paysche.data.LockResult;
import kd.tmc.psd.business.service.paysche.data.LogBizStatusEnum;
import kd.tmc.psd.business.service.paysche.data.LogOperateTypeEnum;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheDraftInfo;
import kd.tmc.psd.business.service.paysche.rpc.bean.ChargeBackInfo;
import kd.tmc.psd.business.service.paysche.rpc.bean.PaySchePayInfo;
import kd.tmc.psd.business.service.paysche.service.DraftLockServiceHelper;
import kd.tmc.psd.business.service.paysche.sumsche.data.PrimeRuleVal;
import kd.tmc.psd.common.enums.PsdEffectEleEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.helper.LoggerPrintHelper;

public class PayScheHelper {

    private static Log logger = LogFactory.getLog(PayScheHelper.class);

    /**
     * Columns loaded from lc_arrival by updateLcOperateType. The entrys.* columns are needed
     * because matching reads each entry's payno and writes the entry's operatetype.
     */
    private static final String SELECT_FIELDS = "id, arrivalno, lockamount,entrys,entrys.payid,entrys.payno,entrys.operatetype";

    /**
     * Older form of the receivable draft filter that also pins company to companyId. Otherwise it
     * builds the same condition chain as the overload without a company argument, including the
     * call to getSelectedDraftFilter, so dataModel must hold an entryentity collection.
     */
    @Deprecated
    public static QFilter getChooseDraftQFilter(Long scheId,Object companyId,DynamicObject draftSettleTypes,DynamicObject currencyDObj,
    List<Long> limitbankIds,List<Long> draftIdList,IDataModel dataModel,BigDecimal choosebalanceAmt,Boolean isBillDibs){
        QFilter allFilter = new QFilter("company", "=", companyId)
                .and(new QFilter("istransfer", "=", "1"))
                .and(new QFilter("billstatus", "=", "C"));
        // A draft qualifies when it is not locked for endorsed payment, or when its lock belongs
        // to this same schedule bill. The id is compared as String.valueOf(scheId), so the lock's
        // source id is matched as text.
        allFilter = allFilter.and(new QFilter("isendorsepay", "=", "0")
                .or(new QFilter("isendorsepay", "=", "1")
                        .and(new QFilter("locksourcebilltype", "=", "psd_schedulebill"))
                        .and(new QFilter("locksourcebillid", "=", String.valueOf(scheId)))));

        allFilter = allFilter.and(new QFilter("currency", "=", currencyDObj.getPkValue()));

        // Outside the bill-dibs case, a splittable draft (issplit 1) passes with any positive
        // available amount, but an unsplittable one must also fit within choosebalanceAmt. Example
        // with choosebalanceAmt 500: an unsplittable draft of 600 is dropped, a splittable draft
        // of 600 stays. isBillDibs is unboxed here, so it must not be null.
        if(!isBillDibs){
            QFilter q1 = new QFilter("availableamount", ">", BigDecimal.ZERO)
                    .and("issplit", "=", "1");
            QFilter q2 = new QFilter("availableamount", "<=", choosebalanceAmt)
                    .and("availableamount", ">", BigDecimal.ZERO)
                    .and("issplit", "=", "0");
            allFilter = allFilter.and(q1.or(q2));
        }else{
            allFilter = allFilter.and(new QFilter("availableamount", ">", BigDecimal.ZERO));
        }

        allFilter = allFilter.and(new QFilter("rptype", "=", "receivebill"));

        // The settlement type id comes from the pk value and falls back to the id field when the
        // pk is null. getBillTypeIdList then restricts draftbilltype to the bill types of that
        // settlement type.
        if (EmptyUtil.isNoEmpty(draftSettleTypes)) {
            String settlementtype = draftSettleTypes.getString("settlementtype");
            Long linkSettlementTypeId = Optional.ofNullable(draftSettleTypes.getPkValue())
                    .map(o -> Long.valueOf(o.toString()))
                    .orElseGet(() -> draftSettleTypes.getLong("id"));
            List<Object> billTypeIdList = getBillTypeIdList(settlementtype,linkSettlementTypeId);
            allFilter.and(new QFilter("draftbilltype", "in", billTypeIdList));
        }
        // Accepting-bank restriction: each loaded bd_bankcgsetting type_code becomes a prefix
        // match on accepterbankno, and the matches are joined with OR. Example: codes 102 and 103
        // give accepterbankno like 102% or like 103%.
        if (EmptyUtil.isNoEmpty(limitbankIds) && limitbankIds.size() > 0) {
            DynamicObject[] bankcgSetting = TmcDataServiceHelper.load(limitbankIds.toArray(),
                    EntityMetadataCache.getDataEntityType("bd_bankcgsetting"));
            List<String> type_codeList = Arrays.stream(bankcgSetting)
                    .map(v -> v.getString("type_code"))
                    .collect(Collectors.toList());
            if (!EmptyUtil.isEmpty(type_codeList)) {
                QFilter accBankNo = null;
                for (String type_code : type_codeList) {
                    if (accBankNo == null) {
                        accBankNo = new QFilter("accepterbankno", "like", type_code + "%");
                        continue;
                    }
                    accBankNo.or(new QFilter("accepterbankno", "like", type_code + "%"));
                }
                allFilter.and(accBankNo);
            }
        }
        allFilter.and(new QFilter("draftbillstatus", "=", "registered"));

        // Adds an id not-in condition for drafts already chosen on rows of the form's entryentity;
        // see getSelectedDraftFilter.
        getSelectedDraftFilter(dataModel, draftIdList, allFilter);

        // Drafts placed in a bill pool never qualify: billpool must be 0 or null.
        QFilter nullFilter = QFilter.isNull("billpool");
        allFilter.and(new QFilter("billpool", "=", 0).or(nullFilter));
        return allFilter;
    }

    /**
     * 针对有排票金额或者排款金额的单据进行审核业务处理
     *
     * @param payScheBill
     * @param checkAmt
     * @param checkDraftAmt
     */
    public static void scheBillTransAuditProcess(DynamicObject payScheBill, BigDecimal checkAmt, BigDecimal checkDraftAmt) {
        // When both the cash and the draft amounts are zero, nothing remains scheduled. The bill
        // goes back to unscheduled and its deal, edit-number and summary links are cleared, but
        // the amount fields keep their old values. Otherwise, for example checkAmt 300 and
        // checkDraftAmt 200 give nopayamt 300, draftnopayamt 200 and checktotalamt 500. Both
        // arguments must be non-null because compareTo is called on them.
        if (checkDraftAmt.compareTo(BigDecimal.ZERO) == 0 && checkAmt.compareTo(BigDecimal.ZERO) == 0) {
            logger.info("排款金额与排票金额均为0的时候，开始将未处理的单据进行释放");
            payScheBill.set("schedulstatus", ScheStatusEnum.NOSCHEDULE.getValue());
            payScheBill.set("schedealid", null);
            payScheBill.set("scheduleeditnum", null);
            payScheBill.set("summaryid", null);
        } else {
            payScheBill.set("schedulstatus", ScheStatusEnum.YETSCHEDULE.getValue());
            payScheBill.set("nopayamt", checkAmt);
            payScheBill.set("draftnopayamt", checkDraftAmt);
            payScheBill.set("checktotalamt", checkAmt.add(checkDraftAmt));
            payScheBill.set("checkamt", checkAmt);
            payScheBill.set("checkdraftamt", checkDraftAmt);
        }
    }


    /**
     * Receivable draft filter used by scheduling. It has the same chain as the deprecated overload
     * but no company condition, so drafts of any company can match. currencyDObj must be non-null
     * because its pk value is read directly.
     */
    public static QFilter getChooseDraftQFilter(Long scheId, DynamicObject  draftSettleTypes, DynamicObject  currencyDObj,
    List<Long> limitbankIds, List<Long> draftIdList, IDataModel dataModel, BigDecimal choosebalanceAmt, Boolean isBillDibs) {
        QFilter allFilter = new QFilter("istransfer", "=", "1")
                .and(new QFilter("billstatus", "=", "C"));
        allFilter = allFilter.and(new QFilter("isendorsepay", "=", "0")
                .or(new QFilter("isendorsepay", "=", "1")
                        .and(new QFilter("locksourcebilltype", "=", "psd_schedulebill"))
                        .and(new QFilter("locksourcebillid", "=", String.valueOf(scheId)))));

        allFilter = allFilter.and(new QFilter("currency", "=", currencyDObj.getPkValue()));
        // Same amount rule as the deprecated overload: splittable drafts need only a positive
        // balance, unsplittable ones must not exceed choosebalanceAmt, and in the bill-dibs case
        // any positive balance is enough.
        if(!isBillDibs){
            QFilter q1 = new QFilter("availableamount", ">", BigDecimal.ZERO)
                    .and("issplit", "=", "1");
            QFilter q2 = new QFilter("availableamount", "<=", choosebalanceAmt)
                    .and("availableamount", ">", BigDecimal.ZERO)
                    .and("issplit", "=", "0");
            allFilter = allFilter.and(q1.or(q2));
        }else{
            allFilter = allFilter.and(new QFilter("availableamount", ">", BigDecimal.ZERO));
        }

        allFilter = allFilter.and(new QFilter("rptype", "=", "receivebill"));

        if (EmptyUtil.isNoEmpty(draftSettleTypes)) {
            String settlementtype = draftSettleTypes.getString("settlementtype");
            Long linkSettlementTypeId = Optional.ofNullable(draftSettleTypes.getPkValue())
                    .map(o -> Long.valueOf(o.toString()))
                    .orElseGet(() -> draftSettleTypes.getLong("id"));
            List<Object> billTypeIdList = getBillTypeIdList(settlementtype, linkSettlementTypeId);
            allFilter.and(new QFilter("draftbilltype", "in", billTypeIdList));
        }
        // Each configured bank type code becomes an accepterbankno prefix match, and the matches
        // are ORed together. The whole condition is skipped when no bank ids are given.
        if (EmptyUtil.isNoEmpty(limitbankIds) && limitbankIds.size() > 0) {
            DynamicObject[] bankcgSetting = TmcDataServiceHelper.load(limitbankIds.toArray(),
                    EntityMetadataCache.getDataEntityType("bd_bankcgsetting"));
            List<String> type_codeList = Arrays.stream(bankcgSetting)
                    .map(v -> v.getString("type_code"))
                    .collect(Collectors.toList());
            if (!EmptyUtil.isEmpty(type_codeList)) {
                QFilter accBankNo = null;
                for (String type_code : type_codeList) {
                    if (accBankNo == null) {
                        accBankNo = new QFilter("accepterbankno", "like", type_code + "%");
                        continue;
                    }
                    accBankNo.or(new QFilter("accepterbankno", "like", type_code + "%"));
                }
                allFilter.and(accBankNo);
            }
        }
        //已登记
        allFilter.and(new QFilter("draftbillstatus", "=", "registered"));

        // The form's chosen drafts are excluded last, after all attribute conditions, so drafts
        // picked on other rows cannot be chosen twice.
        getSelectedDraftFilter(dataModel, draftIdList, allFilter);

        QFilter nullFilter = QFilter.isNull("billpool");
        allFilter.and(new QFilter("billpool", "=", 0).or(nullFilter));
        return allFilter;
    }

    /**
     * Payable draft filter keyed on drawercompany and rptype paybill, with an optional exact payee
     * name. It excludes drafts locked on other pages, drafts whose source is cas, and drafts
     * already on a cas_paybill in status D. Because it runs two queries while building, the
     * returned filter reflects the data at call time.
     */
    public static QFilter getChoosePayDraftQFilter(Long scheId,Object companyId,DynamicObject draftSettleTypes,DynamicObject currencyDObj,
    String payeeName,List<Long> draftIdList,String pageId,BigDecimal limitChooseDraftAmt,Boolean isBillDibs){

        QFilter allFilter = new QFilter("drawercompany", "=", companyId)
                .and(new QFilter("billstatus", "=", "C"));
        allFilter = allFilter.and(new QFilter("isendorsepay", "=", "0")
                .or(new QFilter("isendorsepay", "=", "1")
                        .and(new QFilter("locksourcebilltype", "=", "psd_schedulebill"))
                        .and(new QFilter("locksourcebillid", "=", String.valueOf(scheId)))));

        allFilter = allFilter.and(new QFilter("currency", "=", currencyDObj.getPkValue()));

        // Outside bill dibs, a draft's available amount must not exceed limitChooseDraftAmt.
        // Unlike the receivable filter, no lower bound on the amount is set here.
        if(!isBillDibs){
            allFilter = allFilter.and(new QFilter("availableamount", "<=", limitChooseDraftAmt));
        }
        allFilter = allFilter.and(new QFilter("rptype", "=", "paybill"));
        if (EmptyUtil.isNoEmpty(draftSettleTypes)) {
            String settlementtype = draftSettleTypes.getString("settlementtype");
            Long linkSettlementTypeId = Optional.ofNullable(draftSettleTypes.getPkValue())
                    .map(o -> Long.valueOf(o.toString()))
                    .orElseGet(() -> draftSettleTypes.getLong("id"));
            List<Object> billTypeIdList = getBillTypeIdList(settlementtype, linkSettlementTypeId);
            allFilter.and(new QFilter("draftbilltype", "in", billTypeIdList));
        }
        allFilter.and(new QFilter("draftbillstatus", "=", "registered"));

        if(EmptyUtil.isNoEmpty(payeeName)){
            allFilter.and(new QFilter("receivername", "=", payeeName));
        }

        // Page-level locks come from the DraftBillLockCache of pageId. Every id in draftIdList is
        // taken back out of that set, so drafts already on the current bill stay selectable.
        // Example: locked {1,2,3} with draftIdList [2] gives id not in {1,3}.
        Set<Long> lockedBillIdSet = new DraftBillLockCache(pageId).getLockedBillIdSet();

        if(lockedBillIdSet.size() > 0){
            if(EmptyUtil.isNoEmpty(draftIdList) && draftIdList.size() > 0){
                List<Long> excludeIdList = new ArrayList<>();
                for (Long lockedBill : draftIdList){
                    if(draftIdList.contains(lockedBill)){
                        excludeIdList.add(lockedBill);
                    }
                }
                if(excludeIdList.size() > 0){
                    lockedBillIdSet.removeAll(excludeIdList);
                }
            }
            allFilter.and(new QFilter("id", "not in", lockedBillIdSet));
        }

        // Drafts whose source is cas are left out before the candidate query runs.
        allFilter.and(new QFilter("source", "!=", "cas"));

        logger.info("select draft");
        // Runs the filter built so far against cdm_payablebill to get candidate ids. Any candidate
        // referenced by a cas_paybill in status D is then added as another id not-in condition.
        // When no candidate is found, the in-list is empty and no condition is added.
        DynamicObjectCollection payDraftColl = QueryServiceHelper.query("cdm_payablebill", "id", new QFilter[]{allFilter});
        Set<Long> selectDraftIdSet = payDraftColl.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

        DynamicObjectCollection paybills = QueryServiceHelper.query("cas_paybill", "id,draftbill.fbasedataid",
                new QFilter[]{new QFilter("billstatus", "=", "D"), new QFilter("draftbill.fbasedataid", "in", selectDraftIdSet)});
        if (EmptyUtil.isNoEmpty(paybills)) {
            Set<Object> draftBillIds = paybills.stream().map(o -> o.get("draftbill.fbasedataid")).collect(Collectors.toSet());
            if (EmptyUtil.isNoEmpty(draftBillIds)) {
                allFilter.and(new QFilter("id", "not in", draftBillIds));
            }
        }
        return allFilter;
    }

    //根据汇票id集合 批量获取汇票金额 sum（availableamount）
    @Deprecated()
    public static BigDecimal getDraftsAmts(List<Long> draftnoIds){
        // Sums availableamount over the cdm_draftbillf7 records loaded for the given ids and
        // returns zero when none load. Example: drafts with 100 and 250 available give 350.
        DynamicObject[] drafts = TmcDataServiceHelper.load(draftnoIds.toArray(),
                EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
        BigDecimal totalAmts = BigDecimal.ZERO;
        if(EmptyUtil.isNoEmpty(drafts) && drafts.length > 0){
            for (DynamicObject draft : drafts) {
                totalAmts = totalAmts.add(draft.getBigDecimal("availableamount"));
            }
        }
        return totalAmts;
    }

    /**
     * Returns name and string-id pairs from bd_projectkind when effectEle is the project-sort
     * value, otherwise from bd_suppliergroup. When the table is empty it returns null, not an
     * empty list.
     */
    public static List<PrimeRuleVal> getProjectOrSupplierSort(String effectEle){
        // 默认值为供应商类型
        String entityName = "bd_suppliergroup";
        if(PsdEffectEleEnum.PROJECTSORT.getValue().equals(effectEle)){
            entityName = "bd_projectkind";
        }
        DynamicObject[] sortDObj = TmcDataServiceHelper.load(entityName, "id,name", new QFilter[] {});
        if(EmptyUtil.isNoEmpty(sortDObj) && sortDObj.length > 0){
            return Arrays.stream(sortDObj)
                    .map(v -> new PrimeRuleVal(v.getString("name"), String.valueOf(v.getLong("id"))))
                    .collect(Collectors.toList());
        }
        return null;
    }

    /**
     * Converts a schedule bill into a PaySchePayInfo. When the exchange rate is not one, the
     * amount still to pay is split between cash schedule (scheAmt) and drafts (billAmt). It then
     * copies references, schebill entry ids, extension fields and draft lock data.
     */
    @Deprecated()
    public static PaySchePayInfo beanFromDynamicObject(DynamicObject obj) {
        PaySchePayInfo info = new PaySchePayInfo();
        DynamicObject applyCurrency = obj.getDynamicObject("currency");
        // 申请金额
        BigDecimal applyAmt = obj.getBigDecimal("applyamt");
        // 选票金额
        BigDecimal billAmt = obj.getBigDecimal("draftamt");
        // 排款金额
        BigDecimal scheAmt = obj.getBigDecimal("amount");
        // 排款余额
        BigDecimal balance = obj.getBigDecimal("balanceamt");
        // 汇率
        BigDecimal exchangeRate = obj.getBigDecimal("exchangerate");
        // The ratio scale is kept high so that dividing by totalAmt loses almost nothing before
        // the final rounding to the currency precision in scale.
        int percentScale = 23;
        // 付款币精度
        int scale = applyCurrency.getInt("amtprecision");
        // 待付金额
        BigDecimal waitPayAmt = obj.getBigDecimal("waitpayamt");
        //待付金额为0时使用申请金额
        if(BigDecimal.ZERO.compareTo(waitPayAmt)==0&&BigDecimal.ZERO.compareTo(applyAmt)!=0){
            waitPayAmt = applyAmt;
        }
        // isFullSche means balanceamt is zero, so totalAmt is just scheAmt plus billAmt. With a
        // rate of exactly one, the whole block is skipped and the bill's amounts pass through
        // unchanged.
        boolean isFullSche = BigDecimal.ZERO.compareTo(balance) == 0;
        boolean isOneRate = BigDecimal.ONE.compareTo(exchangeRate) == 0;
        if(!isOneRate) {
            BigDecimal totalAmt = scheAmt.add(billAmt).add(balance);
            // 存在汇率，按排款和排票在总金额中的比例折算待付金额
            if (isFullSche) {
                // 存在排款没票
                if (BigDecimal.ZERO.compareTo(scheAmt) != 0 && BigDecimal.ZERO.compareTo(billAmt) == 0) {
                    scheAmt = waitPayAmt;
                    billAmt = BigDecimal.ZERO;
                } else if (BigDecimal.ZERO.compareTo(billAmt) != 0 && BigDecimal.ZERO.compareTo(scheAmt) == 0) {
                    scheAmt = BigDecimal.ZERO;
                    billAmt = waitPayAmt;
                } else if (BigDecimal.ZERO.compareTo(scheAmt) == 0 || BigDecimal.ZERO.compareTo(billAmt) == 0) {
                    // 排款金额和排票金额均为0的情况
                    throw new KDBizException(String.format(ResManager.loadKDString("请先完成排程，再进行付款。",
                            "PayScheHelper_0", "tmc-psd-business", new Object[0]),
                            obj.getString("billno")));
                } else {
                    // 待付款的时候，总金额是剩余的金额
                    BigDecimal scheAmtScale = scheAmt.divide(totalAmt, percentScale, RoundingMode.HALF_UP);
                    scheAmt = scheAmtScale.multiply(waitPayAmt).setScale(scale, RoundingMode.HALF_UP);
                    billAmt = waitPayAmt.subtract(scheAmt);
                }
            } else {
                // 当只存在排款，没有排票的时候
                if (BigDecimal.ZERO.compareTo(scheAmt) != 0 && BigDecimal.ZERO.compareTo(billAmt) == 0) {
                    scheAmt = scheAmt.divide(totalAmt, percentScale, RoundingMode.HALF_UP);
                    scheAmt = (waitPayAmt.multiply(scheAmt)).setScale(scale, RoundingMode.HALF_UP);
                    billAmt = BigDecimal.ZERO;
                } else if (BigDecimal.ZERO.compareTo(billAmt) != 0 && BigDecimal.ZERO.compareTo(scheAmt) == 0) {
                    // 当只存在排票，没有排款的时候
                    scheAmt = BigDecimal.ZERO;
                    billAmt = billAmt.divide(totalAmt, percentScale, RoundingMode.HALF_UP);
                    billAmt = (waitPayAmt.multiply(billAmt)).setScale(scale, RoundingMode.HALF_UP);
                } else if (BigDecimal.ZERO.compareTo(scheAmt) == 0 || BigDecimal.ZERO.compareTo(billAmt) == 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("请先完成排程，再进行付款。",
                            "PayScheHelper_0", "tmc-psd-business", new Object[0]),
                            obj.getString("billno")));
                } else {
                    // 待付款的时候，总金额是剩余的金额
                    BigDecimal scheAmtScale = scheAmt.divide(totalAmt, percentScale, RoundingMode.HALF_UP);
                    BigDecimal billAmtScale = billAmt.divide(totalAmt, percentScale, RoundingMode.HALF_UP);
                    // 待付金额乘以其比例，就是应该承担的金额
                    scheAmt = waitPayAmt.multiply(scheAmtScale);
                    billAmt = waitPayAmt.multiply(billAmtScale);
                    BigDecimal totalScheAmt = scheAmt.add(billAmt);
                    // 解决精度问题
                    if (totalScheAmt.abs().compareTo(waitPayAmt.abs()) > 0) {
                        BigDecimal diff = totalScheAmt.subtract(waitPayAmt);
                        if (billAmt.abs().compareTo(diff.abs()) > 0) {
                            billAmt = billAmt.subtract(diff);
                        } else if (scheAmt.abs().compareTo(diff.abs()) > 0) {
                            scheAmt = scheAmt.subtract(diff);
                        } else {
                            throw new KDBizException(String.format(ResManager.loadKDString("%s：异币种精度换算异常。请重新设置排款排票金额。",
                                    "PayScheHelper_1", "tmc-psd-business", new Object[0]),
                                    obj.getString("billno")));
                        }
                    }
                }
            }
        }
        info.setScheAmt(scheAmt);
        info.setDraftBillAmt(billAmt);
        info.setScheId(obj.getLong("id"));
        info.setExpectDate(obj.getDate("expectdate"));
        info.setExpectPayDate(obj.getDate("expectpaydate"));
        info.setBatchPayId(obj.getString("batchpayid"));
        //付款币
        DynamicObject paycurrency = obj.getDynamicObject("paycurrency");
        // Each optional reference is copied only when present, so missing references leave the
        // bean's fields unset.
        if(null != paycurrency){
            info.setCurrencyId(paycurrency.getLong("id"));
        }
        info.setApplyCurrencyId(applyCurrency.getLong("id"));
        //用途
        DynamicObject fundflowitem = obj.getDynamicObject("fundflowitem");
        if(null != fundflowitem){
            info.setFundUsageId(fundflowitem.getLong("id"));
        }
        //结算方式
        DynamicObject settleType = obj.getDynamicObject("settletype");
        if(null != settleType){
            info.setSettleTypeId(settleType.getLong("id"));
            info.setBusinessType(obj.getString("businesstype"));
        }
        //账户
        DynamicObject acctBank = obj.getDynamicObject("acctbank");
        // acctbanktype decides how acctbank is read: a bd_accountbanks value fills the bank
        // account id plus institution code and name, and any other type fills the cash account id.
        // acctbanktype must be non-null whenever acctbank is set.
        String acctBankType = obj.getString("acctbanktype");
        if(null != acctBank){
            if(acctBankType.equals("bd_accountbanks")){
                info.setAcctBankId(acctBank.getLong("id"));
                info.setInstitutionCode(obj.getString("institutioncode"));
                info.setInstitutionName(obj.getString("institutionname"));
            }else{
                info.setCashAcctId(acctBank.getLong("id"));
            }
        }
        //汇票账户
        DynamicObject draftAcctBank = obj.getDynamicObject("draftpayacct");
		if(EmptyUtil.isNoEmpty(draftAcctBank)){
            info.setDraftPayAcctId(draftAcctBank.getLong("id"));
		}

        //付款类型
        DynamicObject paymentTypeObj = obj.getDynamicObject("paymenttype");
        if(null != paymentTypeObj){
            info.setPaymentType(paymentTypeObj.getLong("id"));
        }

        info.setSourceBillId(obj.getLong("sourcebillid"));
        info.setSourceBillType(obj.getString("sourcebilltype"));
        info.setSourceEntryId(obj.getString("sourcebillentryid"));
        //付款渠道
        info.setPayChannel(obj.getString("paymentchannel"));

        info.setDraftPayMethod(obj.getString("draftpaymethod"));

        DynamicObject draftSettleType = obj.getDynamicObject("draftsettletype");
        if (null != draftSettleType) {
            info.setDraftSettleTypeId(draftSettleType.getLong("id"));
            info.setDraftSettleType(draftSettleType.getString("settlementtype"));
        }
        info.setDraftpaychannel(obj.getString("draftpaychannel"));

        // draftno is a multi-select basedata, and each row's fbasedataid id gives one draft id. An
        // empty collection leaves the draft id list unset.
        DynamicObjectCollection draftBills = obj.getDynamicObjectCollection("draftno");
        if (!draftBills.isEmpty()) {
            List<Long> drafts = draftBills.stream()
                    .map(v -> v.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toList());
            info.setDraftBillIds(drafts);
        }
        //申请金额
        info.setApplyAmt(applyAmt);
        //排程余额
        info.setScheBalance(balance);
        //排程状态
        info.setScheStatus(obj.getString("schedulstatus"));
        //跨行类型
        DynamicObject crossTranType = obj.getDynamicObject("crosstrantype");
        if(null != crossTranType){
            info.setCrossTranTypeId(crossTranType.getLong("id"));
        }
        //批次处理交易码
        info.setBatchSeqNo(obj.getString("batchnum"));
        // The merge flag is true exactly when a batch number is present.
        info.setMergeFlag(!StringUtils.isEmpty(info.getBatchSeqNo()));

        // 汇率
        info.setExchangerate(exchangeRate);
        info.setQuotation(obj.getString("quotation"));
        DynamicObject exratetable = obj.getDynamicObject("exratetable");
        if(null != exratetable){
            info.setExratetableId(exratetable.getLong("id"));
        }

        // Only entries of type schebill supply pay ids and pay entry ids. The sets drop duplicates
        // before they become lists, so list order is not fixed.
        Set<Long> payIdSet = new HashSet<>();
        Set<Long> payEntryIdSet = new HashSet<>();
        DynamicObjectCollection entryList = obj.getDynamicObjectCollection("entrys");
        for(DynamicObject entry : entryList) {

            String type = entry.getString("e_billtype");
            long payId = entry.getLong("e_payid");
            long entryId = entry.getLong("e_payentryid");

            if("schebill".equals(type)) {
                payIdSet.add(payId);
                payEntryIdSet.add(entryId);
            }
        }
        info.setPayIdList(new ArrayList<>(payIdSet));
        info.setPayEntryIdList(new ArrayList<>(payEntryIdSet));

        // 转账后过账赋值
        info.setTransferpost(Optional.ofNullable(obj.get("transferpost")).map(o2 -> o2.toString()).orElseGet(() -> ""));

        // ================= 开发扩展属性赋值 START =================
        PluginProxy<IAssemblySecondaryDevFields> pluginProxy = PluginProxy.create(IAssemblySecondaryDevFields.class,
                "kd.sdk.tmc.psd.extpoint.interest.IAssemblySecondaryDevFields");
        List<Object> result = pluginProxy.callReplace(proxy -> proxy.assemblySecondaryDevFields(obj)).stream().filter(Objects::nonNull).collect(Collectors.toList());

        logger.info(String.format("处理结果参数：%s",result));

        if(EmptyUtil.isNoEmpty(result) && EmptyUtil.isNoEmpty(result.get(0))){
            Map<String,Object> fields = (Map<String,Object>) result.get(0);
            info.setSecondaryFields(fields);
        }
        // ==================== 开发扩展属性赋值 END ==================
        
        // 是否承兑行接汇票付款
        info.setIsbilldibs(obj.getBoolean("isbilldibs"));

        // 关联承兑消息单id
        DynamicObject receiveObject = obj.getDynamicObject("dibsbalance");
        if(EmptyUtil.isNoEmpty(receiveObject)){
            info.setReceiveId(receiveObject.getLong("id"));
        }

        String lcArrivalNo = obj.getString("lcarrivalno");
        if (EmptyUtil.isNoEmpty(lcArrivalNo)) {
            info.setLcarrivalNo(lcArrivalNo);
        }

        // Each draft info row maps its draft id to a transfer amount and to a lock log id. If a
        // draft appears in two rows, the later row's values win.
        DynamicObjectCollection draftEntrys = obj.getDynamicObjectCollection("draftinfoentry");
        if(EmptyUtil.isNoEmpty(draftEntrys)){
            Map<Long, BigDecimal> draftInfoMap = new HashMap<>(draftEntrys.size());
            Map<Long,Long> draftIdLogIdMap = new HashMap<>(draftInfoMap.size());

            for (DynamicObject draftEntry : draftEntrys) {
                long draftId = getDraftId(draftEntry);
                Long draftLogId =  draftEntry.getLong("de_draftlogid");
                BigDecimal transferAmt = draftEntry.getBigDecimal("de_transferamt");
                draftInfoMap.put(draftId,transferAmt);
                draftIdLogIdMap.put(draftId,draftLogId);
            }
            info.setDraftInfoMap(draftInfoMap);
            info.setDraftIdLogIdMap(draftIdLogIdMap);
        }
        logger.info("转换的之后的 PaySchePayInfo 对象为: {}",LoggerPrintHelper.printObjectLoggerByToString(info));
        return info;
    }


    /**
     * Builds the charge-back bean from the schedule id, batch pay id, apply amount and the pay ids
     * and entry ids of schebill entries. The ids are deduplicated the same way as in
     * beanFromDynamicObject.
     */
    public static ChargeBackInfo createChargeBackInfo(DynamicObject obj) {
        // 申请金额
        BigDecimal applyAmt = obj.getBigDecimal("applyamt");

        ChargeBackInfo info = new ChargeBackInfo();
        Set<Long> payIdSet = new HashSet<>();
        Set<Long> payEntryIdSet = new HashSet<>();
        DynamicObjectCollection entryList = obj.getDynamicObjectCollection("entrys");
        for(DynamicObject entry : entryList) {

            String type = entry.getString("e_billtype");
            long payId = entry.getLong("e_payid");
            long entryId = entry.getLong("e_payentryid");

            if("schebill".equals(type)) {
                payIdSet.add(payId);
                payEntryIdSet.add(entryId);
            }
        }
        info.setScheId(obj.getLong("id"));
        info.setBatchPayId(obj.getString("batchpayid"));
        info.setPayIdList(new ArrayList<>(payIdSet));
        info.setPayEntryIdList(new ArrayList<>(payEntryIdSet));
        //申请金额
        info.setApplyAmt(applyAmt);
        logger.info("创建的退单信息为: {}",LoggerPrintHelper.printObjectLoggerByToString(info));
        return info;
    }

    @Deprecated()
    public static List<Long> transDyObjCollection2List(DynamicObjectCollection doc) {
        List<Long> ids = new ArrayList<>();
        if(doc.isEmpty()) return ids;

        for (DynamicObject doObj : doc) {
            ids.add(doObj.getLong("fbasedataid_id"));
        }
        return ids;
    }

    /**
     * 实收票据排程释放/锁定	字段		操作
     * @param oldValue 取旧值
     * @param newValue 取新值
     */
    public static void changeDraftLockCache(Object oldValue, Object newValue,String pageId) {
        // Lock update for the page cache based on the difference between values: old and new
        // values are JSON arrays of draft ids, and null counts as an empty list. Example: old
        // [1,2,3] and new [2,3,4] release {1} and lock {4}, while 2 and 3 keep their locks. The
        // release runs before the lock.
        Set<Long> calDraftnoIdSet = new HashSet<>(10);
        List<Long> oldDraftnoIdList = Optional.ofNullable(oldValue)
                .map(o -> JSON.parseArray(o.toString(), Long.class))
                .orElseGet(ArrayList::new);

        List<Long> newDraftnoIdList = Optional.ofNullable(newValue)
                .map(o -> JSON.parseArray(o.toString(), Long.class))
                .orElseGet(ArrayList::new);

        // 先解锁旧的集合中不在新的集合中的
        calDraftnoIdSet.clear();
        calDraftnoIdSet.addAll(oldDraftnoIdList);
        calDraftnoIdSet.removeAll(newDraftnoIdList);
        new DraftBillLockCache(pageId).release(calDraftnoIdSet);

        // 再锁定新的集合中不在旧的集合中的
        calDraftnoIdSet.clear();
        calDraftnoIdSet.addAll(newDraftnoIdList);
        calDraftnoIdSet.removeAll(oldDraftnoIdList);
        new DraftBillLockCache(pageId).lock(calDraftnoIdSet);
    }

    @Deprecated
    public static List<Object> getBillTypeIdList(String settlementType) {
        // Loads the cdm_billtype ids whose settlementtype code equals settlementType, ignoring any
        // basedata link.
        DynamicObject[] dynObjWithId = TmcDataServiceHelper.load("cdm_billtype", "id", new QFilter[]{new QFilter("settlementtype", "=", settlementType)});
        return Arrays.stream(dynObjWithId)
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toList());
    }

    /**
     * Bill types linked to settlementTypeId through settlementtypebd come first. Only when none
     * exist does it fall back to bill types with the same settlementtype code and no link at all,
     * so linked and unlinked types are never mixed in one result.
     */
    public static List<Object> getBillTypeIdList(String settlementType, Long settlementTypeId) {
        DynamicObject[] dynObjWithId = null;
        dynObjWithId = TmcDataServiceHelper.load("cdm_billtype", "id",
                new QFilter[]{new QFilter("settlementtypebd.fbasedataid.id", "=", settlementTypeId)});
        if (dynObjWithId.length == 0){
            dynObjWithId = TmcDataServiceHelper.load("cdm_billtype", "id",
                    new QFilter[]{new QFilter("settlementtype", "=", settlementType),
                            QFilter.isNull("settlementtypebd.fbasedataid.id")});
        }
        return Arrays.stream(dynObjWithId).filter(Objects::nonNull)
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toList());
    }

    /**
     * 修改汇票锁定信息
     * @param lockInfoList 锁定参数
     */
    public static void changeDraftLock(List<DraftLockInfo> lockInfoList) {
        // Empty or null input makes no remote call. Otherwise the whole list goes as one JSON
        // string to changeBillLockInfo, and no result is read.
        if (CollectionUtils.isEmpty(lockInfoList)) {
            return;
        }
        DispatchServiceHelper.invokeBizService("tmc", "cdm", "LockDraftService",
                "changeBillLockInfo", new Object[] { JSON.toJSONString(lockInfoList) });
    }

    /**
     * 锁定汇票金额
     * @param draftAmountLockInfos 锁定参数
     * @return
     */
    public static List<LockResult> lockDraft(List<DraftAmountLockInfo> draftAmountLockInfos) {
        // Returns null, not an empty list, for empty input. Otherwise the JSON array returned by
        // lockBillsByLog is parsed into LockResult objects.
        if (CollectionUtils.isEmpty(draftAmountLockInfos)) {
            return null;
        }
        String result = (String) DispatchServiceHelper.invokeBizService("tmc", "cdm", "LockDraftService",
                "lockBillsByLog", new Object[] { JSON.toJSONString(draftAmountLockInfos) });
        return JSON.parseArray(result, LockResult.class);
    }

    /**
     * 更新汇票金额
     * @param draftAmountLockInfos 锁定参数
     * @return
     */
    public static List<LockResult> updateDraft(List<DraftAmountLockInfo> draftAmountLockInfos) {
        // Same contract as lockDraft, but it calls updateBillsByLog to change amounts already
        // locked under existing log entries.
        if (CollectionUtils.isEmpty(draftAmountLockInfos)) {
            return null;
        }
        String result = (String) DispatchServiceHelper.invokeBizService("tmc", "cdm", "LockDraftService",
                "updateBillsByLog", new Object[] { JSON.toJSONString(draftAmountLockInfos) });
        return JSON.parseArray(result, LockResult.class);
    }

    /**
     * 修改汇票锁定/释放信息(批量接口)
     * @param lockInfoList 锁定参数
     */
    @Deprecated
    public static void releaseOrLockDraft(List<DraftLockInfo> lockInfoList) {
        // Sends the whole batch as one JSON string to lockOrReleaseBill. Empty input makes no
        // call.
        if (CollectionUtils.isEmpty(lockInfoList)) {
            return;
        }
        DispatchServiceHelper.invokeBizService("tmc", "cdm", "LockDraftService",
                "lockOrReleaseBill", new Object[] { JSON.toJSONString(lockInfoList) });
    }

    /**
     * 修改应收单锁定信息
     * @param releaseOrLockReceiveBills 锁定参数
     */
    @Deprecated
    public static void releaseReceiveBills(List<JSONObject> releaseOrLockReceiveBills) {
        if (CollectionUtils.isEmpty(releaseOrLockReceiveBills)) {
            return;
        }
        // The payload is the list's toString, which joins each JSONObject's JSON text inside
        // brackets.
        DispatchServiceHelper.invokeBizService("fi", "cas", "receiveBillSynUse",
                "releaseReceiveBill", new Object[] { releaseOrLockReceiveBills.toString() });
    }

    /**
     * 锁定应收单
     * @param releaseOrLockReceiveBills 锁定参数
     */
    public static void lockReceiveBills(List<JSONObject> releaseOrLockReceiveBills) {
        if (CollectionUtils.isEmpty(releaseOrLockReceiveBills)) {
            return;
        }
        // Same payload form as the release call, sent to lockReceiveBill of the cas
        // receiveBillSynUse service.
        DispatchServiceHelper.invokeBizService("fi", "cas", "receiveBillSynUse",
                "lockReceiveBill", new Object[] { releaseOrLockReceiveBills.toString() });
    }

    /**
     * 锁定正整算法列表过滤
     * @param orgId
     * @return
     */
    @Deprecated
    public static QFilter getPrimeRuleFiler(long orgId) {
        // Matches rules that are enabled, have an enabledate on or before today, and apply to
        // orgId through u_entry or to all organizations.
        QFilter dateFilter = new QFilter("enabledate", "<=", DateUtils.getDataFormat(DateUtils.getCurrentDate(), false));
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter orgFilter = new QFilter("u_entry.u_org", "=", orgId);
        QFilter allOrgFilter = new QFilter("faceallorg", "=", "1");
        return dateFilter.and(enableFilter).and(orgFilter.or(allOrgFilter));
    }


    public static DynamicObject getCombineRule(Long orgId) {
        // Returns the first psd_autocombinerule loaded for the organization, with its entry field
        // names and values, or null when there is none.
        DynamicObject[] combineRules = TmcDataServiceHelper.load("psd_autocombinerule","org,entryentity,entryentity.feildname,entryentity.feildvalue",
                new QFilter[]{new QFilter("org", "=", orgId)});
        if(combineRules.length > 0){
            return combineRules[0];
        }
        return null;
    }

    /**
     * Builds one lock or release sub-entry from a draft row. Property names depend on the owning
     * entity and on isOld: cas_paybill rows use transamount, draftbilllogid and draftbillinfo, and
     * psd_schedulebill rows use de_transferamt, de_draftlogid and de_draftinfo. With isOld, the
     * draft id is the row's own id, the amount comes from amount, and no log id is set.
     */
    public static DraftAmountLockSubInfo getReleaseLockInfo(DynamicObject paysche, boolean isDraftBook, boolean isLock, DynamicObject draftInfo, boolean isOld) {
        String transferAmtProp = "amount";
        String draftLogIdProp = "";
        String draftInfoMeta = "de_draftinfo";
        if(paysche.getDataEntityType().getName().equals("cas_paybill") && !isOld){
            transferAmtProp = "transamount";
            draftLogIdProp = "draftbilllogid";
            draftInfoMeta = "draftbillinfo";
        }else if (paysche.getDataEntityType().getName().equals("psd_schedulebill") && !isOld){
            transferAmtProp = "de_transferamt";
            draftLogIdProp = "de_draftlogid";
        }
        DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
        // A lock sets the trade status to PROCESS and a release sets the operate type to DELETE.
        // Whichever field does not apply is left unset.
        if(isLock){
            // 锁定
            draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());

        }else {
            // 释放
            draftAmountLockSubInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
        }
        // Trade type is endorse for draft-book payment and relatedpay otherwise.
        String billTrade = "relatedpay";
        if(isDraftBook){
            billTrade = "endorse";
        }
        // 业务交易方式 背书转让  关联付款
        draftAmountLockSubInfo.setBillTrade(billTrade);
        long draftId = 0;
        BigDecimal transferAmt = BigDecimal.ZERO;
        if(!isOld){
            // The draft reference may be loaded as an object or as a raw id, so both forms are
            // read into a long.
            Object draftInfoObj = draftInfo.get(draftInfoMeta);
            if (draftInfoObj instanceof DynamicObject){
                draftId =  draftInfo.getDynamicObject(draftInfoMeta).getLong("id");
            } else {
                draftId = draftInfo.getLong(draftInfoMeta);
            }
        }else{
            draftId =  draftInfo.getLong("id");
        }
        draftAmountLockSubInfo.setBillId(draftId);

        // A null transfer amount is sent as zero.
        transferAmt = Optional.ofNullable(draftInfo.getBigDecimal(transferAmtProp))
                .map(o -> o)
                .orElseGet(() -> BigDecimal.ZERO);

        draftAmountLockSubInfo.setDealAmount(transferAmt);
        if(!isOld){
            Long draftLogId = draftInfo.getLong(draftLogIdProp);
            draftAmountLockSubInfo.setBillLogId(draftLogId);
        }
        return draftAmountLockSubInfo;
    }
    /**
     * Lock transfer when a cas_paybill returns to its schedule bill: the pay bill is the source
     * and the schedule bill the target. The pay bill must exist, because the first loaded element
     * is read without a check.
     */
    public static DraftLockInfo getPayToSchChangeLockInfo(Long backPayBillId, Long paySchId){
        DraftLockInfo draftLockInfo = new DraftLockInfo();
        draftLockInfo.setSourceBillId(backPayBillId);
        draftLockInfo.setSourceBillType("cas_paybill");
        draftLockInfo.setTargetBillId(paySchId);
        draftLockInfo.setTargetBillType("psd_schedulebill");

        DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill",
                "id,billno,draftbill,cas_draftinfo,cas_draftinfo.draftbillinfo,cas_draftinfo.transamount,cas_draftinfo.draftbilllogid,",
                new QFilter[] {new QFilter("id", "=", backPayBillId)});
        DynamicObject payBill = payBills[0];
        String number = payBill.getString("billno");
        draftLockInfo.setBizBillNo(number);
        DynamicObjectCollection draftInfoEntrys = payBill.getDynamicObjectCollection("cas_draftinfo");
        List<DraftAmountLockSubInfo> draftAmountLockSubInfoList = new ArrayList<>(8);
        // When cas_draftinfo rows exist, each sub-entry takes the row's draft, transfer amount and
        // log id. Without them, each draft in draftbill is locked for its full cdm_draftbillf7
        // amount and no log id is set.
        if(EmptyUtil.isNoEmpty(draftInfoEntrys)){
            for (DynamicObject draftInfoEntry : draftInfoEntrys) {
                DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                //   取汇票id
                long billId = draftInfoEntry.getDynamicObject("draftbillinfo").getLong("id");
                // 取转账金额
                BigDecimal transamount = draftInfoEntry.getBigDecimal("transamount");
                //取锁定的日志id
                long draftbilllogid = draftInfoEntry.getLong("draftbilllogid");
                draftAmountLockSubInfo.setBillId(billId);
                draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                draftAmountLockSubInfo.setDealAmount(transamount);
                draftAmountLockSubInfo.setBillLogId(draftbilllogid);
                draftAmountLockSubInfoList.add(draftAmountLockSubInfo);
            }
        }else {
            // 无汇票信息分录时，按汇票基础资料取汇票金额
            DynamicObjectCollection newDrafts = payBill.getDynamicObjectCollection("draftbill");
            List<Long> draftIDList = new ArrayList<>(8);
            for (DynamicObject draftno : newDrafts) {
                long draftId = draftno.getDynamicObject("fbasedataid").getLong("id");
                draftIDList.add(draftId);
            }
            DynamicObjectCollection draftArr = QueryServiceHelper.query(
                    "cdm_draftbillf7",
                    "id,amount",
                    new QFilter[] {new QFilter("id", "in", draftIDList)});
            // Draft amounts are keyed by id for the loop below. A draft missing from the query
            // result gets a null deal amount.
            Map<Long, BigDecimal> idAndAmountMap = draftArr.stream().collect(
                    Collectors.toMap(e -> e.getLong("id"), e -> e.getBigDecimal("amount")));
            for (DynamicObject newDraft : newDrafts) {
                DynamicObject draftDy = newDraft.getDynamicObject("fbasedataid");
                long draftBillId = draftDy.getLong("id");
                BigDecimal amount = idAndAmountMap.get(draftBillId);
                DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                draftAmountLockSubInfo.setBillId(draftBillId);
                draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                draftAmountLockSubInfo.setDealAmount(amount);
                draftAmountLockSubInfoList.add(draftAmountLockSubInfo);
            }
        }
        // The sub list is attached only when it holds at least one entry.
        if (EmptyUtil.isNoEmpty(draftAmountLockSubInfoList)){
            draftLockInfo.setLockSubInfoList(draftAmountLockSubInfoList);
        }
        return draftLockInfo;
    }
    /**
     * Opposite direction: the schedule bill is the source and the cas_paybill the target. Each
     * draftinfoentry row supplies its draft (de_draftinfo), the transfer amount and the lock log id.
     */
    public static DraftLockInfo getSchToPayChangeLockInfo(Long backPayBillId, Long paySchId){
        DraftLockInfo draftLockInfo = new DraftLockInfo();
        draftLockInfo.setTargetBillId(backPayBillId);
        draftLockInfo.setTargetBillType("cas_paybill");
        draftLockInfo.setSourceBillId(paySchId);
        draftLockInfo.setSourceBillType("psd_schedulebill");
        // 加载系统排程单
        DynamicObject sourceBillDy = BusinessDataServiceHelper.loadSingle(
                paySchId,
                "psd_schedulebill"
        );
        String number = sourceBillDy.getString("billno");
        draftLockInfo.setBizBillNo(number);
        DynamicObjectCollection psdDraftinfoDOC = sourceBillDy.getDynamicObjectCollection("draftinfoentry");
        if(EmptyUtil.isNoEmpty(psdDraftinfoDOC)){
            List<DraftAmountLockSubInfo> releaseDraftLockInfos = new ArrayList<>(psdDraftinfoDOC.size());
            for (DynamicObject draftInfo : psdDraftinfoDOC) {
                DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                //   取汇票id
                long draftId = getDraftId(draftInfo);
                // 取转账金额
                BigDecimal transAmount = draftInfo.getBigDecimal("de_transferamt");
                //取锁定的日志
                long draftbilllogid = draftInfo.getLong("de_draftlogid");
                draftAmountLockSubInfo.setDealAmount(transAmount);
                draftAmountLockSubInfo.setBillLogId(draftbilllogid);
                draftAmountLockSubInfo.setBillId(draftId);
                draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                releaseDraftLockInfos.add(draftAmountLockSubInfo);
            }
            draftLockInfo.getLockSubInfoList().addAll(releaseDraftLockInfos);
        }
        return draftLockInfo;
    }

    /**
     * Reads de_draftinfo whether it holds a loaded object or a raw id. Used for schedule bill
     * draft rows, for example when building the draft info maps of beanFromDynamicObject.
     */
    public static long getDraftId(DynamicObject draftInfo) {
        long draftId = 0;
        Object draftInfoObj = draftInfo.get("de_draftinfo");
        if (draftInfoObj instanceof DynamicObject){
            draftId = draftInfo.getDynamicObject("de_draftinfo").getLong("id");
        } else {
            draftId = draftInfo.getLong("de_draftinfo");
        }
        return draftId;
    }

    /**
     * 释放所有的汇票金额
     */
    public static void releaseDraft(PayScheCalcModel newScheData) {

        // Does nothing when the model has no draft infos.
        if (newScheData.getPayScheDraftInfos() == null || newScheData.getPayScheDraftInfos().size() == 0) {
            return;
        }
        List<PayScheDraftInfo> payScheDraftInfos = newScheData.getPayScheDraftInfos();

        DraftLockInfo draftLockInfo = new DraftLockInfo();

        List<DraftAmountLockSubInfo> draftAmountLockSubInfoList = new ArrayList<>(8);

        List<DraftLockInfo> waitReleaseDraftInfos = new ArrayList<>(2);

        // Every draft is released as an endorse trade with operate type DELETE, for its transfer
        // amount and under its own lock log id.
        for (PayScheDraftInfo payScheDraftInfo : payScheDraftInfos) {
            DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
            draftAmountLockSubInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
            draftAmountLockSubInfo.setBillTrade("endorse");
            draftAmountLockSubInfo.setBillId(payScheDraftInfo.getDraftId());
            draftAmountLockSubInfo.setDealAmount(payScheDraftInfo.getTransferAmt());
            draftAmountLockSubInfo.setBillLogId(payScheDraftInfo.getDraftLogId());
            draftAmountLockSubInfoList.add(draftAmountLockSubInfo);
        }

        // Source bill type and bill number come from the calc prop values e_sourcebilltype and
        // e_billno, and the source id is the schedule id. All sub-entries go out in one
        // DraftLockInfo through DraftLockServiceHelper.
        draftLockInfo.setSourceBillType(newScheData.getCalcPropVal("e_sourcebilltype"));
        draftLockInfo.setBizBillNo(newScheData.getCalcPropVal("e_billno"));
        draftLockInfo.setSourceBillId(newScheData.getScheId());
        draftLockInfo.getLockSubInfoList().addAll(draftAmountLockSubInfoList);
        waitReleaseDraftInfos.add(draftLockInfo);
        DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();
        draftLockServiceHelper.releaseOrLockDraft(waitReleaseDraftInfos);
    }

    /**
     * 对转单而来的交易更新到期托收的操作类型
     * @param payBillArrivalNos
     * @param operateType
     */
    public static void updateLcOperateType(Map<String, String> payBillArrivalNos, String operateType) {
        // 没有到期托收信息直接返回
        if (payBillArrivalNos.size() == 0) {
            // Keys of payBillArrivalNos are pay bill numbers and values are arrival numbers. An
            // empty map returns before any load.
            return;
        }

        // Arrivals are loaded by the map's values. An entry is changed when its payno maps to an
        // arrival number contained in the arrival's own number. Example: {PB1: A1} sets
        // operateType on entries with payno PB1 of arrival A1.
        DynamicObject[] arrBills = TmcDataServiceHelper.load("lc_arrival", SELECT_FIELDS, new QFilter[]{
                new QFilter("arrivalno", "in", payBillArrivalNos.values())
        });

        Set<DynamicObject> updateArrivals = new HashSet<>(payBillArrivalNos.size());
        for (DynamicObject arrBill : arrBills) {
            String billNo = arrBill.getString("arrivalno");

            DynamicObjectCollection entries = arrBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entries) {
                String payBillNo = entry.getString("payno");
                String compareLcNo = payBillArrivalNos.get(payBillNo);
                if (!StringUtils.isEmpty(compareLcNo) && billNo.contains(compareLcNo)) {
                    entry.set("operatetype", operateType);
                    updateArrivals.add(arrBill);
                }
            }
        }

        // Each changed arrival is saved once, in a single batch, and only when at least one entry
        // changed.
        if (updateArrivals.size() > 0) {
            TmcDataServiceHelper.save(updateArrivals.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Collects the draft ids in e_draftno across all entryentity rows, skipping rows without
     * drafts. It removes the ids in draftIdList and adds id not in for the rest. Example: rows
     * holding {1,2} and {3} with draftIdList [3] give id not in {1,2}. With no chosen drafts,
     * qFilter is returned unchanged.
     */
    public static QFilter getSelectedDraftFilter(IDataModel dataModel, List<Long> draftIdList, QFilter qFilter) {
        DynamicObjectCollection entryList = dataModel.getEntryEntity("entryentity");
        Set<Long> selectedDraftIds = new HashSet<>(entryList.size());

        for (DynamicObject entry : entryList){

            DynamicObjectCollection draftnoList = entry.getDynamicObjectCollection("e_draftno");
            Set<Long> draftnoIds = draftnoList.stream()
                    .filter(v -> v.getDynamicObject("fbasedataid") != null)
                    .map(v -> (Long) v.getDynamicObject("fbasedataid").getPkValue())
                    .collect(Collectors.toSet());
            if(draftnoIds.size() == 0){
                continue;
            }
            selectedDraftIds.addAll(draftnoIds);
        }
        if(selectedDraftIds.size() == 0){
            return qFilter;
        }

        if(EmptyUtil.isNoEmpty(draftIdList) && draftIdList.size() > 0){
            List<Long> excludeIdList = new ArrayList<>();
            for (Long lockedBill : draftIdList){
                if(draftIdList.contains(lockedBill)){
                    excludeIdList.add(lockedBill);
                }
            }
            if(excludeIdList.size() > 0){
                selectedDraftIds.removeAll(excludeIdList);
            }
        }

        logger.info("====PayScheCalcBasePlugin::lockedBillIdSet sql:{}", LoggerPrintHelper.printCollectionLogger(selectedDraftIds));
        if(selectedDraftIds.size() > 0){
            qFilter.and(new QFilter("id", "not in", selectedDraftIds));
        }
        return qFilter;
    }

    /**
     * 获取默认现金账户
     * @param orgIds
     * @return
     */
    public static Map<Long, DynamicObject> getDefaultCashAccount(Set<Long> orgIds) {
        // Default payer cash accounts per organization. Accounts without an org are skipped, and
        // when one org has several defaults, the first loaded is kept.
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("org", "in", orgIds));
        // 付款默认
        qFilters.add(new QFilter("isdefaultpayer", "=", true));
        // 调用业务接口查询现金账户
        DynamicObject[] accountcash = BusinessDataServiceHelper.load("cas_accountcash", "id, org",
                qFilters.toArray(new QFilter[0]));

        // 按照业务组织分组
        return Arrays.stream(accountcash)
                .filter(a -> EmptyUtil.isNoEmpty(a.getDynamicObject("org")))
                .collect(Collectors.toMap(k ->k.getDynamicObject("org").getLong("id"), v -> v, (o1, o2) -> o1));
    }

    /**
     * Default payer bank accounts in normal status, keyed by company id. When one company has
     * several, the first loaded is kept; every loaded account must have a company.
     */
    public static Map<Long, DynamicObject> getDefaultBankAccount(Set<Long> orgIds) {
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("company", "in", orgIds));
        // 付款默认
        qFilters.add(new QFilter("isdefaultpay", "=", true));
        // 启用
        qFilters.add( new QFilter("acctstatus", "=", "normal"));
        // 调用业务接口查询银行账户
        DynamicObject[] bankAccont = BusinessDataServiceHelper.load("bd_accountbanks", "id, company",
                qFilters.toArray(new QFilter[0]));
        // 按照业务组织分组
        return Arrays.stream(bankAccont)
                .collect(Collectors.toMap(k ->k.getDynamicObject("company").getLong("id"), v -> v, (o1, o2) -> o1));
    }


    /**
     * 在需要票据收款先行参数的情况下，检测汇票是否存在未完成票据收款业务闭环
     * @param draftBillColl 汇票数据集合
     * @return 错误提示信息
     */
    public static String getNeedPreRecButNotRec(DynamicObject[] draftBillColl) {

        // Returns one message line per receivable draft whose company has the cdm parameter
        // isneedrecfirst switched on and that no cas_recbill in status D references. Returns an
        // empty string when nothing fails. Payable drafts are never checked.
        String errorMsg = "";

        // 用于存储业务组织id与应收汇票id的映射关系
        Map<Long, Set<Long>> orgIdAndDrftIdMap = new HashMap<>(16);
        // 用于存储应收汇票id与应收汇票单据号的映射关系
        Map<Long, String> draftIdAndDrfBillnoMap = new HashMap<>(16);
        // Groups receivable draft ids by company, because the parameter is read once per company.
        // Draft numbers are kept for the message text.
        for (DynamicObject draftDy : draftBillColl) {
            // 应收应付标识
            String rptype = draftDy.getString("rptype");
            // 仅校验应收类型汇票数据是否满足
            if ("receivebill".equalsIgnoreCase(rptype)) {
                draftIdAndDrfBillnoMap.put(draftDy.getLong("id"), draftDy.getString("billno"));
                long companyId = draftDy.getDynamicObject("company").getLong("id");
                Set<Long> draftBillIdSet = orgIdAndDrftIdMap.get(companyId);
                if (EmptyUtil.isNoEmpty(draftBillIdSet)) {
                    draftBillIdSet.add(draftDy.getLong("id"));
                } else {
                    Set<Long> draftBillIdSetNew = new HashSet<Long>(1);
                    draftBillIdSetNew.add(draftDy.getLong("id"));
                    orgIdAndDrftIdMap.put(companyId, draftBillIdSetNew);
                }
            }
        }
        // 用于存储不符合条件的汇票id
        Set<Long> needCheckDraftIdSet = new HashSet<>(16);
        for (Map.Entry<Long, Set<Long>> entry : orgIdAndDrftIdMap.entrySet()) {
            Long orgId = entry.getKey();

            String appId = AppMetadataCache.getAppInfo("cdm").getId();
            // The parameter is unboxed to boolean, so it must be present for every company
            // involved.
            boolean isneedrecfirst = (boolean) SystemParamServiceHelper.getAppParameter(appId, "08", orgId, "isneedrecfirst");
            // 根据业务组织参数判断票据收款先行参数是否为真
            if (isneedrecfirst) {
                Set<Long> draftIds = orgIdAndDrftIdMap.get(orgId);
                if (EmptyUtil.isNoEmpty(draftIds)) {
                    needCheckDraftIdSet.addAll(draftIds);
                }
            }
        }

        // Drafts already referenced by a cas_recbill in status D pass. Whatever is left produces
        // one line each, joined with CRLF.
        if (EmptyUtil.isNoEmpty(needCheckDraftIdSet)) {
            QFilter filter = new QFilter("draftbill.fbasedataid.id", "in", needCheckDraftIdSet);
            filter.and("billstatus", "=", "D");
            DynamicObjectCollection cas_recbills = QueryServiceHelper.query("cas_recbill",
                    "draftbill.fbasedataid.id as draftid", new QFilter[] { filter });
            if (EmptyUtil.isNoEmpty(cas_recbills)) {
                Set<Long> haRecDraftIdSet = cas_recbills.stream()
                        .map(e -> e.getLong("draftid"))
                        .collect(Collectors.toSet());
                needCheckDraftIdSet.removeAll(haRecDraftIdSet);
            }

            if (EmptyUtil.isNoEmpty(needCheckDraftIdSet)) {
                StringJoiner stringJoiner = new StringJoiner("\r\n");
                for (Long draftid : needCheckDraftIdSet) {
                    String drfatbillnoStr = draftIdAndDrfBillnoMap.get(draftid);

                    String msg = ResManager.loadKDString(
                            "应收票据 “%s” 未完成票据收款业务闭环，请先完成票据收款后再用于付款。",
                            "PayScheHelper_9_2", "tmc-psd-business", new Object[] {drfatbillnoStr});
                    stringJoiner.add(msg);
                }
                if (EmptyUtil.isNoEmpty(stringJoiner)) {
                    errorMsg = stringJoiner.toString();
                }
            }
        }
        return errorMsg;
    }

    /**
     * Picks the payer mapping row for a schedule from the rows of its own organization. The first
     * row that fully matches currency, bank type and payment type wins at once. Otherwise it takes
     * the last row where each unset condition counts as a match. The extension check must pass for
     * every choice, and it returns null when no row of the org exists or none qualifies.
     */
    public static DynamicObject getDefaultAccount(DynamicObject defaultAccountObj, PayScheCalcModel scheData) {
        DynamicObject targetMappingInfo = null;
        DynamicObject firstOrgMappingInfo = null;
        DynamicObjectCollection mappingInfoColl = defaultAccountObj.getDynamicObjectCollection("entryentity");

        // 排程数据
        Long dataOrgId = scheData.getOrgId();
        Long payCurrencyId = scheData.getCurrencyId();
        Long payeeBank = scheData.getPayeeBank();
        Long payBillTypeId = scheData.getPaymenttypeId();
        logger.info(String.format("排程处理-排款-排程单信息，org：{%s},currency:{%s},payeeBank:{%s}", dataOrgId, payCurrencyId, payeeBank));

        String beBankName = "";
        // The payee bank name comes from bd_bebank. When payeeBank is null the name stays empty,
        // so no non-empty bank type name can match it.
        if(payeeBank != null){
            DynamicObject beBankObj = TmcDataServiceHelper.loadSingle(payeeBank,
                    MetadataServiceHelper.getDataEntityType("bd_bebank"));
            beBankName = beBankObj.getString("name");
        }

        String finalBeBankName = beBankName;
        // Rows are kept only when their org pk equals the schedule's org id, so every mapping row
        // needs an org.
        List<DynamicObject> orgEqualsColl = mappingInfoColl.stream()
                .filter(e -> e.getDynamicObject("org").getPkValue().equals(dataOrgId))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(orgEqualsColl)) {
            return null;
        }
        // 命中组织数量
        logger.info(String.format("排程处理-排款或排票-匹配到组织一致的付款人数：{%s}", orgEqualsColl.size()));

        boolean isNullCurrency = false;
        boolean isNullBankType = false;
        boolean isNullPayBillType = false;
        for (DynamicObject orgEqualsItemObj: orgEqualsColl) {
            List<Object> currencyList = orgEqualsItemObj.getDynamicObjectCollection("currency").stream()
                    .map(e -> e.get("fbasedataid.id"))
                    .collect(Collectors.toList());
            isNullCurrency = CollectionUtils.isEmpty(currencyList);

            // 银行类别
            List<String> bankTypeNameList = orgEqualsItemObj.getDynamicObjectCollection("banktype").stream()
                    .map(e -> e.getString("fbasedataid.name"))
                    .collect(Collectors.toList());
            isNullBankType = CollectionUtils.isEmpty(bankTypeNameList);

            // 付款类型
            List<Object> payBillTypeList = orgEqualsItemObj.getDynamicObjectCollection("paybilltype").stream()
                    .map(e -> e.get("fbasedataid.id"))
                    .collect(Collectors.toList());
            isNullPayBillType = CollectionUtils.isEmpty(payBillTypeList);

            boolean extendValidate = isExtendValidate(scheData, orgEqualsItemObj);

            // 只有组织一致的情况下，返回第一条
            if (isNullCurrency && isNullBankType && isNullPayBillType && extendValidate) {
                if (firstOrgMappingInfo == null) {
                    logger.info(String.format("排程处理-排款或排票-匹配到第一条只有组织一致的付款人，%s", orgEqualsItemObj.getPkValue()));
                    firstOrgMappingInfo = orgEqualsItemObj;
                }
            }

            // A bank type matches when its name appears inside the payee bank name. Example: type
            // Trade Bank matches payee bank Trade Bank North Branch.
            List<String> isExistList = bankTypeNameList.stream()
                    .filter(e -> finalBeBankName.indexOf(e) >= 0)
                    .collect(Collectors.toList());

            // 返回币种和银行类别都有，且完全命中的数据
            if (currencyList.contains(payCurrencyId) && isExistList.size() > 0 && payBillTypeList.contains(payBillTypeId) && extendValidate) {
                logger.info(String.format("排程处理-排款或排票-匹配到组织，银行类别，币种，付款类型一致的信息，%s", orgEqualsItemObj.getPkValue()));
                targetMappingInfo = orgEqualsItemObj;
                break;
            }

            // 未设置的条件视为匹配，取第一条满足的数据
            if (targetMappingInfo == null) {
                // Unset conditions count as matches. A later loose match replaces an earlier one,
                // and a full match on a later row still replaces both and stops the loop.
                if ((isNullCurrency || currencyList.contains(payCurrencyId))
                        && (isNullBankType || isExistList.size() > 0)
                        && (isNullPayBillType || payBillTypeList.contains(payBillTypeId))
                        && extendValidate) {
                    logger.info(String.format("排程处理-排款或排票-匹配到组织，银行类别，币种，付款类型一致的信息，%s", orgEqualsItemObj.getPkValue()));
                    targetMappingInfo = orgEqualsItemObj;
                }
            }
        }

        if (targetMappingInfo == null) {
            targetMappingInfo = firstOrgMappingInfo;
        }

        return targetMappingInfo;
    }

    /**
     * Calls every ICheckDefaultAccount plugin with the schedule data and the candidate row. Only
     * the first result counts, and when there is no plugin or the first result is null the row is
     * accepted.
     */
    private static boolean isExtendValidate(PayScheCalcModel scheData, DynamicObject orgEqualsItemObj) {
        // 组装
        PayScheduleInfo payScheduleInfo = transCalcModelToPayScheduleInfo(scheData);

        PluginProxy<ICheckDefaultAccount> pluginProxy = PluginProxy.create(ICheckDefaultAccount.class,
                "kd.sdk.tmc.psd.extpoint.ICheckDefaultAccount");
        List<Boolean> result = pluginProxy.callReplace(proxy -> proxy.validate(payScheduleInfo, orgEqualsItemObj));

        logger.info("[付款排程选择默认排程或排票账户校验二开扩展接口]处理结果：{}", result);
        boolean extendValidate = true;
        if (EmptyUtil.isNoEmpty(result) && result.get(0) != null){
            extendValidate = result.get(0);
        }
        return extendValidate;
    }

    /**
     * Copies each calc model entry into a PaySchedulePropVal under the same key, carrying the calc
     * prop, the schedule prop and the data, so that plugins get the SDK parameter type rather than
     * the internal model.
     */
    private static PayScheduleInfo transCalcModelToPayScheduleInfo(PayScheCalcModel payScheCalcModel) {
        Map<String, PaySchedulePropVal> dataMap = new HashMap<>(10);
        PayScheduleInfo payScheduleInfo = new PayScheduleInfo(dataMap);
        payScheCalcModel.getDataMap().forEach((k, v) -> {
            PaySchedulePropVal propVal = new PaySchedulePropVal();
            propVal.setScheCalcProp(v.getScheCalcProp());
            propVal.setScheProp(v.getScheProp());
            propVal.setData(v.getData());
            dataMap.put(k, propVal);
        });
        return payScheduleInfo;
    }

}
