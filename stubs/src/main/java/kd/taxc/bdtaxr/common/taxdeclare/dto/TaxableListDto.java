// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.taxdeclare.dto;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** One row of the taxable list: an org's declaration due for a tax and a period, and its states. */
public class TaxableListDto {
    public static final String DECLARESTATUS_WBZ = "wbz";
    public static final String PAYSTATUS_WJK = "wjk";
    public static final String DRAFTSTATUS_WXBZ = "wxbz";

    private Long org;
    private Date skssqq;
    private Date skssqz;
    private Date month;
    private String declarestatus;
    private String paystatus;
    private String draftstatus;
    private Long taxationsys;
    private Long taxareagroup;
    private Long taxcatetory;
    private String templatetype;
    private String sbbcategory;
    private Long taxauthority;

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Date getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(Date skssqq) {
        this.skssqq = skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(Date skssqz) {
        this.skssqz = skssqz;
    }

    public Date getMonth() {
        return month;
    }

    public void setMonth(Date month) {
        this.month = month;
    }

    public String getDeclarestatus() {
        return declarestatus;
    }

    public void setDeclarestatus(String declarestatus) {
        this.declarestatus = declarestatus;
    }

    public String getPaystatus() {
        return paystatus;
    }

    public void setPaystatus(String paystatus) {
        this.paystatus = paystatus;
    }

    public String getDraftstatus() {
        return draftstatus;
    }

    public void setDraftstatus(String draftstatus) {
        this.draftstatus = draftstatus;
    }

    public Long getTaxationsys() {
        return taxationsys;
    }

    public void setTaxationsys(Long taxationsys) {
        this.taxationsys = taxationsys;
    }

    public Long getTaxareagroup() {
        return taxareagroup;
    }

    public void setTaxareagroup(Long taxareagroup) {
        this.taxareagroup = taxareagroup;
    }

    public Long getTaxcatetory() {
        return taxcatetory;
    }

    public void setTaxcatetory(Long taxcatetory) {
        this.taxcatetory = taxcatetory;
    }

    public String getTemplatetype() {
        return templatetype;
    }

    public void setTemplatetype(String templatetype) {
        this.templatetype = templatetype;
    }

    public String getSbbcategory() {
        return sbbcategory;
    }

    public void setSbbcategory(String sbbcategory) {
        this.sbbcategory = sbbcategory;
    }

    public Long getTaxauthority() {
        return taxauthority;
    }

    public void setTaxauthority(Long taxauthority) {
        this.taxauthority = taxauthority;
    }

    /** The row as a map keyed by field name. */
    public Map<String, Object> transformToMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("org", org);
        map.put("skssqq", skssqq);
        map.put("skssqz", skssqz);
        map.put("month", month);
        map.put("declarestatus", declarestatus);
        map.put("paystatus", paystatus);
        map.put("draftstatus", draftstatus);
        map.put("taxationsys", taxationsys);
        map.put("taxareagroup", taxareagroup);
        map.put("taxcatetory", taxcatetory);
        map.put("templatetype", templatetype);
        map.put("sbbcategory", sbbcategory);
        map.put("taxauthority", taxauthority);
        return map;
    }
}
