/*
 * Converts payment schedule records between platform DynamicObjects, the PayScheCalcModel used for
 * calculation, and rows of the form's "entryentity". Every conversion is driven by the
 * configuration list loaded in the constructor, where each entry pairs a calc-model property name
 * with an optional bill property name and carries editable and unique flags. Reading builds one
 * PaySchePropVal per entry and reduces base data to primary keys. Writing back resolves those keys
 * through PayScheBaseDataProvider, then rebuilds the draft-info entry, taking drafts from the
 * merged record of the same batch when one exists. Form writes put plain values before base-data
 * values.
 */
package kd.tmc.psd.business.service.paysche.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheDraftInfo;
import kd.tmc.psd.business.service.paysche.data.calc.PaySchePropVal;
import kd.tmc.psd.business.service.paysche.data.config.PayScheConfigData;
import kd.tmc.psd.business.service.paysche.data.provider.PayScheBaseDataProvider;
import kd.tmc.psd.common.untils.StringUtils;

/**
 * 付款计划数据转换
 */
public class PayScheDataTransfer {

    private static Log logger = LogFactory.getLog(PayScheDataTransfer.class);

    /**
     * 付款计划配置
     */
    private List<PayScheConfigData> psdConfigDataList;

    /**
     * Configuration is loaded once per instance, so an instance does not see configuration loaded
     * after it was built.
     */
    public PayScheDataTransfer() {
        this.psdConfigDataList = PayScheConfigData.load();
    }

    public List<PayScheCalcModel> transScheDataToCalcModelList(List<DynamicObject> dataList) {
        // Null or empty input gives an immutable empty list; otherwise there is one model per
        // record, in input order.
        if (dataList == null || dataList.size() == 0) {
            return Collections.emptyList();
        }
        List<PayScheCalcModel> modelList = new ArrayList<>(10);
        PayScheCalcModel calcModel;
        for (DynamicObject data : dataList) {
            calcModel = transDataToCalcModel(data);
            modelList.add(calcModel);
        }
        return modelList;
    }

    /**
     * 将查询到的付款计划单数据转化为付款计划计算模型
     */
    public PayScheCalcModel transDataToCalcModel(DynamicObject data) {
        // Keyed by calc property name, so every configured key is present even when the record
        // lacks that property; a name repeated in the configuration keeps only its last entry.
        Map<String, PaySchePropVal> dataMap = new HashMap<>(10);   //计划实例数据
        PayScheCalcModel calcModel = new PayScheCalcModel(dataMap);
        DynamicObjectType objectType = data.getDynamicObjectType();
        for (PayScheConfigData configData : psdConfigDataList) {
            String scheCalcProp = configData.getScheCalcProp();
            String scheBillProp = configData.getScheBillProp();
            boolean editable = configData.isEditable();
            boolean unique = configData.isUnique();
            PaySchePropVal propVal = new PaySchePropVal();
            propVal.setScheCalcProp(scheCalcProp);
            propVal.setScheProp(scheBillProp);
            propVal.setEditable(editable);
            propVal.setCombineUnique(unique);
            propVal.setPayScheDataSetting(configData.getPayScheDataSetting());
            DynamicProperty prop = null;
            // Schedule bill records are read by bill property name, and entries with no bill name
            // are skipped; other records are read by calc property name.
            if ("psd_schedulebill".equals(objectType.getName())) {
                //付款计划单数据
                if (EmptyUtil.isNotEmpty(scheBillProp)) {
                    prop = objectType.getProperty(scheBillProp);
                }
            } else {
                //付款计划（合并后）数据
                prop = objectType.getProperty(scheCalcProp);
            }
            // When the property is missing on the record, setPropVal is not called and the value
            // is left as the new PaySchePropVal holds it.
            if (prop != null) {
                setPropVal(propVal, prop, prop.getValue(data));
            }
            dataMap.put(scheCalcProp, propVal);
        }
        // A schedule bill takes its id from its primary key and loads its draft info entry; other
        // records take the id from "e_id".
        if ("psd_schedulebill".equals(objectType.getName())) {
            calcModel.setScheId((Long) data.getPkValue());
            calcModel.initPayScheDraftInfo(data.getDynamicObjectCollection("draftinfoentry"));
        } else {
            calcModel.setScheId(data.getLong("e_id"));
        }
        if (data.containsProperty("entrys")) {
            DynamicObjectCollection entries = data.getDynamicObjectCollection("entrys");
            // Only the first "entrys" row supplies the pay bill id.
            if (entries != null && entries.size() > 0) {
                DynamicObject entry = entries.get(0);
                long payBillId = entry.getLong("e_payid");
                calcModel.setPayBillId(payBillId);
            }
        }
        return calcModel;
    }

    /**
     * Base data is stored as its primary key, and multi-base data as the list of the keys under
     * "fbasedataid"; other values are stored unchanged. Example: a multi-base value holding
     * objects with keys 5 and 7 becomes [5, 7].
     */
    private void setPropVal(PaySchePropVal propVal, DynamicProperty prop, Object val) {
        if (val != null) {
            if (prop instanceof BasedataProp) {
                DynamicObject baseDataVal = (DynamicObject) val;
                val = baseDataVal.getPkValue();
            } else if (prop instanceof MulBasedataProp) {
                DynamicObjectCollection multiBaseDataVal = (DynamicObjectCollection) val;
                val = multiBaseDataVal.stream()
                        .map(o -> o.getDynamicObject("fbasedataid").getPkValue())
                        .collect(Collectors.toList());
            }
            propVal.setData(val);
        } else {
            propVal.setData(null);
        }
    }

    /**
     * 计算的计划实例执行结果转换写入到付款计划对象中
     */
    public void transCalcModelPropsToPayScheData(List<DynamicObject> scheDataList, List<PayScheCalcModel> calcModelList, Map<String, PayScheCalcModel> mergeData) {
        PayScheBaseDataProvider dataProvider = new PayScheBaseDataProvider(calcModelList);
        // Records are indexed by primary key, and the first record wins on duplicate keys; models
        // with no matching record are skipped.
        Map<Object, DynamicObject> scheDataMap = scheDataList.stream().collect(Collectors.toMap(DynamicObject::getPkValue, o -> o, (a, b) -> a));
        for (PayScheCalcModel calcModel : calcModelList) {
            Long scheId = calcModel.getScheId();
            DynamicObject scheData = scheDataMap.get(scheId);
            if (scheData == null) {
                continue;
            }
            transCalcModelPropsToPayScheData(scheData, calcModel, dataProvider, mergeData);
        }
    }

    /**
     * 单行计划数据转换
     */
    @SuppressWarnings("unchecked")
    public void transCalcModelPropsToPayScheData(DynamicObject scheData, PayScheCalcModel calcModel, PayScheBaseDataProvider dataProvider, Map<String, PayScheCalcModel> mergeData) {
        // Only values with a bill property name are written back. The property type is looked up
        // on the provider's calc entry type by calc name, so stored keys can be turned back into
        // objects.
        for (PaySchePropVal propVal : calcModel.getDataMap().values()) {
            String propName = propVal.getScheProp();
            if (EmptyUtil.isEmpty(propName)) {
                continue;
            }
            DynamicProperty prop = dataProvider.getCalcEntryProp()
                    .getProperty(propVal.getScheCalcProp());

            if (prop instanceof BasedataProp) {
                logger.info("{} 为基础数据类型。", prop);
                String entityType;
                if (prop instanceof ItemClassProp) {
                    // For an ItemClassProp, the entity type is the model's own value of the type
                    // property, so that value has to be present in the data map.
                    entityType = calcModel.getCalcPropVal(((ItemClassProp) prop).getTypePropName());
                } else {
                    entityType = ((BasedataProp) prop).getBaseEntityId();
                }
                // The entity type is passed through StringUtils.checkEntityType with these two
                // names before the object is loaded.
                entityType = StringUtils.checkEntityType(entityType, "cas_recbill_f7", "cas_recbill");
                DynamicObject baseDataVal = dataProvider.getBaseData(entityType, propVal.getData());
                scheData.set(propName, baseDataVal);
            } else if (prop instanceof MulBasedataProp) {
                logger.info("{} 为多基础数据类型。", prop);
                String entityType = ((MulBasedataProp) prop).getBaseEntityId();
                List<DynamicObject> baseDataList = dataProvider.getMultiBaseData(entityType, (List<Object>) propVal.getData());
                // An empty resolved list clears the field rather than writing an empty collection.
                if (baseDataList.size() > 0) {
                    DynamicObjectCollection multiPropVal = TmcDataServiceHelper.generateMultiPropValue(scheData, propName, baseDataList.toArray(new DynamicObject[0]));
                    scheData.set(propName, multiPropVal);
                } else {
                    scheData.set(propName, null);
                }
            } else {
                scheData.set(propName, propVal.getData());
            }
        }

        //设置草稿流水信息
        List<PayScheDraftInfo> payScheDraftInfos = calcModel.getPayScheDraftInfos();
        // Draft infos may be replaced by those of the merged record of the same batch.
        payScheDraftInfos = getPayScheDraftInfos(scheData, calcModel, dataProvider, mergeData, payScheDraftInfos);

        DynamicObjectCollection draftinfoEntryCol = scheData.getDynamicObjectCollection("draftinfoentry");
        // The entry is cleared before it is rebuilt, so it mirrors the list exactly, and an empty
        // list leaves it empty.
        draftinfoEntryCol.clear();
        if (EmptyUtil.isNoEmpty(payScheDraftInfos)) {
            DynamicObject draftinfoEntry;
            for (PayScheDraftInfo payScheDraftInfo : payScheDraftInfos) {
                draftinfoEntry = draftinfoEntryCol.addNew();
                draftinfoEntry.set("de_draftinfo", payScheDraftInfo.getDraftId());
                draftinfoEntry.set("de_transferamt", payScheDraftInfo.getTransferAmt());
                draftinfoEntry.set("de_draftlogid", payScheDraftInfo.getDraftLogId());
            }
        }
    }

    /**
     * 获取付款计划 草稿分配流水信息
     */
    private List<PayScheDraftInfo> getPayScheDraftInfos(DynamicObject scheData, PayScheCalcModel calcModel,
                                                        PayScheBaseDataProvider dataProvider, Map<String, PayScheCalcModel> mergeData,
                                                        List<PayScheDraftInfo> payScheDraftInfos) {
        // 校验是否和合并单据数据一致
        String batchNum = calcModel.getBatchnum();
        // The model's own draft infos are kept unless it has a batch number, mergeData has a
        // record for that batch, and that record has draft infos. Example: batch B maps to a
        // record with drafts 3 and 4, so this row gets draft numbers 3 and 4 and that record's
        // infos.
        if(StringUtils.isEmpty(batchNum)){
            return payScheDraftInfos;
        }
        // ------------ 保持和合并单据数据一致 ---------------
        PayScheCalcModel payScheCalcModel = mergeData.get(batchNum);
        if(payScheCalcModel == null){
            return payScheDraftInfos;
        }
        List<PayScheDraftInfo> draftInfos = payScheCalcModel.getPayScheDraftInfos();
        if(draftInfos == null || draftInfos.size() == 0){
            return payScheDraftInfos;
        }
        // A set, so a draft named in several infos is loaded once.
        Set<Long> draftIds = draftInfos.stream().map(o -> o.getDraftId()).collect(Collectors.toSet());
        // 保持和合并单据流水相同
        DynamicObject[] drafts = TmcDataServiceHelper.load(draftIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
        // When no draft loads, draftno is left unchanged, but the merged record's infos are still
        // returned and written.
        if(drafts.length > 0){
            DynamicObjectCollection multiPropVal = TmcDataServiceHelper.generateMultiPropValue(scheData, "draftno", drafts);
            scheData.set("draftno", multiPropVal);
        }
        return draftInfos;
    }

    /**
     * Values are sorted so plain fields are set before base-data fields; List.sort is stable, so
     * config order holds within each group. Multi-base fields are always written, and other fields
     * only when onlyForMulBaseData is false.
     */
    public void transCalcModelToCalcEntry(IDataModel dataModel, PayScheCalcModel calcModel, int rowIndex, boolean onlyForMulBaseData) {
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity("entryentity");
        DynamicObjectType entityType = entryEntity.getDynamicObjectType();
        Map<String, PaySchePropVal> dataMap = calcModel.getDataMap();
        List<PaySchePropVal> propValList = new ArrayList<>(dataMap.values());
        //对属性排序，值类型排前面，基础数据类型等排后面
        propValList.sort((o1, o2) -> {
            int sort1 = 0;
            int sort2 = 0;
            DynamicProperty prop1 = entityType.getProperty(o1.getScheCalcProp());
            DynamicProperty prop2 = entityType.getProperty(o2.getScheCalcProp());
            if (prop1 instanceof BasedataProp || prop1 instanceof MulBasedataProp) {
                sort1 = 100;
            }
            if (prop2 instanceof BasedataProp || prop2 instanceof MulBasedataProp) {
                sort2 = 100;
            }
            // Example: a plain field scores 0 and a base-data field 100, giving -100, so the plain
            // field comes first; two fields of the same kind compare equal.
            return sort1 - sort2;
        });

        for (PaySchePropVal propVal : propValList) {
            String propName = propVal.getScheCalcProp();
            Object val = propVal.getData();
            DynamicProperty property = entityType.getProperty(propName);
            if (property instanceof MulBasedataProp) {
                //多基础数据类型
                List<Object> valList = (List<Object>) val;
                // An empty or null key list clears the field instead of writing an empty array.
                if (valList != null && valList.size() > 0) {
                    dataModel.setValue(propName, valList.toArray(), rowIndex);
                } else {
                    dataModel.setValue(propName, null, rowIndex);
                }
                continue;
            }
            if (!onlyForMulBaseData) {
                //其它数据类型
                try {
                    // A failure while setting one field is logged and skipped, so the remaining
                    // fields are still written.
                    dataModel.setValue(propName, val, rowIndex);
                } catch (Exception e) {
                    logger.info("error:", e);
                }
            }
        }
    }

    /**
     * 字段映射，将计划实例结果转换为计算分录的字段值（不含多基础数据类型）
     */
    public List<Map<String, Object>> transCalcModelToCalcEntry(IDataModel dataModel, List<PayScheCalcModel> calcModelList) {
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity("entryentity");
        DynamicObjectType entityType = entryEntity.getDynamicObjectType();
        // Builds one field map per model without writing to the form; multi-base fields are left
        // out, and a name not found on the entry type gives a null property, so it is kept.
        return calcModelList.stream().map(o -> {
            Map<String, Object> dataMap = new HashMap<>();
            for (PaySchePropVal propVal : o.getDataMap().values()) {
                DynamicProperty prop = entityType.getProperty(propVal.getScheCalcProp());
                if (!(prop instanceof MulBasedataProp)) {
                    dataMap.put(propVal.getScheCalcProp(), propVal.getData());
                }
            }
            return dataMap;
        }).collect(Collectors.toList());
    }
}
