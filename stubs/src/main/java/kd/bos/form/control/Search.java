/*
 * Stand-in for the host platform (kd.bos): a search box.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    /** The user searches the texts in the fields. */
    public void search(List<Map<String, Object>> searchFields) {
        SearchEnterEvent event = new SearchEnterEvent(this, searchFields);
        listeners.forEach(l -> l.search(event));
    }
}
