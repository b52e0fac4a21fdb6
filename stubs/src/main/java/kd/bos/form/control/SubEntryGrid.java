/*
 * Stand-in for the host platform (kd.bos): the grid of a sub-entry, showing the rows under the
 * current row of its parent entry.
 */
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class SubEntryGrid extends EntryGrid {

    public EntryData getEntryData() {
        return new EntryData(getView().getModel().getEntryEntity(getEntryKey()).toArray(new DynamicObject[0]));
    }
}
