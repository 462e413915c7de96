/*
 * Extension point that adds fields of its own to the pay info pushed to the cash module. The
 * returned map (null = none) becomes PaySchePayInfo.secondaryFields.
 */
package kd.sdk.tmc.psd.extpoint.task;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 付款排程推付款单二开扩展属性组装接口
 */
public interface IAssemblySecondaryDevFields {

    Map<String, Object> assemblySecondaryDevFields(DynamicObject scheduleBill);
}
