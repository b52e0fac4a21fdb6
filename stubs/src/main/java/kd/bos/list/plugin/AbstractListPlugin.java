/*
 * Stand-in for the host platform (kd.bos): a list plug-in. The host calls its list events besides the form's (see kd.bos.host.ListView).
 */
package kd.bos.list.plugin;

import java.util.List;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    public void setFilter(SetFilterEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public List<Long> getSelectedMainOrgIds() {
        return ((IListView) getView()).getSelectedMainOrgIds();
    }

    /** The rows that the user chose in the list. */
    public void filterContainerInit(kd.bos.form.events.FilterContainerInitArgs args) {
    }

    public kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }
}
