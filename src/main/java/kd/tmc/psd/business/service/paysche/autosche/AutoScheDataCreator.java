/*
 * Assigns payment-schedule calculation models to the rows of an organisation's enabled automatic
 * scheduling rule, and turns each model's balance into fund, draft-bill and expected-date work
 * items. getRule loads the rule, getRuleEntry picks its rows, getFilterProperties collects the
 * variables in the row filters, getScheduleBills reads those fields from psd_schedulebill, and
 * isMatchRule evaluates each row's filter against one bill. getBatchNum stores the row chosen for
 * a pay bill in defaultRules, and createAutoPayScheList later applies that row to the models of
 * that pay bill without re-checking its filter. For that to happen, getBatchNum must run first on
 * the same instance, or the map must be handed over through setDefaultRules. Models in a batch
 * whose apply amounts sum to less than zero are left out of every list built here.
 */
package kd.tmc.psd.business.service.paysche.autosche;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcAmountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.autosche.bill.DraftBillLockCache;
import kd.tmc.psd.business.service.paysche.autosche.data.WaitScheData;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.utils.CombineUtil;
import kd.tmc.psd.common.builder.FormulaGetHandle;
import kd.tmc.psd.common.builder.ISingleTaskContext;
import kd.tmc.psd.common.builder.SingleTaskContext;
import kd.tmc.psd.common.helper.PayScheHelper;

import org.apache.commons.lang3.tuple.Triple;

public class AutoScheDataCreator {

    //日志打印
    private static Log  logger = LogFactory.getLog(AutoScheDataCreator.class);

    /**
     * Organisation whose rule is loaded by getRule, and for which a combine number is generated.
     */
    private long orgId;
    /**
     * Organisations looked up by getRules. Only the Set constructor fills this field.
     */
    private Set<Long> orgIds;
    /**
     * Models being scheduled. autoScheduleByRule changes their amounts, draft bills, balance, fund
     * usage and postscript in place.
     */
    private List<PayScheCalcModel> payScheDataList;
    /**
     * Draft-bill locks held for the page. Bills taken off the models are released through it at
     * the end of createAutoPayScheList.
     */
    private DraftBillLockCache billCache;
    /**
     * Currency id to decimal places, built once from the currencies of the models. A currency
     * missing from it gives a null scale, and amounts are then left unrounded.
     */
    private Map<Long,Integer> scaleMap;
    /**
     * When true, only rule rows flagged onekeysche are used, and models that match no row are
     * marked.
     */
    private boolean oneKeySche;

    /**
     * Rule row chosen by getBatchNum, keyed by pay bill id. createAutoPayScheList reads it.
     */
    private Map<Long,DynamicObject> defaultRules;

    public AutoScheDataCreator(long orgId,String pageId, List<PayScheCalcModel> payScheDataList){
        // Delegates with one-key mode off.
        this(orgId ,pageId,payScheDataList,false);
    }
    public AutoScheDataCreator(long orgId,String pageId, List<PayScheCalcModel> payScheDataList,boolean oneKeySche){
        this.orgId = orgId;
        this.payScheDataList = payScheDataList;
        this.billCache = new DraftBillLockCache(pageId);
        // Reads every model's currency, so the list must not be null.
        this.scaleMap = TmcAmountHelper.getScaleMap(payScheDataList.stream().map(PayScheCalcModel::getCurrencyId).collect(Collectors.toSet()));
        this.oneKeySche = oneKeySche;
        this.defaultRules=new HashMap<>(16);
    }

    /**
     * Sets only orgId. The model list, lock cache, scale map and default-rule map stay unset, so
     * only methods that need orgId alone, such as isCombine(), have their data.
     */
    public  AutoScheDataCreator(long orgId){
        this.orgId = orgId;
    }

    /**
     * Sets only orgIds, for getRules.
     */
    public  AutoScheDataCreator(Set<Long> orgIds){
        this.orgIds = orgIds;
    }



    /**
     *  启用自动规则是否是  合并支付 情况
     * @return true/false
     */
    public boolean isCombine(){
        // Runs the full rule query through getRule on every call.
        DynamicObject rule=getRule();
        if(rule == null ||EmptyUtil.isEmpty(rule) ){
            return false;
        }
        boolean isCombine=rule.getBoolean("iscombine");
        if(!isCombine){
            return false;
        }
        return true;
    }

    public boolean isCombine(DynamicObject rule){
        // Same check as isCombine(), but on a rule the caller has already loaded, so no query is
        // run.
        if(rule == null ||EmptyUtil.isEmpty(rule) ){
            return false;
        }
        boolean isCombine=rule.getBoolean("iscombine");
        if(!isCombine){
            return false;
        }
        return true;
    }


    /**
     *  一笔欠款要走哪个规则
     * @param payBillId 一笔欠款
     * @return 合并编号，不合并时为空串
     */

    public String getBatchNum(long payBillId){
        // Null org and rule make the full overload load both from orgId.
        return getBatchNum(payBillId,null,null);
    }


    /**
     *  一笔欠款要走哪个规则
     * @param payBillId 一笔欠款
     * @param org 对应组织
     * @param rule 对应规则
     * @return 合并编号，不合并时为空串
     */
    public String getBatchNum(long payBillId,DynamicObject org,DynamicObject rule){
        if (org == null ) {
            // The org is used only to put its name in getRuleEntry's error message.
            org = TmcDataServiceHelper.loadSingle(orgId, "bos_org");
        }
        if (rule == null){
            rule = getRule();
        }
        // "" is the result meaning "no combine number", given when there is no rule or the rule
        // does not combine payments.
        if (rule == null ||EmptyUtil.isEmpty(rule) ) {
            return "";
        }
        // 是否开启合并支付
        boolean isCombine = rule.getBoolean("iscombine");
        if (!isCombine) {
           return "";
        }
        // Throws a KDBizException naming the org when the rule has no usable rows. In one-key mode
        // a row counts only if it is flagged onekeysche.
        List<DynamicObject> ruleEntry = getRuleEntry(org, rule);
        // 根据数据过滤条件解析出的值
        Set<String> filterProps = getFilterProperties(ruleEntry);
        // Queries every model's bill, including models that filterPayScheDataList drops below.
        List<Long> allScheIdList = payScheDataList.stream().map(PayScheCalcModel::getScheId).collect(Collectors.toList());
        // 查询付款排程单，包含数据过滤器中用到的字段
        DynamicObjectCollection scheduleBills = getScheduleBills(allScheIdList,filterProps);
        if (EmptyUtil.isEmpty(scheduleBills)) {
            // Thrown when none of the ids match a psd_schedulebill record.
            throw new KDBizException(ResManager.loadKDString("付款排程单无需排程。", "AutoScheHandler_2", "tmc-psd-business"));
        }
        // key是单据id
        Map<Long, DynamicObject> scheduleBillMap = new HashMap<>();
        scheduleBills.forEach(bill -> scheduleBillMap.put(bill.getLong("id"), bill));
        // 数据过滤器公式变量与实体属性映射
        Map<String, DynamicProperty> fldProperties = new HashMap<>(filterProps.size());
        // Maps each filter variable to a property of the queried row type, so the formula handle
        // can read its value from the plain objects.
        DynamicObjectType dType = scheduleBills.getDynamicObjectType();
        for (String prop : filterProps) {
            fldProperties.put(prop, dType.getProperty(prop));
        }

        // 过滤掉可能存在的负数单据合并编号的排程数据
        List<PayScheCalcModel> scheDataList = filterPayScheDataList();
        //当前要生成批量编号是否能按规则生效
        boolean isSameRule=true;
        if (ruleEntry != null && !EmptyUtil.isEmpty(ruleEntry)) {
            //选中的规则行
            DynamicObject selectRule=null;
            for (DynamicObject ruleRow: ruleEntry) {
                for (PayScheCalcModel scheData : scheDataList) {
                    // 找不到时取拆分前的顶层付款排程单来判断是否满足规则
                    DynamicObject onlyForFilterScheObj = scheduleBillMap.get(scheData.getScheId());
                    // A split model can carry an id absent from the query, so its topmost split
                    // ancestor's bill is used instead.
                    if (onlyForFilterScheObj == null) {
                        Long topSplitId = PayScheCalcModel.getTopSplitId(scheData, payScheDataList);
                        if (topSplitId != null) {
                            onlyForFilterScheObj = scheduleBillMap.get(topSplitId);
                        }
                    }
                    // A model with no bill at all makes the current row fail.
                    if (onlyForFilterScheObj == null) {
                        logger.info("====AutoScheDataCreator==onlyForFilterScheObj is null");
                        isSameRule=false;
                        break;
                    }
                    if(!isMatchRule(onlyForFilterScheObj,ruleRow,fldProperties)){
                        logger.info("====AutoScheDataCreator==isMatchRule : false");
                        isSameRule=false;
                        break;
                    }else{
                        // Re-set on each match, because a failure in the previous row left the
                        // flag false.
                        isSameRule=true;
                    }
                }
                if(isSameRule){
                    selectRule=ruleRow;
                    break;
                }
            }
            logger.info("====AutoScheDataCreator==isSameRule : {}",isSameRule);
            if(isSameRule){
                // Later, createAutoPayScheList applies this row directly to every model whose pay
                // bill id equals payBillId.
                defaultRules.put(payBillId,selectRule);
                return CombineUtil.generateCombineNum(orgId);
            }
            return "";
        } else {
            logger.info("====AutoScheDataCreator==ruleEntry is null");
            return "";
        }
    }


    /**
     * 创建自动排程集合
     */
    public Triple<List<WaitScheData>,List<WaitScheData>,List<WaitScheData>> createAutoPayScheList(){
        // These lists become the fund, draft-bill and expected-date parts of the returned Triple,
        // in that order.
        List<WaitScheData> waitScheFundData = new ArrayList<>(10);
        List<WaitScheData> waitScheBillData = new ArrayList<>(10);
        List<WaitScheData> waitScheDateData = new ArrayList<>(10);

        // Used only for the org name in getRuleEntry's error message.
        DynamicObject org = TmcDataServiceHelper.loadSingle(orgId, "bos_org");

        // 获取组织的启用的规则
        DynamicObject rule = getRule();
        // Throws when the rule is empty or has no usable rows, so the method stops before any
        // model is changed.
        List<DynamicObject> ruleEntry = getRuleEntry(org, rule);
        // 根据数据过滤条件解析出的值
        Set<String> filterProps = getFilterProperties(ruleEntry);
        List<Long> allScheIdList = payScheDataList.stream().map(PayScheCalcModel::getScheId).collect(Collectors.toList());

        // 查询付款排程单，包含数据过滤器中用到的字段
        DynamicObjectCollection scheduleBills = getScheduleBills(allScheIdList,filterProps);
        if (EmptyUtil.isEmpty(scheduleBills)) {
            throw new KDBizException(ResManager.loadKDString("付款排程单无需排程。", "AutoScheHandler_2", "tmc-psd-business"));
        }
        // key是单据id
        Map<Long, DynamicObject> scheduleBillMap = new HashMap<>();
        scheduleBills.forEach(bill -> scheduleBillMap.put(bill.getLong("id"), bill));
        // 数据过滤器公式变量与实体属性映射
        Map<String, DynamicProperty> fldProperties = new HashMap<>(filterProps.size());
        DynamicObjectType dType = scheduleBills.getDynamicObjectType();
        for (String prop : filterProps) {
            fldProperties.put(prop, dType.getProperty(prop));
        }

        // Collects the draft bills taken off every model, so that all of them are released in one
        // call after the loop.
        Set<Long> releasedBillSet = new HashSet<>();

        // 过滤掉可能存在的负数单据合并编号的排程数据
        List<PayScheCalcModel> scheDataList = filterPayScheDataList();
        for (PayScheCalcModel scheData : scheDataList) {
            // 找不到时取拆分前的顶层付款排程单来判断是否满足规则
            DynamicObject onlyForFilterScheObj = scheduleBillMap.get(scheData.getScheId());
            if (onlyForFilterScheObj == null) {
                Long topSplitId = PayScheCalcModel.getTopSplitId(scheData, payScheDataList);
                if (topSplitId != null) {
                    onlyForFilterScheObj = scheduleBillMap.get(topSplitId);
                }

            }
            // Models with neither their own bill nor an ancestor's bill are skipped. They get no
            // item and, even in one-key mode, are not marked.
            if (onlyForFilterScheObj == null){
                continue;
            }
            if (ruleEntry != null) {
                boolean hasRule = false;
                Long payBillId = scheData.getPayBillId();
                DynamicObject defaultRule= null;
                // The check guards against a map set to null through setDefaultRules.
                if (payBillId != null && defaultRules!=null){
                    defaultRule=defaultRules.get(Long.valueOf(payBillId));
                }
                // A row stored by getBatchNum takes priority, and its filter is not evaluated
                // again here.
                if(defaultRule!=null && EmptyUtil.isNoEmpty(defaultRule)){
                    hasRule=autoScheduleByRule(waitScheFundData, waitScheBillData, waitScheDateData, releasedBillSet, scheData, defaultRule);
                }else {
                    // Row order is the priority order: the first row whose filter the bill passes
                    // is applied, and the rest are ignored.
                    for (DynamicObject ruleRow : ruleEntry) {
                        // 比较数据过滤器
                        if (!isMatchRule(onlyForFilterScheObj, ruleRow, fldProperties)) {
                            continue;
                        }
                        hasRule=autoScheduleByRule(waitScheFundData, waitScheBillData, waitScheDateData, releasedBillSet, scheData, ruleRow);
                        break;
                    }
                }
                // 一键排程中没有匹配到排程规则时做标记
                if (oneKeySche && !hasRule){
                    scheData.setNotMatchAutoScheRule(true);
                }
            }
        }

        // 全部执行完成后，统一释放汇票锁
        billCache.release(releasedBillSet);

        return Triple.of(waitScheFundData,waitScheBillData,waitScheDateData);
    }

    /**
     * 自动排程核心逻辑
     * @param waitScheFundData 待排资金数据
     * @param waitScheBillData 待排票据数据
     * @param waitScheDateData 待排期望日期数据
     * @param releasedBillSet 待释放的汇票
     * @param scheData 排程数据
     * @param ruleRow 规则行
     */
    private boolean autoScheduleByRule(List<WaitScheData> waitScheFundData, List<WaitScheData> waitScheBillData, List<WaitScheData> waitScheDateData, Set<Long> releasedBillSet, PayScheCalcModel scheData, DynamicObject ruleRow) {
        // Each related object read from the row may be null, and each one only enables its own
        // part of the work below.
        DynamicObject fundflowitem = ruleRow.getDynamicObject("fundflowitem");
        DynamicObject fundRule = ruleRow.getDynamicObject("rowchengtrule");
        DynamicObject billRule = ruleRow.getDynamicObject("rowticketrule");
        DynamicObject dateRule = ruleRow.getDynamicObject("expectdaterule");
        if (fundflowitem != null) {
            // 资金用途
            scheData.setFundUsageId((Long)fundflowitem.getPkValue());
        }
        BigDecimal fundScale = ruleRow.getBigDecimal("scheradio");  // 资金排程比例
        BigDecimal billScale = ruleRow.getBigDecimal("schedraftradio");  // 票据排程比例

        // Existing fund and draft amounts are zeroed, and their bills are queued for release, so
        // that reCalcBalance works out the balance with nothing allocated.
        scheData.setScheAmt(BigDecimal.ZERO);
        scheData.setDraftBillAmt(BigDecimal.ZERO);
        // 释放汇票
        if (!CollectionUtils.isEmpty(scheData.getDraftBillIds())) {
            releasedBillSet.addAll(scheData.getDraftBillIds());
        }
        // 清空汇票
        scheData.setDraftBillIds(null);
        // 重新计算本单余额
        scheData.reCalcBalance(scaleMap.get(scheData.getCurrencyId()));

        // 使用余额作为金额计算对象
        BigDecimal scheBalance = scheData.getScheBalance();
        BigDecimal fundAmt;
        BigDecimal billAmt;

        // 根据占比计算 占比金额
        Integer scale = scaleMap.get(scheData.getCurrencyId());
        if(scale!=null){
            // The ratios are used as multipliers. Example: balance 1000.00, fund ratio 0.6, draft
            // ratio 0.5, scale 2 gives fund 600.00 and draft 500.00, both rounded half-up to 2
            // places.
            fundAmt = scheBalance.multiply(fundScale).setScale(scale,BigDecimal.ROUND_HALF_UP);
            billAmt = scheBalance.multiply(billScale).setScale(scale,BigDecimal.ROUND_HALF_UP);
        }else{
            // With no known scale the products keep the full precision of the multiplication.
            fundAmt = scheBalance.multiply(fundScale);
            billAmt = scheBalance.multiply(billScale);
        }

        // 计算后如果比付款排程单余额大，则票据金额取余额扣减资金金额
        if (fundAmt.add(billAmt).compareTo(scheBalance) > 0) {
            billAmt = scheBalance.subtract(fundAmt);
        }

        // 回写规则设置的附言
        scheData.setTransferPost(ruleRow.getString("transferpost"));

        // 排程期望日期
        if (dateRule != null) {
            // The date item has no amount. It carries only the date rule and the model.
            WaitScheData autoScheData = new WaitScheData();
            autoScheData.setScheRule(dateRule);
            autoScheData.setPayScheData(scheData);
            waitScheDateData.add(autoScheData);
        }

        // 资金
        if (fundRule != null && fundAmt.compareTo(BigDecimal.ZERO) != 0) {
            WaitScheData autoScheData = new WaitScheData();
            autoScheData.setScheRule(fundRule);
            autoScheData.setAmount(fundAmt);
            autoScheData.setPayScheData(scheData);
            waitScheFundData.add(autoScheData);
        }

        // 票据
        //付款申请币种与付款排程币种一致时才排汇票
        if (billRule != null && billAmt.compareTo(BigDecimal.ZERO) != 0
                && EmptyUtil.isNoEmpty(scheData.getCurrencyId())
                && EmptyUtil.isNoEmpty(scheData.getApplyCurrencyId())
                &&scheData.getCurrencyId().compareTo(scheData.getApplyCurrencyId())==0) {
            WaitScheData autoScheData = new WaitScheData();
            autoScheData.setScheRule(billRule);
            autoScheData.setAmount(billAmt);
            autoScheData.setPayScheData(scheData);
            waitScheBillData.add(autoScheData);
        }
        return true;
    }

    public List<WaitScheData> createFundDataList(DynamicObject fundRule) {
        // Wraps every filtered model with the given fund rule, regardless of any matching rule
        // row.
        List<WaitScheData> autoScheDataList = new ArrayList<>(10);
        List<PayScheCalcModel> dataList = filterPayScheDataList();
        for (PayScheCalcModel payScheCalcModel : dataList) {
            WaitScheData autoScheData = new WaitScheData();
            autoScheData.setScheRule(fundRule);
            autoScheData.setPayScheData(payScheCalcModel);
            // A positive scheduled amount is kept. Otherwise the whole balance is used. Example:
            // scheAmt 0 and balance 250 give an item of 250.
            if (payScheCalcModel.getScheAmt().compareTo(BigDecimal.ZERO) > 0) {
                autoScheData.setAmount(payScheCalcModel.getScheAmt());
            } else {
                autoScheData.setAmount(payScheCalcModel.getScheBalance());
            }
            autoScheDataList.add(autoScheData);
        }
        return autoScheDataList;
    }

    public List<WaitScheData> createBillDataList(DynamicObject billRule) {
        // Same as createFundDataList, but the amount is taken from the draft amount.
        List<WaitScheData> autoScheDataList = new ArrayList<>(10);
        List<PayScheCalcModel> dataList = filterPayScheDataList();
        for (PayScheCalcModel payScheCalcModel : dataList) {
            WaitScheData autoScheData = new WaitScheData();
            autoScheData.setScheRule(billRule);
            autoScheData.setPayScheData(payScheCalcModel);
            // A positive draft amount is kept. Otherwise the whole balance is used.
            if (payScheCalcModel.getDraftBillAmt().compareTo(BigDecimal.ZERO) > 0) {
                autoScheData.setAmount(payScheCalcModel.getDraftBillAmt());
            } else {
                autoScheData.setAmount(payScheCalcModel.getScheBalance());
            }
            autoScheDataList.add(autoScheData);
        }
        return autoScheDataList;
    }

    /**
     * 根据付款排程单id查询单据对象集合
     * @param scheDealBillIds 要查询的单据id集合
     * @param filterProps 数据过滤器用到的字段
     * @return 单据对象集合
     */
    private DynamicObjectCollection getScheduleBills(List<Long> scheDealBillIds , Collection<String> filterProps) {
        // The fixed fields are always read, and the filter variables are added to them. The set
        // removes any field that appears in both.
        Set<String> selProps = new HashSet<>(filterProps);
        selProps.add("id");
        selProps.add("currency");
        selProps.add("expectdate"); // 期望日期
        selProps.add("applyamt");
        selProps.add("balanceamt");
        selProps.add("schedulstatus");
        selProps.add("fundflowitem");
        selProps.add("applysettletype");
        selProps.add("applyacctbank");
        selProps.add("paymenttype");
        String selectString = StringUtils.join(selProps.toArray(new String[selProps.size()]), ",");
        DynamicObjectCollection scheduleBills = null;
        // One query reads every requested id.
        QFilter pkFilter = new QFilter("id", "in", scheDealBillIds);
        // The DataSet is closed by try-with-resources once its rows have been copied into plain
        // dynamic objects.
        try(DataSet dsn = QueryServiceHelper.queryDataSet(AutoScheDataCreator.class.getName(),
                "psd_schedulebill",
                selectString,
                new QFilter[]{ pkFilter },null)){
            scheduleBills = ORM.create().toPlainDynamicObjectCollection(dsn);
        }
        return scheduleBills;
    }


    private List<PayScheCalcModel> filterPayScheDataList(){
        // 过滤掉可能存在的负数单据合并编号的排程数据
        Map<String, List<PayScheCalcModel>> groupedList = payScheDataList.stream().filter(o -> EmptyUtil.isNotEmpty(o.getBatchnum()))
                .collect(Collectors.groupingBy(PayScheCalcModel::getBatchnum));
        Set<String> negateCombineNumSet = groupedList.entrySet().stream().filter(o -> {
                    // Sums the actual apply amount of each model in the batch, using its currency
                    // scale. Example: a batch with 500 and -800 sums to -300, so both of its
                    // models are dropped.
                    BigDecimal applyAmtSum = o.getValue().stream()
                            .map(t -> t.getActualApplyAmt(scaleMap.get(t.getCurrencyId())))
                            .reduce(BigDecimal::add)
                            .orElseGet(() -> BigDecimal.ZERO);
                    return applyAmtSum.compareTo(BigDecimal.ZERO) < 0;
                })
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        // Keeps the original order of payScheDataList. The field itself is not changed.
        List<PayScheCalcModel> scheModelList = payScheDataList.stream()
                .filter(o -> {
                    // 过滤掉申请金额合计为负数的合并编号下的单据
                    if (!EmptyUtil.isEmpty(o.getBatchnum())) {
                        String batchNum = o.getBatchnum();
                        if (negateCombineNumSet.contains(batchNum)) {
                            return false;
                        }
                    }
                    return true;
                }).collect(Collectors.toList());
        return scheModelList;
    }

    /**
     * 是否匹配这条排程规则
     * @param schedulebill 付款排程单对象
     * @param ruleRow 规则行
     * @param fldProperties 公式变量集合
     * @return 是否匹配
     */
    private boolean isMatchRule(DynamicObject schedulebill, DynamicObject ruleRow, Map<String, DynamicProperty> fldProperties){
        boolean isMatchRule = false;
        // The stored filter condition is JSON that deserializes to a CRCondition.
        String filterStr = ruleRow.getString("e_datafilterdesc_real_TAG");
        // 解析数据过滤器条件是否符合
        if (EmptyUtil.isNoEmpty(filterStr)) {
            CRCondition filterObj = SerializationUtils.fromJsonString(filterStr,CRCondition.class);
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("psd_schedulebill");
            // Builds the formula against the psd_schedulebill metadata, the same way
            // getFilterProperties does, so the variables it reads are the fields that
            // getScheduleBills fetched.
            String baseFilterStr = filterObj.buildFullFormula(mainEntityType); // 过滤方案公式
            if(!"".equals(baseFilterStr)) {
                try {
                    ISingleTaskContext taskContext = new SingleTaskContext();
                    taskContext.setSrcEntityType(mainEntityType); // 源实体类型
                    FormulaGetHandle<Boolean> basebillFilterHandle = new FormulaGetHandle<>(taskContext,baseFilterStr,false);
                    // Evaluates the formula on the bill, reading variable values through
                    // fldProperties.
                    Boolean baseBoolean=basebillFilterHandle.GetVchFldValue(fldProperties,schedulebill, null);
                    if (baseBoolean){
                        isMatchRule = true;
                    }
                }catch (Exception ee){
                    // An evaluation error is logged and counts as no match.
                    logger.error(ee);
                }
            }else {
                // A filter that builds to an empty formula matches every bill.
                isMatchRule = true;
            }
        }else {
            // A row without a filter matches every bill.
            isMatchRule = true;
        }
        return isMatchRule;
    }

    /**
     * 根据当前组织获取启用状态下的自动排程规则
     *
     * @return 自动排程规则
     */
    private DynamicObject getRule() {
        DynamicObject rule = null;
        // Rules linked to this org, enabled, and inside the effective-date window from
        // PayScheHelper.
        QFilter orgF = new QFilter("orgentryentity.org.id", "=", orgId);
        QFilter enableF = new QFilter("enable", "=", true);
        QFilter effDateFilter = PayScheHelper.buildAutoRuleEffDateFilter();


        // Limits the load to the row fields used by this class, plus the combine flag.
        String queryProp = String.join(
                ",",
                new String[]{
                        "entryentity.e_datafilterdesc_real",
                        "entryentity.e_datafilterdesc_real_TAG",
                        "entryentity.scheradio",
                        "entryentity.schedraftradio",
                        "entryentity.rowchengtrule",
                        "entryentity.rowticketrule",
                        "entryentity.expectdaterule",
                        "entryentity.fundflowitem",
                        "entryentity.transferpost",
                        "entryentity.onekeysche",
                        "iscombine"
                });

        DynamicObject[] rules = BusinessDataServiceHelper.load("psd_autoschedule_rule", queryProp, new QFilter[]{orgF, enableF,effDateFilter});

        if(EmptyUtil.isNoEmpty(rules)){
            // When several rules qualify, the first one returned is used.
            rule = rules[0];

            DynamicObjectCollection entryEntities = rule.getDynamicObjectCollection("entryentity");
            entryEntities.stream().filter(Objects::nonNull).forEach(dy->{
                DynamicObject amtRule = dy.getDynamicObject("rowchengtrule");
                // Null when the row has no rowchengtrule or that rule has no default account.
                DynamicObject defaultAcct = Optional.ofNullable(amtRule).map(o->o.getDynamicObject("defaultaccount")).orElseGet(()->null);
                if (null != defaultAcct){
                    // Replaces the row's rowchengtrule with the full psd_payment_rule record, and
                    // sets its default account to the full psd_defaultaccount record, so later
                    // code sees all their fields.
                    defaultAcct = BusinessDataServiceHelper.loadSingle(defaultAcct.getPkValue(), "psd_defaultaccount");
                    DynamicObject paymentRule = BusinessDataServiceHelper.loadSingle(amtRule.getPkValue(), "psd_payment_rule");
                    if(EmptyUtil.isNoEmpty(paymentRule)){
                        paymentRule.set("defaultaccount",defaultAcct);
                        dy.set("rowchengtrule",paymentRule);
                    }

                }

            });
        }else {
            //查询共享组织的规则
            rules = BusinessDataServiceHelper.load("psd_autoschedule_rule", queryProp, new QFilter[]{enableF, QFilter.isNull("orgentryentity.org.id"), effDateFilter});
            if(EmptyUtil.isNoEmpty(rules)){
                rule = rules[0];
            }
        }
        return rule;
    }

    /**
     * 批量根据组织获取启用状态下的自动排程规则
     *
     * @return key 组织id，value 自动排程规则
     */
    public Map<Long,DynamicObject> getRules() {

        // No orgs means an empty map, and no query is run.
        if(orgIds == null || orgIds.size() == 0){
            return new HashMap<>(16);
        }
        // Same conditions as getRule, but for all orgs at once. The org entries are also loaded,
        // so each rule can be matched back to its orgs.
        QFilter orgF = new QFilter("orgentryentity.org.id", "in", orgIds);
        QFilter enableF = new QFilter("enable", "=", true);
        QFilter effDateFilter = PayScheHelper.buildAutoRuleEffDateFilter();

        String queryProp = String.join(
                ",",
                new String[]{
                        "entryentity.e_datafilterdesc_real",
                        "entryentity.e_datafilterdesc_real_TAG",
                        "entryentity.scheradio",
                        "entryentity.schedraftradio",
                        "entryentity.rowchengtrule",
                        "entryentity.rowticketrule",
                        "entryentity.expectdaterule",
                        "entryentity.fundflowitem",
                        "entryentity.transferpost",
                        "entryentity.onekeysche",
                        "iscombine",
                        "orgentryentity.org"
                });

        DynamicObject[] rules = BusinessDataServiceHelper.load("psd_autoschedule_rule", queryProp, new QFilter[]{orgF, enableF,effDateFilter});

        // key org value : rule
        Map<Long,DynamicObject> rulesMap = new HashMap<>(16);

        // A rule linked to several of the requested orgs is stored under each of them. If two
        // rules share an org, the one returned later replaces the earlier one.
        for (DynamicObject rule : rules) {
            DynamicObjectCollection orgEntryEntity = rule.getDynamicObjectCollection("orgentryentity");
            if (orgEntryEntity!=null && !orgEntryEntity.isEmpty()) {
                for (DynamicObject orgEntry : orgEntryEntity) {
                    DynamicObject org=orgEntry.getDynamicObject("org");
                    Long orgId=org.getLong("id");
                    if(orgIds.contains(orgId)){
                        rulesMap.put(orgId,rule);
                    }
                }
            }
        }

        //查询共享组织的规则
        DynamicObject[] rulesNoOrg = BusinessDataServiceHelper.load("psd_autoschedule_rule", queryProp, new QFilter[]{enableF, QFilter.isNull("orgentryentity.org.id"), effDateFilter});

        Map<Long,DynamicObject> result=new HashMap<>(16);
        
        // Collects the payment-rule ids from all rows, so they can be loaded in one batch instead
        // of one record per row.
        List<Object> ruleIds=new ArrayList<>(10);

        for (Long org : orgIds) {
            DynamicObject rule = rulesMap.get(org);
            if(rule!=null){
                DynamicObjectCollection entryEntities = rule.getDynamicObjectCollection("entryentity");
                entryEntities.stream().filter(Objects::nonNull).forEach(dy->{
                    DynamicObject amtRule = dy.getDynamicObject("rowchengtrule");
                    if (EmptyUtil.isNoEmpty(amtRule)) {
                        ruleIds.add(amtRule.getPkValue());
                    }
                });
            }
        }

        Map<Object,DynamicObject> ruleMap=new HashMap<>(16);
        // 批量加载付款规则，用于回填默认账户
        if (!ruleIds.isEmpty()){
            DynamicObject[] paymentRules = BusinessDataServiceHelper.load(ruleIds.toArray(), EntityMetadataCache.getDataEntityType("psd_payment_rule"));
            // Duplicate ids keep the first record, so one record object can be shared by rows in
            // different rules.
            ruleMap = Arrays.stream(paymentRules).collect(Collectors.toMap(k -> k.getPkValue(), v -> v, (v1, v2) -> v1));
        }


        for (Long org : orgIds) {
            DynamicObject rule = rulesMap.get(org);
            if(rule!=null){
                DynamicObjectCollection entryEntities = rule.getDynamicObjectCollection("entryentity");
                // Effectively final copy of ruleMap, so the lambda below can use it.
                Map<Object, DynamicObject> finalRuleMap = ruleMap;
                entryEntities.stream().filter(Objects::nonNull).forEach(dy->{
                    DynamicObject amtRule = dy.getDynamicObject("rowchengtrule");
                    DynamicObject defaultAcct = Optional.ofNullable(amtRule).map(o->o.getDynamicObject("defaultaccount")).orElseGet(()->null);
                    if (null != defaultAcct){
                        // The default account is still loaded once per row.
                        defaultAcct = BusinessDataServiceHelper.loadSingle(defaultAcct.getPkValue(), "psd_defaultaccount");
                        DynamicObject paymentRule = finalRuleMap.get(amtRule.getPkValue());
                        if(EmptyUtil.isNoEmpty(paymentRule)){
                            paymentRule.set("defaultaccount",defaultAcct);
                            // The row is changed only when its payment rule was found in the
                            // batch.
                            dy.set("rowchengtrule",paymentRule);
                        }
                    }
                });
                // Orgs with their own rule get it, with its rows enriched as above.
                result.put(org,rule);
            }else {
                if(EmptyUtil.isEmpty(rulesNoOrg)||rulesNoOrg.length == 0){
                    continue;
                }
                // Other orgs get the first rule linked to no org. Orgs with neither are left out
                // of the result.
                result.put(org,rulesNoOrg[0]);
            }
        }
        return result;
    }

    /**
     * 获取规则分录，一键排程时只取支持一键排程的分录
     * @param org 组织
     * @param rule 自动排程规则
     * @return 规则分录
     */
    private List<DynamicObject> getRuleEntry(DynamicObject org , DynamicObject rule){
        List<DynamicObject> ruleEntry = null;
        // The org is used only for its name in the error message.
        if (EmptyUtil.isEmpty(rule)) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s组织没有启用状态或启用时间内的自动排程规则。", "AutoScheHandler_1", "tmc-psd-business"),org.getString("name")));
        } else {
            if (rule != null && !EmptyUtil.isEmpty(rule)) {
                // In one-key mode only rows with onekeysche set pass. Otherwise every row is kept,
                // in its stored order.
                ruleEntry = rule.getDynamicObjectCollection("entryentity").stream().filter(o -> !oneKeySche || o.getBoolean("onekeysche")).collect(Collectors.toList());
                // Throws when no row passes the filter, so callers get either a non-empty list or
                // an exception.
                if(EmptyUtil.isEmpty(ruleEntry)){
                    throw new KDBizException(String.format(ResManager.loadKDString("%s组织没有启用状态或启用时间内的自动排程规则。","AutoScheHandler_1", "tmc-psd-business"),org.getString("name")));
                }else {
                    if(EmptyUtil.isEmpty(ruleEntry)){
                        throw new KDBizException(String.format(ResManager.loadKDString("%s组织没有启用状态或启用时间内的自动排程规则。", "AutoScheHandler_1", "tmc-psd-business"),org.getString("name")));
                    }
                }
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("%s组织没有启用状态或启用时间内的自动排程规则。", "AutoScheHandler_1", "tmc-psd-business"),org.getString("name")));
            }
        }
        return ruleEntry;
    }


    /**
     * 获取参与规则匹配的数据过滤器公式中的字段
     * @param ruleEntry 启用的规则集合
     * @return 字段名集合
     */
    private Set<String> getFilterProperties( List<DynamicObject> ruleEntry) {
        // Parses each row's filter the same way isMatchRule does, and gathers the variables its
        // formula uses.
        Set<String> filterProps = new HashSet<>();
        // A null row list gives an empty set, and then getScheduleBills reads only its fixed
        // fields.
        if(ruleEntry!=null){
            for (DynamicObject ruleRow : ruleEntry) {
                String filterStr = ruleRow.getString("e_datafilterdesc_real_TAG");
                // 解析数据过滤器中的公式变量
                if (EmptyUtil.isNoEmpty(filterStr)) {
                    CRCondition filterObj = SerializationUtils.fromJsonString(filterStr,CRCondition.class);
                    MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("psd_schedulebill");
                    String baseFilterStr = filterObj.buildFullFormula(mainEntityType); // 过滤方案公式
                    if (EmptyUtil.isNotEmpty(baseFilterStr)) {
                        String[] vars = FormulaEngine.extractVariables(baseFilterStr);
                        // Variables shared by several rows are kept once, since the result is a
                        // set.
                        filterProps.addAll(Arrays.asList(vars));
                    }
                }
            }
        }
        return filterProps;
    }

    /**
     * Returns the live map, not a copy, so it can be passed to another instance through
     * setDefaultRules.
     */
    public Map<Long,DynamicObject> getDefaultRules(){
        return this.defaultRules;
    }

    public void setDefaultRules(Map<Long,DynamicObject> defaultRules){
        // Replaces the map used by createAutoPayScheList. Null disables the stored-row lookup.
        this.defaultRules=defaultRules;
    }

}
