/*
 * Stand-in for the host platform (kd.bos): the grid of an entry, with its selected rows.
 */
package kd.bos.form.control;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    /** Selects rows; the first becomes the entry's current row. */
    public void selectRows(int... rows) {
        this.selectRows = rows;
        if (rows.length > 0 && getView() != null) {
            getView().getModel().setEntryCurrentRowIndex(getEntryKey(), rows[0]);
        }
    }

    public void selectRows(int row) {
        selectRows(new int[]{row});
    }

    public String getEntryKey() {
        return getKey();
    }

    /** The grid's data as the client holds it: rowcount, the number of the entry's rows. */
    public EntryData getEntryData() {
        java.util.Map<String, Object> data = new java.util.HashMap<>();
        data.put("rowcount", getView().getModel().getEntryRowCount(getKey()));
        return new EntryData(data, getView().getModel().getEntryEntity(getKey()).toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
    }

    public static class EntryData {

        private final java.util.Map<String, Object> data;

        public EntryData(java.util.Map<String, Object> data) {
            this.data = data;
        }

        public java.util.Map<String, Object> getData() {
            return data;
        }

        private kd.bos.dataentity.entity.DynamicObject[] dataEntitys = new kd.bos.dataentity.entity.DynamicObject[0];

        /** The data and the rows that the grid shows. */
        public EntryData(java.util.Map<String, Object> data, kd.bos.dataentity.entity.DynamicObject[] dataEntitys) {
            this(data);
            this.dataEntitys = dataEntitys;
        }

        public kd.bos.dataentity.entity.DynamicObject[] getDataEntitys() {
            return dataEntitys;
        }
    }
}
