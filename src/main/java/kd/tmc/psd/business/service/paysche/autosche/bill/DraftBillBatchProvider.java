/*
 * Builds per-organization sets of DraftBillCoreData from receivable and payable draft bills that
 * automatic payment scheduling may use. Public entry points take organization ids and a settle
 * type code, and PayScheHelper turns the code into bill type ids. A QFilter list is then built,
 * and one of two loaders reads the bills and groups them into a map keyed by each bill's company
 * id. Receivable lookups first read the cdm organization parameters, split the organizations by
 * whether unlocked pool bills may be shown, run one query per group and merge the two maps.
 * Payable lookups need no parameters and run a single query.
 */
package kd.tmc.psd.business.service.paysche.autosche.bill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.IDraftBillBatchProvider;
import kd.tmc.psd.business.service.paysche.autosche.data.DraftBillCoreData;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;
import kd.tmc.psd.common.enums.SettleMentTypeEnum;

/**
 * 票据相关信息实现
 */
public class DraftBillBatchProvider implements IDraftBillBatchProvider {

    private static Log logger = LogFactory.getLog(DraftBillBatchProvider.class);

    /**
     * Protected so the shared instance comes from the Singleton holder, while subclasses can still
     * call it.
     */
    protected DraftBillBatchProvider() {
    }

    /**
     * Holder class: INSTANCE is created when getInstance first touches this class, and JVM class
     * initialization runs that creation once even under concurrent first calls.
     */
    static class Singleton {
        private static final DraftBillBatchProvider INSTANCE = new DraftBillBatchProvider();
    }

    /**
     * 获取单例
     */
    public static DraftBillBatchProvider getInstance() {
        return Singleton.INSTANCE;
    }

    /**
     * 查询所有金融资金结算方式的票据
     *
     * @param orgIds
     * @return map key:付款组织 value:票据集合
     */
    @Override
    public Map<Long, Set<DraftBillCoreData>> getAllBankBills(Set<Long> orgIds) {
        // Shares the parameter check and grouping of getDraftBills(Set, String); only the settle
        // type code passed on differs from getAllBizBills.
        return getDraftBills(orgIds, SettleMentTypeEnum.BANK.getValue());
    }

    /**
     * 查询所有商业资金结算方式的票据
     *
     * @param orgIds
     * @return map key:付款组织 value:票据集合
     */
    @Override
    public Map<Long, Set<DraftBillCoreData>> getAllBizBills(Set<Long> orgIds) {
        return getDraftBills(orgIds, SettleMentTypeEnum.BUSINESS.getValue());
    }

    /**
     * 查询所有金融资金结算方式的付款票据
     *
     * @param orgIds 付款组织集合
     */
    @Override
    public Map<Long, Set<DraftBillCoreData>> getAllBankPayBills(Set<Long> orgIds) {
        // Follows the payable path, which skips the organization parameter lookup that receivable
        // queries need.
        return getPayDraftBills(orgIds, SettleMentTypeEnum.BANK.getValue());
    }

    /**
     * 查询所有商业资金结算方式的付款票据
     *
     * @param orgIds 付款组织集合
     */
    @Override
    public Map<Long, Set<DraftBillCoreData>> getAllBizPayBills(Set<Long> orgIds) {
        return getPayDraftBills(orgIds, SettleMentTypeEnum.BUSINESS.getValue());
    }

    /**
     * 按结算方式对应的票据类型查询付款票据
     */
    @Override
    public Map<Long, Set<DraftBillCoreData>> getPayDraftBills(Set<Long> orgIds, String settleType) {

        // Whatever list PayScheHelper returns, including an empty one, goes unchanged into the
        // "draftbilltype in" condition.
        List<Object> billTypeIdList;
        billTypeIdList = PayScheHelper.getBillTypeIdList(settleType);

        // 查询
        List<QFilter> filters = getPayBillFilterList(orgIds, billTypeIdList);
        // The filters match on drawercompany, but getDraftPayBills groups by the company field, so
        // result keys are the bills' company ids and not necessarily the ids passed in.
        return getDraftPayBills(filters);
    }

    /**
     * 按结算方式对应的票据类型查询收款票据
     */
    @Override
    public Map<Long, Set<DraftBillCoreData>> getDraftBills(Set<Long> orgIds, String settleType) {
        List<Object> billTypeIdList;
        billTypeIdList = PayScheHelper.getBillTypeIdList(settleType);
        List<Long> orgIdsList = new ArrayList<>(10);
        orgIdsList.addAll(orgIds);
        // 批量查询组织参数
        Map<String, Map<String, Object>> sysParameters = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(
                new AppParam(AppMetadataCache.getAppInfo("cdm").getId(), "08", null, 0L), orgIdsList);

        // Each organization lands in exactly one set: true goes to show, while false, a missing
        // key or a null value map all go to blank.
        Set<Long> showUnLockBillOrgIds = new HashSet<>(16);
        Set<Long> blankUnLockBillOrgIds = new HashSet<>(16);

        for (Map.Entry<String, Map<String, Object>> sysParameter : sysParameters.entrySet()) {
            Long orgId = Long.valueOf(sysParameter.getKey());
            Map<String, Object> values = sysParameter.getValue();

            boolean show = false;
            // The value is cast to Boolean, so when present the parameter must hold a Boolean.
            if (values != null && values.get("isshowunlockbill") != null) {
                show = (Boolean) values.get("isshowunlockbill");
            }

            if (show) {
                showUnLockBillOrgIds.add(orgId);
            } else {
                blankUnLockBillOrgIds.add(orgId);
            }
        }

        // Requires exactly one parameter entry per requested organization. Example: orgIds {101,
        // 102, 103} with parameters only for 101 (true) and 102 (false) gives 1 + 1 = 2, not 3, so
        // the message is logged and a KDBizException stops the whole lookup.
        if (showUnLockBillOrgIds.size() + blankUnLockBillOrgIds.size() != orgIds.size()) {
            String message = ResManager.loadKDString("查询组织系统参数个数与实际组织数量不相同。",
                    "DraftBillBatchProvider_0", "tmc-psd-business");
            logger.info(message);
            throw new KDBizException(message);
        }

        // Two filters are needed because only the pool branch depends on the show flag; the
        // direct-bill conditions are the same for both groups. An empty group is still queried.
        List<QFilter> showFilters = getBillFilterList(showUnLockBillOrgIds, billTypeIdList, true);
        List<QFilter> blankFilters = getBillFilterList(blankUnLockBillOrgIds, billTypeIdList, false);

        Map<Long, Set<DraftBillCoreData>> showDraftBillCoreData = getDraftBills(showFilters);
        Map<Long, Set<DraftBillCoreData>> blankDraftBillCoreData = getDraftBills(blankFilters);
        // Merges by company key; where both maps hold the same key, the two sets are joined.
        blankDraftBillCoreData.forEach((k, v) -> showDraftBillCoreData.computeIfAbsent(k, o -> new HashSet<>(16)).addAll(v));
        return showDraftBillCoreData;
    }

    /**
     * Direct branch: registered receivable bills of one of the organizations that are
     * transferable, in status C and from a listed source. They must also be either not
     * endorse-locked or locked by a psd_schedulebill. The pool branch is OR'ed on afterwards, so a
     * bill matching either branch is returned.
     */
    private List<QFilter> getBillFilterList(Set<Long> orgIds, List<Object> billTypeIdList, boolean isShowUnLockBill) {
        QFilter draftFilter = new QFilter("company", "in", orgIds);
        draftFilter.and(new QFilter("rptype", "=", "receivebill"));
        draftFilter.and(new QFilter("draftbilltype", "in", billTypeIdList));
        draftFilter.and(new QFilter("istransfer", "=", "1"));
        draftFilter.and(new QFilter("billstatus", "=", "C"));
        draftFilter.and(new QFilter("isendorsepay", "=", "0")
                .or(new QFilter("locksourcebilltype", "=", "psd_schedulebill")));
        draftFilter.and(new QFilter("draftbillstatus", "=", "registered"));
        draftFilter.and(new QFilter("source", "in", new String[]{"handregister", "apply", "cdm", "cas", "bei", "cdm-draftallocate"}));

        // 票据池票据条件
        QFilter inDraftPoolQFilter = getInDraftPoolQFilter(orgIds, billTypeIdList, isShowUnLockBill);
        // With no enabled pool, the direct branch alone decides.
        if (inDraftPoolQFilter != null) {
            draftFilter.or(inDraftPoolQFilter);
        }

        return Collections.singletonList(draftFilter);
    }

    /**
     * Finds enabled cdm_billpool records whose company or entry company is one of the
     * organizations, then builds a condition for receivable bills held in those pools. It carries
     * no company condition, so pool bills of other companies can match and are keyed by their own
     * company.
     */
    private QFilter getInDraftPoolQFilter(Set<Long> orgIds, List<Object> billTypeIdList, boolean isShowUnLockBill) {

        // 查询操作组织可用的启用的票据池
        DynamicObjectCollection billPools = QueryServiceHelper.query("cdm_billpool", "id",
                new QFilter[]{
                        new QFilter("entryentity.e_company", "in", orgIds).or(new QFilter("company", "in", orgIds)),
                        new QFilter("enable", "=", "1")
                });

        List<Long> poolIds = new ArrayList<>(billPools.size());
        for (DynamicObject pool : billPools) {
            poolIds.add(pool.getLong("id"));
        }

        // Returns null rather than an in-filter on an empty list; the caller reads null as "no
        // pool branch".
        if (EmptyUtil.isEmpty(poolIds)) {
            return null;
        }
        QFilter qFilterBillPool = new QFilter("billpool", "in", poolIds);
        // Show mode accepts pool bills that are unlocked (status 0 or null) or locked to one of
        // these organizations; blank mode accepts only the latter. Example: a bill with
        // poollockstatus 1 and poollockorg 205 matches for orgs {205} in both modes, while an
        // unlocked bill matches only in show mode.
        if (isShowUnLockBill) {
            qFilterBillPool.and(new QFilter("poollockstatus", "=", "0")
                    .or(QFilter.isNull("poollockstatus"))
                    .or(new QFilter("poollockstatus", "=", "1").and(new QFilter("poollockorg", "in", orgIds))));
        } else {
            qFilterBillPool.and(new QFilter("poollockstatus", "=", "1").and(new QFilter("poollockorg", "in", orgIds)));
        }
        // These conditions repeat the direct branch, except that the cas exclusion below replaces
        // the source list.
        qFilterBillPool.and(new QFilter("rptype", "=", "receivebill"));
        qFilterBillPool.and(new QFilter("draftbilltype", "in", billTypeIdList));
        qFilterBillPool.and(new QFilter("istransfer", "=", "1"));
        qFilterBillPool.and(new QFilter("billstatus", "=", "C"));
        qFilterBillPool.and(new QFilter("isendorsepay", "=", "0")
                .or(new QFilter("locksourcebilltype", "=", "psd_schedulebill")));
        qFilterBillPool.and(new QFilter("draftbillstatus", "=", "registered"));
        //来源系统非cas
        qFilterBillPool.and(new QFilter("source", "!=", "cas"));
        return qFilterBillPool;
    }

    /**
     * Loads cdm_receivablebill with only the listed fields and turns each row into a
     * DraftBillCoreData grouped by its company id; any field read below has to be named in this
     * selected list.
     */
    public Map<Long, Set<DraftBillCoreData>> getDraftBills(List<QFilter> filters) {
        // 查询
        DynamicObject[] billList = BusinessDataServiceHelper.load(
                "cdm_receivablebill",
                "id, draftbillexpiredate, accepterbankno, company, " +
                        "amount, currency, isendorsepay, locksourcebillid, draftbilltype.settlementtypebd,source,availableamount",
                filters.toArray(new QFilter[0]));

        Map<Long, Set<DraftBillCoreData>> draftBillCoreDataMap = new HashMap<>(16);

        for (DynamicObject bill : billList) {
            Long orgId = bill.getDynamicObject("company").getLong("id");

            // A set is created the first time a company appears, so organizations without matching
            // bills have no key at all rather than an empty set.
            Set<DraftBillCoreData> draftBillCoreDataSet = draftBillCoreDataMap.get(orgId);
            if (draftBillCoreDataSet == null) {
                draftBillCoreDataSet = new HashSet<>(16);
                draftBillCoreDataMap.put(orgId, draftBillCoreDataSet);
            }
            DraftBillCoreData data = new DraftBillCoreData();
            data.setId(bill.getLong("id"));
            data.setAmt(bill.getBigDecimal("amount"));
            data.setAvaliableAmount(bill.getBigDecimal("availableamount"));
            // 到期日期
            data.setDate(bill.getDate("draftbillexpiredate"));
            data.setBankCode(bill.getString("accepterbankno"));

            // 币种
            Long currencyId = Optional.ofNullable(bill.getDynamicObject("currency"))
                    .map(currency -> Long.valueOf(currency.getPkValue().toString()))
                    .orElseGet(() -> null);
            // The Optional chain leaves currencyId null when the bill has no currency object
            // instead of dereferencing it.
            data.setCurrencyId(currencyId);
            data.setLockSourceId(bill.getLong("locksourcebillid"));
            // Given the filter, a true isendorsepay here means the lock comes from a
            // psd_schedulebill, and locksourcebillid identifies that lock source.
            data.setLocked(bill.getBoolean("isendorsepay"));
            // Settlement types linked to the bill type become a set of base data ids; null entries
            // are skipped and duplicate ids collapse.
            DynamicObjectCollection linkSettypeObjs = bill.getDynamicObjectCollection("draftbilltype.settlementtypebd");
            Set<Long> linkIds = linkSettypeObjs.stream().filter(Objects::nonNull)
                    .map(settleType -> settleType.getLong("fbasedataid.id")).collect(Collectors.toSet());
            data.setSettleTypeIdLst(linkIds);
            data.setSourceSys(bill.getString("source"));
            draftBillCoreDataSet.add(data);
        }
        return draftBillCoreDataMap;
    }


    /**
     * Payable conditions: drawn by one of the organizations, registered, status C, and unlocked or
     * locked by a psd_schedulebill. Unlike receivable bills, there is no transfer, source or pool
     * condition, and all entries go together into the load's filter array.
     */
    private List<QFilter> getPayBillFilterList(Set<Long> orgIds, List<Object> billTypeIdList) {
        return Arrays.asList(
                new QFilter("drawercompany", "in", orgIds),
                new QFilter("rptype", "=", "paybill"),
                new QFilter("draftbilltype", "in", billTypeIdList),
                new QFilter("billstatus", "=", "C"),
                new QFilter("isendorsepay", "=", "0")
                        .or(new QFilter("locksourcebilltype", "=", "psd_schedulebill")),
                new QFilter("draftbillstatus", "=", "registered")
        );
    }

    /**
     * Same shape as the receivable loader, but reads cdm_payablebill and fills the drawer account
     * and receiver name instead of the expiry date and acceptor bank number.
     */
    private Map<Long, Set<DraftBillCoreData>> getDraftPayBills(List<QFilter> filters) {
        // 查询
        DynamicObject[] billList = BusinessDataServiceHelper.load(
                "cdm_payablebill",
                "id, draweraccount, company, " +
                        "amount, currency, receivername, isendorsepay ,locksourcebillid, draftbilltype.settlementtypebd,source,availableamount",
                filters.toArray(new QFilter[0]));

        Map<Long, Set<DraftBillCoreData>> result = new HashMap<>(16);

        for (DynamicObject bill : billList) {
            Long orgId = bill.getDynamicObject("company").getLong("id");

            Set<DraftBillCoreData> dataSet = result.get(orgId);
            if (dataSet == null) {
                dataSet = new HashSet<>(16);
                result.put(orgId, dataSet);
            }
            DraftBillCoreData data = new DraftBillCoreData();
            data.setId(bill.getLong("id"));

            // 出票人账户
            Long drawerAccId = Optional.ofNullable(bill.getDynamicObject("draweraccount"))
                    .map(account -> Long.valueOf(account.getPkValue().toString()))
                    .orElseGet(() -> null);
            // Null when the bill has no drawer account.
            data.setAccountId(drawerAccId);

            // 票面金额
            data.setAmt(bill.getBigDecimal("amount"));
            data.setAvaliableAmount(bill.getBigDecimal("availableamount"));
            // 币种
            Long currencyId = Optional.ofNullable(bill.getDynamicObject("currency"))
                    .map(currency -> Long.valueOf(currency.getPkValue().toString()))
                    .orElseGet(() -> null);
            data.setCurrencyId(currencyId);

            // 收款人名称
            data.setRecName(bill.getString("receivername").trim());

            data.setLockSourceId(bill.getLong("locksourcebillid"));
            // As with receivable bills, the filter means a true locked flag can only come from a
            // psd_schedulebill lock.
            data.setLocked(bill.getBoolean("isendorsepay"));
            DynamicObjectCollection linkSettypeObjs = bill.getDynamicObjectCollection("draftbilltype.settlementtypebd");
            Set<Long> linkIds = linkSettypeObjs.stream().filter(Objects::nonNull)
                    .map(settleType -> settleType.getLong("fbasedataid.id")).collect(Collectors.toSet());
            data.setSettleTypeIdLst(linkIds);
            data.setSourceSys(bill.getString("source"));
            dataSet.add(data);
        }
        // Keys are the company ids of loaded bills; organizations with no matching payable bills
        // are absent.
        return result;
    }
}
