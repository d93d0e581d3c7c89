// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/** Declaration page helpers. */
public class DeclareUtils {
    public static final String RISK_FORM = "bdtaxr_declare_risk";

    /** Shows the risks of a declaration in a modal form ({@value #RISK_FORM}, param sbbid). */
    public static void showRiskDialog(String sbbid, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(RISK_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> params = new HashMap<>();
        params.put("sbbid", sbbid);
        parameter.setCustomParams(params);
        view.showForm(parameter);
    }
}
