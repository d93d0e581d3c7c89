// Stand-in for the host platform: written from the project's calls.
package kd.bos.form.operate;

import kd.bos.form.IFormView;

/** An operation started from a view: its key, the entity it runs on, the view. */
public class AbstractOperate {
    private String operateKey;
    private String entityId;
    private IFormView view;

    public void init(String operateKey, String entityId, IFormView view) {
        this.operateKey = operateKey;
        this.entityId = entityId;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getEntityId() {
        return entityId;
    }

    public IFormView getView() {
        return view;
    }
}
