/*
 * Orders pending payment-schedule items by a list of priority rules, one per dimension, checked in
 * list order until one rule separates two items. The constructor loads, once, the base-data
 * lookups needed by the PROJECTSORT, SUPPLIERSORT, PAYBILLTYPE and FUNDFLOWITEM dimensions for
 * every item in the given list, and keeps them in primeDataValMap. compare(WaitScheData,
 * WaitScheData) reads each item's dimension value through getPrimeVal, which uses those lookups.
 * It then turns that value into a rank from the rule's ordered values. Items outside the
 * constructor's list therefore get no value for the looked-up dimensions.
 */
package kd.tmc.psd.business.service.paysche.sumsche;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.autosche.data.WaitScheData;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.sumsche.data.PrimeRuleVal;
import kd.tmc.psd.business.service.paysche.sumsche.data.SumSchePrimeRule;
import kd.tmc.psd.common.enums.AsstActTypeEnum;
import kd.tmc.psd.common.enums.PsdEffectEleEnum;

public class SumSchePrimeComparator implements Comparator<WaitScheData> {

	/**
	 * Applied in list order, so an earlier rule always decides before a later one, and later rules
	 * only break its ties.
	 */
	private List<SumSchePrimeRule> ruleList;
	/**
	 * Keyed by the PsdEffectEleEnum value of a looked-up dimension. Each inner map goes from a
	 * record id either to a group id (Long) or to the loaded DynamicObject, depending on which
	 * builder filled it.
	 */
	private Map<String, Map<Long, Object>> primeDataValMap;

	/**
	 * All queries happen here, once, so sorting never calls the data service per comparison.
	 * dataList should hold every item that will later be compared.
	 */
	public SumSchePrimeComparator( List<SumSchePrimeRule> ruleList, List<WaitScheData> dataList) {
		this.ruleList = ruleList;
		this.buildPrimeValDataMap(dataList);
	}


	@Override
	public int compare(WaitScheData o1, WaitScheData o2) {

		// The first rule giving a non-zero result decides; 0 after every rule means the two items
		// tie.
		for(SumSchePrimeRule rule : ruleList){
			PayScheCalcModel data1 = o1.getPayScheData();
			PayScheCalcModel data2 = o2.getPayScheData();
			int result = compare(rule, data1,data2);
			if(result != 0){
				return result;
			}
		}
		return 0;
	}

	private int compare( SumSchePrimeRule rule, PayScheCalcModel data1, PayScheCalcModel data2){
		String dimType = rule.getDimType();
		// The category picks how a value becomes a rank: a flat value list for CONST, a list of
		// groups for GRP, BTP and BD, and direct date order for the rest.
		int dimCate = SumSchePrimeRule.getDimCate(dimType);
		// 获取维度值
		Object dimVal1 = getPrimeVal(data1, rule.getDimType());
		Object dimVal2 = getPrimeVal(data2, rule.getDimType());

		// 维度值匹配排序规则
		Integer prime1 = null;
		Integer prime2 = null;
		if(dimCate == SumSchePrimeRule.DIM_CATE_CONST) {
			// 固定类型按规则获取序号
			List<PrimeRuleVal> sortedValList = rule.getSortedValList();
			// The rank is the index of the matching value, so a lower index sorts first; for
			// example, values [t1, t2] give a t2 item rank 1, which sorts ahead of an unmatched
			// item.
			for (int i = 0; i< sortedValList.size() && prime1 == null && prime2 == null; i++){
				PrimeRuleVal val = sortedValList.get(i);
				if(val.getValue().equals(dimVal1)){
					prime1 = i;
				}
				if(val.getValue().equals(dimVal2)){
					prime2 = i;
				}
			}
		} else if (dimCate == SumSchePrimeRule.DIM_CATE_GRP
				|| dimCate == SumSchePrimeRule.DIM_CATE_BTP
				|| dimCate == SumSchePrimeRule.DIM_CATE_BD)
		{
			// 固定分组、业务分类中获取序号
			List<List<PrimeRuleVal>> sortedValList = rule.getSortedValList();
			for (int i = 0; i< sortedValList.size() && prime1 == null && prime2 == null; i++){
				List<PrimeRuleVal> group = sortedValList.get(i);
				// Values are matched as strings, which is why getPrimeVal turns ids into strings.
				Set<String> valSet = group.stream().map(PrimeRuleVal::getValue).collect(Collectors.toSet());
				// Given groups [[A,B],[C]], an item whose value is C gets rank 1 and an item whose
				// value is X gets none, so the C item sorts first.
				if(valSet.contains(dimVal1)){
					prime1 = i;
				}
				if(valSet.contains(dimVal2)){
					prime2 = i;
				}
			}
		} else {
			// 日期类型直接比较日期，不需要获取序号
			if (PsdEffectEleEnum.APPLYDATE.getValue().equals(dimType)
					|| PsdEffectEleEnum.EXPECTPAYDATE.getValue().equals(dimType)) {
				Date date1 = (Date) dimVal1;
				Date date2 = (Date) dimVal2;
				return date1.compareTo(date2);
			}
			return 0;
		}
		// A null value, or one matching no rule entry, ranks Integer.MAX_VALUE, after every listed
		// value; two such items tie, and the next rule decides.
		if(prime1 == null){
			prime1 = Integer.MAX_VALUE;
		}
		if(prime2 == null){
			prime2 = Integer.MAX_VALUE;
		}
		return prime1.compareTo(prime2);
	}

	private void buildPrimeValDataMap(List<WaitScheData> dataList) {
		primeDataValMap = new HashMap<>();
		// Each map starts empty, so getPrimeVal always finds a map for its dimension even when no
		// item carries an id of that kind.
		Map<Long, Object> projectId2ProjectTypeMap = new HashMap<>();
		Map<Long, Object> supplierId2SupTypeMap = new HashMap<>();
		Map<Long, Object> paymentTypeId2TypeMap = new HashMap<>(16);
		Map<Long, Object> fundFlowItemId2TypeMap = new HashMap<>(16);

		// 预处理数据，收集动态值类型查询所需要的信息
		List<PayScheCalcModel> scheDataList = dataList.stream().map(WaitScheData::getPayScheData).collect(Collectors.toList());
		Set<Long> projectIdSet = new HashSet<>();
		Set<Long> supplierIdSet = new HashSet<>();
		Set<Long> paymentTypeIdSet = new HashSet<>(16);
		Set<Long> fundFlowItemIdSet = new HashSet<>(16);
		// Only non-null, non-zero ids are collected, and a receiver id counts as a supplier only
		// when the receiver type is SUPPLIER. The sets drop duplicate ids, so each id is queried
		// once.
		for(PayScheCalcModel scheData : scheDataList) {
			if(AsstActTypeEnum.SUPPLIER.getValue().equals(scheData.getRecType())) {
				Long recId = scheData.getRecId();
				if (recId != null && !recId.equals(0L)) {
					supplierIdSet.add(recId);
				}
			}
			Long projectId  = scheData.getProjectId();
			if(projectId != null && !projectId.equals(0L)){
				projectIdSet.add(projectId);
			}
			Long paymentTypeId  = scheData.getPaymenttypeId();
			if(paymentTypeId != null && !paymentTypeId.equals(0L)){
				paymentTypeIdSet.add(paymentTypeId);
			}
			Long fundUsageId  = scheData.getFundUsageId();
			if(fundUsageId != null && !fundUsageId.equals(0L)){
				fundFlowItemIdSet.add(fundUsageId);
			}
		}

		// Queries run only for non-empty id sets.
		if(!projectIdSet.isEmpty()) {
			projectId2ProjectTypeMap = buildBaseDataGroupIdMap("bd_project", projectIdSet);
		}

		if(!supplierIdSet.isEmpty()) {
			supplierId2SupTypeMap = buildBaseDataGroupIdMap("bd_supplier", supplierIdSet);
		}
		if(!paymentTypeIdSet.isEmpty()) {
			paymentTypeId2TypeMap = buildBaseDataIdMap("cas_paymentbilltype", paymentTypeIdSet);
		}
		if(!fundFlowItemIdSet.isEmpty()) {
			fundFlowItemId2TypeMap = buildBaseDataIdMap("cas_fundflowitem", fundFlowItemIdSet);
		}

		primeDataValMap.put(PsdEffectEleEnum.PROJECTSORT.getValue(), projectId2ProjectTypeMap);
		primeDataValMap.put(PsdEffectEleEnum.SUPPLIERSORT.getValue(), supplierId2SupTypeMap);
		primeDataValMap.put(PsdEffectEleEnum.PAYBILLTYPE.getValue(), paymentTypeId2TypeMap);
		primeDataValMap.put(PsdEffectEleEnum.FUNDFLOWITEM.getValue(), fundFlowItemId2TypeMap);
	}

	/**
	 * Returns a Date for the two date dimensions and a string id for every other dimension, so
	 * that it can match the rule's stored values. Missing, zero or unloaded ids give null, which
	 * ranks last. An unsupported dimension throws KDBizException.
	 */
	public Object getPrimeVal( PayScheCalcModel data, String primeDimType){
		if(PsdEffectEleEnum.APPLYDATE.getValue().equals(primeDimType)) {
			return data.getApplyDate();
		}
		if(PsdEffectEleEnum.EXPECTPAYDATE.getValue().equals(primeDimType)){
			return data.getExpectDate();
		}

		if(PsdEffectEleEnum.PROJECTSORT.getValue().equals(primeDimType)){
			Map<Long, Object> map = primeDataValMap.get(PsdEffectEleEnum.PROJECTSORT.getValue());
			Long projectId = data.getProjectId();
			if(projectId != null && !projectId.equals(0L)) {
				// The lookup holds the project's group id, stored as 0L when the project has no
				// group, so 0 is treated as having no type.
				Long typeId = (Long) map.get(data.getProjectId());
				if (typeId != null && !typeId.equals(0L)) {
					return typeId.toString();
				}
			}
			return null;
		}
		if(PsdEffectEleEnum.PROJECTGROUP.getValue().equals(primeDimType)){
			return data.getProjectId() != null ? data.getProjectId().toString() : null;
		}
		if(PsdEffectEleEnum.SUPPLIERGROUP.getValue().equals(primeDimType)){
			if(AsstActTypeEnum.SUPPLIER.getValue().equals(data.getRecType())) {
				return data.getRecId() != null ? data.getRecId().toString() : null;
			}
			return null;
		}
		if(PsdEffectEleEnum.SUPPLIERSORT.getValue().equals(primeDimType)){
			if(AsstActTypeEnum.SUPPLIER.getValue().equals(data.getRecType())) {
				Long supplierId = data.getRecId();
				Map<Long, Object> map = primeDataValMap.get(PsdEffectEleEnum.SUPPLIERSORT.getValue());
				if(supplierId != null && !supplierId.equals(0L)) {
					Long typeId = (Long) map.get(supplierId);
					if (typeId != null && !typeId.equals(0L)) {
						return typeId.toString();
					}
				}
				return null;
			}
			return null;
		}
		if(PsdEffectEleEnum.PAYBILLTYPE.getValue().equals(primeDimType)){
			Long paymentTypeId = data.getPaymenttypeId();
			Map<Long, Object> map = primeDataValMap.get(PsdEffectEleEnum.PAYBILLTYPE.getValue());
			if(paymentTypeId != null && !paymentTypeId.equals(0L)) {
				// The stored value is the loaded record, so its own id is returned; an id the
				// query did not find yields null.
				DynamicObject paymentType = (DynamicObject) map.get(paymentTypeId);
				if (paymentType != null && EmptyUtil.isNoEmpty(paymentType)) {
					Long objectId = paymentType.getLong("id");
					return objectId.toString();
				}
			}
			return null;
		}
		if(PsdEffectEleEnum.FUNDFLOWITEM.getValue().equals(primeDimType)){
			Long fundUsageId  = data.getFundUsageId();
			Map<Long, Object> map = primeDataValMap.get(PsdEffectEleEnum.FUNDFLOWITEM.getValue());
			if(fundUsageId != null && !fundUsageId.equals(0L)) {
				DynamicObject fundFlowItem = (DynamicObject) map.get(fundUsageId);
				if (EmptyUtil.isNoEmpty(fundFlowItem)) {
					Long objectId = fundFlowItem.getLong("id");
					return objectId.toString();
				}
			}
			return null;
		}
		throw new KDBizException(ResManager.loadKDString("维度类型不支持。","SumSchePrimeRule_1",
				"tmc-psd-business",new Object[0]));
	}


	private Map<Long, Object> buildBaseDataGroupIdMap(String entityName, Set<Long> entityIds){
		// Reads only id and group for the given ids; ids missing from the result are also missing
		// from the returned map.
		Map<Object, DynamicObject> baseDataMap = TmcDataServiceHelper.loadFromCache(entityName, "id, group", new QFilter("id", "in", entityIds).toArray());
		return baseDataMap.values().stream().collect(Collectors.toMap(o -> (Long) o.getPkValue(), o -> {
			DynamicObject group = o.getDynamicObject("group");
			return group != null ? group.getPkValue() : 0L;
		}));
	}

	private Map<Long, Object> buildBaseDataIdMap(String entityName, Set<Long> entityIds){
		Map<Object, DynamicObject> baseDataMap = TmcDataServiceHelper.loadFromCache(entityName, "id", new QFilter("id", "in", entityIds).toArray());
		// Keeps the whole loaded record per id; getPrimeVal later reads its id field.
		return baseDataMap.values().stream().collect(Collectors.toMap(o -> (Long) o.getPkValue(), Function.identity()));
	}



}
