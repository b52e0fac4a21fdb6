/*
 * Drives a red-invoice dialog for vehicle invoices. It lists the records whose ids arrive in the
 * keys parameter, selects them all and shows their count and totals. Pressing OK runs confirmRed
 * and then closes the dialog. confirmRed picks a path from the first selected record's invoice
 * type. Paper vehicle invoices are reversed one by one through IssueInvoiceService, and any error
 * messages go back to the parent. For used-car and all other types it instead checks permission on
 * sim_red_confirm_bill and returns a parameter map, built from the first record only, to the
 * parent.
 */
package kd.imc.sim.formplugin.vehicle;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.formplugin.bill.originalbill.util.SelectDeviceUtil;
import kd.imc.sim.formplugin.vehicle.control.VehicleInvoiceBatchRedController;

/**
 * @Title: VehicleInvoiceBatchRedPlugin
 * @Description: 车辆红冲申请提交弹窗
 */
public class VehicleInvoiceBatchRedPlugin extends AbstractListPlugin {

	private static Log LOGGER = LogFactory.getLog(VehicleInvoiceBatchRedPlugin.class);

	/**
	 * Placeholders take the count, then the total tax, then the price-tax total.
	 */
	private String totalSummaryFormat = ResManager.loadKDString("总计： 开票份数%1$s份，合计税额%2$s元，价税合计%3$s元",
			"VehicleInvoiceBatchRedPlugin_3", "imc-sim-formplugin");

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners("btnok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		BillList billList = this.getControl("billlistap");

		// Assumes the keys parameter is a non-empty list of ids. With an empty list, invoices[0] below
		// throws.
		List<Long> ids = (List<Long>) this.getView().getFormShowParameter().getCustomParam("keys");
		// The list is narrowed to exactly the passed ids before it refreshes.
		QFilter qFilter = new QFilter("id", "in", ids);
		FilterParameter fp = new FilterParameter();
		fp.setFilter(qFilter);
		billList.setFilterParameter(fp);
		billList.refreshData();
		BigDecimal totalTax = BigDecimal.ZERO;
		BigDecimal totalAmount = BigDecimal.ZERO;
		final DynamicObject[] invoices = BusinessDataServiceHelper.load(ids.toArray(),
				EntityMetadataCache.getDataEntityType("sim_vatinvoice_vehicles"));
		for (DynamicObject invoice : invoices) {
			totalTax = totalTax.add(invoice.getBigDecimal("totaltax"));
			totalAmount = totalAmount.add(invoice.getBigDecimal("totalamount"));
		}
		Label control = this.getControl("allaccount");
		// Totals are rounded up, away from zero, to two places, so 12.341 shows as 12.35; the
		// count is the number of records loaded, not the number of ids passed.
		control.setText(String.format(totalSummaryFormat, invoices.length, totalTax.setScale(2, BigDecimal.ROUND_UP),
				totalAmount.setScale(2, BigDecimal.ROUND_UP)));

		// Only the first record's type is checked. Paper vehicle invoices need no digital account,
		// so the account area is hidden. For all-electronic vehicle and used-car invoices the
		// choices come from the org's seller tax number, not from the invoice. Any other type
		// leaves the area as it is.
		String invoiceType = invoices[0].getString("invoicetype");
		if (InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(invoiceType)) {
			this.getView().setVisible(Boolean.FALSE, "accountflex");
		} else if (InvoiceUtils.isAllEVehicleInv(invoiceType) || InvoiceUtils.isUsedCarInvoice(invoiceType)) {
			SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(
					DynamicObjectUtil.getDynamicObjectLongValue(invoices[0].get("orgid")));
			SelectDeviceUtil.setAccount(this, saleInfo.getSaleTaxNo(), "");
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		BillList billList = this.getControl("billlistap");
		// Every listed invoice is selected before binding, and confirmRed reads the selection back
		// through getSelectedRows.
		billList.selectAllRows();
	}

	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		// close runs only if confirmRed returns normally; an exception thrown from it skips close
		// and leaves the dialog open.
		if (source.getKey().equals("btnok")) {
			confirmRed();
			this.getView().close();
		}
	}

	private void confirmRed() {
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection rows = billList.getSelectedRows();
		final DynamicObject[] invoices = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(),
				EntityMetadataCache.getDataEntityType("sim_vatinvoice_vehicles"));
		// Permission is checked against the first selected record's org only. No selected rows
		// makes invoices[0] throw.
		PermissionHelper.checkPermission("sim", "sim_vatinvoice_vehicles",
				DynamicObjectUtil.getDynamicObjectLongValue(invoices[0].get("orgid")),
				ImcPermItemEnum.SIM_RED);
		String invoiceType = invoices[0].getString("invoicetype");
		// This is the only branch that handles every selected record; the other two use
		// invoices[0] alone.
		if (InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(invoiceType)) {
			List<String> errorMsg = Lists.newArrayListWithCapacity(invoices.length);
			JSONObject results;
			for (int i = 0; i < invoices.length; i++) {
				DynamicObject invoice = invoices[i];
				try {
					// Any exception from the service call ends the loop as a KDBizException, so
					// records already handled keep their results and the remaining ones are not
					// attempted.
					results = IssueInvoiceService.doRedVehicleInvoice(invoice);
				} catch (Exception e) {
					LOGGER.info(String.format("组件异常返回测试数据TestData:%s", e.getMessage()));
					throw new KDBizException(String.format(ResManager.loadKDString("组件异常:%s",
							"VehicleInvoiceBatchRedPlugin_2", "imc-sim-formplugin"), e.getMessage()));
				}
				LOGGER.info(String.format("VehicleInvoiceBatchRedPlugin confirmRed response:%s",
						SerializationUtils.toJsonString(results)));
				// Each record's response is handed over together with the shared errorMsg list,
				// which is checked once after the loop.
				VehicleInvoiceBatchRedController.handleRespData(errorMsg, invoice, results);
			}
			// The list goes to the parent only when at least one message was collected; a run
			// without messages returns nothing before the dialog closes.
			if (!CollectionUtils.isEmpty(errorMsg)) {
				this.getView().returnDataToParent(errorMsg);
			}
		} else if (InvoiceUtils.isUsedCarInvoice(invoiceType)) {
			// 二手车红冲
			DynamicObject invoice = invoices[0];
			Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(0);

			long orgId = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid"));
			// 权限点校验
			PermissionHelper.checkPermission("sim", "sim_red_confirm_bill", orgId, ImcPermItemEnum.ITEM_NEW);
			// 处理下拉项返回
			String issueWay = invoice.getString("issueway");
			// An issueway of 1 yields applicant 1 and enteridentity 1; any other value, including
			// null, yields applicant 2 and enteridentity 0.
			if ("1".equals(issueWay)) {
				returnData.put("applicant", "1");
				returnData.put("enteridentity", "1");
			} else {
				returnData.put("applicant", "2");
				returnData.put("enteridentity", "0");
			}

			String invoiceCode = invoice.getString("invoicecode");
			String invoiceNo = invoice.getString("invoiceno");
			String alleTaxInvoiceNo = invoice.getString("alletaxinvoiceno");
			returnData.put("originalinvoicecode", invoiceCode);
			returnData.put("originalinvoiceno", invoiceNo);
			returnData.put("originaletaxinvoiceno", alleTaxInvoiceNo);
			returnData.put("org", String.valueOf(orgId));
			// The red bill type is fixed to the all-electronic paper used-car code, while the
			// record's own type goes in originalinvoicetype.
			returnData.put("invoicetype", InvoiceType.ALL_E_PAPER_USED_CAR.getTypeCode());
			returnData.put("originalinvoicetype", invoice.getString("invoicetype"));
			returnData.put("redreason",
					getModel().getValue("redreason") == null ? "" : getModel().getValue("redreason").toString());
			returnData.put("account",
					getModel().getValue("account") == null ? ""
							: getModel().getValue("account").toString());
			returnData.put("billKey", "sim_vatinvoice_vehicles");
			returnData.put("status", "D");
			returnData.put("id", invoice.getPkValue().toString());
			this.getView().returnDataToParent(returnData);
		} else {
			// Covers every type other than paper vehicle and used car, fixing the applicant to the
			// seller and the red bill type to the all-electronic vehicle normal code.
			long orgId = DynamicObjectUtil.getDynamicObjectLongValue(invoices[0].get("orgid"));
			PermissionHelper.checkPermission("sim", "sim_red_confirm_bill", orgId, ImcPermItemEnum.ITEM_NEW);
			Map<String, Object> map = new HashMap<>(4);
			map.put("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());
			map.put("org", String.valueOf(orgId));
			map.put("invoicetype", InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode());
			map.put("id", String.valueOf(invoices[0].getPkValue()));
			map.put("redreason", getModel().getValue("redreason"));
			map.put("account", getModel().getValue("account"));
			map.put("billKey", "sim_vatinvoice_vehicles");
			this.getView().returnDataToParent(map);
		}
	}

}
