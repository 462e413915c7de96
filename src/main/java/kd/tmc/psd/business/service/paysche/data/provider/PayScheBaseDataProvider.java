/*
 * Preloads every base data record referenced by a list of calculation models and serves them from
 * memory. The constructor walks every property value of every model and uses the calc entry type
 * to tell single, item-class and multi base data references apart. It groups their ids by entity
 * type with duplicates merged, then loads each group in one call. getBaseData and getMultiBaseData
 * only read that map and never query, so anything not referenced by the initial models is not
 * found.
 */
package kd.tmc.psd.business.service.paysche.data.provider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.calc.PaySchePropVal;
import kd.tmc.psd.common.untils.StringUtils;

/**
 * 付款排程生成过程中的基础资料缓存对象，保证每个付款单等其他基础资料只查询一次
 */
public class PayScheBaseDataProvider implements IBaseDataProvider {

    private static Log logger = LogFactory.getLog(PayScheBaseDataProvider.class);

    /**
     * Entity type to (primary key to loaded record); filled only in the constructor and read-only
     * afterwards. An entity type appears only if at least one id was collected for it.
     */
    private Map<String, Map<Object, DynamicObject>> baseDataMap = new HashMap<>();

    private DynamicObjectType calcEntryProp;

    /**
     * The calc entry type has to be set before initDataMap, since the scan looks up each property
     * in it.
     */
    public PayScheBaseDataProvider(List<PayScheCalcModel> calcModelList) {
        this.calcEntryProp = PayScheCalcModel.getCalcEntryType();
        initDataMap(calcModelList);
    }

    private void initDataMap(List<PayScheCalcModel> calcModelList) {
        Map<String, Set<Object>> baseDataIdMap = new HashMap<>();
        for (PayScheCalcModel calcModel : calcModelList) {
            for (PaySchePropVal propVal : calcModel.getDataMap().values()) {
                DynamicProperty scheEntryProp = this.calcEntryProp.getProperty(propVal.getScheCalcProp());
                String entityType;
                List<Object> idList = new ArrayList<>();
                // A value whose property is unknown to the calc entry type, or whose data is null,
                // adds nothing to the cache.
                if (scheEntryProp == null || propVal.getData() == null) {
                    continue;
                }
                if (scheEntryProp instanceof BasedataProp) {
                    if (scheEntryProp instanceof ItemClassProp) {
                        ItemClassProp itemClassProp = (ItemClassProp) scheEntryProp;
                        // For an item class property the target entity is not fixed by metadata:
                        // it is read from the model's own value of the companion type property, so
                        // two models can send the same field to different entities.
                        entityType = calcModel.getCalcPropVal(itemClassProp.getTypePropName());
                    }
                    else {
                        entityType = ((BasedataProp) scheEntryProp).getBaseEntityId();
                    }
                    idList.add(propVal.getData());
                }
                else if (scheEntryProp instanceof MulBasedataProp) {
                    entityType = ((MulBasedataProp) scheEntryProp).getBaseEntityId();
                    // A multi base data value has to be a List of ids here; all of them are
                    // collected under the property's base entity.
                    idList.addAll((List) propVal.getData());
                }
                else {
                    continue;
                }
                // The entity type passes through StringUtils.checkEntityType with cas_recbill_f7
                // and cas_recbill before it becomes the grouping key, so getBaseData callers must
                // use the key as it comes out of this step.
                entityType = StringUtils.checkEntityType(
                        entityType, "cas_recbill_f7", "cas_recbill");
                // A null entity type, e.g. an item class value whose type field is empty, drops
                // the ids instead of failing.
                if (idList.size() > 0 && entityType != null) {
                    Set<Object> idSet =
                            baseDataIdMap.computeIfAbsent(entityType, key -> new HashSet<>());
                    // Ids go into one HashSet per entity type, so an id referenced by ten models
                    // is loaded once.
                    idSet.addAll(idList);
                }
            }
        }

        for (Map.Entry<String, Set<Object>> entry : baseDataIdMap.entrySet()) {
            String entityType = entry.getKey();
            Set<Object> idSet = entry.getValue();
            if (idSet.size() > 0) {
                // One bulk load per entity type; records are keyed by their own primary key value,
                // and ids that match no record are simply absent.
                Map<Object, DynamicObject> dataMap = Arrays.stream(
                        TmcDataServiceHelper.load(idSet.toArray(),
                                EntityMetadataCache.getDataEntityType(entityType)))
                        .collect(Collectors.toMap(DataEntityBase::getPkValue, item -> item));
                baseDataMap.put(entityType, dataMap);
            }
        }

    }

    @Override
    public List<DynamicObject> getMultiBaseData(String entityType, List<Object> idList) {
        List<DynamicObject> dataList = new ArrayList<>();
        // A null or empty id list gives a new empty list, never null.
        if (idList == null || idList.size() == 0) {
            return dataList;
        }
        Map<Object, DynamicObject> dataMap = baseDataMap.get(entityType);
        if (dataMap == null) {
            return dataList;
        }
        // The result keeps idList's order and silently drops ids that were not preloaded; lookups
        // use equals, so an id must have the same Java type as the loaded key (Long 100 does not
        // find String "100").
        for (Object id : idList) {
            DynamicObject data = dataMap.get(id);
            if (data != null) {
                dataList.add(data);
            }
        }
        return dataList;
    }

    @Override
    public DynamicObject getBaseData(String entityType, Object id) {
        // Returns null for a null id, for an entity type with no preloaded ids, or for an id that
        // was not loaded; there is no fallback query.
        if (id == null) {
            return null;
        }
        Map<Object, DynamicObject> dataMap = baseDataMap.get(entityType);
        DynamicObject data = null;
        if (dataMap != null) {
            data = dataMap.get(id);
        }
        return data;
    }

    @Override
    public DynamicObjectType getCalcEntryProp() {
        return this.calcEntryProp;
    }
}
