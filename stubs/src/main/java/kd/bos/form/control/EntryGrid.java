/*
 * Stand-in for the host platform (kd.bos): the grid of an entry, with its selected rows.
 */
package kd.bos.form.control;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        this.selectRows = rows;
    }

    public void selectRows(int row) {
        this.selectRows = new int[]{row};
    }

    public String getEntryKey() {
        return getKey();
    }

    /** The grid's data as the client holds it: rowcount, the number of the entry's rows. */
    public EntryData getEntryData() {
        java.util.Map<String, Object> data = new java.util.HashMap<>();
        data.put("rowcount", getView().getModel().getEntryRowCount(getKey()));
        return new EntryData(data);
    }

    public static class EntryData {

        private final java.util.Map<String, Object> data;

        public EntryData(java.util.Map<String, Object> data) {
            this.data = data;
        }

        public java.util.Map<String, Object> getData() {
            return data;
        }
    }
}
