/*
 * Backs a batch-issue dialog for vehicle invoices. On creation it loads the first selected record
 * and caches its org id in the page cache. It then shows either a digital account dropdown
 * (all-electronic vehicle or used-car types) or a device number field (other types), fills the
 * totals label and applies the list filter. Clicking OK checks issue permission against the cached
 * org, validates whichever field matches the invoice type, and hands the records to
 * BatchInvoiceControl. The cached org id is also read by getOrderBy, so both rely on
 * afterCreateNewData having stored it first.
 */
package kd.imc.sim.formplugin.vehicle;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.invoicebatch.AbstractBatchDialogPlugin;
import kd.imc.sim.formplugin.issuing.control.BatchInvoiceControl;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Title: VehicleInvoiceBatchPlugin
 * @Description: 车辆开票弹窗
 */
public class VehicleInvoiceBatchPlugin extends AbstractBatchDialogPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        // Long.parseLong throws NumberFormatException if the orgid cache entry is absent, so this
        // path needs afterCreateNewData to have run; if checkPermission throws, issueInvoice is
        // never reached.
        if (source.getKey().equals("btnok")) {
            // 开票权限点校验
            PermissionHelper.checkPermission("sim", "sim_vehicles_wait", Long.parseLong(this.getPageCache().get("orgid")), ImcPermItemEnum.IMC_SIM_INVOICE);
            issueInvoice();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(Boolean.FALSE, "customcontrolap");
        // Only the first selected record decides the org and the invoice type for the whole batch;
        // the other ids are only counted and summed in setTotalCount.
        Object firstId = getIssueIds()[0];
        DynamicObject waitDynamic = BusinessDataServiceHelper.loadSingle(firstId, EntityMetadataCache.getDataEntityType("sim_vatinvoice_vehicles"));
        // Stored as a string; click and getOrderBy parse it back with Long.parseLong.
        this.getPageCache().put("orgid", String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(waitDynamic.get("orgid"))));
        final String invoiceType = waitDynamic.getString("invoicetype");
        // All-electronic vehicle and used-car invoices are issued through a digital account and
        // every other type through a tax device, so only one of the two fields is shown, and
        // issueInvoice checks that same field.
        if (InvoiceUtils.isAllEVehicleInv(invoiceType) || InvoiceUtils.isUsedCarInvoice(invoiceType)) {
            initAccountListAndSetDefault(waitDynamic);
        } else {
            setJqbh(waitDynamic);
        }
        setTotalCount();
        setListFilter();
    }

    private void initAccountListAndSetDefault(final DynamicObject waitDynamic) {
        this.getView().setVisible(Boolean.TRUE, "account");
        this.getView().setVisible(Boolean.FALSE, "jqbh");
        String account = waitDynamic.getString("account");
        String salerTaxNo = waitDynamic.getString("salertaxno");
        // For used-car invoices the account lookup uses the issuing party's tax number instead of
        // the seller's.
        if (InvoiceUtils.isUsedCarInvoice(waitDynamic.getString("invoicetype"))) {
            salerTaxNo = waitDynamic.getString("issuetaxno");
        }
        DynamicObject dyo = AllEleAuthHelper.getAccountByTaxNo(salerTaxNo);
        Pair<String, Map<String, String>> accountList = AllEleAuthHelper.getAccountList(dyo, true);
        ViewUtil.setDropDownViewData(this, "account", accountList.getValue());
        // The options come from the accounts found for that tax number, and the record's stored
        // account is preselected.
        this.getModel().setValue("account", account);
    }

    private void setJqbh(final DynamicObject waitDynamic) {
        this.getView().setVisible(Boolean.TRUE, "jqbh");
        this.getView().setVisible(Boolean.FALSE, "account");
        String jqbh = waitDynamic.getString("jqbh");
        getModel().setValue("jqbh", jqbh);
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(waitDynamic.get("orgid"));
        // An org id of 0 means the record carries none, so the current request's org is used for
        // the default device lookup.
        orgId = (orgId == 0 ? RequestContext.get().getOrgId() : orgId);
        EquipmentUtil.bindDefaultDev(this, "jqbh", orgId, EquipmentUtil.getDefaultDevNoByOrg(orgId));
    }

    private void setTotalCount() {
        String selectFields = String.join(",", "totalamount", "totaltax", "invoiceamount");
        Object[] ids = getIssueIds();
        QFilter[] qFilters = new QFilter("id", "in", ids).toArray();
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal taxAmount = BigDecimal.ZERO;
        // Sums totalamount and totaltax across the selected ids; the count shown below is
        // ids.length, the number of ids passed in, not the number of rows returned.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sim_vatinvoice_vehicles", selectFields, qFilters, "id")) {
            if (ds != null) {
                for (Row data : ds) {
                    totalAmount = totalAmount.add(data.getBigDecimal("totalamount"));
                    taxAmount = taxAmount.add(data.getBigDecimal("totaltax"));
                }
            }
        }
        // Both sums are rounded half-up to two places, so 1234.565 becomes 1234.57, and fill the
        // localized label in the order count, price-tax total, tax.
        String format = String.format(ResManager.loadKDString("总计：开票份数 %1$s 份，价税合计 %2$s 元，税额 %3$s 元。", "VehicleInvoiceBatchPlugin_3", "imc-sim-formplugin"), ids.length, totalAmount.setScale(2, BigDecimal.ROUND_HALF_UP), taxAmount.setScale(2, BigDecimal.ROUND_HALF_UP));
        getModel().setValue("labelap", format);
    }


    @Override
    public String getOrderBy() {
        // Falls back to billno when the org has no issue-invoice setting. The setting values
        // splitorder and batchbelong map to the fields billno and batchno, and any other value is
        // returned unchanged as the sort field.
        DynamicObject issueInvSetting = BusinessDataServiceHelper.loadSingleFromCache("bdm_issue_inv_setting", new QFilter("org", "=", Long.parseLong(this.getPageCache().get("orgid"))).toArray());
        String orderBy = "billno";
        if (null != issueInvSetting) {
            orderBy = issueInvSetting.getString("issueinvoiceorder");
        }
        switch (orderBy) {
            case "splitorder":
                orderBy = "billno";
                break;
            case "batchbelong":
                orderBy = "batchno";
                break;
            default:
                break;
        }
        return orderBy;
    }


    /**
     * 发票数据组装提交异步开票
     */
    private void issueInvoice() {
        try {
            DynamicObject[] batchList = getDynamicObjects("sim_vatinvoice_vehicles");
            // The first record's type decides which field is required for the whole batch.
            final String invoiceType = batchList[0].getString("invoicetype");
            String devNo = (String) getModel().getValue("jqbh");
            String account = (String) getModel().getValue("account");
            if (InvoiceUtils.isAllEVehicleInv(invoiceType) || InvoiceUtils.isUsedCarInvoice(invoiceType)) {
                if (StringUtils.isBlank(account)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选中一个数电账号", "VehicleInvoiceBatchPlugin_4", "imc-sim-formplugin"));
                    return;
                }
            } else {
                if (StringUtils.isBlank(devNo)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选中一个设备", "VehicleInvoiceBatchPlugin_1", "imc-sim-formplugin"));
                    return;
                }
            }
            // 请求异步开票 显示锁屏弹窗
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在开票中", "VehicleInvoiceBatchPlugin_2", "imc-sim-formplugin")));
            // 提交后台任务开票
            BatchInvoiceControl.doBatchVehicleInvoice(devNo, account, batchList);
            // The parent receives success and the dialog closes only when doBatchVehicleInvoice
            // returns without throwing; on failure the dialog stays open with the error shown.
            this.getView().returnDataToParent("success");
            this.getView().close();
        } catch (MsgException e) {
            this.getView().showErrorNotification(e.getErrorMsg());
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
        } finally {
            this.getView().hideLoading();
        }
    }
}
