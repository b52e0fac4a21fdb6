/*
 * Toolbar handler for the wide-invoice config list. "stop" calls stopMigrate. The other branch
 * takes the single selected config row, looks up its seller tax number and passes that number to
 * invoiceMigrate.
 */
package kd.imc.sim.formplugin.issuing;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.sim.common.service.WideInvoiceSevice;

public class WideConfigListPlugin extends AbstractListPlugin {
    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("stop".equals(evt.getItemKey())){
            WideInvoiceSevice.stopMigrate();
        } else if ("start".endsWith(evt.getItemKey())){
            ListSelectedRowCollection selectCollection = ((IListView) this.getView()).getSelectedRows();
            // No selection and more than one selected row are both rejected with the same tip.
            if (selectCollection.size() == 0 || selectCollection.size() > 1){
                this.getView().showTipNotification(ResManager.loadKDString("请选择一个记录处理","WideConfigListPlugin_0","imc-sim-common"));
                return;
            }
            QFilter filter2 = new QFilter("id", "=",selectCollection.get(0).getPrimaryKeyValue());
            // Only the "salertaxno" field is queried, by the selected row's primary key.
            DynamicObject obj = QueryServiceHelper.queryOne(WideInvoiceSevice.WIDE_CONFIG, "salertaxno", filter2.toArray());
            WideInvoiceSevice.invoiceMigrate(obj.getString("salertaxno"));
        }
    }
}
