// Stand-in for the host platform's DispatchServiceHelper: calls a service of another module. The other
// modules are the stand-ins in package host; each service method takes the JSON text argument.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import host.CasPayScheService;
import host.CasReceiveBillSynUse;
import host.CdmLockDraftService;
import kd.bos.exception.KDBizException;

public final class DispatchServiceHelper {

    private static final Map<String, Class<?>> SERVICES = new HashMap<>();

    static {
        SERVICES.put("fi/cas/payScheService", CasPayScheService.class);
        SERVICES.put("fi/cas/receiveBillSynUse", CasReceiveBillSynUse.class);
        SERVICES.put("tmc/cdm/LockDraftService", CdmLockDraftService.class);
    }

    private DispatchServiceHelper() {
    }

    /**
     * Only the three services mapped above, and only methods taking a single String, resolve in
     * this stub, while the platform's helper reaches any registered service with any argument
     * list.
     */
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Class<?> serviceClass = SERVICES.get(cloud + "/" + app + "/" + service);
        if (serviceClass == null) {
            throw new KDBizException("No service " + cloud + "/" + app + "/" + service);
        }
        try {
            return serviceClass.getMethod(method, String.class).invoke(null, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("No method " + method + " in service " + service);
        }
    }
}
