/*
 * Sorts waiting plans in place by a psd_prime_rule record: each row of its entryentity is one
 * priority rule (e_dimtype: a PsdEffectEleEnum value; e_dimval_tag: the rule's values as JSON), and
 * earlier rows decide before later ones. A missing rule or one without rows leaves the order as is.
 */
package kd.tmc.psd.business.service.paysche.sumsche;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.psd.business.service.paysche.autosche.data.WaitScheData;
import kd.tmc.psd.business.service.paysche.sumsche.data.SumSchePrimeRule;

/**
 * 汇总排程优先级排序
 */
public class SumSchePrimeSorter {

    private final List<SumSchePrimeRule> ruleList = new ArrayList<>(8);

    public SumSchePrimeSorter(DynamicObject primeRule) {
        if (primeRule == null) {
            return;
        }
        for (DynamicObject row : primeRule.getDynamicObjectCollection("entryentity")) {
            ruleList.add(SumSchePrimeRule.createRuleFromJson(row.getString("e_dimtype"), row.getString("e_dimval_tag")));
        }
    }

    public void sort(List<WaitScheData> waitScheDataList) {
        if (ruleList.isEmpty() || waitScheDataList == null || waitScheDataList.size() < 2) {
            return;
        }
        waitScheDataList.sort(new SumSchePrimeComparator(ruleList, waitScheDataList));
    }
}
