/*
 * Value holder of one calc-model property: the calc key, the schedule-bill field it is written
 * back to (empty: not written back), the editable / combine-unique flags, the data setting of the
 * property and the value. PayScheCalcModel writes it with fastjson class names and reads it back,
 * so every property is a plain field with a standard getter and setter, and data is declared as the
 * type variable so its runtime type travels with it.
 */
package kd.tmc.psd.business.service.paysche.data.calc;

import java.io.Serializable;

/**
 * 排程计算属性值
 */
public class PaySchePropVal<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 计算模型属性 */
    private String scheCalcProp;
    /** 排程单属性 */
    private String scheProp;
    private boolean editable;
    /** 合并唯一性属性 */
    private boolean combineUnique;
    /** 数据设置，如期望付款日的来源 */
    private String payScheDataSetting;
    private T data;

    public String getScheCalcProp() {
        return scheCalcProp;
    }

    public void setScheCalcProp(String scheCalcProp) {
        this.scheCalcProp = scheCalcProp;
    }

    public String getScheProp() {
        return scheProp;
    }

    public void setScheProp(String scheProp) {
        this.scheProp = scheProp;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isCombineUnique() {
        return combineUnique;
    }

    public void setCombineUnique(boolean combineUnique) {
        this.combineUnique = combineUnique;
    }

    public String getPayScheDataSetting() {
        return payScheDataSetting;
    }

    public void setPayScheDataSetting(String payScheDataSetting) {
        this.payScheDataSetting = payScheDataSetting;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
