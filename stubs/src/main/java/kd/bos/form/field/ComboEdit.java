/*
 * Stand-in for the host platform (kd.bos): a drop-down field; the items that the code sets are kept
 * (none for null), and are its data (value to caption, printed with the view's controls); whether
 * it must be filled is kept.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {

    private final List<ComboItem> items = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        items.clear();
        if (comboItems != null) {
            items.addAll(comboItems);
        }
        java.util.Map<String, String> options = new java.util.LinkedHashMap<>();
        items.forEach(item -> options.put(item.getValue(), item.getCaption() == null ? null : item.getCaption().toString()));
        setData(options.isEmpty() ? null : options);
    }

    public List<ComboItem> getComboItems() {
        return items;
    }

    private Boolean mustInput;

    public void setMustInput(Boolean mustInput) {
        this.mustInput = mustInput;
    }

    public Boolean isMustInput() {
        return mustInput;
    }
}
