/*
 * Drives the vehicle and used-car invoice issuing form. When opened with the vechiclePrint custom
 * parameter, it loads an existing invoice for paper printing. Otherwise it fills new-bill
 * defaults: bill numbers, drawer, seller or buyer data from the org, and either an all-electronic
 * account or a tax device. After binding, and on each property change, it sets captions, field
 * states and derived amounts according to invoice type, issue way (1 reverse, otherwise forward)
 * and used-car enterprise nature. Clicks open list pickers whose action ids are handled in
 * closedCallBack. The openinvoice operation is checked in beforeDoOperation and issued in
 * afterDoOperation, while the page cache shares the print pk ("id") and the doNotChangeProperty
 * flag that mutes propertyChanged during vehicle data writes.
 */
package kd.imc.sim.formplugin.vehicle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.ComponentInterfaceTypeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.PrintTypeEnum;
import kd.imc.bdm.common.constant.TaxRate;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.ComponentRequest;
import kd.imc.bdm.common.dto.ComponentResponse;
import kd.imc.bdm.common.dto.MoudleDataDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleVehicleRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleVehicleResponseDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AddressSplitHelper;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.ConvertUpMoneyUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ModelUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.vehicle.VehicleInvoiceIssueResponseDTO;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.DeviceUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceHelper;
import kd.imc.sim.mq.consumer.service.IssueVehicleInvoiceServiceImpl;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 机动车发票开票处理类
 *
 */
public class VehicleInvoiceFormPlugin extends AbstractFormPlugin {

    /**
     * Serves both as the operation key that beforeDoOperation and afterDoOperation compare against
     * and as the toolbar control key hidden once the bill is issued or shown for printing.
     */
    public static final String OPENINVOICE = "openinvoice";
    /**
     * Toolbar item for the vehicle lookup; itemClick routes it to queryVehicleInfo(), and it is
     * only made visible for the all-electronic vehicle types.
     */
    public static final String QUERY_VEHICLE_IDCODE = "queryvehicleidcode";
    /**
     * Form id of the dialog that asks for a vehicle identification code, reused as its close
     * action id so closedCallBack can run the real query with the entered code.
     */
    public static final String SIM_FILL_VIHICLE_CODE = "sim_fill_vihicle_code";
    /**
     * Toolbar key for preview; afterBindData hides it together with the issue buttons when the
     * form is read-only or already issued.
     */
    public static final String BTN_PREVIEW = "btn_preview";

    private static final Log LOGGER = LogFactory.getLog(VehicleInvoiceFormPlugin.class);

    /**
     * Runs for a new form. With the vechiclePrint parameter the page shows a stored invoice for
     * printing; without it initData fills defaults. Exceptions are logged and shown rather than
     * thrown, and the print, download and query buttons are set after the try.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Becomes true only when an invoice was loaded and the account check passed; it decides
        // whether print and downloadtool are visible and enabled.
        boolean isVisible = false;
        try {
            // 打印数电纸票过来的处理
            boolean isPrintPage = getView().getFormShowParameter().getCustomParams().containsKey("vechiclePrint");
            String uuid = (String) getView().getFormShowParameter().getCustomParams().get("vechiclePrint");
            if (isPrintPage) {
                // 此处为从明细传过来的随机数，再去换成真实的pk
                String pkValue = CacheHelper.get(String.valueOf(uuid));
                // Stays null when the cache returns a blank pk, which leads into the no-invoice
                // branch below, where the panels are disabled and a tip is shown.
                DynamicObject[] invoiceList = null;
                if (StringUtils.isNotBlank(pkValue)) {
                    QFilter filter = new QFilter("id", "=", Long.parseLong(pkValue));
                    // Every property of sim_vatinvoice_vehicles is loaded so ModelUtil can copy
                    // header and entry values into this model in one pass.
                    invoiceList = BusinessDataServiceHelper.load("sim_vatinvoice_vehicles", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_vehicles", true),
                            filter.toArray());
                    // 此处放入真实的pk作为缓存供其他按钮使用
                    getPageCache().put("id", pkValue);
                }
                if (invoiceList == null || invoiceList.length == 0) {
                    // 只允许数电纸票打印,没有票则需要提示，并且置灰不能操作
                    getView().setEnable(Boolean.FALSE, "toolbarap", "flexpanelap12", "flexpanelap9");
                    getView().showTipNotification(ApiErrCodeEnum.VEHICLE_INVOICE_PRINT_NO_INVOICE.getMsg());
                } else {
                    // The invoice must be copied into the model first, because the seller tax
                    // number used for the account lookup is read back from the model.
                    ModelUtil.setModelAndEntryValueFromDynamicObject(invoiceList[0], this, true);
                    String salerTaxNo = (String) this.getModel().getValue("salertaxno");
                    DynamicObject accountObj = AllEleAuthHelper.getAccountByTaxNo(salerTaxNo);
                    // A non-blank all_ele_mock_invoice config value for the tax number counts as
                    // virtual issuing, which lets the form go on without an account object.
                    boolean isVirtual = StringUtils.isNotBlank(ImcConfigUtil.getValue("all_ele_mock_invoice", salerTaxNo));
                    // The return leaves the whole method, so the print, download and query button
                    // settings after the try are not applied either, and print stays unusable.
                    if (null == accountObj && !isVirtual) {
                        getView().showTipNotification(ResManager.loadKDString("当前销方未配置数电账号", "VehicleInvoiceFormPlugin_11", "imc-sim-formplugin", new Object[0]), 7000);
                        return;
                    }
                    // 此处是要把数电账号加载到下拉框里面
                    Pair<String, Map<String, String>> accountList = AllEleAuthHelper.getAccountList(accountObj, true);
                    ViewUtil.setDropDownViewData(this, "account", accountList.getValue());
                    this.getModel().setValue("account", invoiceList[0].getString("account"));

                    setTotalAmountUp();

                    getView().setEnable(Boolean.FALSE, "flexpanelap12", "", "flexpanelap9");
                    isVisible = true;
                }
                // 隐藏按钮
                getView().setVisible(Boolean.FALSE, OPENINVOICE, QUERY_VEHICLE_IDCODE, "refresh", "close");
            } else {
                initData();
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            getView().showErrorNotification(ex.getMessage());
        }
        // 下载工具
        getView().setVisible(isVisible, "print", "downloadtool");
        getView().setEnable(isVisible, "print", "downloadtool");

        // 数电机动车查询按钮
        String invoiceType = (String) this.getModel().getValue("invoicetype");
        if (InvoiceUtils.isAllEVehicleInv(invoiceType)) {
            getView().setVisible(Boolean.TRUE, QUERY_VEHICLE_IDCODE);
        } else {
            getView().setVisible(Boolean.FALSE, QUERY_VEHICLE_IDCODE);
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The order matters. The org is set first because drawer and seller lookups take the org
        // id. Seller data comes before the account list, because the account is looked up by the
        // tax number that setSaleInfo may write into issuetaxno or salertaxno.
        long orgId = getOrgId();
        this.getModel().setValue("orgid", orgId);
        // 单据编号
        this.getModel().setValue("billno", "200_" + UUID.getBatchNumber() + "_0001");
        // 单据标识
        this.getModel().setValue("orderno", "vehicle_" + UUID.next());
        this.getModel().setValue("billsource", "2");
        // 开票人
        setDrawer(orgId);
        // 初始化销售方、购买方信息
        setSaleInfo(orgId);

        // 数电机动车初始化账号,否则绑定设备编号
        String invoiceType = (String) this.getModel().getValue("invoicetype");
        // Only all-electronic vehicle types use an account list. Every other type binds a tax
        // device of the org into jqbh instead.
        if (InvoiceUtils.isAllEVehicleInv(invoiceType)) {
            initAccountListAndSetDefault();
        } else {
            EquipmentUtil.bindDevNoByOrg(this, "jqbh", orgId, null);
        }
    }

    /**
     * 初始化数电账号下拉列表并设置默认账号
     */
    private void initAccountListAndSetDefault() {
        // issuetaxno is preferred because used-car invoices keep the issuing party there;
        // salertaxno is the fallback when it is blank.
        String salerTaxNo = (String) getModel().getValue("issuetaxno");
        if (StringUtils.isBlank(salerTaxNo)) {
            salerTaxNo = (String) this.getModel().getValue("salertaxno");
        }
        DynamicObject accountObj = AllEleAuthHelper.getAccountByTaxNo(salerTaxNo);
        boolean isVirtual = StringUtils.isNotBlank(ImcConfigUtil.getValue("all_ele_mock_invoice", salerTaxNo));
        // With no account object and no mock config there is nothing to list, so the user gets a
        // timed tip and the dropdown is left unchanged.
        if (null == accountObj && !isVirtual) {
            getView().showTipNotification(ResManager.loadKDString("当前销方未配置数电账号", "VehicleInvoiceFormPlugin_11", "imc-sim-formplugin", new Object[0]), 7000);
            return;
        }
        Pair<String, Map<String, String>> accountList = AllEleAuthHelper.getAccountList(accountObj, true);
        ViewUtil.setDropDownViewData(this, "account", accountList.getValue());
        // In mock mode accountObj can be null. The dropdown is still filled, but no default
        // account is selected.
        if (null != accountObj) {
            // 获取默认账号
            String defaultAccount = AllEleAuthHelper.getEpDefaultAccount(accountObj, true, false);
            getModel().setValue("account", defaultAccount);
        }
    }

    /**
     * Uses the org already on the form when set, otherwise the org of the current request context,
     * so a brand-new form still gets an org id.
     */
    private long getOrgId() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("orgid");
        long orgId;
        if (org == null) {
            orgId = RequestContext.get().getOrgId();
        } else {
            orgId = DynamicObjectUtil.getDynamicObjectLongValue(org);
        }
        return orgId;
    }

    /**
     * 初始化销售方、购买方信息
     *
     * @param orgId
     */
    private void setSaleInfo(long orgId) {
        // The org's sale info feeds two steps. changeIssueWay places it on the seller or buyer
        // side by issue way, then setIssuerInfo copies it to the issuer fields for used-car
        // invoices.
        Object invoiceType = getModel().getValue("invoicetype");
        // 查询组织设置的组织信息
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
        // 切换开票方式
        changeIssueWay(saleInfo);
        // 设置开票方名称、税号、地址电话
        setIssuerInfo(invoiceType, saleInfo);
    }

    /**
     * 设置开票方信息 二手车市场销售字段，其他发票设置为空
     *
     * @param invoiceType
     * @param saleInfo
     */
    private void setIssuerInfo(Object invoiceType, SaleInfo saleInfo) {
        // Only used-car invoices carry issuer fields. For any other type all six issuer fields are
        // cleared so values from a previously chosen type do not remain.
        if (InvoiceUtils.isUsedCarInvoice(invoiceType)) {
            try {
                this.getModel().setValue("issuename", saleInfo.getSaleName());
                this.getModel().setValue("issuetaxno", saleInfo.getSaleTaxNo());
                // 查询销方地址/银行信息
                DynamicObject saleDynamicObject = TaxUtils.getSaleAddrBankByOrg(saleInfo);
                if (saleDynamicObject != null) {
                    // 数据库是银行名称/账号
                    Pair<String, String> bankAndAccPair = AddressSplitHelper.splitBankAndName(saleDynamicObject.getString("openuserbank"));
                    this.getView().getModel().setValue("issuebankname", bankAndAccPair.getKey());
                    this.getView().getModel().setValue("issuebankaccount", bankAndAccPair.getValue());

                    // 数据库是地址/电话
                    Pair<String, String> addrPhonePair = AddressSplitHelper.splitAddressAndTel(saleDynamicObject.getString("invoiceaddr"));
                    this.getView().getModel().setValue("issueaddress", addrPhonePair.getKey());
                    this.getView().getModel().setValue("issuephone", addrPhonePair.getValue());
                } else {
                    setVehicleInfoNull("issuebankname", "issuebankaccount", "issueaddress", "issuephone");
                }
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                getView().showErrorNotification(e.getMessage());
            }
        } else {
            setVehicleInfoNull("issuename", "issuetaxno", "issuebankname", "issuebankaccount",
                    "issueaddress", "issuephone");
        }
    }

    /**
     * 切换开票方式
     *
     * @param saleInfo
     */
    private void changeIssueWay(SaleInfo saleInfo) {
        // Decides which side receives the org's own data. Reverse used-car issuing (issueway 1)
        // puts it in the buyer fields and opens the seller fields for input; every other case puts
        // it in the seller fields and opens the buyer fields.
        Object issueWay = getModel().getValue("issueway");
        Object invoiceType = getModel().getValue("invoicetype");
        // 二手车市场企业的二手车发票
        if ("07".equals(getModel().getValue("usedcarenterprisenature")) && InvoiceUtils.isUsedCarInvoice(invoiceType)) {
            // 二手车市场反向
            if ("1".equals(issueWay)) {
                // 清空数据
                setVehicleInfoNull("buyername", "buyertaxno", "buyeraddr", "buyerphone", "buyerproperty");
                // 字段可编辑
                getView().setEnable(true, "buyername", "buyertaxno", "buyeraddr", "buyerphone", "buyerproperty", "salerproperty");
            } else {
                // 普通正向
                // 清空数据
                setVehicleInfoNull("salerbankname", "saleraccount", "saleraddress", "salerphone",
                        "salerproperty", "salername", "salertaxno");
                // 字段可编辑
                getView().setEnable(true, "salerbankname", "saleraccount", "saleraddress", "salerphone",
                        "salerproperty", "salername", "salertaxno");
            }
            return;
        }
        if ("1".equals(issueWay) && InvoiceUtils.isUsedCarInvoice(invoiceType)) {
            try {
                getModel().setValue("buyername", saleInfo.getSaleName());
                getModel().setValue("buyertaxno", saleInfo.getSaleTaxNo());

                // 设置地址等信息
                DynamicObject saleDynamicObject = TaxUtils.getSaleAddrBankByOrg(saleInfo);
                if (saleDynamicObject != null) {
                    // 数据库是地址/电话
                    Pair<String, String> addrPhonePair = AddressSplitHelper.splitAddressAndTel(saleDynamicObject.getString("invoiceaddr"));
                    this.getView().getModel().setValue("buyeraddr", addrPhonePair.getKey());
                    this.getView().getModel().setValue("buyerphone", addrPhonePair.getValue());
                } else {
                    setVehicleInfoNull("buyeraddr", "buyerphone");
                }
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                getView().showErrorNotification(e.getMessage());
            }

            // 清空数据
            setVehicleInfoNull("salername", "salertaxno", "salerbankname",
                    "saleraccount", "saleraddress", "salerphone");
            // Reverse defaults: buyerproperty 0 and salerproperty 1. afterBindData and
            // propertyChanged treat salerproperty 1 as a natural-person seller whose certificate
            // fields are shown.
            getModel().setValue("buyerproperty", "0");
            getModel().setValue("salerproperty", "1");

            // 置灰
            getView().setEnable(false, new String[]{"salerproperty"});
            // 反向 机动车字段置灰
            getView().setEnable(false, new String[]{"buyerproperty", "buyername", "buyertaxno"});
            getView().setEnable(true, new String[]{"salername", "salertaxno"});
            // 隐藏买方证件名称、证件号,显示卖方证件信息
            getView().setVisible(Boolean.FALSE, new String[]{"buyercardtype", "buyernation"});
            getView().setVisible(Boolean.TRUE, new String[]{"cardtype", "nation"});
            // 置为空
            setVehicleInfoNull("buyercardtype", "buyernation");
        } else {
            // Forward issuing. Also taken for every non-used-car invoice type, whatever issueway
            // holds, since the reverse branch requires a used-car invoice.
            try {
                getModel().setValue("salername", saleInfo.getSaleName());
                getModel().setValue("salertaxno", saleInfo.getSaleTaxNo());

                // 设置地址等信息
                DynamicObject saleDynamicObject = TaxUtils.getSaleAddrBankByOrg(saleInfo);
                if (saleDynamicObject != null) {
                    // 数据库是银行名称/账号
                    Pair<String, String> bankAndAccPair = AddressSplitHelper.splitBankAndName(saleDynamicObject.getString("openuserbank"));
                    this.getView().getModel().setValue("salerbankname", bankAndAccPair.getKey());
                    this.getView().getModel().setValue("saleraccount", bankAndAccPair.getValue());

                    // 数据库是地址/电话
                    Pair<String, String> addrPhonePair = AddressSplitHelper.splitAddressAndTel(saleDynamicObject.getString("invoiceaddr"));
                    this.getView().getModel().setValue("saleraddress", addrPhonePair.getKey());
                    this.getView().getModel().setValue("salerphone", addrPhonePair.getValue());
                } else {
                    setVehicleInfoNull("salerbankname", "saleraccount", "saleraddress", "salerphone");
                }
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                getView().showErrorNotification(e.getMessage());
            }

            // 清空数据
            setVehicleInfoNull("buyername", "buyertaxno", "buyeraddr", "buyerphone");
            getModel().setValue("salerproperty", "0");

            // 置灰
            getView().setEnable(false, new String[]{"salerproperty"});
            getView().setEnable(true, new String[]{"buyerproperty"});
            getView().setEnable(true, new String[]{"buyername", "buyertaxno"});
            // Seller name and tax number come from the org here, so they are locked while the
            // buyer fields stay open for the user.
            getView().setEnable(false, new String[]{"salername", "salertaxno"});

            // 隐藏卖方证件名称、证件号,显示买方证件信息
            getView().setVisible(Boolean.FALSE, new String[]{"cardtype", "nation"});
            getView().setVisible(Boolean.TRUE, new String[]{"buyercardtype", "buyernation"});
            // 置为空
            setVehicleInfoNull("cardtype", "nation");
        }
    }

    /**
     * 根据发票类型调整标签显示
     */
    private void setAllCaption() {
        // salertaxno's caption is set twice. The first block sets it by invoice type, then the
        // block after it overwrites it by type and issue way, so the later block decides what is
        // shown.
        Object issueWay = getModel().getValue("issueway");
        Object invoiceType = getModel().getValue("invoicetype");
        if (InvoiceUtils.isUsedCarInvoice(invoiceType)) {
            TextEdit salerTaxNoControl = this.getView().getControl("salertaxno");
            salerTaxNoControl.setCaption(new LocaleString(ResManager.loadKDString("卖方单位代码/身份证号码", "VehicleInvoiceFormPlugin_13", "imc-sim-formplugin", new Object[0])));

            TextEdit salerNameControl = this.getView().getControl("salername");
            salerNameControl.setCaption(new LocaleString(ResManager.loadKDString("卖方单位/个人", "VehicleInvoiceFormPlugin_14", "imc-sim-formplugin", new Object[0])));

            TextEdit salerAddressControl = this.getView().getControl("saleraddress");
            salerAddressControl.setCaption(new LocaleString(ResManager.loadKDString("卖方单位/个人住址", "VehicleInvoiceFormPlugin_15", "imc-sim-formplugin", new Object[0])));

            TextEdit salerPhoneControl = this.getView().getControl("salerphone");
            salerPhoneControl.setCaption(new LocaleString(ResManager.loadKDString("卖方电话", "VehicleInvoiceFormPlugin_16", "imc-sim-formplugin", new Object[0])));

        } else {
            TextEdit salerTaxNoControl = this.getView().getControl("salertaxno");
            salerTaxNoControl.setCaption(new LocaleString(ResManager.loadKDString("纳税人识别号", "VehicleInvoiceFormPlugin_17", "imc-sim-formplugin", new Object[0])));

            TextEdit salerNameControl = this.getView().getControl("salername");
            salerNameControl.setCaption(new LocaleString(ResManager.loadKDString("销货方单位名称", "VehicleInvoiceFormPlugin_18", "imc-sim-formplugin", new Object[0])));

            TextEdit salerAddressControl = this.getView().getControl("saleraddress");
            salerAddressControl.setCaption(new LocaleString(ResManager.loadKDString("单位住址", "VehicleInvoiceFormPlugin_19", "imc-sim-formplugin", new Object[0])));

            TextEdit salerPhoneControl = this.getView().getControl("salerphone");
            salerPhoneControl.setCaption(new LocaleString(ResManager.loadKDString("电话", "VehicleInvoiceFormPlugin_20", "imc-sim-formplugin", new Object[0])));
        }

        // 销售方纳税人识别号的labcaption
        TextEdit salerTaxNoControl = this.getView().getControl("salertaxno");
        String caption = ResManager.loadKDString("销方纳税人识别号", "VehicleInvoiceFormPlugin_21", "imc-sim-formplugin", new Object[0]);
        // Example: a used-car invoice with issueway 1 ends with the natural-person certificate
        // caption on salertaxno, while issueway 0 keeps the unit code/ID caption; other types get
        // the plain seller tax number caption.
        if (InvoiceUtils.isUsedCarInvoice(invoiceType)) {
            if ("1".equals(issueWay)) {
                // 反向显示卖方自然人证件号码
                caption = ResManager.loadKDString("卖方自然人证件号码", "VehicleInvoiceFormPlugin_22", "imc-sim-formplugin", new Object[0]);
            } else {
                // 正向二手车显示卖方单位代码/身份证号码
                caption = ResManager.loadKDString("卖方单位代码/身份证号码", "VehicleInvoiceFormPlugin_13", "imc-sim-formplugin", new Object[0]);
            }
        }
        salerTaxNoControl.setCaption(new LocaleString(caption));
        // 购买方纳税人识别号的labcaption
        TextEdit buyerTaxNoControl = this.getView().getControl("buyertaxno");
        // The buyer tax number caption depends only on whether the invoice is a used-car one, not
        // on issue way.
        String buyerTaxNoCaption = ResManager.loadKDString("购方纳税人识别号", "VehicleInvoiceFormPlugin_23", "imc-sim-formplugin", new Object[0]);
        if (InvoiceUtils.isUsedCarInvoice(invoiceType)) {
            // 二手车发票
            buyerTaxNoCaption = ResManager.loadKDString("买方单位代码/身份证号码", "VehicleInvoiceFormPlugin_24", "imc-sim-formplugin", new Object[0]);
        }
        buyerTaxNoControl.setCaption(new LocaleString(buyerTaxNoCaption));
    }

    /**
     * 设置开票人
     *
     * @param orgId
     */
    private void setDrawer(long orgId) {
        // Builds an in-memory sim_original_bill with the current user name and org as input for
        // the drawer strategy of device jqbh. When called from initData, jqbh still holds whatever
        // the model had before the device is bound.
        String jqbh = (String) this.getModel().getValue("jqbh");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        bill.set("drawer", RequestContext.get().getUserName());
        bill.set("orgid", orgId);
        DrawerInfo info = DrawerStrategyHelper.getOriginalBillDrawerStrategy(jqbh, bill);
        this.getModel().setValue("drawer", info.getDrawer());
    }

    /**
     * Runs after data is bound, for new and stored bills. Sets device and account dropdowns, the
     * capital amount and, for editable paper forms, the next invoice number. Then it sets
     * captions, used-car field states, query button and view status, and finally clears the
     * data-changed flag so these setup writes do not mark the form as modified.
     */
    @Override
    public void afterBindData(EventObject e) {
        String invoiceType = (String) this.getModel().getValue("invoicetype");
        try {
            // 打印数电纸票过来的处理
            boolean isPrintPage = getView().getFormShowParameter().getCustomParams().containsKey("vechiclePrint");
            // 非打印数电纸票
            if (!isPrintPage) {
                // 查询机构下面的设备编号
                long orgId = getOrgId();
                EquipmentUtil.bindDevNoByOrgNotDefault(this, orgId, "jqbh", null);

                // 设置账号可选
                String salerTaxNo = (String) this.getModel().getValue("salertaxno");
                DynamicObject accountObj = AllEleAuthHelper.getAccountByTaxNo(salerTaxNo);
                Pair<String, Map<String, String>> accountList = AllEleAuthHelper.getAccountList(accountObj, true);
                ViewUtil.setDropDownViewData(this, "account", accountList.getValue());

                setTotalAmountUp();

                // 已开票，不允许操作
                if (getView().getFormShowParameter().getStatus() != OperationStatus.VIEW
                        && !IssueStatusEnum.ok.getCode().equals(getModel().getValue("issuestatus"))) {
                    // 最后一张发票号码
                    if (InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(invoiceType)) {
                        setNextInvoiceCodeNo();
                    }
                } else {
                    // 隐藏开票相关按钮
                    getView().setVisible(Boolean.FALSE, OPENINVOICE, "refresh", BTN_PREVIEW);
                }

            }
            // 显示下载按钮
            getView().setVisible(isPrintPage, "print", "downloadtool");
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            getView().showErrorNotification(ex.getMessage());
        }

        // 加载完成后,设置所有的中文,注意这个方法多次重复调用
        setAllCaption();
        // 二手车发票
        if (InvoiceUtils.isUsedCarInvoice(invoiceType)) {
            // Used-car invoices rebuild the account list from the org's sale tax number, replacing
            // the list built from salertaxno, which in reverse issuing holds the seller's number
            // rather than the org's.
            long orgId = getOrgId();
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
            // 设置账号可选
            DynamicObject accountObj = AllEleAuthHelper.getAccountByTaxNo(saleInfo.getSaleTaxNo());
            Pair<String, Map<String, String>> accountList = AllEleAuthHelper.getAccountList(accountObj, true);
            ViewUtil.setDropDownViewData(this, "account", accountList.getValue());
            Object issueWay = getModel().getValue("issueway");
            // 企业性质为08
            if ("08".equals(getModel().getValue("usedcarenterprisenature"))) {
                if ("1".equals(issueWay)) {
                    // 反向 机动车字段置灰
                    getView().setEnable(false, new String[]{"buyerproperty", "buyername", "buyertaxno"});
                    getView().setEnable(false, new String[]{"salerproperty"});
                    getView().setEnable(true, new String[]{"salername", "salertaxno"});
                    // 隐藏买方证件名称、证件号
                    getView().setVisible(Boolean.FALSE, new String[]{"buyernation", "buyercardtype"});
                } else {
                    // 正向
                    // 机动车字段置灰
                    getView().setEnable(false, new String[]{"salerproperty", "salername", "salertaxno"});
                    getView().setEnable(true, new String[]{"buyerproperty", "buyername", "buyertaxno"});
                    // 隐藏卖方证件名称、证件号
                    getView().setVisible(Boolean.FALSE, new String[]{"nation", "cardtype"});
                }
            } else {
                // 按买卖方性质显示证件信息
                Object buyerProperty = getModel().getValue("buyerproperty");
                // Property 1 shows and enables the certificate fields; any other value, including
                // empty, hides and disables them.
                if ("1".equals(buyerProperty)) {
                    // 买方为自然人,显示买方证件名称、证件号
                    getView().setVisible(Boolean.TRUE, new String[]{"buyernation", "buyercardtype"});
                    getView().setEnable(Boolean.TRUE, new String[]{"buyernation", "buyercardtype"});
                } else {
                    // 买方为其他,不显示买方证件名称、证件号
                    getView().setVisible(Boolean.FALSE, new String[]{"buyernation", "buyercardtype"});
                    getView().setEnable(Boolean.FALSE, new String[]{"buyernation", "buyercardtype"});
                }
                Object salerProperty = getModel().getValue("salerproperty");
                if ("1".equals(salerProperty)) {
                    // 卖方为自然人,显示卖方证件名称、证件号
                    getView().setVisible(Boolean.TRUE, new String[]{"nation", "cardtype"});
                    getView().setEnable(Boolean.TRUE, new String[]{"nation", "cardtype"});
                } else {
                    // 卖方为其他,不显示卖方证件名称、证件号
                    getView().setVisible(Boolean.FALSE, new String[]{"nation", "cardtype"});
                    getView().setEnable(Boolean.FALSE, new String[]{"nation", "cardtype"});
                }
            }
        }


        Object issueStatus = this.getModel().getValue("issuestatus");
        // Only the none and failed statuses count as not issued. Any other status hides the
        // vehicle query and switches the whole view to read-only.
        boolean notIssueStatus = IssueStatusEnum.none.getCode().equals(issueStatus)
                || IssueStatusEnum.failed.getCode().equals(issueStatus);
        // 全电机动车，允许查询机动车信息
        if (InvoiceUtils.isAllEVehicleInv(invoiceType) && notIssueStatus) {
            getView().setVisible(Boolean.TRUE, QUERY_VEHICLE_IDCODE);
        } else {
            getView().setVisible(Boolean.FALSE, QUERY_VEHICLE_IDCODE);
        }
        // 已开票, 变为查看状态
        if (!notIssueStatus) {
            getView().setStatus(OperationStatus.VIEW);
        }
        // A blank buyerproperty on an all-electronic vehicle invoice defaults to 0 so the field
        // always carries a value.
        if (InvoiceUtils.isAllEVehicleInv(invoiceType)
                && (null == getModel().getValue("buyerproperty") || "".equals(getModel().getValue("buyerproperty")))) {
            //全电默认值
            this.getModel().setValue("buyerproperty", "0");
        }
        getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject e) {
        // 买方名称 卖方名称
        TextEdit textEdit = this.getView().getControl("buyername");
        textEdit.addClickListener(this);
        // Each field listed here routes its click to click(), which opens the matching picker;
        // toolbar item clicks go to itemClick.
        addClickListeners("goodscode", "salername", "buyeraddr", "saleraddress", "issueaddress");
        // 机动车型号
        TextEdit vehicleTypeEdit = this.getView().getControl("vehicletype");
        vehicleTypeEdit.addClickListener(this);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Tax number for the address pickers is issuetaxno, falling back to salertaxno; it filters
        // sim_invoice_setting rows by taxno.
        String taxNo = (String) getModel().getValue("issuetaxno");
        if (StringUtils.isBlank(taxNo)) {
            taxNo = (String) this.getModel().getValue("salertaxno");
        }
        QFilter qFilter = new QFilter("taxno", "=", taxNo);
        // Each case opens a list page under an action id that closedCallBack handles to copy the
        // chosen row into the form.
        switch (key) {
            case "salername":
                // 卖方信息
                Object invoiceType = getModel().getValue("invoicetype");
                Object issueWay = getModel().getValue("issueway");
                Object nature = getModel().getValue("usedcarenterprisenature");
                // Nature 07 with forward issuing means seller data is typed by hand, so only a tip
                // is shown and no picker opens.
                if (InvoiceUtils.isUsedCarInvoice(invoiceType) && "07".equals(nature) && "0".equals(issueWay)) {
                    // 二手车市场
                    getView().showTipNotification(ResManager.loadKDString("二手车市场企业正向开票时请手动输入卖方信息", "VehicleInvoiceValidator_72", "imc-sim-formplugin"));
                    return;
                }
                // Only reverse used-car issuing opens the title picker for the seller. It is
                // limited to titles with buyertype 2, whose idcode updateSalerTitleView then uses
                // as the tax number; in other cases the click opens nothing.
                QFilter personFilter = new QFilter("buyertype", "=", "2");
                if (InvoiceUtils.isUsedCarInvoice(invoiceType) && "1".equals(issueWay)) {
                    ViewUtil.openListPage(this, ImcBaseDataHelper.getInvTitleFilter(getOrgId()).and(personFilter), "bdm_invice_title_strate", "close_call_back_seller_name");
                }
                break;
            case "buyername":
                // 买方信息
                Object invoiceTypeTemp = getModel().getValue("invoicetype");
                Object issueWayTemp = getModel().getValue("issueway");
                Object natureTemp = getModel().getValue("usedcarenterprisenature");
                // Nature 07 with reverse issuing means buyer data is typed by hand, so the title
                // picker is not opened.
                if (InvoiceUtils.isUsedCarInvoice(invoiceTypeTemp) && "07".equals(natureTemp) && "1".equals(issueWayTemp)) {
                    // 二手车市场企业反向
                    getView().showTipNotification(ResManager.loadKDString("二手车市场企业反向开票时请手动输入买方信息", "VehicleInvoiceValidator_73", "imc-sim-formplugin"));
                    return;
                }
                ViewUtil.openListPage(this, ImcBaseDataHelper.getInvTitleFilter(getOrgId()), "bdm_invice_title_strate", "close_call_back_buyer_name");
                break;
            case "vehicletype":
                // 机动车型号
                ViewUtil.openListPage(this, new QFilter("org", "=", getOrgId()), "bdm_vehicle_info", "bdm_vehicle_info");
                break;
            case "goodscode":
                // 商品编码
                QFilter filter = new QFilter("sumitem", "=", false).and("enable", "=", true);
                ViewUtil.openListPage(this, filter, "er_taxclasscode", "goodscode");
                break;
            case "buyeraddr":
                invoiceType = getModel().getValue("invoicetype");
                issueWay = getModel().getValue("issueway");
                nature = getModel().getValue("usedcarenterprisenature");
                if (InvoiceUtils.isUsedCarInvoice(invoiceType) && "07".equals(nature) && "1".equals(issueWay)) {
                    // 二手车市场企业反向
                    getView().showTipNotification(ResManager.loadKDString("二手车市场企业反向开票时请手动输入买方地址等信息",  "VehicleInvoiceValidator_75", "imc-sim-formplugin"));
                    return;
                }
                // The buyer address picker is offered only in reverse issuing, where the buyer is
                // the org itself; in forward issuing the address is expected to come with the
                // chosen buyer.
                if ("1".equals(getModel().getValue("issueway"))) {
                    ViewUtil.openListPage(this, qFilter, "sim_invoice_setting", "buyeraddr");
                } else {
                    getView().showTipNotification(ResManager.loadKDString("正向开票时，请通过选择购买方名称带出地址电话等信息", "VehicleInvoiceListPlugin_18", "imc-sim-formplugin", new Object[0]));
                }
                break;
            case "saleraddress":
                invoiceType = getModel().getValue("invoicetype");
                issueWay = getModel().getValue("issueway");
                nature = getModel().getValue("usedcarenterprisenature");
                if (InvoiceUtils.isUsedCarInvoice(invoiceType) && "07".equals(nature) && "0".equals(issueWay)) {
                    // 二手车市场企业正向
                    getView().showTipNotification(ResManager.loadKDString("二手车市场企业正向开票时请手动输入卖方地址等信息", "VehicleInvoiceValidator_74", "imc-sim-formplugin"));
                    return;
                }
                // The seller address picker is offered only outside reverse issuing, mirroring the
                // buyer address rule.
                if (!"1".equals(getModel().getValue("issueway"))) {
                    ViewUtil.openListPage(this, qFilter, "sim_invoice_setting", "saleraddress");
                } else {
                    getView().showTipNotification(ResManager.loadKDString("反向开票时，请通过选择卖方单位/个人带出地址电话等信息", "VehicleInvoiceListPlugin_17", "imc-sim-formplugin", new Object[0]));
                }
                break;
            case "issueaddress":
                ViewUtil.openListPage(this, qFilter, "sim_invoice_setting", "issueaddress");
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case QUERY_VEHICLE_IDCODE:
                queryVehicleInfo();
                break;
            // Opens the download address of the paper-print tool through the view.
            case "downloadtool":
                this.getView().openUrl("https://downloads.example/etax-paper-print/etax-paper-print-com.zip");
                break;
            case "print":
                Map<String, Object> customParams = new HashMap<>(8);
                JSONArray jsonArray = new JSONArray();
                // Reads the pk cached by afterCreateNewData's print branch. Print is enabled only
                // when that branch loaded an invoice, which is also when id is cached.
                jsonArray.add(Long.parseLong(this.getPageCache().get("id")));
                customParams.put("keys", jsonArray);
                customParams.put("type", PrintTypeEnum.VEHICLE_PRINT.getType());
                customParams.put("invoicetype", getModel().getValue("invoicetype"));
                // 标识从业务单据发起的打印
                customParams.put("GuestPrint", "GuestPrint");
                ViewUtil.openDialog(this, ResManager.loadKDString("机动车/二手车发票打印", "VehicleInvoiceListPlugin_12", "imc-sim-formplugin", new Object[0]),
                        customParams, "sim_labelape_print", "sim_labelape_print");
                break;
            case BTN_PREVIEW:
                // 增加预览功能，先进行开票操作前校验
                if (InvoiceUtils.isAllEVehicleOrAllEUsedCar((String) this.getModel().getValue("invoicetype"))) {
                    if (!checkInvoiceOrPreview()) {
                        invoicePreview();
                    }
                } else {
                    getView().showTipNotification(ResManager.loadKDString("目前仅支持数电发票预览", "VehicleInvoiceListPlugin_20", "imc-sim-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 查询机动车信息
     */
    private void queryVehicleInfo() {
        // Opens the code dialog prefilled with the current vehicleidcode. The code entered there
        // comes back through closedCallBack under SIM_FILL_VIHICLE_CODE, which calls
        // queryVehicleInfo(String).
        String vehicleCode = (String) this.getModel().getValue("vehicleidcode");
        Map<String, Object> vehicleMap = new HashMap<>();
        vehicleMap.put("vehicleidcode", vehicleCode);
        ViewUtil.openDialog(this, ResManager.loadKDString("提示", "VehicleInvoiceFormPlugin_8", "imc-sim-formplugin", new Object[0]),
                vehicleMap, SIM_FILL_VIHICLE_CODE, SIM_FILL_VIHICLE_CODE);
    }

    /**
     * 通过机动车识别号查询车辆信息并回填表单
     *
     * @param vehicleIdCode 车辆识别号
     */
    private void queryVehicleInfo(String vehicleIdCode) {
        // Calls the all-electronic vehicle info interface under the seller tax number with the
        // chosen account. On success the returned fields are written to the form and then matched
        // to the org's base data; on failure a KDBizException carrying the interface description
        // is thrown.
        AllEleVehicleRequestDTO requestDto = new AllEleVehicleRequestDTO();
        String account = (String) this.getModel().getValue("account");
        String salerTaxNo = (String) this.getModel().getValue("salertaxno");
        requestDto.setAccount(account);
        requestDto.setChassisNo(vehicleIdCode);
        // Paper all-electronic vehicle invoices send type code 12, all others 83;
        // checkInvoiceOrPreview makes the same choice for its uuid lookup.
        if (InvoiceUtils.isAllEPaperVehicleInvoice((String) this.getModel().getValue("invoicetype"))) {
            requestDto.setInvoiceType("12");
        } else {
            requestDto.setInvoiceType("83");
        }
        requestDto.setRequest_path(AllEleInterfaceTypeEnum.ELE_PAPER_MOTORVEHICLE_INFO_QUERY.getRequestPath());
        AllEleResponseDTO<AllEleVehicleResponseDTO> response = AllEleServiceHelper.doPost(salerTaxNo, requestDto, AllEleVehicleResponseDTO.class);
        if (ErrorType.SUCCESS.getCode().equals(response.getErrcode())) {
            AllEleVehicleResponseDTO data = response.getData();
            // The order matters. Interface values are written first, and the base-data step only
            // fills descriptive fields that are still blank, so the interface values win and only
            // the tax fields come from base data.
            updateViewData(data);
            updateViewFromVehicleInfo(data);
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("查询车辆信息失败:%s", "VehicleInvoiceFormPlugin_7", "imc-sim-formplugin", new Object[0]), response.getDescription()));
        }
    }

    /**
     * 查询数电接口返回之后,根据返回的车辆类型去获取基础资料的税率、商品编码、0税率、税收优惠政策信息
     *
     * @param data 查询数电返回的结果
     */
    private void updateViewFromVehicleInfo(AllEleVehicleResponseDTO data) {
        // Looks up bdm_vehicle_info by the returned vehicle type within the form's org. With
        // several matches the first is used; with none the form keeps only the interface values.
        Object org = this.getModel().getValue("orgid");
        long orgPk = DynamicObjectUtil.getDynamicObjectLongValue(org);
        QFilter filter = new QFilter("vehicletype", "=", data.getVehicleType()).and("org", "=", orgPk);
        DynamicObject[] arrays = BusinessDataServiceHelper.load("bdm_vehicle_info", PropertieUtil.getAllPropertiesSplitByComma("bdm_vehicle_info", true), filter.toArray());
        if (arrays.length > 0) {
            updateViewFromEleVehicleInfo(arrays[0]);
        }
    }

    /**
     * 查询数电返回赋值表单
     *
     * @param data 数电返回数据
     */
    private void updateViewData(AllEleVehicleResponseDTO data) {
        // These writes are not wrapped in the doNotChangeProperty flag, so each one passes through
        // propertyChanged and reruns setAllCaption; the vehicletype handler acts only when the
        // value is blank.
        this.getModel().setValue("brandmodel", data.getModel());
        this.getModel().setValue("producingarea", data.getOrigin());
        this.getModel().setValue("certificatenum", data.getComplianceNo());
        this.getModel().setValue("importcertificate", data.getImportNo());
        this.getModel().setValue("enginenum", data.getEngineNo());
        this.getModel().setValue("vehicleidcode", data.getChassisNo());
        this.getModel().setValue("totalton", data.getVehicleWeight());
        this.getModel().setValue("limitepeople", data.getVehicleCapacity());
        this.getModel().setValue("overtaxcode", data.getTaxationVoucher());
        this.getModel().setValue("vehicletype", data.getVehicleType());
        this.getModel().setValue("producingname", data.getManufacturer());
        this.getModel().setValue("uuid", data.getVehicleUuid());
        this.getModel().setValue("commodityinspectionnum", data.getBusinessNo());
    }

    /**
     * Every change not muted by the page-cache flag ends by rerunning setAllCaption, because the
     * captions depend on invoice type and issue way.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 页面缓存有标记时不处理属性变化,避免回填数据时循环触发
        if (StringUtils.isNotBlank(this.getPageCache().get("doNotChangeProperty"))) {
            return;
        }
        switch (e.getProperty().getName()) {
            // A new device may hold a different blank invoice stock, so its next code and number
            // are fetched again.
            case "jqbh":
                // 改变机器,则设置最后一张发票代码和发票号码
                setNextInvoiceCodeNo();
                break;
            // Net amount is computed as total minus tax, so totalamount is the tax-inclusive
            // amount; changing it or the rate recomputes tax, net amount and the capital text.
            case "totalamount":
                // 计算发票金额
                calcTaxAndInvoiceAmount();
                break;
            case "taxrate":
                // 计算发票金额
                calcTaxAndInvoiceAmount();
                break;
            // Clearing vehicletype clears the paper vehicle fields via updateVehicleInfo(null),
            // which leaves all-electronic forms unchanged. Picking a model is handled in
            // closedCallBack, not here.
            case "vehicletype":
                // 机动车型号清空时清空车辆信息
                if (StringUtils.isBlank((String) this.getModel().getValue("vehicletype"))) {
                    updateVehicleInfo(null);
                }
                break;
            case "invoicetype":
                // 发票种类改变
                editInvoiceType(e);
                break;
            case "issueway":
                // 开票方式(开票方,购买方)切换
                long orgId = getOrgId();
                SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
                // 切换开票方式
                Object nature = getModel().getValue("usedcarenterprisenature");
                Object issueWay = getModel().getValue("issueway");
                // Reverse issuing is refused for nature 07. Writing 0 back fires this handler
                // again with issueway 0, which runs changeIssueWay there, so this call returns.
                if ("1".equals(issueWay) && "07".equals(nature)) {
                    getModel().setValue("issueway", "0");
                    getView().showTipNotification(ResManager.loadKDString("二手车市场企业只能选择正向开票，不支持反向开票", "VehicleInvoiceValidator_71", "imc-sim-formplugin"));
                    return;
                }
                changeIssueWay(saleInfo);
                break;
            case "usedcarenterprisenature":
                // 二手车企业性质切换
                nature = getModel().getValue("usedcarenterprisenature");
                issueWay = getModel().getValue("issueway");
                // The same rule from the other side: choosing 07 while issueway is 1 falls back to
                // nature 08 and shows the tip.
                if ("1".equals(issueWay) && "07".equals(nature)) {
                    getModel().setValue("usedcarenterprisenature", "08");
                    getView().showTipNotification(ResManager.loadKDString("二手车市场企业只能选择正向开票，不支持反向开票", "VehicleInvoiceValidator_71", "imc-sim-formplugin"));
                    return;
                }
                // 开票方,购买方信息自动填充
                orgId = getOrgId();
                saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
                changeIssueWay(saleInfo);
                break;
            case "buyerproperty":
                // 买方性质切换
                Object buyerProperty = getModel().getValue("buyerproperty");
                // Switching to 1 shows and enables the buyer certificate fields; other values
                // change nothing here.
                if ("1".equals(buyerProperty)) {
                    getView().setVisible(Boolean.TRUE, new String[]{"buyernation", "buyercardtype"});
                    getView().setEnable(Boolean.TRUE, new String[]{"buyernation", "buyercardtype"});
                }
                break;
            case "salerproperty":
                // 卖方性质切换
                Object salerProperty = getModel().getValue("salerproperty");
                if ("1".equals(salerProperty)) {
                    getView().setVisible(Boolean.TRUE, new String[]{"nation", "cardtype"});
                    getView().setEnable(Boolean.TRUE, new String[]{"nation", "cardtype"});
                }
                break;
            default:
        }

        // 设置所有的中文,注意这个方法多次重复调用
        setAllCaption();
    }

    /**
     * 切换发票种类
     *
     * @param e event
     */
    private void editInvoiceType(PropertyChangedArgs e) {
        // Uses the new value from the first change set. Paper vehicle invoices need a device, no
        // account and version 1; every other type gets a fresh account list and drops the device.
        Object newValue = e.getChangeSet()[0].getNewValue();
        // 获取当前登录的组织
        long orgId = getOrgId();
        if (InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(newValue)) {
            EquipmentUtil.bindDevNoByOrg(this, "jqbh", orgId, null);
            getModel().setValue("account", null);
            // 纸票开票默认版本1
            getModel().setValue("version", "1");
        } else {
            // 非纸质机动车,重新初始化账号
            initAccountListAndSetDefault();
            getModel().setValue("jqbh", null);
        }
        // 切换开票方,购买方信息
        Object invoiceType = getModel().getValue("invoicetype");
        // Issuer and party data are refreshed for the new type. setBuyerAndSalerInfo only
        // delegates to changeIssueWay.
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
        setIssuerInfo(invoiceType, saleInfo);
        setBuyerAndSalerInfo(saleInfo);

        // 二手车发票设置二手车企业性质
        if (InvoiceUtils.isUsedCarInvoice(invoiceType)) {
            // Nature defaults to 08. A tobaccomark of 9 on the org's enterprise info switches it
            // to 07, while 8, any other value, a missing org or missing enterprise info keep 08.
            String usedCarEnterpriseNature = "08";
            // 根据企业信息的标识确定二手车企业性质
            DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
            if (null != org) {
                QFilter filter = new QFilter("epinfo", "=", DynamicObjectUtil.getDynamicObjectLongValue(org.get("epinfo")));
                DynamicObject[] epInfos = BusinessDataServiceHelper.load("bdm_enterprise_info", PropertieUtil.getAllPropertiesSplitByComma("bdm_enterprise_info", true), filter.toArray());
                if (epInfos.length > 0) {
                    String tobaccoMark = epInfos[0].getString("tobaccomark");
                    if ("8".equals(tobaccoMark)) {
                        usedCarEnterpriseNature = "08";
                    }
                    if ("9".equals(tobaccoMark)) {
                        usedCarEnterpriseNature = "07";
                    }
                }
            }
            this.getModel().setValue("usedcarenterprisenature", usedCarEnterpriseNature);
        }

        // 查询全电机动车，允许查询机动车信息
        if (InvoiceUtils.isAllEVehicleInv((String) invoiceType)) {
            getView().setVisible(Boolean.TRUE, new String[]{QUERY_VEHICLE_IDCODE});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{QUERY_VEHICLE_IDCODE});
        }
        // 未填写购买方名称时设置默认买方性质
        if (InvoiceUtils.isAllEVehicleInv((String) invoiceType)
                && (null == getModel().getValue("buyername") || "".equals(getModel().getValue("buyername")))) {
            //全电默认值
            this.getModel().setValue("buyerproperty", "0");
        }
    }

    /**
     * 切换买方信息,卖方信息
     *
     * @param saleInfo 开票方信息
     */
    private void setBuyerAndSalerInfo(SaleInfo saleInfo) {
        // 纸电票切换之后,启用或者禁用字段
        changeIssueWay(saleInfo);
    }

    /**
     * Converts the amount text with ConvertUpMoneyUtils and appends 整 when the result ends with 圆.
     */
    private String toChinese(String str) {
        String toChinese = ConvertUpMoneyUtils.toChinese(str);
        if (toChinese.endsWith("圆")) {
            toChinese += "整";
        }
        return toChinese;
    }

    /**
     * 计算税额和不含税金额
     */
    private void calcTaxAndInvoiceAmount() {
        // The capital text is refreshed before the zero check, so clearing the total still resets
        // it. A null or zero total leaves totaltax and invoiceamount untouched.
        setTotalAmountUp();

        BigDecimal totalAmount = (BigDecimal) this.getModel().getValue("totalamount");
        if (MathUtils.isNullOrZero(totalAmount)) {
            return;
        }
        String taxRate = (String) this.getModel().getValue("taxrate");
        // 0税率,税额为0
        BigDecimal tax = TaxCalcUtil.calTax(totalAmount, BigDecimal.ZERO, taxRate, true);
        this.getModel().setValue("totaltax", tax);
        // Net amount is rounded to 2 places with mode 4 (ROUND_HALF_UP). Example: if calTax
        // returns 13.00 for a total of 113.00, invoiceamount becomes 100.00.
        this.getModel().setValue("invoiceamount", totalAmount.subtract(tax).setScale(2, 4));
    }

    /**
     * 设置总金额大写
     */
    private void setTotalAmountUp() {
        // A null or zero total is converted as 0.00 so the capital field never keeps text from an
        // earlier amount; updateView pushes the new text to the client.
        BigDecimal totalAmount = (BigDecimal) this.getModel().getValue("totalamount");
        this.getModel().setValue("totalamountstr", toChinese(MathUtils.isNullOrZero(totalAmount) ? "0.00" : totalAmount.toString()));
        this.getView().updateView("totalamountstr");
    }

    /**
     * 选择机动车型号，更新车辆信息
     *
     * @param vehicle 机动车信息
     */
    private void updateVehicleInfo(DynamicObject vehicle) {
        // The doNotChangeProperty flag is set for the whole update so the many setValue calls skip
        // propertyChanged handlers. The finally block removes it on every exit, including the
        // early returns.
        try {
            this.getPageCache().put("doNotChangeProperty", "doNotChangeProperty");
            // 数电机动车
            if (InvoiceUtils.isAllEVehicleInv((String) this.getModel().getValue("invoicetype"))) {
                if (vehicle == null) {
                    return;
                }
                updateViewFromEleVehicleInfo(vehicle);
                return;
            }
            // 否则是纸票的机动车发票
            if (vehicle != null) {
                updateVehicleTypeBaseInfo(vehicle);
            } else {
                setVehicleInfoNull("vehicletype", "brandmodel", "producingarea", "producingname", "taxrate", "goodscode",
                        "zerotaxmark", "taxpremark", "zzstsgl");
            }
        } finally {
            // 修改完毕之后立刻移除标记
            this.getPageCache().remove("doNotChangeProperty");
        }
    }

    /**
     * 更新机动车基础资料信息
     *
     * @param vehicle 机动车基础资料
     */
    private void updateViewFromEleVehicleInfo(DynamicObject vehicle) {
        // Tax fields (rate, merged goods code, zero-rate mark, preference mark and policy) always
        // come from base data. Descriptive fields are only filled where the form is blank, so
        // values from the interface query stay.
        this.getModel().setValue("taxrate", vehicle.get("taxrate"));
        this.getModel().setValue("goodscode", vehicle.getDynamicObject("goodscode").getString("mergecode"));
        this.getModel().setValue("zerotaxmark", vehicle.get("zerotaxmark"));
        this.getModel().setValue("taxpremark", vehicle.get("taxpremark"));
        this.getModel().setValue("zzstsgl", vehicle.get("zzstsgl"));

        // 表单为空的字段才用机动车资料补充
        if (StringUtils.isBlank(this.getModel().getValue("vehicletype"))) {
            this.getModel().setValue("vehicletype", vehicle.get("vehicletype"));
        }
        if (StringUtils.isBlank(this.getModel().getValue("brandmodel"))) {
            this.getModel().setValue("brandmodel", vehicle.get("brandmodel"));
        }
        if (StringUtils.isBlank(this.getModel().getValue("producingarea"))) {
            this.getModel().setValue("producingarea", vehicle.get("producingarea"));
        }
        if (StringUtils.isBlank(this.getModel().getValue("producingname"))) {
            this.getModel().setValue("producingname", vehicle.get("producingname"));
        }
    }

    /**
     * 根据选择机动车型号,更新税率,商品编码信息
     *
     * @param vehicle 机动车基础资料
     */
    private void updateVehicleTypeBaseInfo(DynamicObject vehicle) {
        // Paper path: every vehicle and tax field is overwritten from the picked record, unlike
        // the all-electronic path, which keeps non-blank descriptive fields.
        this.getModel().setValue("vehicletype", vehicle.get("vehicletype"));
        this.getModel().setValue("brandmodel", vehicle.get("brandmodel"));
        this.getModel().setValue("producingarea", vehicle.get("producingarea"));
        this.getModel().setValue("producingname", vehicle.get("producingname"));

        this.getModel().setValue("taxrate", vehicle.get("taxrate"));
        this.getModel().setValue("goodscode", vehicle.getDynamicObject("goodscode").getString("mergecode"));
        this.getModel().setValue("zerotaxmark", vehicle.get("zerotaxmark"));
        this.getModel().setValue("taxpremark", vehicle.get("taxpremark"));
        this.getModel().setValue("zzstsgl", vehicle.get("zzstsgl"));

    }

    /**
     * 将指定字段置空
     */
    private void setVehicleInfoNull(String... keys) {
        // Writes null to each key in order. Outside updateVehicleInfo these writes still go
        // through propertyChanged.
        for (String key : keys) {
            this.getModel().setValue(key, null);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The key comparison ignores case. The check result becomes the cancel flag, so true stops
        // the operation before afterDoOperation issues anything.
        if (StringUtils.equalsIgnoreCase(OPENINVOICE, ((FormOperate) args.getSource()).getOperateKey())) {
            // 开票前校验
            boolean validate = checkInvoiceOrPreview();
            args.setCancel(validate);
        }
    }

    /**
     * 开票前校验，增加预览校验
     */
    private boolean checkInvoiceOrPreview() {
        // Returns true when issuing or preview must stop because a tip or login prompt has been
        // shown, and false when it may go on. It can also throw when the uuid lookup fails, and it
        // may write uuid as a side effect.
        JSONObject json = new JSONObject();
        json.put("salertaxno", this.getModel().getValue("salertaxno"));
        String invoiceType = (String) this.getModel().getValue("invoicetype");
        // Mock detection uses issuetaxno for used-car invoices and salertaxno for all other types.
        String issueTaxNo = (String) this.getModel().getValue("salertaxno");
        if (InvoiceUtils.isUsedCarInvoice(invoiceType)) {
            issueTaxNo = (String) this.getModel().getValue("issuetaxno");
        }
        boolean isVirtual = StringUtils.isNotBlank(ImcConfigUtil.getValue("all_ele_mock_invoice", issueTaxNo));
        // An account is required only outside mock mode and only for all-electronic vehicle and
        // used-car types.
        if (!isVirtual && StringUtils.isBlank(this.getModel().getValue("account"))) {
            if (InvoiceUtils.isAllEVehicleInv(invoiceType) || InvoiceUtils.isUsedCarInvoice(invoiceType)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择数电账号", "VehicleInvoiceFormPlugin_12", "imc-sim-formplugin", new Object[0]), 7000);
                return true;
            }
        }
        // 如果为数电机动车发票,校验是否登录
        if (InvoiceUtils.isAllEVehicleInv(invoiceType)) {
            json.put("account", this.getModel().getValue("account"));
            // 查询用户是否登录
            if (AllEleServiceHelper.isNeedLogin(this, json)) {
                return true;
            }
            // 此处需要调用查询机动车接口来获取uuid
            String vehicleType = (String) this.getModel().getValue("vehicletype");
            // 如果机动车型号是空,不需要去查询机动车信息
            if (StringUtils.isNotBlank(vehicleType) && StringUtils.isBlank(this.getModel().getValue("uuid"))) {
                AllEleVehicleRequestDTO requestDto = new AllEleVehicleRequestDTO();
                String account = (String) this.getModel().getValue("account");
                String salerTaxNo = (String) this.getModel().getValue("salertaxno");
                requestDto.setAccount(account);
                requestDto.setChassisNo(vehicleType);
                if (InvoiceUtils.isAllEPaperVehicleInvoice(invoiceType)) {
                    requestDto.setInvoiceType("12");
                } else {
                    requestDto.setInvoiceType("83");
                }
                requestDto.setRequest_path(AllEleInterfaceTypeEnum.ELE_PAPER_MOTORVEHICLE_INFO_QUERY.getRequestPath());
                AllEleResponseDTO<AllEleVehicleResponseDTO> response = AllEleServiceHelper.doPost(salerTaxNo, requestDto, AllEleVehicleResponseDTO.class);
                // 非成功的code全部统一走异常
                if (ErrorType.SUCCESS.getCode().equals(response.getErrcode())) {
                    this.getModel().setValue("uuid", response.getData().getVehicleUuid());
                } else {
                    throw new KDBizException(String.format(ResManager.loadKDString("查询机动车uuid失败:%s", "VehicleInvoiceFormPlugin_6", "imc-sim-formplugin", new Object[0]), response.getDescription()));
                }
            }
        }
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // After a successful openinvoice save, the first saved pk is reloaded and issued directly.
        // The response goes to handleVehicleInvoiceIssueResponse before its code picks the
        // outcome: SUBMITED or SUCCESS refresh and lock the view, paper vehicle success opens
        // printing, and other codes show the description.
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (OPENINVOICE.equals(operateKey)) {
            // 调用开票
            try {
                OperationResult result = afterDoOperationEventArgs.getOperationResult();
                if (result.isSuccess()) {
                    getView().showLoading(new LocaleString(ResManager.loadKDString("正在开票中", "VehicleInvoiceFormPlugin_2", "imc-sim-formplugin", new Object[0])));
                    // The save's own message is suppressed so the user only sees the issuing
                    // result.
                    result.setShowMessage(false);
                    Object vehicleId = result.getSuccessPkIds().get(0);
                    DynamicObject vehicle = BusinessDataServiceHelper
                            .loadSingle(vehicleId, "sim_vatinvoice_vehicles");
                    String invoiceType = vehicle.getString("invoicetype");
                    // Invoice type is read from the reloaded record, not from the model, to decide
                    // whether a paper vehicle invoice is printed afterwards.
                    boolean isGold3VehicleInv = InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(invoiceType);
                    // 直接调用机动车开票
                    VehicleInvoiceIssueResponseDTO response = IssueVehicleInvoiceServiceImpl.issueAllVehicleInvoice(vehicle);
                    IssueInvoiceService.handleVehicleInvoiceIssueResponse(response, vehicle);
                    if (ErrorType.SUBMITED.getCode().equals(response.getErrorCode())) {
                        // 提交数电发票
                        getView().invokeOperation("refresh");
                        getView().showSuccessNotification(ResManager.loadKDString("提交开票成功",
                                "VehicleInvoiceFormPlugin_9",
                                "imc-sim-formplugin"
                        ));
                        resetView();
                    } else if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode()) && isGold3VehicleInv) {
                        // 开票成功, 纸质机动车开票,打开打印界面
                        getView().invokeOperation("refresh");
                        IssueInvoiceService.openPrintDialog(this, vehicle);
                        resetView();
                    } else if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
                        // 开票成功, 提示开票成功
                        getView().invokeOperation("refresh");
                        getView().showSuccessNotification(ResManager.loadKDString("开票成功",
                                "VehicleInvoiceFormPlugin_10",
                                "imc-sim-formplugin"
                        ));
                        resetView();
                    } else {
                        getView().showErrorNotification(response.getDescription());
                    }
                }
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                getView().showErrorNotification(e.getMessage());
            } finally {
                // Runs in finally, so the loading mask is removed even when issuing throws.
                getView().hideLoading();
            }
        }
    }

    /**
     * 重新设置页面展示
     */
    private void resetView() {
        // Once issued, the issue, query and refresh buttons are hidden and the data panels
        // disabled, so the issued data is no longer editable from this view.
        getView().setVisible(Boolean.FALSE, OPENINVOICE, QUERY_VEHICLE_IDCODE, "refresh");
        getView().setEnable(Boolean.FALSE, "flexpanelap", "flexpanelap3", "flexpanelap4", "flexpanelap6", "flexpanelap5");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A null return means the dialog was closed without a choice and is ignored. List pickers
        // return a row collection, and only its first row is used.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        switch (closedCallBackEvent.getActionId()) {
            case "close_call_back_buyer_name":
                // 买方
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                Object primaryKeyValue = returnData.get(0).getPrimaryKeyValue();
                // Only name, buyertype, idcode and taxno are loaded, the fields the title update
                // methods read.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bdm_invice_title_strate", String.join(",", "name", "buyertype", "idcode", "taxno"));
                updateBuyerTitleView(dynamicObject);
                break;
            case "close_call_back_seller_name":
                //卖方
                ListSelectedRowCollection sellerReturnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                primaryKeyValue = sellerReturnData.get(0).getPrimaryKeyValue();
                dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bdm_invice_title_strate", String.join(",", "name", "buyertype", "idcode", "taxno"));
                updateSalerTitleView(dynamicObject);
                break;
            case "bdm_vehicle_info":
                ListSelectedRowCollection returnCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                Object vehicleId = returnCollection.get(0).getPrimaryKeyValue();
                DynamicObject vehicleInfo = BusinessDataServiceHelper.loadSingle(vehicleId, "bdm_vehicle_info");
                // The vehicle pick goes through updateVehicleInfo so its writes run with the
                // property-change flag set.
                updateVehicleInfo(vehicleInfo);
                break;
            case "callback_sim_invoice_print_confirm":
                IssueInvoiceHelper.handleInvoicePrinterConfirm(this, closedCallBackEvent);
                break;
            case SIM_FILL_VIHICLE_CODE:
                // 输入车辆识别号点击查询之后
                String vihicleCode = (String) closedCallBackEvent.getReturnData();
                // 输入了字段即可以查询
                if (StringUtils.isNotBlank(vihicleCode)) {
                    // A blank code from the dialog is not queried.
                    queryVehicleInfo(vihicleCode);
                }
                break;
            case "goodscode":
                returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                primaryKeyValue = returnData.get(0).getPrimaryKeyValue();
                // 获取商品档案详细信息
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "er_taxclasscode");
                if (null != obj) {
                    this.getModel().setValue("goodscode", obj.getString("mergecode"));
                    // 设置税率
                    BigDecimal taxRate = obj.getBigDecimal("taxrate");

                    Object invoiceType = getModel().getValue("invoicetype");
                    // The code's rate is turned into the form's rate string by TaxRate.getRateStr.
                    // All-electronic paper used-car invoices keep their rate unchanged.
                    String standardTaxRate = TaxRate.getRateStr(taxRate);
                    // 数电纸质二手车不修改税率
                    if (!InvoiceUtils.isAllEPapperUsedCarInvoice((String) invoiceType)) {
                        this.getModel().setValue("taxrate", standardTaxRate);
                    }
                    break;
                }
                break;
            case "buyeraddr":
                returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                primaryKeyValue = returnData.get(0).getPrimaryKeyValue();
                obj = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "sim_invoice_setting");
                // 设置地址 电话
                Pair<String, String> addrPhonePair = AddressSplitHelper.splitAddressAndTel(obj.getString("invoiceaddr"));
                this.getView().getModel().setValue("buyeraddr", addrPhonePair.getKey());
                this.getView().getModel().setValue("buyerphone", addrPhonePair.getValue());
                break;
            case "saleraddress":
                // 卖方信息
                returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                primaryKeyValue = returnData.get(0).getPrimaryKeyValue();
                obj = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "sim_invoice_setting");
                // 设置银行名称、账号
                Pair<String, String> bankAndAccPair = AddressSplitHelper.splitBankAndName(obj.getString("openuserbank"));
                // Bank fields are copied only for non-used-car invoices; address and phone are
                // copied for every type.
                if (!InvoiceUtils.isUsedCarInvoice(this.getModel().getValue("invoicetype"))) {
                    this.getView().getModel().setValue("salerbankname", bankAndAccPair.getKey());
                    this.getView().getModel().setValue("saleraccount", bankAndAccPair.getValue());
                }
                // 设置地址 电话
                addrPhonePair = AddressSplitHelper.splitAddressAndTel(obj.getString("invoiceaddr"));
                this.getView().getModel().setValue("saleraddress", addrPhonePair.getKey());
                this.getView().getModel().setValue("salerphone", addrPhonePair.getValue());
                break;
            case "issueaddress":
                // 开票方信息
                returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                primaryKeyValue = returnData.get(0).getPrimaryKeyValue();
                obj = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "sim_invoice_setting");
                // 设置银行名称、账号
                bankAndAccPair = AddressSplitHelper.splitBankAndName(obj.getString("openuserbank"));
                this.getView().getModel().setValue("issuebankname", bankAndAccPair.getKey());
                this.getView().getModel().setValue("issuebankaccount", bankAndAccPair.getValue());
                // 设置地址 电话
                addrPhonePair = AddressSplitHelper.splitAddressAndTel(obj.getString("invoiceaddr"));
                this.getView().getModel().setValue("issueaddress", addrPhonePair.getKey());
                this.getView().getModel().setValue("issuephone", addrPhonePair.getValue());
                break;
            default:
                break;
        }
    }

    /**
     * 根据卖方单位名称列表框返回的税号名称等数据，更新界面
     *
     * @param dynamicObject
     */
    private void updateSalerTitleView(DynamicObject dynamicObject) {
        // Only name and tax number are set for the seller; unlike the buyer path, no property or
        // certificate number is derived from the title.
        this.getModel().setValue("salername", dynamicObject.get("name"));
        // 卖方为个人抬头时,取idcode.为单位抬头时,取taxno
        String taxNo = "2".equals(dynamicObject.getString("buyertype")) ? dynamicObject.getString("idcode") : dynamicObject.getString("taxno");
        this.getModel().setValue("salertaxno", taxNo);
    }

    /**
     * 根据买方单位名称列表框返回的税号名称等数据，更新界面
     *
     * @param dynamicObject
     */
    private void updateBuyerTitleView(DynamicObject dynamicObject) {
        this.getModel().setValue("buyername", dynamicObject.get("name"));
        // Titles with buyertype 2 supply idcode as the tax number; others supply taxno.
        String taxNo = "2".equals(dynamicObject.getString("buyertype")) ? dynamicObject.getString("idcode") : dynamicObject.getString("taxno");
        this.getModel().setValue("buyertaxno", taxNo);
        // With version 0 the buyer tax number is copied into buyercardno as well.
        if ("0".equals(this.getModel().getValue("version"))) {
            this.getModel().setValue("buyercardno", taxNo);
        }
        if (InvoiceUtils.isUsedCarInvoice(this.getModel().getValue("invoicetype")) || InvoiceUtils.isVehicleInvoice((String) this.getModel().getValue("invoicetype"))) {
            // 根据抬头类型设置买方性质
            if ("1".equals(dynamicObject.getString("buyertype"))) {
                this.getModel().setValue("buyerproperty", "0");
            }
            if ("2".equals(dynamicObject.getString("buyertype"))) {
                this.getModel().setValue("buyerproperty", "1");
            }
            if ("3".equals(dynamicObject.getString("buyertype"))) {
                this.getModel().setValue("buyerproperty", "2");
            }
        }
    }

    /**
     * 获取并根据金税盘信息刷新最后一张开票号码
     */
    private void setNextInvoiceCodeNo() {
        // Asks the tax device behind jqbh for its disk info and copies the next vehicle invoice
        // code and number plus the current time into the form.
        String jqbh = (String) this.getModel().getValue("jqbh");
        // 没有机器编号直接返回
        if (StringUtils.isBlank(jqbh)) {
            return;
        }
        // 设备类型
        String equipmentType = DeviceUtil.getDevType(jqbh);
        try {
            // 设备类型为3时不查询
            if ("3".equals(equipmentType)) {
                return;
            }
            // The request carries only the operation type of GETTAXDISKINFO; the other arguments
            // are null.
            ComponentRequest request = new ComponentRequest(ComponentInterfaceTypeEnum.GETTAXDISKINFO.getCzlx(), null
                    , null, null);
            ComponentResponse<MoudleDataDTO> response = ComponentServiceHelper.doPost(ComponentServiceHelper.getComponentRequestUrl(jqbh),
                    JSON.toJSONString(request), MoudleDataDTO.class);
            // A failed response is shown and the form keeps its previous code and number.
            if (!response.isSucess()) {
                getView().showErrorNotification(response.getDescription());
                return;
            }
            // 当空白发票号码为00000000,该机器没有可用发票,直接返回
            if ("00000000".equals(response.getResponse().getJdcfphm())) {
                return;
            }
            String invoiceCode = response.getResponse().getJdcfpdm();
            String invoiceNo = response.getResponse().getJdcfphm();
            this.getModel().setValue("invoicecode", invoiceCode);
            this.getModel().setValue("invoiceno", invoiceNo);
            this.getModel().setValue("issuetime", new Date());
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            getView().showErrorNotification(String.format(ResManager.loadKDString("查询下一张发票代码号码失败： %s", "VehicleInvoiceFormPlugin_5", "imc-sim-formplugin", new Object[0]), e.getMessage()));
        }
    }

    /**
     * Builds an unsaved invoice from the current form and hands it to IssueInvoiceHelper for
     * preview; itemClick calls it only after checkInvoiceOrPreview returned false.
     */
    private void invoicePreview() {
        DynamicObject invoiceDynamicObject = buildInvoice();
        IssueInvoiceHelper issueInvoiceHelper = new IssueInvoiceHelper();
        issueInvoiceHelper.invoicePreview(this, invoiceDynamicObject);
    }

    private DynamicObject buildInvoice() {
        DynamicObject invoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice_vehicles");
        IFormView view = this.getView();
        IDataEntityType entityType = invoiceDynamicObject.getDataEntityType();
        DataEntityPropertyCollection collect = entityType.getProperties();
        // Copies each non-entry property of sim_vatinvoice_vehicles that has a control of the same
        // key; entry collections and fields without a control are skipped.
        for (IDataEntityProperty property : collect) {
            String field = property.getName();
            Control control = getControl(field);
            if (control != null && !(property instanceof EntryProp)) {
                invoiceDynamicObject.set(field, view.getModel().getValue(field));
            }
        }
        // orderno is set explicitly after the loop. Invoice code, number and issue time are
        // blanked, so the preview object carries no number fetched from the device.
        invoiceDynamicObject.set("orderno", view.getModel().getValue("orderno"));
        invoiceDynamicObject.set("invoicecode", "");
        invoiceDynamicObject.set("invoiceno", "");
        invoiceDynamicObject.set("issuetime", null);
        return invoiceDynamicObject;
    }
}
