// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.utils;

import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class ServiceInvokeUtils {
    /**
     * Calls a service of the taxc/tpo app by name. A TaxResult answer is handed back as it is; a map
     * answer (resultType Map) is read as {success, data, message}; any other answer is the data of a
     * successful result.
     */
    @SuppressWarnings("unchecked")
    public static <T> TaxResult<T> invokeTaxcTpoService(Class<?> resultType, String service, String method, Object[] args) {
        Object answer = DispatchServiceHelper.invokeBizService("taxc", "tpo", service, method, args);
        if (answer instanceof TaxResult) {
            return (TaxResult<T>) answer;
        }
        if (answer instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) answer;
            T data = (T) map.get("data");
            return Boolean.FALSE.equals(map.get("success")) ? TaxResult.fail((String) map.get("message"), data) : TaxResult.success(data);
        }
        return TaxResult.success((T) answer);
    }
}
