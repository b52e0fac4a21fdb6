/*
 * Stand-in for the host platform (kd.bos): a drop-down field's editor. Its options are its data
 * (value to caption, printed with the view's controls); whether it must be filled is kept.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {

    private List<ComboItem> comboItems = new ArrayList<>();
    private Boolean mustInput;

    public void setComboItems(List<ComboItem> items) {
        comboItems = items == null ? new ArrayList<>() : new ArrayList<>(items);
        Map<String, String> options = new LinkedHashMap<>();
        comboItems.forEach(item -> options.put(item.getValue(), item.getCaption() == null ? null : item.getCaption().toString()));
        setData(options.isEmpty() ? null : options);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setMustInput(Boolean mustInput) {
        this.mustInput = mustInput;
    }

    public Boolean isMustInput() {
        return mustInput;
    }
}
