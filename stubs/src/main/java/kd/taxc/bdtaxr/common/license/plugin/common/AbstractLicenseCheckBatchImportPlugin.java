// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.license.plugin.common;

import java.util.Iterator;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;

/**
 * An import behind the licence check: each row's org ("org" {"number"}) is checked; the stand-in's licence
 * always refuses, so such a row is logged as failed and dropped.
 */
public abstract class AbstractLicenseCheckBatchImportPlugin extends BatchImportPlugin {

    public abstract String getAppId();

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        Iterator<ImportBillData> iterator = billdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData row = iterator.next();
            JSONObject org = row.getData().getJSONObject("org");
            if (org == null) {
                continue;
            }
            StringBuilder message = new StringBuilder();
            checkOrg(org.getString("number"), message, getAppId());
            if (message.length() > 0) {
                logger.fail().log(row.getStartIndex(), message.toString());
                iterator.remove();
            }
        }
        super.beforeSave(billdatas, logger);
    }

    /** Appends the licence refusal for the org to the message. */
    public static void checkOrg(String orgNumber, StringBuilder message, String appId) {
        message.append(String.format("组织“%s”：", orgNumber)).append(TaxcLicenseCheckDataServiceHelper.REFUSAL);
    }

    public static void checkOrg(String orgNumber, Long orgId, StringBuilder message, String appId) {
        checkOrg(orgNumber, message, appId);
    }
}
