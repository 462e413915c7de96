/*
 * Holds one payment-schedule entry as a map from entry property keys to PaySchePropVal holders,
 * with typed getters and setters that all go through getCalcProp, which throws a KDBizException
 * for any key the map lacks. On top of that map it converts apply amounts by exchange rate,
 * recomputes remaining balances, builds grouping keys, walks split chains to their root entry, and
 * allocates draft amounts into PayScheDraftInfo records. Copies are made by a JSON round trip
 * through serialize and deserialize, which carry only the property map, the draft infos and the
 * merged entries, so the other fields are reset on copy. createVirtualPaySche uses that copy to
 * build one summed entry that stands for several merged entries.
 */
package kd.tmc.psd.business.service.paysche.data.calc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.login.utils.StringUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;
import kd.tmc.psd.common.enums.QuotationEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.untils.FormulaUtils;

public class PayScheCalcModel implements Serializable {

	/**
	 * Keyed by entry property name such as "e_amount"; every typed accessor reads and writes the
	 * holder under its key, so the set of keys present at construction decides which accessors
	 * work.
	 */
	private Map<String, PaySchePropVal> dataMap;
	
	/**
	 * Draft allocation records, rebuilt by either initPayScheDraftInfo overload and carried
	 * through serialize under the "draftInfo" key.
	 */
	List<PayScheDraftInfo> payScheDraftInfos;
	
	/**
	 * Not written by serialize, so copies made by clone or cloneBean start as false.
	 */
	private boolean notMatchAutoScheRule;

	/**
	 * Entries folded into a virtual entry by createVirtualPaySche; serialized only when non-empty,
	 * so a round trip turns an empty list into null.
	 */
	private List<PayScheCalcModel> mergeScheduleList;

	/**
	 * Read by reCalcBalance: when set and sharing this entry's batch number, a negative balance is
	 * left as is instead of clearing the amounts. Not serialized, so copies lose it.
	 */
	private PayScheCalcModel mergedPayScheCalcModel;

	/**
	 * Not written by serialize, so copies made by clone or cloneBean start at 0.
	 */
	private long payBillId;
	
	/**
	 * The map is kept as given, so later changes the caller makes to it show through in this
	 * model.
	 */
	public PayScheCalcModel(Map<String, PaySchePropVal> dataMap) {
		this.dataMap = dataMap;
	}
	
	/**
	 * Returns the live map; changes made through it change this model.
	 */
	public Map<String, PaySchePropVal> getDataMap(){
		return dataMap;
	}

	/**
	 * 虚拟一笔排程用于合并排排程时的后续处理
	 * 此排程为所有排程数据的综合
	 */
	public static PayScheCalcModel createVirtualPaySche(List<PayScheCalcModel> originPaySches, boolean isFormDB) {
		// Written to both the chosen master entry and the virtual entry so the two can be linked
		// after merging.
		String masterId = StringUtils.randomWord(32); // 排程合并时的标记
		PayScheCalcModel mainPaySche = null;
		// 优先获取 主数据 的款项
		Optional<PayScheCalcModel> first = originPaySches.stream()
				.filter(Objects::nonNull)
				.filter(PayScheCalcModel::isMasterData)
				.findFirst();
		// Requires a non-empty list whose first element is non-null; the master flag is set on the
		// original entry, not on a copy.
		if (!first.isPresent()) { // 无主数据时取第一笔作为主数据
			mainPaySche = originPaySches.get(0);
			mainPaySche.setMasterData(true);
		} else {
			mainPaySche = first.get();
		}
		mainPaySche.setMasterDataId(masterId);
		// Cloning after the master id is set means the copy inherits the master's values and draft
		// infos; the lines below then overwrite identity, counts and sums.
		PayScheCalcModel virtualPaySche = PayScheCalcModel.clone(mainPaySche);
		virtualPaySche.setScheNumber(String.format("%s-VIRTUAL", virtualPaySche.getScheNumber())); // 虚拟排程编号
		virtualPaySche.setSummaryId(-1L); //  虚拟排程用-1标记
		virtualPaySche.setMasterDataId(masterId);
		virtualPaySche.setMergerCnt(originPaySches.size()); // 合并款项数据量
		virtualPaySche.setMergeScheduleList(originPaySches); // 关联被合并的款项
		virtualPaySche.setArchiveMerger(true);
		// A newly generated id for t_psd_schedulebill, with the new-data flag below, marks the
		// virtual entry as a row to insert.
		virtualPaySche.setScheId(DB.genLongId("t_psd_schedulebill"));
		virtualPaySche.setNewScheData(true); // 标记虚拟排程为新增的单据
		virtualPaySche.setMasterData(false);
		virtualPaySche.setScheNumber(null);
		BigDecimal applyAmt = BigDecimal.ZERO;
		BigDecimal balanceAmt = BigDecimal.ZERO;
		BigDecimal draftAmt = BigDecimal.ZERO;
		BigDecimal scheAmt = BigDecimal.ZERO;
		List<Long> billDraftIds = new ArrayList<>(originPaySches.size());
		// Sums over every merged entry, master included; balance uses getActualBalanceAmt, so
		// entries with status TONEXT or YETCHARGEBACK add zero. Example: apply amounts 300 and 150
		// give 450.
		for (PayScheCalcModel originPaySch : originPaySches) {
			applyAmt = applyAmt.add(originPaySch.getApplyAmt());
			balanceAmt = balanceAmt.add(originPaySch.getActualBalanceAmt());
			draftAmt = draftAmt.add(originPaySch.getDraftBillAmt());
			scheAmt = scheAmt.add(originPaySch.getScheAmt());
			List<Long> draftBills = originPaySch.getDraftBillIds();
			if (draftBills != null && draftBills.size() > 0) {
				billDraftIds.addAll(draftBills);
			}
		}
		virtualPaySche.setApplyAmt(applyAmt);
		virtualPaySche.setScheBalance(balanceAmt);
		virtualPaySche.setDraftBillAmt(draftAmt);
		virtualPaySche.setScheAmt(scheAmt);
		// Draft ids are de-duplicated before the helper sums their amounts; the difference from
		// the summed apply amount is stored only when the virtual entry is in dibs mode. Example:
		// drafts totalling 500 against 450 applied give 50, while a draft total of zero gives zero
		// rather than -450.
		if (billDraftIds.size() > 0) {
			BigDecimal draftAmount = PayScheHelper.getDraftsAmts(billDraftIds.stream().distinct().collect(Collectors.toList()));
			BigDecimal balance = draftAmount.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : draftAmount.subtract(applyAmt);
			if (virtualPaySche.isBillDibs()) {
				virtualPaySche.setBalance(balance);
			}
		}
		// When loaded from the database, the draft infos copied from the master are pointed at the
		// virtual entry's new id and flagged as archive-merged.
		if (EmptyUtil.isNoEmpty(virtualPaySche.getPayScheDraftInfos()) && isFormDB) {
			virtualPaySche.getPayScheDraftInfos().stream().forEach(o -> {o.setPayScheId(virtualPaySche.getScheId()); o.setArchiveMerger(true);});
		}
		return virtualPaySche;
	}

	/**
	 * 标记款项是否未命中自动排程规则
	 */
	public boolean isNotMatchAutoScheRule() {
		return notMatchAutoScheRule;
	}
	
	public void setNotMatchAutoScheRule(boolean notMatchAutoScheRule) {
		this.notMatchAutoScheRule = notMatchAutoScheRule;
	}

	/**
	 * Indirect quotation divides by the rate at scale 10 and ignores the scale argument; any other
	 * quotation multiplies and rounds half up to scale. Example: 700 at rate 7 gives
	 * 100.0000000000 indirect, or 4900.00 direct with scale 2. TONEXT and YETCHARGEBACK entries
	 * return zero.
	 */
	public BigDecimal getActualApplyAmt(int scale) {
		String scheStatus = this.getScheStatus();
		if(ScheStatusEnum.TONEXT.getValue().equals(scheStatus) || ScheStatusEnum.YETCHARGEBACK.getValue().equals(scheStatus)){
			return BigDecimal.ZERO;
		}
		String quotation = this.getQuotation();
		if(QuotationEnum.INDIRECT.getValue().equals(quotation)) {
			return this.getApplyAmt().divide(this.getExchangerate(), 10, RoundingMode.HALF_UP);
		}
		return this.getApplyAmt().multiply(this.getExchangerate()).setScale(scale, BigDecimal.ROUND_HALF_UP);
	}
	
	/**
	 * Same status rule as getActualApplyAmt: TONEXT and YETCHARGEBACK entries count as having no
	 * balance; otherwise the stored e_balanceamt is returned unchanged.
	 */
	public BigDecimal getActualBalanceAmt() {
		if(ScheStatusEnum.TONEXT.getValue().equals(this.getScheStatus()) 
				|| ScheStatusEnum.YETCHARGEBACK.getValue().equals(this.getScheStatus())) {
			return BigDecimal.ZERO;
		}
		return this.getScheBalance();
	}
	
	/**
	 * 排程重新计算剩余可支付金额或本次支付不能超过支付申请金额
	 * @param scale 金额精度
	 * @return true:可支付金额为负数，本次支付和票据金额清零，并重算可支付金额
	 */
	@SuppressWarnings("rawtypes")
	public boolean reCalcBalance(int scale) {
		String quotation = this.getQuotation();
		// Amount paid this time is the schedule amount plus the draft amount, rounded to scale
		// before comparison.
		BigDecimal totalAmt = this.getScheAmt().add(this.getDraftBillAmt()).setScale(scale, BigDecimal.ROUND_HALF_UP);
		BigDecimal applyAmt;
		if(QuotationEnum.INDIRECT.getValue().equals(quotation)) {
			applyAmt = this.getApplyAmt().divide(this.getExchangerate(), 10, RoundingMode.HALF_UP);
		} else {
			applyAmt = this.getApplyAmt().multiply(this.getExchangerate()).setScale(scale, BigDecimal.ROUND_HALF_UP);
		}
		// Worked example, direct quotation, rate 1, scale 2: apply 100, schedule 80 and draft 30
		// give total 110 and balance -10.
		BigDecimal balance = applyAmt.subtract(totalAmt).setScale(scale, BigDecimal.ROUND_HALF_UP);
		boolean isMoreThanApplyAmount = false;

		PayScheCalcModel mergedModel = this.getMergedPayScheCalcModel();
		// A negative balance clears both amounts unless the entry belongs to a merged model with
		// the same batch number. Continuing the example: balance becomes 110 + (-10) = 100, the
		// full converted apply amount, total becomes 0 and true is returned. With a non-negative
		// balance the amounts stay and false is returned.
		if ((mergedModel == null || !mergedModel.getBatchnum().equals(this.getBatchnum())) && BigDecimal.ZERO.compareTo(balance) > 0) {
			balance = totalAmt.add(balance);
			totalAmt = BigDecimal.ZERO; 
			this.setScheAmt(BigDecimal.ZERO);
			this.setDraftBillAmt(BigDecimal.ZERO);
			isMoreThanApplyAmount = true;
		}
		// Both paths write balance and total back, so callers read the results from e_balanceamt
		// and e_totalamt.
		this.setScheBalance(balance);
		this.setTotalAmt(totalAmt);
		return isMoreThanApplyAmount;
	}

	/**
	 * 判断排程本次支付是否超过支付申请金额
	 * @param scale 金额精度
	 * @return true:可支付金额为负数，本次支付和票据金额清零
	 */
	@SuppressWarnings("rawtypes")
	public boolean isNegativeBalance(int scale) {
		// Same conversion and balance arithmetic as reCalcBalance, but only the two amounts are
		// cleared; balance and total are not stored and the merged model is not consulted.
		String quotation = this.getQuotation();
		BigDecimal totalAmt = this.getScheAmt().add(this.getDraftBillAmt()).setScale(scale, BigDecimal.ROUND_HALF_UP);
		BigDecimal applyAmt;
		if(QuotationEnum.INDIRECT.getValue().equals(quotation)) {
			applyAmt = this.getApplyAmt().divide(this.getExchangerate(), 10, RoundingMode.HALF_UP);
		} else {
			applyAmt = this.getApplyAmt().multiply(this.getExchangerate()).setScale(scale, BigDecimal.ROUND_HALF_UP);
		}
		BigDecimal balance = applyAmt.subtract(totalAmt).setScale(scale, BigDecimal.ROUND_HALF_UP);
		boolean isMoreThanApplyAmount = false;

		// A negative converted apply amount never triggers clearing. Example: apply 100, schedule
		// 80, draft 30 clears both amounts and returns true; apply -50 returns false whatever the
		// amounts.
		if (applyAmt.compareTo(BigDecimal.ZERO) >= 0 && BigDecimal.ZERO.compareTo(balance) > 0) {
			this.setScheAmt(BigDecimal.ZERO);
			this.setDraftBillAmt(BigDecimal.ZERO);
			isMoreThanApplyAmount = true;
		}
		return isMoreThanApplyAmount;
	}
	
	/**
	 * Returns the root of this entry's split chain when that root is another entry in the list, or
	 * null when this entry is itself the root. Example: C split from B, B split from A, A with
	 * split id 0 gives A's id for C and null for A.
	 */
	public static Long getTopSplitId(PayScheCalcModel payScheCalcModel, List<PayScheCalcModel> payScheDataList) {
		Long prevId = getPrevSplitId(payScheCalcModel, payScheDataList);
		if(!payScheCalcModel.getScheId().equals(prevId)) {
			return prevId;
		}
		return null;
	}
	
	@SuppressWarnings("rawtypes")
	public <T> PaySchePropVal<T> getCalcProp(String scheCalcProp) {
		// Unchecked cast: the caller's expected type is not checked here, so a mismatched type
		// only fails where the value is used.
		PaySchePropVal data = dataMap.get(scheCalcProp);
		if(data == null) {
			throw new KDBizException(
					String.format(
							ResManager.loadKDString("排程处理单分录属性未找到：%s。", "PayScheCalcModel_0",
									"tmc-psd-business", new Object[0]),
							scheCalcProp));
		}
		return (PaySchePropVal<T>)data;
	}
	
	public <T> T getCalcPropVal(String scheCalcProp) {
		PaySchePropVal<T> calc = getCalcProp(scheCalcProp);
		return calc.getData();
	}
	
	/**
	 * Replaces the data in an existing holder; it cannot add a key, so setting an absent property
	 * throws.
	 */
	public <T> void setCalcPropVal(String scheCalcProp, T val) {
		PaySchePropVal<T> data = this.getCalcProp(scheCalcProp);;
		data.setData(val);
    }

	/**
	 * Copies values for every key of this model, so calcModel must hold all of them or getCalcProp
	 * throws; the holder objects stay and only their data changes.
	 */
	public void replaceData(PayScheCalcModel calcModel) {
		for (String prop : dataMap.keySet()) {
			this.setCalcPropVal(prop, calcModel.getCalcPropVal(prop));
		}
	}

	/** 根据指定属性更新数据 */
	public void updateData(PayScheCalcModel calcModel, List<String> needProps) {
		// Each listed key must exist in both models.
		for (String prop : needProps) {
			this.setCalcPropVal(prop, calcModel.getCalcPropVal(prop));
		}
	}

	private static Long getPrevSplitId(PayScheCalcModel payScheCalcModel, List<PayScheCalcModel> payScheDataList) {
		Long splitSourceId = payScheCalcModel.getSplitId();
		List<Long> payScheDataIds = payScheDataList.stream().map(PayScheCalcModel::getScheId).collect(Collectors.toList());
		// The chain stops at this entry when it has no split source (null, or 0, which getSplitId
		// returns for null) or when the source is not in the list.
		if(splitSourceId == null || splitSourceId.equals(0L) || payScheDataIds.indexOf(splitSourceId) == -1) {
			return payScheCalcModel.getScheId();
		} else {
			// Recurses on the source entry to follow the chain upward.
			for(PayScheCalcModel data : payScheDataList) {
				Long scheId = data.getScheId();
				if(scheId.equals(splitSourceId)) {
					return getPrevSplitId(data, payScheDataList);
				}
			}
			return null;
		}
	}
	
	/**
	 * Joins each property's group value with "___" in list order, so the same values in another
	 * order give another key. Example: currency 1 and amount 5 give "1___5.0000000000___"; a null
	 * value appears as "null".
	 */
	public String getGroupKey(List<String> groupCalcProps) {
		StringBuilder groupKey = new StringBuilder();
		for(String calcProp : groupCalcProps) {
			Object val = getGroupVal(calcProp);
			groupKey.append(val).append("___");
		}
		return groupKey.toString();
	}
	
	/**
	 * 获取分组键
	 * date:只分组年月日
	 * BigDecimal:四舍五入，精度10
	 */
	public Object getGroupVal(String groupCalcProp) {
		// Dates go through DateUtils.getDataFormat and then to epoch milliseconds, so the key part
		// is a Long. Decimals are set to scale 10 so 1.5 and 1.50 both become 1.5000000000 and
		// group together.
		Object val = this.getCalcPropVal(groupCalcProp);
		if(val instanceof Date) {
			val = DateUtils.getDataFormat((Date)val, true);
			val = ((Date)val).getTime();
		} else if(val instanceof BigDecimal){
			val = ((BigDecimal)val).setScale(10, RoundingMode.HALF_UP);
		}
		return val;
	}
	
	/**
	 * Looks up the row type of the "entryentity" collection of the psd_schebillcalc entity from
	 * the metadata cache.
	 */
	public static DynamicObjectType getCalcEntryType() {
		return ((DynamicCollectionProperty) EntityMetadataCache.getDataEntityType("psd_schebillcalc")
                .getProperty("entryentity")).getDynamicCollectionItemPropertyType();
	}
	
	public String serialize() {
		// Each holder is written to its own JSON string with class names so typed values such as
		// Long and BigDecimal come back with their types; the outer map is then written as plain
		// strings.
		Map<String, String> serializedDataMap = new HashMap<>(10);
		for(Entry<String, PaySchePropVal> entry : dataMap.entrySet()) {
			PaySchePropVal value = entry.getValue();
			String serializedVal = JSON.toJSONString(value, getSerializeFeature());
			serializedDataMap.put(entry.getKey(), serializedVal);
		}
		String draftInfoJSON = JSON.toJSONString(getPayScheDraftInfos(), getSerializeFeature());
		// draftInfo and mergeScheduleInfo share the key space with property names and deserialize
		// treats these two keys specially, so no property may use either name.
		serializedDataMap.put("draftInfo", draftInfoJSON);
		String mergeScheduleInfo = EmptyUtil.isNoEmpty(getMergeScheduleList()) ? JSON.toJSONString(getMergeScheduleList(), getSerializeFeature()) : null;
		serializedDataMap.put("mergeScheduleInfo", mergeScheduleInfo);
		return JSON.toJSONString(serializedDataMap);
	}
	
	/**
	 * Deep copy by a JSON round trip; notMatchAutoScheRule, mergedPayScheCalcModel and payBillId
	 * are not serialized and come back as defaults.
	 */
	public static PayScheCalcModel clone(PayScheCalcModel originPaySche) {
		String originPayScheJsonStr = originPaySche.serialize();
		return PayScheCalcModel.deserialize(originPayScheJsonStr);
	}
	
	@SdkDeprecated
	public static String serializeList(List<PayScheCalcModel> calcModelList) {
		List<String> serializedList = calcModelList.stream()
				.map(PayScheCalcModel::serialize).collect(Collectors.toList());
		return JSON.toJSONString(serializedList);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static PayScheCalcModel deserialize(String serializeString) {
		Map<String, PaySchePropVal> dataMap = new HashMap<>(10);
		// The outer map is read as strings, then each value is parsed on its own according to its
		// key.
		Map<String, String> serializedDataMap = JSON.parseObject(serializeString,
                new TypeReference<Map<String, String>>() {});
		List<PayScheDraftInfo> payScheDraftInfos = null;
		List<PayScheCalcModel> mergeScheduleList = null;
		for(Entry<String, String> entry : serializedDataMap.entrySet()) {
			if("draftInfo".equals(entry.getKey())) {
				payScheDraftInfos = JSON.parseArray(entry.getValue(), PayScheDraftInfo.class);
			} else if ("mergeScheduleInfo".equals(entry.getKey())) {
				// An empty or null merge string leaves mergeScheduleList null.
				if (EmptyUtil.isNoEmpty(entry.getValue())) {
					mergeScheduleList = JSON.parseArray(entry.getValue(), PayScheCalcModel.class);
				}
			} else {
				String serializedVal = entry.getValue();
				PaySchePropVal val = JSON.parseObject(serializedVal, PaySchePropVal.class);
				dataMap.put(entry.getKey(), val);
			}
		}
		PayScheCalcModel payScheCalcModel = new PayScheCalcModel(dataMap);
		payScheCalcModel.setPayScheDraftInfos(payScheDraftInfos);
		payScheCalcModel.setMergeScheduleList(mergeScheduleList);
		return payScheCalcModel;
	}
	
	/**
	 * A null array yields an empty list, and null elements are skipped rather than parsed.
	 */
	public static List<PayScheCalcModel> deserializeList(String serializeString) {
		List<PayScheCalcModel> dataList = new ArrayList<>();
		List<String> serializedList = JSON.parseArray(serializeString, String.class);
		if(null != serializedList) {
			dataList = serializedList.stream()
					.filter(Objects::nonNull)
					.map(PayScheCalcModel::deserialize)
					.collect(Collectors.toList());
		}
		return dataList;
	}

	public PayScheCalcModel cloneBean() {
		return deserialize(serialize());
	}

	private static SerializerFeature[] getSerializeFeature(){
		// IgnoreNonFieldGetter skips getters without a backing field, WriteClassName records
		// nested types for the round trip, and NotWriteRootClassName leaves the outermost object
		// untyped.
		return new SerializerFeature[] {SerializerFeature.IgnoreNonFieldGetter, SerializerFeature.WriteClassName, SerializerFeature.NotWriteRootClassName};
	}
	
	public String getSplitno() {
		return getCalcPropVal("e_splitno");
	}
	
	public void setSplitno(String splitno) {
		setCalcPropVal("e_splitno", splitno);
	}
	
	public Long getApplySettlementTypeId() {
		return getCalcPropVal("e_applysettletype");
	}

	public void setApplySettlementTypeId(Long applySettlementTypeId) {
		setCalcPropVal("e_applysettletype", applySettlementTypeId);
	}
	
	public Date getApplyDate() {
		return getCalcPropVal("e_applydate");
	}

	public void setApplyDate(Date applyDate) {
		setCalcPropVal("e_applydate", applyDate);
	}

	public String getScheNumber() {
		return getCalcPropVal("e_billno");
	}

	public void setScheNumber(String scheNumber) {
		setCalcPropVal("e_billno", scheNumber);
	}
	
	public Long getPaymenttypeId() {
		return getCalcPropVal("e_paymenttype");
	}
	
	public void setPaymenttypeId(Long paymenttypeId) {
		setCalcPropVal("e_paymenttype", paymenttypeId);
	}
	
	public String getAcctBankType() {
		return getCalcPropVal("e_acctbanktype");
	}

	public void setAcctBankType(String acctBankType) {
		setCalcPropVal("e_acctbanktype", acctBankType);
	}
	
	public Long getScheId() {
		return getCalcPropVal("e_id");
	}
	
	public void setScheId(Long scheId) {
		setCalcPropVal("e_id", scheId);
	}
	
	public Long getSummaryId() {
		return getCalcPropVal("e_summaryid");
	}
	
	public void setSummaryId(Long summaryId) {
		setCalcPropVal("e_summaryid", summaryId);
	}
	
	public Date getExpectDate() {
		return getCalcPropVal("e_expectdate");
	}
	
	public void setExpectDate(Date expectDate) {
		setCalcPropVal("e_expectdate", expectDate);
	}
	
	public Long getCurrencyId() {
		return getCalcPropVal("e_paycurrency");
	}
	
	public void setCurrencyId(Long currencyId) {
		setCalcPropVal("e_paycurrency", currencyId);
	}
	
	public Long getFundUsageId() {
		return getCalcPropVal("e_fundflowitem");
	}
	
	public void setFundUsageId(Long fundUsageId) {
		setCalcPropVal("e_fundflowitem", fundUsageId);
	}
	
	public BigDecimal getScheAmt() {
		return getCalcPropVal("e_amount");
	}

	public Long getSettleTypeId() {
		return getCalcPropVal("e_settletype");
	}
	
	public void setScheAmt(BigDecimal scheAmt) {
		setCalcPropVal("e_amount", scheAmt);
	}

	public void setSettleTypeId(Long settleTypeId) {
		setCalcPropVal("e_settletype", settleTypeId);
	}
	
	public Long getAcctBankId() {
		return getCalcPropVal("e_acctbank");
	}
	
	public void setAcctBankId(Long acctBankId) {
		setCalcPropVal("e_acctbank", acctBankId);
	}
	
	public String getPayeeBankNum(){
		return getCalcPropVal("e_payeebanknum");
	}
	
	public String getPayeeBankName() {
		return getCalcPropVal("e_payeebankname");
	}
	
	public String getPayChannel() {
		return getCalcPropVal("e_paymentchannel");
	}

	public void setPayChannel(String payChannel) {
		setCalcPropVal("e_paymentchannel", payChannel); 
	}
	
	public BigDecimal getDraftBillAmt(){
		return getCalcPropVal("e_draftamt");
	}
	
	public void setDraftBillAmt(BigDecimal draftBillAmt) {
		setCalcPropVal("e_draftamt", draftBillAmt);
	}
	
	public String getDraftPayMethod() {
		return getCalcPropVal("e_draftpaymethod");
	}
	
	public void setDraftPayMethod(String draftPayMethod) {
		setCalcPropVal("e_draftpaymethod", draftPayMethod);
	}
	
	public String getDraftpaychannel() {
		return getCalcPropVal("e_draftpaychannel");
	}

	public void setDraftpaychannel(String draftpaychannel) {
		setCalcPropVal("e_draftpaychannel", draftpaychannel);
	}
	
	public Long getDraftSettleTypeId() {
		return getCalcPropVal("e_draftsettletype");
	}
	
	public void setDraftSettleTypeId(Long draftSettleTypeId) {
		setCalcPropVal("e_draftsettletype", draftSettleTypeId);
	}
	
	public List<Long> getDraftBillIds(){
		return getCalcPropVal("e_draftno");
	}

	/**
	 * Unlike getLimitbankIds, a missing e_limitbank key yields an empty list instead of a
	 * KDBizException; a present key with null data still returns null.
	 */
	public List<Long> getLimitbankIdsNoError() {
		PaySchePropVal<List<Long>> data = dataMap.get("e_limitbank");
		if(data == null) {
			return new ArrayList<>(0);
		}
		return data.getData();
	}

	public List<Long> getLimitbankIds() {
		return getCalcPropVal("e_limitbank");
	}
	
	public void setLimitbankIds(List<Long> limitbankIds) {
		setCalcPropVal("e_limitbank", limitbankIds);
	}
	
	public void setDraftBillIds(List<Long> draftBillIds) {
		setCalcPropVal("e_draftno", draftBillIds);
	}
	
	public BigDecimal getApplyAmt() {
		return getCalcPropVal("e_applyamt");
	}

	public void setApplyAmt(BigDecimal applyAmt) {
		setCalcPropVal("e_applyamt", applyAmt);
	}

	public BigDecimal getScheBalance() {
		return getCalcPropVal("e_balanceamt");
	}
	
	public void setScheBalance(BigDecimal scheBalance){
		setCalcPropVal("e_balanceamt", scheBalance);
	}
	
	public String getScheStatus() {
		return getCalcPropVal("e_schedulstatus");
	}
	
	public void setScheStatus(String scheStatus) {
		setCalcPropVal("e_schedulstatus", scheStatus);
	}
	
	public String getBatchnum() {
		return getCalcPropVal("e_batchnum");
	}
	
	public void setBatchnum(String batchnum) {
		setCalcPropVal("e_batchnum", batchnum);
	}
	
	public String getBatchnumBak() {
		return getCalcPropVal("e_batchnumbak");
	}
	
	public void setBatchnumBak(String batchnumBak) {
		setCalcPropVal("e_batchnumbak", batchnumBak);
	}
	
	public Long getSplitId() {
		// The stored value may be another numeric type or text after a JSON round trip, so it is
		// normalized through toString; null becomes 0, which getPrevSplitId treats as no split
		// source.
		return Optional.ofNullable(getCalcPropVal("e_splitid")).map(o -> Long.valueOf(o.toString())).orElseGet(() -> 0L);
	}
	
	public void setSplitId(Long splitId) {
		setCalcPropVal("e_splitid", splitId);
	}
	
	public Long getOrgId() {
		return getCalcPropVal("e_company");
	}
	
	public void setOrgId(Long orgId) {
		setCalcPropVal("e_company", orgId);
	}
	
	/**
	 * A null value reads as false; the key itself must still exist.
	 */
	public boolean isNewScheData() {
		Boolean val = getCalcPropVal("e_newschedata");
		if(val == null) {
			return false;
		}
		return val;
	}
	
	public void setNewScheData(boolean newScheData) {
		setCalcPropVal("e_newschedata", newScheData);
	}
	
	public Long getProjectId() {
		return getCalcPropVal("e_project");
	}
	
	public void setProjectId(Long projectId) {
		setCalcPropVal("e_project", projectId);
	}
	
	public Long getRecId() {
		return getCalcPropVal("e_recid");
	}
	
	public void setRecId(Long recId) {
		setCalcPropVal("e_recid", recId);
	}
	
	public String getRecType() {
		return getCalcPropVal("e_payeetype");
	}
	
	public void setRecType(String recType) {
		setCalcPropVal("e_payeetype", recType);
	}
	
	public Integer getPrimary() {
		return getCalcPropVal("e_prime");
	}
	
	public void setPrimary(Integer primary) {
		setCalcPropVal("e_prime", primary);
	}
	
	public Long getApplyCurrencyId() {
		return getCalcPropVal("e_currency");
	}
	
	public void setApplyCurrencyId(Long applyCurrencyId) {
		setCalcPropVal("e_currency", applyCurrencyId);
	}
	
	public String getSourceBillNo() {
		return getCalcPropVal("e_sourcebillnumber");
	}
	
	public String getSourceBillType() {
		return getCalcPropVal("e_sourcebilltype");
	}
	
	public Boolean getIsNeedFin() {
		Boolean val = getCalcPropVal("e_isneedfin");
		if(val == null) {
			return false;
		}
		return val;
	}
	
	public void setIsNeedFin(Boolean isNeedFin) {
		setCalcPropVal("e_isneedfin", isNeedFin);
	}
	
	public Date getCreateTime() {
		return getCalcPropVal("e_createtime");
	}
	
	public void setCreateTime(Date createTime) {
		setCalcPropVal("e_createtime", createTime);
	}
	
	public Long getExratetable() {
		return getCalcPropVal("e_exratetable");
	}
	
	public void setExratetable(Long exratetable) {
		setCalcPropVal("e_exratetable", exratetable);;
	}
	
	public BigDecimal getExchangerate() {
		return getCalcPropVal("e_exchangerate");
	}
	
	public void setExchangerate(BigDecimal exchangerate) {
		setCalcPropVal("e_exchangerate", exchangerate);;
	}
	
	/**
	 * An empty quotation is treated as direct, so amount conversion multiplies by the rate by
	 * default.
	 */
	public String getQuotation() {
		String quotation = getCalcPropVal("e_quotation");
		if(EmptyUtil.isEmpty(quotation)) {
			return QuotationEnum.DIRECT.getValue();
		}
		return quotation;
	}

	public String getPayeeName() {
		return getCalcPropVal("e_payeename");
	}
	
	public void setPayeeName(String name) {
		setCalcPropVal("e_payeename", name);
	}

	public void setFreezeStatus(String freezeStatus){
		setCalcPropVal("e_freezestatus", freezeStatus);
	}

	public String getFreezeStatus(){
		return getCalcPropVal("e_freezestatus");
	}

	public void setTotalAmt(BigDecimal totalAmt) {
		setCalcPropVal("e_totalamt", totalAmt);;
	}

	public BigDecimal getTotalAmt() {
		return getCalcPropVal("e_totalamt");
	}

	public void setPayeeAcct(Long acctId) {
		setCalcPropVal("e_payeeacct", acctId);;
	}

	public Long getPayeeAcct() {
		return getCalcPropVal("e_payeeacct");
	}

	public void setPayeeBank(Long bankId) {
		setCalcPropVal("e_payeebank", bankId);;
	}

	public Long getPayeeBank() {
		return getCalcPropVal("e_payeebank");
	}

	public void setApplyPayChannel(String applyPayChannel){
		setCalcPropVal("e_applypaychannel", applyPayChannel);
	}

	public String getApplyPayChannel() {
		return getCalcPropVal("e_applypaychannel");
	}

	public void setDiffSplit(boolean diffSplit) {
		setCalcPropVal("e_issplit", diffSplit);
	}

	public boolean isDiffSplit() {
		Boolean val = getCalcPropVal("e_issplit");
		if(val == null) {
			return false;
		}
		return val;
	}

	public void setTransferPost(String transferPost){
		// Empty input is ignored, so the previously stored transfer post is kept.
		if (EmptyUtil.isEmpty(transferPost))
			return;
		setCalcPropVal("e_transferpost", transferPost);
	}

	public String getTransferPost(){
		return getCalcPropVal("e_transferpost");
	}
	
	public Date getExpectPayDate() {
		return getCalcPropVal("e_expectpaydate");
	}
	
	public void setExpectPayDate(Date expectPayDate) {
		setCalcPropVal("e_expectpaydate", expectPayDate);
	}
	
	public BigDecimal getWaitpayAmt() {
		return getCalcPropVal("e_waitpayamt");
	}
	
	public void setWaitpayAmt(BigDecimal waitpayamt) {
		setCalcPropVal("e_waitpayamt", waitpayamt);
	}

	public Long getApplyAcct() {
		return getCalcPropVal("e_applyacctbank");
	}

	public void setWaitpayAmt(Long applyAcct) {
		setCalcPropVal("e_applyacctbank", applyAcct);
	}

	/**
	 * 标记为主数据
	 */
	public boolean isMasterData() {
		return getCalcPropVal("e_ismasterdata");
	}

	public void setMasterData(boolean masterData) {
		setCalcPropVal("e_ismasterdata", masterData);
	}

	public String getMasterDataId() {
		return getCalcPropVal("e_masterdataid");
	}

	public void setMasterDataId(String masterDataId) {
		setCalcPropVal("e_masterdataid", masterDataId);
	}

	public Integer getMergerCnt() {
		return getCalcPropVal("e_mergercnt");
	}

	public void setMergerCnt(Integer mergerCnt) {
		setCalcPropVal("e_mergercnt", mergerCnt);
	}

	/**
	 * Null reads as false here, while isBillDibs returns its Boolean as stored.
	 */
	public boolean isArchiveMerger() {
		Boolean result = getCalcPropVal("e_isarchivemerger");
		return result == null ? false : result;
	}

	public void setArchiveMerger(boolean archiveMerger) {
		setCalcPropVal("e_isarchivemerger", archiveMerger);
	}

	public Boolean isBillDibs() {
		return getCalcPropVal("e_isbilldibs");
	}

	public void setBillDibs(Boolean isBillDibs) {
		setCalcPropVal("e_isbilldibs", isBillDibs);
	}

	public BigDecimal getBalance() {
		return getCalcPropVal("e_balance");
	}

	public void setBalance(BigDecimal balance) {
		setCalcPropVal("e_balance", balance);
	}

	public Long getDibsBalance() {
		return getCalcPropVal("e_dibsbalance");
	}

	public void setDibsBalance(Long dibsBalance) {
		setCalcPropVal("e_dibsbalance", dibsBalance);
	}

	public Long getItemPayee() {
		return getCalcPropVal("e_itempayee");
	}

	public void setItemPayee(Long itemPayee) {
		setCalcPropVal("e_itempayee", itemPayee);
	}

	public String getItemPayeeType() {
		return getCalcPropVal("e_itempayeetype");
	}

	public void setItemPayeeType(String type) {
		setCalcPropVal("e_itempayeetype", type);
	}


	public String getLcArrivalNo() {
		return getCalcPropVal("e_lcarrival");
	}

	public Long getDraftAcctBankId() {
		return getCalcPropVal("e_draftpayacct");
	}

	public void setDraftAcctBankId(Long draftPayAcctId) {
		setCalcPropVal("e_draftpayacct", draftPayAcctId);
	}

	public Long getCrossTranType() {
		return getCalcPropVal("e_crosstrantype");
	}

	public void setCrossTranType(Long crossTranTypeId) {
		setCalcPropVal("e_crosstrantype", crossTranTypeId);
	}

	public List<PayScheDraftInfo> getPayScheDraftInfos() {
		return payScheDraftInfos;
	}

	public void setPayScheDraftInfos(List<PayScheDraftInfo> payScheDraftInfos) {
		this.payScheDraftInfos = payScheDraftInfos;
	}
	
	
	
	/**
	 * Rebuilds the draft allocation records for this entry's draft ids, spending a pool of draft
	 * amount plus schedule balance. Every id from getDraftBillIds must have an object in
	 * draftMapRelation, since its issplit flag is read on every path, and existing records must
	 * not repeat a draft id because Collectors.toMap rejects duplicate keys.
	 */
	public void initPayScheDraftInfo(Map<Long, DynamicObject> draftMapRelation) {

		List<PayScheDraftInfo> payScheDraftInfos = new ArrayList<>(0);
		List<Long> draftBillIds = getDraftBillIds();
		List<PayScheDraftInfo> payScheDrafts = getPayScheDraftInfos();
		Map<Long, PayScheDraftInfo> draftInfoMap = new HashMap<>(16);
		if(payScheDrafts != null){
			for(PayScheDraftInfo payScheDraftInfo: payScheDrafts){
				Long draftId = payScheDraftInfo.getDraftId();
				draftInfoMap.put(draftId,payScheDraftInfo);
			}
		}
		// originDraftAmount keeps the starting pool for the over-allocation check below. Example:
		// draft amount 100 and balance 20 give a pool of 120.
		BigDecimal remainDraftAmount = this.getDraftBillAmt()==null?BigDecimal.ZERO:this.getDraftBillAmt();
		BigDecimal scheBalance = this.getScheBalance();
		remainDraftAmount = remainDraftAmount.add(scheBalance);
		BigDecimal originDraftAmount = BigDecimal.ZERO;
		originDraftAmount = originDraftAmount.add(remainDraftAmount);
		if(!EmptyUtil.isEmpty(draftBillIds)) {
			// a.历史老数据的分配金额都存在transferamt
			// b.新款项的初始可用金额和已分单子付款单的金额都通过availableamount方法获取
			Map<Long, BigDecimal> oldTransferAmtMap = Optional.ofNullable(this.getPayScheDraftInfos()).map(draftInfos -> draftInfos.stream().collect(Collectors.toMap(o->o.getDraftId(), o->o.getTransferAmt()))).orElseGet(()->new HashMap<>(0));

			// An entry with a batch number counts as merged; merged entries that are not archive
			// merges keep a split draft even when the pool is used up.
			boolean isMerge = EmptyUtil.isNoEmpty(getBatchnum());

			BigDecimal totalDraftAmount = BigDecimal.ZERO;

			Set<Long> removeIds = new HashSet<>(draftBillIds.size());
			for(Long draftBillId : draftBillIds) {
				DynamicObject draftDy = draftMapRelation.get(draftBillId);
				PayScheDraftInfo oldPayScheDraftInfo = draftInfoMap.get(draftBillId);
				PayScheDraftInfo payScheDraftInfo = new PayScheDraftInfo();
				payScheDraftInfo.setPayScheId(this.getScheId());
				payScheDraftInfo.setPayScheNumber(this.getScheNumber());
				payScheDraftInfo.setDraftId(draftBillId);
				BigDecimal oldTransferAmt = oldTransferAmtMap.get(draftBillId);
				BigDecimal draftAmt = BigDecimal.ZERO;
				boolean isOld = true;
				// A draft that already had a record keeps its previous transfer amount; otherwise
				// its availableamount, null read as zero, is the amount on offer.
				if (EmptyUtil.isNoEmpty(oldTransferAmt)) {
					draftAmt = oldTransferAmt;
				} else {
					draftAmt = Optional.ofNullable(draftDy.getBigDecimal("availableamount")).map(o->o).orElseGet(()->BigDecimal.ZERO);
					isOld = false;
				}
				boolean isSplit = draftDy.getBoolean("issplit");
				// Previous amounts are always kept and drawn from the pool, which may then go
				// negative.
				if(isOld) {
					payScheDraftInfo.setTransferAmt(draftAmt);
					totalDraftAmount = totalDraftAmount.add(draftAmt);
					remainDraftAmount = remainDraftAmount.subtract(draftAmt);
				} else if(isSplit && !isBillDibs()) {
					if(remainDraftAmount.compareTo(draftAmt) >= 0) {
						// 金额充足
						payScheDraftInfo.setTransferAmt(draftAmt);
						totalDraftAmount = totalDraftAmount.add(draftAmt);
						remainDraftAmount = remainDraftAmount.subtract(draftAmt);
					} else {
						// 金额不足
						if(BigDecimal.ZERO.compareTo(remainDraftAmount) >= 0 && (!isMerge || isArchiveMerger())){
							removeIds.add(draftBillId);
							// 不构造排程分单记录
							continue;
						}
						payScheDraftInfo.setTransferAmt(remainDraftAmount);
						totalDraftAmount = totalDraftAmount.add(remainDraftAmount);
						remainDraftAmount = remainDraftAmount.subtract(remainDraftAmount);
					}
				} else {
					// Any other new draft takes its full amount; the pool is reduced only when it
					// covers the amount, so on this path it never goes negative.
					payScheDraftInfo.setTransferAmt(draftAmt);
					totalDraftAmount = totalDraftAmount.add(draftAmt);
					if(remainDraftAmount.compareTo(draftAmt) >= 0) {
						remainDraftAmount = remainDraftAmount.subtract(draftAmt);
					}
				}
				// 未拆分时可用金额超流转金额不允许
				if(totalDraftAmount.compareTo(originDraftAmount) > 0 && !isSplit && !isMasterData() && !isBillDibs()) {
					// The running total already includes this draft, so an unsplit draft that
					// pushes it past the starting pool is dropped unless the entry is master data
					// or in dibs mode; its amount stays in the total that later drafts are checked
					// against.
					removeIds.add(draftBillId);
					// 不构造排程分单记录
					continue;
				}
				payScheDraftInfo.setCurrencyId(this.getApplyCurrencyId());
				payScheDraftInfo.setBillDibs(isBillDibs());
				payScheDraftInfo.setBatchnum(getBatchnum());
				payScheDraftInfo.setRptype(draftDy.getString("rptype"));
				payScheDraftInfo.setElcCirculateStatus(draftDy.getString("elccirculatestatus"));
				payScheDraftInfo.setSplit(draftDy.getBoolean("issplit"));
				payScheDraftInfo.setSonPakAmt(draftDy.getBigDecimal("amount"));
				payScheDraftInfo.setArchiveMerger(isArchiveMerger());
				// The draft log id is carried over from the previous record for the same draft,
				// otherwise 0.
				if(oldPayScheDraftInfo != null) {
					payScheDraftInfo.setDraftLogId(oldPayScheDraftInfo.getDraftLogId());
				} else {
					payScheDraftInfo.setDraftLogId(0L);
				}
				payScheDraftInfos.add(payScheDraftInfo);
			}
			// Dropped ids are removed from the list returned by getDraftBillIds, so that list
			// matches the records built here.
			if(removeIds.size() > 0) {
				draftBillIds.removeAll(removeIds);
			}
		}
		this.setPayScheDraftInfos(payScheDraftInfos);
	}

	/**
	 * Rebuilds the records from saved draft rows: amounts and log ids are read as stored, with no
	 * pool allocation; a row without de_draftinfo gets draft id 0 and no draft details.
	 */
	public void initPayScheDraftInfo(DynamicObjectCollection draftEntrys) {

		List<PayScheDraftInfo> payScheDraftInfos = new ArrayList<>(0);
		if (EmptyUtil.isNoEmpty(draftEntrys)) {
			for (DynamicObject draftEntry : draftEntrys) {
				DynamicObject draftObj = draftEntry.getDynamicObject("de_draftinfo");
				PayScheDraftInfo payScheDraftInfo = new PayScheDraftInfo();
				payScheDraftInfo.setPayScheId(this.getScheId());
				payScheDraftInfo.setPayScheNumber(this.getScheNumber());
				Long draftId = Optional.ofNullable(draftEntry.getDynamicObject("de_draftinfo")).map(o ->o.getLong("id")).orElseGet(() -> 0L);
				payScheDraftInfo.setDraftId(draftId);
				payScheDraftInfo.setTransferAmt(draftEntry.getBigDecimal("de_transferamt"));
				payScheDraftInfo.setCurrencyId(this.getApplyCurrencyId());

				payScheDraftInfo.setBillDibs(isBillDibs());
				payScheDraftInfo.setBatchnum(getBatchnum());
				payScheDraftInfo.setArchiveMerger(isArchiveMerger());
				if (draftObj != null) {
					payScheDraftInfo.setElcCirculateStatus(draftObj.getString("elccirculatestatus"));
					payScheDraftInfo.setRptype(draftObj.getString("rptype"));
					payScheDraftInfo.setSplit(draftObj.getBoolean("issplit"));
					payScheDraftInfo.setSonPakAmt(draftObj.getBigDecimal("amount"));
				}

				payScheDraftInfo.setDraftLogId(draftEntry.getLong("de_draftlogid"));
				payScheDraftInfos.add(payScheDraftInfo);
			}
		}
		this.setPayScheDraftInfos(payScheDraftInfos);
	}

	public long getPayBillId() {
		return payBillId;
	}

	public void setPayBillId(long payBillId) {
		this.payBillId = payBillId;
	}

	public Long getEntrustPayId(){
		return getCalcPropVal("e_entrustpayid");
	}

	public void setEntrustPayId(Long entrustPayId){
		setCalcPropVal("e_entrustpayid", entrustPayId);
	}

	public List<PayScheCalcModel> getMergeScheduleList() {
		return mergeScheduleList;
	}

	public void setMergeScheduleList(List<PayScheCalcModel> mergeScheduleList) {
		this.mergeScheduleList = mergeScheduleList;
	}

	public PayScheCalcModel getMergedPayScheCalcModel() {
		return mergedPayScheCalcModel;
	}

	public void setMergedPayScheCalcModel(PayScheCalcModel mergedPayScheCalcModel) {
		this.mergedPayScheCalcModel = mergedPayScheCalcModel;
	}

	/**
	 * Writes the same e_draftno key as setDraftBillIds but accepts a list of any element type.
	 */
	public void setDraftNo(List<Object> value) {
		setCalcPropVal("e_draftno", value);
	}

	/**
	 * Compares the apply currency (e_currency) with the payment currency (e_paycurrency); both
	 * must be set.
	 */
	public boolean isDiffCurrency(){
		return this.getApplyCurrencyId().compareTo(this.getCurrencyId()) != 0;
	}

	/**
	 * Keeps holders with non-null data whose own scheProp name is in fieldSet, keyed by that name,
	 * with the later holder winning on duplicates. Property definitions come from
	 * psd_schedulebill, limited to fields that entity defines, and both maps go to
	 * FormulaUtils.buildPlainObject.
	 */
	public DynamicObject getPlainScheCalBill(Set<String> fieldSet) {
		Map<String, Object> dataMap = getDataMap().values().stream()
				.filter(Objects::nonNull)
				.filter(t -> Objects.nonNull(t.getData()) && fieldSet.contains(t.getScheProp()))
				.collect(Collectors.<PaySchePropVal, String, Object>toMap(PaySchePropVal::getScheProp, PaySchePropVal::getData, (p, q) -> q));
		DataEntityPropertyCollection properties = MetadataServiceHelper.getDataEntityType("psd_schedulebill").getProperties();
		Map<String, IDataEntityProperty> classMap = fieldSet.stream().filter(t -> EmptyUtil.isNoEmpty((Object) properties.get(t)))
				.collect(Collectors.toMap(Function.identity(), properties::get));
		return FormulaUtils.buildPlainObject(dataMap, classMap);
	}

}
