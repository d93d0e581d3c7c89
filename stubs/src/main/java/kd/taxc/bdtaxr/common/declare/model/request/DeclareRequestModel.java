// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.declare.model.request;

import java.util.HashMap;
import java.util.Map;

/** A request to build or refresh a declaration report; sent as JSON to the report service. */
public class DeclareRequestModel {
    private Long id;
    private String billNo;
    private String skssqq;
    private String skssqz;
    private Long orgId;
    private Long templateId;
    private String templateType;
    private Boolean refresh;
    private Long modelId;
    private String sheetName;
    private String operation;
    private String customEvent;
    private String originCustomEvent;
    private Long taxationsys;
    private String uniKey;
    private Long accountorg;
    private Long flexbizdims;
    private Map<String, Object> extendParams;
    private Map<String, String> businessMap = new HashMap<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public Boolean getRefresh() {
        return refresh;
    }

    public void setRefresh(Boolean refresh) {
        this.refresh = refresh;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getCustomEvent() {
        return customEvent;
    }

    public void setCustomEvent(String customEvent) {
        this.customEvent = customEvent;
    }

    public String getOriginCustomEvent() {
        return originCustomEvent;
    }

    public void setOriginCustomEvent(String originCustomEvent) {
        this.originCustomEvent = originCustomEvent;
    }

    public Long getTaxationsys() {
        return taxationsys;
    }

    public void setTaxationsys(Long taxationsys) {
        this.taxationsys = taxationsys;
    }

    public String getUniKey() {
        return uniKey;
    }

    public void setUniKey(String uniKey) {
        this.uniKey = uniKey;
    }

    public Long getAccountorg() {
        return accountorg;
    }

    public void setAccountorg(Long accountorg) {
        this.accountorg = accountorg;
    }

    public Long getFlexbizdims() {
        return flexbizdims;
    }

    public void setFlexbizdims(Long flexbizdims) {
        this.flexbizdims = flexbizdims;
    }

    public Map<String, Object> getExtendParams() {
        return extendParams;
    }

    public void setExtendParams(Map<String, Object> extendParams) {
        this.extendParams = extendParams;
    }

    public Map<String, String> getBusinessMap() {
        return businessMap;
    }

    public void setBusinessMap(Map<String, String> businessMap) {
        this.businessMap = businessMap;
    }

    public void addBusinessValue(String key, String value) {
        if (businessMap == null) {
            businessMap = new HashMap<>();
        }
        businessMap.put(key, value);
    }

    public String getBusinessValue(String key) {
        return businessMap == null ? null : businessMap.get(key);
    }
}
