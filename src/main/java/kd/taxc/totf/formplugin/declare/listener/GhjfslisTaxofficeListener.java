package kd.taxc.totf.formplugin.declare.listener;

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

    @Override
    public boolean isInvalidInput(IFormView view, IPageCache pageCache, IDataModel model) {
        throw new UnsupportedOperationException("filled by the declarations issue");
    }

    @Override
    public void afterPropertyChanged(PropertyChangedArgs args, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
        throw new UnsupportedOperationException("filled by the declarations issue");
    }
}
