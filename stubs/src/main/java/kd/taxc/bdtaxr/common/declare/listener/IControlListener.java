// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.declare.listener;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;

/**
 * Watches one header field of a declaration page: checks its input (showing why it is refused) and
 * reacts to its changes.
 */
public interface IControlListener {

    /** The field watched. */
    String getKey();

    /** True when the field's input is missing or refused; the listener tells the user why. */
    boolean isInvalidInput(IFormView view, IPageCache pageCache, IDataModel model);

    void afterPropertyChanged(PropertyChangedArgs args, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model);
}
