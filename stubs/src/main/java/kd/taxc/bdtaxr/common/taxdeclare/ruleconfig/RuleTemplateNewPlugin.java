// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.taxdeclare.ruleconfig;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

/**
 * Base of the rule-template bill plug-ins; the stand-in adds nothing of its own to their F7s.
 */
public class RuleTemplateNewPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
    }
}
