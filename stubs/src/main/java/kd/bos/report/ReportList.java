/*
 * Stand-in for the host platform (kd.bos): the grid of a report's rows; a click on a link of a row
 * tells the hyperlink listeners with the row's data.
 */
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends Control {

    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<DynamicObject> rows = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public List<DynamicObject> rows() {
        return rows;
    }

    /** The user clicks the link of the field on the row. */
    public void hyperLink(String fieldName, int rowIndex) {
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, rowIndex, rows.get(rowIndex));
        new ArrayList<>(hyperLinkListeners).forEach(l -> l.hyperLinkClick(event));
    }
}
