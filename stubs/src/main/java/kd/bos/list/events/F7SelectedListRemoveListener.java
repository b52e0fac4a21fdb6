/*
 * Stand-in for the host platform (kd.bos): told when items are removed from a list of chosen items.
 */
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {

    void RemoveClick(F7SelectedListRemoveEvent event);
}
