/*
 * Drives the single-invoice issuing form. It first picks one entry mode from the show parameters
 * and sets the form up for it. It then reacts to field edits, toolbar clicks, dialog returns and
 * events from the embedded custom control (customcontrolap), and finally hands the cached item
 * rows to IssueInvoiceHelper to issue, save or preview. State shared between events lives in the
 * page cache as string flags, such as batchSave, btnpreview, waitFromBill, issueItemData and the
 * has_change_* markers, which tell a rollback made by the code apart from a user edit. An
 * openinvoice custom event passes a risk check that may pause it behind a confirm before
 * startIssueInvoice runs the pre-checks and the issue call.
 */
package kd.imc.sim.formplugin.issuing;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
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
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.table.EstateLeaseConstant;
import kd.imc.bdm.common.enums.CancelRedEum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.model.TailCheckResult;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.ComboEditUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.AllEleLqAddressSplitUtil;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.bill.originalbill.InvoiceOriginalFormPlugin;
import kd.imc.sim.formplugin.bill.originalbill.control.InvoiceOriginalFormControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceBaseControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceCopyControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceCustomViewControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceEInvoiceControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceEditControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoicePropertyChangeControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceRedControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceScanControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceViewCloseCallBackControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceWaitControl;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceHelper;
import kd.imc.sim.formplugin.issuing.helper.TailDifferenceHelper;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 开票详情 - 单张开票 入口
 */
public class CreateInvoicePlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener,
AfterF7SelectListener {

    /**
     * Static so that the static startIssueInvoice can log the item payload; afterCreateNewData
     * also logs the prebuilt order number and any initialisation failure here.
     */
    private static final Log LOGGER = LogFactory.getLog(CreateInvoicePlugin.class);

    /**
     * Toolbar container whose item clicks reach itemClick once registerListener has added it.
     */
    private static final String KEY_TOOL_BAR = "toolbarap";

    /**
     * Adds list filters for the F7 pickers this plugin listens on. The two estate pickers are
     * narrowed by estatetype according to the current specialtype code, and the organisation
     * picker is narrowed to the user's permitted organisations. A key or special type with no
     * matching case adds nothing, so the picker keeps only its standard query.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 按特定业务类型和组织权限过滤可选数据
        List<QFilter> list = new ArrayList<>(4);
        // The current user's permitted organisations; the user id from RequestContext is text, so
        // it is parsed to long before the lookup.
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(
                Long.parseLong(RequestContext.get().getUserId()));
        Control source = (Control)beforeF7SelectEvent.getSource();
        String key = source.getKey();
        switch (key) {
            case "salebasedata": // 不动产编号
            case "specialindustrynumber":
                String specialType = (String) this.getModel().getValue("specialtype");
                // Special type codes map to stored estatetype values: E03 to buildInfo, E06 to
                // estateLeaseInfo, E05 to sale info. Any other code adds no estate filter.
                switch (specialType) {
                    case "E03":// 建筑服务--基础资料
                        list.add(new QFilter("estatetype","=","buildInfo"));
                    break;
                    case "E06":// 不动产经营租赁--基础资料
                        list.add(new QFilter("estatetype","=","estateLeaseInfo"));
                        break;
                    case "E05":// 不动产销售--基础资料
                        list.add(new QFilter("estatetype","=","estateSaleInfo"));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // When picking an organisation, users without rights to all organisations are limited to
        // their permitted organisation ids; other pickers get only the business-type filters.
        if ("orgid".equals(key) && !userHasPermOrgs.hasAllOrgPerm()) {
            list.add(new QFilter("id", "in", userHasPermOrgs.getHasPermOrgs()));
            beforeF7SelectEvent.setCustomQFilters(list);
        }
        // The list is always applied, so estate filters take effect for the estate pickers even
        // though only orgid reaches the branch above.
        beforeF7SelectEvent.setCustomQFilters(list);
    }

    /**
     * Wires this plugin into the form: toolbar item clicks, the button on saleraddr, the orgid F7
     * filter, plain clicks on more and buyeraddr, the text-edit click on saleprincename through
     * the original-bill form control, and both F7 events on the two estate pickers. Without these
     * registrations, itemClick, click and beforeF7Select would never be called for those controls.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners(new String[] {KEY_TOOL_BAR });
        TextEdit edit = this.getView().getControl("saleraddr");
        edit.addButtonClickListener(this);

        BasedataEdit basedataEdit = this.getView().getControl("orgid");
        basedataEdit.addBeforeF7SelectListener(this);

        this.addClickListeners("more","buyeraddr");
        InvoiceOriginalFormControl.addTextEditClickListener(this,"saleprincename");
        this.addF7SelectListener("specialindustrynumber","salebasedata");
    }

    /**
     * Registers both before- and after-F7 listeners on each given basedata field. A key that has
     * no control on this form is skipped instead of failing.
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
     * After data binding, schedules the setNextInvoiceCodeNo client callback, which clientCallBack
     * handles, and sets the caption of the buyer tax-number field for the current invoice type and
     * special type.
     */
    @Override
    public void afterBindData(EventObject e) {
        this.getView().addClientCallBack("setNextInvoiceCodeNo", 100);
        this.setPurchaseFiled();
    }

    /**
     * Relabels buyertaxno. It gets the ID-number caption for an all-electronic invoice, or an
     * electronic paper one, with special type 02, and the localised taxpayer-number caption
     * otherwise. It runs again after invoice type and special type changes, so the label follows
     * both fields.
     */
    private void setPurchaseFiled() {
        Object invoiceType = this.getModel().getValue("invoicetype");
        Object specialType = this.getModel().getValue("specialtype");
        TextEdit control = this.getView().getControl("buyertaxno");
        boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceType)
                || AllEleAuthHelper.isElePaper(this.getModel().getValue("iselepaper"));
        if (isAllEle && "02".equals(specialType)) {
            control.setCaption(new LocaleString("证件号码:"));
        } else {
            control.setCaption(new LocaleString(ResManager.loadKDString("纳税人识别号", "CreateInvoicePlugin_23", "imc-sim-formplugin",new Object[0])));
        }
    }

    /**
     * Prepares a new form and picks one entry mode from the show parameters, checked in this
     * order: batch edit (invoiceBatchShowFid), blue-to-red (redInvoiceFid), copy (copyissueid),
     * reissue after invalidation (invalidPrimaryKey), scan (scan_pk), and otherwise plain single
     * issue. Only scan and plain single issue set newInitView, which turns on the seller, drawer,
     * bank-display and custom-area setup. Batch edit, red and reissue lock the organisation. Copy
     * returns right after its own setup, so none of the later steps run for it.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        HiddenButtonHelper.hideClose(this,"baritemap2");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        JSONObject data = (JSONObject)formShowParameter.getCustomParam("data");
        // A passed data payload must contain an orgid object, because its get is called without a
        // check. That object's id is kept as invOrg in the page cache when present.
        if (Objects.nonNull(data)) {
            JSONObject orgId = (JSONObject)data.get("orgid");
            Object org = orgId.get("id");
            if (Objects.nonNull(org)) {
                this.getPageCache().put("invOrg", org.toString());
            }
        }
        Object invoiceBatchFid = formShowParameter.getCustomParam("invoiceBatchShowFid");
        Object redInvoiceFid = formShowParameter.getCustomParam("redInvoiceFid");
        Object copyIssueId = formShowParameter.getCustomParam("copyissueid");
        Object singleInvalidFid = formShowParameter.getCustomParam("invalidPrimaryKey");
        Object scanPk = formShowParameter.getCustomParam("scan_pk");
        // 记录开票页面参数中穿过来的红字原因
        Object redReason = formShowParameter.getCustomParam("redreason");
        // 全电户号
        String allEAccount = (String)formShowParameter.getCustomParam("account");

        // 待开票清单
        String waitFromBill = (String)formShowParameter.getCustomParam("waitFromBill");
        // Marks the form as opened from a pending-invoice list. startIssueInvoice later runs the
        // tail-difference check only when this flag is set.
        if (!StringUtils.isEmpty(waitFromBill)) {
            this.getPageCache().put("waitFromBill", waitFromBill);
        }

        // 预制单据编号
        String orderNo = UUID.next();
        // 预制单据编号打印日志
        LOGGER.info("单张开票预制orderNo_" + orderNo);
        // The order number is generated before the mode branches on every open. The reissue branch
        // passes this same number to bindViewFromReIssue.
        this.getModel().setValue("orderno", orderNo);
        // 开票时间
        this.getModel().setValue("issuetime", new Date());
        // 购方类型(默认企业)
        this.getModel().setValue("buyertype", "0");
        // Defaults are written before the mode branches so that the branches can overwrite them:
        // current time, buyer type 0 and the request's organisation.
        this.getModel().setValue("orgid", RequestContext.get().getOrgId());

        // Seller tax number, special type and inventory mark start locked, and several tax-detail
        // fields start hidden. Later steps, such as the batch-edit branch showing specialtype,
        // change this per mode.
        this.getView().setEnable(Boolean.FALSE, new String[] {"salertaxno", "specialtype","inventorymark"});
        this.getView()
                .setVisible(Boolean.FALSE, new String[] {"taxdiffflex", "customsalername", "terminalno", "cardtype","reductiontaxtype"});
        ComboEditUtil.setComboEditDefault(this, "invoicetype");

        boolean allowChangeOrg = true;
        // 是否需要调用初始化
        boolean newInitView = false;

        if (invoiceBatchFid != null) {
            // 如果含有待开票ID 是单据 直接进编辑页面的
            allowChangeOrg = false;
            // Kept for later use: clientCallBack leaves the code and number alone when it is
            // present, and antiReplayControl loads the pending record by this id.
            this.getPageCache().put("invoiceBatchFid", String.valueOf(invoiceBatchFid));
            CreateInvoiceControl.batchJumpShowView(invoiceBatchFid, this);
            // After batchJumpShowView has filled the form, an all-electronic or electronic paper
            // invoice shows specialtype but keeps it and issuetype read-only.
            if (InvoiceUtils.isAllEInvoice((String)this.getModel().getValue("invoicetype"))
                    || AllEleAuthHelper.isElePaper((String)this.getModel().getValue("iselepaper"))) {
                this.getView().setVisible(Boolean.TRUE, new String[] {"specialtype"});
                this.getView().setEnable(Boolean.FALSE, new String[] {"specialtype", "issuetype"});
            }
        } else if (redInvoiceFid != null) {
            allowChangeOrg = false;
            // 蓝票红冲
            CreateInvoiceRedControl.initRedInvoice(this, redInvoiceFid);
        } else {
            // Copy issue fills the form from an existing invoice and returns at once. It skips the
            // red reason, org lock, seller setup, machine-number defaults, electronic-paper
            // handling, taxation style and all-electronic setup below.
            if (null != copyIssueId) {
                CreateInvoiceBaseControl.enableInventoryMark(this);
                CreateInvoiceCopyControl.initCopyIssueView(this, copyIssueId, this.getModel());
                return;
            }
            if (null != singleInvalidFid) {
                // 作废重开 逻辑
                allowChangeOrg = false;
                CreateInvoiceBaseControl.enableInventoryMark(this);
                CreateInvoiceControl.bindViewFromReIssue(orderNo, singleInvalidFid, this);
            } else if (null != scanPk) {
                // 扫码识别开票
                newInitView = true;
                CreateInvoiceScanControl.initScanInvoice(scanPk.toString(), this, this.getView());
            }else {
                newInitView = true;
                // 单张开票逻辑
                this.getPageCache().put("fromSingleIssue", "yes");
                CreateInvoiceBaseControl.enableInventoryMark(this);
            }
        }
        // Modes that load an existing document keep the organisation fixed, because their data was
        // built for that organisation.
        if (!allowChangeOrg) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"orgid"});
        }
        // A failure inside this try is only logged at info level, and form creation goes on. The
        // finally block still sets up the custom item area for scan and plain modes, passing 0 and
        // 0 as its first two arguments.
        try {
            this.getModel().setValue("redreason", redReason);
            if (newInitView) {
                // Order matters here. The seller record is looked up from the organisation already
                // on the model, initSellerData fills the seller fields, and only then is
                // salertaxno read to set up the special-type view.
                CreateInvoiceControl.normalBlueInvoiceInitData(this);
                // 获取销方默认信息
                SaleInfo saleInfo = CreateInvoiceBaseControl.getSaleInfoByOrg(
                        DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("orgid")), this.getView());
                CreateInvoiceBaseControl.initSellerData(this, saleInfo, false);
                CreateInvoiceBaseControl.initSpecialTypeView(this, (String)this.getModel().getValue("salertaxno"),
                        this.getModel().getValue("invoicetype"));
                CreateInvoiceControl.initDrawer(this);
            } else {
                // Modes that loaded existing data keep the buyer property as loaded by making it
                // read-only.
                this.getView().setEnable(Boolean.FALSE, new String[] {"buyerproperty"});
            }

            // A machine number cached as waitInvoiceJQBH is applied only when EquipmentHelper
            // reports it enabled for the current seller tax number. The terminal number follows
            // only if one was cached too.
            String waitInvoiceJQBH = this.getPageCache().get("waitInvoiceJQBH");
            if (StringUtils.isNotEmpty(waitInvoiceJQBH)) {
                Object sellerTaxNo = this.getModel().getValue("salertaxno");
                if (EquipmentHelper.isEnable(sellerTaxNo, waitInvoiceJQBH)) {
                    this.getModel().setValue("jqbh", this.getPageCache().get("waitInvoiceJQBH"));
                    if (this.getPageCache().get("waitInvoiceTerminalNo") != null) {
                        this.getModel().setValue("terminalno", this.getPageCache().get("waitInvoiceTerminalNo"));
                    }
                }
            }

        } catch (Exception ex) {
            LOGGER.info("单张开票 error ", ex);
        } finally {
            if (newInitView) {
                // 自定义内容 初始化
                CreateInvoiceCustomViewControl.initCustomViewData(this, "0", "0", null);
            }
        }

        // Only plain single issue sets fromSingleIssue, so only that mode restores the invoice
        // type remembered in CacheHelper under the single-issue key and refreshes the view that
        // depends on the type.
        if (this.getPageCache().get("fromSingleIssue") != null) {
            String invoiceType = CacheHelper.get(CreateInvoiceBaseControl.getSingleIssueCacheInvoiceTypeKey());
            if (StringUtils.isNotEmpty(invoiceType)) {
                this.getModel().setValue("invoicetype", invoiceType);
                CreateInvoiceBaseControl.updateInvoiceTypeView(InvoiceUtils.isSpecialInvoice(invoiceType), invoiceType,
                        this.getView());
            }
        }

        // For new forms, electronic paper is switched on when AllEleAuthHelper.elePaperSetValue
        // accepts the pair of seller tax number and invoice type.
        if (newInitView) {
            Object sellerTaxNo = this.getModel().getValue("salertaxno");
            Object invoiceType = this.getModel().getValue("invoicetype");
            if (AllEleAuthHelper.elePaperSetValue(sellerTaxNo, invoiceType)) {
                this.getModel().setValue("iselepaper", "1");
            }
        }

        // 如果开电子纸发票，清空机器编号和税控终端编号
        if (AllEleAuthHelper.isElePaper(this.getModel().getValue("iselepaper"))) {
            this.getModel().setValue("jqbh", null);
            this.getModel().setValue("terminalno", null);
        }

        // Taxation style and all-electronic setup run for every mode except copy. The caller's
        // account is written last, so it replaces any value those calls put in the account field.
        CreateInvoiceBaseControl.initInvoiceTaxationStyle(this, (String)this.getModel().getValue("invoicetype"));
        CreateInvoiceEInvoiceControl.initAllEInvoice(this, newInitView, copyIssueId, invoiceBatchFid);
        if (StringUtils.isNotEmpty(allEAccount)) {
            this.getModel().setValue("account", allEAccount);
        }

        if (newInitView){
            showBankInPlugin(this);
        }
    }

    /**
     * Copies four organisation-level BDM switches into the show* fields of the model: buyer bank,
     * seller bank, seller address/phone and buyer address/phone display. With no organisation
     * selected it changes nothing. It is called for new forms and again after every orgid change.
     */
    private void showBankInPlugin(AbstractFormPlugin plugin) {
        DynamicObject org = (DynamicObject) plugin.getView().getModel().getValue("orgid");
        if (org == null) {
            return;
        }
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(org.getPkValue());
        this.getModel().setValue("showbuyerbank", SystemParameterHelper.getBdmParameterBoolean(orgId, "showbuyerbank"));
        this.getModel().setValue("showsalerbank", SystemParameterHelper.getBdmParameterBoolean(orgId, "showsalerbank"));
        this.getModel().setValue("showsaleraddresstel", SystemParameterHelper.getBdmParameterBoolean(orgId, "showsaleraddresstel"));
        this.getModel().setValue("showbuyeraddresstel", SystemParameterHelper.getBdmParameterBoolean(orgId, "showbuyeraddresstel"));

    }

    /**
     * Length checks on buyer fields, applied only to all-electronic invoice types. In this order,
     * a buyer name over 100 characters, a tax number over 20, a bank over 150 and an address over
     * 120 each return a failure with the matching error code, so only the first failure is
     * reported. Blank values and other invoice types pass and get null. Example: a valid name with
     * a 21-character tax number fails on the tax-number check.
     */
    private ApiResult dealCheckBuyerSellerInfoBySingleIssue(AbstractFormPlugin formPlugin) {
        String invoiceType = (String)formPlugin.getView().getModel().getValue("invoicetype");
        if (InvoiceUtils.isAllEInvoice(invoiceType)) {
            String buyerName = (String)formPlugin.getView().getModel().getValue("buyername");
            if (org.apache.commons.lang3.StringUtils.isNotBlank(buyerName) && buyerName.length() > 100) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERNAME_CHECK.getCode(),
                        ApiErrCodeEnum.INVOICE_OPEN_BUYERNAME_CHECK.getMsg());
            }

            String buyerTaxNo = (String)formPlugin.getView().getModel().getValue("buyertaxno");
            if (org.apache.commons.lang3.StringUtils.isNotBlank(buyerTaxNo) && buyerTaxNo.length() > 20) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getCode(),
                        ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getMsg());
            }

            String buyerBank = (String)formPlugin.getView().getModel().getValue("buyerbank");
            if (org.apache.commons.lang3.StringUtils.isNotBlank(buyerBank) && buyerBank.length() > 150) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERACCOUNTINFO_CHECK.getCode(),
                        ApiErrCodeEnum.INVOICE_OPEN_BUYERACCOUNTINFO_CHECK.getMsg());
            }

            String buyerAddress = (String)formPlugin.getView().getModel().getValue("buyeraddr");
            if (org.apache.commons.lang3.StringUtils.isNotBlank(buyerAddress) && buyerAddress.length() > 120) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERTELADD_CHECK.getCode(),
                        ApiErrCodeEnum.INVOICE_OPEN_BUYERTELADD_CHECK.getMsg());
            }

        }
        return null;
    }

    /**
     * Dispatches toolbar items. Issue, red, save and preview each run the buyer length checks and
     * show any failure as a notification, after which the case still continues to
     * CreateInvoiceControl.doIssueInvoice. Page-cache flags (btnsave, btnpreview, batchSave) tell
     * the later issue steps which action started them.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String item = evt.getItemKey();
        Map<String, Object> showDataMap = new HashMap<>(4);
        switch (item) {
            case "openinvoice":
                // 开票前检测购方信息
                PermissionHelper.checkPermission("sim", "sim_create_invoice", CreateInvoiceBaseControl.getOrgIdByView(this),
                        ImcPermItemEnum.IMC_SIM_INVOICE);
                ApiResult errorResult = dealCheckBuyerSellerInfoBySingleIssue(this);
                if (errorResult != null) {
                    this.getView().showErrorNotification(errorResult.getMessage());
                }
                CreateInvoiceControl.doIssueInvoice(this, showDataMap);
                break;
            case "btnred":
                // 鉴权
                PermissionHelper.checkPermission("sim", "sim_red_invoice_list", CreateInvoiceBaseControl.getOrgIdByView(this),
                        ImcPermItemEnum.SIM_RED);

                // 开票前检测购方信息
                ApiResult checkErrorResult = dealCheckBuyerSellerInfoBySingleIssue(this);
                if (checkErrorResult != null) {
                    this.getView().showErrorNotification(checkErrorResult.getMessage());
                }

                // Red-issuing a tax-control normal invoice that was opened from a blue invoice may
                // first need linked receivable bills reversed. BotpHelper reports how many exist.
                // With one or more, the JSON is cached and a confirm opens, and issuing then waits
                // for the cancelOrRedArInvoice answer in confirmCallBack instead of running here.
                Object issueType = this.getModel().getValue("issuetype");
                Object invoiceType = this.getModel().getValue("invoicetype");
                Object isElePaper = this.getModel().getValue("iselepaper");
                Object redInvoiceFid = this.getView().getFormShowParameter().getCustomParam("redInvoiceFid");
                // 发票考虑电子发票纸质化
                if (InvoiceUtils.isTaxControlNormalInvoice(invoiceType, isElePaper) && InvoiceUtils.isRed((String)issueType)
                        && null != redInvoiceFid) {
                    DynamicObject blueInvoiceDO = BusinessDataServiceHelper.loadSingle(redInvoiceFid, "sim_vatinvoice");
                    JSONObject param =
                            BotpHelper.cancelOrRedArInvoice(new DynamicObject[] {blueInvoiceDO}, CancelRedEum.ISSUE_RED_NORMAL);
                    Integer billPksSize = param.getInteger("billPksSize");
                    if (billPksSize > 0) {
                        this.getPageCache().put("cancelOrRedArInvoiceBillPks", param.toJSONString());
                        ViewUtil.openNormalConfirm(this,ResManager.loadKDString("开票申请单已确认应收，红冲发票将冲销开票申请单所关联的财务应收单，是否继续？", "CreateInvoicePlugin_13", "imc-sim-formplugin",new Object[0]),
                                "cancelOrRedArInvoice");
                        break;
                    }
                }
                CreateInvoiceControl.doIssueInvoice(this, showDataMap);
                break;
            case "btnflush":
                CreateInvoiceControl.flushPageData(this);
                break;
            case "btnsave":
                // 开票前检测购方信息
                ApiResult checkSaveErrorResult = dealCheckBuyerSellerInfoBySingleIssue(this);
                if (checkSaveErrorResult != null) {
                    this.getView().showErrorNotification(checkSaveErrorResult.getMessage());
                }

                // In batch-edit mode the loaded record is checked, batchSave is flagged, and the
                // custom control receives eventkey openinvoice. The batchSave flag then sends
                // startIssueInvoice to batchEditSave instead of issuing, and makes the jqbh
                // handler ignore machine-number changes.
                Object invoiceBatchShowFid = this.getView().getFormShowParameter().getCustomParam("invoiceBatchShowFid");
                if (null != invoiceBatchShowFid) {
                    // 直接修改
                    // 编辑失败的可以继续开票,做校验
                    CreateInvoiceEditControl.checkIssue(BusinessDataServiceHelper.loadSingle(invoiceBatchShowFid, "sim_vatinvoice"));
                    this.getPageCache().put("batchSave", "1");
                    showDataMap.put("eventkey", "openinvoice");
                    ViewUtil.bindDataToHtml(this, showDataMap, "customcontrolap");
                } else {
                    // 开票前检测购方信息
                    ApiResult checkSaveErrorResult1 = dealCheckBuyerSellerInfoBySingleIssue(this);
                    if (checkSaveErrorResult1 != null) {
                        this.getView().showErrorNotification(checkSaveErrorResult1.getMessage());
                    }

                    this.getPageCache().put("btnsave", "1");
                    // 单张开票 - 保存 - 生成待开票
                    CreateInvoiceControl.doIssueInvoice(this, showDataMap);
                }
                break;
            // 操作
            case "edit":
                // Edit also unlocks the estate sales grid and the land tax number, which clickEdit
                // leaves as they were.
                CreateInvoiceEditControl.clickEdit(this);
                this.getView().setEnable(true, new String[] {"estatesales", "salelandtaxno"});
                break;
            case "cancel":
                // Cancel drops the click_edit flag, shows only the edit button again and reloads
                // the form through the refresh operation, discarding unsaved edits on screen.
                this.getPageCache().remove("click_edit");
                this.getView().setVisible(Boolean.TRUE, new String[] {"edit"});
                this.getView().setVisible(Boolean.FALSE, new String[] {"openinvoice", "cancel", "btnsave"});
                this.getView().invokeOperation("refresh");
                break;
            case "baritemap2":
                // Removes the CacheHelper entry keyed by this page id plus the more button key.
                // With no break, execution continues into the preview steps below.
                Button button = (Button)this.getView().getControl("more");
                CacheHelper.remove(this.getView().getPageId() + button.getKey());
            case "btnpreview":
                ApiResult checkViewErrorResult = dealCheckBuyerSellerInfoBySingleIssue(this);
                if (checkViewErrorResult != null) {
                    this.getView().showErrorNotification(checkViewErrorResult.getMessage());
                }
                // The btnpreview flag is read by startIssueInvoice to pick the preview loading
                // text and to disable the preview button while it runs.
                this.getPageCache().put("btnpreview", "1");
                CreateInvoiceControl.doIssueInvoice(this, showDataMap);
                break;
            default:
                break;
        }
    }

    /**
     * Handles plain clicks. Both address lookups depend on special type 02: in that case the
     * seller address picks from buyer titles by salername and the buyer address picks from seller
     * settings by buyertaxno, and otherwise the reverse. The more button toggles the operator
     * panel, and saleprincename opens the administrative-division list with the control key as its
     * close-callback id.
     */
    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        if ("saleraddr".equals(source.getKey())) {
            if ("02".equals(this.getModel().getValue("specialtype"))) {
                openBuyerAddrList(this.getModel().getValue("salername"));
            } else {
                openSellerAddrList(this.getModel().getValue("salertaxno"));
            }
        } else if ("more".equals(source.getKey())) {
            // Only the flag value 1 counts as shown, so with nothing cached yet the first click
            // shows the panel and writes 1.
            if ("1".equals(this.getPageCache().get("more"))) {
                this.getPageCache().put("more", "0");
                this.getView().setVisible(Boolean.FALSE, new String[] {"flexoperator"});
            } else {
                this.getPageCache().put("more", "1");
                this.getView().setVisible(Boolean.TRUE, new String[] {"flexoperator"});
            }
        } else if ("saleprincename".equals(source.getKey())) {
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("bdm_admindivision",false,2,true);
            showParameter.setCloseCallBack(new CloseCallBack(this, source.getKey()));
            this.getView().showForm(showParameter);
        }
        if("buyeraddr".equals(source.getKey())){
            if("02".equals(this.getModel().getValue("specialtype"))){
                openSellerAddrList(this.getModel().getValue("buyertaxno"));
            }else{
                openBuyerAddrList(this.getModel().getValue("buyername"));
            }
        }
    }

    /**
     * Opens the buyer title and address dialog filtered by organisation and the given name. The
     * buyername field must be filled first, or the buyer-name error is shown and nothing opens.
     * The dialog's return is handled in closedCallBack under close_call_back_buyer_bank_addr.
     */
    private void openBuyerAddrList(Object buyerName) {
        if (StringUtils.isEmpty((String)this.getModel().getValue("buyername"))) {
            this.getView().showErrorNotification(ApiErrCodeEnum.INVOICE_OPEN_BUYERNAME.getMsg());
            return;
        }
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("orgId", CreateInvoiceBaseControl.getOrgIdByView(this));
        customParams.put("name", buyerName);
        ViewUtil.openDialog(this,
                ResManager.loadKDString("购方抬头信息列表", "InvoiceOriginalFormPlugin_53", "imc-sim-formplugin",new Object[0]),
                customParams, "bdm_invice_title_adr_ctr", "close_call_back_buyer_bank_addr");
    }

    /**
     * Opens the seller invoice-setting list filtered by tax number. Its close arrives under
     * close_call_back_seller_bank_addr, which closedCallBack passes on to the close-callback
     * control.
     */
    private void openSellerAddrList(Object taxNo) {
        QFilter qFilter = new QFilter("taxno", "=", taxNo);
        ViewUtil.openListPage(this, qFilter,"sim_invoice_setting",
                "close_call_back_seller_bank_addr",
                ResManager.loadKDString("销方地址银行配置列表", "CreateInvoicePlugin_2", "imc-sim-formplugin",new Object[0]));
    }

    /**
     * Reacts to field edits by property name. Several cases cache the new and old values so that a
     * confirm answer in confirmCallBack can apply or roll back the change. The has_change_* flags
     * keep the rollback's own change event from prompting again.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        Map<String, Object> showDataMap = new HashMap<>(4);
        switch (e.getProperty().getName()) {
            case "hsbz": // 含税标志 == 是否包含税
                // The new tax-inclusive flag is cached as text and pushed to the custom control as
                // a sethsbz event.
                this.getPageCache().put("hsbz", String.valueOf(e.getChangeSet()[0].getNewValue()));
                // 自定义内容刷新
                showDataMap.put("eventkey", "sethsbz");
                showDataMap.put("hsbz", e.getChangeSet()[0].getNewValue());
                ViewUtil.bindDataToHtml(this, showDataMap, "customcontrolap");
                break;
            case "taxedtype":
                // 监听征税方式修改,提示是否修改发票金额的税额
                Object newValue = e.getChangeSet()[0].getNewValue();
                Object oldValue = e.getChangeSet()[0].getOldValue();
                String invoiceType = (String)this.getModel().getValue("invoicetype");
                // Reduced-basis taxation is refused on special invoices. The field is cleared and
                // the case returns before any value is cached, and the clearing fires this case
                // again with a null value.
                if (TaxedTypeEnum.subtract.getValue().equals(newValue) && InvoiceUtils.isSpecialInvoice(invoiceType)) {
                    this.getModel().setValue("taxedtype", null);
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("减按计征不能开专票，请重新选择", "CreateInvoicePlugin_3",
                                    "imc-sim-formplugin",new Object[0]), 2000);
                    return;
                }
                // has_change_zsfs is yes only right after confirmCallBack has rolled the field
                // back, so the custom control's confirm request is skipped for that restore. The
                // flag is reset to empty at the end of this case.
                String hasConfirm = this.getPageCache().get("has_change_zsfs");
                if (!org.apache.commons.lang3.StringUtils.equals(hasConfirm, "yes")) {
                    showDataMap.put("eventkey", "setzsfs");
                    showDataMap.put("zsfs", newValue);
                    showDataMap.put("check", "1");
                    ViewUtil.bindDataToHtml(this, showDataMap,"customcontrolap");
                }
                // The reduction type is shown only for the reduced-tax method and is cleared for
                // any other, so a stale reduction type is never kept.
                this.getView().setVisible(TaxedTypeEnum.all_e_reduced_tax.getValue().equals(newValue),
                        new String[] {"reductiontaxtype"});
                if (!TaxedTypeEnum.all_e_reduced_tax.getValue().equals(newValue)) {
                    this.getModel().setValue("reductiontaxtype",null);
                }
                // Leaving the deduction method strips the leading deduction sentence from the
                // remark. The prefix is the template's first three characters. Example: for
                // "扣除额：500。\n运费" the first "。" is at index 7, so substring(8) gives "\n运费", and
                // removing line breaks leaves "运费". Every line break is removed, not only the
                // leading one, and a remark that holds only the sentence becomes empty. The remark
                // is written back even when it did not match.
                if (TaxedTypeEnum.all_e_deduction.getValue().equals(oldValue)) {
                    String remark = (String)this.getView().getModel().getValue("remark");
                    String deducRemarkStart = "扣除额：%s。".substring(0,3);
                    if (StringUtils.isNotEmpty(remark) && remark.startsWith(deducRemarkStart) && remark.contains("。")) {
                        int index = remark.indexOf("。");
                        if (remark.length() == index + 1) {
                            remark = "";
                        } else {
                            remark = remark.substring(index + 1);
                        }
                        if (remark.startsWith(System.lineSeparator())) {
                            remark = remark.replace(System.lineSeparator(), "");
                        }
                        if (remark.startsWith("\n")) {
                            remark = remark.replace("\n", "");
                        }
                    }
                    this.getView().getModel().setValue("remark", remark);
                    this.getView().updateView("remark");
                }
                // The new and old values are kept as text for the taxedtype confirm. Yes applies
                // the new one through changeZsff and clears deduction, and No writes the old one
                // back under the has_change_zsfs flag.
                this.getPageCache().put("has_change_zsfs", "");
                this.getPageCache().put("taxedtype", String.valueOf(e.getChangeSet()[0].getNewValue()));
                this.getPageCache().put("taxedtypeold", String.valueOf(e.getChangeSet()[0].getOldValue()));
                break;
            case "issuetype": // 开票类型 正常蓝票/正常红票/负数红票/换开负数蓝票/换开正数蓝票
                // The confirm opens after the model already holds the new issue type, so both
                // values are cached for confirmChangeIssueType or the rollback. A change made by
                // the code arrives with has_change_issue_type set; that flag is just cleared, so
                // no second confirm appears.
                if (StringUtils.isEmpty(this.getPageCache().get("has_change_issue_type"))) {
                    ViewUtil.openNormalConfirm(this, ResManager.loadKDString("需要清空数据,是否继续操作？", "CreateInvoicePlugin_4", "imc-sim-formplugin",new Object[0]), "issuetype");
                    this.getPageCache().put("issuetype", String.valueOf(e.getChangeSet()[0].getNewValue()));
                    this.getPageCache().put("issue_type_old_value", String.valueOf(e.getChangeSet()[0].getOldValue()));
                } else {
                    this.getPageCache().put("has_change_issue_type", "");
                }
                break;
            case "invoicetype":
                // 切换发票类型
                CreateInvoiceControl.changeInvoiceType(String.valueOf(e.getChangeSet()[0].getNewValue()),this);
                CreateInvoiceCustomViewControl.updateItemEnable(this);
                SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(CreateInvoiceBaseControl.getOrgIdByView(this));
                CreateInvoiceBaseControl.initSellerData(this, saleInfo, false);
                CreateInvoiceControl.initDrawer(this);

                this.setPurchaseFiled();
                break;
            case "jqbh":// 机器编号
                // Ignored in batch-edit save mode and when the number is cleared. Otherwise the
                // equipment type for the number is cached as pageCacheNewEquipmentType with a
                // notice, the terminal number and drawer are refreshed for the new machine, and
                // the next code and number refresh is scheduled again.
                if (!StringUtils.isEmpty(this.getPageCache().get("batchSave"))) {
                    return;
                }
                String equipmentNo = ObjectUtils.defaultIfNull(e.getChangeSet()[0].getNewValue(), "").toString();
                if (StringUtils.isEmpty(equipmentNo)) {
                    return;
                }
                String equipmentType = EquipmentHelper.getEquipmentTypeByNo(equipmentNo);
                if (StringUtils.isNotEmpty(equipmentType)) {
                    this.getPageCache().put("pageCacheNewEquipmentType", equipmentType);
                    this.getView().showSuccessNotification(
                            String.format(ResManager.loadKDString("当前设备切换为%s","CreateInvoicePlugin_5", "imc-sim-formplugin",new Object[0]),
                                    EquipmentType.getNameByCode(equipmentType)));
                }
                EquipmentUtil.showTerminalNo(this, equipmentNo, (String)this.getModel().getValue("salertaxno"),
                        "terminalno", false);
                CreateInvoiceControl.initDrawer(this); // 选择机器编号切换开票员
                this.getView().addClientCallBack("setNextInvoiceCodeNo", 100);
                break;
            // Value 11 forces normal taxation and special type 11 and locks taxedtype, and any
            // other non-null value unlocks it. With no break, the special-type handling below also
            // runs for this field.
            case "checkboxtobacco":
                Object value = this.getModel().getValue("checkboxtobacco");
                if (null != value && "11".equals(String.valueOf(value))) {
                    this.getModel().setValue("taxedtype", TaxedTypeEnum.normal.getValue());
                    this.getModel().setValue("specialtype", "11");
                    this.getView().setEnable(Boolean.FALSE, new String[] {"taxedtype"});
                }
                if (null != value && !"11".equals(String.valueOf(value))) {
                    this.getView().setEnable(Boolean.TRUE, new String[]{"taxedtype"});
                }
            case "specialtype" :
                // 清空不动产购方信息
                setValue(EstateLeaseConstant.ESTATE_ALL_INFO_STRING,null);

                CreateInvoicePropertyChangeControl.changeSpecialType(this, e);
                CreateInvoiceCustomViewControl.updateItemEnable(this);
                this.setPurchaseFiled();
                // 根据发票类型和特定业务设置购方性质
                String invoiceType1 = (String) this.getModel().getValue("invoicetype");
                Object specialType = this.getModel().getValue("specialtype");
                boolean isAllEle1 = InvoiceUtils.isAllEInvoice(invoiceType1)
                        || AllEleAuthHelper.isElePaper(this.getModel().getValue("iselepaper"));
                if (isAllEle1 && "02".equals(specialType)) {
                    this.getModel().setValue("buyerproperty","1");
                }else {
                    this.getModel().setValue("buyerproperty","0");
                }
                break;
            // 组织变更
            case "orgid":
                // After changeOrg, the current invoice type is applied again and the four display
                // switches are reloaded for the new organisation.
                CreateInvoicePropertyChangeControl.changeOrg(this, e);
                CreateInvoiceControl.changeInvoiceType((String)this.getModel().getValue("invoicetype"),this);
                showBankInPlugin(this);
                break;
            // 其他特定行业编号
            case "specialindustrynumber":
                // Looks up the estate record whose number matches the chosen one, loading all its
                // properties, and copies the field group that fits its estatetype. With no
                // selection, no match or an unknown type, the estate fields keep their current
                // values.
                DynamicObject specialIndustry = (DynamicObject) this.getModel().getValue("specialindustrynumber");
                if (specialIndustry == null){
                    break;
                }
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_estatelease_info",
                        PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info", false),
                        new QFilter("number", "=", specialIndustry.getString("number")).toArray());
                if (dynamicObject != null) {
                    switch (dynamicObject.getString("estatetype")) {
                        case "buildInfo":
                            setValue(EstateLeaseConstant.BUILD_INFO_STRING,dynamicObject);
                            break;
                        case "estateLeaseInfo":
                            setValue(EstateLeaseConstant.ESTATE_LEASE_INFO_STRING,dynamicObject);
                            break;
                        case "estateSaleInfo":
                            setValue(EstateLeaseConstant.ESTATE_SALE_INFO_STRING,dynamicObject);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case "salebasedata":
                //不动产发票开票,设置销方坐落地点省、市
                InvoiceOriginalFormPlugin.setEstateSalesValue(this,e.getChangeSet()[0].getRowIndex());
                break;
            case "account": // 全电户号发生变化 开票人也跟着改变
                // String concatenation turns a null account into the text null, so this check
                // stops only on an empty string. The drawer is then looked up for the pair of
                // seller tax number and account.
                String account = this.getModel().getValue("account") + "";
                String salertaxno = this.getModel().getValue("salertaxno") + "";
                if (StringUtils.isEmpty(account)) {
                    return;
                }
                String drawer = AllEleAuthHelper.getDrawerByAccount(salertaxno, account);
                this.getModel().setValue("drawer", drawer);
                break;
            case "extrainfotime":
                // The chosen date is mirrored into the same row's extrainfovalue as yyyy-MM-dd
                // text, and a cleared date clears that value.
                Date vnew = (Date)e.getChangeSet()[0].getNewValue();
                if (null == vnew) {
                    this.getModel().setValue("extrainfovalue", null, e.getChangeSet()[0].getRowIndex());
                    break;
                }
                String formatDateStr = DateUtils.format(vnew, "yyyy-MM-dd");
                this.getModel().setValue("extrainfovalue", formatDateStr, e.getChangeSet()[0].getRowIndex());
                break;
            case "salertaxno":
                // Both seller tax number and card type feed the nation lookup in updateNation, so
                // either change refreshes it.
                updateNation(this);
                break;
            case "cardtype":
                updateNation(this);
                break;
            default:
                break;
        }
    }
    /**
     * Copies each named field from the given record as a string, plus simpleaddress as stored.
     * When the record is null it sets those fields and simpleaddress to null. Callers pass one of
     * the EstateLeaseConstant field groups.
     */
    public void setValue(String[] strings,DynamicObject dynamicObject){
        if (dynamicObject!=null){
            for (String string:strings){
                this.getModel().setValue(string,dynamicObject.getString(string));
            }
            this.getModel().setValue("simpleaddress", dynamicObject.get("simpleaddress"));
        }else {
            for (String string:strings){
                this.getModel().setValue(string,null);
            }
            this.getModel().setValue("simpleaddress", null);
        }
    }
    /**
     * Handles confirm answers by callback id. A null id is treated as empty text, so the prefix
     * test and the switch cannot fail on it. Risk-control confirms use ids beginning with
     * risk_control_check_; on Yes they release the risk record and resume issuing with the payload
     * cached under that id. Any other answer matches no case below, so nothing happens.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = org.apache.commons.lang3.StringUtils.defaultString(e.getCallBackId());
        if (e.getResult() == MessageBoxResult.Yes && callBackId.startsWith("risk_control_check_")) {
            BillRiskControlService.unlockRiskRecord(this);
            String param = this.getView().getPageCache().get(callBackId);
            // 校验特殊商品编码和备注 并开票
            checkSpecialGoodCodeRemark(this, param);
            return;
        }
        switch (callBackId) {
            case "taxedtype":
                String oldValue = this.getPageCache().get("taxedtypeold");
                if (e.getResult() == MessageBoxResult.Yes) {
                    CreateInvoiceControl.changeZsff(this.getPageCache().get("taxedtype"), this, this.getView());
                    // 清空扣除额
                    this.getView().getModel().setValue("deduction", null);
                } else {
                    this.getPageCache().put("has_change_zsfs", "yes");
                    // 调回原来的值
                    this.getModel().setValue("taxedtype", oldValue);
                }
                break;
            case "issuetype":
                String newValueIssueType = this.getPageCache().get("issuetype");
                String oldValueIssueType = this.getPageCache().get("issue_type_old_value");
                if (e.getResult() == MessageBoxResult.Yes) {
                    confirmChangeIssueType(newValueIssueType);
                } else {
                    this.getPageCache().put("has_change_issue_type", "yes");
                    // 调回原来的值
                    this.getModel().setValue("issuetype", oldValueIssueType);
                }
                break;
            case "LYOpenInvoiceCommitCallBack":
                // 清空明细数据
                this.getView().getModel().deleteEntryData("extra");

                CreateInvoiceControl.flushPageData(this);
                break;
            case "cancelOrRedArInvoice":
                // Yes writes off the receivable bills cached by the btnred case and then issues
                // the red invoice. Any other answer leaves the form as it was and issues nothing.
                if (MessageBoxResult.Yes == e.getResult()) {
                    String paramStr = this.getPageCache().get("cancelOrRedArInvoiceBillPks");
                    BotpHelper.writeOffArBillAndAddMark(paramStr, "sim_vatinvoice");
                    Map<String, Object> showDataMap = new HashMap<>(4);
                    CreateInvoiceControl.doIssueInvoice(this, showDataMap);
                }
                break;
            case "btnsave":
                // Yes shows the success notice first, then sets confirm_save and runs the single
                // issue again with the item rows cached in issueItemData.
                if (e.getResult() == MessageBoxResult.Yes) {
                    this.getView()
                            .showSuccessNotification(
                                    ResManager.loadKDString("保存成功", "AutoIssueConfigPlugin_2", "imc-sim-formplugin",new Object[0]));
                    String itemArs = this.getPageCache().get("issueItemData");
                    this.getPageCache().put("confirm_save", "1");
                    IssueInvoiceHelper helper = new IssueInvoiceHelper();
                    helper.singleIssueInvoice(this, this.getView(), itemArs);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies a confirmed issue-type change. Red is refused for all-electronic, electronic paper
     * and special invoices: issuetype goes back to blue with has_change_issue_type set so the
     * reset does not prompt, and an error names the proper red flow. Other red cases open the
     * red-invoice input dialog with the invoice type and organisation id. A non-red type flushes
     * the form, runs selectBlueInvoice, and then restores the invoice type that was read before
     * the flush.
     */
    private void confirmChangeIssueType(String newValueIssueType) {
        Object invoiceType = this.getModel().getValue("invoicetype");
        if (IssueType.RED_INVOICE.getTypeCode().equals(newValueIssueType)) {
            if (InvoiceUtils.isAllEInvoice((String)this.getModel().getValue("invoicetype"))
                    || AllEleAuthHelper.isElePaper((String)this.getModel().getValue("iselepaper"))) {
                this.getPageCache().put("has_change_issue_type", "yes");
                // 数电蓝票做负数红票不能在这里做
                this.getModel().setValue("issuetype", IssueType.BLUE_INVOICE.getTypeCode()); // 开票类型置为蓝票
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("数电票请到红字确认单页面进行红冲", "CreateInvoicePlugin_6","imc-sim-formplugin",
                                new Object[0]));
                return;
            }

            if (InvoiceUtils.isSpecialInvoice((String)this.getModel().getValue("invoicetype"))) {
                this.getPageCache().put("has_change_issue_type", "yes");
                this.getModel().setValue("issuetype", IssueType.BLUE_INVOICE.getTypeCode()); // 开票类型置为蓝票
                this.getView().showErrorNotification(
                        ResManager.loadKDString("增值税专用发票请到红字信息表页面进行红冲", "CreateInvoicePlugin_7", "imc-sim-formplugin",new Object[0]));
                return;
            }
            // 打开红字发票录入页面
            Map<String, Object> params = new HashMap<>();
            params.put("invoicetype", this.getModel().getValue("invoicetype"));
            Long orgIdByView = CreateInvoiceBaseControl.getOrgIdByView(this);
            params.put("orgId", String.valueOf(orgIdByView));
            ViewUtil.openDialog(this, params, "sim_input_red_invoice", "callback_sim_input_red_invoice");
        } else {
            this.getPageCache().put("has_change_issue_type", "");
            CreateInvoiceControl.flushPageData(this);
            CreateInvoiceControl.selectBlueInvoice(String.valueOf(this.getModel().getValue("invoicetype")), this, this.getView());
            // 调回原来的值
            this.getModel().setValue("invoicetype", invoiceType);
        }
    }

    /**
     * Handles dialog returns by action id, and ignores a null id. Print confirmation and
     * invoice-volume selection return early after their own handling. The place pickers, the
     * province picker and the buyer-address dialog continue to the shared close-callback control,
     * which also gets every action id not matched here. An empty place or province selection
     * returns before it.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if (actionId == null) {
            return;
        }
        if ("callback_sim_invoice_print_confirm".equals(actionId)) {
            // 展示页面打印是否成功 回调
            if (null != event.getReturnData()) {
                IssueInvoiceHelper.handleInvoicePrinterConfirm(this, event);
            }
            // 刷新页面
            CreateInvoiceControl.flushPageData(this);
            return;
        }
        // A volume pick runs the single issue again with the item rows cached in issueItemData. A
        // dialog closed without data does nothing.
        if ("callback_sim_invoice_volumn_info_and_issueinvoice".equals(actionId)) {
            if (event.getReturnData() == null) {
                return;
            }
            CreateInvoiceControl.handleSelectInvoiceVolumn(event, this);

            // 票种重新选择了, 进入自动选择卷, 重新开票
            IssueInvoiceHelper helper = new IssueInvoiceHelper();
            helper.singleIssueInvoice(this, this.getView(), this.getPageCache().get("issueItemData"));
            return;
        }

        if ("queryPlace".equals(actionId)) {
            ListSelectedRowCollection list = (ListSelectedRowCollection)event.getReturnData();
            if (CollectionUtils.isEmpty(list)) {
                return;
            }
            DynamicObject admindivision =
                    BusinessDataServiceHelper.loadSingleFromCache(list.get(0).getPrimaryKeyValue(), "bdm_admindivision");

            // The request data cached under page id plus queryPlace is copied, tagged setPlace,
            // given the chosen division name and sent back to the custom control.
            // queryTravelerPlace below does the same with its own cache key and setTravelerPlace.
            Map<String, Object> showDataMap = new HashMap<>(JSONObject.parseObject(this.getPageCache().get(this.getView().getPageId() + "queryPlace")));
            showDataMap.put("eventkey", "setPlace");
            showDataMap.put("place", admindivision.getString("name"));
            ViewUtil.bindDataToHtml(this, showDataMap,"customcontrolap");
        } else if ("queryTravelerPlace".equals(actionId)) {
            ListSelectedRowCollection list = (ListSelectedRowCollection)event.getReturnData();
            if (CollectionUtils.isEmpty(list)) {
                return;
            }
            DynamicObject admindivision =
                    BusinessDataServiceHelper.loadSingleFromCache(list.get(0).getPrimaryKeyValue(), "bdm_admindivision");

            Map<String, Object> showDataMap = new HashMap<>(JSONObject.parseObject(this.getPageCache().get(this.getView().getPageId() + "queryTravelerPlace")));
            showDataMap.put("eventkey", "setTravelerPlace");
            showDataMap.put("place", admindivision.getString("name"));
            ViewUtil.bindDataToHtml(this, showDataMap,"customcontrolap");
        } else if ("saleprincename".equals(actionId)) {
            ListSelectedRowCollection list = (ListSelectedRowCollection)event.getReturnData();
            if (CollectionUtils.isEmpty(list)) {
                return;
            }
            DynamicObject admindivision =
                    BusinessDataServiceHelper.loadSingleFromCache(list.get(0).getPrimaryKeyValue(), "bdm_admindivision");
            // AllEleLqAddressSplitUtil splits the division name into province and city, which are
            // written to the first selected row of the estate sales grid.
            EntryGrid entryGrid = this.getControl("estatesales");
            String address = admindivision.getString("name");
            Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(address);
            String provinceName = adrressMap.get("province");
            String cityName = adrressMap.get("city");
            this.getModel().setValue("saleprincename", provinceName, entryGrid.getSelectRows()[0]);
            this.getModel().setValue("salecityname", cityName, entryGrid.getSelectRows()[0]);
        } else if ("close_call_back_buyer_bank_addr".equals(actionId)) {
            // For special type 02 the picked address and bank go to the seller fields, otherwise
            // to the buyer fields. Email and phone always go to the buyer fields, and a null
            // return changes nothing.
            Map<String, Object> customParams = (Map<String, Object>)event.getReturnData();
            if (customParams != null) {
                if("02".equals(this.getView().getModel().getValue("specialtype"))){
                    this.getModel().setValue("saleraddr", customParams.get("buyeraddr"));
                    this.getModel().setValue("salerbank", customParams.get("buyerbank"));
                }else{
                    this.getModel().setValue("buyeraddr", customParams.get("buyeraddr"));
                    this.getModel().setValue("buyerbank", customParams.get("buyerbank"));
                }
                this.getModel().setValue("buyeremail", customParams.get("buyeremail"));
                this.getModel().setValue("buyerphone", customParams.get("buyerphone"));
            }
        }
        CreateInvoiceViewCloseCallBackControl.handleCloseCallBack(this, event);
    }

    /**
     * An openinvoice event from the custom control first passes antiReplayControl. If that asks
     * for a risk confirm, the issue button is re-enabled and issuing resumes only from
     * confirmCallBack; otherwise items are cached and issued at once. Every other event goes to
     * the custom-view control.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String event = e.getEventName();
        String ars = e.getEventArgs();
        if ("openinvoice".equals(event)) {
            if(antiReplayControl(e)){
                this.getView().setEnable(Boolean.TRUE,"openinvoice");
                return;
            }
            // 校验特殊商品编码和备注 并开票
            checkSpecialGoodCodeRemark(this, ars);
            return;
        }
        CreateInvoiceCustomViewControl.handleCustomViewEvent(this, event, ars);
    }


    /**
     * 缓存明细数据并开票
     */
    private static void checkSpecialGoodCodeRemark(AbstractFormPlugin formPlugin, String ars) {
        // putItemsCacheFromArs must run first, because startIssueInvoice reads the rows back from
        // issueItemData in the page cache. getItemsArs supplies the item part that is passed on.
        CreateInvoiceBaseControl.putItemsCacheFromArs(ars, formPlugin);
        startIssueInvoice(formPlugin, CreateInvoiceBaseControl.getItemsArs(ars));
    }

    /**
     * Runs the issue after the items are cached. Forms from a pending-invoice list without a qdhp
     * flag must first pass the tail-difference check on the cached rows. Batch-edit saves then go
     * to batchEditSave; otherwise preIssueInvoice must pass before partial-red linking, the
     * loading mask and singleIssueInvoice. Any exception becomes an error notice, and the finally
     * block re-enables the issue and preview buttons and hides loading on every path, including
     * the return after a failed tail check.
     */
    public static void startIssueInvoice(AbstractFormPlugin formPlugin,String itemArs){
        try {
            LOGGER.info(String.format("singleIssueInvoice items: %s", itemArs));
            IssueInvoiceHelper issueInvoiceHelper = new IssueInvoiceHelper();
            String invoiceItems = formPlugin.getPageCache().get("issueItemData");

            if (StringUtils.isNotEmpty(formPlugin.getPageCache().get("waitFromBill"))
                    && StringUtils.isBlank(formPlugin.getPageCache().get("qdhp"))) {
                JSONArray itemJSONArray = JSONObject.parseArray(invoiceItems);
                TailCheckResult tailCheckResult = TailDifferenceHelper.checkTailDifference(formPlugin, itemJSONArray);
                if(!tailCheckResult.isCheckSuccess()) {
                    formPlugin.getView().showErrorNotification(tailCheckResult.getFailDescription());
                    return;
                }
            }

            //编辑单据头保存
            if (!StringUtils.isEmpty(formPlugin.getPageCache().get("batchSave"))) {
                CreateInvoiceWaitControl helper = new CreateInvoiceWaitControl();
                helper.batchEditSave(formPlugin);
            } else if (issueInvoiceHelper.preIssueInvoice(formPlugin)) {// 开票前校验
                // 部分红冲关联开票
                BotpHelper.checkSingleIssuePartRed(formPlugin, itemArs);
                // The btnpreview flag chooses between the issuing and preview loading texts. In
                // preview the preview button stays disabled until the finally block below.
                if (StringUtils.isEmpty(formPlugin.getPageCache().get("btnpreview"))) {
                    formPlugin.getView().showLoading(new LocaleString(ResManager.loadKDString("正在开票中", "CreateInvoicePlugin_11", "imc-sim-formplugin",new Object[0])));
                } else {
                    formPlugin.getView().showLoading(new LocaleString(ResManager.loadKDString("正在生成预览中", "CreateInvoicePlugin_24", "imc-sim-formplugin",new Object[0])));
                    //如果是预览屏蔽预览按钮
                    formPlugin.getView().setEnable(Boolean.FALSE, new String[] {"btnpreview"});
                }
                // 单张开票逻辑
                issueInvoiceHelper.singleIssueInvoice(formPlugin, formPlugin.getView(), itemArs);
            }
        }catch (Exception ex){
            formPlugin.getView().showErrorNotification(ex.getMessage());
        }
        finally {
            formPlugin.getView().setEnable(Boolean.TRUE, new String[] {"openinvoice","btnpreview"});
            formPlugin.getView().hideLoading();
        }
    }

    /**
     * queryTitle looks up buyer titles for the current buyer name in every case. Other callbacks
     * are skipped when the form was opened with hasIssueInvoice. For setNextInvoiceCodeNo,
     * all-electronic and electronic paper forms clear and hide code and number and show the
     * remaining credit quota. Other forms show and fill the next code and number, except
     * batch-edit forms, which are left untouched.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        if ("queryTitle".equals(e.getName())) {
            CreateInvoiceControl.queryBuyerTitle((String)this.getModel().getValue("buyername"), "querytitlediy", this,
                    this.getView().getPageId());
            return;
        }
        Object hasIssueInvoice = this.getView().getFormShowParameter().getCustomParam("hasIssueInvoice");
        if (hasIssueInvoice != null) {
            return;
        }
        if ("setNextInvoiceCodeNo".equals(e.getName())) {
            // 如果发票类型是全电，隐藏发票代码和发票号码
            if (InvoiceUtils.isAllEInvoice((String)this.getModel().getValue("invoicetype"))
                    || AllEleAuthHelper.isElePaper(this.getModel().getValue("iselepaper"))) {
                // 电子发票码与发票号码不需要
                CreateInvoiceControl.setNextInvoiceCodeNoNull(this.getView());
                this.getView().setVisible(Boolean.FALSE, new String[] {"labelap3", "labelap32", "invoicecode", "invoiceno"});
                // 设置剩余授信额度显示
                CreateInvoiceControl.setCreditQuota(this);
                return;
            }
            if (StringUtils.isEmpty(this.getPageCache().get("invoiceBatchFid"))) { // 如果是待开票清单过来的 已经改了
                this.getView().setVisible(Boolean.TRUE, new String[] {"labelap3", "labelap32", "invoicecode", "invoiceno"});
                CreateInvoiceControl.setNextInvoiceCodeNo(this.getView());
            }
        }
    }

    /**
     * When the page is released, force-unlocks the distributed lock named issueInvoiceLock plus
     * the current user id, whichever holder took it.
     */
    @Override
    public void pageRelease(EventObject e) {
        String userId = RequestContext.get().getUserId();
        String key = "issueInvoiceLock" + userId;
        DLock.forceUnlock(key);
    }

    /**
     * Does nothing; value changes from the estate pickers are handled in propertyChanged.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
    }

    /**
     * 防重放控制
     */
    private boolean antiReplayControl(CustomEventArgs e) {
        // Builds the invoice as it would be issued and passes it to BillRiskControlService under
        // callback id risk_control_check_ plus the event name. It uses the pending-invoice form id
        // in batch-edit mode and the invoice form id otherwise. True means a confirm is pending,
        // so the payload is cached under that id for confirmCallBack. Any exception yields false,
        // and issuing goes ahead.
        String event = e.getEventName();
        String param = e.getEventArgs();
        String batchFid = this.getPageCache().get("invoiceBatchFid");
        Long invalidPrimaryKey = (Long)this.getView().getFormShowParameter().getCustomParam("invalidPrimaryKey");
        try {
            DynamicObject dynamicObject = this.getInvoice(batchFid, invalidPrimaryKey, param, this);
            List<DynamicObject> list = Collections.singletonList(dynamicObject);
            String callbackKey = "risk_control_check_" + event;
            String formId = StringUtils.isEmpty(batchFid) ? "sim_vatinvoice" : "sim_invoice_wait";
            boolean antiReplayControlFlag = BillRiskControlService.riskControl(list, formId,
                    RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_ISSUE, this, callbackKey);
            if (antiReplayControlFlag) {
                this.getView().getPageCache().put(callbackKey, param);
            }
            return antiReplayControlFlag;
        } catch (Exception ex) {
            return false;
        }

    }

    /**
     * 获取开票单
     */
    private DynamicObject getInvoice(String batchFid, Long invalidPrimaryKey, String param, AbstractFormPlugin formPlugin) {
        // Chooses the record to check. Batch edit rebuilds it from the pending record with mode 1,
        // the batch order number and the current machine number. A reissue uses the record linked
        // by reorderno, rebuilt with mode 0, when one exists. Every other case, including a
        // reissue with no reorderno or no match, builds a new invoice from the payload's item
        // part.
        DynamicObject invoiceDynamicObject = null;
        boolean needBuildNewInvoice = false;
        if (StringUtils.isNotEmpty(batchFid)) {
            DynamicObject waitInvoiceDynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(batchFid), "sim_vatinvoice");
            invoiceDynamicObject = CreateInvoiceWaitControl.batchEditBuildInvoiceDynamicObject(formPlugin, formPlugin.getView(),
                    waitInvoiceDynamicObject, 1);

            invoiceDynamicObject.set("orderno", formPlugin.getPageCache().get("batchOrderNo"));
            invoiceDynamicObject.set("jqbh", formPlugin.getView().getModel().getValue("jqbh"));
        } else if (invalidPrimaryKey != null) {
            invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(invalidPrimaryKey, "sim_vatinvoice");

            if (StringUtils.isNotEmpty(invoiceDynamicObject.getString("reorderno"))) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id",
                        new QFilter("orderno", "=", invoiceDynamicObject.getString("reorderno")).toArray());
                if (dynamicObject != null) {
                    DynamicObject waitInvoiceDynamicObject =
                            BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(), "sim_vatinvoice");
                    invoiceDynamicObject = CreateInvoiceWaitControl.batchEditBuildInvoiceDynamicObject(formPlugin,
                            formPlugin.getView(), waitInvoiceDynamicObject, 0);
                } else {
                    needBuildNewInvoice = true;
                }
            } else {
                needBuildNewInvoice = true;
            }
        } else {
            needBuildNewInvoice = true;
        }
        if (needBuildNewInvoice) {
            // 初始化开票单据
            invoiceDynamicObject = new IssueInvoiceHelper().buildNewInvoice(this, this.getView(), CreateInvoiceBaseControl.getItemsArs(param));
        }
        return invoiceDynamicObject;
    }

    /**
     * For an all-electronic or electronic paper invoice with special type 02, looks up the nation
     * from the card type and the salertaxno value and writes it to nation. A null result leaves
     * the field as it was. Being static and taking the plugin, it works on whichever form is
     * passed.
     */
    public static void updateNation(AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        IDataModel model = plugin.getView().getModel();
        Object specialType = model.getValue("specialtype");

        boolean isAllEle = InvoiceUtils.isAllEInvoice(model.getValue("invoicetype"))
                || AllEleAuthHelper.isElePaper(model.getValue("iselepaper"));
        if (isAllEle && "02".equals(specialType)) {
            String cardType = (String)model.getValue("cardtype");
            String buyerTaxNo = (String)model.getValue("salertaxno");
            DynamicObject queryNation = InvoiceUtils.getNation(cardType, buyerTaxNo);
            if (null != queryNation) {
                model.setValue("nation", queryNation);
                view.updateView("nation");
            }
        }
    }

}
