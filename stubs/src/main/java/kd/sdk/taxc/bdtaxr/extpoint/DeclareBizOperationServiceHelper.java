// Stand-in for the tax base module: written from the project's calls.
package kd.sdk.taxc.bdtaxr.extpoint;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.taxc.bdtaxr.business.declare.DeclareService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

/** Declaration-report operations offered to other modules. */
public class DeclareBizOperationServiceHelper {

    /** Keeps the report of a request (JSON); answers {success, id} or {success false, message}. */
    public static Map<String, Object> createReport(String requestJson) {
        Map<String, Object> result = new HashMap<>();
        DeclareRequestModel request = SerializationUtils.fromJsonString(requestJson, DeclareRequestModel.class);
        String error = DeclareService.check(request);
        if (error != null) {
            result.put("success", false);
            result.put("message", error);
            return result;
        }
        DynamicObject declare = DeclareService.save(request, requestJson);
        result.put("success", true);
        result.put("id", declare.getPkValue());
        return result;
    }
}
