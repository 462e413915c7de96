/*
 * Hands out the scheduling service.
 */
package kd.tmc.psd.business.service.paysche.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.psd.business.service.paysche.IPayScheService;
import kd.tmc.psd.business.service.paysche.service.impl.PayScheServiceImpl;

/**
 * 排程服务工厂
 */
public class PayScheServiceFactory {

    /**
     * @param defaultRules 付款单id -> 选定的默认规则，可为null
     */
    public static IPayScheService getPayScheService(Map<Long, DynamicObject> defaultRules) {
        // Each call builds a new service that holds the given map, so callers never share an
        // instance; a null map is handed on as it is.
        return new PayScheServiceImpl(defaultRules);
    }
}
