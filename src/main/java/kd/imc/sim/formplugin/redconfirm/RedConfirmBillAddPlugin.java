/*
 * Builds and drives the entry form for a negative-amount confirmation bill raised against an
 * original invoice. afterCreateNewData fills the bill from the invoice whose id arrives in the
 * custom parameters, and afterBindData sets visibility, accounts and which item fields can be
 * edited. Editing rules come from the red reason and the invoice's taxed type and are applied by
 * readReasonShowView through setItemValueAndDisable. Item edits are routed to
 * RedConfirmBillAddControl. The page cache is the shared state between events, under the keys
 * remainRedAmount, taxedtype, org, blueInvoiceItems, save and cancelOrRedArInvoiceBillPks.
 */
package kd.imc.sim.formplugin.redconfirm;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceQueryUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.lqpt.model.response.collect.InvoiceStatusQueryResponse;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.constant.SimCommonConstant;
import kd.imc.sim.common.helper.RimLqptQueryHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.helper.RimInvoiceHelper;
import kd.imc.sim.formplugin.bill.originalbill.control.AllESpecialTypeControl;
import kd.imc.sim.formplugin.bill.originalbill.control.InvoiceOriginalFormControl;
import kd.imc.sim.formplugin.redconfirm.control.RedConfirmBillAddControl;
import kd.imc.sim.formplugin.redconfirm.control.RedConfirmBillIssueControl;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Registers itself on the goodsid and taxratecodeid base-data fields, so afterF7Select and
 * beforeF7Select here receive those fields' picker events.
 */
public class RedConfirmBillAddPlugin extends AbstractFormPlugin implements AfterF7SelectListener, BeforeF7SelectListener {
    /**
     * Custom-parameter key naming the entity the source invoice is loaded from; afterCreateNewData
     * falls back to sim_vatinvoice when it is absent.
     */
    private static final String BILL_KEY = "billKey";
    private static final String BTN_ADDROW = "addrow";
    private static final String EDIT_TAX = "edittax";
    /**
     * Serves both as a toolbar item key and as an operation key: beforeItemClick, afterDoOperation
     * and closedCallBack all match on it.
     */
    private static final String BTN_SUBMIT = "btn_submit";

    /**
     * Full set of item fields whose editing is switched by red reason; setItemValueAndDisable
     * enables whichever of these are not in the disable list it receives.
     */
    private static final String[] ITEM_DISABLE_KEY = new String[]{"num", "taxamount", "amount"};// 默认不可编辑的明细字段
    private static final Log LOGGER = LogFactory.getLog(RedConfirmBillAddPlugin.class);


    /**
     * Runs only for a new bill. It copies applicant and red reason from the custom parameters, and
     * a blank or zero id stops here, so the bill keeps just those two values.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        this.getModel().setValue("applicant", customParams.get("applicant"));
        this.getModel().setValue("redreason", customParams.get("redreason"));
        // The id parameter is read as a String, and the parseLong below throws when it is not
        // numeric.
        String invoiceIdStr = (String) customParams.get("id");

        if (StringUtils.isBlank(invoiceIdStr)) {
            return;
        }
        long invoiceId = Long.parseLong(invoiceIdStr);
        if (0L == invoiceId) {
            return;
        }

        // Output-invoice entities are used as loaded; any other bill key is turned into an
        // invoice-shaped object by RimInvoiceHelper before anything reads it.
        String billKey = (String) customParams.getOrDefault(BILL_KEY, "sim_vatinvoice");
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(invoiceId, billKey);
        if (!"sim_vatinvoice".equals(billKey) && !"sim_vatinvoice_vehicles".equals(billKey)) {
            invoice = RimInvoiceHelper.createInvoiceByRim(invoice);
        }
        // 设置可再红冲金额
        try {
            // Failures here are swallowed. When remainRedAmount stays unset, propertyChanged skips
            // its partial-red check for the invoice-error reason.
            this.getPageCache().put("remainRedAmount", invoice.getBigDecimal("remainredamount").toPlainString());
            this.getPageCache().put("taxedtype", invoice.getString("taxedtype"));
        } catch (Exception ex) {
        }

        // Must run before setItemTaxEnable, which only locks item rows that already exist in the
        // model.
        RedConfirmBillHelper.initRedConfirmBillFromInvoice(this, invoice, billKey);
        // 非销项发票来源时税额不可编辑
        if (!"sim_vatinvoice".equals(billKey)) {
            setItemTaxEnable(false);
        }
        // The org is parked in the page cache rather than written now; afterBindData reads it back
        // and sets org, useorg and createorg.
        String orgId = (String) customParams.get("org");
        if (StringUtils.isNotBlank(orgId)) {
            this.getPageCache().put("org", orgId);
        }
        // Runs last because it reads the original invoice type, number, code and issue time that
        // the helper just wrote into the model.
        queryLqOriginalInvoiceIssueTime();
    }


    /**
     * 税控票原蓝票开票时间只精确到天时，查询入账信息补全开票时间
     */
    private void queryLqOriginalInvoiceIssueTime() {
        // Everything is inside one try, so a failed config read or remote query only logs and
        // leaves the original issue time unchanged.
        try {
            String originalInvoiceType = (String) this.getModel().getValue("originalinvoicetype");
            if (StringUtils.isBlank(originalInvoiceType)) {
                return;
            }
            // 数电票不处理
            if (InvoiceUtils.isAllEInvoice(originalInvoiceType)) {
                return;
            }
            Date originalIssueTime = (Date) this.getModel().getValue("originalissuetime");
            if (originalIssueTime == null) {
                return;
            }
            // A time stored with day precision formats as 000000. Any other clock time is taken as
            // already exact and is not queried.
            String hhmmss = DateUtils.format(originalIssueTime, "HHmmss");
            // 原开票时间不为0点，直接返回
            if (!"000000".equals(hhmmss)) {
                return;
            }
            // Only the value "1" for this config entry enables the lookup; a missing or different
            // value skips it.
            String accountingQuery = ImcConfigUtil.getValue("bdm_lqpt", "open_rim_invoice_account_query");
            if (!"1".equals(accountingQuery)) {
                return;
            }
            String taxNo = (String) this.getModel().getValue("salertaxno");
            // The seller's tax number is the default; enteridentity "1" switches to the buyer's.
            if ("1".equals(this.getModel().getValue("enteridentity"))) {
                taxNo = (String) this.getModel().getValue("buyertaxno");
            }
            // 非蓝企通税号，不查询
            if (!EnterpriseHelper.isLqptChannel(taxNo)) {
                return;
            }
            // Queries with the current issue time as an input; only a non-null kprq in the
            // response replaces the field.
            InvoiceStatusQueryResponse statusQueryResponse = new RimLqptQueryHelper().invoiceAccountingQuery(taxNo, originalInvoiceType, (String) this.getModel().getValue("originalinvoicecode"), (String) this.getModel().getValue("originalinvoiceno"), originalIssueTime);
            if (statusQueryResponse.getKprq() != null) {
                this.getModel().setValue("originalissuetime", statusQueryResponse.getKprq());
            }
        } catch (Exception e) {
            LOGGER.info("税控票设置原蓝票日期失败" + e.getMessage());
        }
    }

    /**
     * Runs for new and reopened bills. It restores the cached org, sets field visibility and
     * editability, and fills the account dropdown unless the tax number is on the lqpt channel.
     */
    @Override
    public void afterBindData(EventObject e) {
        String orgStr = this.getPageCache().get("org");
        if (StringUtils.isNotBlank(orgStr)) {
            long orgId = Long.parseLong(orgStr);
            this.getModel().setValue("org", orgId);
            this.getModel().setValue("useorg", orgId);
            this.getModel().setValue("createorg", orgId);
        }

        // 设置字段显隐
        AllESpecialTypeControl.showOrHideFields(this, true);
        // 处理字段显隐
        AllESpecialTypeControl.dealShowOrHideSpecailAreaMethod(this);

        // Clears the model's changed flag once the org fields and visibility setup above are done.
        this.getModel().setDataChanged(false);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String invoiceIdStr = (String) formShowParameter.getCustomParam("id");
        String originalinvoiceno = (String) this.getModel().getValue("originalinvoiceno");
        // The item cache is taken next, before readReasonShowView can blank quantities and prices,
        // so it holds the values that setItemValueAndDisable later restores.
        String uploadstatus = (String) this.getModel().getValue("uploadstatus");
        // 缓存明细的数量和单价
        cacheRedConfirmItems();

        // 从票查看，进该页面
        if (StringUtils.isNotEmpty(invoiceIdStr)) {
            long invoiceId = Long.parseLong(invoiceIdStr);

            // A non-zero id means the form was opened with an invoice, and afterCreateNewData has
            // already filled the page cache.
            if (0L != invoiceId) {// 不为空，说明是从发票查看界面进入
                // 设置字段清零，写值（编辑查询明细时，配置可编辑字段可编辑）
                readReasonShowView();
            }
        } else if ("0".equals(uploadstatus) && StringUtils.isNotEmpty(originalinvoiceno)) {
            // Without an id, an unuploaded bill that has an original number reloads the first
            // output invoice matching that number. This restores the remainRedAmount and taxedtype
            // cache entries that reason changes depend on.
            QFilter qFilter = new QFilter("invoiceno", "=", originalinvoiceno);
            DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "remainredamount,taxedtype", qFilter.toArray());
            if (null != blueInvoice) {
                this.getPageCache().put("remainRedAmount", blueInvoice.getBigDecimal("remainredamount").toPlainString());
                this.getPageCache().put("taxedtype", blueInvoice.getString("taxedtype"));
                // 设置字段清零，写值（编辑查询明细时，配置可编辑字段可编辑）
                readReasonShowView();
                // 红冲原因为【销售折让】时，红冲原因不可修改
                Object redReason = this.getModel().getValue("redreason");
                // Under the sales-discount reason the reason field is locked, because that reason
                // blanks item quantities and prices.
                if (RedConfirmBillRedReasonEnum.SALES_DISCOUNTS.getCode().equals(redReason)) {
                    this.getView().setEnable(false, "redreason");
                }
            }

        }

        Object uploadStatus = this.getModel().getValue("uploadstatus");
        // 已上传的隐藏提交按钮
        boolean uploadFlag = "1".equals(uploadStatus);
        this.getView().setVisible(!uploadFlag, BTN_SUBMIT);

        // Before upload, enteridentity "1" selects the buyer's tax number; after upload the
        // seller's is always used.
        String taxNo = (String) this.getModel().getValue("salertaxno");
        if (!uploadFlag) {
            if ("1".equals(this.getModel().getValue("enteridentity"))) {
                taxNo = (String) this.getModel().getValue("buyertaxno");
            }
        }
        // 根据发票主体判断是否是蓝企通渠道
        if (EnterpriseHelper.isLqptChannel(taxNo)) {
            this.getView().setVisible(Boolean.FALSE, "account");
            return;
        } else {
            this.getView().setVisible(Boolean.TRUE, "account");
            // Builds the account dropdown from the accounts held for this tax number;
            // Pair.getValue supplies the option map.
            DynamicObject accountObj = AllEleAuthHelper.getAccountByTaxNo(taxNo);
            Pair<String, Map<String, String>> accountList = AllEleAuthHelper.getAccountList(accountObj, true);
            // 给开票账号赋值
            ViewUtil.setDropDownViewData(this, "account", accountList.getValue());

            // A preselected account from the custom parameters is applied only when the form is in
            // add-new status.
            OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
            if (OperationStatus.ADDNEW.equals(operationStatus)) {
                String account = (String) this.getView().getFormShowParameter().getCustomParam("account");
                if (StringUtils.isNotBlank(account)) {
                    this.getModel().setValue("account", account);
                }
            }
        }

        dealSetBuyerNameFieldMethod(uploadStatus);
    }

    /**
     * 按原行号缓存明细的数量、单价、含税单价
     */
    private void cacheRedConfirmItems() {
        // Rebuilds the whole cache as a JSON object keyed by originseq. For rows with originseq 1
        // and 2 it stores {"1":{num,unitprice,taxunitprice},"2":{...}}. A repeated originseq keeps
        // the later row, and an empty item list leaves the earlier cache untouched.
        DynamicObjectCollection itemList = this.getModel().getEntryEntity("items");
        JSONObject blueInvoiceItems = new JSONObject();
        if (CollectionUtils.isNotEmpty(itemList)) {
            for (DynamicObject dynamicObject : itemList) {
                JSONObject blueInvoiceItem = new JSONObject();
                blueInvoiceItem.put("num", dynamicObject.get("num"));
                blueInvoiceItem.put("unitprice", dynamicObject.get("unitprice"));
                blueInvoiceItem.put("taxunitprice", dynamicObject.get("taxunitprice"));
                blueInvoiceItems.put(dynamicObject.getString("originseq"), blueInvoiceItem);
            }
            this.getPageCache().put("blueInvoiceItems", blueInvoiceItems.toJSONString());
        }
    }

    /**
     * Upload statuses other than "0" and "2" leave the buyer name's enabled state as it was.
     */
    private void dealSetBuyerNameFieldMethod(Object uploadStatus) {
        // 上传状态为0或2时，按审批状态控制购方名称是否可编辑
        if ("0".equals(uploadStatus) || "2".equals(uploadStatus)) {
            // 状态为B、C时不允许编辑购方名称
            String approvalStatus = (String) this.getModel().getValue("status");
            if ("B".equals(approvalStatus) || "C".equals(approvalStatus)) {
                this.getView().setEnable(false, "buyername");
            } else {
                this.getView().setEnable(true, "buyername");
            }
        }
    }

    /**
     * A null disableKey means nothing is disabled and all three fields are enabled. Otherwise the
     * fields to enable are ITEM_DISABLE_KEY minus disableKey: {"num"} yields
     * {"taxamount","amount"}, and the full array yields an empty set.
     */
    private void setItemValueAndDisable(String[] disableKey) {
        boolean emptyFlag = false;
        Object redReason = this.getModel().getValue("redreason");
        // The sales-discount reason blanks quantity, unit price and tax-inclusive unit price on
        // every row instead of restoring them.
        if (RedConfirmBillRedReasonEnum.SALES_DISCOUNTS.getCode().equals(redReason)) {
            emptyFlag = true;
        }

        DynamicObjectCollection itemList = this.getModel().getEntryEntity("items");
        String[] ableKey = RedConfirmBillAddPlugin.ITEM_DISABLE_KEY;
        if (null != disableKey) {
            ableKey = Arrays.asList(RedConfirmBillAddPlugin.ITEM_DISABLE_KEY)
                    .stream().filter(n -> !Arrays.asList(disableKey).contains(n)).collect(Collectors.toList())
                    .toArray(new String[0]);
        }
        for (int i = 0; i < itemList.size(); i++) {
            DynamicObject itemObject = itemList.get(i);
            if (emptyFlag) {
                itemObject.set("num", "");
                itemObject.set("unitprice", "");
                itemObject.set("taxunitprice", "");
            } else {
                // A value counts as empty when it is blank or numerically zero, so "0.00" also
                // qualifies. A non-numeric string would make the BigDecimal constructor throw.
                boolean numIsNull = StringUtils.isEmpty(itemList.get(i).getString("num"))
                        || BigDecimal.ZERO.compareTo(new BigDecimal(itemList.get(i).getString("num"))) == 0;
                boolean unitPirceIsNull = StringUtils.isEmpty(itemList.get(i).getString("unitprice"))
                        || BigDecimal.ZERO.compareTo(new BigDecimal(itemList.get(i).getString("unitprice"))) == 0;
                boolean taxUnitPriceIsNull = StringUtils.isEmpty(itemList.get(i).getString("taxunitprice"))
                        || BigDecimal.ZERO.compareTo(new BigDecimal(itemList.get(i).getString("taxunitprice"))) == 0;
                // 数量、单价、含税单价都为空时才从缓存中回填
                String blueInvoiceItems = this.getPageCache().get("blueInvoiceItems");
                // Refilling only when all three are empty restores rows that an earlier
                // sales-discount pass cleared, while keeping any value the user has typed.
                if (numIsNull && unitPirceIsNull && taxUnitPriceIsNull && StringUtils.isNotEmpty(blueInvoiceItems)) {
                    JSONObject blueInvoiceItemJSON = JSONObject.parseObject(blueInvoiceItems);
                    // The cache is keyed by originseq (see cacheRedConfirmItems) and read here by
                    // the same key for each row.
                    JSONObject blueInvoiceItem = blueInvoiceItemJSON.getJSONObject(itemList.get(i).getString("originseq"));
                    if (null != blueInvoiceItem && !blueInvoiceItem.isEmpty()) {
                        itemObject.set("num", blueInvoiceItem.getString("num"));
                        itemObject.set("unitprice", blueInvoiceItem.getString("unitprice"));
                        itemObject.set("taxunitprice", blueInvoiceItem.getString("taxunitprice"));
                    }
                }
            }
            // A row with no quantity gets num disabled here. The enable step at the end of the
            // loop runs last, so num is enabled again when it is in ableKey.
            if (MathUtils.isNullOrZero(itemObject.getBigDecimal("num"))) {
                this.getView().setEnable(false, i, "num");
            }
            if (null != disableKey) {
                this.getView().setEnable(false, i, disableKey);
            }
            if (null != ableKey && ableKey.length != 0) {
                this.getView().setEnable(true, i, ableKey);
            }
        }

        // Writes the edited collection back to the model and then refreshes the grid, so the
        // blanked or restored values show.
        this.getModel().setValue("items", itemList);
        // 刷新明细
        this.getView().updateView("items");
    }

    /**
     * Toolbar clicks on both toolbars reach itemClick and beforeItemClick, and picker events on
     * goodsid and taxratecodeid reach this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        // 注册工具栏点击监听
        addItemClickListeners("tbmain", "advcontoolbarap");
        // 注册单据体单元格点击事件
        addClickListeners("goodscode", "goodsname");
        addF7SelectListener("goodsid", "taxratecodeid");
    }

    /**
     * Keys with no matching BasedataEdit control are skipped without error.
     */
    private void addF7SelectListener(String... keys) {
        for (String key : keys) {
            BasedataEdit basedataEdit = this.getView().getControl(key);
            if (basedataEdit != null) {
                basedataEdit.addAfterF7SelectListener(this);
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }

    /**
     * The edittax toolbar item unlocks the tax column on every current row.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (EDIT_TAX.equals(itemKey)) {
            setItemTaxEnable(true);// 税额列字段可编辑
        }
    }

    /**
     * Submit, confirm and red first pass the risk check. A blocking result cancels the click, and
     * confirmCallBack later resumes it through the callback key built here.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // 对发送认证进行风险控制校验
        if (BTN_SUBMIT.equals(itemKey) || "btn_confirm".equals(itemKey) || "btn_red".equals(itemKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            List<DynamicObject> list = Collections.singletonList(dataEntity);
            // The prefix risk_control_check_ lets confirmCallBack recover the button key, for
            // example risk_control_check_btn_red gives btn_red.
            String callbackKey = "risk_control_check_" + itemKey;
            RiskControlRecordConstant.ExecuteActionEnum executeAction = RiskControlRecordConstant.ExecuteActionEnum.getExecuteActionEnumByButtonKey(itemKey);
            boolean antiReplayControlFlag = BillRiskControlService.riskControl(list, "sim_red_confirm_bill", executeAction, this, callbackKey);
            if (antiReplayControlFlag) {
                evt.setCancel(true);
                return;
            }
        }
        // Only the submit key continues past this point.
        if (!BTN_SUBMIT.equals(evt.getItemKey())) {
            return;
        }
        switch (itemKey) {
            case EDIT_TAX:
                setItemTaxEnable(true);// 税额列字段可编辑
                break;
            case BTN_SUBMIT:// 校验配置的登录账号是否可用
                submitRedConfirm(evt);
                break;
            case BTN_ADDROW:
                break;
            default:
                break;
        }
    }

    /**
     * Affects only rows present now; rows added later are not covered by this call.
     */
    private void setItemTaxEnable(boolean editAble) {
        DynamicObjectCollection itemList = this.getModel().getEntryEntity("items");
        for (int i = 0; i < itemList.size(); i++) {
            this.getView().setEnable(editAble, i, "tax");
        }
    }

    /**
     * Item-field changes go to RedConfirmBillAddControl or editTax and return. Only invoicetype
     * and redreason fall through to the red-reason checks and the editability refresh at the end.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String name = e.getProperty().getName();
        EntryGrid entryGrid = this.getView().getControl("items");
        int[] rows = entryGrid.getSelectRows();
        // The first selected grid row is taken as the edited row, and row 0 is used when none is
        // selected.
        int editIndex = 0;
        if (rows.length > 0) {
            editIndex = rows[0];
        }
        // Only the first entry of the change set is read.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        switch (name) {
            case "num":
                RedConfirmBillAddControl.editNum(this, editIndex, (BigDecimal) newValue, (BigDecimal) oldValue);
                return;
            case "amount":
                RedConfirmBillAddControl.editAmount(this, editIndex, (BigDecimal) newValue, (BigDecimal) oldValue);
                return;
            case "unitprice":
                RedConfirmBillAddControl.editUnitPrice(this, editIndex, (BigDecimal) newValue, (BigDecimal) oldValue);
                return;
            case "taxunitprice":
                RedConfirmBillAddControl.editTaxUnitPrice(this, editIndex, (BigDecimal) newValue,
                        (BigDecimal) oldValue);
                return;
            case "taxamount":
                RedConfirmBillAddControl.editTaxAmount(this, editIndex, (BigDecimal) newValue, (BigDecimal) oldValue);
                return;
            case "tax":
                editTax(editIndex, (BigDecimal) newValue, (BigDecimal) oldValue);
                return;
            case "taxrate":
                RedConfirmBillAddControl.editTaxRate(this, editIndex, (String) newValue);
                return;
            case "invoicetype":
                // Mirrors the invoice type into originalinvoicetype and sets iselepaper to "1" for
                // paper types and "0" otherwise.
                this.getModel().setValue("originalinvoicetype", newValue);
                if (InvoiceUtils.isPaperInvoice((String) newValue)) {
                    this.getModel().setValue("iselepaper", "1");
                } else {
                    this.getModel().setValue("iselepaper", "0");
                }
                break;
            case "redreason":
                break;
            default:
                return;
        }
        // Reason, remaining amount and taxed type are read after the switch so both fall-through
        // cases run the same checks.
        Object redReason = this.getModel().getValue("redreason");
        String remainRedAmount = this.getPageCache().get("remainRedAmount");
        String taxedtype = this.getPageCache().get("taxedtype");
        Object invoiceamount = this.getModel().getValue("invoiceamount");
        // The invoice-error reason requires the bill total to equal the full remaining amount
        // negated. With remainRedAmount 100, an invoiceamount of -100 passes and -60 is refused
        // with a notification.
        if (RedConfirmBillRedReasonEnum.INVOICE_ERR.getCode().equals(redReason) && StringUtils.isNotEmpty(remainRedAmount)
                && new BigDecimal(invoiceamount.toString()).compareTo(new BigDecimal(remainRedAmount).negate()) != 0) {
            this.getView().getModel().setValue("redreason", oldValue);
            this.getView().showErrorNotification(ResManager.loadKDString("当前所选号码已进行部分红冲，不支持红冲原因为【开票有误】！",
                    "RedConfirmBillAddDialogPlugin_12", "imc-sim-formplugin"));
            return;
        }
        // The sales-return reason is refused when the cached taxed type is the reduced-tax value.
        if (RedConfirmBillRedReasonEnum.SALES_RETURN.getCode().equals(redReason)
                && TaxedTypeEnum.all_e_reduced_tax.getValue().equals(taxedtype)) {
            this.getView().getModel().setValue("redreason", oldValue);
            this.getView().showErrorNotification(ResManager.loadKDString("当前所选号码征税方式为减按计征，不支持红冲原因为【销货退回】！",
                    "RedConfirmBillAddDialogPlugin_22", "imc-sim-formplugin"));
            return;
        }
        // Reapplies item editability and value refills for the accepted reason.
        readReasonShowView();
    }

    /**
     * 编辑行税额
     */
    private void editTax(int editIndex, BigDecimal newTax, BigDecimal oldTax) {
        // Init mode keeps the amount write below from firing propertyChanged again, so the edit is
        // not processed twice.
        this.getModel().beginInit();
        try {
            // Item tax must be zero or negative; a positive value is rejected and the old tax is
            // put back.
            if (BigDecimalUtil.greaterZero(newTax)) {
                this.getView().showTipNotification(ResManager.loadKDString("明细税额不能大于0",
                        "RedConfirmBillAddPlugin_2", "imc-sim-formplugin"), SimCommonConstant.SHOW_TIME);
                this.getModel().setValue("tax", oldTax, editIndex);
                return;
            }
            BigDecimal itemTaxAmount = (BigDecimal) this.getModel().getValue("taxamount", editIndex);
            // With a tax-inclusive amount of -113, a tax of -13 passes and -120 is refused because
            // 120 exceeds 113.
            if (itemTaxAmount.abs().compareTo(newTax.abs()) < 0) {
                this.getView().showTipNotification(ResManager.loadKDString("明细税额绝对值不能大于含税金额绝对值",
                        "RedConfirmBillAddPlugin_3", "imc-sim-formplugin"), SimCommonConstant.SHOW_TIME);
                this.getModel().setValue("tax", oldTax, editIndex);
                return;
            }
            // The net amount is the tax-inclusive amount minus tax, for example -113 - (-13) =
            // -100.
            BigDecimal itemAmount = itemTaxAmount.subtract(newTax);
            this.getModel().setValue("amount", itemAmount, editIndex);
        } finally {
            // The finally block ends init mode and refreshes the grid on every path. The
            // recalculation after it runs only when no rejection returned early.
            this.getModel().endInit();
            this.getView().updateView("items");
        }
        // 更新总金额信息，执行其他相关金额字段的计算方法
        RedConfirmBillAddControl.updateField(this, editIndex, null);
        // 计算表单总金额，税额等
        RedConfirmBillAddControl.countHeadAmount(this);
    }

    /**
     * 发送认证
     */
    private void submitRedConfirm(BeforeItemClickEvent evt) {
        // This marker exists only while the save call runs, and it tells afterDoOperation to
        // suppress that save's message and skip its refresh.
        getPageCache().put("save", "save");
        OperationResult operationResult = this.getView().invokeOperation("save", OperateOption.create());
        getPageCache().remove("save");
        if (!operationResult.isSuccess()) {
            this.getView().showErrorNotification(OperationConstant.getErrorMsg(operationResult));
            evt.setCancel(true);
            return;
        }
        // When the save fails, the click is cancelled with the save errors shown; otherwise the
        // login check below decides.
        Map<String, Object> params = new HashMap<>(4);
        // Applicant "2" uses the seller's tax number, or the buyer's when specialtype is "02". Any
        // other applicant uses the buyer's.
        String taxNo;
        // 根据申请方确定校验登录信息的税号
        if ("2".equals(this.getModel().getValue("applicant"))) {
            taxNo = (String) this.getModel().getValue("salertaxno");
            if ("02".equals(this.getModel().getValue("specialtype"))) {
                taxNo = (String) this.getModel().getValue("buyertaxno");
            }
        } else {
            taxNo = (String) this.getModel().getValue("buyertaxno");
        }
        params.put("salertaxno", taxNo);
        params.put("account", this.getModel().getValue("account"));
        // When a login is needed, the click is cancelled. closedCallBack re-invokes the submit
        // operation once the bdm_tax_login form returns data.
        if (AllEleServiceHelper.isNeedLogin(this, params)) {
            evt.setCancel(true);
        }
    }


    /**
     * Save validates traveler and transport rows and limits the remark length, and btn_red passes
     * the creating org. For deleteentry, the cached items for the selected rows are dropped before
     * the rows go, while their originseq can still be read.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("save".equals(operateKey)) {
            DynamicObject dynamicObject = this.getModel().getDataEntity();
            // 统一字段校验
            String billNo = dynamicObject.getString("orderno");
            DynamicObjectCollection itemObjectCollection = dynamicObject.getDynamicObjectCollection("items");
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("travelers");
            try {
                // Any validation failure is rethrown as KDBizException, which stops the save with
                // the original message.
                InvoiceOriginalFormControl.dealCheckTravelerItemMethod(billNo, itemObjectCollection, dynamicObjectCollection);
                InvoiceOriginalFormControl.dealCheckTransportTypeMethod(dynamicObjectCollection);
            } catch (Exception e) {
                throw new KDBizException(e.getMessage());
            }

            // 备注超过450字符时，按组织配置截取，否则报错
            String remark = dynamicObject.getString("remark");
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("org"));
            // A remark longer than 450 characters is cut to 450 when the org allows cutting and
            // otherwise rejects the save. A null remark becomes "null" here and never exceeds the
            // limit.
            if (String.valueOf(remark).length() > 450) {
                if (InvoiceUtils.isCutRemark(orgId)) {
                    dynamicObject.set("remark", InvoiceUtils.cutRemarkChar(remark, 450));
                } else {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]，原蓝票号码[%2$s]的红字确认单备注超长", "RedConfirmBillSaveValidator_26", "imc-sim-formplugin"), dynamicObject.getString("billno"), dynamicObject.getString("originalinvoiceno")));
                }
            }
        } else if ("btn_red".equals(operateKey)) {
            // The creating org's id travels as the option variable org of the btn_red operation.
            operate.getOption().setVariableValue("org", String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("createorg"))));
        } else if ("deleteentry".equals(operateKey)) {
            // 删除行前清除缓存中对应的明细项
            clearCacheRedConfirmItem();
        }
    }

    /**
     * Refreshes, relocks the tax column or recomputes totals depending on the operation that just
     * finished.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case BTN_SUBMIT:
                this.getView().invokeOperation("refresh");
                if (args.getOperationResult().isSuccess()) {
                    setItemTaxEnable(false);
                }
                break;
            case "save":
                // A save started by submitRedConfirm has its message hidden and no refresh; a save
                // started by the user refreshes the form.
                if (StringUtils.isNotBlank(this.getPageCache().get("save"))) {
                    args.getOperationResult().setShowMessage(false);
                } else {
                    this.getView().invokeOperation("refresh");
                }
                if (args.getOperationResult().isSuccess()) {
                    setItemTaxEnable(false);
                }
                break;
            case "btn_red":
                // The red operation's message is parsed as JSON and enriched with the operation
                // key and the successful primary keys before being handed on.
                OperationResult operationResult = args.getOperationResult();
                operationResult.setShowMessage(false);
                if (!operationResult.isSuccess()) {
                    this.getView().showTipNotification(OperationConstant.getErrorMsg(operationResult));
                    return;
                }
                String message = operationResult.getMessage();
                JSONObject json = JSONObject.parseObject(message);
                json.put("operateKey", operateKey);
                json.put("pkIds", operationResult.getSuccessPkIds());
                // 开票申请单已确认应收时，先让用户确认是否冲销应收单
                if (json.containsKey("cancelOrRedArInvoiceBillPks")) {
                    this.getPageCache().put("cancelOrRedArInvoiceBillPks", json.toJSONString());
                    ViewUtil.openNormalConfirm(this, ResManager.loadKDString("开票申请单已确认应收，红冲发票将冲销开票申请单所关联的财务应收单，是否继续？", "RedConfirmBillListPlugin_55", "imc-sim-formplugin"), "cancelOrRedArInvoice");
                    return;
                }
                new RedConfirmBillIssueControl().handlerRedConfirmIssue(this, json);
                break;
            case "deleteentry":
                // Header totals are recomputed after rows are removed.
                RedConfirmBillAddControl.countHeadAmount(this);
                break;
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
                // Workflow operations can change the approval status, so the buyer-name
                // editability is re-evaluated.
                Object uploadStatus = this.getModel().getValue("uploadstatus");
                dealSetBuyerNameFieldMethod(uploadStatus);
                break;
            case BTN_ADDROW:
                // Adding rows does not create blanks here; it opens a picker of original items
                // that can still be reversed.
                addRedConfirmRows();
                break;
            default:
                break;
        }

    }

    /**
     * 删除行时清除缓存中对应的明细项
     */
    private void clearCacheRedConfirmItem() {
        // With no cache there is nothing to remove. Otherwise, each selected row's originseq key
        // is dropped so later refills no longer find it.
        String blueInvoiceItemStr = this.getPageCache().get("blueInvoiceItems");
        if (StringUtils.isBlank(blueInvoiceItemStr)) {
            return;
        }
        JSONObject blueInvoiceItems = JSONObject.parseObject(blueInvoiceItemStr);

        IDataModel model = getModel();
        EntryGrid entry = getControl("items");
        int[] selectRows = entry.getSelectRows();
        for (int selectRow : selectRows) {
            Object originalSeq = model.getValue("originseq", selectRow);
            blueInvoiceItems.remove(String.valueOf(originalSeq));
        }
        this.getPageCache().put("blueInvoiceItems", blueInvoiceItems.toJSONString());
    }

    /**
     * 添加行，弹出原蓝票可红冲明细列表供选择
     */
    private void addRedConfirmRows() {
        // The original number is required; the code may be blank and is passed along as read.
        String invoiceCode = (String) this.getModel().getValue("originalinvoicecode");
        String invoiceNo = (String) this.getModel().getValue("originalinvoiceno");
        if (StringUtils.isBlank(invoiceNo)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("原蓝票号码不能为空。", "RedConfirmBillAddPlugin_5", "imc-sim-formplugin"));
            return;
        }

        // Collects the original item ids already on the bill so the picker excludes them, which
        // prevents the same item being added twice.
        DynamicObject redConfirm = this.getModel().getDataEntity(true);
        DynamicObjectCollection redConfirmItems = redConfirm.getDynamicObjectCollection("items");
        Set<Object> oriItemIdSet = new HashSet<>(redConfirmItems.size());
        for (DynamicObject redConfirmItem : redConfirmItems) {
            Object oriItemId = redConfirmItem.get("originalinvoiceitemid");
            if (oriItemId != null) {
                oriItemIdSet.add(oriItemId);
            }
        }

        // Looks the original up only in sim_vatinvoice by code and number and needs only its id.
        DynamicObject invoice = QueryServiceHelper.queryOne("sim_vatinvoice", "id",
                InvoiceQueryUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo).toArray());
        if (invoice == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("销项票池未找到对应原蓝票信息。", "RedConfirmBillAddPlugin_7", "imc-sim-formplugin"));
            return;
        }

        QFilter qFilter = new QFilter("invoiceid", "=", invoice.get("id"));
        if (!oriItemIdSet.isEmpty()) {
            qFilter.and("id", "not in", oriItemIdSet);
        }

        // Only rows whose rowtype is not "1" and which have a positive amount and a positive
        // remaining reversible amount are offered.
        qFilter.and("rowtype", "!=", "1").and("amount", ">", BigDecimal.ZERO).and("itemremainredamount", ">",
                BigDecimal.ZERO);

        // Checks that at least one row matches before opening the list, so an empty picker is
        // never shown.
        if (!QueryServiceHelper.exists("sim_vatinvoice_item", qFilter.toArray())) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("无可红冲明细。", "RedConfirmBillAddPlugin_6", "imc-sim-formplugin"));
            return;
        }

        Map<String, Object> customParams = new HashMap<>(1);
        customParams.put("invoiceId", invoice.get("id"));

        // The selection comes back through closedCallBack under the action id sim_vatinvoice_item.
        ViewUtil.openListPage(this, qFilter, "sim_vatinvoice_item", "sim_vatinvoice_item", true, true, null, customParams,
                null);
    }

    /**
     * Each branch is keyed by action id. The tax login retries submit, and closing the issue form
     * refreshes whether or not it returned data.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if ("bdm_tax_login".equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
            this.getView().invokeOperation(BTN_SUBMIT);
        }

        if ("sim_red_confirmbill_issue".equals(closedCallBackEvent.getActionId())) {
            this.getView().invokeOperation("refresh");
        }

        // The account and item-picker branches below both need returned data, so a null return
        // stops here.
        if ((closedCallBackEvent.getReturnData()) == null) {
            return;
        }
        if ("sim_red_coinfirm_account".equals(closedCallBackEvent.getActionId())) {
            JSONObject json = (JSONObject) closedCallBackEvent.getReturnData();
            new RedConfirmBillIssueControl().executeBatchRed(this, json);
        }
        if ("sim_vatinvoice_item".equals(closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection itemIds = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            fillinItemByOriItems(itemIds);
        }
    }

    /**
     * 根据原票明细填写红字确认单明细
     */
    private void fillinItemByOriItems(ListSelectedRowCollection itemIds) {
        // Items are loaded in rowno order with all their properties, and one new row is created
        // for each.
        Object[] primaryKeyValues = itemIds.getPrimaryKeyValues();
        DynamicObject[] items = BusinessDataServiceHelper.load("sim_vatinvoice_item",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_item"), new QFilter("id", "in", primaryKeyValues).toArray(),
                "rowno");
        IDataModel model = this.getModel();
        // Init mode stops the setValue calls below from triggering propertyChanged, so header
        // totals are summed here instead of through RedConfirmBillAddControl.
        model.beginInit();
        // The running totals start from the current header values, so the amounts of rows already
        // on the bill are kept.
        BigDecimal invoiceAmount = (BigDecimal) this.getModel().getValue("invoiceamount");
        BigDecimal totalTax = (BigDecimal) this.getModel().getValue("totaltax");
        BigDecimal totalAmount = (BigDecimal) this.getModel().getValue("totalamount");
        // Checks whether the original's row numbers start at zero, which decides the originseq
        // offset below.
        boolean startZero = RedConfirmBillHelper.checkOriginalInvoiceStartZero((String)this.getModel().getValue("originalinvoicecode"),
                (String)this.getModel().getValue("originalinvoiceno"));
        int[] indexArr = model.batchCreateNewEntryRow("items", items.length);
        for (int i = 0; i < items.length; i++) {
            DynamicObject item = items[i];
            // 基础信息设置
            int index = indexArr[i];
            // When the original invoice's row numbers start at zero they are shifted by one, so
            // originseq matches the cache keys read back in setItemValueAndDisable.
            // Example: rowno 0 becomes originseq 1.
            model.setValue("originseq", startZero? item.getInt("rowno") + 1 : item.getInt("rowno"), index);
            model.setValue("goodsname", item.get("goodsname"), index);
            model.setValue("specification", item.get("specification"), index);
            model.setValue("unit", item.get("unit"), index);
            model.setValue("taxrate", item.get("taxrate"), index);
            model.setValue("goodscode", item.get("goodscode"), index);
            // New rows are always rowtype "0"; the original item id is stored so addRedConfirmRows
            // can exclude this item next time.
            model.setValue("rowtype", "0", index);
            model.setValue("billsourceid", item.get("billsourceid"), index);
            model.setValue("originalinvoiceitemid", item.get("id"), index);
            model.setValue("taxpremark", item.get("taxpremark"), index);
            model.setValue("zzstsgl", item.get("zzstsgl"), index);
            // 金额设置，负数
            model.setValue("amount", item.getBigDecimal("itemremainredamount").negate(), index);
            // Every row amount is the negated remaining amount. For a remaining amount of 100 and
            // remaining tax of 13, the row gets amount -100, tax -13 and tax-inclusive amount
            // -113, and the header totals drop by the same.
            model.setValue("tax", item.getBigDecimal("itemremainredtax").negate(), index);
            BigDecimal taxAmount = item.getBigDecimal("itemremainredamount").add(item.getBigDecimal("itemremainredtax")).negate();
            model.setValue("taxamount", taxAmount, index);

            invoiceAmount = invoiceAmount.add(item.getBigDecimal("itemremainredamount").negate());
            totalTax = totalTax.add(item.getBigDecimal("itemremainredtax").negate());
            totalAmount = totalAmount.add(taxAmount);
            // 数量，单价设置
            if (!RedConfirmBillRedReasonEnum.SALES_DISCOUNTS.getCode().equals(this.getModel().getValue("redreason"))
                    && !MathUtils.isNullOrZero(item.getBigDecimal("unitprice"))) {
                // Quantity and prices are set only when the reason is not sales discount and the
                // original has a non-zero unit price; the quantity is the negated remaining
                // quantity.
                model.setValue("num", item.getBigDecimal("itemremainrednum").negate(), index);
                // Equal remaining and original amounts mean nothing has been reversed yet, so the
                // original unit prices are reused.
                if (item.getBigDecimal("itemremainredamount").compareTo(item.getBigDecimal("amount")) == 0) {
                    // 全额红冲时直接填写原单价
                    model.setValue("unitprice", item.getBigDecimal("unitprice"), index);
                    model.setValue("taxunitprice", item.getBigDecimal("taxunitprice"), index);
                } else {
                    // 部分红冲时有红冲单价则使用红冲单价，否则按剩余可红冲金额和数量计算单价
                    if (MathUtils.isNullOrZero(item.getBigDecimal("redprice"))) {
                        // With no reversal price, the price is the remaining amount divided by the
                        // remaining quantity at 13 decimals, half-up. For example 60 / 3 =
                        // 20.0000000000000.
                        model.setValue("unitprice", item.getBigDecimal("itemremainredamount")
                                .divide(item.getBigDecimal("itemremainrednum"), 13, BigDecimal.ROUND_HALF_UP), index);
                    } else {
                        model.setValue("unitprice", item.getBigDecimal("redprice"), index);
                    }
                    // The tax-inclusive unit price divides the negative tax-inclusive amount by
                    // the negated quantity. For example -67.8 / -3 = 22.6000000000000.
                    model.setValue("taxunitprice", taxAmount.divide(item.getBigDecimal("itemremainrednum").negate(), 13, BigDecimal.ROUND_HALF_UP), index);
                }
            }
        }
        model.setValue("invoiceamount", invoiceAmount);
        model.setValue("totaltax", totalTax);
        model.setValue("totalamount", totalAmount);
        // Writes made during init mode are not pushed to the client, so the grid and the three
        // header fields are refreshed explicitly.
        model.endInit();
        IFormView view = this.getView();
        view.updateView("items");
        // 刷新表头金额
        view.updateView("invoiceamount");
        // After the refresh, the cache is rebuilt to include the new rows' originseq keys, and
        // then the red-reason rules are applied to every row. That order keeps the original prices
        // cached before a sales-discount reason blanks them.
        view.updateView("totaltax");
        view.updateView("totalamount");

        // 缓存明细的数量和单价
        cacheRedConfirmItems();
        // 设置字段清零，写值
        readReasonShowView();
    }

    /**
     * F7框选择后的操作
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent event) {
        // Nothing is done when no item row is selected; the first selected row receives the
        // change.
        String key = ((Control) event.getSource()).getKey();
        EntryGrid grid = this.getControl("items");
        int[] rows = grid.getSelectRows();
        if (rows.length < 1) {
            return;
        }
        int selectRow = grid.getSelectRows()[0];
        switch (key) {
            case "goodsid":
                RedConfirmBillAddControl.editGoodsId(this, event, selectRow);
                break;
            case "taxratecodeid":
                // The chosen tax-rate code's mergecode is copied into goodscode on the same row.
                DynamicObject taxCode = (DynamicObject) this.getModel().getValue("taxratecodeid", selectRow);
                this.getModel().setValue("goodscode", taxCode.get("mergecode"), selectRow);
                break;
            default:
                break;
        }
    }

    /**
     * Picking goods is blocked until the tax-inclusive flag hsbz is set, and the user is told why.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = ((Control) e.getSource()).getKey();
        if ("goodsid".equals(key) && StringUtils.isBlank((String) this.getModel().getValue("hsbz"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请先设置含税标志",
                    "RedConfirmBillAddPlugin_4", "imc-sim-formplugin"));
            e.setCancel(true);
        }

    }

    /**
     * 确认框回调：风险控制确认后继续执行操作，或确认冲销应收后继续红冲
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        // A cancelled dialog ends here. Any other result is handled by its callback id.
        if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
            return;
        }
        String callBackId = StringUtils.defaultString(messageBoxClosedEvent.getCallBackId());
        if (callBackId.startsWith("risk_control_check_")) {
            // Strips the prefix to recover the button key, for example
            // risk_control_check_btn_submit gives btn_submit.
            String key = callBackId.substring(callBackId.indexOf("risk_control_check_") + "risk_control_check_".length());
            BillRiskControlService.unlockRiskRecord(this);
            // Replaying beforeItemClick repeats the risk check and, for submit, the save and login
            // check. The operation runs only when that replay is not cancelled.
            BeforeItemClickEvent evt = new BeforeItemClickEvent(new Object(), key, key);
            this.beforeItemClick(evt);
            if (!evt.isCancel()) {
                this.getView().invokeOperation(key);
            }
        } else if ("cancelOrRedArInvoice".equals(callBackId)) {
            // Resumes the red flow with the JSON that afterDoOperation stored before asking about
            // receivables.
            new RedConfirmBillIssueControl().handlerRedConfirmIssue(this, JSONObject.parseObject(this.getPageCache().get("cancelOrRedArInvoiceBillPks")));
        }
    }

    /**
     * The default disables all three fields. Sales return leaves num editable, service cut enables
     * all three, and sales discount enables tax-inclusive amount and amount but locks num.
     */
    private void readReasonShowView() {
        Object redReason = this.getModel().getValue("redreason");
        String[] disableKey = RedConfirmBillAddPlugin.ITEM_DISABLE_KEY;
        // 按红冲原因确定不可编辑的明细字段
        if (RedConfirmBillRedReasonEnum.SALES_RETURN.getCode().equals(redReason)) {
            disableKey = new String[]{"taxamount", "amount"};
        } else if (RedConfirmBillRedReasonEnum.SERVICE_CUT.getCode().equals(redReason)) {
            disableKey = null;
        } else if (RedConfirmBillRedReasonEnum.SALES_DISCOUNTS.getCode().equals(redReason)) {
            disableKey = new String[]{"num"};
        }
        // 差额征税的发票，明细字段都不可编辑
        String taxedtype = this.getPageCache().get("taxedtype");
        // Both deduction taxed types override the reason and lock all three fields; deleting rows
        // is disabled as well.
        if (TaxedTypeEnum.all_e_deduction.getValue().equals(taxedtype) || TaxedTypeEnum.all_e_deduction_full.getValue().equals(taxedtype)) {
            disableKey = RedConfirmBillAddPlugin.ITEM_DISABLE_KEY;
            // 差额征税时删除行按钮不可用
            this.getView().setEnable(Boolean.FALSE, "deleterow");
        }
        // Applies the chosen set. This also blanks or refills quantities and prices according to
        // the current reason.
        setItemValueAndDisable(disableKey);
    }


}
