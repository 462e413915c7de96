/*
 * Resolves base data referenced by calc-model rows, and gives the row type of the calc entry.
 */
package kd.tmc.psd.business.service.paysche.data.provider;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 基础资料提供者
 */
public interface IBaseDataProvider {

    DynamicObject getBaseData(String entityType, Object id);

    List<DynamicObject> getMultiBaseData(String entityType, List<Object> idList);

    DynamicObjectType getCalcEntryProp();
}
