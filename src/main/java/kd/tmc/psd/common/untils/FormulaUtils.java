/*
 * Matches stored filter conditions against schedule data: the condition's formula is evaluated by
 * the platform formula engine with the values its variables (dotted paths allowed) have on the
 * object. Also builds the plain schedule-bill object such conditions are matched against.
 */
package kd.tmc.psd.common.untils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.formula.FormulaEngine;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 公式工具
 */
public class FormulaUtils {

    /** 计算值都是付款排程单的字段 */
    private static final String PLAIN_ENTITY = "psd_schedulebill";

    /**
     * 数据是否满足条件；条件为空时满足
     *
     * @param entityNumber  条件所属实体
     * @param conditionJson 条件（CRCondition 的 JSON）
     * @param data          数据
     */
    public static boolean isMatch(String entityNumber, String conditionJson, DynamicObject data) {
        // The JSON is parsed and expanded into a full formula against the entity's metadata; a
        // blank formula means there is no condition, so every object matches.
        CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
        String formula = condition.buildFullFormula(MetadataServiceHelper.getDataEntityType(entityNumber));
        if (formula == null || formula.trim().isEmpty()) {
            return true;
        }
        Map<String, Object> vars = new HashMap<>(16);
        // Each variable the engine finds is resolved on data by its path, so a variable the object
        // lacks becomes null instead of failing.
        for (String var : FormulaEngine.extractVariables(formula)) {
            vars.put(var, getPathValue(data, var));
        }
        // Only a Boolean true result matches; a null or non-Boolean result counts as no match.
        return Boolean.TRUE.equals(FormulaEngine.execExcelFormula(formula, vars));
    }

    /**
     * 按属性定义和值构建付款排程单的普通对象；基础资料值（主键或主键列表）加载为完整对象，
     * 以便条件中的 payee.number 之类路径可以取值
     */
    public static DynamicObject buildPlainObject(Map<String, Object> dataMap, Map<String, IDataEntityProperty> classMap) {
        // Only properties listed in classMap are set, so extra dataMap keys are ignored, and a
        // listed property with no value is set to null.
        DynamicObject obj = new DynamicObject(MetadataServiceHelper.getDataEntityType(PLAIN_ENTITY));
        for (Map.Entry<String, IDataEntityProperty> entry : classMap.entrySet()) {
            String key = entry.getKey();
            IDataEntityProperty prop = entry.getValue();
            Object value = dataMap.get(key);
            // A value that is already a DynamicObject is stored as it is, so callers can pass
            // loaded records.
            if (value == null || value instanceof DynamicObject) {
                obj.set(key, value);
            } else if (prop instanceof MulBasedataProp) {
                String baseEntity = ((MulBasedataProp) prop).getBaseEntityId();
                List<DynamicObject> records = new ArrayList<>();
                // A multi-basedata value must be a List of ids; ids the cache load returns null
                // for are dropped, so [5, 6] with only 5 existing keeps one record.
                for (Object id : (List<?>) value) {
                    DynamicObject record = BusinessDataServiceHelper.loadSingleFromCache(id, baseEntity);
                    if (record != null) {
                        records.add(record);
                    }
                }
                obj.set(key, TmcDataServiceHelper.generateMultiPropValue(obj, key, records.toArray(new DynamicObject[0])));
            } else if (prop instanceof BasedataProp) {
                // For an item-class property the target entity is read from its type field in
                // dataMap; if that field is missing or empty, the raw id is kept.
                String baseEntity = prop instanceof ItemClassProp
                        ? (String) dataMap.get(((ItemClassProp) prop).getTypePropName())
                        : ((BasedataProp) prop).getBaseEntityId();
                DynamicObject record = baseEntity == null || baseEntity.isEmpty() ? null
                        : BusinessDataServiceHelper.loadSingleFromCache(value, baseEntity);
                // When no record is found, the raw id is stored so the value is still there.
                obj.set(key, record != null ? record : value);
            } else {
                obj.set(key, value);
            }
        }
        return obj;
    }

    /** 按点分路径取值；引用对象取其主键 */
    private static Object getPathValue(DynamicObject data, String path) {
        Object value = data;
        // Goes one segment at a time; for payee.number, payee must be a property of the object and
        // hold a DynamicObject whose type has number, and any gap returns null.
        for (String name : path.split("\\.")) {
            if (!(value instanceof DynamicObject)
                    || ((DynamicObject) value).getDynamicObjectType().getProperty(name) == null) {
                return null;
            }
            value = ((DynamicObject) value).get(name);
        }
        // A path that ends on a reference yields its primary key, so a condition on payee compares
        // ids and not objects.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
