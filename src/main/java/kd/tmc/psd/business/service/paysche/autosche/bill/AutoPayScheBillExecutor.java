/*
 * Matches available draft bills to payment schedule plans during automatic payment scheduling,
 * drawing from four candidate pools: bank and business bills for rule-based selection, and bank
 * and business pay bills for payee-based selection. execute clears each plan's previous picks and
 * releases their locks, then removes bills still locked from the pools. It then either hands the
 * work to a configured IPayScheBill class or runs the standard rule-based selection. Selected
 * bills are removed from the shared pools so later plans cannot reuse them. An optional running
 * cap, totalAmt, is reduced by every selection, and all selected ids are locked under the page id
 * at the end.
 */
package kd.tmc.psd.business.service.paysche.autosche.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.tmc.psd.extpoint.IPayScheduleSelectBill;
import kd.sdk.tmc.psd.extpoint.param.PayScheduleInfo;
import kd.sdk.tmc.psd.extpoint.param.PaySchedulePropVal;
import kd.sdk.tmc.psd.extpoint.param.SelectBillParam;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.bean.PayScheParam;
import kd.tmc.psd.business.service.paysche.IDraftBillProvider;
import kd.tmc.psd.business.service.paysche.autosche.IAutoPayScheExecutor;
import kd.tmc.psd.business.service.paysche.autosche.data.DraftBillCoreData;
import kd.tmc.psd.business.service.paysche.autosche.data.WaitScheData;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;
import kd.tmc.psd.common.enums.BillRuleBalanceEnum;
import kd.tmc.psd.common.enums.BillRulePrimeEnum;
import kd.tmc.psd.common.enums.DefaultAccountTypeEnum;
import kd.tmc.psd.common.enums.DraftAccountTypeEnum;
import kd.tmc.psd.common.enums.DraftPayTypeEnum;
import kd.tmc.psd.common.enums.SelectSettleTypeEnum;
import kd.tmc.psd.common.enums.SettleMentTypeEnum;
import kd.tmc.psd.common.untils.StringUtils;

/**
 * @Description: 自动付款排程匹配票据执行器
 */
public class AutoPayScheBillExecutor implements IAutoPayScheExecutor {

    private static Log logger = LogFactory.getLog(AutoPayScheBillExecutor.class);

    /**
     * 已选票据的id set
     */
    private Set<Long> selectedBillIdSet;
    /**
     * 可用银行票据数据
     */
    private Set<DraftBillCoreData> bankBills;

    /**
     * 可用银付票据数据
     */
    private Set<DraftBillCoreData> bankPayBills;

    /**
     * 可用商票数据
     */
    private Set<DraftBillCoreData> bizBills;

    /**
     * 可用商付票据数据
     */
    private Set<DraftBillCoreData> bizPayBills;
    /**
     * 票据锁定映射对象
     */
    private DraftBillLockCache billLockCache;

    /**
     * 可选票据剩余金额，为空时不限制
     */
    private BigDecimal totalAmt;

    /**
     * 当前排程id集合
     */
    private Set<Long> curScheIdSet;

    /**
     * 已匹配到关联票据的结算方式id
     */
    private Set<Long> selectLinkSettypementIds;
    /**
     * 组织 ID
     */
    private Long orgId;
    /**
     * 是否一键排程
     */
    private boolean oneKeySche = false;

    private static final String BASE_DATA_ID = "fbasedataid.id";
    private static final String BASE_DATA_NAME = "fbasedataid.name";

    /**
     * Loads the four candidate pools for the organization from the DraftBillProvider singleton and
     * ties lock bookkeeping to the page id. execute and the selection methods remove bills from
     * these sets in place, so each selection on this instance shrinks what later calls can pick.
     */
    public AutoPayScheBillExecutor(Long orgId, String pageId, boolean oneKeySche) {
        IDraftBillProvider billProvider = DraftBillProvider.getInstance();
        this.selectedBillIdSet = new HashSet<>();
        this.selectLinkSettypementIds = new HashSet<>();
        this.bankBills = billProvider.getAllBankBills(orgId);
        this.bankPayBills = billProvider.getAllBankPayBills(orgId);
        this.bizBills = billProvider.getAllBizBills(orgId);
        this.bizPayBills = billProvider.getAllBizPayBills(orgId);
        this.billLockCache = new DraftBillLockCache(pageId);
        this.orgId = orgId;
        this.oneKeySche = oneKeySche;
    }

    /**
     * Same setup as the other constructor, but the pools come from PayScheParam instead of being
     * loaded. Later removals act on whatever sets these getters return.
     */
    public AutoPayScheBillExecutor(PayScheParam param) {
        this.selectedBillIdSet = new HashSet<>();
        this.selectLinkSettypementIds = new HashSet<>();
        this.bankBills = param.getBankBills();
        this.bankPayBills = param.getBankPayBills();
        this.bizBills = param.getBizBills();
        this.bizPayBills = param.getBizPayBills();
        this.billLockCache = new DraftBillLockCache(param.getPageId());
        this.orgId = param.getOrgId();
        this.oneKeySche = param.isOneKeySche();
    }

    /**
     * Runs one selection pass over the given plans. A null totalAmt means no overall cap;
     * otherwise the value is treated as a budget that each plan's selection draws down.
     */
    @Override
    public void execute(List<WaitScheData> waitScheDataList, BigDecimal totalAmt) {
        // Kept on the instance because subtractAmt, canContinueSelectBill and getCanSelectAmt all
        // read it; each of them skips the cap logic when it is null.
        this.totalAmt = totalAmt;
        // Ids of every plan in this pass. The filters still accept a bill that is locked when its
        // lock source is one of these plans.
        this.curScheIdSet = waitScheDataList.stream()
                .map(o -> o.getPayScheData().getScheId()).collect(Collectors.toSet());
        Set<Long> prevSelectedBillIdSet = new HashSet<>();
        for (WaitScheData waitScheData : waitScheDataList) {
            // Must run before selection, because selection reads the settlement type, pay method,
            // bank limits and draft account that this step copies from the rule onto the plan.
            fillBillRuleData(waitScheData);
            // 获取上次选出的票据
            List<Long> selectedIdList = waitScheData.getPayScheData().getDraftBillIds();
            // Previous picks are gathered for release and cleared on the plan. A plan that finds
            // nothing this time therefore ends with no draft bills rather than its old ones.
            if (!CollectionUtils.isEmpty(selectedIdList)) {
                // 添加进已选票据id集合
                prevSelectedBillIdSet.addAll(selectedIdList);
                // 清空上次选票结果
                waitScheData.getPayScheData().setDraftBillIds(null);
            }
        }
        // 释放上次选票锁定的票据
        billLockCache.release(prevSelectedBillIdSet);
        // Any id still locked after the release above belongs outside this pass's earlier picks.
        // The ids are wrapped in DraftBillCoreData so that removeAll can compare them with the
        // pool elements.
        Set<DraftBillCoreData> lockedBillSet = billLockCache.getLockedBillIdSet().stream()
                .map(DraftBillCoreData::new).collect(Collectors.toSet());
        // 从全部票据集合中删除锁定中票据
        bankBills.removeAll(lockedBillSet);
        bizBills.removeAll(lockedBillSet);
        bankPayBills.removeAll(lockedBillSet);
        bizPayBills.removeAll(lockedBillSet);
        // The "secdev" parameter chooses between the custom selection class and the standard
        // rule-based selection below.
        if (isExtendDevelop()) {
            logger.info("组织 {} 的【是否二开选票】开关为【开启】，当前执行二开扩展选票逻辑。", orgId);
            IPayScheBill paySelectBill = this.getSecDevImplClass();
            // The custom class receives bizPayBills, bankBills and bizBills together with the cap,
            // and returns the ids to lock. The loop below reads each plan's draft bill amount, so
            // whatever amounts the class writes are what get deducted from the cap.
            Set<Long> draftBillIds = paySelectBill.selectBill(waitScheDataList, bizPayBills, bankBills, bizBills, totalAmt);
            // 从剩余金额中减去各计划的选票金额
            waitScheDataList.forEach(w -> {
                this.subtractAmt(w.getPayScheData().getDraftBillAmt());
            });
            // 锁定选票得到的票据
            selectedBillIdSet.addAll(draftBillIds);
            // Locks the accumulated id set. In this branch that set holds only what the custom
            // class returned.
            billLockCache.lock(selectedBillIdSet);
        } else {
            logger.info("组织 {} 的【是否二开选票】开关为【关闭】，当前执行标准选票逻辑。", orgId);
            // 在当前票据集合中进行选票并剔除已经选出的票据
            this.selectBill(waitScheDataList);
        }
        // The reduce nests braces as it folds. For ids 1, 2, 3 it gives "{1}2" and then "{{1}2}3";
        // with no ids it logs an empty string.
        logger.info("锁票ID："+ this.selectedBillIdSet.stream().map(o -> o.toString()).reduce((a, b) -> "{" + a + "}" + b).orElse(""));
    }

    /**
     * 获取是否二开选票
     * 二开扩展选票逻辑：规则选票逻辑不执行，改为执行扩展选票逻辑
     *
     * @return true-二开扩展选票逻辑
     */
    private boolean isExtendDevelop() {
        // Reads the "secdev" parameter of the "psd" app for this organization and unboxes it to a
        // boolean.
        String appId = AppMetadataCache.getAppInfo("psd").getId();
        return (Boolean) TmcParameterHelper.getAppParameter(appId, orgId, "secdev");
    }

    /**
     * 获取二开选票实现类
     */
    private IPayScheBill getSecDevImplClass() {
        // The class name comes from the "implclass" parameter of the same app and organization. A
        // blank value stops the pass with a business exception.
        String appId = AppMetadataCache.getAppInfo("psd").getId();
        String implClassStr = (String) TmcParameterHelper.getAppParameter(appId, orgId, "implclass");
        if (StringUtils.isEmpty(implClassStr)) {
            throw new KDBizException(ResManager.loadKDString("二开选票实现类不能为空，请到付款排程系统参数中配置。", "AutoPayScheBillExecutor_4", "tmc-psd-business", new Object[0]));
        }
        // The named class must have a public no-argument constructor and must implement
        // IPayScheBill. A missing class, a failing constructor or a failed cast is logged and
        // rethrown as one business exception.
        try {
            Class<?> aClass = Class.forName(implClassStr);
            return (IPayScheBill) aClass.getConstructor().newInstance();
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(ResManager.loadKDString("检查二开选票实现全类名是否正确，获取二开选票实现类异常。", "AutoPayScheBillExecutor_5", "tmc-psd-business", new Object[0]));
        }
    }

    /**
     * 填充可能有更改的票据规则字段数据
     *
     * @param waitScheData
     */
    private void fillBillRuleData(WaitScheData waitScheData) {
        // Overwrites plan fields only where the rule supplies its own value. Where the rule defers
        // to the plan (the DRAFTPAYPLAN pay type, or the "paymentplan" channel), the plan keeps
        // what it already had.
        PayScheCalcModel scheData = waitScheData.getPayScheData();
        DynamicObject billRule = waitScheData.getScheRule();
        String selType = billRule.getString("selectsettletype");
        // 指定结算方式
        if (SelectSettleTypeEnum.REDEFINESETTLE.getValue().equals(selType)) {
            DynamicObject settlementType = billRule.getDynamicObject("defaultsettletype");
            if (settlementType != null) {
                scheData.setDraftSettleTypeId((Long) settlementType.getPkValue());
            }
        }
        // 取规则里的
        String draftPayMethod = billRule.getString("billpaytype");
        if (!DraftPayTypeEnum.DRAFTPAYPLAN.getValue().equals(draftPayMethod)) {
            scheData.setDraftPayMethod(draftPayMethod);
        }
        String paymentChannel = billRule.getString("paymentchannel");
        if (!"paymentplan".equals(paymentChannel)) {
            scheData.setDraftpaychannel(paymentChannel);
        }
        // 取规则里的
        List<Long> bankIdList = billRule.getDynamicObjectCollection("selectbank").stream()
                .map(o -> (Long) o.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
        // Banks listed on the rule replace the plan's limit. With none listed, the plan keeps its
        // own list, and a missing or empty one becomes an empty list so later readers get a list
        // and not nothing.
        if (EmptyUtil.isNoEmpty(bankIdList)) {
            scheData.setLimitbankIds(bankIdList);
        } else if (EmptyUtil.isEmpty(scheData.getLimitbankIdsNoError())) {
            // 未限定银行时置为空集合
            scheData.setLimitbankIds(new ArrayList<>(0));
        }
        // 出票账户和账号类型
        String draftAccountType = billRule.getString("draftaccounttype");
        // REDEFINE takes the rule's default account. Only a bank-type account is resolved, through
        // PayScheHelper's mapping, to a bank account id. If any link in that chain is missing, the
        // plan's draft account stays as it was. PAYMENT reuses the plan's apply account.
        if (DraftAccountTypeEnum.REDEFINE.getValue().equals(draftAccountType)) {
            // 取规则里的默认资金账户
            DynamicObject defaultAccount = billRule.getDynamicObject("defaultaccount");
            if (EmptyUtil.isNoEmpty(defaultAccount)) {
                // Reloads the full psd_defaultaccount record by primary key so that its
                // accounttype can be read.
                defaultAccount = BusinessDataServiceHelper.loadSingleFromCache(defaultAccount.getPkValue(), "psd_defaultaccount");
                if (DefaultAccountTypeEnum.BANK.getValue().equals(defaultAccount.get("accounttype"))) {
                    DynamicObject targetMappingInfo = PayScheHelper.getDefaultAccount(defaultAccount, scheData);
                    if (EmptyUtil.isNoEmpty(targetMappingInfo)) {
                        DynamicObject acctBank = targetMappingInfo.getDynamicObject("account");
                        if (EmptyUtil.isNoEmpty(acctBank)) {
                            scheData.setDraftAcctBankId((Long) acctBank.getPkValue());
                        }
                    }
                }
            }
        } else if (DraftAccountTypeEnum.PAYMENT.getValue().equals(draftAccountType)) {
            // 取付款支付账号（申请账号id）
            scheData.setDraftAcctBankId(scheData.getApplyAcct());
        }
    }

    /**
     * 选票
     *
     * @param waitSelectBillList 待选票的计划
     */
    private void selectBill(List<WaitScheData> waitSelectBillList) {
        // 结算方式数据缓存
        Long[] draftSettleTypeIdArr = waitSelectBillList.stream()
                .map(o -> o.getPayScheData().getDraftSettleTypeId()).distinct().toArray(Long[]::new);
        // One batch load for the distinct settlement type ids of all plans. The map turns an id
        // into its settlementtype code, which decides between the bank pool and the business pool.
        DynamicObject[] settlementTypeArr = TmcDataServiceHelper.load(draftSettleTypeIdArr, EntityMetadataCache.getDataEntityType("bd_settlementtype"));
        Map<Long, String> settlementTypeMap = Arrays.stream(settlementTypeArr).collect(Collectors
                .toMap(o -> (Long) o.getPkValue(), o -> o.getString("settlementtype")));
        // 银行数据缓存
        Object[] bankIdArr = waitSelectBillList.stream().map(WaitScheData::getPayScheData)
                .flatMap(ps -> ps.getLimitbankIdsNoError().stream()).distinct().toArray();
        // Loads the distinct limit banks of all plans in one call and maps each id to its
        // type_code. Those codes are later matched as prefixes of the bills' bank codes.
        DynamicObject[] bankArr = TmcDataServiceHelper.load(bankIdArr, EntityMetadataCache.getDataEntityType("bd_bankcgsetting"));
        Map<Long, String> bankCodeMap = Arrays.stream(bankArr).collect(Collectors
                .toMap(o -> (Long) o.getPkValue(), o -> o.getString("type_code")));

        // 规则数据缓存
        Set<Object> ticketRuleIds = new HashSet<>(16);
        Set<Object> payRuleIds = new HashSet<>(16);

        // Collects the distinct follow-up ticket and pay rule ids so that each rule loads once.
        // Plans with no rule are skipped here.
        for (WaitScheData waitScheData : waitSelectBillList) {
            DynamicObject rule = waitScheData.getScheRule();
            if (rule == null) continue;
            // 汇票自动排程，资金排程规则缓存
            DynamicObject ticketRule = rule.getDynamicObject("scheticketrule");
            if (ticketRule != null) {
                ticketRuleIds.add(ticketRule.getPkValue());
            }
            DynamicObject payRule = rule.getDynamicObject("schepayrule");
            if (payRule != null) {
                payRuleIds.add(payRule.getPkValue());
            }
        }

        // 汇票自动排程，资金排程规则缓存
        Map<Object, DynamicObject> ticketRulesMap = new HashMap<>(16);
        // If duplicate keys appear, the merge keeps the first entry. When no plan references a
        // rule of a kind, that map stays empty.
        if (!ticketRuleIds.isEmpty()) {
            DynamicObject[] ticketRules = TmcDataServiceHelper.load(ticketRuleIds.toArray(), EntityMetadataCache.getDataEntityType("psd_queueticket_rule"));
            ticketRulesMap = Arrays.stream(ticketRules).collect(Collectors.toMap(k -> k.getPkValue(), v -> v, (o1, o2) -> o1));
        }
        Map<Object, DynamicObject> payRulesMap = new HashMap<>(16);
        if (!payRuleIds.isEmpty()) {
            DynamicObject[] payRules = TmcDataServiceHelper.load(payRuleIds.toArray(), EntityMetadataCache.getDataEntityType("psd_payment_rule"));
            payRulesMap = Arrays.stream(payRules).collect(Collectors.toMap(k -> k.getPkValue(), v -> v, (o1, o2) -> o1));
        }

        // Plans are served in list order. Once the cap reaches zero or below, the loop stops, and
        // the remaining plans keep the empty selection set in execute.
        for (WaitScheData waitScheData : waitSelectBillList) {
            if (!canContinueSelectBill()) break;
            String draftPayMethod = waitScheData.getPayScheData().getDraftPayMethod();
            // DRAFTBOOK plans get rule-based selection and DRAFTPAY plans get payee-based
            // selection. Any other pay method gets no bills.
            if (DraftPayTypeEnum.DRAFTBOOK.getValue().equals(draftPayMethod)) {
                // 按规则选票
                // 通过银行id映射bankCode并去重
                List<Long> limitBankIds = waitScheData.getPayScheData().getLimitbankIdsNoError();
                List<String> bankCodeList = new ArrayList<>();
                // Bank ids with no cached type_code are dropped. An empty code list places no bank
                // restriction on the filter.
                if (limitBankIds != null) {
                    // 过滤可能未维护的bank，以银行id查询bankCode缓存map
                    bankCodeList.addAll(limitBankIds.stream().map(bankCodeMap::get).filter(Objects::nonNull)
                            .distinct().collect(Collectors.toList()));
                }
                // If the plan's settlement type is unknown, the lookup gives null. Neither BANK
                // nor BUSINESS then matches, so nothing is picked for that plan.
                selectBill(waitScheData, settlementTypeMap.get(waitScheData.getPayScheData().getDraftSettleTypeId()),
                        bankCodeList, ticketRulesMap, payRulesMap);
            } else if (DraftPayTypeEnum.DRAFTPAY.getValue().equals(draftPayMethod)) {
                // 开票付款，按收款人选票
                selectPayBill(waitScheData, settlementTypeMap.get(waitScheData.getPayScheData().getDraftSettleTypeId()));
            }
        }
        // 锁定票据
        billLockCache.lock(selectedBillIdSet);
    }

    /**
     * 选票实现逻辑
     *
     * @param waitScheData     待排程数据
     * @param bankCodeList     银行类别
     * @param ticketRulesMap   待选票规则
     * @param payRulesMap      待选票派生资金规则
     * @param settlementType   结算方式
     */
    private void selectBill(WaitScheData waitScheData, String settlementType, List<String> bankCodeList
            , Map<Object, DynamicObject> ticketRulesMap, Map<Object, DynamicObject> payRulesMap) {
        // Filters the pool that fits the settlement type, lets the extension point and the link
        // preferences narrow the candidates, sorts them by the prime rule and picks greedily. It
        // then records the picks and routes any shortfall according to the balance rule.
        PayScheCalcModel payScheCalcModel = waitScheData.getPayScheData();
        // The target is the plan amount capped by what is left of totalAmt; for example, a plan of
        // 1000 with 600 left selects against 600.
        BigDecimal amt = getCanSelectAmt(waitScheData.getAmount());
        DynamicObject rule = waitScheData.getScheRule();
        String primeRule = rule.getString("primerule");
        String balanceRule = rule.getString("balancerule");
        BigDecimal limitAmountFloor = rule.getBigDecimal("limitamountfloor");
        BigDecimal limitAmount = rule.getBigDecimal("limitamount");
        String beginDateStr = rule.getString("bookbegin");
        boolean haveBegin = StringUtils.isNotEmpty(beginDateStr);
        // bookbegin and bookend are parsed as integers and passed to DateUtils.getNextMonth
        // relative to now, then truncated to the day. An empty value disables that bound. A
        // non-numeric value throws NumberFormatException.
        Date beginDate = DateUtils.truncateDate(DateUtils.getNextMonth(new Date(), haveBegin ? Integer.parseInt(beginDateStr) : 0));
        String endDateStr = rule.getString("bookend");
        boolean haveEnd = StringUtils.isNotEmpty(endDateStr);
        Date endDate = DateUtils.truncateDate(DateUtils.getNextMonth(new Date(), haveEnd ? Integer.parseInt(endDateStr) : 0));
        DynamicObject settleType = rule.getDynamicObject("defaultsettletype");
        // When the rule names a default settlement type, a bill must list that id among its linked
        // settlement types to pass the filter.
        Long settleTypeId = settleType != null && EmptyUtil.isNoEmpty(settleType) ? settleType.getLong("id") : null;

        Set<DraftBillCoreData> billDataSet;
        if (SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
            // 银行汇票规则选票
            billDataSet = bankBills.stream().filter(o -> {
                // A null or zero ceiling or floor means no limit. Otherwise the ceiling is
                // inclusive and the floor is exclusive: with floor 100 and ceiling 500, a bill of
                // 100 is rejected and a bill of 500 is accepted.
                boolean limitMatch = limitAmount == null || BigDecimal.ZERO.compareTo(limitAmount) == 0
                        || o.getAvaliableAmount().compareTo(limitAmount) <= 0;
                boolean limitMatchFloor = limitAmountFloor == null || BigDecimal.ZERO.compareTo(limitAmountFloor) == 0
                        || o.getAvaliableAmount().compareTo(limitAmountFloor) > 0;
                Date date = o.getDate();
                // A bill without a date is treated as dated today for the window check.
                if (date == null) date = new Date();
                date = DateUtils.truncateDate(date);
                boolean beginDateMatch = !haveBegin || date.compareTo(beginDate) >= 0;
                boolean endDateMatch = !haveEnd || date.compareTo(endDate) <= 0;
                // A bill must be positive and no larger than the target, so a single bill never
                // overshoots the plan. In the next check, bills with no bank code always pass.
                boolean amtMatched = o.getAvaliableAmount().compareTo(amt) <= 0 && BigDecimal.ZERO.compareTo(o.getAvaliableAmount()) < 0;
                // 出票规则开票行类别不为空时，按票据的开票行类别前缀进行匹配
                boolean bankMatch = CollectionUtils.isEmpty(bankCodeList) || StringUtils.isEmpty(o.getBankCode()) || bankCodeList.stream().anyMatch(t -> o.getBankCode().startsWith(t));
                Long currencyId = o.getCurrencyId();
                boolean currencyMatch = currencyId.equals(waitScheData.getPayScheData().getCurrencyId());
                // 未锁定或被当前排程锁定的票据可选
                boolean unLockOrCurrLock = !o.isLocked() || this.curScheIdSet.contains(o.getLockSourceId());
                // 规则指定了默认结算方式时，票据需关联该结算方式
                Set<Long> settleTypeIds = o.getSettleTypeIdLst();

                // A missing settlement type list is treated as empty, so it fails any required
                // default settlement type.
                if (settleTypeIds == null) {
                    settleTypeIds = new HashSet<>(2);
                }
                if (settleTypeId != null) {
                    boolean isSameSettleType = settleTypeIds.contains(settleTypeId);
                    return limitMatch && limitMatchFloor && beginDateMatch && endDateMatch && amtMatched
                            && bankMatch && currencyMatch && unLockOrCurrLock && isSameSettleType;
                }
                return limitMatch && limitMatchFloor && beginDateMatch && endDateMatch && amtMatched
                        && bankMatch && currencyMatch && unLockOrCurrLock;
            }).collect(Collectors.toSet());
            // 关联结算方式数据处理
            dealLinkSettylementData(billDataSet, payScheCalcModel);
        } else if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)) {
            // 商业汇票规则选票
            billDataSet = bizBills.stream().filter(o -> {
                // Applies the same amount, date, lock and settlement type tests as the bank
                // branch, but has no bank prefix test.
                boolean limitMatch = limitAmount == null || BigDecimal.ZERO.compareTo(limitAmount) == 0
                        || o.getAvaliableAmount().compareTo(limitAmount) <= 0;
                boolean limitMatchFloor = limitAmountFloor == null || BigDecimal.ZERO.compareTo(limitAmountFloor) == 0
                        || o.getAvaliableAmount().compareTo(limitAmountFloor) > 0;
                Date date = o.getDate();
                if (date == null) date = new Date();
                date = DateUtils.truncateDate(date);
                boolean beginDateMatch = !haveBegin || date.compareTo(beginDate) >= 0;
                boolean endDateMatch = !haveEnd || date.compareTo(endDate) <= 0;
                boolean amtMatched = o.getAvaliableAmount().compareTo(amt) <= 0 && BigDecimal.ZERO.compareTo(o.getAvaliableAmount()) < 0;
                // 判断票据币种与排程计划记录的币种是否一致
                Long currencyId = o.getCurrencyId();
                // Business bills with no currency are excluded before the comparison.
                if (currencyId == null) {
                    return false;
                }
                boolean currencyMatch = currencyId.equals(waitScheData.getPayScheData().getCurrencyId());
                // 未锁定或被当前排程锁定的票据可选
                boolean unLockOrCurrLock = !o.isLocked() || curScheIdSet.contains(o.getLockSourceId());
                // 规则指定了默认结算方式时，票据需关联该结算方式
                Set<Long> settleTypeIds = o.getSettleTypeIdLst();
                if (settleTypeIds == null) {
                    settleTypeIds = new HashSet<>(2);
                }
                if (settleTypeId != null) {
                    boolean isSameSettleType = settleTypeIds.contains(settleTypeId);
                    return limitMatch && limitMatchFloor && beginDateMatch && endDateMatch && amtMatched
                            && currencyMatch && unLockOrCurrLock && isSameSettleType;
                }
                return limitMatch && limitMatchFloor && beginDateMatch && endDateMatch && amtMatched
                        && currencyMatch && unLockOrCurrLock;
            }).collect(Collectors.toSet());
            // 关联结算方式数据处理
            dealLinkSettylementData(billDataSet, payScheCalcModel);
        } else {
            // For any other settlement type, or none, the method returns before touching the cap,
            // the pools or the link bookkeeping.
            return;
        }
        // 二开扩展选票-在票据出票规则选票后执行
        PluginProxy<IPayScheduleSelectBill> pluginProxy = PluginProxy.create(IPayScheduleSelectBill.class,
                "kd.sdk.tmc.psd.extpoint.IPayScheduleSelectBill.selectBills");
        // Effectively final copy so the lambda can capture it; billDataSet itself is reassigned
        // below.
        Set<DraftBillCoreData> finalBillDataSet = billDataSet;
        // Calls the IPayScheduleSelectBill extension with the plan and the ids of the filtered
        // candidates.
        List<Set<Long>> result = pluginProxy.callReplace(plugin -> plugin.selectBills(createSelectBillParam(payScheCalcModel, finalBillDataSet)));
        logger.info("[付款排程选票规则选票二开扩展]处理结果：{}", result);
        // A non-null first result replaces the candidates. A non-empty set is reloaded by id
        // through DraftBillProvider. An empty set means the extension removed every candidate. A
        // null result or an empty result list keeps the rule-filtered set.
        if (EmptyUtil.isNoEmpty(result) && result.get(0) != null) {
            Set<Long> filterBillIds = result.get(0);
            if (filterBillIds.size() > 0) {
                // 二开赋了票据Id,就以二开为准
                billDataSet = DraftBillProvider.getInstance().getDraftBills(Collections.singletonList(new QFilter("id", "in", filterBillIds)));
            } else {
                // 当二开返回的集合里的第一个结果集为空时，说明二开实现删除所有的候选票据。
                billDataSet = new HashSet<>(8);
            }
        }
        // 开启只出关联票据时优先保留来源为bei的票据，否则优先保留非关联票据
        boolean isSelectLinkBills = rule.getBoolean("issellinkedbills");
        // Prefers bills whose source system is "bei" when issellinkedbills is on, and the other
        // bills when it is off. If the preferred group is empty, the set is left as it was rather
        // than emptied.
        if (isSelectLinkBills) {
            List<DraftBillCoreData> linkedBills = billDataSet.stream()
                    .filter(o -> "bei".equals(o.getSourceSys())).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(linkedBills)) {
                billDataSet.clear();
                billDataSet.addAll(linkedBills);
            }
        } else {
            List<DraftBillCoreData> nonLinkedBills = billDataSet.stream()
                    .filter(o -> !"bei".equals(o.getSourceSys())).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(nonLinkedBills)) {
                billDataSet.clear();
                billDataSet.addAll(nonLinkedBills);
            }
        }
        // 首选规则处理，排序
        List<DraftBillCoreData> sortedBillList;
        // AMOUNT sorts by amount descending, with ties broken by date descending when
        // isdatepriority is set and ascending otherwise. DATE sorts by date descending, with ties
        // broken by amount descending or ascending. A bill without a date sorts after the dated
        // ones. Any other prime rule throws, even when no candidates remain.
        if (BillRulePrimeEnum.AMOUNT.getValue().equals(primeRule)) {
            sortedBillList = new ArrayList<>(billDataSet);
            boolean isDatePriority = rule.getBoolean("isdatepriority");
            if (isDatePriority) {
                sortedBillList.sort(Comparator.comparing(DraftBillCoreData::getAvaliableAmount, Comparator.reverseOrder())
                        .thenComparing(DraftBillCoreData::getDate, Comparator.nullsLast(Comparator.reverseOrder())));
            } else {
                sortedBillList.sort(Comparator.comparing(DraftBillCoreData::getAvaliableAmount, Comparator.reverseOrder())
                        .thenComparing(DraftBillCoreData::getDate, Comparator.nullsLast(Comparator.naturalOrder())));
            }
        } else if (BillRulePrimeEnum.DATE.getValue().equals(primeRule)) {
            sortedBillList = new ArrayList<>(billDataSet);
            boolean isAmtPriority = rule.getBoolean("isamtpriority");
            if (isAmtPriority) {
                sortedBillList.sort(Comparator.comparing(DraftBillCoreData::getDate, Comparator.nullsLast(Comparator.reverseOrder()))
                        .thenComparing(DraftBillCoreData::getAvaliableAmount, Comparator.reverseOrder()));
            } else {
                sortedBillList.sort(Comparator.comparing(DraftBillCoreData::getDate, Comparator.nullsLast(Comparator.reverseOrder()))
                        .thenComparing(DraftBillCoreData::getAvaliableAmount));
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("自动选票规则不支持。", "AutoPayScheBillExecutor_2", "tmc-psd-business", new Object[0]));
        }

        // 匹配规则
        BigDecimal balance = amt;
        // Smallest candidate amount, or zero when there are no candidates; it lets the loop stop
        // early.
        BigDecimal minAmt = sortedBillList.stream().map(DraftBillCoreData::getAvaliableAmount).min(BigDecimal::compareTo).orElseGet(() -> BigDecimal.ZERO);
        Set<DraftBillCoreData> currSelectBillSet = new HashSet<>();
        // Greedy fill in sorted order. For a target of 1000 and amounts 600, 500, 300, 100: it
        // takes 600 (400 left), skips 500, takes 300 (100 left), takes 100 (0 left) and stops.
        for (DraftBillCoreData billData : sortedBillList) {
            BigDecimal billAmt = billData.getAvaliableAmount();
            if (billAmt.compareTo(balance) <= 0) {
                currSelectBillSet.add(billData);
                balance = balance.subtract(billAmt);
            }
            // Stops on an exact match, or when even the smallest candidate is larger than what
            // remains.
            if (BigDecimal.ZERO.compareTo(balance) == 0 || minAmt.compareTo(balance) > 0) {
                break;
            }
        }
        // A nonzero maxamount limits the shortfall the plan will accept. With maxamount 50 and 100
        // unmatched, the method returns without recording picks, deducting from the cap or
        // removing bills.
        BigDecimal maxamount = rule.getBigDecimal("maxamount");
        if (maxamount != null && maxamount.compareTo(BigDecimal.ZERO) != 0) {
            if (balance.compareTo(maxamount) > 0) {
                return;
            }
        }
        // 存储最新排程数据
        payScheCalcModel.setDraftBillIds(currSelectBillSet.stream().map(DraftBillCoreData::getId).collect(Collectors.toList()));
        // The recorded amount is the sum of the picks, target minus remainder: 1000 − 100 = 900.
        payScheCalcModel.setDraftBillAmt(amt.subtract(balance));
        // 从剩余金额中减去使用过的金额
        this.subtractAmt(payScheCalcModel.getDraftBillAmt());

        // 将已选出的票据从集合中剔除
        if (SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
            // Picked bills leave the pool so that later plans in this pass cannot pick them again.
            bankBills.removeAll(currSelectBillSet);
        } else if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)) {
            bizBills.removeAll(currSelectBillSet);
        }
        // Accumulates into the set that selectBill locks after all plans are done.
        selectedBillIdSet.addAll(currSelectBillSet.stream().map(DraftBillCoreData::getId).collect(Collectors.toSet()));

        // Records that this settlement type has received a bill linked to it.
        // dealLinkSettylementData then empties the candidates of later plans of that type when no
        // linked bill remains for them. A bill without a settlement type list is linked to none.
        currSelectBillSet.stream().filter(Objects::nonNull).forEach(o -> {
            Set<Long> settleTypeIdLst = o.getSettleTypeIdLst();
            if (settleTypeIdLst != null && settleTypeIdLst.contains(payScheCalcModel.getDraftSettleTypeId())) {
                selectLinkSettypementIds.add(payScheCalcModel.getDraftSettleTypeId());
            }
        });

        // A remainder goes by the balance rule. NEW_BILL with a ticket rule flags the plan for
        // new-bill scheduling. TRANS_FUND either adds the remainder to the fund amount directly or
        // flags fund scheduling. IGNORE leaves it, and any other value throws.
        if (balance.compareTo(BigDecimal.ZERO) > 0) {
            // 剩余待分配金额，需要进行额外排程
            if (BillRuleBalanceEnum.NEW_BILL.getValue().equals(balanceRule)) {
                // 开新票
                DynamicObject ticketRule = rule.getDynamicObject("scheticketrule");
                // Without a ticket rule nothing is flagged, and the remainder goes unused.
                if (EmptyUtil.isNoEmpty(ticketRule)) {
                    // 需要额外做生成新的票据排程，需做额外记录
                    waitScheData.setNeedDoBillSche(true);
                    waitScheData.setBalance(balance);
                    // The plan's rule is replaced by the loaded follow-up rule so that later
                    // processing of the flagged remainder uses it.
                    waitScheData.setScheRule(ticketRulesMap.get(ticketRule.getPkValue()));
                }
            } else if (BillRuleBalanceEnum.TRANS_FUND.getValue().equals(balanceRule)) {
                // 走资金
                DynamicObject payrule = rule.getDynamicObject("schepayrule");
                if (EmptyUtil.isEmpty(payrule)) {
                    // With no pay rule, the remainder is added straight to the plan's fund amount
                    // and also deducted from the cap, so the plan's whole target counts against
                    // totalAmt.
                    payScheCalcModel.setScheAmt(payScheCalcModel.getScheAmt().add(balance));
                    // 差额计入资金排程金额
                    this.subtractAmt(balance);
                } else {
                    // 需要额外做资金排程
                    waitScheData.setNeedDoFundSche(true);
                    waitScheData.setBalance(balance);
                    waitScheData.setScheRule(payRulesMap.get(payrule.getPkValue()));
                }
            } else if (!BillRuleBalanceEnum.IGNORE.getValue().equals(balanceRule)) {
                throw new KDBizException(ResManager.loadKDString("排票差额处理不支持。", "AutoPayScheBillExecutor_3", "tmc-psd-business", new Object[0]));
            }
        }
    }

    /**
     * 创建 二开扩展选票插件 入参数据
     *
     * @param payScheCalcModel 付款排程计算对象
     * @param billDataSet      选票范围，包括了出票规则所有的过滤条件
     * @return 插件入参对象
     */
    private SelectBillParam createSelectBillParam(PayScheCalcModel payScheCalcModel, Set<DraftBillCoreData> billDataSet) {
        // The plugin receives the plan, its merged schedules when present, and the ids left after
        // the rule filters and link settlement handling.
        PayScheduleInfo payScheduleInfo = this.transCalcModelToPayScheduleInfo(payScheCalcModel);
        SelectBillParam param = new SelectBillParam(payScheduleInfo);
        List<PayScheCalcModel> mergeScheduleList = payScheCalcModel.getMergeScheduleList();
        if (EmptyUtil.isNoEmpty(mergeScheduleList)) {
            param.setMergeScheduleList(mergeScheduleList.stream().map(this::transCalcModelToPayScheduleInfo).collect(Collectors.toList()));
        }
        param.setSelectBillIds(billDataSet.stream().map(DraftBillCoreData::getId).collect(Collectors.toSet()));
        return param;
    }

    /**
     * 转换付款排程 {@link PayScheCalcModel} -> {@link PayScheduleInfo}
     *
     * @param payScheCalcModel 付款排程计算对象
     * @return PayScheduleInfo
     */
    public PayScheduleInfo transCalcModelToPayScheduleInfo(PayScheCalcModel payScheCalcModel) {
        // 逐个属性转换
        Map<String, PaySchedulePropVal> dataMap = new HashMap<>(10);
        // Each entry of the calc model becomes a new PaySchedulePropVal under the same key,
        // carrying the calc prop, the schedule prop and the data value.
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

    /**
     * 开票付款选票实现逻辑
     *
     * @param waitScheData   待排程数据
     * @param settlementType 结算方式
     */
    private void selectPayBill(WaitScheData waitScheData, String settlementType) {
        // Pay-type selection matches bills by payee name and currency instead of by rule filters,
        // and accepts only an exact total.
        PayScheCalcModel payScheCalcModel = waitScheData.getPayScheData();
        BigDecimal amt = getCanSelectAmt(waitScheData.getAmount());
        DynamicObject rule = waitScheData.getScheRule();
        // Equivalent to "switch off or one-key scheduling". In either case the whole capped amount
        // is recorded as the draft amount with no bills and is deducted from the cap; for example,
        // a plan of 800 with 500 left records 500 and leaves 0.
        if (!rule.getBoolean("ispayselectbook") || (rule.getBoolean("ispayselectbook") && oneKeySche)) {
            logger.info("开票付款选票未开启");
            waitScheData.getPayScheData().setDraftBillAmt(amt);
            // 从剩余金额中减去自动排程的计划的金额
            this.subtractAmt(amt);
            return;
        }
        Set<DraftBillCoreData> billDataSet;
        if (SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
            // 银行汇票按收款人选票
            billDataSet = bankPayBills.stream().filter(o -> {
                String recName = o.getRecName();
                // The payee match is an exact string equality between the bill's receiver name and
                // the plan's payee name.
                boolean recNameMatch = recName.equals(waitScheData.getPayScheData().getPayeeName());
                Long currencyId = o.getCurrencyId();
                boolean currencyMatch = currencyId.equals(waitScheData.getPayScheData().getCurrencyId());
                // 未锁定或被当前排程锁定的票据可选
                boolean unLockOrCurrLock = !o.isLocked() || curScheIdSet.contains(o.getLockSourceId());
                return recNameMatch && currencyMatch && unLockOrCurrLock;
            }).collect(Collectors.toSet());
            // 关联结算方式数据处理
            dealLinkSettylementData(billDataSet, payScheCalcModel);
        } else if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)) {
            // 商业汇票按收款人选票
            billDataSet = bizPayBills.stream().filter(o -> {
                String recName = o.getRecName();
                boolean recNameMatch = recName.equals(waitScheData.getPayScheData().getPayeeName());
                Long currencyId = o.getCurrencyId();
                boolean currencyMatch = currencyId.equals(waitScheData.getPayScheData().getCurrencyId());
                // 未锁定或被当前排程锁定的票据可选
                boolean unLockOrCurrLock = !o.isLocked() || curScheIdSet.contains(o.getLockSourceId());
                return  recNameMatch && currencyMatch && unLockOrCurrLock;
            }).collect(Collectors.toSet());
            // 关联结算方式数据处理
            dealLinkSettylementData(billDataSet, payScheCalcModel);
        } else {
            return;
        }
        // With no candidate, nothing is recorded and the cap is unchanged, so the plan ends
        // without draft bills.
        if (billDataSet.isEmpty()) {
            return;
        }
        // 按金额降序排序
        List<DraftBillCoreData> sortedBillList = new ArrayList<>(billDataSet);
        // Largest bills first; unlike the rule-based path, there are no secondary sort keys.
        sortedBillList.sort(Comparator.comparing(DraftBillCoreData::getAvaliableAmount).reversed());

        // 匹配规则
        BigDecimal balance = amt;
        BigDecimal minAmt = sortedBillList.stream().map(DraftBillCoreData::getAvaliableAmount).min(BigDecimal::compareTo).orElseGet(() -> BigDecimal.ZERO);
        Set<DraftBillCoreData> currSelectBillSet = new HashSet<>();
        // Same greedy fill and early stop as the rule-based path.
        for (DraftBillCoreData billData : sortedBillList) {
            BigDecimal billAmt = billData.getAvaliableAmount();
            if (billAmt.compareTo(balance) <= 0) {
                currSelectBillSet.add(billData);
                balance = balance.subtract(billAmt);
            }
            if (BigDecimal.ZERO.compareTo(balance) == 0 || minAmt.compareTo(balance) > 0) {
                break;
            }
        }
        // 匹配不到完全的情况，不予出票
        if (balance.compareTo(BigDecimal.ZERO) != 0) {
            // A partial match is discarded. For a target of 1000 with bills of 600 and 300, 100
            // remains, so the method returns without recording or removing anything.
            return;
        }
        // 存储最新排程数据
        payScheCalcModel.setDraftBillIds(currSelectBillSet.stream().map(DraftBillCoreData::getId).collect(Collectors.toList()));
        // The remainder is zero here, so the recorded amount always equals the capped target.
        payScheCalcModel.setDraftBillAmt(amt.subtract(balance));
        // 从剩余金额中减去自动排程的计划的金额
        this.subtractAmt(payScheCalcModel.getDraftBillAmt());

        // 将已选出的票据从集合中剔除
        if (SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
            // Removes the picks from the pay pools so that later plans in this pass cannot pick
            // them again.
            bankPayBills.removeAll(currSelectBillSet);
        } else if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)) {
            bizPayBills.removeAll(currSelectBillSet);
        }
        selectedBillIdSet.addAll(currSelectBillSet.stream().map(DraftBillCoreData::getId).collect(Collectors.toSet()));

        currSelectBillSet.stream().filter(Objects::nonNull).forEach(o -> {
            Set<Long> settleTypeIdLst = o.getSettleTypeIdLst();
            if (settleTypeIdLst.contains(payScheCalcModel.getDraftSettleTypeId())) {
                selectLinkSettypementIds.add(payScheCalcModel.getDraftSettleTypeId());
            }
        });
    }

    /**
     * Only applies when a cap is set. The cap can go below zero: 100 − 150 leaves −50, and
     * canContinueSelectBill then stops the loop.
     */
    private void subtractAmt(BigDecimal amt) {
        if (totalAmt != null) {
            totalAmt = totalAmt.subtract(amt);
        }
    }

    /**
     * True while there is no cap or a positive amount remains.
     */
    private boolean canContinueSelectBill() {
        return totalAmt == null || totalAmt.compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * Returns the plan amount limited by the remaining cap, or the plan amount unchanged when
     * there is no cap.
     */
    private BigDecimal getCanSelectAmt(BigDecimal amt) {
        return totalAmt == null ? amt : amt.min(totalAmt);
    }

    /**
     * Narrows the candidates in place to bills linked to the plan's settlement type. If none are
     * linked and an earlier plan of this type already took a linked bill, every candidate is
     * removed. Otherwise the set is left unchanged, so unlinked bills stay selectable.
     */
    private void dealLinkSettylementData(Set<DraftBillCoreData> billDataSet, PayScheCalcModel payScheCalcModel) {

        // Nothing to narrow, and the link bookkeeping is left alone.
        if (null == billDataSet || 0 == billDataSet.size()) {
            return;
        }

        // 优先保留关联了当前结算方式的票据
        Set<DraftBillCoreData> matchedBills = billDataSet.stream().filter(Objects::nonNull).filter(o -> {
            Set<Long> settleTypeList = o.getSettleTypeIdLst();
            if (null == settleTypeList || settleTypeList.size() == 0) {
                return false;
            }
            return settleTypeList.contains(payScheCalcModel.getDraftSettleTypeId());
        }).collect(Collectors.toSet());

        // 数据不为空，匹配上结算方式的票据
        if (null != matchedBills && matchedBills.size() > 0) {
            billDataSet.clear();
            billDataSet.addAll(matchedBills);
        } else {
            // 该结算方式之前已匹配过关联票据，本次无可选票据
            if (selectLinkSettypementIds.contains(payScheCalcModel.getDraftSettleTypeId())) {
                billDataSet.clear();
            }
        }
    }

}
