// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.license.plugin.common;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;

/**
 * A form behind the licence check: the stand-in's licence always refuses, so the form does not open.
 */
public abstract class AbstractLicenseCheckFormPlugin extends AbstractFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.setCancel(true);
        e.setCancelMessage(TaxcLicenseCheckDataServiceHelper.REFUSAL);
    }
}
