/*
 * Stand-in for the host platform (kd.bos): told when the user searches in a search box.
 */
package kd.bos.form.control.events;

public interface SearchEnterListener {

    void search(SearchEnterEvent event);
}
