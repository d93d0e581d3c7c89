/*
 * Edit service for the comparison draft (template QTSFRTA, entity totf_compare_list), built on the
 * default unified declare report edit service. initPeriod fills the organization, then the tax
 * category and frequency from the organization's first card row, then the period from the
 * frequency, and then a bill number. It also sets the default tax system, area group and tax
 * office. paraCustomParams either restores these fields from an existing draft found by sbbid or
 * sets the number and tax office from the passed parameters. getMainTableExtendParams and
 * setRequestModel copy bill number, tax authority, category and frequency into the outgoing
 * request.
 */
package kd.taxc.totf.business.declare.extensionpoint;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service.impl.DefaultUnifiedDeclareReportEditService;
import kd.taxc.bdtaxr.common.constant.RuleFetchConstant;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.totf.business.account.OtherIncomeService;
import kd.taxc.totf.business.sjjt.DraftService;
import kd.taxc.totf.common.enums.TaxTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 申报表编辑服务
 */
public class  TotfCompareDraftEditServiceImpl extends DefaultUnifiedDeclareReportEditService {

    public static final String ID = "id";
    public static final String ORG = "org";
    public static final String NUMBER= "number";
    public static final String BILLNO= "billno";
    public static final String TAXCATEGORY= "taxcategory";
    public static final String FREQUENCY= "frequency";
    public static final String TAXAUTHORITY= "taxauthority";
    public static final String TAXATIONSYS= "taxationsys";
    public static final String TAXAREAGROUP= "taxareagroup";
    public static final String TOTF_COMPARE_LIST= "totf_compare_list";


    @Override
    public void initPeriod(String orgId, Map<String, Object> customParams) {
        // A blank orgId becomes 0; a non-numeric value makes parseLong throw
        // NumberFormatException.
        Long orgid =  StringUtil.isNotBlank(orgId) ? Long.parseLong(orgId) : 0L;
        getView().getModel().setValue(ORG,orgid);
        // Order matters: initTaxcategory sets the frequency that initStartAndEndDate reads, and
        // that step sets skssqq and skssqz, which setBillNumber needs.
        initTaxcategory(orgid);
        initStartAndEndDate();
        Date skssqq = (Date)getView().getModel().getValue("skssqq");
        Date skssqz = (Date)getView().getModel().getValue("skssqz");
        setBillNumber(DateUtils.format(skssqq),DateUtils.format(skssqz));
        getView().getModel().setValue(TAXATIONSYS,RuleFetchConstant.DEFALUT_TAXSYSTEM);
        getView().getModel().setValue(TAXAREAGROUP,RuleFetchConstant.DEFALUT_TAXAREAGROUP);
        // getTaxoffice gives 0 when the organization has no tax office, so the field is never left
        // unset by this call.
        getView().getModel().setValue(TAXAUTHORITY,getTaxoffice(orgid));
    }

    @Override
    public Map<String, String> getMainTableExtendParams() {
        HashMap<String, String> mainTableParams = new HashMap<>(4);
        // The bill number is taken from the model's number field, which setBillNumber and
        // paraCustomParams fill.
        mainTableParams.put(BILLNO, getView().getModel().getDataEntity().getString(NUMBER));
        String taxauthorityId = getView().getModel().getDataEntity().getString("taxauthority.id");
        String taxcategoryId = getView().getModel().getDataEntity().getString("taxcategory.id");
        String frequency = getView().getModel().getDataEntity().getString(FREQUENCY);
        // A missing tax authority is sent as "0", while a missing category id or frequency is put
        // into the map as null.
        mainTableParams.put(TAXAUTHORITY,taxauthorityId == null ? "0" : taxauthorityId);
        mainTableParams.put("templatetype","QTSFRTA");
        mainTableParams.put("taxcategory",taxcategoryId);
        mainTableParams.put("frequency",frequency);
        return mainTableParams;
    }

    @Override
    public String getTemplateType() {
        return "QTSFRTA";
    }

    @Override
    public String[] getTaxLimits() {
        // Period types this report offers, from monthly to yearly.
        return new String[]{"month", "season","halfyear","year"};
    }

    @Override
    public DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
        Map<String, Object> extendParams = requestModel.getExtendParams();
        // A request without extend params gets a new map, which is then stored back on the request
        // below.
        if (extendParams==null) {
            extendParams = new HashMap<>(1);
        }
        Long taxcategoryId = getView().getModel().getDataEntity().getLong("taxcategory.id");
        String frequency = getView().getModel().getDataEntity().getString(FREQUENCY);
        // The main-table params are merged first; taxtype is the category id as text, or "0" when
        // it is null.
        extendParams.putAll(getMainTableExtendParams());
        extendParams.put("taxtype",taxcategoryId != null ? taxcategoryId.toString() : "0");
        extendParams.put("frequency",frequency);
        requestModel.setExtendParams(extendParams);
        // A second call builds a new HashMap, so the business map and the extend params never
        // share one map object.
        Map<String, String> businessMap = getMainTableExtendParams();
        businessMap.put("taxtype",taxcategoryId != null ? taxcategoryId.toString() : "0");
        businessMap.put("frequency",frequency);
        requestModel.setBusinessMap(businessMap);
        return requestModel;
    }

    @Override
    public Map<String, Object> paraCustomParams(Map<String, Object> customParams) {
        Object sbbid = customParams.get("sbbid");
        if (sbbid != null) {
            // A present sbbid is read through toString and parsed, so any value whose text is a
            // long is accepted.
            long id = Long.parseLong(sbbid.toString());
            DynamicObject draft = DraftService.queryDraft(new QFilter[] {new QFilter(ID, "=", Long.valueOf(id))});
            // If no draft has that id, none of the form fields is changed.
            if (draft != null) {
                getView().getModel().setValue(NUMBER, draft.getString("billno"));
                //初始化税务机关
                getView().getModel().setValue(TAXAUTHORITY, Long.valueOf(draft.getLong("taxauthority")));
                //初始化主表税种
                getView().getModel().setValue(TAXCATEGORY, draft.getString("taxtype"));
                getView().getModel().setValue(FREQUENCY, draft.getString("frequency"));
            }
        } else {
            // Without sbbid, the number comes from the billno parameter or falls back to an empty
            // string; the tax authority is set only when an orgid parameter is given.
            String number = customParams.containsKey(BILLNO) ? (String) customParams.get(BILLNO) : "";
            getView().getModel().setValue(NUMBER, number);
            String orgid = customParams.containsKey("orgid") ? (String) customParams.get("orgid") : null;
            if (EmptyCheckUtils.isNotEmpty(orgid)) {
                Long taxauthority = getTaxoffice(Long.parseLong(orgid));
                getView().getModel().setValue(TAXAUTHORITY, taxauthority);
            }
        }
        return customParams;
    }

    @Override
    public Map<String, String> getUpdateNsrxxMap() {
        // Returns an immutable empty map.
        return Collections.emptyMap();
    }

    public void setBillNumber(String skssqq, String skssqz) {
        // Without an organization the id is 0, and the method returns leaving the number
        // untouched, as it does when either period date is empty.
        long orgId = getView().getModel().getValue(ORG) == null ? 0L : ((DynamicObject) getView().getModel().getValue(ORG)).getLong(ID);
        if (orgId == 0L || StringUtils.isEmpty(skssqq) || StringUtils.isEmpty(skssqz)){
            return;
        }
        String number;
        // The period strings are parsed back into dates so they can match the stored draft fields,
        // together with the organization and this template type.
        QFilter qFilter = (new QFilter("org", "=", orgId)).and(new QFilter("skssqq", "=", DateUtils.stringToDate2(skssqq))).and(new QFilter("skssqz", "=", DateUtils.stringToDate2(skssqz))).and(new QFilter("templatetype", "=", getTemplateType()));
        DynamicObject dynamicObject = DraftService.queryDraft(new QFilter[]{qFilter});
        // An existing draft for the same organization, period and template keeps its bill number;
        // otherwise a number is read from the code rule of totf_compare_list.
        if (dynamicObject != null) {
            number = dynamicObject.getString("billno");
        } else {
            DynamicObject org = (DynamicObject)this.getView().getModel().getValue(ORG);
            Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
            Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
            ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
            // The unsaved object only gives the code rule the organization and period it needs to
            // build the number.
            DynamicObject newDyo = BusinessDataServiceHelper.newDynamicObject(TOTF_COMPARE_LIST);
            newDyo.set(ORG, org);
            newDyo.set("skssqq", startDate);
            newDyo.set("skssqz",endDate);
            number = codeRuleService.readNumber(TOTF_COMPARE_LIST, newDyo, null);
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(TOTF_COMPARE_LIST, "id", new QFilter[] {new QFilter(BILLNO, "=", number)});
            // If the previewed number already belongs to a saved totf_compare_list record,
            // getNumber is called and the number is read again; this second read is used without a
            // further check.
            if (obj != null) {
                codeRuleService.getNumber(TOTF_COMPARE_LIST, newDyo, null);
                number = codeRuleService.readNumber(TOTF_COMPARE_LIST, newDyo, null);
            }
        }
        // The value is set directly on the data entity, so updateView is needed to show it on the
        // form.
        this.getView().getModel().getDataEntity().set(NUMBER, number);
        getView().updateView(NUMBER);
    }


    private void initStartAndEndDate() {
        String frequency = (String) getView().getModel().getValue(FREQUENCY);
        // With no frequency the period dates are left unset, and setBillNumber then returns early.
        if (StringUtil.isNotBlank(frequency)) {
            // The start and end dates are derived from the frequency, the type "last" and the
            // current date.
            Map<String, Date> last = OtherIncomeService.getStartOrEndByType(frequency, "last", new Date());
            Date startdate = last.get("startdate");
            Date enddate = last.get("enddate");
            getView().getModel().setValue("skssqq",startdate);
            getView().getModel().setValue("skssqz",enddate);
        }
    }

    private void initTaxcategory(Long orgId) {
        // Only the first card row for the listed collection items is used; an empty result leaves
        // category and frequency unset.
        DynamicObjectCollection rows = OtherIncomeService.getCardRows(orgId, DraftService.getZspmList());
        if (CollectionUtils.isNotEmpty(rows)) {
            DynamicObject row = rows.get(0);
            if (row != null) {
                getView().getModel().setValue("taxcategory", TaxTypeEnum.getTaxTypeIdByZspmId(Long.valueOf(row.getLong("collectrate.id"))));
                String taxperiod = row.getString("taxperiod");
                getView().getModel().setValue("frequency",taxperiod);
                // A per-occurrence tax period is shown as monthly, overwriting the value set just
                // above.
                if ("count".equals(taxperiod)) {
                    getView().getModel().setValue("frequency","month");
                }
            }
        }
    }

    /**
     * Returns the first tax office id for the organization, or 0 when the lookup fails or returns
     * no ids.
     */
    public Long getTaxoffice(Long orgid) {
        TaxResult<List<Long>> listTaxResult = TaxcMainDataServiceHelper.queryTaxOfficeIdByOrgId(Collections.singletonList(orgid));
        if (listTaxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(listTaxResult.getData())) {
            return listTaxResult.getData().get(0);
        }
        return 0L;
    }

}
