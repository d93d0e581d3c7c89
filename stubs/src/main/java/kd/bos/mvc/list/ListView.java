// Stand-in for the host platform: written from the project's calls.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Metadata;
import kd.bos.standin.Operations;
import kd.bos.standin.Store;
import kd.bos.standin.View;

/**
 * The list view of an entity (the parameter's billFormId), made by the stand-in host. Keys read from the entity's
 * metadata: "listplugins" (the list plug-ins, in order; a list form, the parameter's formId, may name its own),
 * "listcolumns" (field paths shown; default: the fields), "filters" (field paths of the filter panel), "tree" (the
 * entity of the tree beside a tree list), "treefield" (the field the rows of a tree node other than the root match).
 * The grid control is "billlistap", the tree "treeview". A combo field of a list column or filter (a dotted path followed
 * through its references) gets listColumnCompareTypesSet; a filter column keeps the items the plug-ins leave.
 */
public class ListView extends View implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final ControlFilters controlFilters = new ControlFilters();
    private final TreeListModel treeModel;
    public final List<FilterColumn> filterColumns = new ArrayList<>();
    public List<IListColumn> columns = new ArrayList<>();
    /** The rows shown by the last refresh, and their cells (column key to shown value). */
    public final List<DynamicObject> rows = new ArrayList<>();
    public final List<Map<String, Object>> cells = new ArrayList<>();

    public ListView(ListShowParameter parameter, View parent) {
        super(parameter, parent);
        String tree = meta().getString("tree");
        treeModel = tree == null ? null : new TreeListModel(tree);
    }

    public static ListView open(ListShowParameter parameter, View parent) {
        ListView view = new ListView(parameter, parent);
        view.openSteps();
        return view;
    }

    private JSONObject meta() {
        return Metadata.get(getBillFormId()).getJson();
    }

    @Override
    protected String entityIdForModel(kd.bos.form.FormShowParameter p) {
        return ((ListShowParameter) p).getBillFormId();
    }

    @Override
    protected List<String> pluginNames() {
        JSONArray a = Metadata.get(parameter.getFormId()).getJson().getJSONArray("listplugins");
        a = a != null ? a : Metadata.get(entityIdForModel(parameter)).getJson().getJSONArray("listplugins");
        return a == null ? new ArrayList<>() : a.toJavaList(String.class);
    }

    /** setView ... preOpenForm as a form; then the tree (initTreeToolbar, refreshNode of the root), the filter panel, the rows. */
    @Override
    public void openSteps() {
        setView();
        initialize();
        registerListener();
        if (!preOpenForm()) {
            return;
        }
        if (treeModel != null) {
            for (AbstractTreeListPlugin p : plugins(AbstractTreeListPlugin.class)) {
                p.initTreeToolbar(new EventObject(this));
            }
            refreshNode(treeModel.getRoot().getId());
        }
        filterContainerInit();
        refresh();
        afterBindData();
    }

    private <T> List<T> plugins(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            if (type.isInstance(p)) {
                out.add(type.cast(p));
            }
        }
        return out;
    }

    /** refreshNode to the tree list plug-ins (the base loads the node's children). */
    public void refreshNode(Object nodeId) {
        for (AbstractTreeListPlugin p : plugins(AbstractTreeListPlugin.class)) {
            p.refreshNode(new RefreshNodeEvent(this, nodeId));
        }
    }

    /** The filter panel: a column per "filters" field, filterContainerInit; default values become control filters. */
    public void filterContainerInit() {
        filterColumns.clear();
        JSONArray fields = meta().getJSONArray("filters");
        if (fields != null) {
            for (String f : fields.toJavaList(String.class)) {
                filterColumns.add(new CommonFilterColumn(f));
            }
        }
        for (FilterColumn c : filterColumns) {
            List<ComboItem> items = compareTypes(c, c.getFieldName());
            if (items != null) {
                ((CommonFilterColumn) c).setComboItems(items);
            }
        }
        for (AbstractListPlugin p : plugins(AbstractListPlugin.class)) {
            p.filterContainerInit(new FilterContainerInitArgs(this, filterColumns));
        }
        for (FilterColumn c : filterColumns) {
            if (!c.getDefaultValues().isEmpty()) {
                controlFilters.setFilter(c.getFieldName(), c.getDefaultValues().toArray());
            }
        }
    }

    /**
     * The combo items of a field path, followed through its references ("sbbid.declarestatus"), after
     * listColumnCompareTypesSet to the plug-ins; null when the path ends on no combo field.
     */
    private List<ComboItem> compareTypes(Object source, String path) {
        String[] parts = path.split("\\.");
        DynamicObjectType type = model.getDataEntityType();
        for (int i = 0; i < parts.length - 1 && type != null; i++) {
            type = type.refEntity(parts[i]) == null ? null : Metadata.get(type.refEntity(parts[i])).getType();
        }
        Object prop = type == null ? null : type.getProperties().get(parts[parts.length - 1]);
        if (!(prop instanceof ComboProp)) {
            return null;
        }
        List<ComboItem> items = new ArrayList<>();
        for (ComboProp.Item i : ((ComboProp) prop).getComboItems()) {
            ComboItem item = new ComboItem();
            item.setValue(i.getValue());
            item.setCaption(i.getName());
            items.add(item);
        }
        for (AbstractListPlugin p : plugins(AbstractListPlugin.class)) {
            p.listColumnCompareTypesSet(new ListColumnCompareTypesSetEvent(source, path, items));
        }
        return items;
    }

    /** The F7 of a filter panel field: the custom filters the plug-ins give. */
    public List<QFilter> filterF7(String fieldName) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName);
        for (AbstractListPlugin p : plugins(AbstractListPlugin.class)) {
            p.filterContainerBeforeF7Select(e);
        }
        return e.getCustomQFilters();
    }

    /**
     * Reloads the rows: setFilter; the rows of the entity that its filters, the parameter's list filter and the
     * control filters select;
     * beforeCreateListColumns, listColumnCompareTypesSet for combo columns, packageData for each cell.
     */
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        SetFilterEvent e = new SetFilterEvent(this, filters);
        for (AbstractListPlugin p : plugins(AbstractListPlugin.class)) {
            p.setFilter(e);
        }
        List<QFilter> all = new ArrayList<>(filters);
        all.addAll(e.getCustomQFilters());
        all.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        all.add(((ListShowParameter) parameter).getListFilterParameter().getFilter());
        String treeField = meta().getString("treefield");
        if (treeModel != null && treeField != null && !treeModel.getRoot().getId().equals(String.valueOf(treeModel.getCurrentNodeId()))) {
            all.add(new QFilter(treeField, "=", treeModel.getCurrentNodeId()));
        }
        for (Map.Entry<String, kd.bos.entity.filter.ControlFilter> f : controlFilters.getFilters().entrySet()) {
            if (!f.getValue().getValue().isEmpty()) {
                all.add(new QFilter(f.getKey(), "in", f.getValue().getValue()));
            }
        }
        // Every row that matches the filters is loaded at once, with no paging, unlike the
        // platform's list, which loads its rows one page at a time.
        rows.clear();
        rows.addAll(Store.select(getBillFormId(), all.toArray(new QFilter[0])));

        List<IListColumn> cols = new ArrayList<>();
        JSONArray keys = meta().getJSONArray("listcolumns");
        for (String k : keys != null ? keys.toJavaList(String.class)
                : new ArrayList<>(model.getDataEntityType().fields().keySet())) {
            cols.add(new AbstractColumnDesc(k));
        }
        BeforeCreateListColumnsArgs ce = new BeforeCreateListColumnsArgs(this, cols);
        for (AbstractListPlugin p : plugins(AbstractListPlugin.class)) {
            p.beforeCreateListColumns(ce);
        }
        columns = ce.getListColumns();
        for (IListColumn c : columns) {
            compareTypes(c, c.getListFieldKey());
        }
        cells.clear();
        for (DynamicObject row : rows) {
            Map<String, Object> shown = new LinkedHashMap<>();
            for (IListColumn c : columns) {
                PackageDataEvent pe = new PackageDataEvent(c, row, row.get(c.getListFieldKey()));
                for (AbstractListPlugin p : plugins(AbstractListPlugin.class)) {
                    p.packageData(pe);
                }
                shown.put(c.getListFieldKey(), pe.getFormatValue());
            }
            cells.add(shown);
        }
    }

    /** Selects rows by primary key (replacing the selection). */
    public void selectRows(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(pk));
        }
    }

    /** A click on a hyperlink cell of the row with the pk: the row becomes the selection, then billListHyperLinkClick. */
    public void hyperLinkClick(String fieldName, Object pk) {
        selectRows(pk);
        int index = 0;
        for (int i = 0; i < rows.size(); i++) {
            if (String.valueOf(rows.get(i).getPkValue()).equals(String.valueOf(pk))) {
                index = i;
            }
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getControl("billlistap"), fieldName, index));
        for (AbstractListPlugin p : plugins(AbstractListPlugin.class)) {
            p.billListHyperLinkClick(args);
        }
    }

    /** A click on a tree node: it becomes the current node, the "treeview" listeners hear it, the rows reload. */
    public void treeNodeClick(Object nodeId) {
        treeModel.setCurrentNodeId(nodeId);
        treeNodeClick("treeview", nodeId);
        refresh();
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return selectedRows;
    }

    /** The operation on the selected rows ("refresh" reloads the list); the list is reloaded after it. */
    @Override
    protected OperationResult execute(FormOperate operate) {
        if ("refresh".equals(operate.getOperateKey())) {
            refresh();
            return new OperationResult();
        }
        List<DynamicObject> objects = new ArrayList<>();
        for (Object pk : selectedRows.getPrimaryKeyValues()) {
            DynamicObject o = Store.load(getBillFormId(), pk);
            if (o != null) {
                objects.add(o);
            }
        }
        OperationResult result = Operations.execute(getBillFormId(), operate.getOperateKey(),
                objects.toArray(new DynamicObject[0]), operate.getOption());
        refresh();
        return result;
    }

    @Override
    protected Control createControl(String key) {
        if ("billlistap".equals(key)) {
            return new BillList(key, this);
        }
        if ("treeview".equals(key) && treeModel != null) {
            return new TreeView(key, this);
        }
        return super.createControl(key);
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    public TreeListModel getTreeModel() {
        return treeModel;
    }
}
