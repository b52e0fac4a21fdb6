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
}
