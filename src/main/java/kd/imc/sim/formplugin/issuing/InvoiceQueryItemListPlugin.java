/*
 * Converts invoice item row numbers between stored and displayed form, for invoices whose item
 * sequence starts at 0. setFilter lowers a user-entered rowno filter value by one, and the custom
 * data provider raises each returned row's rowno by one. A row stored as 0 therefore shows as 1,
 * and filtering rowno = 3 matches stored 2. Both directions use isStartZero, which reads the
 * invoiceId custom parameter of the list.
 */
package kd.imc.sim.formplugin.issuing;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class InvoiceQueryItemListPlugin extends AbstractListPlugin {

    public void setFilter(SetFilterEvent e) {
        // Only the first rowno filter is adjusted. Values that are not Integer are left unchanged.
        e.getQFilters().stream()
                .filter(qFilter -> qFilter.getProperty().equals("rowno"))
                .findFirst()
                .ifPresent(qFilter -> {
                    Object value = qFilter.getValue();
                    if (value instanceof Integer && isStartZero(this)) {
                        qFilter.__setValue(((int) value) - 1);
                    }
                });
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new InitDataProvider(this));
    }

    static class InitDataProvider extends ListDataProvider {
        private final AbstractListPlugin plugin;

        public InitDataProvider(AbstractListPlugin plugin) {
            this.plugin = plugin;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            if (rows.isEmpty()) {
                return rows;
            }
            // Rows whose entity type has no rowno property are returned unchanged.
            if (!rows.get(0).getDataEntityType().getProperties().containsKey("rowno")) {
                return rows;
            }
            // Evaluated on each page fetch, so with an invoiceId present every page triggers the
            // existence query.
            if (isStartZero(plugin)) {
                for (DynamicObject row : rows) {
                    row.set("rowno", row.getLong("rowno") + 1);
                }
            }
            return rows;
        }
    }

    private static boolean isStartZero(AbstractListPlugin that) {
        // Without an invoiceId the numbering is assumed to start at 0. Otherwise it is zero-based
        // only if the invoice has an item with seq 0.
        Object invoiceId = that.getView().getFormShowParameter().getCustomParam("invoiceId");
        if (invoiceId == null) return true;
        QFilter qFilter = new QFilter("id", "=", invoiceId);
        qFilter.and("items.seq", "=", 0);
        return QueryServiceHelper.exists("sim_vatinvoice", qFilter.toArray());
    }



}
