// Stand-in for the tax base module: written from the project's calls.
package kd.sdk.taxc.bdtaxr.extpoint;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.View;
import kd.taxc.bdtaxr.business.declare.DeclareService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.formplugin.taxdeclare.UnifiedDeclareReportEditPlugin;

/** Declaration-report operations offered to other modules. */
public class DeclareBizOperationServiceHelper {
    /** Template type -> the draft page that builds its reports. */
    private static final Map<String, String> PAGES = Collections.singletonMap("QTSF_JTDG", "totf_jtdg_list");

    /**
     * Makes the report of a request (JSON); answers {success, id} or {success false, message}. A request with the
     * unique key of a kept report replaces it. A template type with a draft page is built there as the page builds
     * it (edit service, dynamic-row plug-in, save service); any other is kept as it is.
     */
    public static Map<String, Object> createReport(String requestJson) {
        Map<String, Object> result = new HashMap<>();
        DeclareRequestModel request = SerializationUtils.fromJsonString(requestJson, DeclareRequestModel.class);
        String error = DeclareService.check(request);
        if (error == null && request.getId() == null && request.getUniKey() != null) {
            DynamicObject kept = QueryServiceHelper.queryOne(DeclareService.getMainEntity(request.getModelId()), "id",
                    new QFilter[]{new QFilter("unikey", "=", request.getUniKey())});
            request.setId(kept == null ? null : kept.getLong("id"));
        }
        Object id = null;
        String page = error == null ? PAGES.get(request.getTemplateType()) : null;
        if (page != null) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(page);
            View view = new View(parameter, null);
            view.setView();
            view.initialize();
            view.registerListener();
            error = UnifiedDeclareReportEditPlugin.of(view).createReport(request);
            id = error == null ? Long.valueOf(view.getPageCache().get("sbbid")) : null;
        } else if (error == null) {
            id = DeclareService.save(request, requestJson).getPkValue();
        }
        result.put("success", error == null);
        result.put(error == null ? "id" : "message", error == null ? id : error);
        return result;
    }
}
