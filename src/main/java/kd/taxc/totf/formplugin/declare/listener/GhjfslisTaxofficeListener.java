/*
 * The tax office listener for the general declaration forms. It rejects an empty tax office with a
 * tip, and on change it keeps the page-cache "taxauthority" entry set to the selected office's id,
 * or removes it when the office is cleared.
 */
package kd.taxc.totf.formplugin.declare.listener;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;

/**
 * 通用申报表税务机关监听
 */
public class GhjfslisTaxofficeListener implements IControlListener {

    @Override
    public String getKey() {
        return "taxoffice";
    }

    /**
     * 税务机关必填
     */
    @Override
    public boolean isInvalidInput(IFormView view, IPageCache pageCache, IDataModel model) {
        // Returning true marks the input invalid once the tip has been shown.
        if (model.getValue("taxoffice") == null) {
            view.showTipNotification(ResManager.loadKDString("请先填写税务机关。", "GhjfslisTaxofficeListener_0", "taxc-totf", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 税务机关变更：缓存税务机关id（申报请求按缓存"taxauthority"取税务机关）
     */
    @Override
    public void afterPropertyChanged(PropertyChangedArgs args, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
        DynamicObject taxoffice = (DynamicObject) model.getValue("taxoffice");
        // Removing the entry keeps the cache from holding an office that has been cleared.
        if (taxoffice == null) {
            pageCache.remove("taxauthority");
            return;
        }
        // The id is cached as text.
        pageCache.put("taxauthority", taxoffice.getString("id"));
    }
}
