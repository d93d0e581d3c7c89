// Stand-in for the host platform: written from the project's calls.
package kd.bos.mvc.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.standin.Metadata;

/**
 * The model of a view: one data entity typed by the form's metadata, entry current rows, context variables.
 * A changed value is told to the listener (the view's plug-ins), except between beginInit and endInit.
 */
public class BillModel implements IDataModel {
    private final String entityId;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> contextVariables = new HashMap<>();
    private final Consumer<PropertyChangedArgs> listener;
    private boolean init;
    private boolean dataChanged;

    public BillModel(String entityId, Consumer<PropertyChangedArgs> listener) {
        this.entityId = entityId;
        this.listener = listener;
        createNewData();
    }

    /** A new data entity: the fields' defaults from the metadata; the "mainorg" field takes the current org. */
    public void createNewData() {
        dataEntity = new DynamicObject(Metadata.get(entityId).getType());
        String mainOrg = Metadata.get(entityId).getJson().getString("mainorg");
        if (mainOrg != null && kd.bos.context.RequestContext.get().getOrgId() != 0L) {
            dataEntity.set(mainOrg, kd.bos.context.RequestContext.get().getOrgId());
        }
        currentRows.clear();
        dataChanged = false;
    }

    /** Shows an existing data entity (a copy loaded from the store). */
    public void load(DynamicObject loaded) {
        dataEntity = loaded;
        currentRows.clear();
        dataChanged = false;
    }

    /** Views made by the stand-in host are never import models. */
    public boolean isFromImport() {
        return false;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // includeEntry is ignored here and the whole entity, entries included, always comes back;
        // on the platform, entry rows can load lazily, and passing true asks for them to be
        // included.
        return dataEntity;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return dataEntity.getDataEntityType();
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        String entry = entryOf(name);
        DynamicObjectType type = entry == null ? getDataEntityType() : getDataEntityType().entries().get(entry);
        return type.getProperties().get(name);
    }

    /** The entry holding the field, or null for a header field. */
    private String entryOf(String name) {
        DynamicObjectType type = getDataEntityType();
        if (type.fieldType(name) != null) {
            return null;
        }
        for (Map.Entry<String, DynamicObjectType> e : type.entries().entrySet()) {
            if (e.getValue().fieldType(name) != null) {
                return e.getKey();
            }
        }
        return null;
    }

    private DynamicObject owner(String name, int rowIndex) {
        String entry = entryOf(name);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int row = rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex;
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        DynamicObject owner = owner(name, rowIndex);
        return owner == null ? null : owner.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        DynamicObject owner = owner(name, rowIndex);
        if (owner == null) {
            return;
        }
        Object old = owner.get(name);
        owner.set(name, value);
        Object now = owner.get(name);
        if (same(old, now)) {
            return;
        }
        dataChanged = true;
        if (!init) {
            String entry = entryOf(name);
            int row = entry == null ? 0 : getEntryEntity(entry).indexOf(owner);
            listener.accept(new PropertyChangedArgs(propertyOf(owner, name),
                    new ChangeData[]{new ChangeData(row, owner, old, now)}));
        }
    }

    private static IDataEntityProperty propertyOf(DynamicObject owner, String name) {
        IDataEntityProperty p = owner.getDataEntityType().getProperties().get(name);
        return p != null ? p : new IDataEntityProperty() {
            public String getName() {
                return name;
            }

            public Class<?> getPropertyType() {
                return Object.class;
            }
        };
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    @Override
    public void beginInit() {
        init = true;
    }

    @Override
    public void endInit() {
        init = false;
    }

    @Override
    public boolean isInit() {
        return init;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        dataChanged = true;
        currentRows.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /** The row last created or selected, else the first row; -1 for an empty entry. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryRowCount(entryKey);
        Integer row = currentRows.get(entryKey);
        return size == 0 ? -1 : row == null || row >= size ? 0 : row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public Object getContextVariable(String name) {
        return contextVariables.get(name);
    }

    @Override
    public void putContextVariable(String name, Object value) {
        contextVariables.put(name, value);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    /** The entries of the data entity, for a caller that walks them. */
    List<String> entryKeys() {
        return new ArrayList<>(getDataEntityType().entries().keySet());
    }
}
