/*
 * Backs the edit form of an original output-invoice bill. It registers listeners for toolbar
 * items, clickable text fields and F7 base-data pickers, then answers each event by opening a
 * filtered picker, validating input, recalculating amounts or switching field visibility and
 * enablement. Pickers and dialogs are opened with a callback key, and closedCallBack routes the
 * returned rows by that key to setters such as setRedConfirmBill, setInfoCode, setBlueInvoiceInfo
 * and createItems. Field edits arrive in propertyChanged, which hands most arithmetic to the
 * control helpers and often schedules a deferred clientCallBack that recomputes bill totals. State
 * shared between events sits in the page cache (edit flag, copy flag, suppression flags,
 * first-seen pushed amounts) and in CacheHelper entries keyed by bill number, and afterBindData
 * clears the copy flag that afterCopyData sets.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.CurrencyConstant;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceBuyerTypeEnum;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.table.OriginalBillConstant;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OriginalBillHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.QueryTitleHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.helper.SplitRuleHelper;
import kd.imc.bdm.common.helper.SynchronizationQuotaHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MaterialInfoUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.DrawerStrategyWithFilterHelper;
import kd.imc.sim.common.helper.MaterialToGoodsInfoHelp;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.helper.SimCallBackHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.AllEleLqAddressSplitUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.originalbill.control.InvoiceOriginalFormControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginAddControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginBaseControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginCopyRedInfoControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginIssueControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginPreviewIssueControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginRowControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginTaxCodeControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginZSFSControl;
import kd.imc.sim.formplugin.bill.originalbill.op.AbstractOriginalBillSavePlugin;
import kd.imc.sim.formplugin.bill.originalbill.util.Dto.CheckResult;
import kd.imc.sim.formplugin.bill.originalbill.util.OriginalBillFormEditUtil;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceViewCloseCallBackControl;
import kd.imc.sim.formplugin.issuing.util.RedInvoiceUtil;
import kd.imc.sim.formplugin.match.BillMatchHelper;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.commons.lang.time.StopWatch;

/**
 * 原始销项发票前端表单插件
 */
public class InvoiceOriginalFormPlugin extends AbstractFormPlugin implements AfterF7SelectListener,
        BeforeF7SelectListener, SimFormPluginConstellationUntrans {

	/**
	 * 开票申请单编辑标识
	 */
	public static final String  BILL_EDIT					= "billEdit";
	/**
	 * 从复制来
	 */
	public static final String  FROM_COPY					= "fromCopy";
	private static Log          LOGGER                      = LogFactory.getLog(InvoiceOriginalFormPlugin.class);
    /**
     * 更新单据级金额
     */
    public static final String  UPDATE_BILL_TOTAL_AMOUNT    = "updateBillTotalAmount";
	/**
	 * 自定义控件的key
	 */
	private static final String CUSTOM_CONTROL_KEY          = "epnamequery";
	// 不允许差额调整的单据来源
	private static final Set<String> disableTaxAdjust = new ImmutableSet.Builder<String>().add("3")
			.add("4").add("5").add("7").build();

	/**
	 * 监听事件
	 */
	@Override
	public void registerListener(EventObject e) {
	    // Items from both the main toolbar and the advanced-container toolbar are routed to
	    // itemClick, while the three plain controls listed next are routed to click, where each
	    // key selects a picker or dialog to open.
	    this.addItemClickListeners(new String[]{"toolbarap", "advcontoolbarap"});
		this.addClickListeners(new String[] { "saleraddr", "buyername", "buyeraddr" });

		// The control helper attaches click handling to these text fields; every key listed here
		// has a matching case in click that opens a list page or dialog instead of letting the
		// user type the value.
		InvoiceOriginalFormControl.addTextEditClickListener(InvoiceOriginalFormPlugin.this,
		        new String[] { "infocode", "blueinvoiceno", "blueinvoicecode", "startplace", "endplace",
		                "travelerstartplace", "travelerendplace", "saleprincename" });

		// Each key gets both a before and an after F7 listener; beforeF7Select adds list filters
		// for some of them and afterF7Select fills row data for others, while keys with no case in
		// either method pass through unchanged.
		this.addF7SelectListener("goodsid", "materialtype", "taxratecodeid", "expenseitem", "materielfield", "mergerule",
		        "operator", "unitfield", "bizcontroltype", "salebasedata");
	}

	/**
	 * Keys whose control is absent from the current form layout are skipped, so the same key list
	 * can be registered on layouts that lack some of these fields without failing.
	 */
	private void addF7SelectListener(String... keys) {
		for (String key : keys) {
			BasedataEdit basedataEdit = this.getView().getControl(key);
			if(basedataEdit !=null){
				basedataEdit.addAfterF7SelectListener(this);
				basedataEdit.addBeforeF7SelectListener(this);
			}
		}
	}

	/**
	 * 添加点击事件
	 */
	@Override
	public void click(EventObject evt) {
		// The source control's key decides what opens; for the place fields the key is also reused
		// as the callback id, so the later result knows which field it belongs to.
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		switch(key){
			// Both blue-invoice fields open the same blue-invoice chooser, whose selection comes
			// back under the callback key blueinvoicecode and is applied by setBlueInvoiceInfo.
			case "blueinvoiceno":
			case "blueinvoicecode":
				openVatInvoiceListView();
				break;
			case "infocode":
                // Digital invoices and the image-paper variant choose a red confirmation bill,
                // other types choose red information tables; closedCallBack repeats the same
                // isAllEleInvoice test to decide how to read the returned rows.
                boolean allEleInvoice = this.isAllEleInvoice();
                if (allEleInvoice || AllEleAuthHelper.isElePaper(this.getModel().getValue("iselepaper"))) {
                    openRedConfirmBillView();
                } else {
                    openRedInvoiceListView();
                }
				break;
			case "saleraddr":
				// The seller bank and address list is limited to invoice settings whose tax number
				// equals the seller tax number currently on the bill.
				QFilter qFilter = new QFilter("taxno", QCP.equals, this.getModel().getValue("salertaxno"));
				ViewUtil.openListPage(this, qFilter, "sim_invoice_setting", "close_call_back_seller_bank_addr");
				break;
			case "buyeraddr":
				// The org id and the current buyer name are passed as custom parameters to the
				// buyer title dialog; its result returns under close_call_back_buyer_bank_addr.
				Object orgId = this.getOrgId();
				Map<String,Object> customParams = new HashMap<>();
				customParams.put("orgId",orgId);
				customParams.put("name",this.getModel().getValue("buyername"));
				ViewUtil.openDialog(this,ResManager.loadKDString("购方抬头信息列表", "InvoiceOriginalFormPlugin_53", "imc-sim-formplugin"), customParams, "bdm_invice_title_adr_ctr", "close_call_back_buyer_bank_addr");
				break;
			case "startplace":
			case "endplace":
				// The division list is opened with the clicked field's key as callback id, so
				// closedCallBack writes the chosen name back into the same field on the selected
				// freight row.
				ListShowParameter showParameter=
						ShowFormHelper.createShowListForm("bdm_admindivision", false, 2, true);
			    showParameter.setCloseCallBack(new CloseCallBack(this, key));
			    this.getView().showForm(showParameter);
				break;
			// Same division list as the freight places; for these keys closedCallBack writes the
			// result into the selected row of the travelers grid instead.
			case "travelerstartplace":
			case "travelerendplace":
				showParameter=
						ShowFormHelper.createShowListForm("bdm_admindivision", false, 2, true);
			    showParameter.setCloseCallBack(new CloseCallBack(this, key));
			    this.getView().showForm(showParameter);
				break;
			// For the estate province field, closedCallBack splits the chosen division name into a
			// province and a city and fills both columns of the selected estate row.
			case "saleprincename":
				showParameter=
						ShowFormHelper.createShowListForm("bdm_admindivision", false, 2, true);
			    showParameter.setCloseCallBack(new CloseCallBack(this, key));
			    this.getView().showForm(showParameter);
				break;
			default:break;
		}
		
	}

	/**
	 * 是否数电发票
	 * 
	 * @return
	 */
	private boolean isAllEleInvoice() {
		// True for a digital invoice type or whenever the image-paper flag is set, so the image
		// variant follows the digital paths throughout the form.
		Object invoicetype = this.getModel().getValue("invoicetype");
		return InvoiceUtils.isAllEInvoice(String.valueOf(invoicetype)) || AllEleAuthHelper.isElePaper(this.getModel().getValue("iselepaper"));
	}

	/**
	 * 打开红字确认单据过滤框
	 */
	private void openRedConfirmBillView() {
        // Starts from the helper's filter for usable confirmation bills and then narrows it step
        // by step by amount, counterparty, org, original invoice type, confirmation status and
        // seller tax number.
        QFilter filter = RedConfirmHelper.getNormalUsefulFilter();
        // The negative-bill difference parameter is read for the bill's org; only when it is zero
        // are exact amount filters added, otherwise confirmation bills of any amount remain
        // selectable.
        BigDecimal negativeBillDiff = SystemParameterHelper.getSimParameterBigDecimal(Long.parseLong(this.getOrgId().toString()),
                "negativebilldiff");
        if (MathUtils.isZero(negativeBillDiff)) {
            // 未设置负数差额时，按金额过滤
            BigDecimal totalAmount = (BigDecimal) this.getModel().getValue("totalamount");
            BigDecimal totalTax = (BigDecimal) this.getModel().getValue("totaltax");
            // Amount and tax filters are added only when compareZero does not hold for the total,
            // so a bill without a total still lists every candidate.
            if (!BigDecimalUtil.compareZero(totalAmount)) {
                QFilter totalAmountFilter = new QFilter("totalamount", QCP.equals, totalAmount);// 红字信息表的不含税金额总计
                QFilter totalTaxFilter = new QFilter("totaltax", QCP.equals, totalTax);// 红字信息表的税额总计
                filter = filter.and(totalAmountFilter).and(totalTaxFilter);
            }
        }

        // 过滤购方/销方名称|纳税人识别号
        Object buyerName = this.getModel().getValue("buyername");
        Object buyerTaxNo = this.getModel().getValue("buyertaxno");
        // Tax number wins over name: when the tax number is filled the name is ignored, and when
        // both are blank no counterparty filter is added. For E12 bills the bill's buyer is
        // matched against the confirmation bill's seller fields.
        if (StringUtils.isNotBlank(buyerTaxNo)) {
            // 如果购方税号不为空，则过滤同购方税号
            QFilter buyerFilter;
            // 是否收购发票
            if ("E12".equals(this.getModel().getValue("specialtype"))) {
                buyerFilter = new QFilter("salertaxno", QCP.equals, buyerTaxNo);
            } else {
                buyerFilter = new QFilter("buyertaxno", QCP.equals, buyerTaxNo);
            }
            filter = filter.and(buyerFilter);
        } else if (StringUtils.isNotBlank(buyerName)) {
            // 如果购方税号为空，则过滤同购方名称
            QFilter buyerFilter;
            // 是否收购发票
            if ("E12".equals(this.getModel().getValue("specialtype"))) {
                buyerFilter = new QFilter("salername", QCP.equals, buyerName);
            } else {
                buyerFilter = new QFilter("buyername", QCP.equals, buyerName);
            }
            filter = filter.and(buyerFilter);
        }

        // 过滤组织
        Object org = this.getModel().getValue("orgid");
        // orgid may be a base-data object or a plain Long; both forms are reduced to the org
        // primary key for the red confirmation org filter below.
        Long orgPk;
        if (org instanceof DynamicObject) {
            orgPk = ((DynamicObject) org).getLong("id");
        } else {
            orgPk = (Long) org;
        }
        Object isElePaper = this.getModel().getValue("iselepaper");
        String invoiceType = (String) this.getModel().getValue("invoicetype");
        // Allowed original invoice types depend on the bill: image-paper bills choose between the
        // two listed pairs by normal versus special type, and other bills admit a third code as
        // well, 10xdp for normal and 08xdp otherwise.
        if (AllEleAuthHelper.isElePaper(isElePaper)) {
            if (InvoiceUtils.isNormalInvoice(invoiceType)) {
                filter = filter
                        .and(new QFilter("originalinvoicetype", QCP.in,
                                new String[] { "026", "007" }));
            } else {
                filter = filter
                        .and(new QFilter("originalinvoicetype", QCP.in,
                                new String[] { "028", "004" }));
            }
        } else if (InvoiceUtils.isNormalInvoice(invoiceType) || InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
            filter = filter
                    .and(new QFilter("originalinvoicetype", QCP.in,
                            new String[] { "026", "007", "10xdp" }));
        } else {
            filter = filter
                    .and(new QFilter("originalinvoicetype", QCP.in,
                            new String[] { "028", "004", "08xdp" }));
        }

        // 过滤确认单状态
        QFilter confirmStatusFilter = new QFilter("confirmstatus", QCP.in, new String[] { "01", "04" });
        // 收购发票时，确认单购方为本方
        QFilter taxNoFilter;
        // For E12 bills the confirmation bill's buyer tax number must equal this bill's seller tax
        // number; for all others the seller tax numbers must match each other.
        if ("E12".equals(this.getModel().getValue("specialtype"))) {
            taxNoFilter = new QFilter("buyertaxno", QCP.equals, this.getModel().getValue("salertaxno"));
        } else {
            taxNoFilter = new QFilter("salertaxno", QCP.equals, this.getModel().getValue("salertaxno"));
        }
        // Org scope and the not-yet-used condition come from helpers and are combined with the
        // filters above; the list opens under callback key infocode, handled in closedCallBack.
        filter = filter.and(ImcBaseDataHelper.getRedConfirmFilter(orgPk)).and(RedConfirmHelper.getBillUsedFilter())
                .and(taxNoFilter).and(confirmStatusFilter);
        ViewUtil.openListPage(this, filter, "sim_red_confirm_bill", "infocode", true, false, null, null, null);
	}

	/**
	 * 选择购方名称
	 */
	private void chooseBuyerTitle() {
		// Lists invoice title strategies visible to the current org; closedCallBack hands the
		// chosen title to setBuyerTitleData, which fills buyer name, property, tax number,
		// customer and contacts.
		ViewUtil.openListPage(this, ImcBaseDataHelper.getInvTitleFilter(getOrgId()), "bdm_invice_title_strate",
				"close_call_back_buyer_name");
	}

	/**
	 * 打开红字信息表选择界面
	 */
	private void openRedInvoiceListView() {
		// Requires infocode to be non-null, since toString is called on it directly; an empty
		// string simply skips the lookup and sends null serial numbers.
		String infocode = this.getModel().getValue("infocode").toString();
		String[] codeArr = null;
		Object orgId = this.getOrgId();
		// 过滤出根据申请单上红字信息表编号对应的红字信息表
		if (StringUtils.isNotBlank(infocode)) {
			// Codes already on the bill are comma-separated and mapped, within this org, to their
			// serial numbers; for example "A,B" loads both tables and sends their two serial
			// numbers as infoserialnos.
			String[] infos = infocode.split(",");
			QFilter filter = new QFilter("infocode", QCP.in, infos).and(new QFilter("org", QCP.equals, orgId));
			DynamicObject[] ids = BusinessDataServiceHelper.load("sim_red_info", "infoserialno", filter.toArray());
			codeArr = new String[ids.length];
			for (int i = 0; i < ids.length; i++) {
				codeArr[i] = ids[i].getString("infoserialno");
			}
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("infoserialnos", codeArr);
		params.put("orgPk", orgId);

		// 必须先选择申请方
		if (StringUtils.isBlank(this.getModel().getValue("applicant"))) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择红字信息表申请方", "InvoiceOriginalFormPlugin_1", "imc-sim-formplugin"), Integer.valueOf(3000));
			return;
		}

		// 将申请方和购销方税号传给红字信息表单
		params.put("applicant", this.getModel().getValue("applicant"));
		params.put("buyertaxno", this.getModel().getValue("buyertaxno"));
		params.put("salertaxno", this.getModel().getValue("salertaxno"));
		// The approval-check dialog returns under infocode, the same callback key used by the
		// confirmation-bill list; closedCallBack separates the two cases by invoice type.
		ViewUtil.openDialog(this, null, params, "sim_redinfo_approve_check", "infocode", false);
	}

	/**
	 * 打开蓝字发票列表
	 */
	private void openVatInvoiceListView() {
		// 发票状态为正常的，存在蓝票
		QFilter qFilter = new QFilter("invoicestatus", QCP.in, InvoiceStatus.NormalStatusArray);
		// Base conditions for the blue-invoice list: invoice status in the normal set, the bill's
		// org, and occupystatus other than 1.
		qFilter.and("orgid", "=", getOrgId()).and(new QFilter("occupystatus", QCP.not_equals, "1"));

		// 按单据发票类型过滤可选的蓝票类型
		String invoiceType = (String) this.getModel().getValue("invoicetype");
		// Selectable blue types follow the bill's own type: normal bills list normal types,
		// special bills special types, and a digital type lists itself plus its electronic and
		// paper counterparts.
		if (InvoiceUtils.isNormalInvoice(invoiceType)) {
			qFilter.and("invoicetype", QCP.in, InvoiceUtils.getNormalInvoiceType());
		} else if (InvoiceUtils.isAllEInvoice(invoiceType)) {
			if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType)) {
				qFilter.and("invoicetype", QCP.in, new String[] { InvoiceType.ALL_E_SPECIAL.getTypeCode(),
						InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode(),
						InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode() });
			} else if (InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
				qFilter.and("invoicetype", QCP.in, new String[] { InvoiceType.ALL_E_NORMAL.getTypeCode(),
						InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode(),
						InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode() });
			}
			// Digital bills additionally restrict the blue invoice status to 0 or 2.
			qFilter.and("invoicestatus", QCP.in, new String[] { "0", "2" });
		} else {
			qFilter.and("invoicetype", QCP.in, InvoiceUtils.getSpecialInvoiceType());
		}
		// For specialtype 02 the blue invoice's buyer tax number must equal this bill's seller tax
		// number; otherwise it must equal this bill's buyer tax number, and a blank number adds no
		// condition.
		if ("02".equals(this.getModel().getValue("specialtype"))) {
			// 收购发票按本单销方税号过滤
			Object salerTaxNo = this.getModel().getValue("salertaxno");
			if (StringUtils.isNotBlank(salerTaxNo)) {
				qFilter.and("buyertaxno", QCP.equals, salerTaxNo);
			}
		} else {
			Object buyerTaxNo = this.getModel().getValue("buyertaxno");
			if (StringUtils.isNotBlank(buyerTaxNo)) {
				qFilter.and("buyertaxno", QCP.equals, buyerTaxNo);
			}
		}
		// Image-paper bills list only image-paper blue invoices, while other bills exclude them
		// through the not-equals test.
		boolean elePaper = AllEleAuthHelper.isElePaper(this.getModel().getValue("iselepaper"));
		qFilter.and("iselepaper", elePaper ? QCP.equals: QCP.not_equals, "1");
		// Blue invoices with buyer type 8 or 10 are excluded from the list.
		ImmutableSet<String> integerImmutableSet = ImmutableSet.of("8", "10");
		qFilter.and("buyertype", QCP.not_in, integerImmutableSet);
		// 只取蓝字发票
		qFilter.and("issuetype",QCP.equals,IssueType.BLUE_INVOICE.getTypeCode());
		// The chosen blue invoice returns under blueinvoicecode and is applied by
		// setBlueInvoiceInfo.
		ViewUtil.openListPage(this, qFilter, "sim_choose_vatinvoice", "blueinvoicecode");
	}
	
	/**
	 * 添加点击事件
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		switch(key){
			// Saving clears the edit flag that propertyChanged sets on every change, so
			// openInvoice stops asking for a save after it.
			case "save":
				getPageCache().remove(BILL_EDIT);
				break;
			case "itemdel":
				//删除行
				goodsItemDel();
				break;
			case "nextquery":
				PermissionHelper.checkPermission("sim", "sim_original_bill", ImcPermItemEnum.IMC_NEXT_QUERY);
				BillHelper.nextQuery(this, new Object[]{this.getModel().getDataEntity().getPkValue()});
				break;
			case "refresh":
				this.getView().invokeOperation("refresh");
				this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功", "InvoiceOriginalFormPlugin_2", "imc-sim-formplugin"), Integer.valueOf(2500));
				break;
			// A new row is added using the grid's current rowcount; this and the other row actions
			// schedule the bill-total recompute through clientCallBack with a delay of 100 rather
			// than recomputing inline.
			case "addrow":
				EntryGrid grid = (EntryGrid)this.getControl("sim_original_bill_item");
				Object rowcount=grid.getEntryData().getData().get("rowcount");
				OriginalBillPluginRowControl.addRow(this.getView(), (Integer)rowcount);
				this.getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
				break;
			case "delrow":
				deleteRow();
				this.getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
				break;
			case "newdiscountrow":
				OriginalBillPluginRowControl.addDiscountRow(this, this.getView());
				this.getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
				break;
			case "copyrow":
				OriginalBillPluginRowControl.copyRow(this, this.getView());
				this.getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
				break;
			// Permission is checked against the bill's own org before issuing, and the refresh
			// afterwards runs whether openInvoice issued or returned early with a tip.
			case "openinvoice":
				PermissionHelper.checkPermission("sim", "sim_original_bill",
						DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("orgid"))
						, ImcPermItemEnum.IMC_SIM_OPEN_INVOICE);
				openInvoice();
				this.getView().invokeOperation("refresh");
				break;
			case "close":
				// The needCheckTotalAmount marker set by formEdit lives in the shared cache keyed
				// by bill number; it is cleared when the form closes, and any exception is
				// swallowed so closing always proceeds.
				try {
					String billno = (String) getModel().getValue("billno");
					if (StringUtils.isNotBlank(CacheHelper.get(billno + "needCheckTotalAmount"))) {
						OriginalBillFormEditUtil.removeCacheHelperEditAmount(billno);
					}
				} catch (Exception e) {
					// 关闭时清理缓存失败不影响关闭
				}
				break;
			case "bill_process_preview":
				// The full data entity is checked for a usable machine number before the
				// processing preview opens; a failed check keeps the preview from opening.
				DynamicObject bill = this.getModel().getDataEntity(true);
				EquipmentHelper.checkIssueOriginalBillJQBH(bill);
				OriginalBillPluginPreviewIssueControl.openProcessPreview(bill, this);
				break;
			case "importitems":
				// The import dialog receives the saved bill's id, each item's primary key under
				// its index and an UPDATE_ITEM marker when invoice relations exist; a bill with
				// two items sends id, 0, 1 plus orgId, specialtype, invoicetype and iselepaper.
				Object org = this.getModel().getValue("orgid");
				long orgId = DynamicObjectUtil.getDynamicObjectLongValue(org);
				PermissionHelper.checkPermission("sim",
						"sim_original_bill",
						orgId,
						ImcPermItemEnum.ITEMS_IMPORT);
				HashMap<String, Object> seqPkMap = new HashMap<>(8);
				Object billNoStr = this.getModel().getValue("billno");

				// The saved bill is found by bill number within the org, so an unsaved bill finds
				// nothing and only the header values are sent to the dialog.
				if (null != org){
					QFilter filters=new QFilter("billno","=",billNoStr )
							.and("orgid" , "=", ((DynamicObject) org).getPkValue() );
					DynamicObject[] array = BusinessDataServiceHelper
							.load("sim_original_bill", PropertieUtil
									.getAllPropertiesSplitByComma("sim_original_bill", true), filters.toArray());
					if (array.length > 0){
						Object pkValue = array[0].getPkValue();
						QFilter filter=new QFilter("sbillid" , "=" , pkValue );
						DynamicObjectCollection items;
						seqPkMap.clear();
						seqPkMap.put("id", array[0].getPkValue());
						items = array[0].getDynamicObjectCollection("sim_original_bill_item");
						for (int i = 0; i < items.size(); i++) {
							DynamicObject item = items.get(i);
							seqPkMap.put(String.valueOf(i), item.getPkValue());
						}
						if (QueryServiceHelper.exists("sim_bill_inv_relation", filter.toArray()) ) {
							seqPkMap.put("UPDATE_ITEM", "UPDATE_ITEM");
						}
					}
				}
				seqPkMap.put("orgId", orgId);
				// 发票特殊类型
				seqPkMap.put("specialtype", this.getModel().getValue("specialtype"));
				// 发票类型
				seqPkMap.put("invoicetype", this.getModel().getValue("invoicetype"));
				seqPkMap.put("iselepaper", this.getModel().getValue("iselepaper"));

				ViewUtil.openDialog(this, seqPkMap, "sim_bill_items_import", "importitems");
				break;
			// Partial processing opens the split workbench at the process step with page source
			// pratiques, after openPartWorkBench validates the bill.
			case "bill_pratiques_part":
				Map<String, Object> partMap = new HashMap<>(1);
				partMap.put("step","process" );
				partMap.put("pageSource", "pratiques");
				this.openPartWorkBench(partMap);
				break;
			// checkSpecialBill runs before billProcess, so any exception it raises keeps the
			// workbench from opening.
			case "bill_process":
			case "bill_tempsave_preview":
				checkSpecialBill(key);
				this.billProcess(key);
				break;
			default:break;
		}
	}

	/**
	 * Validation errors from checkPartWorkbenchData are shown as a tip instead of propagating, and
	 * the split dialog opens only when that check passes.
	 */
	public void openPartWorkBench(Map<String, Object> param) {
		Object[] primaryKeyValues = { this.getView().getModel().getDataEntity().get("id") };
		try {
			InvoiceOriginalBillPlugin originalBillPlugin = new InvoiceOriginalBillPlugin();
			originalBillPlugin.checkPartWorkbenchData(this, primaryKeyValues);
		} catch (Exception e) {
			this.getView().showTipNotification(e.getMessage());
			return;
		}
		param.put("pks", primaryKeyValues);
		ViewUtil.openDialog(this, param, "sim_split_process", "sim_split_process");
	}
	/**
	 * 单据处理
	 */
	@Deprecated
	protected void billProcess() {
		// Behaves exactly as the bill_process toolbar key, without the temp-save preview flag.
		billProcess("bill_process");
	}
	
	 /**
	  * The bill is reloaded from the database by id, so the workbench receives the saved state
	  * without unsaved form edits; tempSavePreview is added only for the preview key.
	  */
	 private void billProcess(String key) {
		 	Object billId = this.getView().getModel().getDataEntity().get("id");
	        Map<String, Object> map = new HashMap<>(1);
	        map.put("step", "process");
			if ("bill_tempsave_preview".equals(key)) {
				map.put("tempSavePreview", true);//是否暂存预览
			}

	        InvoiceOriginalBillPlugin originalBillPlugin = new InvoiceOriginalBillPlugin();
	        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "sim_original_bill");
	        originalBillPlugin.openWorkBench(this, new DynamicObject[] {bill}, map);
	    }

	 /**
	  * The third argument to checkSpecialBill is true only for the temp-save preview key; the
	  * machine number is then checked on the form's current entity.
	  */
	 private void checkSpecialBill(String key) {
		 Object id = this.getView().getModel().getDataEntity().get("id");
		 InvoiceOriginalBillPlugin invoiceOriginalBillPlugin = new InvoiceOriginalBillPlugin();
		 invoiceOriginalBillPlugin.checkSpecialBill(new Object[]{id}, "单据处理", "bill_tempsave_preview".equals(key));
		DynamicObject bill = this.getModel().getDataEntity();
		EquipmentHelper.checkIssueOriginalBillJQBH(bill);
	    }

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {

	}

	/**
	 * 添加单据处理事件
	 *
	 * @param evt
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
        // Built on every click: the fixed list of operations that a closed bill blocks, extended
        // by config entry needCheckCloseItemKey and then reduced by needRemoveItemKey, so removal
        // wins over both sources.
        Set<String> needCheckKeySet = new HashSet<>();
        Collections.addAll(needCheckKeySet, "submit",
                "unsubmit",
                "audit",
                "unaudit",
                "bill_process_preview",
                "cancel_invoice",
                "bill_process",
                "bill_pratiques_part",
                "addrelateinvoice",
                "cancelrelateinvoice",
                "baritemap",
                "bill_red_reopen",
                "bill_invalid",
                "bill_invalid_reopen",
                "bill_reopen",
                "shelve",
                "recovery");
        //如果有其他需要拦截的，从外部再加
        Set<String> itemKeys = ImcConfigUtil.getConfigStringArray("CheckCloseItemKey", "needCheckCloseItemKey");
        needCheckKeySet.addAll(itemKeys);
        Set<String> removeItemKeys = ImcConfigUtil.getConfigStringArray("CheckCloseItemKey", "needRemoveItemKey");
        // 不需要拦截的去掉
        Set<String> needCheckKeys = needCheckKeySet.stream().filter(o -> !removeItemKeys.contains(o)).collect(Collectors.toSet());
        // A closestatus of 1 throws, which aborts the clicked operation with the message.
        if (needCheckKeys.contains(itemKey)) {
            Object closeStatus = this.getModel().getValue("closestatus");
            if ("1".equals(closeStatus)) {
                throw new KDBizException(ResManager.loadKDString("单据已关闭不能执行该操作", "InvoiceOriginalFormPlugin_4", "imc-sim-formplugin"));
            }
        }
		// Tracking up is cancelled whenever the helper returns false for this bill's id.
		if ("trackup".equals(itemKey)) {
			if ( (!BillHelper.originalBillTrackup(this, this.getView().getEntityId(), new Object[]{this.getModel().getValue("id")}))) {
				evt.setCancel(true);
			}
		}
	}

	/**
	 * 拷贝单据过后调用此方法
	 */
	@Override
    public void afterCopyData(EventObject e) {
        // Fields that the source bill had locked are re-enabled so the copy can be edited as a new
        // bill.
        this.getView().setEnable(Boolean.TRUE, "salertaxno", "salername", "buyerproperty", "salesorg", "settlementorg", "capitalorg");
        IDataModel model = this.getModel();
        // Source markers are reset so the copy counts as a new bill: empty system source,
        // billsource 6, source type A and confirmstate 0; later code treats billsource 6 as a
        // copied bill.
        model.setValue("systemsource", "");
        model.setValue("billsource", "6");
        model.setValue("billsourcetype", "A");
        model.setValue("confirmstate", "0");
        // The bill tax rate is recomputed from the copied entity and written back through the
        // model so the view shows the new value.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        AbstractOriginalBillSavePlugin.setBillTaxRate(dataEntity);
        model.setValue("billtaxrate", dataEntity.getString("billtaxrate"));
        model.setValue("editable", "");
		// afterBindData reads FROM_COPY to run fromCopy and removes it afterwards.
		getPageCache().put(FROM_COPY, FROM_COPY);
	}

	/**
	 * 添加数据前调用此方法
	 */
	@Override
	public void beforeBindData(EventObject e) {
		// 重置从AR来的单据的显示模式
		DynamicObject dataEntity = this.getModel().getDataEntity();
		String systemSource = dataEntity.getString("systemsource");

        // Bills pushed from receivables get their non-editable display applied before binding.
        if (BotpHelper.isFromAr(systemSource)) {
			InvoiceOriginalFormControl.botpNotEdit(this);
        }
		this.getView().setVisible(false, "newdiscountrow", "terminalno");

		// Any non-blank source custom parameter hides the whole toolbar.
		String customParam = (String) this.getView().getFormShowParameter().getCustomParam("source");
		if (StringUtils.isNotBlank(customParam)) {
			this.getView().setVisible(Boolean.FALSE, "toolbarap");
		}
		
		// 不动产出售和出租 无明细时自动添加一行
		String specialtype = dataEntity.getString("specialtype");
		// Sale (E05) and lease (E06) bills without estate rows get one built from header fields;
		// any exception is only logged, so the form still opens.
		try {
			if("E05".equals(specialtype)||"E06".equals(specialtype)) {
				DynamicObjectCollection sales = dataEntity.getDynamicObjectCollection("estatesales");
				if(CollectionUtils.isEmpty(sales)) {
					DynamicObject dynamicObject = sales.addNew();
					DynamicObject simpleAddressObj = dataEntity.getDynamicObject("simpleaddress");
					java.util.Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(simpleAddressObj.getString("name"));

					dynamicObject.set("saleestateid", dataEntity.getString("estateid"));
					dynamicObject.set("saleprincename", adrressMap.get("province"));
					dynamicObject.set("salecityname", adrressMap.get("city"));
					dynamicObject.set("saledetailaddress", dataEntity.getString("detailaddress"));
				    dynamicObject.set("salecrosscitysign", dataEntity.getString("crosscitysign"));
				    dynamicObject.set("saleunit", dataEntity.getString("areaunit"));
					// Lease rows also copy the lease start and end dates, while sale rows copy
					// estate code, land tax number, assessed price and actual turnover instead.
					if("E06".equals(specialtype)) {
						dynamicObject.set("leasestartdate", dataEntity.getDate("startleasedate"));
						dynamicObject.set("leaseenddate", dataEntity.getDate("endleasedate"));
					} else if("E05".equals(specialtype)) {
						// 出售，不用处理出租特有的字段：租赁开始结束日期
						dynamicObject.set("saleestatecode", dataEntity.getString("estatecode"));
						dynamicObject.set("onlinecontracteno", ""); // 网签备案编号置空
						dynamicObject.set("salelandtaxno", dataEntity.getString("landtaxno"));
						dynamicObject.set("assessmenttaxamount", dataEntity.getBigDecimal("approvedprice"));
						dynamicObject.set("actualtotalamount", dataEntity.getBigDecimal("actualturnover"));
					}
				}	
			}
		}catch(Exception ex) {
			LOGGER.error("change history bulidingsale data error:" + ex);			
		}
	}

	/**
	 * Decides whether the HTML buyer-name control or the plain field is shown, then pushes the
	 * current name and the enable_title event key into the custom control.
	 */
	private void initCustomControl() {
		// 设置购方名称样式为【输入框】或【文本框】
		setBuyerNameFlex();
		// 设置购方名称值
		Map<String, Object> showDataMap = new HashMap<>(4);
		showDataMap.put("inputStyle","border: none; border-bottom: 1px solid #999;padding-bottom: 15px; font-size: 16px");
		showDataMap.put("eventkey", "enable_title");
		showDataMap.put("buyername", this.getModel().getValue("buyername"));
		ViewUtil.bindDataToHtml(this, showDataMap, CUSTOM_CONTROL_KEY);
	}

	/**
	 * 设置购方名称样式为【输入框】或【文本框】
	 */
	private void setBuyerNameFlex() {
		// The custom input shows only when all four hold: status temp-save or
		// no-approval-required, a non-special source type, validstate 0 and confirmstate 0; any
		// other combination shows the plain buyername field instead.
		Object billStatus = this.getModel().getValue("billstatus");
		// 【购方名称】可编辑状态
		boolean isEditStatus = BillStatusEnum.TEMP_SAVE.getCode().equals(billStatus)
				|| BillStatusEnum.NO_APPROVAL_REQUIRED.getCode().equals(billStatus);
		// 非特殊来源单据
		boolean isNormalBill = !OriginalBillConstant.isSpecialSourcType(this.getModel().getValue("billsourcetype"));
		// 正常状态
		boolean isValidNormal = "0".equals(this.getModel().getValue("validstate"));
		if (isEditStatus && isNormalBill && isValidNormal
				&& "0".equals(this.getModel().getValue("confirmstate"))) {
			this.getView().setVisible(Boolean.TRUE, CUSTOM_CONTROL_KEY);
			this.getView().setVisible(Boolean.FALSE, "buyername");
		} else {
			this.getView().setVisible(Boolean.TRUE, "buyername");
			this.getView().setVisible(Boolean.FALSE, CUSTOM_CONTROL_KEY);
		}
	}

	/**
	 * 自定义控件事件挂载自定义处理
	 */
	@Override
	public void customEvent(CustomEventArgs e) {
		// Events come from the HTML control: queryTitle writes the typed name and defers the title
		// search to clientCallBack, updateBuyerTaxNo applies a chosen enterprise, and chooseTitle
		// opens the title list.
		String args = e.getEventArgs();
		switch(e.getEventName()){
			case "queryTitle":
				this.getModel().setValue("buyername", args);
				this.getView().addClientCallBack("queryTitle");
				break;
			case "updateBuyerTaxNo":
				confirmEnterprise(args);
				break;
			case "chooseTitle":
				chooseBuyerTitle();
				break;
			default:break;
		}
	}

	/**
	 * 确认企业信息
	 */
	private void confirmEnterprise(String args) {
		// The argument must be a JSON object whose tax and name entries become buyer tax number
		// and name; each write fires propertyChanged, which unlinks the customer outside
		// receivable sources.
		JSONObject jsonObject = JSONObject.parseObject(args);
		this.getView().getModel().setValue("buyertaxno", jsonObject.get("tax"));
		this.getView().getModel().setValue("buyername", jsonObject.get("name"));
	}

	@Override
	public void afterBindData(EventObject e) {
		// Any exception during setup is logged with its message and rethrown, so the form does not
		// open half-initialised.
		try {
            InvoiceOriginalFormControl.buyerNameEdit(this);
            DynamicObject dataEntity = this.getModel().getDataEntity(true);

			// 清除差额调整及编辑标识
			this.getModel().setValue("taxadjust", Boolean.FALSE);
			getPageCache().remove(BILL_EDIT);

			long orgId = Long.parseLong(this.getOrgId().toString());
			String taxno = (String) this.getModel().getValue("salertaxno");
			// A disabled machine number is cleared so the user must pick an enabled one.
			if (EquipmentHelper.isDisableJQBH(this.getModel().getValue("salertaxno"), this.getModel().getValue("jqbh"))) {
				this.getModel().setValue("jqbh", null);//如果禁用了，需要将机器编号清空，然后让用户选择可用的机器编号
			}

			OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
			LOGGER.info("operationStatus:" + operationStatus);
			// Only the new-bill path passes true to the equipment initialiser; every other status
			// passes false.
			if (OperationStatus.ADDNEW.equals(operationStatus)) {
				EquipmentUtil.initEquipmentAndTerminal(this, orgId, taxno, "jqbh", "terminalno", true);
			} else {
				EquipmentUtil.initEquipmentAndTerminal(this, orgId, taxno, "jqbh", "terminalno", false);
			}

			SplitRuleHelper.bindSplitRuleByOrg(this, "splitrule", orgId, true);
			// The maximum item tax difference for the current machine number is cached as plain
			// text in the page cache under itemsMaxTaxDiff.
			getPageCache().put("itemsMaxTaxDiff", new BillMergeHelper().getItemsMaxTaxDiff(dataEntity, dataEntity.getString("jqbh")).toPlainString());

			String systemSource = (String) this.getModel().getValue("systemsource");
			if (OperationStatus.ADDNEW.equals(operationStatus)) {
				Object billstatus = this.getModel().getValue("billstatus");
				getPageCache().put("isAddNew", "true");
				// Display switches for bank and address-phone fields come from org parameters only
				// for a new bill that has no items yet.
				if (this.getModel().getEntryEntity("sim_original_bill_item").size() == 0) {
					// 新增且无明细时，按参数设置显示销方银行、购方银行、购方地址电话、销方地址电话
					this.getModel().setValue("showsalerbank", SystemParameterHelper.getBdmParameterBoolean(orgId, "showsalerbank"));
					this.getModel().setValue("showbuyerbank", SystemParameterHelper.getBdmParameterBoolean(orgId, "showbuyerbank"));
					this.getModel().setValue("showbuyeraddresstel", SystemParameterHelper.getBdmParameterBoolean(orgId, "showbuyeraddresstel"));
					this.getModel().setValue("showsaleraddresstel", SystemParameterHelper.getBdmParameterBoolean(orgId, "showsaleraddresstel"));
				}
				// The rest of the new-bill setup is skipped for bills in audit or already audited.
				if (!BillStatusEnum.IN_AUDIT.getCode().equals(billstatus) && !BillStatusEnum.AUDIT_SUCCESS.getCode().equals(billstatus)) {
					OpenStyle openStyle = this.getView().getFormShowParameter().getOpenStyle();
					// 如果是AR系统或报关单汇总来的单据
					if(BotpHelper.isFromAr(systemSource) || "BGD_COLLECT".equals(systemSource)){
						if (ShowType.InContainer.equals(openStyle.getShowType())){
							this.getView().setVisible(Boolean.FALSE, "toolbarap","shelve", "refresh", "nextquery", "addrow", "copyrow");
						} else {
							String refreshKey = getPageCache().get("refreshKey");
							if (StringUtils.isBlank(refreshKey)){
								this.getView().setVisible(Boolean.FALSE, "submit", "shelve", "refresh", "nextquery", "audit", "viewflowchart", "addrow", "copyrow");//处理刷新新增打开两个页签的时候
								getPageCache().put("refreshKey", "refreshKey");
							}
						}
					}else
					if("3".equals(this.getModel().getValue("billsource"))){
						OriginalBillPluginAddControl.initBotpBill(this);
						this.getView().setVisible(Boolean.TRUE, "save");
						this.getView().setVisible(Boolean.FALSE, "shelve" ,"refresh", "nextquery");
					}else{
						OriginalBillPluginAddControl.initNewBill(this, this.getView());
						this.getView().setVisible(Boolean.TRUE, "save");
						this.getView().setVisible(Boolean.FALSE, "shelve", "refresh", "nextquery");
						this.getView().setVisible(Boolean.FALSE, "travelerflex");// 主界页面不再显示旅客信息Tab
					}

				}
			} else if (OperationStatus.VIEW.equals(operationStatus)) {
				// View mode shows shelve instead of save and locks the attachment panel.
				this.getView().setStatus(OperationStatus.VIEW);
				this.getView().setVisible(Boolean.FALSE, "save");
				this.getView().setVisible(Boolean.TRUE, "shelve");
				this.getView().setEnable(Boolean.FALSE, "attachmentpanelap");
			} else if (OperationStatus.EDIT.equals(operationStatus)) {
				// Edit mode is entered only for an editable status, validstate 0 and confirmstate
				// other than 2; validstate 2 additionally locks traveler and vehicle panels and
				// hides four advanced toolbar items.
				Object confirmState = this.getModel().getValue("confirmstate");
				Object billStatus = this.getModel().getValue("billstatus");
				Object validState = this.getModel().getValue("validstate");
				if (!"2".equals(confirmState) && "0".equals(validState) && BillStatusEnum.isEditStatus(billStatus)) {
					formEdit();
				}
				if("2".equals(validState)){
					this.getView().setEnable(Boolean.FALSE, "travelerflex", "vehichevesselflex");
					this.getView().setVisible(Boolean.FALSE, "advconbaritemap5", "advconbaritemap6", "advconbaritemap7", "advconbaritemap8");
				}
			}
			// hsbz is locked once confirmstate is 1 or 2 and enabled again at 0; other values
			// leave its state alone.
			String confirmState = dataEntity.getString("confirmstate");
			if ("2".equals(confirmState) || "1".equals(confirmState)) {
				this.getView().setEnable(Boolean.FALSE, "hsbz");
			} else if ("0".equals(confirmState)) {
				this.getView().setEnable(Boolean.TRUE, "hsbz");
			}
			// billproperties -1 marks a red bill: its original-blue section shows and the columns
			// are laid out with false, so values loaded from the database are kept.
			if ("-1".equals(dataEntity.getString("billproperties"))) {
				// 原蓝字信息信息显示
				this.getView().setVisible(Boolean.TRUE, "redinfo");
				setRedOriginlBillVisibleColumn(false);
			} else {
				this.getView().setVisible(Boolean.FALSE, "redinfo");
			}
			// 如果是复制得到的
			if (StringUtils.isNotBlank(getPageCache().get(FROM_COPY))) {
				fromCopy(dataEntity);
			}

			//新增可编辑相关操作
			ImmutableSet<String> billSourceSet = ImmutableSet.of("3", "2", "5");
			if (billSourceSet.contains(dataEntity.getString("billsource"))) {
				showEditItem(Boolean.FALSE);
			}
			//设置行编辑
			String complete = dataEntity.getString("billcomplete");
			// itemdel is shown here, but a bill with invoice relations hides it again further
			// down.
			this.getView().setVisible(Boolean.TRUE,"itemdel");
			DynamicObjectCollection itemList = this.getModel().getEntryEntity("sim_original_bill_item");
			// 初始化购方名称控件
			initCustomControl();

			String invoiceType = String.valueOf(this.getView().getModel().getValue("invoicetype"));
			// A blank type, or one that maps to no base code, falls back to digital special; the
			// local invoiceType keeps the value read before, and that value is what
			// initInvoiceSpecialType receives.
			if (StringUtils.isEmpty(invoiceType) || StringUtils.isEmpty(InvoiceType.getBaseCodeByInvoiceTypeCode(invoiceType))) {
				// 如果发票类型为空，显示默认发票类型
				this.getModel().setValue("invoicetype", InvoiceType.ALL_E_SPECIAL.getTypeCode());
			}
			// 发票特殊类型的初始化
			OriginalBillPluginControl.initInvoiceSpecialType(this, invoiceType);
			Object editable= this.getModel().getValue("editable");
			// Editability rules are applied when editable is set, when the bill is incomplete, or
			// when a non-new BOTP-sourced bill is complete.
			if(StringUtils.isNotBlank(editable) || (!OperationStatus.ADDNEW.equals(operationStatus) && BotpHelper.isBotpSystemSource(String.valueOf(systemSource))&&!BotpHelper.isNotComplete(complete)) || BotpHelper.isNotComplete(complete))
				InvoiceOriginalFormControl.editableInfluence(itemList, editable, this);
			//行编辑时，此时编辑放开添加行功能
			if(BotpHelper.isNotComplete(complete)){
				this.getView().setVisible(Boolean.TRUE,"addrow", "newdiscountrow", "copyrow");
			}
			//系统来源为AR 并且为完整单据时处理明细的可编辑状态
			if(BotpHelper.isArBotpCompleteBill(systemSource,complete)){
				InvoiceOriginalFormControl.dealItemEnalbeStatus(itemList, this);
				InvoiceOriginalFormControl.enableUnitChange(itemList, this);
				this.getView().setEnable(Boolean.FALSE, "hsbz");
			}

			DynamicObject entity = this.getModel().getDataEntity();
			if ("3".equals(entity.getString("billsource"))) {
				this.getView().setVisible(true, "itemdel");
			}

			// 已关联发票的单据不可编辑明细
			Object pkValue = entity.getPkValue();
			QFilter filter=new QFilter("sbillid" , "=" , pkValue );
			if (null != pkValue && !Objects.equals(pkValue,0L)){
				if (QueryServiceHelper.exists("sim_bill_inv_relation", filter.toArray()) ) {
					this.getView().setVisible(false,"itemdel","addrow","newdiscountrow","copyrow");
					this.getView().setEnable(false,"billno","billdate","reductiontaxtype","bizcontroltype");
				}
			}

			InvoiceOriginalFormControl.notEdit(this);
			
			// 清除从复制得到的状态标识
			getPageCache().remove(FROM_COPY);
			// The quota sync check runs only for types that are not digital, using the seller tax
			// number and machine number as text.
			if(!InvoiceUtils.isAllEInvoice(String.valueOf(this.getModel().getValue("invoicetype")))){
				//非数电发票才校验同步额度
				SynchronizationQuotaHelper.checkAndOpenSyncQuota(this, this.getModel().getValue("salertaxno") + "",
						this.getModel().getValue("jqbh") + "");
			}
			OriginalBillPluginControl.changeSpecialType(this);
			// Image-paper bills have data unrelated to that variant cleared from the model.
			if(AllEleAuthHelper.isElePaper(this.getModel().getValue("iselepaper"))){
				// 影像版清除无关数据
				OriginalBillFormEditUtil.clearElePaperOtherData(this.getModel());
			}
			// Marks the model unchanged, so the setValue calls made during setup do not count as
			// user edits.
			this.getModel().setDataChanged(false);
			if (!InvoiceUtils.isAllEInvoice(dataEntity.getString("invoicetype"))){
				this.getView().setVisible(Boolean.FALSE, "reductiontaxtype");
			}

			if(EnterpriseHelper.isLqptChannel((String)this.getModel().getValue("salertaxno"))){
				this.getView().setVisible(Boolean.FALSE, "reductiontaxtype");
			}

			// Visibility of reductiontaxtype is finally decided here: hidden, then shown only when
			// the taxation style is the reduced-tax style.
			this.getView().setVisible(Boolean.FALSE, "reductiontaxtype");
			//根据征税方式确定是否显示减按征税类型字段
			if(TaxedTypeEnum.all_e_reduced_tax.getValue().equals(dataEntity.getString("taxationstyle"))){
				this.getView().setVisible(Boolean.TRUE, "reductiontaxtype");
			}

			// 数电或影像版的蓝字单据才显示
			boolean isAllEle = (InvoiceUtils.isAllEInvoice(invoiceType) || "1".equals(this.getModel().getValue("iselepaper")))
					&& "1".equals(this.getModel().getValue("billproperties"));
			this.getView().setVisible(isAllEle, "advconap");

			// Extra info becomes read-only once the confirmstate read from the entity is anything
			// but 0.
			if (!"0".equals(confirmState)) {
				getView().setEnable(false, "extra", "addextrainfo", "advconbaritemap10");
			}
			DynamicObjectCollection entry = this.getModel().getEntryEntity("extra");
			for (int i = 0; i < entry.size(); i++) {
				// 如果界面上的类型不是时间
				if (!"2".equals(this.getModel().getValue("extrainfotype", i))) {
					getView().setEnable(false, i, "extrainfotime");
				}
			}
			// 数电发票类型才区分个人和企业，否则购方只有企业
			this.setPurchaseField();
            this.setBuyerProperty();
		} catch (Exception ex) {
			LOGGER.error("OriginalBillPluginInitError" + ex.getMessage(), ex);
			throw ex;
		}
	}

    /**
     * The buyertaxno caption is the taxpayer number only when buyerproperty is 0; any other value,
     * including null, gets the ID-number caption.
     */
    private void setBuyerProperty() {
        Object buyerProperty = this.getModel().getValue("buyerproperty");
        boolean isEnterprise = "0".equals(buyerProperty);
        TextEdit control = (TextEdit) this.getView().getControl("buyertaxno");
        if (isEnterprise) {
            control.setCaption(
                    new LocaleString(ResManager.loadKDString("纳税人识别号", "CreateInvoicePlugin_23", "imc-sim-formplugin")));
        } else {
            control.setCaption(new LocaleString("证件号码:"));
        }
    }

    /**
     * For digital or image-paper bills with specialtype 02 the tax-number field becomes an
     * ID-number field; on a new bill buyerproperty defaults to 1, and a red bill also defaults
     * salerorbuyer to 1.
     */
    private void setPurchaseField() {
		// 数电发票类型才区分个人和企业，否则购方只有企业
		Object invoiceType = this.getModel().getValue("invoicetype");
		Object specialType = this.getModel().getValue("specialtype");
		TextEdit control = (TextEdit) this.getView().getControl("buyertaxno");
		boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(this.getModel().getValue("iselepaper"));
		if(isAllEle && "02".equals(specialType)){
			control.setCaption(new LocaleString("证件号码:"));
            OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
            if (OperationStatus.ADDNEW.equals(operationStatus)) {
                this.getModel().setValue("buyerproperty", "1");// 默认个人
                if ("-1".equals(this.getModel().getValue("billproperties"))) {
                    this.getModel().setValue("salerorbuyer", "1");// 购方申请
                }

            }
		} else {
			control.setCaption(new LocaleString(ResManager.loadKDString("纳税人识别号", "CreateInvoicePlugin_23", "imc-sim-formplugin")));
		}
	}

	/**
	 * One enable flag is applied to ten amount, rate and goods columns in every row; the parameter
	 * is passed straight through, so false disables those cells.
	 */
	private void lockItemEdit(boolean lock) {
		DynamicObjectCollection itemList = this.getModel().getEntryEntity("sim_original_bill_item");
		for (int i = 0; i < itemList.size(); i++) {
			ViewUtil.setEntryRowEnable(this.getView(), "num", lock, i);
			ViewUtil.setEntryRowEnable(this.getView(), "amount", lock, i);
			ViewUtil.setEntryRowEnable(this.getView(), "taxamount", lock, i);
			ViewUtil.setEntryRowEnable(this.getView(), "unitprice", lock, i);
			ViewUtil.setEntryRowEnable(this.getView(), "taxunitprice", lock, i);
			ViewUtil.setEntryRowEnable(this.getView(), "taxrate", lock, i);
			ViewUtil.setEntryRowEnable(this.getView(), "taxratecodeid", lock, i);
			ViewUtil.setEntryRowEnable(this.getView(), "expenseitem", lock, i);
			ViewUtil.setEntryRowEnable(this.getView(), "materielfield", lock, i);
			ViewUtil.setEntryRowEnable(this.getView(), "goodsid", lock, i);
		}
	}



	/**
	 * 展示明细编辑
	 *
	 * @param visible
	 */
	private void showEditItem(Boolean visible) {
		this.getView().setVisible(visible, "addrow", "itemdel", "newdiscountrow", "copyrow");
	}

	/**
	 * 复制单据后重置开票相关字段
	 *
	 * @param dataEntity
	 */
	private void fromCopy(DynamicObject dataEntity) {
		// Clears everything inherited from the source bill's issuing history so the copy starts
		// unissued: issued amounts become zero, remaining amounts the full totals, and invoice and
		// red-reference fields blank.
		showEditItem(Boolean.TRUE);
		this.getView().setEnable(Boolean.TRUE, "sim_original_bill_item");
		this.getView().setEnable(Boolean.FALSE, "taxationstyle");
		this.getModel().setValue("billproperties", dataEntity.get("billproperties"));
		this.getModel().setValue("mainissuedamount", 0);
		this.getModel().setValue("mainissuedtax", 0);
		this.getModel().setValue("confirmamount", 0);
		this.getModel().setValue("maintaxdeviation", 0);
		this.getModel().setValue("surplusamount", dataEntity.get("invoiceamount"));
		this.getModel().setValue("surplustax", dataEntity.get("totaltax"));
		this.getModel().setValue("invoicecode", null);
		this.getModel().setValue("invoiceno", null);
		this.getModel().setValue("issuetime", null);
		this.getModel().setValue("invoicestatus", null);
		this.getModel().setValue("invoicedtotalamount", null);
		this.getModel().setValue("invoicedtax", null);
		this.getModel().setValue("invoicedamount", null);
		this.getModel().setValue("applicant", "");
		this.getModel().setValue("infocode", "");
		this.getModel().setValue("blueinvoicecode", "");
		this.getModel().setValue("blueinvoiceno", "");
		this.getModel().setValue("originalissuetime", null);
		DynamicObjectCollection items = dataEntity.getDynamicObjectCollection("sim_original_bill_item");
		// Each row's remaining valid amount follows hsbz: with hsbz 0 it takes amount, otherwise
		// taxamount; a row with amount 100 and taxamount 113 gets 100 when hsbz is 0 and 113
		// otherwise.
		for (int i = 0; i < items.size(); i++) {
			this.getModel().setValue("remainvalidnum", items.get(i).get("num"), i);
			this.getModel().setValue("remainvalidtax", items.get(i).get("tax"), i);
			if ("0".equals(dataEntity.get("hsbz"))) {
				this.getModel().setValue("remainvalidamount", items.get(i).get("amount"), i);
			} else {
				this.getModel().setValue("remainvalidamount", items.get(i).get("taxamount"), i);
			}
			this.getModel().setValue("taxdeviation", 0, i);
			this.getModel().setValue("amountdeviation", 0, i);
			this.getModel().setValue("numdeviation", 0, i);
			this.getModel().setValue("issuedamount", 0, i);
			this.getModel().setValue("issuedtax", 0, i);
			this.getModel().setValue("issuedtotaltaxamount", 0, i);
			this.getModel().setValue("zeropushflag", null, i);
		}
		// Red copies re-lay out the red reference columns with their values reset.
		String property = dataEntity.getString("billproperties");
		if ("-1".equals(property)) {
			setRedOriginlBillVisibleColumn();
		}
	}

	/**
	 * 设置列的显示以及数据
	 */
	private void setRedOriginlBillVisibleColumn() {
		// Lays out the red columns and also clears their values.
		setRedOriginlBillVisibleColumn(true);
	}

	/**
	 * 设置列的显示以及数据
	 */
	private void setRedOriginlBillVisibleColumn(boolean isReSetValue) {

	    // Three layouts exist: digital or image-paper bills use confirmation-bill fields,
	    // tax-control special invoices use applicant and information-table fields, and other
	    // tax-control types use blue invoice fields plus reason; isReSetValue also clears those
	    // values.
	    String invoiceType = (String) this.getModel().getValue("invoicetype");
	    boolean isSpecialInvoice = InvoiceUtils.isSpecialInvoice(invoiceType);
	    Object isElePaper = this.getModel().getValue("iselepaper");
	    // Image-paper bills are never treated as special here, so the first visibility call hides
	    // applicant for them.
	    if (AllEleAuthHelper.isElePaper(isElePaper)) {
            isSpecialInvoice = false;
        }
		boolean elePaper = AllEleAuthHelper.isElePaper(isElePaper);
		

		// 非影像版专票才显示申请方和红字信息表编号
		this.getView().setVisible(isSpecialInvoice, "applicant","infocode");

		// 数电发票或影像版：按红字确认单显示相关字段
		if (InvoiceUtils.isAllEInvoice(invoiceType) || elePaper) {
			this.getView().setVisible(Boolean.TRUE, "salerorbuyer","infocode",
					"blueinvoicetype","blueinvoiceno",
					"originalissuetime","redreason");
			this.getView().setVisible(Boolean.FALSE, "applicant", "blueinvoicecode");
			if (elePaper) {
				this.getView().setVisible(Boolean.TRUE, "blueinvoicecode", "originaletaxinvoiceno");
			}
			this.getView().setEnable(false, "blueinvoicetype", "blueinvoicecode", "blueinvoiceno", "originalissuetime", "salerorbuyer");



			// On a new bill a blank salerorbuyer is set to 0, and applicant is always cleared in
			// this layout.
			OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
			if (OperationStatus.ADDNEW.equals(operationStatus)) {
				if (StringUtils.isBlank(this.getModel().getValue("salerorbuyer"))) {
					this.getModel().setValue("salerorbuyer", "0");// 销方申请
				}
			}
			this.getModel().setValue("applicant", null);
			if (isReSetValue) {
				this.getModel().setValue("infocode", null);
				this.getModel().setValue("blueinvoicecode", null);
				this.getModel().setValue("blueinvoiceno", null);
				this.getModel().setValue("originalissuetime", null);
				this.getModel().setValue("blueinvoicetype", null);
				this.getModel().setValue("redreason", null);
				this.getModel().setValue("originaletaxinvoiceno", null);
				this.getModel().setValue("salerorbuyer", "0");// 切换发票类型时默认销方申请
			}
			// Blue number and issue time are locked, then the blue number is enabled again for
			// bills that are not image-paper.
			this.getView().setEnable(false, "blueinvoiceno","originalissuetime");
			// 影像版原发票代码和风控码不可编辑
			if (elePaper) {
				this.getView().setEnable(false, "blueinvoicecode", "originaletaxinvoiceno");
			} else {
				// 非影像版原蓝票号码可编辑
				this.getView().setEnable(Boolean.TRUE, "blueinvoiceno");
			}
		} else { // 税控发票的情况
			if (isSpecialInvoice) {// 专票
				this.getView().setVisible(Boolean.FALSE, "salerorbuyer", "blueinvoicetype","redreason", "originaletaxinvoiceno");
				this.getView().setVisible(Boolean.TRUE, "blueinvoicecode","blueinvoiceno","originalissuetime","infocode","applicant");
				this.getView().setEnable(Boolean.TRUE, "blueinvoicecode", "blueinvoiceno","originalissuetime","infocode","applicant");

				// salerorbuyer is cleared for tax-control special invoices; the normal-invoice
				// branch clears it as well.
				this.getModel().setValue("salerorbuyer", null);
				if (isReSetValue) {
					this.getModel().setValue("infocode", null);
					this.getModel().setValue("originaletaxinvoiceno", null);
					this.getModel().setValue("blueinvoicecode", null);
					this.getModel().setValue("blueinvoiceno", null);
					this.getModel().setValue("originalissuetime", null);
					this.getModel().setValue("blueinvoicetype", null);
					this.getModel().setValue("redreason", null);
					this.getModel().setValue("applicant", null);
				}
			} else {
				this.getView().setVisible(Boolean.FALSE, "applicant", "infocode","salerorbuyer", "originaletaxinvoiceno");
				this.getView().setVisible(Boolean.TRUE, "originalissuetime", "blueinvoicetype","redreason","blueinvoiceno","blueinvoicecode");
				this.getView().setEnable(Boolean.TRUE, "originalissuetime", "blueinvoicetype","redreason","blueinvoiceno","blueinvoicecode");

				this.getModel().setValue("applicant", null);// 普票没有此项
				this.getModel().setValue("salerorbuyer", null);
				if (isReSetValue) {
					this.getModel().setValue("infocode", null);
					this.getModel().setValue("blueinvoicecode", null);
					this.getModel().setValue("blueinvoiceno", null);
					this.getModel().setValue("originalissuetime", null);
					this.getModel().setValue("originaletaxinvoiceno", null);// 普票没有此项
					this.getModel().setValue("blueinvoicetype", null);
					this.getModel().setValue("redreason", null);
				}
			}
		}
	}

	/**
	 * 删除行操作
	 */
	private void goodsItemDel() {
		EntryGrid entry = (EntryGrid) this.getControl("sim_original_bill_item");
		if (entry.getSelectRows().length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的商品行", "InvoiceOriginalFormPlugin_5", "imc-sim-formplugin"));
			return;
		}

		// Rows can only be deleted while confirmstate is 0; any other value stops with a tip.
		if (!"0".equals(this.getModel().getValue("confirmstate"))) {
			this.getView().showTipNotification(ResManager.loadKDString("该商品已拆分或确认，请回退单据或移步至已确认单据修改相关商品信息。", "InvoiceOriginalFormPlugin_6", "imc-sim-formplugin"));
			return;
		}

		int[] rows = entry.getSelectRows();

		DynamicObjectCollection items = this.getModel().getEntryEntity("sim_original_bill_item");
		Set<Integer> rowsSet = new HashSet<>(items.size());
		boolean isDeleteLastRow;
		// A discount row (rowtype 1) pulls in the row above unless that one is also a discount
		// row; any other row pulls in a following discount row. Selecting row 2 and its discount
		// row 3 still deletes each only once, because indices go into a set.
		for (int rowNum : rows) {
			DynamicObject item = items.get(rowNum);
			String rowType = item.getString("rowtype");
			rowsSet.add(rowNum);
			// 折扣行连同被折扣行一起删除，被折扣行连同其折扣行一起删除
			if ("1".equals(rowType)) {
				// For a discount row at index 0 the lookup uses index -1; an exception or null row
				// type there means no extra row is added.
				try {
					Object lastRowType = this.getModel().getValue("rowtype", rowNum - 1);
					if (null == lastRowType) {
						isDeleteLastRow = false;
					} else {
						isDeleteLastRow = !"1".equals(lastRowType);
					}
				} catch (Exception e) {
					isDeleteLastRow = false;
				}
				if (isDeleteLastRow) {
					rowsSet.add(rowNum - 1);
				}
			} else {
				if (rowNum + 1 < items.size()) {
					DynamicObject itemNext = items.get(rowNum + 1);
					String nextRowType = itemNext.getString("rowtype");
					if ("1".equals(nextRowType)) {
						rowsSet.add(rowNum + 1);
					}
				}
			}
		}
		Integer[] rowsInteger = rowsSet.toArray(new Integer[0]);
		int[] rowsNew = new int[rowsSet.size()];
		for (int i = 0; i < rowsInteger.length; i++) {
			rowsNew[i] = rowsInteger[i];
		}
		this.getModel().deleteEntryRows("sim_original_bill_item", rowsNew);
		// Header totals are recomputed at once here, unlike the delrow toolbar item, which defers
		// the recompute to clientCallBack.
		OriginalBillPluginControl.countHeadAmount(this.getModel());

		this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "InvoiceOriginalFormPlugin_7", "imc-sim-formplugin"), Integer.valueOf(2500));
	}

	/**
	 * 変更为编辑状态
	 */
    private void formEdit() {
        this.getView().setStatus(OperationStatus.EDIT);
        this.getView().setVisible(Boolean.TRUE, "save");
        this.getView().setEnable(Boolean.TRUE, "attachmentpanelap");
        DynamicObjectCollection itemList = this.getModel().getEntryEntity("sim_original_bill_item");
        // arEdit decides whether receivable bills lock amount, taxamount and num on every row and,
        // further down, hsbz.
        boolean arEdit = BotpHelper.isArEdit(this.getModel().getValue("systemsource"), this.getView().getFormShowParameter().getStatus());

        for (int i = 0; i < itemList.size(); i++) {
            // 若Ar可编单据，则屏蔽行项金额及数量的编辑功能
            if (arEdit) {
                this.getView().setEnable(Boolean.FALSE, i, "amount");
                this.getView().setEnable(Boolean.FALSE, i, "taxamount");
                this.getView().setEnable(Boolean.FALSE, i, "num");
            }

        }
        // taxadjust is disabled when confirmstate is not 0, when the source is in
        // disableTaxAdjust, or for source 2 from KINGDEE_FI; an incomplete bill enables it again.
        String billSource = (String) this.getModel().getValue("billsource");
        // 以下情况不允许差额调整
        if (!"0".equals(this.getModel().getValue("confirmstate")) ||
                disableTaxAdjust.contains(billSource) ||
                ("2".equals(billSource) && StringUtils.equalsIgnoreCase("KINGDEE_FI", (String) this.getModel().getValue("systemsource")))) {
            this.getView().setEnable(Boolean.FALSE, "taxadjust");
        }
		Object complete = this.getModel().getValue("billcomplete");
		if (BotpHelper.isNotComplete(complete)) {
			this.getView().setEnable(Boolean.TRUE, "taxadjust");
		}

        // Row tools hide for sources 3, 2 and 5 unless the bill is incomplete, and source 3 shows
        // itemdel again afterwards.
        ImmutableSet<String> billSourceSet = ImmutableSet.of("3", "2", "5");
        if(billSourceSet.contains(billSource) && !BotpHelper.isNotComplete(complete)){
            showEditItem(Boolean.FALSE);
        }else{
            showEditItem(Boolean.TRUE);
        }
        if("3".equals(billSource)){
            this.getView().setVisible(Boolean.TRUE, "itemdel");
       }
        //除了明细,将其他字段锁死
        ViewUtil.setAllViewDisable(this.getView(), true, "sim_original_bill");
        if(OriginalBillPluginBaseControl.isCETaxStyle(this.getView())){
            this.getView().setEnable(Boolean.FALSE, "taxadjust");
        }

        // taxationstyle is editable only on blue bills with billproperties 1, while billproperties
        // itself is always locked here.
        this.getView().setEnable(Objects.equals("1", this.getModel().getValue("billproperties")), "taxationstyle");
        this.getView().setEnable(Boolean.FALSE, "billproperties");
        // 若来自 AR 则锁定含税标志
        if (arEdit) {
			this.getView().setEnable(false,"hsbz");
        }

        // 缓存未修改时的金额
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Only sources 2 and 5 can get the marker, since the first test excludes 3, and only when
        // the bill is not from finance and not a copy.
        if (billSourceSet.contains(dataEntity.getString("billsource"))) {
            // 不是手工创建, 且不是财务来的开票申请单, 且不是复制新增的
            if (!"3".equals(dataEntity.getString("billsource")) && !CallbackHelperUtil.isSystemSourceFi(dataEntity.getString("systemsource")) && StringUtils.isEmpty(getPageCache().get(FROM_COPY))) {
                // 设置需要在保存开申请单时校验金额
                CacheHelper.put(dataEntity.getString("billno") + "needCheckTotalAmount", "1", 3600);
            }
            // Invoice amount, total amount and tax are cached under bill number plus field name
            // with timeout 3600; the close toolbar item clears the cached edit amounts when the
            // marker is present.
            CacheHelper.put(dataEntity.getString("billno") + "invoiceamount", dataEntity.getString("invoiceamount"), 3600);
            CacheHelper.put(dataEntity.getString("billno") + "totalamount", dataEntity.getString("totalamount"), 3600);
			CacheHelper.put(dataEntity.getString("billno") + "totaltax", dataEntity.getString("totaltax"), 3600);
        }
    }

	/**
	 * 确认框返回处理
	 */
    @Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		// isNotExsit comes from the confirm opened in isSpecialInvoice; Yes reloads the bill and
		// continues issuing as a red bill with type -1.
		if (event.getCallBackId().equals("isNotExsit")) {
			if (event.getResult() == MessageBoxResult.Yes) {
				ArrayList<Object> objects = Lists.newArrayListWithCapacity(1);
				objects.add(getModel().getDataEntity().getPkValue());
				DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(objects.toArray(),
						EntityMetadataCache.getDataEntityType("sim_original_bill"));
				HashSet<Object> typeSet = Sets.newHashSet();
				typeSet.add("-1");
				BillHelper.checkIssuePushSpecialCodeRemark(this, dynamicObjects, typeSet);
			}
		}

		else if ("negativeBillDiffIssuePush".equals(event.getCallBackId())) {
			// The custom value carries issue parameters as JSON, passed to issuePush together with
			// this bill's id.
			if (event.getResult() == MessageBoxResult.Yes) {
				ArrayList<Object> objects = Lists.newArrayListWithCapacity(1);
				objects.add(getModel().getDataEntity().getPkValue());
				OriginalBillPluginIssueControl.issuePush(this, objects.toArray(), JSON.parseObject(event.getCustomVaule()));
			}
		} else if ("negativeBillDiffPreview".equals(event.getCallBackId())) {
			// pks from the custom value is wrapped in a one-element array before the processing
			// dialog opens.
			if (event.getResult() == MessageBoxResult.Yes) {
				String customValue = event.getCustomVaule();
				JSONObject jsonObject = JSON.parseObject(customValue);
				jsonObject.put("pks", new Object[]{jsonObject.get("pks")});
				ViewUtil.openDialog(this, jsonObject, "sim_bill_process", "sim_bill_process");
			}

		} else {
			String callBackId = event.getCallBackId();
			// Cancelling a ZSFS_ confirm restores the taxation style saved in oldZSFS, which fires
			// propertyChanged for taxationstyle again, and stops; other results and ids go to the
			// shared callback helper.
			if (callBackId.startsWith("ZSFS_") && (event.getResult() == MessageBoxResult.Cancel)) {
				this.getModel().setValue("taxationstyle", this.getPageCache().get("oldZSFS"));
				this.getPageCache().remove("oldZSFS");
				return;
			}
			SimCallBackHelper.callBack(this, event);
		}
	}

	/**
	 * 关闭窗口回调处理
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        switch (actionId) {
            // The same key serves both pickers; isAllEleInvoice decides whether the rows are
            // confirmation bills or information tables.
            case "infocode":
                // 如果发票类型为数电
                if (this.isAllEleInvoice()) {
                    // 选择红字信息确认单
                    setRedConfirmBill(returnData);
                } else {
                    // 选择红字信息表
                    this.setInfoCode(returnData);
                }
                break;
            case "blueinvoicecode":
                setBlueInvoiceInfo(returnData);
                break;
            case "sim_bill_split_call":
                // Any non-null return from the split dialog counts as success and triggers a
                // refresh.
                if (returnData != null) {
                    this.getView().invokeOperation("refresh");
                    this.getView().showSuccessNotification(ResManager.loadKDString("拆分成功", "InvoiceOriginalFormPlugin_8", "imc-sim-formplugin"));
                }
                break;
            case "close_call_back_seller_bank_addr":
                // 回调接受“销方银行信息表”返回的 销方单位地址电话、销方开户行及账号
                CreateInvoiceViewCloseCallBackControl.handleChooseSaleAddress(event, this.getView());
                break;
            case "close_call_back_buyer_bank_addr":
                // 回调接收“购方抬头信息列表”返回的 购买方地址、电话、开户行及账号、邮箱
                Map<String,Object> customParams = (Map)event.getReturnData();
                if(customParams!=null) {
                    this.getModel().setValue("buyeraddr",customParams.get("buyeraddr"));
                    this.getModel().setValue("buyerbank",customParams.get("buyerbank"));
					// 当前申请界面的邮箱、电话都为空时才带出
					String email = (String) this.getModel().getValue("buyeremail");
					String redEmail = (String) this.getModel().getValue("buyerredemail");
					String phone = (String) this.getModel().getValue("buyerphone");
					if (StringUtils.isEmpty(email) && StringUtils.isEmpty(phone) && StringUtils.isEmpty(redEmail)) {
						this.getModel().setValue("buyeremail",customParams.get("buyeremail"));
						this.getModel().setValue("buyerphone",customParams.get("buyerphone"));
						this.getModel().setValue("buyerredemail",customParams.get("buyerredemail"));
					}
				}
                break;
            case "close_call_back_buyer_name":
                // 根据交替抬头更新购买方名称、纳税人识别号、购方地址电话、购方开户行及账号
                this.setBuyerTitleData(returnData);
                break;
            // 明细导入之后回调
            case "importitems":
                // The import runs between beginInit and endInit with the not_property_change flag
                // set, so propertyChanged returns early for every write; the affected fields are
                // refreshed explicitly afterwards and the flag is removed in finally.
                try {
                    if(null != returnData){
                        StopWatch stopWatch = new StopWatch();
                        stopWatch.start();
                        getPageCache().put("not_property_change"+getView().getPageId(), "id");
                        getModel().beginInit();
                        try {
                            this.createItems(returnData);
                        } finally {
                            getModel().endInit();
                        }
                        getView().updateView("sim_original_bill_item");
						getView().updateView("hsbz");
                        getView().updateView("totaltax");
                        getView().updateView("totalamount");
                        getView().updateView("invoiceamount");
                        getView().updateView("oldtotalamount");
                        getView().updateView("surplusamount");
                        getView().updateView("surplustax");
                        getView().updateView("billproperties");

                        stopWatch.stop();
                        this.getView().showSuccessNotification(ResManager.loadKDString("导入成功", "InvoiceOriginalFormPlugin_9", "imc-sim-formplugin"));
                    }
                } catch (Exception e) {
                    LOGGER.error("OriginalBillItemsImportFail:" + e.getMessage(), e);
                    this.getView().showErrorNotification(
                            String.format(ResManager.loadKDString("导入失败%s", "InvoiceOriginalFormPlugin_40", "imc-sim-formplugin"),
								e.getMessage()));
                } finally {
                    getPageCache().remove("not_property_change"+getView().getPageId());
                }
                break;
            case "startplace":
            case "endplace":
            	// An empty selection returns before the shared callback helper runs; otherwise the
            	// division name goes into the field named by the action id on the first selected
            	// freight row.
            	ListSelectedRowCollection list=(ListSelectedRowCollection)returnData;
            	if (CollectionUtils.isEmpty(list))
            		return;
            	DynamicObject admindivision = BusinessDataServiceHelper.loadSingleFromCache(list.get(0).getPrimaryKeyValue(), "bdm_admindivision");
				EntryGrid grid=(EntryGrid)this.getControl("freights");
				this.getModel().setValue(actionId,admindivision.getString("name"),grid.getSelectRows()[0]);
            	break;
			case "travelerstartplace":
			case "travelerendplace":
				ListSelectedRowCollection travelerList=(ListSelectedRowCollection)returnData;
            	if (CollectionUtils.isEmpty(travelerList))
            		return;
				DynamicObject travelerDivision = BusinessDataServiceHelper.loadSingleFromCache(travelerList.get(0).getPrimaryKeyValue(), "bdm_admindivision");
				EntryGrid entryGrid=(EntryGrid)this.getControl("travelers");
				this.getModel().setValue(actionId,travelerDivision.getString("name"),entryGrid.getSelectRows()[0]);
				break;
			case "saleprincename":
				// 销方地点（带行号）
				ListSelectedRowCollection saleprincelist=(ListSelectedRowCollection)returnData;
				if (CollectionUtils.isEmpty(saleprincelist))
					return;

				// The chosen division name is split into province and city, both written to the
				// first selected estate row.
				DynamicObject salelistdiv = BusinessDataServiceHelper.loadSingleFromCache(saleprincelist.get(0).getPrimaryKeyValue(), "bdm_admindivision");
				EntryGrid saleentryGrid=(EntryGrid)this.getControl("estatesales");
				// 原地点名称
				String address = salelistdiv.getString("name");
				java.util.Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(address);
				String provinceName = adrressMap.get("province");
				String cityName = adrressMap.get("city");

				this.getModel().setValue("saleprincename",provinceName,saleentryGrid.getSelectRows()[0]);
				this.getModel().setValue("salecityname",cityName,saleentryGrid.getSelectRows()[0]);
				break;
			default:break;
        }
		// Every action, including those handled above, is also passed to the shared callback
		// helper, except the early returns for empty division selections.
		SimCallBackHelper.callBack(this, event);
    }

    /**
     * 选择红字信息确认单
     *
     * @param returnData 列表
     */
    private void setRedConfirmBill(Object returnData) {
        if (null == returnData) {
            return;
        }
        ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
        // An empty selection clears infocode; a null result leaves the bill untouched.
        if (list.size() == 0) {
            this.getModel().setValue("infocode", "");
            return;
        }

        QFilter redInfoFilter = new QFilter("id", QCP.in, list.getPrimaryKeyValues());
        String fields = PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true);
        DynamicObject[] redConfirmBillArray = BusinessDataServiceHelper.load("sim_red_confirm_bill", fields,
                redInfoFilter.toArray());
        if (null == redConfirmBillArray || redConfirmBillArray.length == 0) {
            return;
        }
        ArrayList<DynamicObject> redConfirms = new ArrayList<DynamicObject>(Arrays.asList(redConfirmBillArray));

        // 确认单编号
        String redConfirmNo = redConfirms.stream().map(o -> o.getString("number")).collect(Collectors.joining(","));
        RedConfirmHelper.checkInvoiceExistConfirmBillNo(redConfirmNo);
        // 发票类型
        DynamicObject redConfirm = redConfirms.get(0);
        String invoiceType = redConfirm.getString("invoicetype");
        // When the type changes, its handler can reset red reference fields, so infocode and the
        // original invoice fields are written only after it.
        this.getModel().setValue("invoicetype", invoiceType);
        // 购方
        if (StringUtils.isBlank(this.getModel().getValue("buyername"))) {
            Object buyerName = redConfirm.get("buyername");
            this.updateBuyerName(buyerName);
            this.getModel().setValue("buyername", buyerName);
        }
        if (StringUtils.isBlank(this.getModel().getValue("buyertaxno"))) {
            this.getModel().setValue("buyertaxno", redConfirm.getString("buyertaxno"));
        }
        // 红字确认单单号
        this.getModel().setValue("infocode", redConfirmNo);
        // 原发票号码
        Object originalInvoiceNo = redConfirm.get("originalinvoiceno");
        Object originalInvoiceType = redConfirm.get("originalinvoicetype");
        Object originalIssueTime = redConfirm.get("originalissuetime");
        Object oriInvoiceCode = redConfirm.get("originalinvoicecode");
        Object redReason = redConfirm.get("redreason");
        Object oriEtaxNo = redConfirm.get("originalEtaxInvoiceNo");
        Object applyCant = redConfirm.get("applicant");
        // 红字确认单原因转化为负数发票中的原因格式
        String billRedReason = RedConfirmHelper.matchBillRedReason(redReason);

        // 购买方地址、开户行及账号为空时从原蓝票带出
		if (StringUtils.isBlank(this.getModel().getValue("buyeraddr")) || StringUtils.isBlank(this.getModel().getValue("buyerbank"))) {
			// The original blue invoice is found by code and number, and its address and bank each
			// fill only a field that is still blank.
			QFilter invFilter = InvoiceUtils.getInvoiceFilter(oriInvoiceCode, originalInvoiceNo);
            DynamicObject[] blueInv = BusinessDataServiceHelper.load("sim_vatinvoice", "buyeraddr,buyerbank", invFilter.toArray());
            if (blueInv.length > 0) {
                if (StringUtils.isBlank(this.getModel().getValue("buyeraddr"))) {
                    this.getModel().setValue("buyeraddr", blueInv[0].getString("buyeraddr"));
                }
                if (StringUtils.isBlank(this.getModel().getValue("buyerbank"))) {
                    this.getModel().setValue("buyerbank", blueInv[0].getString("buyerbank"));
                }
            }
        }

        this.getModel().setValue("originalissuetime", originalIssueTime);
        this.getModel().setValue("blueinvoiceno", originalInvoiceNo);
        this.getModel().setValue("blueinvoicetype", originalInvoiceType);
        this.getModel().setValue("redreason", billRedReason);
        this.getModel().setValue("applicant", applyCant);
        // 申请方为"2"时按销方处理
        this.getModel().setValue("salerorbuyer", "2".equals(applyCant) ? "0" : applyCant);

		// 数电影像版从确认单带出原蓝字发票代码
		if (AllEleAuthHelper.isElePaper(this.getModel().getValue("iselepaper"))) {
			// 原蓝字发票代码
			this.getModel().setValue("blueinvoicecode", oriInvoiceCode);
		}
		//原电子发票风控码
		this.getModel().setValue("originaletaxinvoiceno", oriEtaxNo);
		// 设置商品明细
		DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
		DynamicObjectCollection entry = this.getModel().getEntryEntity("sim_original_bill_item");
		OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();

		Object hsbz = redConfirm.get("hsbz");		
		// 只有操作状态是新增时, 并且商品行数量为0时，才从确认单复制明细
		Set<String> skipKey = new HashSet<>();
		Collections.addAll(skipKey, "id", "seq");
		// Items are copied only for a new bill with no rows; fillCopyInfo makes propertyChanged
		// return early during the copy, and totals are recomputed once at the end.
		if (OperationStatus.ADDNEW.equals(operationStatus) && entry.size() == 0) {
			OriginalBillPluginCopyRedInfoControl.deleteRow(this);
			// 表头含税标准 取确认单
			this.getModel().setValue("hsbz",hsbz);
			try {
				getPageCache().put("fillCopyInfo", "id");
				// Properties are copied by name only when the bill item type has the same name,
				// skipping id and seq; rowtype 0 on the confirmation bill becomes 2 here.
				DataEntityPropertyCollection collect = this.getModel().getEntryEntity("sim_original_bill_item").getDynamicObjectType().getProperties();
				for (DynamicObject item : items) {
					int index = this.getModel().createNewEntryRow("sim_original_bill_item");
					Iterator<IDataEntityProperty> it = item.getDataEntityType().getProperties().iterator();
					while (it.hasNext()) {
						IDataEntityProperty property = it.next();
						String name = property.getName();
						Object value = item.get(name);

						if (skipKey.contains(name)) {
							continue;
						}
						// 确认单的行性质与原始销项发票的不一致
						if (name.equals("rowtype")) {
							value = "0".equals(value) ? "2" : value;
						}
						if (!collect.containsKey(name)) {
							continue;
						}
						this.getModel().setValue(name, value, index);
					}

					// 原蓝票相关信息
					this.getModel().setValue("originalseq", item.get("originseq"), index);
					this.getModel().setValue("policycontants", item.get("zzstsgl"), index);
					this.getModel().setValue("policylogo", item.get("taxpremark"), index);
					// Original-invoice columns are seeded from the values just copied: remaining
					// num and tax, original specification, num, unit and unit price.
					this.getModel().setValue("remainvalidnum", this.getFiledValue("num", index), index);
					this.getModel().setValue("remainvalidtax", this.getFiledValue("tax", index), index);
					this.getModel().setValue("orispecification", this.getFiledValue("specification", index), index);
					this.getModel().setValue("orinum", this.getFiledValue("num", index), index);
					this.getModel().setValue("oriunit", this.getFiledValue("unit", index), index);
					this.getModel().setValue("oriunitprice", this.getFiledValue("unitprice", index), index);
					// 默认税收分类编码和税率
					DynamicObject goodsCode = TaxClassCodeCheckHelper
							.geTaxCode(String.valueOf(this.getFiledValue("goodscode", index)));
					this.getModel().setValue("taxratecodeid", goodsCode, index);
					if (null != goodsCode) {
						this.getModel().setValue("goodssimplename", goodsCode.getString("simplename"), index);
					}

					// The remaining amount follows the confirmation bill's hsbz, the same rule
					// fromCopy uses.
					if ("0".equals(hsbz)) {
						this.getModel().setValue("remainvalidamount", this.getFiledValue("amount", index), index);
					} else {
						this.getModel().setValue("remainvalidamount", this.getFiledValue("taxamount", index), index);
					}

				}
				OriginalBillPluginControl.countHeadAmount(this.getModel());
			} finally {
				getPageCache().remove("fillCopyInfo");
			}
		}
	}

    private Object getFiledValue(String name, int index) {
        return this.getModel().getValue(name, index);
    }

    /**
	 * 导入商品
	 *
	 * @param returnData
	 */
    private void createItems(Object returnData) {
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> list = (List<Map<String, Object>>) returnData;
		// The first row decides both hsbz and the mode: an itempk there sends the whole list to
		// updateRow instead of rebuilding the items.
		Map<String, Object> rowMapFirst = list.get(0);
		String hsbz = (String)rowMapFirst.get("hsbz");
		if (StringUtils.isNotBlank(hsbz)){
			this.getModel().setValue("hsbz",hsbz);
		}

		// 带行主键时仅更新规格型号、单位和备注
		if (StringUtils.isNotBlank(rowMapFirst.get("itempk"))) {
			updateRow(list);
			return;
		}

		// A fresh import replaces every existing item.
		this.getModel().deleteEntryData("sim_original_bill_item");

		// flag, row and itempk are bookkeeping keys, not item fields, so they are never written to
		// a row.
		Set<Object> otherKey = new HashSet<Object>(8);
		otherKey.add("flag");
		// 行号
		otherKey.add("row");
		// 主键
		otherKey.add("itempk");

		BigDecimal totalAmount = BigDecimal.ZERO;
		BigDecimal totalTax = BigDecimal.ZERO;
		BigDecimal invoiceAmount = BigDecimal.ZERO;
		try{
			StopWatch stopWatch = new StopWatch();
			stopWatch.start();
			// Rows are created in one batch and then filled by index in list order.
			getModel().batchCreateNewEntryRow("sim_original_bill_item", list.size());
			int rowIndex = 0;
			for (Map<String, Object> stringObjectMap : list) {
			    Set<Map.Entry<String,Object>> entries = stringObjectMap.entrySet();
				for (Map.Entry<String,Object> entry : entries) {
					if (otherKey.contains(entry.getKey())){
						continue;
					}
					String key = entry.getKey();
					Object value = entry.getValue();
					getModel().setValue(key,value,rowIndex);
					// Totals are summed from the imported values: tax into totaltax, taxamount
					// into totalamount and amount into invoiceamount; rows with taxamount 113 and
					// -20 give 93. A value that is not numeric throws and becomes the generic
					// import error.
					if ("tax".equals(key)){
						totalTax = totalTax.add(new BigDecimal(String.valueOf(value)));
					}else if ("taxamount".equals(key)){
						totalAmount = totalAmount.add(new BigDecimal(String.valueOf(value)));
					}else if ("amount".equals(key)){
						invoiceAmount = invoiceAmount.add(new BigDecimal(String.valueOf(value)));
					}
				}
				rowIndex++;
			}
			stopWatch.stop();
			// Remaining amounts start at the full totals, and oldtotalamount records the imported
			// total.
			this.getModel().setValue("totaltax", totalTax);
			this.getModel().setValue("totalamount", totalAmount);
			this.getModel().setValue("invoiceamount", invoiceAmount);
			this.getModel().setValue("oldtotalamount", totalAmount);
			this.getModel().setValue("surplusamount", invoiceAmount);
			this.getModel().setValue("surplustax", totalTax);

			String billProperties;
			// A negative total makes the bill red (-1), zero or more makes it blue (1); on the
			// closedCallBack import path the suppression flag keeps changeRedOrBlue from running
			// for this change.
			if (BigDecimal.ZERO.compareTo(totalAmount) > 0) {
				// 价税合计为负数时为红字单据
				billProperties = "-1";
			} else {
				billProperties = "1";
			}
			this.getModel().setValue("billproperties", billProperties);

		}catch (Exception e){
			LOGGER.error("itemImportError:"+e.getMessage(),e);
			throw new KDBizException(ResManager.loadKDString("明细导入异常", "InvoiceOriginalFormPlugin_11", "imc-sim-formplugin"));
		}
    }

	/**
	 * 更新导入的行
	 *
	 * @param list Map列表
	 */
	private void updateRow(List<Map<String, Object>> list) {
		// Imported rows are matched to bill rows by position, so list row i updates bill row i;
		// discount rows (rowtype 1) keep their specification, unit and remark.
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> row = list.get(i);
			// 折扣行不修改
			if (!"1".equals(this.getModel().getValue("rowtype", i))) {
				this.getModel().setValue("specification", row.get("specification"), i);
				this.getModel().setValue("unit", row.get("unit"), i);
				this.getModel().setValue("remark", row.get("remark"), i);
			}
		}
	}

	/**
	 * 选择交替抬头
	 *
	 * @param returnData 列表
	 */
	private void setBuyerTitleData(Object returnData) {
		if (null == returnData) {
			return;
		}
		ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
		if (list.size() == 0) {
			return;
		}

		// Only the first selected title is used, loaded with all of its properties.
		Object buyerTitlePk = list.get(0).getPrimaryKeyValue();
		String filed = PropertieUtil.getAllPropertiesSplitByComma("bdm_invice_title_strate", true);
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(buyerTitlePk,
				"bdm_invice_title_strate", filed);

		// 购方
		String epName = dynamicObject.getString("name");
		this.getModel().setValue("buyername", epName);
		this.updateBuyerName(epName);

		// 购方性质
		String buyer_property_invTitle = dynamicObject.getString("buyertype");
		// The title's buyer type maps to buyerproperty: company 0, person 1, non-company person 2,
		// and anything else blank.
		String buyerProperty = "";
		if (InvoiceBuyerTypeEnum.company.getTypeCode().equals(buyer_property_invTitle)) {
			buyerProperty = "0";
		} else if (InvoiceBuyerTypeEnum.person.getTypeCode().equals(buyer_property_invTitle)) {
			buyerProperty = "1";
		} else if (InvoiceBuyerTypeEnum.NO_COMPANY_PERSON.getTypeCode().equals(buyer_property_invTitle)) {
			buyerProperty = "2";
		}
		this.getModel().setValue("buyerproperty", buyerProperty);

		// 纳税人识别号
		String taxNo = buyerProperty.equals("0") ? dynamicObject.getString("taxno") : dynamicObject.getString("idcode");
		this.getModel().setValue("buyertaxno", taxNo);

		// The customer link is re-derived from the title only outside receivable sources.
		if (!BotpHelper.isFromAr(this.getModel().getValue("systemsource"))) {
			// 客户ID
			setCustomer(dynamicObject);
		}

		// 其他信息
		initMobileAndEmail(dynamicObject);
	}

	/**
	 * The customer is cleared first and set only when the title links exactly one customer; zero
	 * or several links leave it empty.
	 */
	private void setCustomer(DynamicObject buyer) {
		this.getModel().setValue("customnameid", null);
		if (buyer != null) {
			// 客户
			DynamicObjectCollection items = buyer.getDynamicObjectCollection("cust");
			if (items.size() != 1){
				return;
			}
			Object custom = items.get(0).get("custom");
			this.getModel().setValue("customnameid", custom);
		}
	}

	/**
	 * 匹配购方地址、电话、银行、纳税人识别号、电子邮箱(通用)
	 *
	 * @param dynamicObject
	 */
	private void initMobileAndEmail(DynamicObject dynamicObject) {
		// All contact fields are blanked before matching, so a title without items leaves them
		// empty; the matcher receives the data entity itself, and the fields are refreshed in the
		// view afterwards.
		IDataModel model = this.getModel();
		model.setValue("buyeraddr", "");
		model.setValue("buyerbank", "");
		model.setValue("buyerphone", "");
		model.setValue("buyeremail", "");
		// 红字专用邮箱
		model.setValue("buyerredemail", "");

		DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("items");
		if (items.isEmpty()){
			return;
		}

		new BillMatchHelper().matchBuyerAddrAndBank(model.getDataEntity(), items);


		IFormView view = this.getView();
		// 购方电话
		view.updateView("buyerphone");
		view.updateView("buyeremail");
		// 开票地址
		view.updateView("buyeraddr");
		view.updateView("buyerbank");
		view.updateView("buyerredemail");
	}

	/**
	 * 购方名称设置到控件上的值
	 *
	 */
	private void updateBuyerName(Object epname) {
		// Pushes the name to the custom control with event key updateTitle, whereas
		// initCustomControl uses enable_title.
		Map<String, Object> showDataMap = new HashMap<String, Object>(4);
		showDataMap.put("buyername", epname);
		showDataMap.put("inputStyle","border: none; border-bottom: 1px solid #999;padding-bottom: 15px; font-size: 16px");
		showDataMap.put("eventkey", "updateTitle");
		ViewUtil.bindDataToHtml(this, showDataMap, CUSTOM_CONTROL_KEY);
	}

	/**
	 * 设置红字信息表
	 *
	 * @param returnData 列表
	 */
	private void setInfoCode(Object returnData) {
		if (null == returnData) {
			return;
		}
		ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
		if (list.size() == 0) {
			this.getModel().setValue("infocode", "");
			return;
		}
		if (list.size() > 10) {
			this.getView().showTipNotification(ResManager.loadKDString("所选'红字信息表编号'数量最多不能超过10条，请重新选择", "InvoiceOriginalFormPlugin_12", "imc-sim-formplugin"));
		}

		QFilter redInfoFilter = new QFilter("id", QCP.in, list.getPrimaryKeyValues());
		String fields = PropertieUtil.getAllPropertiesSplitByComma("sim_red_info", true);
		DynamicObject[] redInfoArray = BusinessDataServiceHelper.load("sim_red_info", fields, redInfoFilter.toArray());

		// 蓝票信息
		if (list.size() == 1) {
			if (redInfoArray == null) {
				return;
			}
			this.getModel().setValue("blueinvoicecode", redInfoArray[0].get("originalinvoicecode"));
			this.getModel().setValue("blueinvoiceno", redInfoArray[0].get("originalinvoiceno"));
			this.getModel().setValue("originalissuetime", redInfoArray[0].get("originalissuetime"));
		}
		if (null == redInfoArray || redInfoArray.length == 0) {
			return;
		}

		ArrayList<DynamicObject> redInfoObjs = new ArrayList<DynamicObject>(Arrays.asList(redInfoArray));
		// 红字信息表编号可能有多个
		String infoCodes = redInfoObjs.stream().map(o -> o.getString("infocode")).collect(Collectors.joining(","));
		// Copied bills (billsource 6) skip the non-empty check, while other bills have the codes
		// checked against the data entity first.
		boolean addNew = "6".equals(this.getModel().getValue("billsource"));
		if (!addNew) {
			RedInfoHelper.checkRedInfoNotNull(infoCodes, this.getView().getModel().getDataEntity());
		}
		// 从 红字信息表携带的行
		this.getPageCache().put("callBackRedInfo", "0");
		this.getModel().setValue("infocode", infoCodes);
		// 如果购方名称为空，则取红字信息表的值
		if (StringUtils.isBlank(this.getModel().getValue("buyername"))) {
			Object buyerName = redInfoObjs.get(0).get("buyername");
			this.updateBuyerName(buyerName);
			this.getModel().setValue("buyername", buyerName);
		}

		// 如果购方税号为空，则取红字信息表的值
		if (StringUtils.isBlank(this.getModel().getValue("buyertaxno"))) {
			this.getModel().setValue("buyertaxno", redInfoObjs.get(0).getString("buyertaxno"));
		}
		// 红字信息表购方地址不为空时带出
		String buyerAddr = redInfoObjs.get(0).getString("buyeraddr");
		if (StringUtils.isNotBlank(buyerAddr)) {
			this.getModel().setValue("buyeraddr", redInfoObjs.get(0).getString("buyeraddr"));
		}
		// 红字信息表购方开户行及账号不为空时带出
		String buyerBank = redInfoObjs.get(0).getString("buyerbank");
		if (StringUtils.isNotBlank(buyerBank)) {
			this.getModel().setValue("buyerbank", redInfoObjs.get(0).getString("buyerbank"));
		}
	}

	/**
	 * 选择蓝票信息
	 *
	 * @param returnData 列表
	 */
	private void setBlueInvoiceInfo(Object returnData) {
		if (null == returnData) {
			return;
		}
		ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
		if (list.size() == 0) {
			return;
		}

		Object objId = list.get(0).getPrimaryKeyValue();
		QFilter filter = new QFilter("id", QCP.equals, objId);
		String fieldsVat = PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true);
		DynamicObject vatObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", fieldsVat, filter.toArray());
		this.getModel().setValue("blueinvoicecode", vatObj.getString("invoicecode"));
		this.getModel().setValue("blueinvoiceno", vatObj.getString("invoiceno"));
		this.getModel().setValue("originalissuetime", vatObj.getString("issuetime"));
		this.getModel().setValue("blueinvoicetype", vatObj.getString("invoicetype"));
		// The red reason defaults to invoice error and the requester side to 0.
		this.getModel().setValue("redreason", RedReasonEnum.INVOICE_ERR.getTypeCode());
		this.getModel().setValue("salerorbuyer", "0");// 销方申请

        this.getView().setEnable(Boolean.FALSE, "originalissuetime");
        this.getView().setEnable(Boolean.FALSE, "blueinvoicetype");

        // 购方信息为空时从蓝票带出
        String buyerName = vatObj.getString("buyername");
        // The custom control always shows the blue invoice's buyer name, even when the bill keeps
        // its own name.
        this.updateBuyerName(buyerName);
        if (StringUtils.isEmpty(this.getModel().getValue("buyername").toString())) {
            this.getModel().setValue("buyername", buyerName);
        }
        if (StringUtils.isEmpty(this.getModel().getValue("buyertaxno").toString())) {
            this.getModel().setValue("buyertaxno", vatObj.getString("buyertaxno"));
        }
        if (StringUtils.isEmpty(this.getModel().getValue("buyeraddr").toString())) {
            this.getModel().setValue("buyeraddr", vatObj.getString("buyeraddr"));
        }
        if (StringUtils.isEmpty(this.getModel().getValue("buyerbank").toString())) {
            this.getModel().setValue("buyerbank", vatObj.getString("buyerbank"));
        }
        //收购蓝票回填对方
        if("02".equals(vatObj.getString("specialtype"))){
	        this.getModel().setValue("buyertaxno", vatObj.get("salertaxno"));
	        this.getModel().setValue("buyername", vatObj.get("salername"));
	        this.getModel().setValue("buyeraddr", vatObj.get("saleraddr"));
	        this.getModel().setValue("buyerbank", vatObj.get("salerbank"));
	        this.getModel().setValue("specialtype", vatObj.get("specialtype"));
	        this.getModel().setValue("cardtype", vatObj.get("cardtype"));
	        this.getModel().setValue("salertaxno", vatObj.get("buyertaxno"));
	        this.getModel().setValue("salername", vatObj.get("buyername"));
	        this.getModel().setValue("saleraddr", vatObj.get("buyeraddr"));
	        this.getModel().setValue("salerbank", vatObj.get("buyerbank"));
	        this.getModel().setValue("nation", vatObj.get("nation"));
        }
		// 复制新增的单据且非红字信息表带出时，复制蓝票明细
		boolean addNew = "6".equals(this.getView().getModel().getValue("billsource"));
		if (addNew && !OriginalBillPluginCopyRedInfoControl.isFromRedInfo(this)) {
			OriginalBillPluginCopyRedInfoControl.disableControl(this, vatObj);
			OriginalBillPluginCopyRedInfoControl.copyVatInvoiceDetail(this, new DynamicObject[] { vatObj });
			this.getPageCache().put("itemType", "fromInvoice");
		}

		// 有原蓝票代码时才显示
		this.getView().setVisible(StringUtils.isNotEmpty(this.getModel().getValue("blueinvoicecode").toString()), "blueinvoicecode");
	}

	/**
	 * 字段值变化事件
	 */
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Every change sets BILL_EDIT before any early return; openInvoice refuses to issue while
        // it is set on a no-approval-required bill, and the save item clears it.
        getPageCache().put(BILL_EDIT, "1");
        // Three page flags stop further handling: fillCopyInfo while confirmation rows are copied,
        // DOES_NOT_CHANGE, and the per-page not_property_change during item import.
        if (StringUtils.isNotBlank(getPageCache().get("fillCopyInfo"))){
            return;
        }
        if (StringUtils.isNotBlank(getPageCache().get("DOES_NOT_CHANGE"))) {
            return ;
        }
        if (StringUtils.isNotBlank(getPageCache().get("not_property_change"+getView().getPageId()))) {
            return ;
        }
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // Only the first entry of the change set is handled, and its row index addresses the entry
        // fields below.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int editIndex = changeData.getRowIndex();
        switch (name) {
            // A type change redoes the red reference layout and the special type, and for types
            // that are neither digital nor image-paper it drops extra info and hides its panel.
            case "invoicetype":
                // 编辑发票类型
                OriginalBillFormEditUtil.editINVOICETYPE(this, newValue, oldValue);
                showRedInfoView(this.getModel().getValue("billproperties"));
                OriginalBillPluginControl.initInvoiceSpecialType(this, String.valueOf(newValue));
                // 非数电 删除附加信息
                boolean isAllEle = InvoiceUtils.isAllEInvoice(newValue) || "1".equals(this.getModel().getValue("iselepaper"));
                if (!isAllEle) {
                    this.getModel().deleteEntryData("extra");
                }
                this.getView().setVisible(isAllEle, "advconap");
                break;
            case "buyerphone":
                // 编辑购方电话
                OriginalBillFormEditUtil.editBUYERPHONE(this, newValue);
                break;
            case "buyeremail":
                // 编辑购方电子邮箱
                OriginalBillFormEditUtil.editBUYEREMAIL(this, newValue);
                break;
            case "buyerbank":
                // 编辑开户行及账号
                OriginalBillFormEditUtil.editBUYERBANK(this, newValue);
                break;
            case "applicant":
                // 编辑申请方
                OriginalBillFormEditUtil.editAPPLICANT(this, newValue);
                break;
            case "infocode":
                // 如果是数电发票或者数电影像版
                if (this.isAllEleInvoice()) {
                    // 编辑选择红字信息确认单
                    OriginalBillFormEditUtil.editRedConfirmBill(this, newValue, oldValue);
                } else {
                    // 编辑选择红字信息表
                    OriginalBillFormEditUtil.editINFOCODE(this, this.getModel().getValue("billno"), newValue, oldValue);
                }
                break;
            case "blueinvoicecode":
                // 编辑蓝票代码
                OriginalBillFormEditUtil.editBLUEINVOICECODE(this, newValue);
                break;
            case "blueinvoiceno":
                // 编辑蓝票号码
                OriginalBillFormEditUtil.editBLUEINVOICECONO(this, newValue);
                break;
            case "buyeraddr":
                // 编辑购方电话地址
                OriginalBillFormEditUtil.editBUYERADDR(this, newValue);
                break;
            case "originalissuetime":
                // 编辑开票时间
                OriginalBillFormEditUtil.editORIGINALISSUETIME(this, newValue);
                break;
            case "deduction":
                // 编辑扣除额
                boolean needChange = OriginalBillPluginZSFSControl.editDeduction(this, this.getView(), (BigDecimal) newValue,
                        (BigDecimal) oldValue);
                if (needChange) {
                    this.getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
                }
                break;
            case "num":
                // A value over the length limit is replaced with a normalised one, which fires
                // this handler again, so the current pass stops.
                if (relateCalculateStop(newValue, "num", editIndex)) {
                    return;
                }
                boolean isFromZanGu = BotpHelper.isFromArZANGU(this.getModel().getValue("systemsource"));
                // botp下推的单据，来源单据是暂估单时不执行该校验
                boolean botpCreateBill = BotpHelper.isBotpCreateBill(this);
                // For complete BOTP bills not from estimate (ZANGU) sources, editArFiNum checks
                // the value against the pushed quantity; when it returns true the normal
                // recalculation is skipped.
                if (botpCreateBill && !BotpHelper.isNotComplete(this.getModel().getValue("billcomplete")) && !isFromZanGu && editArFiNum((BigDecimal) newValue, oldValue, editIndex)) {
					return;
                }

                // 来自暂估单的赠品行, 变更数量时同步修改
                if (isFromZanGu && "GIFT".equals(this.getModel().getValue("discountmode", editIndex))) {
                    Object taxFlag = this.getModel().getValue("hsbz");
                    BigDecimal taxRate = new BigDecimal((String) this.getModel().getValue("taxrate", editIndex));

                    // 手动变更商品数量
                    OriginalBillPluginControl.alterInfoAllDiscountRowByNum(this.getView(), (BigDecimal) newValue, taxRate, taxFlag, editIndex);
                    return;
                }

                // Otherwise the shared number change runs, and the combined amount is refreshed
                // for the row and any discount row after it.
                OriginalBillPluginControl.changeNum(this, this.getView(), newValue, oldValue, editIndex);
				// 计算合并金额
				this.calculateCombineAmount(editIndex);
                break;
            case "unitprice":
                if (relateCalculateStop(newValue, "unitprice", editIndex)) {
                    return;
                }
                OriginalBillPluginControl.changeUnitPrice(this, this.getView(), newValue, oldValue, editIndex);
                break;
            case "taxunitprice":
                if (relateCalculateStop(newValue, "taxunitprice", editIndex)) {
                    return;
                }
                OriginalBillPluginControl.changeTaxUnitPrice(this, this.getView(), newValue, oldValue, editIndex);
                break;
            case "taxrate":
                // After recalculation a blank rate is reported; otherwise num × unitprice × rate,
                // rounded to 2 places, is compared for both rates. With num 2, unitprice 50 and a
                // change from 0.13 to 0.09 the results are 13 and 9, so the longer tip naming both
                // tax values appears.
                OriginalBillPluginControl.changeTaxRate(this, this.getView(), newValue, oldValue, editIndex);
                if (StringUtils.isBlank(newValue)) {
                    this.getView().showTipNotification(ResManager.loadKDString("税率为空", "InvoiceOriginalFormPlugin_13", "imc-sim-formplugin"));
                } else {
                    // 切换税率时提示变更
                    if (StringUtils.isBlank(oldValue)) {
                        return;
                    }
                    BigDecimal oldRate = new BigDecimal(String.valueOf(oldValue));
                    BigDecimal newRate = new BigDecimal(String.valueOf(newValue));
                    // num and unitprice are read from the edited row.
                    BigDecimal num = (BigDecimal) this.getModel().getValue("num", editIndex);
                    BigDecimal unitPrice = (BigDecimal) this.getModel().getValue("unitprice", editIndex);
					String oldPrice = num.multiply(unitPrice).multiply(oldRate).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
					String newPrice = num.multiply(unitPrice).multiply(newRate).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
                    if (oldPrice.equals(newPrice)) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("税率已由 %1$s%% 变更为 %2$s%%",
                                "InvoiceOriginalFormPlugin_44", "imc-sim-formplugin"),
                                oldRate.multiply(new BigDecimal("100")).stripTrailingZeros().toPlainString(),
                                newRate.multiply(new BigDecimal("100")).stripTrailingZeros().toPlainString()));
                    } else {
						this.getView().showTipNotification(String.format(ResManager.loadKDString(
								"税率已由%1$s%% 变更为 %2$s%%\n"
										+ "税额已由%3$s元 变更为%4$s元",
                                "InvoiceOriginalFormPlugin_45", "imc-sim-formplugin"),
                                oldRate.multiply(new BigDecimal("100")).stripTrailingZeros().toPlainString(),
                                newRate.multiply(new BigDecimal("100")).stripTrailingZeros().toPlainString(), oldPrice, newPrice));
                    }
                }
                break;
            case "amount":
            	// Non-BOTP, incomplete or estimate bills change freely; for the rest the first
            	// edit of each row caches the pushed amount and taxamount under the keys amount
            	// plus row and taxamount plus row.
            	boolean isFromZanGu2 = BotpHelper.isFromArZANGU(this.getModel().getValue("systemsource"));
                if (!BotpHelper.isBotpCreateBill(this) || BotpHelper.isNotComplete(this.getModel().getValue("billcomplete")) || isFromZanGu2) {
                    OriginalBillPluginControl.changeAmount(this, this.getView(), newValue, oldValue, editIndex);
					// 计算合并金额
					this.calculateCombineAmount(editIndex);
					return ;
                }

                String amountCacheKey = "amount" + editIndex;
                String taxAmountCacheKey = "taxamount" + editIndex;
                // 首次修改时缓存下推的原金额
                IPageCache pageCache = getPageCache();
                if (StringUtils.isBlank(pageCache.get(amountCacheKey))) {
                    pageCache.put(amountCacheKey, String.valueOf(oldValue));
                    pageCache.put(taxAmountCacheKey, String.valueOf(this.getModel().getValue("taxamount", editIndex)));
                }
                OriginalBillPluginControl.changeAmount(this, this.getView(), newValue, oldValue, editIndex);
                // 计算合并金额
				this.calculateCombineAmount(editIndex);
                break;
            case "taxamount":
				boolean isFromZanGu1 = BotpHelper.isFromArZANGU(this.getModel().getValue("systemsource"));
                // 非botp单据下推
                if (!BotpHelper.isBotpCreateBill(this) || BotpHelper.isNotComplete(this.getModel().getValue("billcomplete")) || isFromZanGu1) {
                    OriginalBillPluginControl.changeTaxAmount(this, this.getView(), newValue, oldValue, editIndex);
					// 计算合并金额
					this.calculateCombineAmount(editIndex);
                    getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
                    break;
                }
                amountCacheKey = "amount" + editIndex;
                taxAmountCacheKey = "taxamount" + editIndex;
                pageCache = getPageCache();
                if (StringUtils.isBlank(pageCache.get(amountCacheKey))) {
                    // 首次修改时缓存下推的原含税金额和不含税金额
                    pageCache.put(taxAmountCacheKey, String.valueOf(oldValue));
                    pageCache.put(amountCacheKey, String.valueOf(this.getModel().getValue("amount", editIndex)));
                }

                if (greater((BigDecimal) newValue, new BigDecimal(pageCache.get(taxAmountCacheKey)))) {
                    OriginalBillPluginControl.setRowValueWithCache(this, this.getView(), oldValue, editIndex, "do_not_change_tax_amount", "taxamount");
					String pageId = this.getView().getPageId();
					// A page-keyed cache entry with timeout 2 keeps the warning from repeating
					// within that window.
					if (StringUtils.isBlank(CacheHelper.get(pageId + "taxamount"))) {
						CacheHelper.put(pageId + "taxamount", "id", 2);
						this.getView()
								.showTipNotification(ResManager.loadKDString("含税金额不能大于下推含税金额", "InvoiceOriginalFormPlugin_15",
										"imc-sim-formplugin"));
					}
                    return;
                }

                OriginalBillPluginControl.changeTaxAmount(this, this.getView(), newValue, oldValue, editIndex);
				// 计算合并金额
				this.calculateCombineAmount(editIndex);
                this.getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
                break;
            case "policylogo":
                OriginalBillPluginControl.changeYHZC(this, this.getView(), newValue, oldValue, editIndex);
                break;
            case "policycontants":
                OriginalBillPluginControl.changeYHZCNR(this, this.getView(), newValue, oldValue, editIndex);
                break;
            case "taxationstyle":
                OriginalBillPluginZSFSControl.changeZSFS(this, this.getView(), newValue, oldValue);
                getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
                break;
            case "billproperties":
                changeRedOrBlue(newValue, oldValue);
                break;
			case "taxadjust":
			    // 如果 差额调整 属性变更, 则校验是否可以编辑 商品明细
                Object systemSource = this.getModel().getValue("systemsource");
                // Only finance-sourced bills change item editability when taxadjust is toggled.
                if (CallbackHelperUtil.isSystemSourceFi((String) systemSource)) {
                    DynamicObjectCollection itemList = this.getModel().getEntryEntity("sim_original_bill_item");
                    InvoiceOriginalFormControl.itemEditAble(itemList, (Boolean)newValue, this);
                }
				break;

			case "tax":
                OriginalBillPluginControl.changeTaxAdjust(this, this.getView(), newValue, oldValue, editIndex);
                this.getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
                break;
            case "specialtype":
                OriginalBillPluginControl.changeSpecialType(this);
                setPurchaseField();
                break;
            case "jqbh": {
                // The terminal number follows the new machine number and the seller tax number,
                // taken from the org when the bill has none; drawer, payee and reviewer come from
                // the drawer strategy for the new number.
                String taxno = (String) this.getModel().getValue("salertaxno");
                if (StringUtils.isEmpty(taxno)) {
                    SaleInfo saleinfo = TaxUtils.getSaleInfoByOrg(Long.valueOf(Long.parseLong(this.getOrgId().toString())));
                    taxno = saleinfo.getSaleTaxNo();
                }
                // 根据机器编号和销方税号获取终端号
                EquipmentUtil.showTerminalNo(this, (String) newValue, taxno, "terminalno", false);
                // 按开票策略带出开票人、收款人、复核人
				DynamicObject bill = this.getModel().getDataEntity();
                DrawerInfo info = DrawerStrategyWithFilterHelper.getOriginalBillDrawerStrategy(newValue, bill);
				this.getModel().setValue("drawer", info.getDrawer());
                this.getModel().setValue("payee", info.getPayee());
                this.getModel().setValue("reviewer", info.getReviewer());
                break;
            }
            case "fromamount":
                OriginalBillPluginControl.changeFromAmount(this.getView(), newValue, oldValue, editIndex);
                break;
            case "fromtaxamount":
                OriginalBillPluginControl.changeFromTaxAmount(this.getView(), newValue, oldValue, editIndex);
                break;
            case "gift":
                if (OriginalBillPluginControl.changeFromGift(this.getView(), newValue, oldValue, editIndex)) {
                    this.getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
                }
                break;
            case "modelnumrate":
				OriginalBillPluginControl.changeModelNumRate(this.getView(), newValue, oldValue, editIndex);
				break;
            case "buyertaxno":
            case "buyername":
                // Editing buyer name or tax number outside receivable sources unlinks the
                // customer; nation is refreshed and the custom control re-synced either way.
                if (!BotpHelper.isFromAr(this.getModel().getValue("systemsource"))) {
                    // 非AR来源时清空客户
                    this.getModel().setValue("customnameid", null);
                }
                OriginalBillPluginControl.updateNation(this);
                // 同步购方名称到自定义控件
                this.updateBuyerName(this.getModel().getValue("buyername"));
                break;
            case "iselepaper":
                // Turning the image flag off shows jqbh again only for types that are not digital;
                // turning it on hides both machine and terminal number.
                if ("0".equals(newValue)){
                    Object invoiceType = this.getModel().getValue("invoicetype");
                    if (!InvoiceUtils.isAllEInvoice(String.valueOf(invoiceType))) {
						// 税控发票需要机器编号
						this.getView().setVisible(Boolean.TRUE,"jqbh");
					}
                }else{
                    this.getView().setVisible(false, "jqbh", "terminalno");
                }
                break;
            case "exrate":
                // The rate must be greater than zero; with a quotation set the new rate is applied
                // through the exchange-rate edit.
                if (!BigDecimalUtil.greaterZero((BigDecimal)newValue)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("汇率必须大于0",
						"InvoiceOriginalFormPlugin_46", "imc-sim-formplugin"));
                    return ;
                }

                Object quotation = this.getModel().getValue("quotation");
                if (StringUtils.isBlank(quotation)) {
                    return ;
                }
                InvoiceOriginalFormControl.editExchangeRte(this, (String)quotation, (BigDecimal)newValue);
                break;
			case "quotation":
				// A quotation change runs the same positive-rate check using the current rate
				// before applying it.
				quotation = this.getModel().getValue("quotation");
				if (StringUtils.isBlank(quotation)) {
					return ;
				}

				Object exrate = this.getModel().getValue("exrate");
				if (!BigDecimalUtil.greaterZero((BigDecimal)exrate)) {
					this.getView().showErrorNotification(ResManager.loadKDString("汇率必须大于0",
							"InvoiceOriginalFormPlugin_46", "imc-sim-formplugin"));
					return ;
				}

				InvoiceOriginalFormControl.editExchangeRte(this, (String)quotation,(BigDecimal)exrate);
				break;
             case "exratetable":
             case "exchangedate":
             case "fromcurr":
             case "tocurr":
            	// Any change to rate table, exchange date or either currency re-derives the
            	// exchange rate.
            	InvoiceOriginalFormControl.updateExrate(this);
                break;
            case "modelnum_rate":
                InvoiceOriginalFormControl.editModelNumRate(e,this,editIndex);
                break;
            case "salebasedata":
            	// Only the changed estate row is refilled from its base data.
            	setEstateSalesValue(this, e.getChangeSet()[0].getRowIndex());
				break;
			case "extrainfotime":
                // A chosen date is stored as yyyy-MM-dd text in extrainfovalue on the same row;
                // clearing the date leaves the stored text unchanged.
                if (null != newValue) {
					String timeStr = DateUtils.format((Date) newValue, "yyyy-MM-dd");
                    this.getModel().setValue("extrainfovalue", timeStr, editIndex);
                }
                break;
            case "extrainfotype":
                // Changing the extra-info type clears the stored value on that row.
                this.getModel().setValue("extrainfovalue", null, editIndex);
                break;
            case "invoiceremark":
                Object org = this.getModel().getValue("orgid");
				long orgId = DynamicObjectUtil.getDynamicObjectLongValue(org);

				Object invoiceType = this.getModel().getValue("invoicetype");
				Object isElePaper = this.getModel().getValue("iselepaper");
                // 税控发票按GBK长度230截取，数电发票、影像版发票按450个字符截取
                if (!InvoiceUtils.isAllEInvoice(invoiceType) && !"1".equals(isElePaper)) {
                    if (GBKUtils.getGBKLength(String.valueOf(newValue)) > 230
                            && InvoiceUtils.isCutRemark(orgId)) {
                        String remark = GBKUtils.cutGBKString((String)newValue, 230);
                        this.getModel().setValue("invoiceremark", remark);
                        this.getView().showTipNotification(ResManager.loadKDString("备注超长做截取", "InvoiceOriginalFormPlugin_63", "imc-sim-formplugin"));
                    }
                } else {
                    if (String.valueOf(newValue).length() > 450 && InvoiceUtils.isCutRemark(orgId)) {
                        String billRemark = InvoiceUtils.cutRemarkChar((String)newValue, 450);
                        this.getView().showTipNotification(ResManager.loadKDString("备注超长做截取", "InvoiceOriginalFormPlugin_63", "imc-sim-formplugin"));
                        this.getModel().setValue("invoiceremark", billRemark);
                    }
                }
                // 更新 备注
                this.getView().updateView("invoiceremark");
                break;
            case "cardtype":
				OriginalBillPluginControl.updateNation(this);
				break;
            case "buyerproperty":
                // 修改购买方标识
                setBuyerProperty();
                break;
            default:break;
        }
    }
	
	/**
	 * Refills every estate row, since -1 is never a valid row index.
	 */
	public static void setEstateSalesValue(AbstractFormPlugin plugin) {
		setEstateSalesValue(plugin, -1);
	}
	/**
	 * An index out of range, such as -1, means all rows; a valid index refreshes only that row,
	 * and rows without base data are left unchanged.
	 */
	public static void setEstateSalesValue(AbstractFormPlugin plugin, int rowIndex) {
		DynamicObjectCollection entryEntity = plugin.getView().getModel().getEntryEntity("estatesales");
		// 行号无效时处理所有行
		boolean haveRowValue = (rowIndex >= 0 && rowIndex < entryEntity.size());
		for(int i = 0; i < entryEntity.size(); i++) {
			if (!haveRowValue || (i == rowIndex)) {
				DynamicObject saleInfo = entryEntity.get(i).getDynamicObject("salebasedata");
				if (saleInfo != null) {
					// The base data must carry a simple address; its name is split into province
					// and city as in beforeBindData.
					String simpleaddress = saleInfo.getDynamicObject("simpleaddress").getString("name");
					java.util.Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(simpleaddress);

					plugin.getView().getModel().setValue("saleestatecode", saleInfo.getString("estatecode"), i);
					plugin.getView().getModel().setValue("saleprincename", adrressMap.get("province"), i);
					plugin.getView().getModel().setValue("salecityname", adrressMap.get("city"), i);
					plugin.getView().getModel().setValue("saledetailaddress", saleInfo.getString("detailaddress"), i);
					plugin.getView().getModel().setValue("onlinecontracteno",saleInfo.getString("onlinecontracteno"), i);
					plugin.getView().getModel().setValue("salelandtaxno",saleInfo.getString("landtaxno"), i);
					plugin.getView().getModel().setValue("salecrosscitysign",saleInfo.getString("crosscitysign"), i);
					plugin.getView().getModel().setValue("assessmenttaxamount",saleInfo.getString("approvedprice"), i);
					plugin.getView().getModel().setValue("actualtotalamount",saleInfo.getString("actualturnover"), i);
					plugin.getView().getModel().setValue("saleestateid",saleInfo.getString("estateid"), i);
					plugin.getView().getModel().setValue("saleunit",saleInfo.getString("areaunit"), i);
				}
			}
		}
	}
	
	
	/**
	 * 校验输入值长度，超长时按规则截取后回写
	 */
	private boolean relateCalculateStop(Object newValue, String key, int editIndex){
		// For example -12.500 strips to 12.5 and counts 4 characters without the sign, so it
		// passes; digital non-num fields allow 25 characters and every other case 16. A true
		// result tells propertyChanged to stop.
		if (BigDecimalUtil.compareZero((BigDecimal)newValue)){
			return false;
		}
		String invoiceType = (String)this.getModel().getValue("invoicetype");
		boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceType) || "1".equals(this.getModel().getValue("iselepaper"));
		BigDecimal inputValue = ((BigDecimal) newValue).stripTrailingZeros();
		int length = inputValue.toPlainString().replace("-", "").length();
		if(isAllEle && !Objects.equals("num", key)){
			if(length > 25){
				BigDecimal standardValue = PriceHelper.getValue(inputValue, isAllEle);
				this.getModel().setValue(key, standardValue, editIndex);
				return true;
			}
		} else {
			if(length > 16){
					BigDecimal standardValue = UnitPriceHelper.getNumValue(inputValue, null);
					this.getModel().setValue(key, standardValue, editIndex);
					return true;
			}
		}
		return false;

	}

	/**
	 * 如果来自AR 则对数量进行校验
	 *
	 * @param newValue
	 * @param oldValue
	 * @param editIndex
	 *
	 */
	private boolean editArFiNum(BigDecimal newValue,Object oldValue,  int editIndex){
		try {
			// noReact and react bracket the checks, and react sits in finally so it runs on every
			// return path.
			OriginalBillHelper.noReact(this.getView());
			// The row's amount and taxamount are cached on first touch, like the taxamount branch
			// of propertyChanged.
			putAmountCache(editIndex);
			// 按原始数量和模型数计算下推数量
			BigDecimal oriNum = (BigDecimal) this.getModel().getValue("orinum", editIndex);
			BigDecimal modelnumrate = (BigDecimal) this.getModel().getValue("modelnumrate", editIndex);
			BigDecimal newNumber;
			// The pushed limit is orinum when modelnumrate is zero, otherwise orinum ×
			// modelnumrate; orinum 10 with rate 2 gives 20, so a new num of 25 is reverted.
			if (BigDecimalUtil.compareZero(modelnumrate)) {
				newNumber = oriNum;
			} else {
				newNumber = oriNum.multiply(modelnumrate);
			}
			// The sign must match the pushed number, the magnitude may not exceed it, and a
			// nonzero num may not become zero; each failure restores oldValue, shows a tip and
			// returns true.
			if (BigDecimalUtil.greaterZero(newNumber) && BigDecimalUtil.lessZero(newValue)) {
				this.getModel().setValue("num", oldValue, editIndex);
				this.getView().showTipNotification(
						ResManager.loadKDString("修改后的数量与必须为正数", "InvoiceOriginalFormPlugin_16", "imc-sim-formplugin"));
				return true;
			} else if (BigDecimalUtil.lessZero(newNumber) && BigDecimalUtil.greaterZero(newValue)) {
				this.getModel().setValue("num", oldValue, editIndex);
				this.getView().showTipNotification(
						ResManager.loadKDString("修改后的数量与必须为负数", "InvoiceOriginalFormPlugin_17", "imc-sim-formplugin"));
				return true;
			} else if (greater(newValue, newNumber)) {
				this.getModel().setValue("num", oldValue, editIndex);
				this.getView().showTipNotification(
						ResManager.loadKDString("数量不能大于下推数量", "InvoiceOriginalFormPlugin_18", "imc-sim-formplugin"));
				return true;

			}

			if (BigDecimal.ZERO.compareTo((BigDecimal) oldValue) != 0 && BigDecimal.ZERO.compareTo(newValue) == 0) {
				this.getModel().setValue("num", oldValue, editIndex);
				this.getView().showTipNotification(
						ResManager.loadKDString("数量不能修改为0", "InvoiceOriginalFormPlugin_19", "imc-sim-formplugin"));
				return true;
			} else {
				// 如果是来自AR的完整下推单据
				Object systemSource = this.getModel().getValue("systemsource");
				Object billComplete = this.getModel().getValue("billcomplete");
				if(!BotpHelper.isArBotpCompleteBill(systemSource, billComplete))
					return false;

				// 下一行为折扣行时，按数量同步调整折扣行
				DynamicObjectCollection items = this.getModel().getEntryEntity("sim_original_bill_item");
				int itemSize = items.size();
				if (itemSize < (editIndex + 2)){
					return false;
				}
				Object nextRowType = this.getModel().getValue("rowtype", editIndex + 1);
				if (!"1".equals(nextRowType)){
					return false;
				}
				Object taxFlag = this.getModel().getValue("hsbz");
				BigDecimal taxRate = new BigDecimal((String)this.getModel().getValue("taxrate", editIndex));
				OriginalBillPluginControl.alterInfoAllDiscountRowByNum(this.getView(), newValue, taxRate, taxFlag, editIndex);
				return true;
			}
		} finally {
			OriginalBillHelper.react(this.getView());
		}
	}

	private void calculateCombineAmount(int rowIndex) {
		IDataModel model = this.getModel();
		DynamicObjectCollection itemList = model.getEntryEntity("sim_original_bill_item");
		int size = itemList.size();
		BigDecimal nextRowCombineAmount = BigDecimal.ZERO;
		BigDecimal fromCombineAmt = BigDecimal.ZERO;
		BigDecimal fromAmt = BigDecimal.ZERO;
		BigDecimal lastFromAmt = BigDecimal.ZERO;
		BigDecimal combineAmount = BigDecimal.ZERO;

		// 如果非人民币则需要同时合计原币金额
		Object curr = this.getModel().getValue("fromcurr");
		boolean isFrom = false;
		// A currency whose number is not CHW counts as foreign: combineamount then holds the
		// foreign total and combinelocalamount the local one; otherwise both hold the local total.
		if (null != curr) {
			String currNumber = ((DynamicObject) curr).getString("number");
			isFrom = !CurrencyConstant.CHW.equalsIgnoreCase(currNumber);
		}
		// 合并金额记在被折扣行上
		int combineIndex = rowIndex;
		Object rowType = model.getValue("rowtype", rowIndex);
		// 如果是折扣行,则为 本行+上一行 的合计
		if ("1".equals(rowType)) {
			BigDecimal currentRowTaxAmount = (BigDecimal) model.getValue("taxamount", rowIndex);
			BigDecimal lastRowTaxAmount = (BigDecimal) model.getValue("taxamount", rowIndex - 1);
			combineAmount = currentRowTaxAmount.add(lastRowTaxAmount);
			if (isFrom) {
				fromAmt = (BigDecimal) model.getValue("fromtaxamount", rowIndex);
				lastFromAmt = (BigDecimal) model.getValue("fromtaxamount", rowIndex - 1);
				fromCombineAmt = fromAmt.add(lastFromAmt);
			}
			combineIndex--;
		}else{
			BigDecimal modelNumRate = (BigDecimal) this.getModel().getValue("modelnumrate", rowIndex);
			BigDecimal currentRowTaxAmount = (BigDecimal) model.getValue("taxamount", rowIndex);
			// 判断是否有下一行,且下一行为折扣行
			if ((rowIndex + 1) < size) {
				Object nextRowType = model.getValue("rowtype", rowIndex + 1);
				// 下一行是折扣行
				if ("1".equals(nextRowType)) {
					nextRowCombineAmount = nextRowCombineAmount.add((BigDecimal) model.getValue("taxamount", rowIndex + 1));
				}
			}
			if (isFrom) {
				fromCombineAmt = (BigDecimal) model.getValue("fromtaxamount", rowIndex);
			}
			// 按模型数回填合并数量
			BigDecimal num=(BigDecimal) this.getModel().getValue("num", rowIndex) ;
			BigDecimal oriNum=MaterialToGoodsInfoHelp.gerOriNum(modelNumRate,num);
			combineAmount = currentRowTaxAmount.add(nextRowCombineAmount);
			model.setValue("combinenum",oriNum, rowIndex);
		}
		if (isFrom) {
			model.setValue("combineamount", fromCombineAmt, combineIndex);
			model.setValue("combinelocalamount", combineAmount, combineIndex);
		} else {
			model.setValue("combineamount", combineAmount, combineIndex);
			model.setValue("combinelocalamount", combineAmount, combineIndex);
		}



	}

	/**
	 * Stores amount and taxamount for the row once; later calls keep the first values, which later
	 * checks compare against as the pushed amounts.
	 */
	private void putAmountCache(int editIndex) {
		String amountCacheKey = "amount" + editIndex;
		String taxAmountCacheKey = "taxamount" + editIndex;
		IPageCache pageCache = getPageCache();
        if (StringUtils.isBlank(pageCache.get(amountCacheKey))) {
            pageCache.put(amountCacheKey, String.valueOf(this.getModel().getValue("amount", editIndex)));
			pageCache.put(taxAmountCacheKey, String.valueOf(this.getModel().getValue("taxamount", editIndex)));
		}
	}


	/**
	 * 获取所有的物料的计量单位
	 *
	 * @param list
	 * @param evt
	 */
	private void openErBaseUnit(List<QFilter> list, BeforeF7SelectEvent evt) {
		// Unit choice is limited to the units set up for the first selected row's material; no
		// selected row adds no filter, and a missing material cancels the picker.
		EntryGrid entry = (EntryGrid) this.getControl("sim_original_bill_item");
		int length = entry.getSelectRows().length;
		if (length == 0) {
			return;
		}
		int selectRow = entry.getSelectRows()[0];

		IDataModel model = this.getModel();
		DynamicObject material = (DynamicObject) model.getValue("materielfield", selectRow);
		if (null == material){
			this.getView().showErrorNotification(ResManager.loadKDString("请先选择物料后操作",
					"InvoiceOriginalFormPlugin_47", "imc-sim-formplugin"));
			evt.setCancel(true);
			return;
		}

		List<Object> pks = Lists.newArrayListWithCapacity(list.size());
		DynamicObject[] units = MaterialInfoUtil.querySourceUnitByMater(material.getPkValue(), null);
		for (DynamicObject unit : units) {
			pks.add(unit.getDynamicObject("measureunitid").getPkValue());
		}

		list.add(new QFilter("id", "in", pks));
	}

	/**
	 * Compares magnitudes, so -120 counts as greater than 113.
	 */
	private boolean greater(BigDecimal value, BigDecimal limit) {
		return value.abs().compareTo(limit.abs()) > 0;
	}

	/**
	 * 发票性质变蓝字或者红字的操作 ， 同时将明细的数据进行取反操作
	 *
	 * @param newValue
	 * @param oldValue
	 */
	private void changeRedOrBlue(Object newValue, Object oldValue) {
		// 原蓝字信息信息显示
		showRedInfoView(newValue);
		// Items are converted by RedInvoiceUtil and re-added; existing rows are deleted first only
		// when there was an old value, and the total recompute is deferred.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection items = this.getModel().getEntryEntity("sim_original_bill_item");
		// 明细取反后重建
		if (items.size() > 0) {
			DynamicObjectCollection dynamicObjectCollection = RedInvoiceUtil.convertItemsBlueToRed(dataEntity, items, "sim_original_bill");
			if (StringUtils.isNotBlank(oldValue)) {
				this.getView().getModel().deleteEntryData("sim_original_bill_item");
			}
			OriginalBillPluginRowControl.warpRow(dynamicObjectCollection, this, this.getView());
			this.getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
		}
		// A deduction with the wrong sign for the new direction is reset to zero: a positive one
		// on red, a negative one on blue.
		BigDecimal deduction = dataEntity.getBigDecimal("deduction");
		if (("-1".equals(newValue) && BigDecimalUtil.greaterZero(deduction))
                || ("1".equals(newValue) && BigDecimalUtil.lessZero(deduction))) {
            this.getModel().setValue("deduction", BigDecimal.ZERO);
        }
        // Red bills drop extra info, and the invoice remark is cleared for either direction.
        if ("-1".equals(newValue)) {
            this.getModel().deleteEntryData("extra");
        }
        this.getModel().setValue("invoiceremark", null);
	}

	/**
	 * 是否显示红字信息表
	 *
	 * @param newValue
	 */
	private void showRedInfoView(Object newValue) {
		// A red value shows the section and resets its fields; any other value only hides it.
		boolean isShow = "-1".equals(newValue);
		this.getView().setVisible(isShow, "redinfo");
		if ("-1".equals(newValue)) {
			setRedOriginlBillVisibleColumn();
		}
	}

	/**
	 * 删除行
	 */
	private void deleteRow() {
		// Unlike itemdel, the selected rows are removed without pulling in paired discount rows
		// and without a confirmstate check.
		EntryGrid entry = (EntryGrid) this.getControl("sim_original_bill_item");
		int[] selectRows = entry.getSelectRows();
		if (selectRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一行记录再进行操作!", "InvoiceOriginalFormPlugin_20", "imc-sim-formplugin"), Integer.valueOf(2000));
			return;
		}
		getModel().deleteEntryRows("sim_original_bill_item", selectRows);
	}

	/**
	 * 选择后回调
	 */
	@Override
	public void afterF7Select(AfterF7SelectEvent event) {
		// Estate base data uses the estate grid and every other key the item grid; nothing happens
		// when no row is selected, and only the first selected row is filled.
		String key = ((Control) event.getSource()).getKey();
		EntryGrid grid = (EntryGrid) this.getControl("sim_original_bill_item");
		if (key.equals("salebasedata")) {
			grid = (EntryGrid) this.getControl("estatesales");
		}
		int[] rows = grid.getSelectRows();
		if (rows.length < 1) {
			return;
		}
		int selectRow = grid.getSelectRows()[0];
		switch(key){
		case "goodsid":
			// 处理商品信息
			OriginalBillPluginTaxCodeControl.selectGoodsId(event, this.getView(), selectRow);
			break;
		case "taxratecodeid":
			OriginalBillPluginControl.afterF7TaxCode(selectRow, this.getView());
			break;
		case "materielfield":
			OriginalBillPluginControl.afterF7Materiel(selectRow, this.getView());
			break;
		case "expenseitem":
			OriginalBillPluginControl.afterF7ExpenseItem(selectRow, this.getView());
			break;
		case "unitfield":
			OriginalBillPluginControl.afterF7UnitSelect(selectRow, this.getView());
			break;
		default:
			break;
		}
	}

	/**
	 * 数据选择前回调
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// Filters: tax codes only non-summary items, merge rules only enabled ones, units only the
		// material's units, control types only this org, and estate data by sale or lease kind;
		// the list is always set, even when empty.
		List<QFilter> list = Lists.newArrayList();
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		switch(key){
		case "taxratecodeid":{
			QFilter taxClassQilter = new QFilter("sumitem", QCP.equals, "0");
			list.add(taxClassQilter);
			break;
		}
		case "mergerule":
			list.add(new QFilter("enable", QCP.equals, "1"));
			break;
		case "unitfield":
			openErBaseUnit(list, evt);
			break;
		case "bizcontroltype":
			list.add(new QFilter("org", QCP.equals, getOrgId()));
			break;
		case "salebasedata":
			if("E05".equals(this.getModel().getValue("specialtype"))){
				list.add(new QFilter("estatetype", QCP.equals, "estateSaleInfo"));
			}else if("E06".equals(this.getModel().getValue("specialtype"))) {
				list.add(new QFilter("estatetype", QCP.equals, "estateLeaseInfo"));
			}
			break;
		case "goodsid":
		default:
			break;
		}
		evt.setCustomQFilters(list);
	}

	/**
	 * 一键开票
	 */
	private void openInvoice() {
		Object pkValue = this.getModel().getDataEntity().getPkValue();

		// An unsaved edit blocks issuing only for bills in no-approval-required status.
		String billEdit = getPageCache().get(BILL_EDIT);
		if (StringUtils.isNotBlank(billEdit) && BillStatusEnum.NO_APPROVAL_REQUIRED.getCode().equals(this.getModel().getValue("billstatus"))) {
			this.getView().showTipNotification(ResManager.loadKDString("数据已被修改，请保存后再开票", "InvoiceOriginalFormPlugin_26", "imc-sim-formplugin"), Integer.valueOf(3000));
			return;
		}

		if (Objects.isNull(pkValue)) {
			throw new KDBizException(ResManager.loadKDString("获取数据异常", "InvoiceOriginalFormPlugin_27", "imc-sim-formplugin"));
		}
		// Reloading by id confirms the bill has been saved; an unsaved bill throws.
		DynamicObject originalBillObject = BusinessDataServiceHelper.loadSingle(pkValue, "sim_original_bill");
		if (originalBillObject == null) {
			throw new KDBizException(ResManager.loadKDString("还未保存开票申请单数据，不能一键开票！", "InvoiceOriginalFormPlugin_48", "imc-sim-formplugin"));
		}

		// 校验审批状态是否允许一键开票
		if (InvoiceOriginalBillPlugin.operationOriginalBill(
				(String) this.getModel().getValue("billstatus"),
				"issuepush")) {
			// A true result from operationOriginalBill means the current status forbids issuepush;
			// the tip names the bill number and the status name.
			this.getView().showTipNotification(String.format(
					ResManager.loadKDString("单据编号(%1$s)的单据审批状态为%2$s,不允许一键开票",
							"InvoiceOriginalFormPlugin_42", "imc-sim-formplugin"),
					this.getModel().getValue("billno"),
					InvoiceOriginalBillPlugin.getOriginalBillStatuNameByCode(
							(String) this.getModel().getValue("billstatus"))),
					Integer.valueOf(2000));
			return;
		}

		// 判断确认状态
		if ("2".equals(this.getModel().getValue("confirmstate"))) {
			// confirmstate 2, a validstate other than 0 or a closed bill each stop issuing with a
			// tip.
			this.getView().showTipNotification(ResManager.loadKDString("只支持非“已申请”状态的单据才能进行处理，请重新选择。",
					"InvoiceOriginalFormPlugin_29", "imc-sim-formplugin"));
			return;
		}
		// 过滤有效/无效数据
		if (!"0".equals(this.getModel().getValue("validstate"))) {
			this.getView().showTipNotification(ResManager.loadKDString("只支持“正常”状态的单据才能进行处理，请重新选择",
					"InvoiceOriginalFormPlugin_30", "imc-sim-formplugin"));
			return;
		}
		// 过滤关闭/已关闭数据
		if ("1".equals(this.getModel().getValue("closestatus"))) {
			this.getView().showTipNotification(ResManager.loadKDString("单据关闭状态为“已关闭”，不能开票",
					"InvoiceOriginalFormPlugin_31", "imc-sim-formplugin"));
			return;
		}
		HashSet<Object> typeSet = Sets.newHashSetWithExpectedSize(1);
		// 步骤一：判断是否为负数单据
		BigDecimal totalamount = (BigDecimal) this.getModel().getValue("totalamount");
		String invoiceType = (String) this.getModel().getValue("invoicetype");
		// 负数专票 且 非影像版发票 才需要校验红字信息表
		boolean isRedInfo = totalamount.compareTo(new BigDecimal(0)) < 0 && InvoiceUtils.isSpecialInvoice(invoiceType);
		boolean elePaper = AllEleAuthHelper.isElePaper(this.getModel().getValue("iselepaper"));
		// 步骤二：确定开票类型
		if (isRedInfo && ! elePaper) {
			typeSet.add("-1");
		} else {
			typeSet.add("1");
		}
		// 步骤三：负数专票校验红字信息表
		if (typeSet.iterator().next().equals("-1")) {
			ArrayList<Object> objects = Lists.newArrayListWithCapacity(1);
			objects.add(pkValue);
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(objects.toArray(),
					EntityMetadataCache.getDataEntityType("sim_original_bill"));
			// When the red-table check fails or needs confirmation, isSpecialInvoice has already
			// shown a message and issuing stops here; a Yes on the isNotExsit confirm continues in
			// confirmCallBack.
			if (!isSpecialInvoice(dynamicObjects)) {
				return;
			}
		}

		// 校验
		DynamicObject bill = this.getModel().getDataEntity(true);
		EquipmentHelper.checkIssueOriginalBillJQBH(bill);
		OriginalBillPluginPreviewIssueControl.checkDescription("一键开票", bill.getString("billsourcetype"));

		// The red-reason check returns errors and entities to update; errors stop issuing with a
		// confirm dialog, and updates are saved before the final issue step.
		CheckResult result = OriginalBillFormEditUtil.checkNormalRedReasonInfo(new DynamicObject[] {bill}, Boolean.TRUE, Boolean.FALSE);
		// 如果是红字确认单 校验是否存在红字确认单以及是否重复使用
		if (RedConfirmHelper.isRedConfirmBill(bill)) {
			// 检查是否存在红字确认单
			RedConfirmHelper.checkOriginalBillRedConfirmInfo(bill);
			// 检查红字确认单是否已被使用
			RedConfirmHelper.checkRedConfirmBillNoUsed(bill);
		}

		ArrayList<String> errMsgList = result.getErrMsgList();
		if (!errMsgList.isEmpty()) {
			String errMsg = String.join("\r\n", errMsgList);
			ViewUtil.openConfirm("normal_red_invoice", ResManager.loadKDString("以下红字普票数据存在问题，请修正",
					"InvoiceOriginalFormPlugin_32", "imc-sim-formplugin"), this,
					ResManager.loadKDString("取消", "InvoiceOriginalFormPlugin_33", "imc-sim-formplugin"),
					ResManager.loadKDString("确认", "InvoiceOriginalFormPlugin_34", "imc-sim-formplugin"), errMsg);
			return;
		}
		ArrayList<DynamicObject> updateList = result.getUpdateList();
		if (!updateList.isEmpty()) {
			ImcSaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
		}

		// Issuing continues in the helper with the chosen type.
		BillHelper.checkIssuePushSpecialCodeRemark(this, new DynamicObject[] {bill}, typeSet);
	}

	private boolean isSpecialInvoice(DynamicObject[] dynamicObjects) {
		// Only the first key of the helper's result is examined: isnull and blueInvoice stop with
		// an OK box and clear select_bill_issyetype, isNotExsit runs the amount check and asks to
		// continue, and an empty result returns true.
		Map<String, List<String>> isExsit = AbstractInvoiceOriginalBillWorkbenchPlugin.checkRedSpecial(dynamicObjects);
		if (!isExsit.isEmpty()) {
			switch (isExsit.keySet().iterator().next()) {
			case "isnull":
				List<String> isnull = isExsit.get("isnull");
				this.getView().showConfirm(ResManager.loadKDString("以下单据的红字信息表为空，请补充红字信息表后再开票",
						"InvoiceOriginalFormPlugin_35", "imc-sim-formplugin"), String.join(",", isnull),
						MessageBoxOptions.OK, ConfirmTypes.Default, null);
				getPageCache().remove("select_bill_issyetype");
				return false;
			case "blueInvoice":
				List<String> blueInvoice = isExsit.get("blueInvoice");
				this.getView().showConfirm(
						ResManager.loadKDString("以下单据的销方申请的红字信息表原蓝票代码号码为空或格式错误，请补充或修正后再开票",
								"InvoiceOriginalFormPlugin_36", "imc-sim-formplugin"),
						String.join(",", blueInvoice), MessageBoxOptions.OK, ConfirmTypes.Default, null);
				getPageCache().remove("select_bill_issyetype");
				return false;
			case "isNotExsit":
				List<String> isNotExsit = isExsit.get("isNotExsit");
                // 金额校验
                AbstractInvoiceOriginalBillWorkbenchPlugin.oneKeyNegInvoiceCheck(dynamicObjects, isNotExsit);

                ViewUtil.openConfirm("isNotExsit",
                        ResManager.loadKDString("以下单据对应的红字信息表在发票云不存在，无法校验可红冲金额，是否继续开票？",
                                "InvoiceOriginalFormPlugin_37", "imc-sim-formplugin"),
                        this,
                        ResManager.loadKDString("取消", "InvoiceOriginalFormPlugin_33",
                                "imc-sim-formplugin"),
                        ResManager.loadKDString("继续开票", "InvoiceOriginalFormPlugin_38",
                                "imc-sim-formplugin"),
                        String.format(
                                ResManager.loadKDString("单据编号：%s",
                                        "InvoiceOriginalFormPlugin_43", "imc-sim-formplugin"),
                                String.join(",", isNotExsit)));
                return false;
            default:
            	break;
            }
        }
        return true;
    }

	/**
	 * 回调处理方法
	 */
	@Override
	public void clientCallBack(ClientCallBackEvent e) {
		// Handles deferred callbacks: the total recompute scheduled by row and amount edits, and
		// the title search queued by customEvent after the name was written.
		switch(e.getName()){
			case UPDATE_BILL_TOTAL_AMOUNT:
                OriginalBillPluginBaseControl.updateBillTotalAmount(this);
				break;
			case "queryTitle":
				String name = (String) this.getModel().getValue("buyername");
				QueryTitleHelper.queryBuyerTitle(name,CUSTOM_CONTROL_KEY,this);
				break;
			default:break;
		}	

	}

	@Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // After any successful operation an editable bill returns to edit mode, the name control
        // is refreshed and operation buttons reappear; after a save, a complete bill from source 3
        // has its item amounts locked and the form refreshes.
        super.afterDoOperation(args);
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            Object confirmState = this.getModel().getValue("confirmstate");
            Object billStatus = this.getModel().getValue("billstatus");
            if (!"2".equals(confirmState) && BillStatusEnum.isEditStatus(billStatus)) {
                this.getView().setStatus(OperationStatus.EDIT);
            }
            // 更新购方名称控件
            initCustomControl();
            this.getView().setVisible(Boolean.TRUE, "shelve");
            this.getView().setVisible(Boolean.TRUE, "refresh");
            this.getView().setVisible(Boolean.TRUE, "submit");
            this.getView().setVisible(Boolean.TRUE, "audit");
            this.getView().setVisible(Boolean.TRUE, "nextquery");
            this.getView().setVisible(Boolean.TRUE, "viewflowchart");
            this.getView().setVisible(Boolean.TRUE, "refresh");
        }
        //保存后 手工创建的完整单据 锁定商品明细的单价, 数量, 金额, 税额, 税率
        if ("save".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            String billComplete = String.valueOf(this.getModel().getValue("billcomplete"));
            String billSource = String.valueOf(this.getModel().getValue("billsource"));
            if (!BotpHelper.isNotComplete(billComplete) && "3".equals(billSource)) {
                lockItemEdit(false);
            }
            this.getView().invokeOperation("refresh");
        }
    }
	
	/**
	 * Falls back to the request context's org when the bill has none; otherwise returns the org's
	 * id as a long.
	 */
	private Object getOrgId() {
		Object orgId = this.getModel().getValue("orgid");
		orgId = (orgId == null ? RequestContext.get().getOrgId() : DynamicObjectUtil.getDynamicObjectLongValue(orgId));
		return orgId;
	}

}
