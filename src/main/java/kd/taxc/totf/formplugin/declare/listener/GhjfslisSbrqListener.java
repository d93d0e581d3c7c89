/*
 * The declaration date listener for the general declaration forms. It rejects an empty date with a
 * tip, and on change it caches the date as formatted text under "declaredate" for the request to
 * read.
 */
package kd.taxc.totf.formplugin.declare.listener;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 通用申报表申报日期监听
 */
public class GhjfslisSbrqListener implements IControlListener {

    @Override
    public String getKey() {
        return "declaredate";
    }

    /**
     * 申报日期必填
     */
    @Override
    public boolean isInvalidInput(IFormView view, IPageCache pageCache, IDataModel model) {
        // Returning true marks the input invalid after the tip has been shown.
        if (model.getValue("declaredate") == null) {
            view.showTipNotification(ResManager.loadKDString("请先填写申报日期。", "GhjfslisSbrqListener_0", "taxc-totf", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 申报日期变更：缓存申报日期（申报请求按缓存取申报日期）
     */
    @Override
    public void afterPropertyChanged(PropertyChangedArgs args, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
        Date declaredate = (Date) model.getValue("declaredate");
        // The page cache holds text, so the date is stored in DateUtils' formatted form.
        pageCache.put("declaredate", DateUtils.format(declaredate));
    }
}
