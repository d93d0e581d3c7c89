package kd.taxc.totf.formplugin.declare.listener;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;

/**
 * 通用申报表组织监听
 */
public class GhjfslisOrgListener implements IControlListener {

    /**
     * 申报表类型：qtsf_tysbb 或 qtsf_fsstysbb
     */
    private final String templateType;

    public GhjfslisOrgListener(String templateType) {
        this.templateType = templateType;
    }

    @Override
    public String getKey() {
        return "org";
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
