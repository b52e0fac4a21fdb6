/*
 * Stand-in for the host platform (kd.bos): is told of a click on a toolbar or menu item.
 */
package kd.bos.form.control.events;

public interface ItemClickListener {

    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
