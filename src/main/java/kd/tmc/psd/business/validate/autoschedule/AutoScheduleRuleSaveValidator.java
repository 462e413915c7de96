/*
 * Validates auto-schedule rules before they are saved. A first pass over the batch reports any
 * rule whose expiry day is earlier than its enable day, and it gathers the org ids and rule ids of
 * the whole batch. If no rule in the batch names an org, each rule is compared only with the
 * stored enabled rules that have no org. Otherwise, stored enabled rules that share any gathered
 * org are loaded and compared with each rule for a common org and an overlapping effective period.
 * Batch ids are excluded from both queries, so a rule is never compared with its own stored copy;
 * the one-key schedule check on rule items always runs last.
 */
package kd.tmc.psd.business.validate.autoschedule;

import java.math.BigDecimal;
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
import kd.tmc.psd.common.helper.PayScheHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 自动排程规则保存校验器
 */
public class AutoScheduleRuleSaveValidator extends AbstractTmcBizOppValidator {
	 /**
     * 校验方法
     * @throws KDBizException
     */
    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // 组织
        Set<Long> orgIds = new HashSet<>(16);
        // 自动排程规则Id
        List<Long> autoRuleIds = new ArrayList<>(dataEntities.length);
        Arrays.stream(dataEntities).forEach(v -> {
            DynamicObject dataEntity = v.getDataEntity();
            // 启用时间、失效时间
        	Date enableDate = dataEntity.getDate("enabledate"), expiredDate;
            // Both dates are truncated to the day, so an error is reported only when the expiry
            // falls on an earlier day: enable on the 10th at 15:00 and expiry on the 10th at 09:00
            // both become the 10th, which is not before, so no error is added.
            if (null != enableDate && (null != (expiredDate = dataEntity.getDate("expireddate")))
                    && DateUtils.truncateDate(expiredDate).before(DateUtils.truncateDate(enableDate))) {
                this.addErrorMessage(v, ResManager.loadKDString("失效时间应大于启用时间。", "AutoScheduleRuleSaveValidator_8", "tmc-psd-business", new Object[0]));
            }
            // 组织Id
            DynamicObjectCollection applyOrgs = dataEntity.getDynamicObjectCollection("orgentryentity");
            // The org cell may hold a loaded DynamicObject or a bare Long id, and the lambda
            // handles both forms.
            Set<Long> applyOrgIds = applyOrgs.stream().filter(Objects::nonNull).map(o -> {
            	Object obj = o.get("org");
            	if(obj instanceof DynamicObject) {
            		return ((DynamicObject)obj).getLong("id");
            	}else if(obj instanceof Long) {
            		return ((Long)obj);
            	}
            	return null;
            }).collect(Collectors.toSet());
            // The ids are pooled across the whole batch, and whether this set ends up empty
            // decides which overlap branch runs below.
            orgIds.addAll(applyOrgIds);
            // 自动排程归则
            autoRuleIds.add(dataEntity.getLong("id"));
        });
        /**
         * 当一组规则里的组织都清空了，
         * 校验系统中所有组织为空的规则启用状态下的生效时间有没有交集
         */
        if (0 == orgIds.size()) {
            // Only stored rules that are enabled, have no org and match the PayScheHelper
            // effective-date filter are fetched for the no-org comparison.
            DynamicObjectCollection validateAutoRules = QueryServiceHelper.query("psd_autoschedule_rule",
            		"name,number,orgentryentity.org,enabledate,expireddate", new QFilter[] {
            		new QFilter("id", "not in", autoRuleIds),
            		QFilter.isNull("orgentryentity.org.id"),
            		new QFilter("enable", "=", "1"),
            		PayScheHelper.buildAutoRuleEffDateFilter()});
            if (0 < validateAutoRules.size()) {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                	boolean isbreak = Boolean.FALSE;
                	String name = null;
                    DynamicObject newRule = dataEntity.getDataEntity();
                    for (DynamicObject validateAutoRule : validateAutoRules) {
                        // The search stops at the first stored rule whose effective period
                        // overlaps, because one hit is enough to report this rule.
                        if (PayScheHelper.effDateIsCoincident(newRule, validateAutoRule)) {
                        	isbreak = Boolean.TRUE;
                        	name = validateAutoRule.getString("number");
                        	break;
                        }
                    }
                    if(isbreak) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("系统中适用组织为空的规则(%s)，有效时间存在重叠。", "AutoScheduleRuleSaveValidator_7", "tmc-psd-business", new Object[0]),name));
                    }
                }

            }
            //适用于单个组织的自动排程规则
        } else {
            // The stored rules are loaded as full objects with their org entries, so hadSameOrg
            // can compare them org by org with each new rule.
            DynamicObject[] validateAutoRules = BusinessDataServiceHelper.load("psd_autoschedule_rule",
            		"name,number,orgentryentity.org,enabledate,expireddate", new QFilter[]{
                    new QFilter("id", "not in", autoRuleIds),
                    new QFilter("orgentryentity.org.id", "in", orgIds),
                    new QFilter("enable", "=", "1")});
            
            if (0 < validateAutoRules.length) {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject newRule = dataEntity.getDataEntity();
                    for (DynamicObject validateRule : validateAutoRules) {
                        String sameOrgName;
                        // hadSameOrg returns the name of a shared org, or null when there is none.
                        // With no break here, one new rule can collect a message for every stored
                        // rule that shares an org and overlaps it.
                        if (null != (sameOrgName = PayScheHelper.hadSameOrg(newRule, validateRule)) && PayScheHelper.effDateIsCoincident(newRule, validateRule)) {
                        	String tipsFmt = ResManager.loadKDString("组织“%1$s”启用状态的自动排程规则“%2$s”与“%3$s”存在启用期间重叠，请调整启用日期范围。", "PSD-E-842811", "tmc-psd-business", new Object[0]);
                            this.addErrorMessage(dataEntity, String.format(tipsFmt, sameOrgName, validateRule.getString("name"), newRule.getString("name")));
                        }
                    }
                }
            }
        }
        // 校验排程比例，规则项中如果开启了一键自动排程，排款比例(scheradio)或排票比例(schedraftradio)必须有一项是100%
        this.checkEntryOneKeySche(dataEntities);
    }
    
    /**
	 * 检查单据是否符合一键排程的取值规范
	 */
	private void checkEntryOneKeySche(ExtendedDataEntity[] dataEntities) {
		// Each rule item with one-key schedule turned on must use a full ratio of 1 for payment or
		// for drafts, and each full ratio needs its matching rule. A break after any error ends
		// the checks for that rule, so each rule gets at most one message from this method.
		for(ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject rule = dataEntity.getDataEntity();
			DynamicObjectCollection entryList = rule.getDynamicObjectCollection("entryentity");
			for(DynamicObject entry:entryList) {
				boolean oneKeySche = entry.getBoolean("onekeysche");
				if(!oneKeySche) {
					continue;
				}
				// A missing ratio counts as zero. compareTo ignores scale, so a stored 1.00 counts
				// as full: for example, scheradio 0.5 with schedraftradio 0.5 fails the next test,
				// while 1.00 with 0 passes it.
				BigDecimal scheRadio = ObjectUtils.defaultIfNull(entry.getBigDecimal("scheradio"), BigDecimal.ZERO);
				BigDecimal scheDraftRadio = ObjectUtils.defaultIfNull(entry.getBigDecimal("schedraftradio"),BigDecimal.ZERO);
				if (BigDecimal.ONE.compareTo(scheDraftRadio) != 0 &&
						BigDecimal.ONE.compareTo(scheRadio) != 0) {
					String msgFmt = ResManager.loadKDString("保存失败，开启一键自动排程时，仅支持全额排款或全额排票，请重新确认规则项%s。", "AutoScheduleRuleSaveValidator_10", "tmc-psd-business", new Object[0]);
					this.addErrorMessage(dataEntity, String.format(msgFmt, entry.getString("e_rulename")));
					break;
				} else if(BigDecimal.ONE.compareTo(scheRadio) == 0
						&& entry.get("rowchengtrule") == null) {
					// A full payment ratio (scheradio equal to 1) needs a payment rule in
					// rowchengtrule.
					String msgFmt = ResManager.loadKDString("保存失败，全额排款时，规则项“%s”的排款规则不允许为空。", "AutoScheduleRuleSaveValidator_11", "tmc-psd-business", new Object[]{entry.getString("e_rulename")});
					this.addErrorMessage(dataEntity, msgFmt);
					break;
				}
				// The draft checks are reached only after the payment checks pass, so an item with
				// both ratios at 1 is checked for both rules.
				DynamicObject ticketRule = entry.getDynamicObject("rowticketrule");
				if(BigDecimal.ONE.compareTo(scheDraftRadio) == 0 && ticketRule == null) {
					String msgFmt = ResManager.loadKDString("保存失败，全额排票时，规则项“%s”的排票规则不允许为空。", "AutoScheduleRuleSaveValidator_12", "tmc-psd-business", new Object[]{entry.getString("e_rulename")});
					this.addErrorMessage(dataEntity, msgFmt);
					break;
				} else if(ticketRule != null && !"draftpay".equals(ticketRule.getString("billpaytype"))) {
					// 排票规则必须是开票付款的规则。
					String msg = ResManager.loadKDString("保存失败，一键排程进行全额排票时仅支持选择票据付款方式为“开票付款”的排票规则，请确认。", "AutoScheduleRuleSaveValidator_13", "tmc-psd-business", new Object[0]);
					// A ticket rule, once set, must have billpaytype "draftpay" even when the
					// draft ratio is not full.
					this.addErrorMessage(dataEntity, msg);
					break;
				}
				
			}
		}
	}
}
