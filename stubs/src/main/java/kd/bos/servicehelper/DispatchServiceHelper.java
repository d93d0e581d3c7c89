// Stand-in for the host platform: written from the project's calls.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import com.google.common.primitives.Primitives;

/** Calls a service by name: the name table maps it to a stand-in class, the method is found by name. */
public class DispatchServiceHelper {
    private static final Map<String, String> SERVICES = new HashMap<>();

    static {
        SERVICES.put("RuleEnginService", "kd.taxc.bdtaxr.business.rule.RuleEnginService");
        SERVICES.put("OrgCheckService", "kd.taxc.bdtaxr.business.tctb.OrgCheckService");
        SERVICES.put("PresetRuleService", "kd.taxc.bdtaxr.business.rule.PresetRuleService");
        SERVICES.put("DeclareService", "kd.taxc.bdtaxr.business.declare.DeclareService");
        SERVICES.put("MultiDeclarePayApplyService", "kd.taxc.bdtaxr.business.declare.MultiDeclarePayApplyService");
    }

    /**
     * cloud and app are ignored and the class comes from the fixed table, while the platform sends
     * the call to the service of that cloud and app.
     */
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        String className = SERVICES.get(service);
        if (className == null) {
            throw new IllegalArgumentException("stand-in: no service " + service);
        }
        try {
            Class<?> type = Class.forName(className);
            for (Method m : type.getMethods()) {
                if (m.getName().equals(method) && fits(m.getParameterTypes(), args)) {
                    Object target = Modifier.isStatic(m.getModifiers()) ? null : type.getDeclaredConstructor().newInstance();
                    return m.invoke(target, args);
                }
            }
            throw new IllegalArgumentException("stand-in: no method " + service + "." + method);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean fits(Class<?>[] params, Object[] args) {
        if (params.length != args.length) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            if (args[i] == null ? params[i].isPrimitive() : !Primitives.wrap(params[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
