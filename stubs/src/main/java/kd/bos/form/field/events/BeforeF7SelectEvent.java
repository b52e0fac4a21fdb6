/*
 * Stand-in for the host platform (kd.bos): a base data field's selection list is about to open; the
 * plug-in may add filters or cancel it.
 */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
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

    private IDataEntityProperty property;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property) {
        super(source);
        this.property = property;
    }

    /** The field whose list opens: the one given, else the field of the control that raised it. */
    public IDataEntityProperty getProperty() {
        if (property == null && getSource() instanceof kd.bos.form.control.Control) {
            String key = ((kd.bos.form.control.Control) getSource()).getKey();
            return () -> key;
        }
        return property;
    }

    public void setProperty(IDataEntityProperty property) {
        this.property = property;
    }
}
