/*
 * Moves each pending schedule item's expected payment date earlier by an advance-day count taken
 * from its expected-date rule, and writes the new date back to the item. Rules for the whole batch
 * are loaded once. Each item's bill is then loaded with only the fields its rule's conditions
 * need. Bills with no date, or a date before today, are skipped. The shift is done in natural days
 * when the rule has no work calendar, and through the work calendar otherwise.
 */
package kd.tmc.psd.business.service.paysche.autosche.date;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.autosche.IAutoPayScheExecutor;
import kd.tmc.psd.business.service.paysche.autosche.data.WaitScheData;
import kd.tmc.psd.common.enums.HolidayHandleEnum;
import kd.tmc.psd.common.untils.FormulaUtils;
import kd.tmc.psd.common.untils.WorkCalendarHelper;

/**
 * 自动计算排程数据的期望付款日期
 */
public class AutoPayScheExpectDateExecutor implements IAutoPayScheExecutor {
    private static final Log logger = LogFactory.getLog(AutoPayScheExpectDateExecutor.class);

    @Override
    public void execute(List<WaitScheData> waitScheDataList, BigDecimal totalAmt) {
        // 1、查询规则
        Set<Object> pkValues = waitScheDataList.stream().map(o -> o.getScheRule().getPkValue()).collect(Collectors.toSet());

        // One cached load covers every distinct rule id in the batch, fetching only the fields
        // read below; the loop then looks rules up here instead of using the object carried by
        // each item.
        Map<Object, DynamicObject> scheRules = TmcDataServiceHelper.loadFromCache("psd_expectdaterule",
                "name,"
                        + "isworkdaysche,"
                        + "workcalendar,"
                        + "holidayhandle,"
                        + "ruleentry.factorfield,"
                        + "ruleentry.factorruletext_tag",
                new QFilter[]{new QFilter("id", "in", pkValues)});
        // 2、执行规则
        for (WaitScheData waitScheData : waitScheDataList) {
            DynamicObject scheRule = waitScheData.getScheRule();
            scheRule = scheRules.get(scheRule.getPkValue());
            // 1）获取条件所需字段，加载排程单数据
            logger.info("单据【{}】执行规则【{}】", waitScheData.getPayScheData().getSourceBillNo(), scheRule.getString("name"));
            // Condition matching reads only the fields named by rule entries, so the bill is
            // loaded with those plus the two date fields.
            Set<String> fieldSet = scheRule.getDynamicObjectCollection("ruleentry").stream().map(t -> t.getString("factorfield")).collect(Collectors.toSet());
            fieldSet.add("expectdate");
            fieldSet.add("expectpaydate");
            DynamicObject scheBill = waitScheData.getPayScheData().getPlainScheCalBill(fieldSet);
            Date originDate = scheBill.getDate("expectpaydate");
            Date today = DateUtils.getDataFormat(DateUtils.getCurrentDate(),true);
            if(EmptyUtil.isEmpty(originDate)) {
                logger.info("期望付款日期为空");
                continue;
            }
            // A date equal to today still goes on to be processed; only strictly earlier dates are
            // left unchanged.
            if(originDate.before(today)) {
                logger.info("期望付款日期【{}】早于今天，无需处理", DateUtils.formatString(originDate ,"yyyy-MM-dd"));
                continue;
            }
            logger.info("期望付款日期【{}】",  DateUtils.formatString(originDate ,"yyyy-MM-dd"));
            // 2）计算排程付款日期
            Date date = calAdvanceDays(scheBill, scheRule);
            // A null result, which comes from a work-calendar error, leaves the item's expected
            // date as it was.
            if (EmptyUtil.isNoEmpty(date)) {
                logger.info("回写排程付款日期:{}", DateUtils.formatString(date ,"yyyy-MM-dd"));
                // 3）回写期望付款日期
                waitScheData.getPayScheData().setExpectDate(date);
            }
        }
    }

    /**
     * 按最大提前天数计算排程付款日期
     *
     * @param scheBill
     * @param scheRule
     * @return 排程付款日期，工作日历计算出错时为null
     */
    private Date calAdvanceDays(DynamicObject scheBill, DynamicObject scheRule) {

        DynamicObjectCollection ruleList = scheRule.getDynamicObjectCollection("ruleentry");
        // 最大提前天数
        int maxDays = -1 * doCalAdvanceDays(scheBill, ruleList);
        Date originDate = scheBill.getDate("expectpaydate");
        // 是否按工作日
        boolean isWorkDay = scheRule.getBoolean("isworkdaysche");
        logger.info("提前天数【{}】，是否按工作日【{}】", Math.abs(maxDays), Boolean.toString(isWorkDay));
        // Work-day scheduling always uses the ADVANCE holiday handling; otherwise the rule's own
        // holidayhandle setting is used.
        String holHandle = isWorkDay ? HolidayHandleEnum.ADVANCE.getValue() : scheRule.getString("holidayhandle");
        // 计算方式：0-按工作日计算，1-按自然日计算
        Integer intervalType = isWorkDay ? 0 : 1;
        // 工作日历
        DynamicObject calendar = scheRule.getDynamicObject("workcalendar");
        // 没有工作日历，按自然日计算
        if (EmptyUtil.isEmpty(calendar)){
            // Natural-day shift; holHandle and intervalType are not used on this path.
            Date date = DateUtils.getNextDay(originDate,maxDays);
            Date today = DateUtils.getDataFormat(DateUtils.getCurrentDate(),true);
            // Only this path clamps to today, so a 5-day advance from tomorrow yields today rather
            // than a past date.
            if(date.before(today)) {
                logger.info("排程付款日期小于当天且没有工作日历，返回当天");
                date = today;
            }
            return date;
        }
        // On the calendar path the returned date is not clamped to today.
        Map<String, Object> dateRes = WorkCalendarHelper.calculateDateByInterval(calendar.getLong("id"),
                originDate, maxDays, intervalType, holHandle);
        if (Boolean.parseBoolean(dateRes.get("isSuccess").toString())) {
            return (Date) dateRes.get("date");
        } else {
            logger.error("工作日历计算出错:{}", dateRes.get("errorMsg"));
        }
        return null;
    }

    /**
     * 计算提前天数
     *
     * @param scheBill
     * @param ruleList
     * @return 提前天数
     */
    private int doCalAdvanceDays(DynamicObject scheBill, DynamicObjectCollection ruleList) {
        // Starting at 0 means a rule with no matching factor, or only negative ahead values,
        // yields 0 advance days.
        int maxDays = 0;
        // Metadata for the entry row type, needed to deserialize each rule entry's stored factor
        // JSON into objects.
        EntryProp property = (EntryProp) MetadataServiceHelper.getDataEntityType("psd_expectdateitem").getProperty("entryentity");
        for (DynamicObject rule : ruleList) {
            String factorJson = rule.getString("factorruletext_tag");
            if (EmptyUtil.isBlank(factorJson)) {
                continue;
            }
            List<DynamicObject> dataList = Arrays.stream(DynamicObjectSerializeUtil.deserialize(factorJson,
                    property.getDynamicCollectionItemPropertyType())).map(t -> (DynamicObject) t).collect(Collectors.toList());
            // Factors are tried in stored order, and the break keeps only the first one whose
            // condition matches or is blank.
            for (DynamicObject factorCon : dataList) {
                String fitJson = factorCon.getString("fitcondition_tag");
                // 没有适配条件或者满足适配条件则计算因子天数
                if (EmptyUtil.isBlank(fitJson) ||
                        FormulaUtils.isMatch("psd_schedulebill", fitJson, scheBill)) {
                    BigDecimal ahead = factorCon.getBigDecimal("ahead");
                    logger.info("适配条件天数【{}】", ahead.toString());
                    // Across rule entries the largest value wins: matches of 2 and 5 give 5.
                    // intValue drops any fractional part, so 2.9 counts as 2.
                    maxDays = Math.max(ahead.intValue(), maxDays);
                    break;
                }
            }
        }
        return maxDays;
    }
}
