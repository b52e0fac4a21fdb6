/*
 * Stand-in for the host platform (kd.bos): told when rows of a bill list are clicked.
 */
package kd.bos.list.events;

public interface ListRowClickListener {

    void listRowClick(ListRowClickEvent evt);
}
