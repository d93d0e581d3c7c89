// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.declare.DeclareService;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Declaration page of a multi-table model. After the plug-in has filled the header and the page
 * cache (orgid, skssqq, skssqz, billno), afterCreateNewData and loadData build the request
 * (setRequestModel) and send it to the report service; the declaration's id is kept in the page
 * cache ("sbbid"). changeDataBusiness overwrites its cells (field "data", JSON) and remarks
 * ("remark"); save stores the header values on it.
 */
public abstract class AbstractDeclareReportMultiPlugin extends AbstractFormPlugin {

    public abstract String getTemplateType();

    protected abstract String getModelNumber();

    public void initPeriod(IDataModel dataModel, IPageCache pageCache, String orgId, Map<String, Object> customParams) {
    }

    protected Map<String, Object> paraCustomParams(Map<String, Object> customParams) {
        return customParams;
    }

    protected DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
        return requestModel;
    }

    protected Boolean isValidDates(Date startDate, Date endDate, Boolean needMsg) {
        return startDate != null && endDate != null && !startDate.after(endDate);
    }

    /** Narrows the lookup of the kept declaration of the period (null: org, template and period only). */
    protected QFilter getDeclareMainQueryParams() {
        return null;
    }

    protected String getUniKey() {
        return getPageCache().get("orgid") + "_" + getPageCache().get("skssqq") + "_" + getPageCache().get("skssqz")
                + "_" + getTemplateType();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = paraCustomParams(getView().getFormShowParameter().getCustomParams());
        initPeriod(getModel(), getPageCache(), getPageCache().get("orgid"), customParams);
        String skssqq = getPageCache().get("skssqq");
        String skssqz = getPageCache().get("skssqz");
        if (skssqq != null && skssqz != null) {
            loadData(DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz), Boolean.TRUE, Boolean.FALSE);
        }
    }

    /** Sends the request of the period; refresh rebuilds the kept declaration. */
    public void loadData(Date startDate, Date endDate, Boolean needMsg, Boolean refresh) {
        if (!Boolean.TRUE.equals(isValidDates(startDate, endDate, needMsg))) {
            return;
        }
        DeclareRequestModel request = new DeclareRequestModel();
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        request.setOrgId(org == null ? null : org.getLong("id"));
        request.setBillNo(getPageCache().get("billno"));
        request.setTemplateType(getTemplateType());
        request.setModelId(MultiTableEnum.getModelIdByNumber(getModelNumber()));
        request.setSkssqq(DateUtils.format(startDate));
        request.setSkssqz(DateUtils.format(endDate));
        request.setUniKey(getUniKey());
        request.setRefresh(Boolean.TRUE.equals(refresh));
        DynamicObject kept = org == null ? null : YbnsrService.queryMultiDeclareMain(DeclareService.getMainEntity(request.getModelId()),
                org.getLong("id"), getTemplateType(), request.getSkssqq(), request.getSkssqz(), getDeclareMainQueryParams());
        if (kept != null) {
            request.setId(kept.getLong("id"));
        }
        request.setExtendParams(new HashMap<>());
        setRequestModel(request);
        DeclareResponseModel response = DeclareService.send(request);
        if (response.getErrorMessage() != null) {
            getView().showErrorNotification(response.getErrorMessage());
            return;
        }
        getPageCache().put("sbbid", String.valueOf(response.getId()));
    }

    /** Overwrites cells of the open declaration, with a remark for each. */
    public void changeDataBusiness(Map<String, String> updateMap, Map<String, String> remarkMap) {
        DeclareService.overwriteCells(loadDeclare(), updateMap, remarkMap);
    }

    /** Stores the header (billno, declaredate, taxauthority) on the open declaration. */
    public void save() {
        DynamicObject declare = loadDeclare();
        declare.set("billno", getModel().getValue("billno"));
        declare.set("declaredate", getModel().getValue("declaredate"));
        DynamicObject taxoffice = (DynamicObject) getModel().getValue("taxoffice");
        declare.set("taxauthority", taxoffice == null ? null : taxoffice.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{declare});
    }

    private DynamicObject loadDeclare() {
        String sbbid = getPageCache().get("sbbid");
        if (sbbid == null || "null".equals(sbbid)) {
            throw new IllegalStateException("No declaration is open.");
        }
        String entity = DeclareService.getMainEntity(MultiTableEnum.getModelIdByNumber(getModelNumber()));
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(sbbid), entity);
    }
}
