/*
 * Stand-in for the host platform (kd.bos): a drop-down field; the items that the code sets are kept.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {

    private final List<ComboItem> items = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        items.clear();
        items.addAll(comboItems);
    }

    public List<ComboItem> getComboItems() {
        return items;
    }
}
