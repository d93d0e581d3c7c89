// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.tctb.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;

/**
 * The licence check of the stand-in always refuses (true / TRUE = not activated).
 */
public class LicenseCheckServiceHelper {

    /** Shows the refusal on the view and answers true (refused). */
    public static boolean check(Object orgId, IFormView view, String appId) {
        view.showErrorNotification(TaxcLicenseCheckDataServiceHelper.REFUSAL);
        return true;
    }

    public static Map<Long, Boolean> checkBatch(List<Long> orgIds, String appId) {
        return new HashMap<>(TaxcLicenseCheckDataServiceHelper.checkBatch(orgIds, appId).getData());
    }
}
