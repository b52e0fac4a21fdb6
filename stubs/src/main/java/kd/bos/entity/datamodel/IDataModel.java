/*
 * Stand-in for the host platform (kd.bos): the data of a form: a data object of the form's entity, with its entries.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface IDataModel extends IEntryOperate {

    Object getValue(String name);

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    DynamicObjectCollection getEntryEntity(String entryName);

    int getEntryRowCount(String entryName);

    int createNewEntryRow(String entryName);

    int[] batchCreateNewEntryRow(String entryName, int count);

    void deleteEntryData(String entryName);

    void deleteEntryRow(String entryName, int rowIndex);

    void deleteEntryRows(String entryName, int[] rowIndexes);

    IDataEntityProperty getProperty(String name);

    void beginInit();

    void endInit();

    void setDataChanged(boolean changed);

    boolean getDataChanged();

    void createNewData();

    /** Sets a field of a sub-entry's row under the row of its parent entry. */
    void setValue(String name, Object value, int rowIndex, int parentRowIndex);
    /** Inserts a new row of the entry at the index and returns the index. */
    int insertEntryRow(String entryName, int rowIndex);
}
