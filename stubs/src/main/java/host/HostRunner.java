// Stand-in for the host platform itself: loads the store from a data file, plays the host's part for
// one command and writes the store back.
//   java host.HostRunner DATA.json op ENTITY OPERATION ID[,ID...] [name=value ...]
//   java host.HostRunner DATA.json rpc METHOD ARG...      (a public method of PayScheRpcApiImpl; JSON args)
//   java host.HostRunner DATA.json upgrade CLASS          (an IUpgradeService)
package host;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class HostRunner {

    private static final String RPC_CLASS = "kd.tmc.psd.business.service.paysche.rpc.PayScheRpcApiImpl";

    private HostRunner() {
    }

    public static void main(String[] args) throws Exception {
        File dataFile = new File(args[0]);
        Store.open(dataFile);
        int status = 0;
        try {
            if ("op".equals(args[1])) {
                op(args);
            } else if ("rpc".equals(args[1])) {
                rpc(args);
            } else if ("upgrade".equals(args[1])) {
                upgrade(args[2]);
            } else {
                throw new IllegalArgumentException("Unknown command " + args[1]);
            }
        } catch (InvocationTargetException e) {
            status = failed(e.getCause());
        } catch (RuntimeException e) {
            status = failed(e);
        }
        Store.write(dataFile);
        System.exit(status);
    }

    private static void op(String[] args) {
        String[] idTexts = args[4].split(",");
        Long[] ids = new Long[idTexts.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = Long.valueOf(idTexts[i].trim());
        }
        OperateOption option = OperateOption.create();
        for (int i = 5; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            option.setVariableValue(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        OperationResult result = OperationServiceHelper.executeOperate(args[3], args[2], ids, option);
        System.out.println("success: " + result.isSuccess());
        for (OperateErrorInfo error : result.getAllErrorInfo()) {
            System.out.println("error: id=" + error.getPkValue() + " billno=" + error.getBillNo() + ": " + error.getMessage());
        }
    }

    /** Picks the method by name and argument count (else by name, missing arguments null). */
    private static void rpc(String[] args) throws ReflectiveOperationException {
        Class<?> rpcClass = Class.forName(RPC_CLASS);
        int argCount = args.length - 3;
        Method method = null;
        for (Method m : rpcClass.getMethods()) {
            if (m.getName().equals(args[2]) && (method == null || m.getParameterCount() == argCount)) {
                method = m;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("No public method " + args[2]);
        }
        Type[] types = method.getGenericParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length && i < argCount; i++) {
            String arg = args[3 + i];
            if ("null".equals(arg)) {
                values[i] = null;
            } else if (types[i] == String.class) {
                values[i] = arg;
            } else if (types[i] == Object.class) {
                CommonParam param = new CommonParam();
                param.putAll(JSON.parseObject(arg));
                values[i] = param;
            } else {
                values[i] = JSON.parseObject(arg, types[i]);
            }
        }
        Object reply = method.invoke(rpcClass.newInstance(), values);
        System.out.println(reply instanceof String ? reply : JSON.toJSONString(reply));
    }

    private static void upgrade(String className) throws ReflectiveOperationException {
        IUpgradeService service = (IUpgradeService) Class.forName(className).newInstance();
        UpgradeResult result = service.afterExecuteSqlWithResult("", "", "", "");
        System.out.println("success: " + result.isSuccess());
        System.out.println("el: " + result.getEl());
        System.out.println("log: " + result.getLog());
        System.out.println("errorInfo: " + result.getErrorInfo());
    }

    private static int failed(Throwable e) {
        e.printStackTrace();
        System.out.println("error: " + e.getMessage());
        return 1;
    }
}
