// Stand-in for the host platform: written from the project's calls.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;

/**
 * A form view made by the stand-in host for a form id: the model from the form's metadata, the plug-ins from its
 * "plugins". open() fires the opening events in order; each step may also be called by itself. The driving
 * methods act as a user would; the public lists record what a user would see.
 * Form metadata keys read here besides fields/entries/plugins: "controls" {key: basedata|flex|combo|entrygrid|
 * cardentry|treeview|tab|search|control} for controls a field type does not tell, "donothing" [operation keys
 * that change no data].
 */
public class View implements IFormView {
    protected final FormShowParameter parameter;
    protected final View parent;
    protected final BillModel model;
    public final List<AbstractFormPlugin> plugins = new ArrayList<>();
    public final Map<String, String> pageCache = new HashMap<>();
    protected final Map<String, Control> controls = new HashMap<>();
    private final ClientViewProxy clientViewProxy = new ClientViewProxy();

    // what a user would see
    public final List<String> tips = new ArrayList<>();
    public final List<String> errors = new ArrayList<>();
    public final List<String> successes = new ArrayList<>();
    public final List<String> messages = new ArrayList<>();
    public final List<String> confirms = new ArrayList<>();
    public final List<FieldTip> fieldTips = new ArrayList<>();
    public final List<OperationResult> operationResults = new ArrayList<>();
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public final Map<String, Boolean> enabled = new HashMap<>();
    public final Map<String, Boolean> visible = new HashMap<>();
    public final List<String> updatedViews = new ArrayList<>();
    public ConfirmCallBackListener pendingConfirm;
    public String openRefusal;
    public boolean closed;
    public Object returnData;

    public View(FormShowParameter parameter, View parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.model = new BillModel(entityIdForModel(parameter), this::firePropertyChanged);
        for (String className : pluginNames()) {
            try {
                plugins.add((AbstractFormPlugin) Class.forName(className).newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("form plug-in " + className, e);
            }
        }
    }

    protected String entityIdForModel(FormShowParameter p) {
        return p.getFormId();
    }

    protected List<String> pluginNames() {
        return Metadata.get(parameter.getFormId()).getPlugins();
    }

    /** A view of the form, opened with every step; stops after preOpenForm when a plug-in refuses to open. */
    public static View open(FormShowParameter parameter, View parent) {
        View view = new View(parameter, parent);
        view.openSteps();
        return view;
    }

    /** Opens a form shown by a plug-in of this view, as its child. */
    public View openShown(FormShowParameter shown) {
        return shown instanceof ListShowParameter ? kd.bos.mvc.list.ListView.open((ListShowParameter) shown, this)
                : open(shown, this);
    }

    public void openSteps() {
        setView();
        initialize();
        registerListener();
        if (!preOpenForm()) {
            return;
        }
        loadData();
        afterBindData();
    }

    // ---- the opening steps ----

    public void setView() {
        for (AbstractFormPlugin p : plugins) {
            p.setView(this);
        }
    }

    public void initialize() {
        for (AbstractFormPlugin p : plugins) {
            p.initialize();
        }
    }

    public void registerListener() {
        for (AbstractFormPlugin p : plugins) {
            p.registerListener(new EventObject(this));
        }
    }

    /** False (and openRefusal holds the message) when a plug-in cancels the opening. */
    public boolean preOpenForm() {
        PreOpenFormEventArgs e = new PreOpenFormEventArgs(parameter);
        for (AbstractFormPlugin p : plugins) {
            p.preOpenForm(e);
        }
        if (e.isCancel()) {
            openRefusal = e.getCancelMessage();
            return false;
        }
        return true;
    }

    /** A new object (afterCreateNewData), or, for a bill shown with a pk id, the stored object (afterLoadData). */
    public void loadData() {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null && parameter.getStatus() != OperationStatus.ADDNEW) {
            DynamicObject stored = Store.load(getEntityId(), pk);
            if (stored == null) {
                throw new IllegalStateException("no " + getEntityId() + " with id " + pk);
            }
            model.load(stored);
            for (AbstractFormPlugin p : plugins) {
                p.afterLoadData(new EventObject(this));
            }
        } else {
            model.createNewData();
            for (AbstractFormPlugin p : plugins) {
                p.afterCreateNewData(new EventObject(this));
            }
        }
    }

    public void afterBindData() {
        for (AbstractFormPlugin p : plugins) {
            p.afterBindData(new EventObject(this));
        }
    }

    private void firePropertyChanged(PropertyChangedArgs e) {
        for (AbstractFormPlugin p : plugins) {
            p.propertyChanged(e);
        }
    }

    // ---- driving calls ----

    /** A click on a toolbar item: beforeItemClick to the item-click listeners, then, unless cancelled, itemClick. */
    public void clickItem(String itemKey) {
        Set<ItemClickListener> listeners = new LinkedHashSet<>();
        for (Control c : new ArrayList<>(controls.values())) {
            listeners.addAll(c.itemClickListeners);
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        for (ItemClickListener l : listeners) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (ItemClickListener l : listeners) {
            l.itemClick(new ItemClickEvent(this, itemKey));
        }
    }

    /** A click on a control: click to its click listeners. */
    public void click(String key) {
        Control c = getControl(key);
        for (ClickListener l : new ArrayList<>(c.clickListeners)) {
            l.click(new EventObject(c));
        }
    }

    /**
     * Runs an operation as its button would: beforeDoOperation; unless cancelled, the operation (a "donothing" one
     * changes no data and succeeds for the selected rows, others go to Operations on the data entity), then
     * afterDoOperation. Null when cancelled.
     * A KDException thrown by a plug-in is shown as an error.
     */
    public OperationResult doOperation(String operateKey) {
        FormOperate operate = isDonothing(operateKey) ? new Donothing() : new FormOperate();
        operate.init(operateKey, getEntityId(), this);
        try {
            BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selectedRows());
            for (AbstractFormPlugin p : plugins) {
                p.beforeDoOperation(before);
            }
            if (before.isCancel()) {
                return null;
            }
            OperationResult result = operate instanceof Donothing ? new OperationResult() : execute(operate);
            if (operate instanceof Donothing) {
                result.getSuccessPkIds().addAll(Arrays.asList(selectedRows().getPrimaryKeyValues()));
            }
            AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
            for (AbstractFormPlugin p : plugins) {
                p.afterDoOperation(after);
            }
            return result;
        } catch (KDException e) {
            errors.add(e.getMessage());
            return null;
        }
    }

    protected boolean isDonothing(String operateKey) {
        JSONArray keys = Metadata.get(getEntityId()).getJson().getJSONArray("donothing");
        return keys != null && keys.contains(operateKey);
    }

    protected ListSelectedRowCollection selectedRows() {
        return new ListSelectedRowCollection();
    }

    /** The operation on the view's data entity; "refresh" reloads it from the store. */
    protected OperationResult execute(FormOperate operate) {
        DynamicObject entity = model.getDataEntity();
        if ("refresh".equals(operate.getOperateKey())) {
            DynamicObject stored = entity.getPkValue() == null ? null : Store.load(getEntityId(), entity.getPkValue());
            if (stored != null) {
                model.load(stored);
            }
            return new OperationResult();
        }
        OperationResult result = Operations.execute(getEntityId(), operate.getOperateKey(), new DynamicObject[]{entity},
                operate.getOption());
        if (result.isSuccess()) {
            model.setDataChanged(false);
        }
        return result;
    }

    /** Answers the pending confirm: confirmCallBack on the plug-in that asked. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        if (listener != null && listener.getPlugin() != null) {
            listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
        }
    }

    /**
     * Opens the F7 of a basedata field (row -1: a header field or the entry's current row): BeforeF7SelectEvent to
     * the field's listeners; null when cancelled, else the rows of the referenced entity its filters select.
     */
    public List<DynamicObject> f7(String fieldKey, int row) {
        String entity = refEntity(fieldKey);
        ListShowParameter lp = ShowFormHelper.createShowListForm(entity, false);
        BasedataEdit edit = getControl(fieldKey);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, model.getProperty(fieldKey), row, lp);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.f7Listeners)) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            return null;
        }
        shownForms.add(lp);
        List<QFilter> filters = new ArrayList<>(e.getCustomQFilters());
        filters.addAll(lp.getListFilterParameter().getQFilters());
        if (lp.getListFilterParameter().getFilter() != null) {
            filters.add(lp.getListFilterParameter().getFilter());
        }
        return Store.select(entity, filters.toArray(new QFilter[0]));
    }

    private String refEntity(String fieldKey) {
        DynamicObjectType type = model.getDataEntityType();
        if (type.refEntity(fieldKey) != null) {
            return type.refEntity(fieldKey);
        }
        for (DynamicObjectType entry : type.entries().values()) {
            if (entry.refEntity(fieldKey) != null) {
                return entry.refEntity(fieldKey);
            }
        }
        throw new IllegalArgumentException(fieldKey + " is not a basedata field of " + getEntityId());
    }

    /** A click on a hyperlink cell of an entry grid. */
    public void hyperLinkClick(String entryKey, String fieldName, int row) {
        EntryGrid grid = getControl(entryKey);
        for (HyperLinkClickListener l : new ArrayList<>(grid.hyperLinkListeners)) {
            l.hyperLinkClick(new HyperLinkClickEvent(grid, fieldName, row));
        }
    }

    /** Selects rows of an entry grid or card entry. */
    public void selectRows(String entryKey, Integer... rows) {
        EntryGrid grid = getControl(entryKey);
        grid.selectRowsChanged(Arrays.asList(rows), null);
    }

    /** A click on a node of a tree view control. */
    public void treeNodeClick(String treeKey, Object nodeId) {
        TreeView tree = getControl(treeKey);
        tree.treeNodeClick(null, String.valueOf(nodeId));
    }

    /** Selects a tab page. */
    public void selectTab(String tabKey, String pageKey) {
        Tab tab = getControl(tabKey);
        tab.activeTab(pageKey);
        for (TabSelectListener l : new ArrayList<>(tab.tabSelectListeners)) {
            l.tabSelected(new TabSelectEvent(tab, pageKey));
        }
    }

    /** Enter in a search box. */
    public void search(String searchKey, String text) {
        Search search = getControl(searchKey);
        for (SearchEnterListener l : new ArrayList<>(search.enterListeners)) {
            l.search(new SearchEnterEvent(search, text));
        }
    }

    /** A custom event sent by a control of the page. */
    public void customEvent(String key, String eventName, String eventArgs) {
        for (AbstractFormPlugin p : plugins) {
            p.customEvent(new CustomEventArgs(this, key, eventName, eventArgs));
        }
    }

    /** Calls made on the client proxy: [control key, method, args...]. */
    public List<List<Object>> clientCalls() {
        return clientViewProxy.calls;
    }

    // ---- IFormView ----

    @Override
    public BillModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return pageCache.get(key);
            }

            public void put(String key, String value) {
                if (value == null) {
                    pageCache.remove(key);
                } else {
                    pageCache.put(key, value);
                }
            }

            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    /** The control's kind from the form's "controls", else from the field's type, else a plain control. */
    protected Control createControl(String key) {
        JSONObject kinds = Metadata.get(getEntityId()).getJson().getJSONObject("controls");
        String kind = kinds == null ? null : kinds.getString(key);
        DynamicObjectType type = model.getDataEntityType();
        if (kind == null) {
            kind = type.entries().containsKey(key) ? "entrygrid"
                    : model.getProperty(key) instanceof ComboProp ? "combo" : isReference(key) ? "basedata" : "control";
        }
        switch (kind) {
            case "basedata": return new BasedataEdit(key, this);
            case "flex": return new FlexEdit(key, this);
            case "combo": return new ComboEdit(key, this);
            case "entrygrid": return new EntryGrid(key, this);
            case "cardentry": return new CardEntry(key, this);
            case "treeview": return new TreeView(key, this);
            case "tab": return new Tab(key, this);
            case "search": return new Search(key, this);
            default: return new Control(key, this);
        }
    }

    private boolean isReference(String key) {
        try {
            refEntity(key);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public View getParentView() {
        return parent;
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            return (T) clientViewProxy;
        }
        // Any service other than IClientViewProxy throws in this stub, whereas the platform view
        // also gives out other view services, for example IPageCache, which plug-ins commonly get
        // through getService.
        throw new UnsupportedOperationException("stand-in: no view service " + type.getName());
    }

    /** Closes the view; the parent plug-in named by the close callback gets closedCallBack with the returned data. */
    @Override
    public void close() {
        closed = true;
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null && callBack.getPlugin() != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(parent, callBack.getActionId(), returnData));
        }
    }

    @Override
    public void updateView() {
        // Only records an empty string in updatedViews, whereas the platform view refreshes the
        // whole page on the client from the model.
        updatedViews.add("");
    }

    @Override
    public void updateView(String key) {
        // Only records the key, whereas the platform view refreshes that control on the client
        // from the model.
        updatedViews.add(key);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
    }

    @Override
    public void showForm(FormShowParameter shown) {
        // Only adds the parameter to shownForms, whereas the platform's form view opens the form
        // on the client; a caller here must pass it to openShown to get a child view.
        shownForms.add(shown);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options) {
        showConfirm(msg, options, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(msg);
        // Records the message and keeps only the latest listener until answerConfirm is called,
        // whereas the platform shows a dialog and calls confirmCallBack when the user closes it.
        pendingConfirm = listener;
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        // The detail, confirm type and button names are ignored here, whereas the platform shows
        // them in the confirm dialog.
        showConfirm(msg, options, listener);
    }

    @Override
    public void showMessage(String msg) {
        // Only appends to messages, whereas the platform shows a message box to the user.
        messages.add(msg);
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        messages.add(detail == null ? msg : msg + "\n" + detail);
    }

    @Override
    public void showTipNotification(String msg) {
        tips.add(msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        errors.add(msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        successes.add(msg);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        operationResults.add(result);
    }

    @Override
    public void showFieldTip(FieldTip tip) {
        fieldTips.add(tip);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return doOperation(operateKey);
    }
}
