/*
 * Adds lookup rules to the rule template form: the zszm picker lists only the children of the
 * chosen collection item, and changing the collection item clears zszm.
 */
package kd.taxc.totf.formplugin.rule;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.taxdeclare.ruleconfig.RuleTemplateNewPlugin;

public class TysbRuleTemplatePlugin extends RuleTemplateNewPlugin implements BeforeF7SelectListener {
	//在事件注册中维护过滤
	@Override
	public void registerListener(EventObject e) {
		// The same plugin instance handles F7 selection for both the table and zszm fields.
		BasedataEdit tablefield = this.getControl("table");
        tablefield.addBeforeF7SelectListener(this);
		
        BasedataEdit zszmField = this.getControl("zszm");
        zszmField.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String fieldName = evt.getProperty().getName();
		// The base class handles the event first for every field, including table; only zszm gets
		// extra handling here.
		super.beforeF7Select(evt);
		if ("zszm".equals(fieldName)) {
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
			// Without a collection item there is no parent to filter by, so the picker is
			// cancelled with an error.
			if (getModel().getValue("collectionitem") == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("请先选择征收品目。",
						"TysbRuleTemplatePlugin_0", "taxc-totf", new Object[] {}));
				evt.setCancel(true);
				return;
			} else {
				// Example: a collection item with id 100 limits the list to entries whose parent
				// equals 100.
				listFilterParameter.getQFilters()
						.add(new QFilter("parent", QCP.equals,
								getModel().getDataEntity().getDynamicObject("collectionitem").getLong("id")));

			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		if ("collectionitem".equals(name)) {
			// Clearing zszm keeps it from pointing to a child of the previous collection item.
			this.getModel().setValue("zszm", null);
		}
	}

}
