/*
 * A list plugin for vehicle sales invoices that shows only rows whose issue status equals the ok
 * code and turns toolbar clicks into checked actions. itemClick loads the selected rows once,
 * checks the item's permission and hands the rows to print, invalid, red or downLoadCheck. Each of
 * these validates the rows and stops at the first failure with a tip; otherwise it opens a dialog,
 * or a confirm for download. A shared customParams map carries the selected primary keys under
 * "keys" to every dialog. Dialog closes pass through SimCallBackHelper and then refresh the list,
 * and a Yes on the download confirm starts the download.
 */
package kd.imc.sim.formplugin.vehicle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.PrintTypeEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.DownLoadCenterHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.SimCommonConstant;
import kd.imc.sim.common.helper.CheckCurrentOrgHelper;
import kd.imc.sim.common.helper.SimCallBackHelper;
import kd.imc.sim.common.utils.VehicleInvoiceValidUtil;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;
import kd.imc.sim.formplugin.vehicle.control.VehicleIssueControl;

import org.apache.commons.lang.StringUtils;

/**
 * 机动车销售统一发票list插件
 **/
public class VehicleInvoiceListPlugin extends AbstractVehicleInvoiceListPlugin {

    /**
     * Passed to ViewUtil.openDialog as the form argument for every red-flush dialog, and also as
     * the callback id when the invoice type is neither fully digital nor used car.
     */
    public static final String CALLBACK_SIM_VEHICLE_BATCH_RED = "sim_vehicle_batch_red";

    /**
     * Callback id for the red-flush dialog when the type is a fully digital vehicle invoice.
     */
    public static final String CALLBACK_SIM_VEHICLE_BATCH_RED_ALLE = "sim_vehicle_batch_red_alle";

    /**
     * Callback id for the invalidation dialog opened by invalid.
     */
    public static final String CALLBACK_SIM_VEHICLE_BATCH_INVALID = "sim_vehicle_batch_invalid";
    /**
     * 二手车红冲回调标识
     */
    public static final String USED_CAR_CALL_BACK_KEY = "usedCarCallBackKey";

    /**
     * Serves as the download toolbar item key and as the callback id of the download confirm;
     * confirmCallBack matches on the same string, so both uses must stay equal.
     */
    private static final String KEY_DOWNLOAD_OFD = "download";


    @Override
    public void setFilter(SetFilterEvent e) {
        // Every list query gets this filter, so rows that are not yet issued never appear,
        // whatever the user filters.
        QFilter qFilter = new QFilter("issuestatus", QCP.equals, IssueStatusEnum.ok.getCode());
        e.getCustomQFilters().add(qFilter);
    }

    @Override
    public void registerListener(EventObject e) {
        // Only these three items are registered here; itemClick also switches on btn_export and
        // download.
        this.addItemClickListeners("print", "invalid","red");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Object isFromGoodsReport = this.getView().getFormShowParameter().getCustomParam("isFromGoodsReport");
        // The custom param must equal the literal string "isFromGoodsReport"; any other value or
        // null keeps the default filters.
        if ("isFromGoodsReport".equals(isFromGoodsReport)) {
            List<FilterColumn> listCommonFilterColumns = args.getCommonFilterColumns();
            if (!CollectionUtils.isEmpty(listCommonFilterColumns)) {
                for (FilterColumn filterColumn : listCommonFilterColumns) {
                    // The cast assumes every common filter column is a CommonFilterColumn; another
                    // type would throw ClassCastException.
                    CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                    //清空默认值
                    commonFilterColumn.setDefaultValue(null);
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Refresh and delete skip the selection check and row loading entirely.
        if ("refresh".equals(itemKey) || "delete".equals(itemKey)) {
            return;
        }
        //获取列表选中行
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        //无需选择数据的按钮
        ArrayList<String> noSelectList = new ArrayList<String>();
        Collections.addAll(noSelectList, "btn_export", "btn_import");
        // Export and import may run with nothing selected; every other item needs at least one
        // row. With an empty selection, load gets no keys, so the export loop below has nothing to
        // visit.
        if (selectedRows.isEmpty() && !noSelectList.contains(itemKey)) {
            //提示
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据", "VehicleInvoiceListPlugin_0", "imc-sim-formplugin", new Object[0]));
            return;
        }
        // Rows are loaded once with the list's own entity type, and every branch below shares this
        // array.
        DynamicObject[] objects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), billList.getEntityType());
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("keys", selectedRows.getPrimaryKeyValues());
        switch (itemKey) {
            //打印
            case "print":
                // Each action checks its own permission before any row validation runs.
                VehicleIssueControl.checkSelectedRowsPermission(this, ImcPermItemEnum.INVOICE_PRINT);
                print(this, objects, customParams);
                break;
            case "invalid":
                VehicleIssueControl.checkSelectedRowsPermission(this, ImcPermItemEnum.IMC_SIM_CANCEL_INVOICE);
                invalid(this, objects, customParams);
                break;
            case "red":
                VehicleIssueControl.checkSelectedRowsPermission(this, ImcPermItemEnum.SIM_RED);
                red(this, objects, customParams);
                break;
            case "btn_export":
                for (DynamicObject invoice : objects) {
                    VehicleInvoiceValidUtil.showNoSupportTip(invoice, ResManager.loadKDString("导出", "VehicleIssueControl_7", "imc-sim-service", new Object[0]), this);
                }
                break;
            case KEY_DOWNLOAD_OFD:
                VehicleIssueControl.checkSelectedRowsPermission(this, ImcPermItemEnum.ITEM_DOWNLOAD);
                // Download passes the raw selection because downLoadCheck reloads the rows under
                // the sim_vatinvoice_vehicles entity type.
                downLoadCheck(selectedRows);
                break;
            default:
                break;
        }
    }

    /**
     * Red-flushes at most 10 rows. Every row must be a blue invoice in a normal or partly red
     * status, and all rows must share the first row's invoice type. Fully digital vehicle invoices
     * allow only one row. The callback id then depends on the type.
     */
    private void red(VehicleInvoiceListPlugin plugin, DynamicObject[] objs, Map<String, Object> customParams) {
        if (objs.length > 10) {
            this.getView().showTipNotification(ResManager.loadKDString("一次最多只能批量红冲10张!", "VehicleInvoiceListPlugin_1", "imc-sim-formplugin", new Object[0]), SimCommonConstant.SHOW_TIME);
            return;
        }

        TaxUtils.getSaleInfoByOrg(Long.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(objs[0].get("orgid"))));

        String invoiceType = objs[0].getString("invoicetype");
        for (DynamicObject obj : objs) {
            if (!IssueType.BLUE_INVOICE.getTypeCode().equals(obj.get("issuetype"))) {
                // 只能红冲正数发票
                this.getView().showTipNotification(ResManager.loadKDString("只能红冲正数发票！", "VehicleInvoiceListPlugin_2", "imc-sim-formplugin", new Object[0]));
                return;
            }
            if (!InvoiceStatus.isNormalInvIncludePartRed(obj.getString("invoicestatus"))) {
                // 只能红冲已开具的发票
                this.getView().showTipNotification(ResManager.loadKDString("只能红冲已开具的发票！", "VehicleInvoiceListPlugin_3", "imc-sim-formplugin", new Object[0]));
                return;
            }

            // Uses the first row's type as the reference; one mismatch anywhere in the selection
            // rejects the whole batch.
            if (!obj.getString("invoicetype").equals(invoiceType)) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持同时勾选机动车发票、机动车销售统一发票（数电纸票）进行红冲", "VehicleInvoiceListPlugin_4", "imc-sim-formplugin", new Object[0]));
                return;
            }
        }

        // For example, two fully digital vehicle invoices pass the loop but are rejected here. One
        // such invoice goes on to open the dialog with the fully digital callback id.
        if (InvoiceUtils.isAllEVehicleInv(invoiceType) && objs.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("数电票只能选择一张进行录入红字确认单！", "RedInvoiceTreeListPlugin_35", "imc-sim-formplugin", new Object[0]));
            return;
        }
        // Picks the callback id in priority order: fully digital first, then used car, then the
        // ordinary red-flush key.
        if (InvoiceUtils.isAllEVehicleInv(invoiceType)) {
            ViewUtil.openDialog(plugin, customParams, CALLBACK_SIM_VEHICLE_BATCH_RED, CALLBACK_SIM_VEHICLE_BATCH_RED_ALLE);
        } else if (InvoiceUtils.isUsedCarInvoice(invoiceType)) {
            ViewUtil.openDialog(plugin, customParams, CALLBACK_SIM_VEHICLE_BATCH_RED, USED_CAR_CALL_BACK_KEY);
        } else {
            ViewUtil.openDialog(plugin, customParams, CALLBACK_SIM_VEHICLE_BATCH_RED, CALLBACK_SIM_VEHICLE_BATCH_RED);
        }
    }


    private void invalid(VehicleInvoiceListPlugin plugin, DynamicObject[] objects, Map<String, Object> customParams) {
        // Every row must have invoice status "0" before the dialog opens. The first row that fails
        // reports its bill number and stops, so later rows are not checked.
        for (DynamicObject vehicleInvoice : objects) {

            //只有发票为正常状态才能作废
            if (!"0".equals(vehicleInvoice.getString("invoicestatus"))) {
                plugin.getView().showTipNotification(String.format(ResManager.loadKDString("单据编号 %1$s%2$s", "VehicleInvoiceListPlugin_14", "imc-sim-formplugin", new Object[0]), vehicleInvoice.getString("billno"), ResManager.loadKDString(" 发票状态非正常，无法进行作废", "VehicleInvoiceListPlugin_6", "imc-sim-formplugin", new Object[0])));
                return;
            }
        }
        // The print type value is also sent to the invalidation dialog as "type".
        customParams.put("type", PrintTypeEnum.VEHICLE_PRINT.getType());
        ViewUtil.openDialog(plugin, customParams, "sim_inv_prev_abolish", CALLBACK_SIM_VEHICLE_BATCH_INVALID);
    }

    /**
     * Checks each row in a fixed order: invoice number present, issued, then billsource 3 and 1
     * rejected. The number is added before the billsource checks, so a rejected row still returns
     * before any printing. All rows must also share one invoice type and form a gapless run of
     * invoice numbers.
     */
    public void print(AbstractListPlugin plugin, DynamicObject[] objects, Map<String, Object> customParams) {
        List<BigDecimal> invoiceNoList = new ArrayList<>(objects.length);
        Set<String> invoiceTypeSet = new HashSet<>(objects.length);
        for (DynamicObject vehicleInvoice : objects) {
            if (StringUtils.isEmpty(vehicleInvoice.getString("invoiceno"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("发票号码不存在，无法进行打印", "VehicleInvoiceListPlugin_7", "imc-sim-formplugin", new Object[0]));
                return;
            }

            if (!IssueStatusEnum.ok.getCode().equals(vehicleInvoice.getString("issuestatus"))) {
                plugin.getView().showTipNotification(String.format(ResManager.loadKDString("单据编号 %1$s%2$s", "VehicleInvoiceListPlugin_14", "imc-sim-formplugin", new Object[0]), vehicleInvoice.getString("billno"),
                        ResManager.loadKDString(" 还未开票，无法进行打印", "VehicleInvoiceListPlugin_8", "imc-sim-formplugin", new Object[0])));
                return;
            }

            // The invoice number is parsed as a BigDecimal, so a non-numeric number throws
            // NumberFormatException here.
            invoiceNoList.add(new BigDecimal(vehicleInvoice.getString("invoiceno")));

            if ("3".equals(vehicleInvoice.getString("billsource"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("通过excel导入的机动车发票不允许进行发票打印操作", "VehicleInvoiceListPlugin_9", "imc-sim-formplugin", new Object[0]));
                return;
            }

            if ("1".equals(vehicleInvoice.getString("billsource"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("通过进项下载的机动车发票不允许进行发票打印操作", "VehicleInvoiceListPlugin_10", "imc-sim-formplugin", new Object[0]));
                return;
            }

            invoiceTypeSet.add(vehicleInvoice.getString("invoicetype"));
        }
        // Because the set holds distinct types, any two different invoice types in the selection
        // block printing.
        if (invoiceTypeSet.size() > 1) {
            plugin.getView().showTipNotification(ResManager.loadKDString("数电发票与非数电发票不支持同时打印。", "VehicleInvoiceListPlugin_16", "imc-sim-formplugin", new Object[0]));
            return;
        }
        //校验发票号码是否连续
        Collections.sort(invoiceNoList);
        // Sorted numbers pass when first + (count − 1) equals the last. For example, 1003, 1001,
        // 1002 sort to 1001..1003, and 1001 + 2 = 1003 passes. 1001, 1002, 1005 give 1003 ≠ 1005
        // and fail.
        if (invoiceNoList.get(0).add(new BigDecimal(objects.length - 1)).compareTo(invoiceNoList.get(objects.length - 1)) != 0) {
            plugin.getView().showTipNotification(ResManager.loadKDString("所选择的发票号码不是连续，请重新选择", "VehicleInvoiceListPlugin_11", "imc-sim-formplugin", new Object[0]));
            return;
        }
        //发票打印
        customParams.put("type", PrintTypeEnum.VEHICLE_PRINT.getType());
        // The set has exactly one element here, and that single type goes to the print dialog.
        customParams.put("invoicetype", invoiceTypeSet.toArray()[0]);
        ViewUtil.openDialog(this, ResManager.loadKDString("机动车/二手车发票打印", "VehicleInvoiceListPlugin_12", "imc-sim-formplugin", new Object[0]), customParams, "sim_labelape_print", "sim_labelape_print");
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // The shared helper handles the closed dialog first, before the file-type download and the
        // refresh below.
        SimCallBackHelper.callBack(this, event);
        Object returnData = event.getReturnData();
        // A non-blank return from the file-type chooser is treated as the file type string for the
        // all-files download.
        if ("sim_choose_invoice_type".equals(event.getActionId()) && kd.bos.dataentity.utils.StringUtils.isNotBlank(returnData)) {
            String fileTypeStr = (String) returnData;
            InvoiceQueryControl.downloadAllEleFile(this, fileTypeStr);
        }
        // The list refreshes after every dialog close, whatever the action id or return data.
        getView().invokeOperation("refresh");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Any result other than Yes ends here, after the parent class has handled the event.
        if (MessageBoxResult.Yes != messageBoxClosedEvent.getResult()) {
            return;
        }
        if (KEY_DOWNLOAD_OFD.equals(messageBoxClosedEvent.getCallBackId())) {
            // The download's return value decides whether the selection is cleared and the list is
            // reloaded, newest created first.
            boolean isRefresh = InvoiceQueryControl.download(this);
            if (isRefresh) {
                BillList billList = this.getView().getControl("billlistap");
                billList.clearSelection();
                //设置排序
                billList.getFilterParameter().setOrderBy("createtime desc");
                this.getView().invokeOperation("refresh");
            }
        }
    }

    private void downLoadCheck(ListSelectedRowCollection selectedRows) {
        DynamicObject[] objects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(),
                EntityMetadataCache.getDataEntityType("sim_vatinvoice_vehicles"));
        // Checks the current org's download authority over the reloaded rows before any data
        // validation.
        CheckCurrentOrgHelper.checkSelectRowsCurrentAuthor(this, ImcPermItemEnum.BTN_DOWNLOAD, objects);
        Set<String> typeSet;
        try {
            // A KDBizException from validation is shown as a tip and ends the check. Other
            // exceptions propagate.
            typeSet = InvoiceQueryControl.checkDownLoadData(objects, "下载", true);
        } catch (KDBizException e) {
            getView().showTipNotification(e.getMessage());
            return;
        }
        // Enforces the download-centre limits on the selection count and file size before looking
        // at layout file status.
        DownLoadCenterHelper.checkLimitDownload(selectedRows.size(), "zip");
        DownLoadCenterHelper.checkDownloadSize(objects);
        // Collects the invoice numbers of rows whose ofdstatus is "0", leaving out the two
        // used-car paper types, joined by "、". For example, 001 and 002 produce "001、002".
        String noPdfNo = Stream.of(objects).filter(dObject -> "0".equals(dObject.getString("ofdstatus")))
                .filter(dObject -> !InvoiceType.ALL_E_PAPER_USED_CAR.getTypeCode().equalsIgnoreCase(dObject.getString("invoicetype"))
                        && !InvoiceType.ALL_E_PAPER_USED_CAR_ELE.getTypeCode().equalsIgnoreCase(dObject.getString("invoicetype")))
                .map(dObject -> dObject.getString("invoiceno"))
                .collect(Collectors.joining("、"));
        if (StringUtils.isNotBlank(noPdfNo)) {
            // Any missing layout file stops the download. The numbers go in the confirm's detail,
            // and with a null callback no follow-up runs.
            this.getView().showConfirm(ResManager.loadKDString("以下发票未生成版式文件，点击发票号码可以生成对应版式文件",
                            "InvoiceQueryListPlugin_7", "imc-sim-formplugin", new Object[0]),
                    noPdfNo, MessageBoxOptions.OK,
                    ConfirmTypes.Default, null);
            return;
        }
        // Only when the first type returned by validation is "0" does the confirm open under the
        // download key; its Yes is handled in confirmCallBack.
        if ("0".equals(typeSet.iterator().next())) {
            ViewUtil.openNormalConfirm(this, ResManager.loadKDString("是否确定下载二手车发票版式文件？", "VehicleInvoiceListPlugin_19", "imc-sim-formplugin", new Object[0]), KEY_DOWNLOAD_OFD);
        }
    }
}
