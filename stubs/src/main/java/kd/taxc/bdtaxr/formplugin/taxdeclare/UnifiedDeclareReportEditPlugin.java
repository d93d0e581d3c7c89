// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Metadata;
import kd.bos.standin.View;
import kd.taxc.bdtaxr.business.declare.DeclareService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service.impl.DefaultUnifiedDeclareReportEditService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * The unified declaration-report page (a draft page). The form's metadata key "declare" names
 * {"editservice", "saveservice", "dynrowplugin" (class names), "model" (MultiTableEnum number), "templateid",
 * "identitycolumns" {dynamic row no: columns}, "f7" [fields], "formulas" {cell: expression}}. The page opens with
 * paraCustomParams and, for a new draft (no "sbbid"), initPeriod (custom "orgid", else the login org); a field
 * change goes to the field's registered handler (false rejects the change) and then to beforePropertyChanged;
 * after a change of org or period the page's draft is looked up again (the kept one of the page's number, org and
 * period, else a new one), and the report is reloaded. The report's cells ("table#row#field") come from the
 * dynamic-row plug-in, then the formulas (applied until they settle): "table#*#field" is computed for each row, any other cell once; an
 * expression is evaluated left to right from numbers, SUM(field) (the column over the rows), cells and, per row, the row's fields
 * ("a - b * c" is (a - b) * c). The user may set cells (setCell). Toolbar item "save": setRequestModel,
 * beforeSave (an exception is shown as an error), the report kept in the store with its cells (DeclareService),
 * then saveBusinessData({Id, the extend params and business map}, the cells). Toolbar item "regetdata" (the user's
 * re-fetch) reloads the report with customEvent "regetdata" in the plug-in's extend params. createReport builds
 * the report of a request (DeclareBizOperationServiceHelper.createReport) through the same steps.
 */
public class UnifiedDeclareReportEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final List<String> PERIOD_KEYS = java.util.Arrays.asList("org", "skssqq", "skssqz");
    private DefaultUnifiedDeclareReportEditService service;
    private boolean loading;
    /** The report's cells as the user sees them. */
    public final Map<String, String> cells = new LinkedHashMap<>();

    /** The page host of a view, or null. */
    public static UnifiedDeclareReportEditPlugin of(IFormView view) {
        if (view instanceof View) {
            for (AbstractFormPlugin p : ((View) view).plugins) {
                if (p instanceof UnifiedDeclareReportEditPlugin) {
                    return (UnifiedDeclareReportEditPlugin) p;
                }
            }
        }
        return null;
    }

    private JSONObject declare() {
        JSONObject d = Metadata.get(getView().getEntityId()).getJson().getJSONObject("declare");
        return d == null ? new JSONObject() : d;
    }

    private static <T> T create(String className) {
        try {
            return className == null ? null : (T) Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className, e);
        }
    }

    public DefaultUnifiedDeclareReportEditService getService() {
        if (service == null) {
            service = create(declare().getString("editservice"));
            service.setView(getView());
        }
        return service;
    }

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
        if (declare().getJSONArray("f7") != null) {
            for (String f : declare().getJSONArray("f7").toJavaList(String.class)) {
                BasedataEdit edit = getControl(f);
                edit.addBeforeF7SelectListener(this);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        loading = true;
        try {
            getService().paraCustomParams(customParams);
            if (customParams.get("sbbid") == null) {
                Object orgId = customParams.get("orgid");
                getService().initPeriod(orgId == null ? String.valueOf(kd.bos.context.RequestContext.get().getOrgId())
                        : String.valueOf(orgId), customParams);
            } else {
                getPageCache().put("sbbid", String.valueOf(customParams.get("sbbid")));
            }
        } finally {
            loading = false;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        loadRows();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        getService().beforeF7Select(e, e.getProperty().getName());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (loading) {
            return;
        }
        String name = e.getProperty().getName();
        Function<PropertyChangedArgs, Boolean> handler = getService().getPropertyChangeHandlers().get(name);
        if (handler != null && !Boolean.TRUE.equals(handler.apply(e))) {
            getModel().beginInit();
            getModel().setValue(name, e.getChangeSet()[0].getOldValue());
            getModel().endInit();
            getView().updateView(name);
            return;
        }
        loading = true;
        try {
            getService().beforePropertyChanged(e, name);
        } finally {
            loading = false;
        }
        if (PERIOD_KEYS.contains(name)) {
            lookUpDraft();
        }
        loadRows();
    }

    /** The kept draft of the page's number, org and period becomes the page's ("sbbid"); without one a new draft starts. */
    private void lookUpDraft() {
        getPageCache().remove("sbbid");
        String number = getPageCache().get("billno") != null ? getPageCache().get("billno") : getModel().getDataEntity().getString("number");
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (number == null || org == null) {
            return;
        }
        DynamicObject kept = QueryServiceHelper.queryOne(getView().getEntityId(), "id", new QFilter[]{
                new QFilter("billno", "=", number), new QFilter("org", "=", org.getPkValue()),
                new QFilter("skssqq", "=", getModel().getValue("skssqq")), new QFilter("skssqz", "=", getModel().getValue("skssqz"))});
        if (kept != null) {
            getPageCache().put("sbbid", kept.getString("id"));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("save".equals(evt.getItemKey())) {
            save();
        } else if ("regetdata".equals(evt.getItemKey())) {
            loadRows("regetdata");
        }
    }

    /** A cell the user types into the report. */
    public void setCell(String key, String value) {
        cells.put(key, value);
        applyFormulas();
    }

    /** The request of the page's current values, as the service completes it. */
    public DeclareRequestModel buildRequest(Boolean refresh) {
        DeclareRequestModel request = new DeclareRequestModel();
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        request.setOrgId(org == null ? null : (Long) org.getPkValue());
        request.setSkssqq(DateUtils.format((Date) getModel().getValue("skssqq")));
        request.setSkssqz(DateUtils.format((Date) getModel().getValue("skssqz")));
        request.setTemplateType(getService().getTemplateType());
        request.setTemplateId(declare().getLong("templateid"));
        String model = declare().getString("model");
        request.setModelId(model == null ? null : MultiTableEnum.getModelIdByNumber(model));
        String number = getPageCache().get("billno");
        request.setBillNo(number != null ? number : getModel().getDataEntity().getString("number"));
        String sbbid = getPageCache().get("sbbid");
        request.setId(sbbid == null ? null : Long.valueOf(sbbid));
        request.setRefresh(refresh);
        request.setExtendParams(new HashMap<>(getService().getMainTableExtendParams()));
        return getService().setRequestModel(request);
    }

    /** Loads the report of the page's org and period, the kept one of the number in the page cache ("billno") or a new one (DeclarePageHelper.loadData of this page). */
    public void loadData(long orgId, Date startDate, Date endDate, boolean needMsg, Boolean refresh) {
        getPageCache().remove("sbbid");
        String number = getPageCache().get("billno");
        DynamicObject kept = number == null ? null : QueryServiceHelper.queryOne(getView().getEntityId(), "id",
                new QFilter[]{new QFilter("billno", "=", number)});
        if (kept != null) {
            getPageCache().put("sbbid", kept.getString("id"));
        }
        DeclareRequestModel request = buildRequest(refresh);
        String error = DeclareService.check(request);
        if (error != null) {
            if (needMsg) {
                getView().showErrorNotification(error);
            }
            return;
        }
        DynamicObject declare = DeclareService.save(request, SerializationUtils.toJsonString(request));
        getPageCache().put("sbbid", String.valueOf(declare.getPkValue()));
        loadRows();
    }

    /** The report's cells from the dynamic-row plug-in and the formulas; none without org and period. */
    public void loadRows() {
        loadRows(null);
    }

    private void loadRows(String customEvent) {
        cells.clear();
        if (getModel().getValue("org") == null || getModel().getValue("skssqq") == null || getModel().getValue("skssqz") == null) {
            return;
        }
        DeclareRequestModel request = buildRequest(Boolean.TRUE);
        request.setCustomEvent(customEvent);
        fetchRows(request);
    }

    /** The cells of a request's report from the dynamic-row plug-in (the request's customEvent in its extend params) and the formulas. */
    private void fetchRows(DeclareRequestModel request) {
        cells.clear();
        AbstractDynamicListBasePlugin plugin = create(declare().getString("dynrowplugin"));
        if (plugin == null) {
            return;
        }
        BussinessParamsVo vo = new BussinessParamsVo();
        vo.setOrgId(String.valueOf(request.getOrgId()));
        vo.setStartDate(DateUtils.stringToDate(request.getSkssqq()));
        vo.setEndDate(DateUtils.stringToDate(request.getSkssqz()));
        Map<String, Object> extend = new HashMap<>();
        if (request.getBusinessMap() != null) {
            extend.putAll(request.getBusinessMap());
        }
        extend.putAll(request.getExtendParams());
        extend.put("templateType", request.getTemplateType());
        extend.put("templateId", request.getTemplateId());
        extend.put("sbbid", request.getId());
        if (request.getCustomEvent() != null) {
            extend.put("customEvent", request.getCustomEvent());
        }
        JSONObject identity = declare().getJSONObject("identitycolumns");
        Map<String, String> identityColumns = new HashMap<>();
        if (identity != null) {
            identity.forEach((k, v) -> identityColumns.put(k, String.valueOf(v)));
        }
        extend.put("identityColumnMap", identityColumns);
        vo.setExtendParams(extend);
        List<DynamicRowModel> global = plugin.globalDynrowQuery(vo);
        if (global != null) {
            for (DynamicRowModel table : global) {
                String prefix = table.getDynRowNo().split("#")[0];
                addRows(prefix, new ArrayList<>(table.getRowList()));
            }
        } else {
            List<Map<String, Object>> rows = plugin.query(vo);
            if (rows != null) {
                List<Map<String, ?>> list = new ArrayList<>(rows);
                addRows(null, list);
            }
        }
        applyFormulas();
    }

    private void addRows(String prefix, List<? extends Map<String, ?>> rows) {
        for (int i = 0; i < rows.size(); i++) {
            for (Map.Entry<String, ?> cell : rows.get(i).entrySet()) {
                String[] parts = cell.getKey().split("#");
                String key = parts.length == 3 ? cell.getKey() : parts[0] + "#" + (i + 1) + "#" + parts[1];
                cells.put(key, cell.getValue() == null ? null : String.valueOf(cell.getValue()));
            }
        }
    }

    private void applyFormulas() {
        JSONObject formulas = declare().getJSONObject("formulas");
        if (formulas == null) {
            return;
        }
        for (int pass = 0; pass < formulas.size(); pass++) {
            for (String target : formulas.keySet()) {
                String expression = formulas.getString(target);
                String[] parts = target.split("#");
                if (parts.length == 3 && "*".equals(parts[1])) {
                    for (String row : rowNumbers(parts[0])) {
                        cells.put(parts[0] + "#" + row + "#" + parts[2], evaluate(expression, parts[0], row));
                    }
                } else {
                    cells.put(target, evaluate(expression, parts[0], null));
                }
            }
        }
    }

    private List<String> rowNumbers(String table) {
        List<String> rows = new ArrayList<>();
        for (String key : new ArrayList<>(cells.keySet())) {
            String[] parts = key.split("#");
            if (parts.length == 3 && parts[0].equals(table) && !rows.contains(parts[1])) {
                rows.add(parts[1]);
            }
        }
        return rows;
    }

    private String evaluate(String expression, String table, String row) {
        String[] tokens = expression.trim().split("\\s+");
        BigDecimal value = operand(tokens[0], table, row);
        for (int i = 1; i + 1 < tokens.length; i += 2) {
            BigDecimal b = operand(tokens[i + 1], table, row);
            switch (tokens[i]) {
                case "+": value = value.add(b); break;
                case "-": value = value.subtract(b); break;
                case "*": value = value.multiply(b); break;
                default: throw new IllegalArgumentException("stand-in: operator " + tokens[i]);
            }
        }
        return value.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    private BigDecimal operand(String token, String table, String row) {
        if (token.startsWith("SUM(") && token.endsWith(")")) {
            String[] ref = token.substring(4, token.length() - 1).split("#");
            String t = ref.length == 2 ? ref[0] : table;
            BigDecimal sum = BigDecimal.ZERO;
            for (String r : rowNumbers(t)) {
                sum = sum.add(number(cells.get(t + "#" + r + "#" + ref[ref.length - 1])));
            }
            return sum;
        }
        if (token.matches("-?[0-9.]+")) {
            return new BigDecimal(token);
        }
        return number(cells.get(token.contains("#") || row == null ? token : table + "#" + row + "#" + token));
    }

    private static BigDecimal number(String s) {
        return s == null || s.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(s.trim());
    }

    /** Saves the draft: request, beforeSave, the kept report with its cells, saveBusinessData. */
    public void save() {
        String error = save(buildRequest(Boolean.TRUE));
        if (error == null) {
            getView().showSuccessNotification("保存成功。");
        } else {
            getView().showErrorNotification(error);
        }
    }

    /**
     * The host's report of a request on this page (DeclareBizOperationServiceHelper.createReport): the request's org,
     * period, number and main-table fields in the model, its rows, and the save; answers the error, or null.
     */
    public String createReport(DeclareRequestModel request) {
        Map<String, Object> values = new HashMap<>();
        if (request.getBusinessMap() != null) {
            values.putAll(request.getBusinessMap());
        }
        if (request.getExtendParams() != null) {
            values.putAll(request.getExtendParams());
        }
        values.put("org", request.getOrgId());
        values.put("skssqq", DateUtils.stringToDate(request.getSkssqq()));
        values.put("skssqz", DateUtils.stringToDate(request.getSkssqz()));
        values.put("number", request.getBillNo());
        getModel().beginInit();
        values.forEach((key, value) -> {
            if (getModel().getDataEntityType().fieldType(key) != null) {
                getModel().setValue(key, value);
            }
        });
        getModel().endInit();
        fetchRows(request);
        return save(request);
    }

    /** Saves the report of a request with the page's cells; answers the error, or null (the id goes to the page cache "sbbid"). */
    private String save(DeclareRequestModel request) {
        try {
            getService().beforeSave(request);
        } catch (KDException e) {
            return e.getMessage();
        }
        String error = DeclareService.check(request);
        if (error != null) {
            return error;
        }
        DynamicObject declare = DeclareService.save(request, SerializationUtils.toJsonString(request));
        DeclareService.overwriteCells(declare, cells, Collections.emptyMap());
        getPageCache().put("sbbid", String.valueOf(declare.getPkValue()));
        Map<String, Object> requestParams = new HashMap<>();
        if (request.getBusinessMap() != null) {
            requestParams.putAll(request.getBusinessMap());
        }
        requestParams.putAll(request.getExtendParams());
        requestParams.put("Id", declare.getPkValue());
        DeclareReportSaveService saveService = create(declare().getString("saveservice"));
        BaseResult result = saveService == null ? BaseResult.ok() : saveService.saveBusinessData(requestParams, new HashMap<>(cells));
        return result.isSuccess() ? null : result.getMessage();
    }
}
