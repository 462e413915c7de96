// Stand-in for the host platform's operation service: runs one operation of an entity with the
// validators and plug-ins its metadata registers ("operations" node), in the host's order.
package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public final class OperationRunner {

    private OperationRunner() {
    }

    /**
     * Runs operation opKey of the entity on the given objects, or on the records with the given pks.
     * Order: validators (records with errors drop out; option onlyvalidate=true stops here), then in
     * one transaction process, the built-in action of the operation type and beforeCommit; rollback and
     * handlerException on an exception; afterProcess after commit; onReturnOperation last.
     */
    public static OperationResult run(String opKey, String entity, DynamicObject[] data, Object[] pks, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        JSONObject operation = type.getOperations().getJSONObject(opKey);
        if (operation == null) {
            throw new KDBizException(entity + " has no operation " + opKey);
        }
        List<AbstractTmcBizOppValidator> validators = create(operation.getJSONArray("validators"), AbstractTmcBizOppValidator.class);
        List<AbstractTmcBizOppService> plugins = create(operation.getJSONArray("plugins"), AbstractTmcBizOppService.class);
        // Selectors are asked for as the host does; whole records are always loaded.
        for (AbstractTmcBizOppValidator validator : validators) {
            validator.setOption(option);
            validator.getSelector();
        }
        for (AbstractTmcBizOppService plugin : plugins) {
            plugin.setOption(option);
            plugin.getSelector();
        }
        DynamicObject[] entities = data != null ? data : BusinessDataServiceHelper.load(pks, type);
        OperationResult result = new OperationResult();

        ExtendedDataEntity[] extended = new ExtendedDataEntity[entities.length];
        for (int i = 0; i < entities.length; i++) {
            extended[i] = new ExtendedDataEntity(entities[i]);
        }
        Set<DynamicObject> failed = Collections.newSetFromMap(new IdentityHashMap<>());
        try {
            for (AbstractTmcBizOppValidator validator : validators) {
                validator.validate(extended);
                for (Map.Entry<ExtendedDataEntity, List<String>> e : validator.getErrorMessages().entrySet()) {
                    DynamicObject target = e.getKey() == null ? null : e.getKey().getDataEntity();
                    for (String message : e.getValue()) {
                        result.addErrorInfo(error(target, entity, message));
                    }
                    if (target != null) {
                        failed.add(target);
                    }
                }
            }
        } catch (KDBizException e) {
            result.setSuccess(false);
            result.addErrorInfo(error(null, entity, e.getMessage()));
            return withBillNos(result, entities);
        }
        if ("true".equals(option.getVariableValue("onlyvalidate", ""))) {
            return withBillNos(result, entities);
        }
        List<DynamicObject> valid = new ArrayList<>();
        for (DynamicObject dataEntity : entities) {
            if (!failed.contains(dataEntity)) {
                valid.add(dataEntity);
            }
        }
        if (valid.isEmpty()) {
            return withBillNos(result, entities);
        }
        DynamicObject[] validArray = valid.toArray(new DynamicObject[0]);
        boolean committed = false;
        try (TXHandle tx = TX.required()) {
            try {
                for (AbstractTmcBizOppService plugin : plugins) {
                    plugin.process(validArray);
                }
                builtInAction(operation.getString("type"), type, validArray);
                for (AbstractTmcBizOppService plugin : plugins) {
                    plugin.beforeCommit(validArray);
                }
                committed = true;
            } catch (RuntimeException e) {
                tx.markRollback();
                fail(result, entity, e);
                for (AbstractTmcBizOppService plugin : plugins) {
                    plugin.handlerException(validArray);
                }
            }
        }
        if (committed) {
            try {
                for (AbstractTmcBizOppService plugin : plugins) {
                    plugin.afterProcess(validArray);
                }
            } catch (RuntimeException e) {
                fail(result, entity, e);
            }
        }
        for (AbstractTmcBizOppService plugin : plugins) {
            plugin.onReturnOperation(result);
        }
        return withBillNos(result, entities);
    }

    /** save writes; delete removes; audit/submit set billstatus C/B; enable sets enable "1"; none does nothing. */
    private static void builtInAction(String opType, MainEntityType type, DynamicObject[] entities) {
        if ("delete".equals(opType)) {
            Object[] ids = new Object[entities.length];
            for (int i = 0; i < entities.length; i++) {
                ids[i] = entities[i].getPkValue();
            }
            DeleteServiceHelper.delete(type, ids);
            return;
        }
        Map<String, String> statusByType = new HashMap<>();
        statusByType.put("audit", "C");
        statusByType.put("submit", "B");
        boolean hasBillStatus = type.getProperty("billstatus") != null;
        for (DynamicObject entity : entities) {
            if ("save".equals(opType) && hasBillStatus && StringUtils.isEmpty(entity.getString("billstatus"))) {
                entity.set("billstatus", "A");
            } else if (statusByType.containsKey(opType)) {
                entity.set("billstatus", statusByType.get(opType));
            } else if ("enable".equals(opType)) {
                entity.set("enable", "1");
            }
        }
        if (!"none".equals(opType)) {
            SaveServiceHelper.save(entities);
        }
    }

    private static <T> List<T> create(JSONArray classNames, Class<T> base) {
        List<T> instances = new ArrayList<>();
        if (classNames != null) {
            for (int i = 0; i < classNames.size(); i++) {
                try {
                    instances.add(base.cast(Class.forName(classNames.getString(i)).newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create " + classNames.getString(i), e);
                }
            }
        }
        return instances;
    }

    private static OperateErrorInfo error(DynamicObject target, String entity, String message) {
        OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, target == null ? null : target.getPkValue(), entity);
        info.setMessage(message);
        return info;
    }

    private static void fail(OperationResult result, String entity, RuntimeException e) {
        if (!(e instanceof KDBizException)) {
            e.printStackTrace();
        }
        result.setSuccess(false);
        result.addErrorInfo(error(null, entity, e.getMessage() != null ? e.getMessage() : e.toString()));
    }

    /** Bill number of the record each error is about, when the entity has one. */
    private static OperationResult withBillNos(OperationResult result, DynamicObject[] entities) {
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            for (DynamicObject entity : entities) {
                if (info.getBillNo() == null && info.getPkValue() != null && info.getPkValue().equals(entity.getPkValue())
                        && entity.containsProperty("billno")) {
                    info.setBillNo(entity.getString("billno"));
                }
            }
        }
        return result;
    }
}
