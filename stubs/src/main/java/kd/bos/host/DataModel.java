/*
 * Stand-in for the host platform (kd.bos): the model of a form, bound to a data object of the
 * form's entity. setValue converts by the schema's field type and tells the view's plug-ins
 * (propertyChanged) when the value changes, except between beginInit and endInit. A stored record is loaded with its values
 * typed by the schema; an entry's field named without a row is that of the entry's current row.
 */
package kd.bos.host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class DataModel implements IDataModel {

    private final Schema schema;
    private final FormView view;
    private DynamicObject dataEntity;
    private boolean init;
    private boolean changed;

    public DataModel(Schema schema, FormView view) {
        this.schema = schema;
        this.view = view;
    }

    @Override
    public void createNewData() {
        dataEntity = Store.newObject(schema.getEntity());
        schema.fillDefaults(dataEntity, "");
    }

    /** Binds the model to a stored record; false when there is none. */
    public boolean load(Object pk) {
        DynamicObject stored = Store.get(schema.getEntity(), pk);
        if (stored != null) {
            dataEntity = stored;
            convertBySchema();
        }
        return stored != null;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public Object getValue(String name) {
        if (!dataEntity.containsProperty(name) && schema.entryOf(name) != null) {
            return getValue(name, currentRow(schema.entryOf(name)));
        }
        return dataEntity.get(name);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryOf(name));
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex).get(name) : null;
    }

    @Override
    public void setValue(String name, Object value) {
        if (!dataEntity.containsProperty(name) && schema.entryOf(name) != null) {
            setValue(name, value, currentRow(schema.entryOf(name)));
            return;
        }
        Object converted = schema.convert(name, value);
        Object old = dataEntity.get(name);
        dataEntity.set(name, converted);
        changed(name, 0, dataEntity, old, converted);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        String entry = entryOf(name);
        if (entry == null) {
            setValue(name, value);
            return;
        }
        DynamicObject row = getEntryEntity(entry).get(rowIndex);
        currentRows.put(entry, rowIndex);
        Object converted = schema.convert(entry + "." + name, value);
        Object old = row.get(name);
        row.set(name, converted);
        changed(name, rowIndex, row, old, converted);
    }

    private void changed(String name, int rowIndex, DynamicObject owner, Object old, Object value) {
        changed = true;
        if (!init && !java.util.Objects.equals(old, value)) {
            view.firePropertyChanged(new PropertyChangedArgs(() -> name, new ChangeData[]{new ChangeData(rowIndex, owner, old, value)}));
        }
    }

    /** The entry that holds the field: by the schema, else the only entry of the data object. */
    private String entryOf(String field) {
        String entry = schema.entryOf(field);
        if (entry != null) {
            return entry;
        }
        String only = null;
        for (java.util.Map.Entry<String, Object> e : dataEntity.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                if (only != null) {
                    return null;
                }
                only = e.getKey();
            }
        }
        return only;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * includeEntry is ignored in this stub, which returns the same data object either way; the
     * platform uses the flag to decide whether the entry rows come with it.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /** An entry's rows; a sub-entry's are those under the current row of its parent entry. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        String parent = schema.entryOf(entryName);
        if (parent == null) {
            return dataEntity.getDynamicObjectCollection(entryName);
        }
        DynamicObjectCollection parentRows = getEntryEntity(parent);
        int row = currentRows.getOrDefault(parent, 0);
        return row < parentRows.size() ? parentRows.get(row).getDynamicObjectCollection(entryName) : new DynamicObjectCollection();
    }

    @Override
    public int getEntryRowCount(String entryName) {
        return getEntryEntity(entryName).size();
    }

    @Override
    public int createNewEntryRow(String entryName) {
        DynamicObject row = getEntryEntity(entryName).addNew();
        schema.fillDefaults(row, entryName + ".");
        currentRows.put(entryName, getEntryEntity(entryName).size() - 1);
        return getEntryEntity(entryName).size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryName, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryName);
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entryName) {
        getEntryEntity(entryName).clear();
    }

    @Override
    public void deleteEntryRow(String entryName, int rowIndex) {
        getEntryEntity(entryName).remove(rowIndex);
    }

    @Override
    public void deleteEntryRows(String entryName, int[] rowIndexes) {
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryName, sorted[i]);
        }
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return () -> name;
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
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    /** The row of each entry that the user is on: the row last added or set; the first by default. */
    private final java.util.Map<String, Integer> currentRows = new java.util.HashMap<>();

    private int currentRow(String entry) {
        int row = currentRows.getOrDefault(entry, 0);
        return row < getEntryRowCount(entry) ? row : 0;
    }

    /** Inserts a new row of the entry at the index (rows after it move down) and returns the index. */
    @Override
    public int insertEntryRow(String entryName, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        schema.fillDefaults(row, entryName + ".");
        rows.add(rowIndex, row);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        currentRows.put(entryName, rowIndex);
        return rowIndex;
    }

    /** The loaded values as the schema's field types hold them (a number of a decimal field as a BigDecimal). */
    private void convertBySchema() {
        for (String field : schema.getFields().keySet()) {
            int dot = field.indexOf('.');
            if (dot < 0) {
                if (dataEntity.containsProperty(field)) {
                    dataEntity.set(field, schema.convert(field, dataEntity.get(field)));
                }
                continue;
            }
            String name = field.substring(dot + 1);
            for (DynamicObject row : getEntryEntity(field.substring(0, dot))) {
                if (row.containsProperty(name)) {
                    row.set(name, schema.convert(field, row.get(name)));
                }
            }
        }
    }

    @Override
    public void setEntryCurrentRowIndex(String entryName, int rowIndex) {
        currentRows.put(entryName, rowIndex);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex, int parentRowIndex) {
        String entry = schema.entryOf(name);
        setEntryCurrentRowIndex(entry == null ? null : schema.entryOf(entry), parentRowIndex);
        setValue(name, value, rowIndex);
    }
}
