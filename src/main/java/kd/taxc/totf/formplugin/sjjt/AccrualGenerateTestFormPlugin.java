/*
 * Collects the organisations, tax types and date chosen on the form and hands them to the accrual
 * generation service when the "btnok" button is clicked. Organisation ids and tax type numbers are
 * pulled from multi-select fields, checked along with the date, and packed into one parameter map.
 * The form closes only after the service call returns without throwing.
 */
package kd.taxc.totf.formplugin.sjjt;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.taxc.totf.extpoint.AccrualGenerateService;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.totf.business.sjjt.AccrualGenerateServiceImpl;

/**
 * 计提生成测试入口
 **/
public class AccrualGenerateTestFormPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(AccrualGenerateTestFormPlugin.class);
    private final AccrualGenerateService accrualGenerateService = new AccrualGenerateServiceImpl();
    @Override
    public void registerListener(EventObject e) {
        // click is only reached for controls registered here, so only the "btnok" key needs
        // handling below.
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void click(EventObject e) {
        Control control = (Control) e.getSource();
        String itemKey = control.getKey();
        if ("btnok".equals(itemKey)) {
            try {
                MulBasedataDynamicObjectCollection orgs = (MulBasedataDynamicObjectCollection)getModel().getValue("org");
                // Each row of a multi-select collection wraps the picked record under
                // "fbasedataid"; the id is read from that inner record.
                List<Long> selectOrgList = orgs.stream().map(m -> m.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                MulBasedataDynamicObjectCollection taxtypes = (MulBasedataDynamicObjectCollection)getModel().getValue("taxtype");
                List<String> selectTaxTypeList = taxtypes.stream().map(m -> m.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toList());
                Date skssqq = (Date)getModel().getValue("skssqq");
                // All three inputs are required; if any is empty, the click does nothing and the
                // user sees no message.
                if(EmptyCheckUtils.isNotEmpty(selectOrgList) && skssqq != null && EmptyCheckUtils.isNotEmpty(selectTaxTypeList)) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("orgIds", selectOrgList);
                    map.put("accrualDate", skssqq);
                    map.put("taxTypeNumbers", selectTaxTypeList);
                    accrualGenerateService.generateAccrual(map);
                    // Closing comes after generateAccrual, so a thrown exception skips it and
                    // leaves the form open.
                    this.getView().close();
                }
            } catch (Exception exception) {
                // Any failure, including a cast or null field error while reading the model, is
                // only logged; the user gets no notice.
                logger.error("error", exception);
            }

        }
    }
}
