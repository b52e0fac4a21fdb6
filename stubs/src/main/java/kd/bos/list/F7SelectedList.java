/*
 * Stand-in for the host platform (kd.bos): the list of chosen items beside a bill list; the user
 * removes one item or all of them.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends Control {

    private final List<ValueTextItem> items = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeAllListeners = new ArrayList<>();

    public void addItems(List<ValueTextItem> added) {
        items.addAll(added);
        setData(items);
    }

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        removeListeners.add(listener);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
        removeAllListeners.add(listener);
    }

    /** The user removes the item of the value, or all items for a blank value. */
    public void remove(String value) {
        boolean all = value == null || value.isEmpty();
        items.removeIf(item -> all || value.equals(item.getValue()));
        setData(items);
        F7SelectedListRemoveEvent event = new F7SelectedListRemoveEvent(this, all ? "" : value);
        (all ? removeAllListeners : removeListeners).forEach(l -> l.RemoveClick(event));
    }
}
