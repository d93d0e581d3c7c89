// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.business.declare;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * The declaration-report service, reached by name ("DeclareService"). A request is kept as a
 * declaration in the store: in the declare main table of its model, else where the project reads its template
 * type's declarations (TEMPLATE_MAIN), else in tcvat_nsrxx; the request itself is kept as JSON in the field "request"
 * (and its unique key in "unikey" where the main has that field), and each extend-param or business-map value
 * whose key is another field of the main entity goes into that field.
 */
public class DeclareService {
    public static final String NSRXX = "tcvat_nsrxx";
    private static final java.util.List<String> SET_ABOVE = java.util.Arrays.asList("id", "billno", "org", "type",
            "templatetype", "skssqq", "skssqz", "declaredate", "taxauthority", "taxoffice", "request");
    /**
     * Template type -> {main entity the project reads its declarations from, business value holding the rows}. The rows
     * ("<table>#<field>") become the main's entries ("entryentity") and rows of their table with "sbbid".
     */
    private static final Map<String, String[]> TEMPLATE_MAIN = new HashMap<>();
    static {
        TEMPLATE_MAIN.put("qtsf_tysbb", new String[]{"totf_tysb_declare_main", "zspm"});
        TEMPLATE_MAIN.put("qtsf_fsstysbb", new String[]{"totf_tysb_declare_main", "zspm"});
    }

    /** Keeps the request (JSON) as a declaration and answers a DeclareResponseModel as JSON. */
    public String generateSbb(String requestJson) {
        DeclareResponseModel response = new DeclareResponseModel();
        DeclareRequestModel request = requestJson == null ? null : SerializationUtils.fromJsonString(requestJson, DeclareRequestModel.class);
        String error = check(request);
        if (error != null) {
            response.setErrorMessage(error);
            return SerializationUtils.toJsonString(response);
        }
        DynamicObject declare = save(request, requestJson);
        response.setId((Long) declare.getPkValue());
        response.setBillNo(declare.getString("billno"));
        return SerializationUtils.toJsonString(response);
    }

    /** Sends a request from a declaration page and reads the answer. */
    public static DeclareResponseModel send(DeclareRequestModel request) {
        String answer = new DeclareService().generateSbb(SerializationUtils.toJsonString(request));
        return SerializationUtils.fromJsonString(answer, DeclareResponseModel.class);
    }

    /** The request kept with a declaration (in the declare main entity of the model id, or tcvat_nsrxx, or TEMPLATE_MAIN), or null. */
    public static DeclareRequestModel keptRequest(Long sbbid, Long modelId) {
        DynamicObject declare = null;
        java.util.Set<String> entities = new java.util.LinkedHashSet<>(java.util.Collections.singleton(getMainEntity(modelId)));
        if (modelId == null) {
            TEMPLATE_MAIN.values().forEach(main -> entities.add(main[0]));
        }
        for (String entity : entities) {
            declare = declare != null ? declare : BusinessDataServiceHelper.loadSingle(entity, "id,request",
                    new QFilter[]{new QFilter("id", "=", sbbid)});
        }
        String json = declare == null ? null : declare.getString("request");
        return json == null ? null : SerializationUtils.fromJsonString(json, DeclareRequestModel.class);
    }

    /**
     * Asks a dynamic-row plug-in of the request's template for its rows: the org, the period, and as extend
     * params the request's extend params and business values, its id ("sbbid"), the org and period as text
     * ("orgid", "startdate", "enddate") and the org's zero-declare
     * parameter of the app ("zerodeclare", "true"/"false") unless the request gives one.
     */
    public static List<Map<String, Object>> queryRows(String appId, DeclareRequestModel request, AbstractDynamicListBasePlugin plugin) {
        BussinessParamsVo vo = new BussinessParamsVo();
        vo.setOrgId(request.getOrgId() == null ? null : String.valueOf(request.getOrgId()));
        vo.setStartDate(DateUtils.stringToDate(request.getSkssqq()));
        vo.setEndDate(DateUtils.stringToDate(request.getSkssqz()));
        Map<String, Object> params = new HashMap<>();
        if (request.getExtendParams() != null) {
            params.putAll(request.getExtendParams());
        }
        if (request.getBusinessMap() != null) {
            params.putAll(request.getBusinessMap());
        }
        params.put("sbbid", request.getId());
        params.putIfAbsent("orgid", vo.getOrgId());
        params.putIfAbsent("startdate", request.getSkssqq());
        params.putIfAbsent("enddate", request.getSkssqz());
        if (!params.containsKey("zerodeclare") && request.getOrgId() != null) {
            params.put("zerodeclare", String.valueOf(SystemParamUtil.getZeroDeclareParameter(appId, "zerodeclare", request.getOrgId())));
        }
        vo.setExtendParams(params);
        return plugin.query(vo);
    }

    /** The declare main entity of a model id, or tcvat_nsrxx without one. */
    public static String getMainEntity(Long modelId) {
        if (modelId != null) {
            for (MultiTableEnum table : MultiTableEnum.values()) {
                if (modelId.equals(table.getModelId())) {
                    return table.getDeclareMainTable();
                }
            }
        }
        return NSRXX;
    }

    /** The error of a request that cannot be taken, or null. */
    public static String check(DeclareRequestModel request) {
        if (request == null || request.getOrgId() == null || isBlank(request.getTemplateType())
                || isBlank(request.getSkssqq()) || isBlank(request.getSkssqz())) {
            return "申报请求缺少组织、申报表类型或所属期。";
        }
        return null;
    }

    /** Overwrites cells of a kept declaration (field "data", JSON), with their remarks ("remark"). */
    public static void overwriteCells(DynamicObject declare, Map<String, String> cells, Map<String, String> remarks) {
        declare.set("data", SerializationUtils.toJsonString(merge(declare.getString("data"), cells)));
        declare.set("remark", SerializationUtils.toJsonString(merge(declare.getString("remark"), remarks)));
        SaveServiceHelper.save(new DynamicObject[]{declare});
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> merge(String json, Map<String, String> values) {
        Map<String, String> map = new HashMap<>();
        if (json != null && !json.isEmpty()) {
            map.putAll(SerializationUtils.fromJsonString(json, Map.class));
        }
        map.putAll(values);
        return map;
    }

    /** Keeps the request: an existing declaration is only rewritten when the request asks for a refresh. */
    public static DynamicObject save(DeclareRequestModel request, String requestJson) {
        String[] main = request.getModelId() == null ? TEMPLATE_MAIN.get(request.getTemplateType()) : null;
        String entity = main != null ? main[0] : getMainEntity(request.getModelId());
        DynamicObject declare = null;
        if (request.getId() != null) {
            declare = BusinessDataServiceHelper.loadSingle(entity, "id,billno",
                    new QFilter[]{new QFilter("id", "=", request.getId())});
        }
        if (declare != null && !Boolean.TRUE.equals(request.getRefresh())) {
            return declare;
        }
        if (declare == null) {
            declare = BusinessDataServiceHelper.newDynamicObject(entity);
            declare.set("id", request.getId() != null ? request.getId() : DB.genLongId(entity));
        } else {
            declare = BusinessDataServiceHelper.loadSingle(declare.getPkValue(), entity);
        }
        Map<String, Object> extend = request.getExtendParams();
        Map<String, String> business = request.getBusinessMap();
        String billno = request.getBillNo() != null ? request.getBillNo() : value(extend, business, "billno");
        declare.set("billno", billno);
        declare.set("org", request.getOrgId());
        declare.set(declare.getDataEntityType().fieldType("templatetype") != null ? "templatetype" : "type", request.getTemplateType());
        declare.set("skssqq", DateUtils.stringToDate(request.getSkssqq()));
        declare.set("skssqz", DateUtils.stringToDate(request.getSkssqz()));
        String declaredate = value(extend, business, "declaredate");
        if (declaredate != null) {
            declare.set("declaredate", DateUtils.stringToDate(declaredate));
        }
        String taxauthority = value(extend, business, "taxauthority");
        if (taxauthority == null) {
            taxauthority = value(extend, business, "taxoffice");
        }
        if (taxauthority != null) {
            declare.set("taxauthority", Long.valueOf(taxauthority));
        }
        for (String key : mainKeys(extend, business)) {
            if (declare.getDataEntityType().fieldType(key) != null && !SET_ABOVE.contains(key)) {
                declare.set(key, value(extend, business, key));
            }
        }
        declare.set("request", requestJson);
        if (request.getUniKey() != null && declare.getDataEntityType().fieldType("unikey") != null) {
            declare.set("unikey", request.getUniKey());
        }
        if (main != null) {
            keepRows(declare, value(extend, business, main[1]));
        }
        SaveServiceHelper.save(new DynamicObject[]{declare});
        return declare;
    }

    /** Keeps the rows (JSON list of "<table>#<field>" maps) as the declaration's entries and rows of their table. */
    @SuppressWarnings("unchecked")
    private static void keepRows(DynamicObject declare, String rowsJson) {
        kd.bos.dataentity.entity.DynamicObjectCollection entries = declare.getDynamicObjectCollection("entryentity");
        entries.clear();
        java.util.Set<String> cleared = new java.util.HashSet<>();
        for (Map<String, Object> row : rowsJson == null ? new java.util.ArrayList<Map<String, Object>>()
                : (List<Map<String, Object>>) SerializationUtils.fromJsonString(rowsJson, List.class)) {
            DynamicObject entry = entries.addNew();
            Map<String, DynamicObject> tableRows = new java.util.LinkedHashMap<>();
            for (Map.Entry<String, Object> cell : row.entrySet()) {
                String[] key = cell.getKey().split("#");
                if (key.length != 2) {
                    continue;
                }
                if (cleared.add(key[0])) {
                    kd.bos.servicehelper.operation.DeleteServiceHelper.delete(key[0], new QFilter[]{new QFilter("sbbid", "=", declare.getPkValue())});
                }
                DynamicObject tableRow = tableRows.computeIfAbsent(key[0], BusinessDataServiceHelper::newDynamicObject);
                tableRow.set("sbbid", declare.getPkValue());
                for (DynamicObject target : new DynamicObject[]{entry, tableRow}) {
                    if (target.getDataEntityType().fieldType(key[1]) != null) {
                        target.set(key[1], cell.getValue());
                    }
                }
            }
            SaveServiceHelper.save(tableRows.values().toArray(new DynamicObject[0]));
        }
    }

    /** The keys of the request's main-table values (extend params and business map). */
    private static java.util.Set<String> mainKeys(Map<String, Object> extend, Map<String, String> business) {
        java.util.Set<String> keys = new java.util.LinkedHashSet<>();
        if (extend != null) {
            keys.addAll(extend.keySet());
        }
        if (business != null) {
            keys.addAll(business.keySet());
        }
        return keys;
    }

    private static String value(Map<String, Object> extend, Map<String, String> business, String key) {
        Object value = extend != null ? extend.get(key) : null;
        if (value == null && business != null) {
            value = business.get(key);
        }
        return value == null || value.toString().trim().isEmpty() ? null : value.toString();
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
