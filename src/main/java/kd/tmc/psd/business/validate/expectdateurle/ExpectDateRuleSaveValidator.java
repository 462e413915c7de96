/*
 * When an expected-date rule is saved, this rejects it if any organization on its entry rows is
 * already used by another psd_expectdaterule record. For each entity it gathers the distinct
 * organization ids from the entry rows. It then runs one query for other records that contain any
 * of those organizations, leaving out the record's own primary key. If anything is found, it
 * reports the number of the first match. The selector asks for the primary key and the entry
 * organization so that both are loaded before the validate method reads them.
 */
package kd.tmc.psd.business.validate.expectdateurle;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ExpectDateRuleSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds to the parent selector rather than replacing it, so the parent's fields are still
        // loaded alongside id and the entry organization.
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("entryentity.ruleorg");
        return selector;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedData : extendedDataEntities) {
            DynamicObject dataEntity = extendedData.getDataEntity();
            DynamicObjectCollection entryList = dataEntity.getDynamicObjectCollection("entryentity");
            // An entity with no entry rows has no organizations to clash on, so the query is
            // skipped for it.
            if (EmptyUtil.isNoEmpty(entryList)) {
                // Collecting into a set removes duplicates; for example, rows with organizations
                // 1, 1 and 2 give {1, 2} for the in-filter.
                Set<Long> orgIds = entryList.stream().map(t -> t.getDynamicObject("ruleorg").getLong("id"))
                    .collect(Collectors.toSet());
                // The not-equal filter on id stops a rule that is saved again from matching its
                // own stored rows.
                QFilter[] filters = new QFilter[]{new QFilter("entryentity.ruleorg", "in", orgIds),
                    new QFilter("id", "!=", dataEntity.getPkValue())};
                // Only the number is selected, and each entity gets at most one error even when
                // several records clash; the message names only the first result.
                DynamicObjectCollection sameOrgRules = QueryServiceHelper.query("psd_expectdaterule", "number", filters);
                if (EmptyUtil.isNoEmpty(sameOrgRules)) {
                    this.addErrorMessage(extendedData,
                        ResManager.loadKDString("当前适用组织已有排程付款日期规则，规则编码：%s，请确认。",
                            "ExpectDateRuleSaveValidator_0", "tmc-psd-business", new Object[]{sameOrgRules.get(0).getString("number")}));
                }
            }
        }
    }
}
