/*
 * One value of a schedule handed to extensions: the calc-model key, the schedule-bill field it
 * maps to, and the value.
 */
package kd.sdk.tmc.psd.extpoint.param;

import java.io.Serializable;

/**
 * 付款排程属性值
 */
public class PaySchedulePropVal implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 排程计算属性 */
    private String scheCalcProp;
    /** 付款排程单属性 */
    private String scheProp;
    private Object data;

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

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
