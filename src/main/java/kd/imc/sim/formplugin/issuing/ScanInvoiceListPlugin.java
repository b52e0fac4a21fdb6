/*
 * List plugin for scan-invoice header records, where toolbar clicks either open the
 * invoice-creation page for one selected row or ask for confirmation before deleting the selected
 * rows. Both actions check permission first. Deletion does not happen in itemClick: it runs later
 * in confirmCallBack, only for the "btn_delete" callback id and a Yes answer, and it re-reads the
 * selection at that point. After a deletion, or when a page closes with action id
 * "sim_create_invoice", refresh clears the selection and reloads the list.
 */
package kd.imc.sim.formplugin.issuing;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 扫码开票列表插件
 */
public class ScanInvoiceListPlugin extends AbstractListPlugin {


    public void afterCreateNewData(EventObject e) {
        HiddenButtonHelper.hideClose(this, new String[]{"btn_exit"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The selection is read once, before the switch, so both branches check the same rows.
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        switch (evt.getItemKey()){
            case "btn_openinvoice":
                // 权限校验
                PermissionHelper.checkPermission(this,ImcPermItemEnum.IMC_SIM_INVOICE);
                // Exactly one row is required: zero rows and two or more rows both show the tip
                // and stop before any page opens.
                if(rows.size() != 1){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据进行开票。","ScanInvoiceListPlugin_4","imc-sim-formplugin"));
                    return;
                }
                // This primary key is sent to the invoice page as the "scan_pk" custom parameter.
                Object pk = rows.get(0).getPrimaryKeyValue();
                this.openInvoice(pk);
                break;
            case "btn_delete":
                // 权限校验
                PermissionHelper.checkPermission(this,ImcPermItemEnum.ITEM_DELETE);
                if(rows.size() > 0 ){
                    // The callback id "btn_delete" is the string confirmCallBack matches to run
                    // the deletion.
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btn_delete", this);
                    // Holds the two button labels, Cancel for No and Confirm for Yes, keyed by
                    // each MessageBoxResult value.
                    Map<Integer,String> btnNameMaps = new HashMap<>(2);
                    btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消","ScanInvoiceListPlugin_1","imc-sim-formplugin"));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认","ScanInvoiceListPlugin_2","imc-sim-formplugin"));
                    this.getView().showConfirm(ResManager.loadKDString("确定删除选中的扫码开票抬头信息？","ScanInvoiceListPlugin_3","imc-sim-formplugin"),"", MessageBoxOptions.YesNo, ConfirmTypes.Default,confirmCallBacks,btnNameMaps);
                }else {
                    // An empty selection gets a timed tip instead of a confirmation dialog.
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","ScanInvoiceListPlugin_0","imc-sim-formplugin"), 2000);
                }
                break;
            default:
        }
    }

    /**
     * 根据主键打开开票界面
     */
    private void openInvoice(Object pk) {
        Map<String, Object> map = new HashMap<>(1);
        map.put("scan_pk", pk);
        ViewUtil.openMainNewTabPage(this, null, map, "sim_create_invoice", "sim_create_invoice");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evn) {
        String key = evn.getActionId();
        // Only this action id triggers a refresh; other closed pages leave the list as it is.
        if("sim_create_invoice".equals(key)){
            this.refresh();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evn) {
        String callBackId = evn.getCallBackId();
        if("btn_delete".equals(callBackId)){
            // Any answer other than Yes leaves the records untouched.
            if (MessageBoxResult.Yes == evn.getResult()) {
                this.delete();
            }
        }
    }

    /**
     * 删除处理
     */
    private void delete(){
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        // The selection is taken again when the dialog closes. For example, two selected rows give
        // two ids and an "id in" filter that matches both.
        Object[] ids = rows.getPrimaryKeyValues();
        DeleteServiceHelper.delete("sim_scan_invoice", new QFilter("id", "in", ids).toArray());
        // The success notice follows as soon as the delete call returns.
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功！","ScanInvoiceListPlugin_5","imc-sim-formplugin"), 2000);
        this.refresh();
    }

    /**
     * 刷新列表
     */
    private void refresh(){
        IListView listView = (IListView)this.getView();
        // The selection is cleared before the reload so rows removed or changed elsewhere are not
        // still marked as selected.
        listView.clearSelection();
        listView.refresh();
    }
}
