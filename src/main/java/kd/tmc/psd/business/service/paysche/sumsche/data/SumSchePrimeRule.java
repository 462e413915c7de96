/*
 * Holds one priority rule: a dimension type and its values in priority order, as parsed from JSON.
 * getDimCate assigns each dimension to a category. That category decides whether the values form a
 * flat PrimeRuleVal list (CONST), a list of groups (GRP, BTP, BD), or no list at all (dates). The
 * factories, valToJson, printVal and the comparator that reads sortedValList all branch on this
 * category.
 */
package kd.tmc.psd.business.service.paysche.sumsche.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.psd.common.enums.PsdEffectEleEnum;

public class SumSchePrimeRule<T> {

	/**
	 * Date dimensions, which are ordered by date and carry no value list.
	 */
	public static final int DIM_CATE_NULL = 0;

	/**
	 * Sort dimensions, whose values form a flat list with one rank per value.
	 */
	public static final int DIM_CATE_CONST = 1;

	/**
	 * This and the next two categories hold lists of lists, where every value in one inner list
	 * shares that list's rank.
	 */
	public static final int DIM_CATE_GRP = 2;

	public static final int DIM_CATE_BTP = 3;

	public static final int DIM_CATE_BD = 4;

	// 维度类型
	private String dimType;
	// 已排序的 维度值
	private List<T> sortedValList;

	/**
	 * 根据 dimType, valJson ，构造 SumSchePrimeRule
	 */
	public static SumSchePrimeRule<?> createRuleFromJson(String dimType, String valJson){

		// An unknown dimType throws from getDimCate before any parsing. Date dimensions fall
		// through to a rule with only dimType set, so valJson is ignored and sortedValList stays
		// null.
		int cate = SumSchePrimeRule.getDimCate(dimType);
		if(DIM_CATE_CONST == cate){
			return SumSchePrimeRule.createTypeRuleFromJson(dimType,valJson);
		}
		else if (DIM_CATE_GRP == cate ||
				DIM_CATE_BTP == cate ||
				DIM_CATE_BD == cate){
			return SumSchePrimeRule.createGrpRuleFromJson(dimType,valJson);
		}
		SumSchePrimeRule<Object> rule = new SumSchePrimeRule<>();
		rule.setDimType(dimType);
		return rule;
	}

	/**
	 * 构造固定分组优先级规则
	 */
	public static SumSchePrimeRule<List<PrimeRuleVal>> createGrpRuleFromJson(String dimType, String valJson){

		SumSchePrimeRule<List<PrimeRuleVal>> rule = new SumSchePrimeRule<>();
		rule.setDimType(dimType);
		// The TypeReference keeps the nested generic type, so inner elements come back as
		// PrimeRuleVal rather than generic JSON objects.
		List<List<PrimeRuleVal>> sortedValList = JSON.parseObject(valJson, new TypeReference<List<List<PrimeRuleVal>>>() {});
		rule.setSortedValList(sortedValList);
		return rule;
	}

	/**
	 * 构造固定类型优先级规则
	 */
	public static SumSchePrimeRule<PrimeRuleVal> createTypeRuleFromJson(String dimType, String valJson){

		SumSchePrimeRule<PrimeRuleVal> rule = new SumSchePrimeRule<>();
		rule.setDimType(dimType);
		List<PrimeRuleVal> sortedValList = JSON.parseArray( valJson, PrimeRuleVal.class);
		rule.setSortedValList(sortedValList);
		return rule;
	}

	/**
	 *  获取维度类型的类别
	 */
	public static int getDimCate(String dimType){
		if( PsdEffectEleEnum.APPLYDATE.getValue().equals(dimType) ||
				PsdEffectEleEnum.EXPECTPAYDATE.getValue().equals(dimType)){
			return DIM_CATE_NULL;
		}
		else if (PsdEffectEleEnum.PROJECTSORT.getValue().equals(dimType) ||
				PsdEffectEleEnum.SUPPLIERSORT.getValue().equals(dimType)){
			return DIM_CATE_CONST;
		}
		else if (PsdEffectEleEnum.SUPPLIERGROUP.getValue().equals(dimType) ||
				PsdEffectEleEnum.PROJECTGROUP.getValue().equals(dimType)){
			return DIM_CATE_GRP;
		}
		else if (PsdEffectEleEnum.PAYBILLTYPE.getValue().equals(dimType)){
			return DIM_CATE_BTP;
		}
		else if (PsdEffectEleEnum.FUNDFLOWITEM.getValue().equals(dimType)){
			return DIM_CATE_BD;
		}
		else{
			throw new KDBizException(ResManager.loadKDString("维度类型不支持。","SumSchePrimeRule_1",
					"tmc-psd-business",new Object[0]));
		}
	}

	/**
	 * 将 维度值转换为Json
	 */
	public String valToJson(){
		// The output has the same shape that the matching factory parses back.
		return JSON.toJSONString(this.getSortedValList());
	}

	/**
	 * 拼接维度值名称用于展示，超长时截取前1024个字符
	 */
	public String printVal(){
		StringBuilder sb = new StringBuilder();
		List<T> sortedList = this.getSortedValList();
		if(sortedList == null){
			return null;
		}
		int cate = getDimCate(this.dimType);
		// Each CONST name ends in ','. Each group's names are joined by ',' and the group ends in
		// ';', so groups [[a,b],[c]] build "a,b;c;".
		for(T t : sortedList){
			if(DIM_CATE_CONST == cate){
				PrimeRuleVal val = (PrimeRuleVal) t;
				sb.append(val.getName()).append(',');
			}
			else if (DIM_CATE_GRP == cate ||
					DIM_CATE_BTP == cate ||
					DIM_CATE_BD == cate)
			{
				List<String> valList = ((List<PrimeRuleVal>) t).stream().map(PrimeRuleVal::getName).collect(Collectors.toList());
				sb.append(String.join(",", valList)).append(';');
			}
			else{
				break;
			}
		}
		if(sb.length()>0){
			// Up to 1024 chars, the trailing separator is dropped, giving "a,b;c"; otherwise the
			// first 1024 chars are kept as they are.
			return sb.toString().length() <= 1024 ? sb.substring(0,sb.length()-1) : sb.substring(0,1024);
		}
		// An empty or missing value list gives null rather than an empty string.
		return null;
	}

	public String getDimType() {
		return dimType;
	}

	public void setDimType(String dimType) {
		this.dimType = dimType;
	}

	public List<T> getSortedValList() {
		return sortedValList;
	}

	public void setSortedValList(List<T> sortedValList) {
		this.sortedValList = sortedValList;
	}

	@Override
	public String toString() {
		return "SumSchePrimeRule{" +
				"dimType='" + dimType + '\'' +
				", sortedValList=" + sortedValList +
				'}';
	}
}
