// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.helper.tpo.declare;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.business.declare.DeclareService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

/** Writes multi-table declaration reports (kept by DeclareService). */
public class MultiDeclareReportDataServiceHelper {

    /** Keeps the request's declaration (JSON) and overwrites its cells, with a remark for each. */
    public static void overrideDeclareReport(String requestJson, Map<String, String> updateMap, Map<String, String> remarkMap) {
        DeclareRequestModel request = SerializationUtils.fromJsonString(requestJson, DeclareRequestModel.class);
        String error = DeclareService.check(request);
        if (error != null) {
            throw new KDBizException(error);
        }
        DeclareService.overwriteCells(DeclareService.save(request, requestJson), updateMap, remarkMap);
    }
}
