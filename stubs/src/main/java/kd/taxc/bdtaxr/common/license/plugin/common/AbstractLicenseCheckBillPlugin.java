// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.license.plugin.common;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;

/**
 * A bill behind the licence check: the stand-in's licence always refuses, so the bill does not open.
 */
public abstract class AbstractLicenseCheckBillPlugin extends AbstractBillPlugIn {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.setCancel(true);
        e.setCancelMessage(TaxcLicenseCheckDataServiceHelper.REFUSAL);
    }
}
