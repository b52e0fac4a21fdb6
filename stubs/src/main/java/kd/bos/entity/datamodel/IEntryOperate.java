/*
 * Stand-in for the host platform (kd.bos): the entry operations of a form's model.
 */
package kd.bos.entity.datamodel;

public interface IEntryOperate {

    int createNewEntryRow(String entryName);

    /** Makes the row the entry's current row: a sub-entry shows the rows under it. */
    void setEntryCurrentRowIndex(String entryName, int rowIndex);
}
