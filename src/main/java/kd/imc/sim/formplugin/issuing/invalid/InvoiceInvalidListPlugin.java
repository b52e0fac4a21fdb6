/*
 * Drives the invalidation list for VAT invoices: toolbar clicks either open the blank-invalidation
 * dialog or start the abolish flow, and the callbacks finish that flow. The abolish button is
 * handed to InvoiceQueryControl.listAbolish. A confirmation closed under cancelOrRedArInvoice then
 * writes off receivable bills and opens an abolish preview page, and that page's return under
 * msg_inv_abolish is passed to InvalidInvoiceControl. Both flows take the selected primary keys
 * from the list control billlistap, and the confirm step also reads values kept in the page cache.
 */
package kd.imc.sim.formplugin.issuing.invalid;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.SimCommonConstant;
import kd.imc.sim.formplugin.issuing.AbstractVatInvoiceListPlugin;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;

public class InvoiceInvalidListPlugin extends AbstractVatInvoiceListPlugin {

    private static final String BTN_EMPTY_INVALID = "blankinvalid";
    private static final String INV_ABOLISH = "inv_abolish";
    private static final String SIM_BLANK_INVALID_DIALOG = "sim_blank_invalid_dialog";


    @Override
    public void afterCreateNewData(EventObject e) {
        HiddenButtonHelper.hideClose(this,"close");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if ("invoiceno".equals(args.getFieldName())) {
            // Cancelling the default action stops the platform from opening the bill form, so only
            // InvoiceQueryControl handles a click on the invoice number.
            args.setCancel(true);
            InvoiceQueryControl.handleHyperLinkClick(this);
        }
    }





    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case BTN_EMPTY_INVALID:
                final BillList billList = (BillList) this.getView().getControl("billlistap");
                final ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // Loads the full invoices behind the selected rows so that the iselepaper flag of
                // each one can be checked before the dialog opens.
                final DynamicObject[] objects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(),
                        EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
                for (DynamicObject object : objects) {
                    // One fully digital paper invoice stops the whole action: the tip names the
                    // first such invoice number found and no dialog opens, even if the other
                    // selected invoices qualify.
                    if (AllEleAuthHelper.isElePaper(object.getString("iselepaper"))){
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("不支持数电纸质发票空白作废，请在电子税局进行空白作废.(发票号码：%s)","InvoiceInvalidListPlugin_0","imc-sim-formplugin"), object.getString("invoiceno")));
                        return;
                    }
                }
                ViewUtil.openDialog(this, null, SIM_BLANK_INVALID_DIALOG, SIM_BLANK_INVALID_DIALOG);
                break;
            case INV_ABOLISH:
                final BillList billListInv = (BillList) this.getView().getControl("billlistap");
                final ListSelectedRowCollection selectedRowsInv = billListInv.getSelectedRows();
                final Object[] pks = selectedRowsInv.getPrimaryKeyValues();
                // With nothing selected the user gets a tip shown for SimCommonConstant.SHOW_TIME,
                // and listAbolish is never reached.
                if (pks.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择需要作废的发票", "InvoiceInvalidListPlugin_1", "imc-sim-formplugin", new Object[0]), SimCommonConstant.SHOW_TIME);
                    return;
                }
                InvoiceQueryControl.listAbolish(this);
                break;
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Refreshes the list whenever a message box with the id msg_inv_abolish closes, whatever
        // button was pressed.
        if ("msg_inv_abolish".equals(event.getCallBackId())) {
            getView().invokeOperation("refresh");
        }
        if("cancelOrRedArInvoice".equals(event.getCallBackId())){
            MessageBoxResult result = event.getResult();
            // Only a Yes answer continues; any other result leaves the bills and the list
            // untouched.
            if(MessageBoxResult.Yes.equals(result)){
                String paramStr = getPageCache().get("cancelOrRedArInvoiceBillPks");
                // The receivable write-off uses the key string stored in the page cache and runs
                // before the preview page opens.
                BotpHelper.writeOffArBillAndAddMark(paramStr, "sim_vatinvoice");
                Map<String, Object> customParams = new HashMap<>(4);
                BillList billList = (BillList) getView().getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                Object[] pks = selectedRows.getPrimaryKeyValues();
                String elePaper = getPageCache().get("iselepaper");
                // The preview page gets the list's current selection under keys, not the stored
                // key string used for the write-off.
                customParams.put("keys", pks);
                // The flag is removed before the page opens, so a later confirmation without a
                // fresh flag goes to the ordinary abolish page instead of the fully digital one.
                if (StringUtils.isNotBlank(elePaper)){
                    // 数电发票使用单独的作废页面
                    getPageCache().remove("iselepaper");
                    ViewUtil.openDialog(this, customParams, "sim_inv_prev_abolish_alle", "msg_inv_abolish");
                }else {
                    ViewUtil.openDialog(this, customParams, "sim_inv_prev_abolish", "msg_inv_abolish");
                }
            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        final Object returnData = event.getReturnData();
        // A dialog closed without return data is ignored; only the preview pages opened with the
        // action id msg_inv_abolish pass their result on.
        if (returnData != null) {
            if ("msg_inv_abolish".equals(event.getActionId())) {
                InvalidInvoiceControl.handlerInvalidSuccessOrErrorReturn(this, returnData);
            }
        }
    }

}
