/*
 * Fills the default scheduling fields of pending payment schedule items from their payment rules,
 * then shares out a running total amount across those items. execute first settles the
 * organization's default cash and bank accounts, taken from the constructor parameter or queried.
 * It then loads, in one batch each, the rules the items reference and the data-config rows their
 * default entries point to. For each item it applies the rule's entries in order, calling a setter
 * chosen by the target bill field. The account and cross-border setters read acctBankType and
 * acctBankId from the item, so they depend on what earlier entries or the item itself already set.
 * scheduleType is shared by condition-formula building and by property-type lookup.
 */
package kd.tmc.psd.business.service.paysche.autosche.fund;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.bean.PayScheParam;
import kd.tmc.psd.business.service.paysche.autosche.IAutoPayScheExecutor;
import kd.tmc.psd.business.service.paysche.autosche.data.WaitScheData;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;
import kd.tmc.psd.business.service.paysche.helper.PaymentRuleHelper;
import kd.tmc.psd.common.enums.DefaultAccountTypeEnum;
import kd.tmc.psd.common.enums.DefaultProposalEnum;
import kd.tmc.psd.common.enums.SettleMentTypeEnum;
import kd.tmc.psd.common.untils.FormulaUtils;

/**
 * 排款规则-设置默认排程字段
 */
public class AutoPayScheFundExecutor implements IAutoPayScheExecutor{
    private static Log logger = LogFactory.getLog(AutoPayScheFundExecutor.class);
    /**
     * Formula variables ending in this suffix are cut back to the base field name before the plain
     * schedule bill is requested, so "payee.number" asks for "payee".
     */
    private static final String SUFFIX_NUMBER = ".number";

    /**
     * Company used to find default accounts when none were preset; scheduleType holds the
     * psd_schedulebill metadata used to build condition formulas and to resolve field types.
     */
    private Long orgId;
    private MainEntityType scheduleType;

    /**
     * Preset organization default accounts; when either is null, execute queries that one again on
     * every call.
     */
    DynamicObject defaultCashAccounts;
    DynamicObject defaultBankAccounts;


    public AutoPayScheFundExecutor(Long orgId){

        this.orgId = orgId;
        this.scheduleType = MetadataServiceHelper.getDataEntityType("psd_schedulebill");
    }


    /**
     * param must be non-null because its getters are called directly; either of its accounts may
     * be null and is then queried in execute.
     */
    public AutoPayScheFundExecutor(Long orgId, PayScheParam param) {

        this.orgId = orgId;
        this.scheduleType = MetadataServiceHelper.getDataEntityType("psd_schedulebill");
        this.defaultCashAccounts = param.getDefaultCashAccounts();
        this.defaultBankAccounts = param.getDefaultBankAccounts();

    }

    /**
     * A null totalAmt means no limit, and each item is scheduled for its full amount. Otherwise
     * each item gets the smaller of its amount and what remains. Example: total 100 with items of
     * 60 and 70 gives 60, then min(40, 70) = 40, leaving 0.
     */
    @Override
    public void execute(List<WaitScheData> waitScheDataList, BigDecimal totalAmt) {

        //--开始--预加载付款规则的默认账户信息和默认现金银行账户信息数据
        //获取付款规则的默认账户信息数据
        // 初始化组织下默认的【现金账户、银行账户】，在规则中--默认账户--取默认账户，就不用为每个规则都查一次账户了。
        DynamicObject orgDefaultCashAcct = null;
        // Prefer the preset account so the query runs only when no account was passed in.
        if(defaultCashAccounts != null){
            orgDefaultCashAcct = defaultCashAccounts;
        }else{
            orgDefaultCashAcct = getDefaultCashAccount(orgId);
        }

        DynamicObject orgDefaultBankAcct = null;
        if(defaultBankAccounts != null){
            orgDefaultBankAcct = defaultBankAccounts;
        }else{
            orgDefaultBankAcct = getDefaultBankAccount(orgId);
        }

        // Only these rule columns are loaded, and they are what the setters below read: the
        // default entries with their field, proposal, constant value and condition JSON.
        String fields = "id,selectsettletype,defaultsettletype,paymentchannel,selectpaymentacc,defaultaccount,defaultentry.erulefield,defaultentry.eproposal,defaultentry.evaldesc,defaultentry.evalcondition_tag,defaultentry.eval";
        // Items without a rule add no id, so an empty set skips both queries and leaves rules and
        // ruleFieldMap empty.
        Set<Long> ruleIds = waitScheDataList.stream().filter(o -> o.getScheRule() != null)
                .map(o -> o.getScheRule().getLong("id"))
                .collect(Collectors.toSet());
        Map<Long, DynamicObject> rules = new HashMap<>(16);
        DynamicObject[] ruleDynamic = null;
        if (!ruleIds.isEmpty()) {
            QFilter filter = new QFilter("id", "in", ruleIds);
            ruleDynamic = TmcDataServiceHelper.load("psd_payment_rule", fields, new QFilter[]{filter});
            // The merge function keeps the first object if an id repeats.
            rules = Arrays.stream(ruleDynamic).collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (o1, o2) -> o1));
        }
        // 获取付款规则的动态字段配置数据(key: 字段id，value: 具体的字段配置信息)
        List<Long> entryIds = new ArrayList<>(10);
        // Keyed by data-config id; each value gives schebillprop (the schedule bill field to fill)
        // and schecalcprop (the calc-model property that receives the value).
        Map<Long, DynamicObject> ruleFieldMap = new HashMap<>(16);
        if(ruleDynamic != null){
            for(DynamicObject rule : ruleDynamic){
                DynamicObjectCollection entrys = rule.getDynamicObjectCollection("defaultentry");
                for(DynamicObject fieldRule : entrys){
                    DynamicObject ruleField = fieldRule.getDynamicObject("erulefield");
                    // Ids from every entry of every rule are gathered, so one query loads all
                    // field configs; repeated ids just repeat in the in-filter.
                    Long entryId = (Long)ruleField.getPkValue();
                    entryIds.add(entryId);
                }
            }
            String selectProp = "schebillprop,schecalcprop";
            QFilter qFilter = new QFilter("id", "in", entryIds);
            DynamicObject[] ruleFields = TmcDataServiceHelper.load("psd_dataconfig", selectProp, new QFilter[]{qFilter});
            ruleFieldMap = Arrays.stream(ruleFields).collect(Collectors.toMap(k -> k.getLong("id"), v->v));
        }
        //--结束--预加载付款规则的默认账户信息和默认现金银行账户信息数据

        for (WaitScheData autoScheData : waitScheDataList) {
            // The loop breaks only once the remainder is below zero. A remainder of exactly zero
            // still lets the following items through, each scheduled for min(0, amount) = 0.
            if(totalAmt != null && totalAmt.compareTo(BigDecimal.ZERO) < 0){
                logger.info("排程处理-排款，totalAmt为空或<= 0");
                break;
            }
            PayScheCalcModel scheData = autoScheData.getPayScheData();
            DynamicObject scheRule = autoScheData.getScheRule();
            // Items without a rule skip default filling but still get a scheduled amount below.
            if (scheRule != null) {
                // 排款规则升级，判断是否有字段数据，兼容以前的数据，以前还没有这个字段
                if(EmptyUtil.isEmpty(scheRule.getDynamicObjectCollection("defaultentry"))){
                    // Both branches swap the item's rule for the preloaded copy, which carries the
                    // loaded entry columns, and pass it through upgradeDefaultRule. Only the
                    // logging differs.
                    scheRule = PaymentRuleHelper.upgradeDefaultRule(rules.get(scheRule.getLong("id")));
                    logger.info("升级默认字段规则[{}]", scheRule.getString("number"));
                }else{
                    scheRule = PaymentRuleHelper.upgradeDefaultRule(rules.get(scheRule.getLong("id")));
                }
                // The upgraded rule is stored back on the item so later steps see the same entries
                // used here.
                autoScheData.setScheRule(scheRule);
                DynamicObjectCollection entrys = scheRule.getDynamicObjectCollection("defaultentry");
                for (DynamicObject fieldRule : entrys) {
                    DynamicObject ruleField = fieldRule.getDynamicObject("erulefield");
                    // The entry's field reference is replaced by its preloaded data config;
                    // entries whose config was not loaded are skipped.
                    ruleField = ruleFieldMap.get(ruleField.getLong("id"));
                    if (EmptyUtil.isEmpty(ruleField)) {
                        continue;
                    }
                    String scheField = ruleField.getString("schebillprop");
                    // The proposal number picks how the value is obtained, such as constant,
                    // condition match, organization default or taken from the schedule.
                    String proposal = fieldRule.getDynamicObject("eproposal").getString("number");
                    if("settletype".equals(scheField)){
                        // Settle type runs first when it comes earlier in the entries, and it sets
                        // acctBankType, which the account and cross-border branches then read.
                        setSettleType(fieldRule, scheData);
                    }else if("paymentchannel".equals(scheField)){
                        setPaymentChannel(fieldRule, scheData);
                    }else if("acctbank".equals(scheField)){
                        setAccountBank(fieldRule, scheData, orgDefaultCashAcct, orgDefaultBankAcct);
                    }else if("crosstrantype".equals(scheField) && DefaultProposalEnum.DEF_TRADE.getValue().equals(proposal)){
                        // 跨境交易类型按默认推荐取值：取启用状态、国别和行别相匹配的默认类型
                        setCrossTransType(scheData);
                    }else{
                        // Any other field goes through the generic path, which writes into the
                        // calc property named by the data config.
                        setDefaultFieldRule(fieldRule, ruleField, scheData);
                    }
                }
            }
            //填充排程数据
            BigDecimal scheAmt = totalAmt == null ? autoScheData.getAmount() : totalAmt.min(autoScheData.getAmount());
            scheData.setScheAmt(scheAmt);
            //减少预算
            if(totalAmt != null){
                totalAmt = totalAmt.subtract(scheAmt);
            }
        }
    }


    /**
     * 设置结算方式
     * @param fieldRule
     * @param scheData
     */
    private void setSettleType(DynamicObject fieldRule, PayScheCalcModel scheData) {

        // Only condition and constant proposals produce a value; any other proposal leaves the
        // settle type and account type unchanged.
        String proposal = fieldRule.getDynamicObject("eproposal").getString("number");
        String proposalVal = null;
        if(DefaultProposalEnum.CONDITION.getValue().equals(proposal)){
            proposalVal = getConditionProposalVal(fieldRule, scheData);
        }else if(DefaultProposalEnum.CONST.getValue().equals(proposal)){
            proposalVal = fieldRule.getString("eval");
        }
        if(EmptyUtil.isNotBlank(proposalVal)){
            // The value is a settlement type primary key held as text; text that is not numeric
            // throws NumberFormatException here.
            Long settleTypePK = Long.parseLong(proposalVal);
            DynamicObject settlementtype = BusinessDataServiceHelper.loadSingleFromCache(settleTypePK,
                    "bd_settlementtype", "settlementtype");
            // A settlementtype of "0" is treated as cash and routes account selection to
            // cas_accountcash; any other value routes it to bd_accountbanks.
            boolean isCash = SettleMentTypeEnum.CASH.getValue().equals(settlementtype.getString("settlementtype"));
            String acctBankType = isCash ? "cas_accountcash" : "bd_accountbanks";
            scheData.setAcctBankType(acctBankType);
            scheData.setSettleTypeId(settleTypePK);
        }
    }

    /**
     * 设置付款通道
     * @param fieldRule
     * @param scheData
     */
    private void setPaymentChannel(DynamicObject fieldRule, PayScheCalcModel scheData) {

        String proposal = fieldRule.getDynamicObject("eproposal").getString("number");
        // The schedule proposal copies the channel the application asked for; every other proposal
        // writes the constant eval, which may be null.
        if(DefaultProposalEnum.SCHEDULE.getValue().equals(proposal)){
            scheData.setPayChannel(scheData.getApplyPayChannel());
        }else{
            scheData.setPayChannel(fieldRule.getString("eval"));
        }
    }

    /**
     * 设置默认账户
     * @param fieldRule
     * @param scheData
     * @param orgDefaultCashAcct
     * @param orgDefaultBankAcct
     */
    private void setAccountBank(DynamicObject fieldRule, PayScheCalcModel scheData,
                                DynamicObject orgDefaultCashAcct, DynamicObject orgDefaultBankAcct) {

        // Three modes matter here. The organization-default proposal uses the preloaded accounts.
        // The condition proposal resolves a psd_defaultaccount record. The schedule proposal
        // leaves the account untouched.
        String selPaymentAcc = fieldRule.getDynamicObject("eproposal").getString("number");
        // 获取付款默认账户中的默认账户信息和默认现金、银行账户数据
        DynamicObject defaultAccountObj = null;
        DynamicObject targetMappingInfo =null;
        if(DefaultProposalEnum.CONDITION.getValue().equals(selPaymentAcc)){
            logger.info("排程处理-排款-排款规则中的账户为重定义取值");
            String condDefAcct = getConditionProposalVal(fieldRule, scheData);
            if(EmptyUtil.isNotBlank(condDefAcct)){
                logger.info(String.format("排程处理-排款-排款规则的默认账户不为空，默认账户设置id：{%s}", condDefAcct));
                // The condition value is the id of a psd_defaultaccount record.
                // PayScheHelper.getDefaultAccount then picks the mapping row that fits this
                // schedule item.
                defaultAccountObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(condDefAcct), "psd_defaultaccount");
                //获取默认账户
                targetMappingInfo = PayScheHelper.getDefaultAccount(defaultAccountObj, scheData);
            }

        }
        // 取组织默认账户时使用组织默认的现金、银行账户；按条件取值时使用匹配到的默认账户
        DynamicObject defaultCashAcc = null;
        DynamicObject defaultBankAcc = null;
        if(DefaultProposalEnum.DEF_ACCT.getValue().equals(selPaymentAcc)){
            defaultCashAcc = orgDefaultCashAcct;
            defaultBankAcc = orgDefaultBankAcct;
        }else if(DefaultProposalEnum.CONDITION.getValue().equals(selPaymentAcc)){
            // targetMappingInfo is only set after defaultAccountObj was loaded, so
            // defaultAccountObj is non-null inside this branch.
            if (targetMappingInfo != null) {
                // 默认账户类型为现金时取现金账户，否则取银行账户
                if (defaultAccountObj.get("accounttype").equals(DefaultAccountTypeEnum.CASH.getValue())) {
                    defaultCashAcc = targetMappingInfo.getDynamicObject("account");
                } else {
                    defaultBankAcc = targetMappingInfo.getDynamicObject("account");
                }
            }
        }

        // The account kind follows acctBankType as it stands now, usually set by a settle-type
        // entry applied earlier.
        boolean isCash = "cas_accountcash".equals(scheData.getAcctBankType());
        Long acctBankId = null;
        if(!DefaultProposalEnum.SCHEDEAL.getValue().equals(selPaymentAcc)){
            // 现金结算取默认现金账户，否则取默认银行账户
            if(isCash && null != defaultCashAcc){
                Object defaultCashAccId = defaultCashAcc.getPkValue();
                if(null != defaultCashAccId){
                    acctBankId = (Long)defaultCashAcc.getPkValue();
                }
            }else if(!isCash && null != defaultBankAcc){
                if(null != defaultBankAcc.getPkValue()){
                    acctBankId = (Long)defaultBankAcc.getPkValue();
                }
            }
            // A missing account never clears an existing one; the previous acctBankId is kept.
            if(acctBankId != null){
                scheData.setAcctBankId(acctBankId);
            }

        }
    }

    /**
     * Returns the first cash account of the organization flagged as default payer, loading only
     * its id; the result is null when none match.
     */
    private DynamicObject getDefaultCashAccount(long orgId){
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("org", "=", orgId));
        qFilters.add(new QFilter("isdefaultpayer", "=", Boolean.TRUE));
        return BusinessDataServiceHelper.loadSingle("cas_accountcash", "id", qFilters.toArray(new QFilter[0]));
    }

    /**
     * Matches bank accounts by company rather than org and also requires the normal account
     * status; the result is null when none match.
     */
    private DynamicObject getDefaultBankAccount(long orgId){
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("company", "=", orgId));
        qFilters.add(new QFilter("isdefaultpay", "=", true));
        qFilters.add(new QFilter("acctstatus", "=", "normal"));

        return BusinessDataServiceHelper.loadSingle("bd_accountbanks", "id", qFilters.toArray(new QFilter[0]));
    }
    /**
     * 设置跨境交易类型
     * @param scheData
     */
    private void setCrossTransType(PayScheCalcModel scheData) {

        // 如果账户不是银行，不处理跨境交易类型
        if(!"bd_accountbanks".equals(scheData.getAcctBankType())){
            logger.info("付款现金账户没有开户行");
            return;
        }

        // 如果付款账户为空，不处理跨境交易类型
        if(EmptyUtil.isEmpty(scheData.getAcctBankId())){
            logger.info("付款账户为空");
            return;
        }
        // 获取开户行
        DynamicObject acctBank = TmcDataServiceHelper.loadSingleFromCache(scheData.getAcctBankId()
                ,"bd_accountbanks", "bank");
        if(EmptyUtil.isNoEmpty(acctBank)){
            // 获取开户行的行别，国别
            String selectProp = "bank_cate,country";
            // The account's bank is looked up as a financial institution to read its bank category
            // and country, and both must be present.
            DynamicObject finOrg = TmcDataServiceHelper.loadSingleFromCache(acctBank.getDynamicObject("bank").getLong("id"),
                    "bd_finorginfo", selectProp);
            boolean isFund = EmptyUtil.isNoEmpty(finOrg) && EmptyUtil.isNoEmpty(finOrg.getDynamicObject("bank_cate")) &&
                    EmptyUtil.isNoEmpty(finOrg.getDynamicObject("country"));
            if(isFund){
                // Looks for an enabled record flagged as default for the same bank category and
                // country; when none is found the item's cross-border type stays unchanged.
                QFilter[] filters = new QFilter[]{new QFilter("bankcate","=",finOrg.getDynamicObject("bank_cate").getPkValue()),
                        new QFilter("bdcountry","=",finOrg.getDynamicObject("country").getPkValue()),
                        new QFilter("isdefault", "=", "1"),
                        new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())};
                DynamicObject crossTranType = TmcDataServiceHelper.loadSingleFromCache("bei_crosstrantype", "id", filters);
                if(EmptyUtil.isNoEmpty(crossTranType)){
                    scheData.setCrossTranType(crossTranType.getLong("id"));
                }
            }
        }
    }

    /**
     * 设置默认字段
     * @param fieldRule
     * @param ruleField
     * @param scheData
     */
    private void setDefaultFieldRule(DynamicObject fieldRule, DynamicObject ruleField, PayScheCalcModel scheData) {

        String proposal = fieldRule.getDynamicObject("eproposal").getString("number");
        String val = null;
        // Mirrors setSettleType: only condition and constant proposals yield a value, and a blank
        // value writes nothing.
        if(DefaultProposalEnum.CONDITION.getValue().equals(proposal)){
            val = getConditionProposalVal(fieldRule, scheData);
        }else if(DefaultProposalEnum.CONST.getValue().equals(proposal)){
            val = fieldRule.getString("eval");
        }
        if(EmptyUtil.isNotBlank(val)){
            setPayPropVal(ruleField, scheData, val);
        }
    }

    /**
     * 获取条件建议值
     * @param fieldRule
     * @param scheData
     * @return
     */
    private String getConditionProposalVal(DynamicObject fieldRule, PayScheCalcModel scheData){

        // The tag holds serialized rows of the psd_paymentcondval entry, each with its own
        // condition_tag and val.
        String conditionJson = fieldRule.getString("evalcondition_tag");
        if(EmptyUtil.isBlank(conditionJson)){
            return null;
        }
        EntryProp property = (EntryProp)MetadataServiceHelper.getDataEntityType("psd_paymentcondval")
                .getProperty("entryentity");
        List<DynamicObject> dataList = Arrays.stream(DynamicObjectSerializeUtil.deserialize(conditionJson,
                        property.getDynamicCollectionItemPropertyType()))
                .map(t -> (DynamicObject) t)
                .collect(Collectors.toList());
        // Gathers every variable used by any row's condition, so the item's bill is built once
        // with all the fields the conditions need.
        Set<String> fieldSet = dataList.stream().map(t -> t.getString("condition_tag"))
                .filter(StringUtils::isNotBlank)
                .map(t -> SerializationUtils.fromJsonString(t, CRCondition.class))
                .map(t -> t.buildFullFormula(scheduleType))
                .filter(StringUtils::isNotBlank)
                .flatMap(t -> Arrays.stream(FormulaEngine.extractVariables(t)))
                .map(t -> t.endsWith(SUFFIX_NUMBER) ? t.substring(0, t.length() - SUFFIX_NUMBER.length()) : t)
                .collect(Collectors.toSet());
        DynamicObject scheCalBill = scheData.getPlainScheCalBill(fieldSet);
        // Rows are tried in stored order, and the first row with no condition or a matching
        // condition wins. So a row without a condition placed first shadows all rows after it.
        for (DynamicObject condRow : dataList) {
            String fitJson = condRow.getString("condition_tag");
            // 没有定义条件或条件匹配时，直接采用该值
            if (org.apache.commons.lang3.StringUtils.isBlank(fitJson) || FormulaUtils.isMatch("psd_schedulebill", fitJson, scheCalBill)) {
                logger.info("按条件匹配单据【{}】到规则【{}】", scheData.getScheNumber(), condRow.get("id"));
                return condRow.getString("val");
            }
        }
        // Null when no row matches, which the callers treat as "leave the field unchanged".
        return null;
    }

    /**
     * 设置排程计算属性值
     * @param ruleField
     * @param scheData
     */
    private void setPayPropVal(DynamicObject ruleField, PayScheCalcModel scheData, String val){

        String calcField = ruleField.getString("schecalcprop");
        String scheField = ruleField.getString("schebillprop");
        if(EmptyUtil.isNotBlank(val)){
            // The target field's declared type on the schedule bill decides how the text value is
            // converted.
            DynamicProperty property = scheduleType.getProperty(scheField);
            Class<?> propType = property.getPropertyType();
            if(String.class.isAssignableFrom(propType)){
                // String fields receive the text unchanged.
                scheData.setCalcPropVal(calcField, val);
            }else if(property instanceof BasedataProp){
                Object newValId = val;
                try{
                    Class<?> pkClass = MetadataServiceHelper.getDataEntityType(((BasedataProp)property)
                            .getBaseEntityId()).getPrimaryKey().getPropertyType();
                    // Only a primitive long key type converts the text to Long; otherwise the
                    // value stays a string.
                    if(long.class.isAssignableFrom(pkClass)){
                        newValId = Long.parseLong(val);
                    }
                }catch (Exception e){
                    // A failed metadata lookup or parse is logged and the raw text is still
                    // written below.
                    logger.error("查找新值失败：", e);
                }
                // Fields that are neither strings nor base data are never written.
                scheData.setCalcPropVal(calcField, newValId);
            }
        }
    }
}
