/*
 * Stand-in for the host platform (kd.bos): a base data field's selection list is about to open; the
 * plug-in may add filters or cancel it.
 */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    public BeforeF7SelectEvent(Object source) {
        super(source);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> customQFilters) {
        this.customQFilters = customQFilters;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    private kd.bos.dataentity.metadata.IDataEntityProperty property;

    /** The base data field whose list opens. */
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        return property;
    }

    public void setProperty(kd.bos.dataentity.metadata.IDataEntityProperty property) {
        this.property = property;
    }
}
