/*
 * Validates auto-schedule rules when they are enabled. One load, done up front, fetches the stored
 * enabled rules that share any org of the batch, excluding the batch's own ids. Each rule whose
 * enable field is not "1" is then checked in order. An expiry earlier than the current date blocks
 * it. A rule with no org is compared with the stored enabled no-org rules, and a rule with orgs is
 * compared with the preloaded rules; each is also compared with the earlier rules of the batch that
 * passed. The first overlap found adds one error and ends the checks for that rule.
 */
package kd.tmc.psd.business.validate.autoschedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.common.helper.PayScheHelper;

/**
 * 自动排程规则启用校验  
 */
public class AutoScheduleRuleStartValidator extends AbstractTmcBizOppValidator {

    private final static String ENABLE = "1";

    /**
     * Lists the property names returned as the selector for the rule entities passed to validate.
     */
    @Override
    public List<String> getSelector() {
        List<String> lst = new ArrayList<>();
        lst.add("id");
        lst.add("enabledate");
        lst.add("expireddate");
        lst.add("orgentryentity");
        lst.add("org");
        lst.add("name");
        lst.add("number");
        lst.add("enable");
        return lst;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // 组织Id
        Set<Long> orgIds = new HashSet<>(16);
        // 自动排程规则Id
        Set<Long> autoRuleIds = new HashSet<>(16);
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DynamicObject d = dataEntity.getDataEntity();
            // 组织Id
            DynamicObjectCollection applyOrgs = d.getDynamicObjectCollection("orgentryentity");
            // Rules with an empty org entry add nothing here. If every rule in the batch is empty,
            // the org filter of the load below gets an empty set.
            if (EmptyUtil.isNoEmpty(applyOrgs)) {
                Set<Long> tempOrgIds = applyOrgs.stream().filter(Objects::nonNull)
                        .map(o -> o.getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
                orgIds.addAll(tempOrgIds);
            }
            // 自动排程归则
            autoRuleIds.add(d.getLong("id"));
        });
        //获取组织集合里不为空自动排程规则
        List<DynamicObject> autoRuleList = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("psd_autoschedule_rule",
        		"enable,number,name,orgentryentity.org,enabledate,expireddate", new QFilter[] {
                new QFilter("id", "not in", autoRuleIds),
                new QFilter("orgentryentity.org.id", "in", orgIds),
                new QFilter("enable", "=", ENABLE)})));
        // Rules of the batch that pass are added to autoRuleList (with orgs) or to noOrgRules, so the
        // later rules of the batch are compared with them as with the stored enabled rules.
        List<DynamicObject> noOrgRules = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            String status = info.getString("enable");
            // 如果为启用不需要校验
            if (!ENABLE.equals(status)) {
                // 失效时间
            	Date expiredDate = info.getDate("expireddate");
                // The full expiry timestamp, not truncated to the day, is compared with the
                // current date. The continue skips the overlap checks, since enabling is already
                // refused.
                if (expiredDate != null && expiredDate.before(DateUtils.getCurrentDate())) {
                    String msg = ResManager.loadKDString("失效时间小于当前时间，无法启用。", "AutoScheduleRuleSaveValidator_9", "tmc-psd-business", new Object[0]);
                    this.addErrorMessage(dataEntity, msg);
                    continue;
                }
                // 赋值
                DynamicObjectCollection applyOrgs = info.getDynamicObjectCollection("orgentryentity");
                // The org ids are read again for this single rule to choose the branch. The pooled
                // set built earlier covers the whole batch.
                Set<Long> applyOrgIds = applyOrgs.stream().filter(Objects::nonNull)
                        .map(o -> o.getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
                /**
                 * 当组织列表里为空则 验证生效时间是否有交集
                 */
                boolean overlaps = false;
                if (applyOrgIds.isEmpty()) {
                    // The query runs once for each no-org rule being enabled. It fetches the
                    // stored enabled no-org rules that pass the PayScheHelper effective-date
                    // filter, and this query does not exclude batch ids. The no-org rules of the
                    // batch that passed follow them.
                    List<DynamicObject> comparedRules = new ArrayList<>(QueryServiceHelper.query("psd_autoschedule_rule",
                    		"enable,number,name,orgentryentity,enabledate,expireddate", new QFilter[] {
                    		QFilter.isNull("orgentryentity.org.id"),
                    		new QFilter("enable", "=", ENABLE),
    		                PayScheHelper.buildAutoRuleEffDateFilter()}));
                    comparedRules.addAll(noOrgRules);
                    for(DynamicObject comparedRule: comparedRules) {
                    	// Only the first overlapping rule is named in the message, and the
                    	// loop then stops.
                    	if(PayScheHelper.effDateIsCoincident(info, comparedRule)) {
                    		 String errorMessage = String.format(ResManager.loadKDString("系统中适用组织为空的规则(%s)，有效时间存在重叠。", "AutoScheduleRuleSaveValidator_7", "tmc-psd-business", new Object[0]), comparedRule.getString("number"));
                             this.addErrorMessage(dataEntity, errorMessage);
                             overlaps = true;
                             break;
                    	}
                    }
                } else {
                    // 组织、启用时间、失效时间
                	if(EmptyUtil.isNoEmpty(autoRuleList)) {
                		for (DynamicObject oldRule : autoRuleList) {
                            String sameOrgName;
                            // The preloaded rules cover every org in the batch, so hadSameOrg
                            // narrows them to those sharing an org with this rule before the
                            // effective periods are compared.
                            if (null != (sameOrgName = PayScheHelper.hadSameOrg(info, oldRule))
                                    && PayScheHelper.effDateIsCoincident(info, oldRule)) {
                            	String tipsFmt = ResManager.loadKDString("组织“%1$s”启用状态的自动排程规则“%2$s”与“%3$s”存在启用期间重叠，请调整启用日期范围。", "PSD-E-842811", "tmc-psd-business", new Object[0]);
                                this.addErrorMessage(dataEntity, String.format(tipsFmt, sameOrgName, oldRule.getString("name"), info.getString("name")));
                                overlaps = true;
                                break;
                            }
                        }
                	}
                }
                if (!overlaps) {
                    (applyOrgIds.isEmpty() ? noOrgRules : autoRuleList).add(info);
                }
            }
        }
    }
}
