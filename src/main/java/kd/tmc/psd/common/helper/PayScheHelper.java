/*
 * Shared checks of the payment-scheduling module: credit settlement, part payment of payment
 * applications, whether a payer account is required, and the effective period and orgs of
 * automatic scheduling rules.
 */
package kd.tmc.psd.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.psd.common.enums.SettleMentTypeEnum;

/**
 * 付款排程公共工具
 */
public class PayScheHelper {

    /** 付款申请单上“允许部分付款”的字段 */
    private static final String PART_PAYMENT_FIELD = "ispartpayment";
    /** 付款排程参数：允许付款账户为空的结算方式id，逗号分隔 */
    private static final String PARAM_EMPTY_ACCT_SETTLETYPE = "emptyacctsettletype";

    /**
     * The comparison starts from the constant, so a null settlement type gives false; only
     * category "7" counts.
     */
    public static boolean isCreditSettlement(String settlementType) {
        return SettleMentTypeEnum.CREDIT.getValue().equals(settlementType);
    }

    /**
     * @return 付款申请单号 -> 是否允许部分付款（查不到的单号不在结果中）
     */
    public static Map<String, Boolean> isPartPaymentBySourceBillNo(Set<String> sourceBillNos) {
        Map<String, Boolean> result = new HashMap<>(sourceBillNos.size());
        // One query covers all numbers; numbers with no row get no entry, so a missing key differs
        // from false, and if several rows share a billno the last one wins.
        DynamicObjectCollection rows = QueryServiceHelper.query("cas_payapplybill", "billno," + PART_PAYMENT_FIELD,
                new QFilter[]{new QFilter("billno", "in", sourceBillNos)});
        for (DynamicObject row : rows) {
            result.put(row.getString("billno"), row.getBoolean(PART_PAYMENT_FIELD));
        }
        return result;
    }

    /**
     * 是否部分排程或同时排款排票：已排程且（余额不为0或排款、排票都不为0）
     */
    public static boolean isSchePartPayment(BigDecimal balance, BigDecimal draftAmt, BigDecimal amount) {
        boolean hasBalance = balance != null && balance.signum() != 0;
        boolean hasDraft = draftAmt != null && draftAmt.signum() != 0;
        boolean hasAmount = amount != null && amount.signum() != 0;
        // Null counts as zero; amount 60, draft 0, balance 40 gives true, amount 100 with the rest
        // 0 gives false, and amount 60 with draft 40 and balance 0 gives true.
        return (hasAmount || hasDraft) && (hasBalance || (hasAmount && hasDraft));
    }

    /**
     * 付款账户是否必填：参数中列出的结算方式允许为空，其余必填
     */
    public static boolean isCheckOurAccBySysParam(Long orgId, DynamicObject settleTypeDO) {
        // With no settlement type the account is required.
        if (settleTypeDO == null) {
            return true;
        }
        String ids = PsdParameterHelper.getAppStringParameter(orgId, PARAM_EMPTY_ACCT_SETTLETYPE);
        // An unset or blank parameter exempts no settlement type.
        if (ids == null || ids.trim().isEmpty()) {
            return true;
        }
        // Spaces are stripped before the split, so "31, 32" matches id "31"; the result is false
        // only when the type's id is in the list.
        return !Arrays.asList(ids.replace(" ", "").split(",")).contains(settleTypeDO.getString("id"));
    }

    /**
     * 自动排程规则在今天生效：启用日期为空或不晚于今天，且失效日期为空或不早于今天
     */
    public static QFilter buildAutoRuleEffDateFilter() {
        Date now = DateUtils.getCurrentDate();
        // A null bound leaves its side of the period open; the start is compared with
        // getDataFormat(now, false) and the end with getDataFormat(now, true).
        QFilter enable = QFilter.isNull("enabledate").or(new QFilter("enabledate", "<=", DateUtils.getDataFormat(now, false)));
        QFilter expire = QFilter.isNull("expireddate").or(new QFilter("expireddate", ">=", DateUtils.getDataFormat(now, true)));
        return enable.and(expire);
    }

    /**
     * 两个规则的生效期间（按天，含首尾，空为不限）是否重叠
     */
    public static boolean effDateIsCoincident(DynamicObject rule1, DynamicObject rule2) {
        Date s1 = day(rule1.getDate("enabledate"));
        Date e1 = day(rule1.getDate("expireddate"));
        Date s2 = day(rule2.getDate("enabledate"));
        Date e2 = day(rule2.getDate("expireddate"));
        // Two closed periods overlap when neither starts after the other ends, and a null bound is
        // unbounded; because both dates are cut to the day, a rule ending on day D overlaps one
        // starting on D.
        boolean s1BeforeE2 = s1 == null || e2 == null || !s1.after(e2);
        boolean s2BeforeE1 = s2 == null || e1 == null || !s2.after(e1);
        return s1BeforeE2 && s2BeforeE1;
    }

    /**
     * @return 两个规则共有的第一个组织的名称，没有时为 null
     */
    public static String hadSameOrg(DynamicObject rule1, DynamicObject rule2) {
        Map<Long, String> orgs1 = orgNames(rule1);
        Map<Long, String> orgs2 = orgNames(rule2);
        // Walks rule2's orgs in row order, so the first shared org in that order wins; rule2's
        // name is used first, then rule1's, then the id as text.
        for (Map.Entry<Long, String> org : orgs2.entrySet()) {
            if (orgs1.containsKey(org.getKey())) {
                String name = org.getValue() != null ? org.getValue() : orgs1.get(org.getKey());
                return name != null ? name : String.valueOf(org.getKey());
            }
        }
        return null;
    }

    /** 规则的组织id -> 名称（单元格只有id时名称为 null） */
    private static Map<Long, String> orgNames(DynamicObject rule) {
        Map<Long, String> orgs = new LinkedHashMap<>(8);
        DynamicObjectCollection rows = rule.getDynamicObjectCollection("orgentryentity");
        if (rows == null) {
            return orgs;
        }
        for (DynamicObject row : rows) {
            Object org = row.get("org");
            // An org cell may hold a loaded object or a bare id; an id of 0 or any other type is
            // skipped, and a repeated id overwrites the earlier name.
            if (org instanceof DynamicObject) {
                orgs.put(((DynamicObject) org).getLong("id"), ((DynamicObject) org).getString("name"));
            } else if (org instanceof Long && (Long) org != 0L) {
                orgs.put((Long) org, null);
            }
        }
        return orgs;
    }

    private static Date day(Date date) {
        // Passes null through and sends every other date through DateUtils.truncateDate before
        // effDateIsCoincident compares it.
        return date == null ? null : DateUtils.truncateDate(date);
    }
}
