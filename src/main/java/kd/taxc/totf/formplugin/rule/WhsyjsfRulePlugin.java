/*
 * Presets the org field of a new bill from the orgid opening parameter, falling back to other
 * organizations when that one is not allowed.
 */
package kd.taxc.totf.formplugin.rule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

public class WhsyjsfRulePlugin extends AbstractBillPlugIn {
  
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        setOrg(customParams);
    }
    
    public void  setOrg(Map<String, Object> customParams) {
        // Nothing is set unless the opener passed orgid; a null parameter map counts as no orgid.
        Object createorg = customParams != null ? customParams.get("orgid") : null;
        long userId = RequestContext.get().getCurrUserId();
        long loginOrg = RequestContext.get().getOrgId();
        List<Long> enableOrgs = TaxcCombineDataServiceHelper
                .queryTaxcOrgIdsByIsTaxpayerWithPerm(userId).getData();
        // The allowed organizations are the taxpayer organizations the current user has permission
        // for whose category map marks qtsf as true; a null result from either service leaves the
        // list empty.
        List<Long> orgs = new ArrayList<>();
        if(enableOrgs != null) {
        	Map<Long ,Map<String, Boolean>> categoryMap = TaxcMainDataServiceHelper.isTaxcMainCategoryEnableByOrgIds(enableOrgs).getData();
        	if(categoryMap != null) {
        		for (Long orgId : enableOrgs) {
        			if(EmptyCheckUtils.isNotEmpty(categoryMap.get(orgId)) && Boolean.TRUE.equals(categoryMap.get(orgId).get("qtsf"))) {
        				orgs.add(orgId);
        			}
        		}
        	} 
        }
        // Example: with allowed [101, 205], orgid 300 and login 205, org is set to 205; with an
        // empty allowed list it is set to 0.
        if (null != createorg) {
            if (orgs.contains(Long.parseLong(createorg.toString()))) {
                this.getModel().setValue("org", createorg);
            } else if (orgs.contains(loginOrg)) {
                this.getModel().setValue("org", loginOrg);
            } else {
                if(orgs.size() > 0) {
                    this.getModel().setValue("org", orgs.get(0));
                }else {
                    this.getModel().setValue("org", 0L);
                }

            }
            // orgid is removed from the custom params once it has been applied.
            customParams.remove("orgid");
        }
    }

}
