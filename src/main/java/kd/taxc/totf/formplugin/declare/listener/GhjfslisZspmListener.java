/*
 * Guards and records the multi-select "zspm" field of a declaration form. isInvalidInput blocks
 * the user with a tip while nothing is chosen. afterPropertyChanged rewrites the page-cache entry
 * "zspmids" from the model after every change, so the cache always mirrors the latest selection.
 */
package kd.taxc.totf.formplugin.declare.listener;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;

import org.apache.commons.collections.CollectionUtils;

/**
 * 通用申报表征收品目监听
 */
public class GhjfslisZspmListener implements IControlListener {

    @Override
    public String getKey() {
        // The same key is the model field that both methods below read.
        return "zspm";
    }

    /**
     * 征收品目必选
     */
    @Override
    public boolean isInvalidInput(IFormView view, IPageCache pageCache, IDataModel model) {
        DynamicObjectCollection zspm = (DynamicObjectCollection) model.getValue("zspm");
        // isEmpty covers both a null value and an empty collection; returning true reports the
        // input as invalid, after the tip is shown.
        if (CollectionUtils.isEmpty(zspm)) {
            view.showTipNotification(ResManager.loadKDString("请先选择“征收品目”。", "GhjfslisZspmListener_0", "taxc-totf", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 征收品目变更：缓存所选品目id，以#拼接、去重（申报请求按缓存"zspmids"组装品目明细）
     */
    @Override
    public void afterPropertyChanged(PropertyChangedArgs args, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
        DynamicObjectCollection zspm = (DynamicObjectCollection) model.getValue("zspm");
        // Rows whose base-data reference is null are dropped before "fbasedataid.id" is read.
        // distinct keeps the first occurrence, so ids A, B, A become "A#B". An empty selection
        // stores an empty string rather than removing the key.
        List<String> zspmIds = zspm.stream().filter(v -> v.get("fbasedataid") != null)
                .map(v -> v.getString("fbasedataid.id")).distinct().collect(Collectors.toList());
        pageCache.put("zspmids", String.join("#", zspmIds));
    }
}
