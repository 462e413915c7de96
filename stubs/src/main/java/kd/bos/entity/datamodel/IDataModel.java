// Stand-in for the host platform's IDataModel: the data model of an open form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    DynamicObjectCollection getEntryEntity(String entryKey);

    void setValue(String propertyKey, Object value, int rowIndex);
}
