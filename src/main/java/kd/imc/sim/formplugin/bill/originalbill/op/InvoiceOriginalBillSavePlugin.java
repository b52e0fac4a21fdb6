/*
 * Validates and normalizes invoice application bills while they are saved. onAddValidators runs
 * first and changes each bill in place: it generates a bill number for special source types,
 * records the item count, and empties every child collection (deductions, freights, travelers,
 * estate sales, co-buyers, vehicle and vessel rows) that does not fit the bill's taxation style or
 * special type. beforeExecuteOperationTransaction then enforces a configured batch-size limit. For
 * each bill it runs a chain of checks on decimal precision, header versus item totals, field
 * lengths, buyer and red-confirmation rules, foreign-currency sums and discount-row tax rates,
 * then calls the shared bill validator. Every check signals failure by throwing KDBizException, so
 * the first broken rule stops the save; several checks are public static and can be called on
 * their own.
 */
package kd.imc.sim.formplugin.bill.originalbill.op;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.CheckPhoneEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.OriginalBillConstant;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.CurrencyHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.InvoiceValidHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.originalbill.util.OriginalBillFormEditUtil;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

/**
 * 发票申请单保存校验
 *
 */
public class InvoiceOriginalBillSavePlugin extends AbstractOriginalBillSavePlugin implements SimFormPluginConstellationUntrans {
    private static final Log LOG = LogFactory.getLog(InvoiceOriginalBillSavePlugin.class);
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        if (objs != null) {
            for (DynamicObject obj : objs) {
                // A number is generated only when the number is blank and the source type counts
                // as special; a number typed in by the user is kept. The result is "INV_" followed
                // by the batch number from UUID.getBatchNumber.
                if (StringUtils.isBlank(obj.getString("billno")) && OriginalBillConstant.isSpecialSourcType(obj.getString("billsourcetype"))) {
                    obj.set("billno", "INV_" + UUID.getBatchNumber());
                }
                // itemcount counts every row in the item collection, discount rows and gift rows
                // included, because no filter is applied.
                obj.set("itemcount", obj.getDynamicObjectCollection("sim_original_bill_item").size());
                setBillTaxRate(obj);
                // Deduction rows survive only under the all_e_deduction taxation style, so rows
                // left over after the style is changed are discarded.
                if (!TaxedTypeEnum.all_e_deduction.getValue().equals(obj.getString("taxationstyle"))) {
                    DynamicObjectCollection items = obj.getDynamicObjectCollection("deductions");
                    items.clear();
                }
                // 红冲，差额特殊业务明细为空
                if (TaxedTypeEnum.all_e_deduction.getValue().equals(obj.getString("taxationstyle")) && (obj.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0
                        || "-1".equals(obj.getString("billproperties")))) {
                    DynamicObjectCollection items = obj.getDynamicObjectCollection("deductions");
                    items.clear();
                }
                // Freight rows belong only to special type E04.
                if (!"E04".equals(obj.getString("specialtype"))) {
                    DynamicObjectCollection items = obj.getDynamicObjectCollection("freights");
                    items.clear();
                }
                // Traveler rows belong only to special type E09, which
                // dealCheckTraveleServiceMethod checks later.
                if (!"E09".equals(obj.getString("specialtype"))) {
                    DynamicObjectCollection items = obj.getDynamicObjectCollection("travelers");
                    items.clear();
                }
                // E05 and E06 keep their estate-sales rows; every other special type has estate
                // sales and co-buyers cleared in the else branch.
                if ("E05".equals(obj.getString("specialtype")) || "E06".equals(obj.getString("specialtype"))) {
                    if ("1".equals(obj.getString("billproperties"))) {
                        // size counts item rows whose rowtype is not 1, which means discount rows
                        // are excluded.
                        int size = 0;
                        for (DynamicObject dynamicObject : obj.getDynamicObjectCollection("sim_original_bill_item")) {
                            if (dynamicObject.getInt("rowtype") != 1) {
                                size++;
                            }
                        }
                        int estateSize = obj.getDynamicObjectCollection("estatesales").size();
                        // E06自动勾选只有一行
                        if (estateSize == 0 && "E06".equals(obj.getString("specialtype"))) {
                            estateSize = 1;
                        }

                        if ("E05".equals(obj.getString("specialtype"))) {
                            // Co-buyers are validated only when cobuyerflag is ticked.
                            // checkCoBuyer returns the first error text, or an empty string, and
                            // any non-blank text aborts the save.
                            if (obj.getBoolean("cobuyerflag")) {
                                // 共同购买方信息录入
                                String msg = checkCoBuyer((DynamicObjectCollection) obj.get("cobuyers"));
                                if (StringUtils.isNotBlank(msg)) {
                                    throw new KDBizException(msg);
                                }
                            }
                        } else {
                            // E06不可以填写共同购买方信息
                            if (DynamicObjectUtil.checkDynamicObjectHasField(obj, "cobuyers")) {
                                DynamicObjectCollection items = obj.getDynamicObjectCollection("cobuyers");
                                InvoiceOriginalBillSavePlugin.clearCollection(items);
                            }
                        }
                    }
                } else {
                    // 非E05、E06时，房地产代售明细、共同购买方录入置为空
                    if (DynamicObjectUtil.checkDynamicObjectHasField(obj,"estatesales")) {
                        DynamicObjectCollection items = obj.getDynamicObjectCollection("estatesales");
                        InvoiceOriginalBillSavePlugin.clearCollection(items);
                    }
                    if (DynamicObjectUtil.checkDynamicObjectHasField(obj, "cobuyers")) {
                        DynamicObjectCollection items = obj.getDynamicObjectCollection("cobuyers");
                        InvoiceOriginalBillSavePlugin.clearCollection(items);
                    }
                }
                // Vehicle and vessel rows are kept only for special type E07.
                if (!"E07".equals(obj.getString("specialtype"))) {
                    DynamicObjectCollection itemObjectCollection = obj.getDynamicObjectCollection("vehichevesselships");
                    itemObjectCollection.clear();
                }
            }
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] arr = e.getDataEntities();
        HashMap<Object, String> billStatusMap = null;
        if (arr != null && arr.length > 0) {
            // The limit is read as a string and parsed, so a configured value of "50" cancels a
            // batch of 51 bills and puts 50 into the message.
            String sizeLimit = ImcConfigUtil.getValue(CacheKeyEnum.SIM_ORIGINAL_BILL_SAVE_LIMIT);
            if (arr.length > Integer.parseInt(sizeLimit)) {
                e.setCancel(true);
                throw new KDBizException(String.format(ResManager
                        .loadKDString("批量保存申请单数量不能超过%s个",
                                "InvoiceOriginalBillSavePlugin_82",
                                "imc-sim-formplugin", new Object[] {sizeLimit}),
                    sizeLimit));
            }
            for (DynamicObject originBillDynamicObject : arr) {
                // The edit-status check is skipped only when the config value
                // checkBillStateWhileSave is "1". Otherwise only bills whose status
                // BillStatusEnum.isEditStatus accepts may be saved.
                if (!"1".equals(ImcConfigUtil.getValue("checkBillStateWhileSave", "checkBillStateWhileSave"))
                    && !BillStatusEnum.isEditStatus(originBillDynamicObject.getString("billstatus"))) {
                    throw new KDBizException(ResManager.loadKDString("单据:%s, 只有暂存或无需审批的单据才能保存。", "InvoiceOriginalBillSavePlugin_65", "imc-sim-formplugin", new Object[]{originBillDynamicObject.getString("billno")}));
                }
                String systemSource = originBillDynamicObject.getString("systemsource");
                // The two-decimal precision check applies only to bills whose billsource
                // BotpHelper.isFromBotp recognizes.
                if (BotpHelper.isFromBotp(originBillDynamicObject.getString("billsource"))) {
                    checkAmountPrision(originBillDynamicObject);
                }
                // The full validation chain below runs only for complete bills and only when
                // forced goods matching is switched on; any other bill skips every remaining
                // check.
                if (!BotpHelper.isBillNotComplete(originBillDynamicObject.getString("billcomplete")) && BotpHelper.isForceGoodsMatch()) {
                    //推送赋值后的校验
                    BotpHelper.dealPushArFields(new DynamicObject[]{originBillDynamicObject});
                    if (BotpHelper.isFromAr(systemSource)) {
                        // billStatusMap is passed in and reassigned on each call, so whatever the
                        // helper collects carries over from one bill to the next in the same
                        // batch.
                        billStatusMap = BotpHelper.checkCloseStatusClosed(arr, billStatusMap, originBillDynamicObject);
                    }
                    // Header-total reconciliation is skipped for bills that BotpHelper marks as
                    // submit-check-only.
                    if (!BotpHelper.onlySubmitCheck(originBillDynamicObject)) {
                        checkTotalAmount(originBillDynamicObject);
                    }
                    checkLength(originBillDynamicObject);
                    // needCheckRed is false here, so the red-flush check at the end of
                    // simpleCheckInvoiceInfoDO is not run on this path.
                    simpleCheckInvoiceInfoDO(originBillDynamicObject, false);
                    // 旅客运输服务明细校验
                    dealCheckTraveleServiceMethod(originBillDynamicObject);
                    BillValidaterHelper.dealCheckVessalVehicheMethod(originBillDynamicObject);
                    BillValidaterHelper.checkExtraInfo(originBillDynamicObject);
                    String errorMsg = BillValidaterHelper.checkDigitalInvoiceBuyerSellerInfo(originBillDynamicObject);
                    if (StringUtils.isNotBlank(errorMsg)) {
                        throw new KDBizException(errorMsg);
                    }
                    // The foreign-currency and discount-rate checks run before the general
                    // validator, so their messages take precedence over its result.
                    checkFromAmount(originBillDynamicObject);
                    checkSameTaxRate(originBillDynamicObject);
                    // A result code equal to the OK code, or to "success" in any letter case,
                    // counts as a pass; any other code throws with the validator's message.
                    ApiResult apiResult = BillValidaterHelper.validBillInvoice(originBillDynamicObject, true, new BillCheckProcessDto(false,false));
                    if ("success".equalsIgnoreCase(apiResult.getErrorCode())) {
                        LOG.info("InvoiceOriginalBillSavePlugin setCancel,code:" + apiResult.getErrorCode());
                    }
                    if (apiResult.getErrorCode().equals(ApiErrCodeEnum.OK.getCode()) || "success".equalsIgnoreCase(apiResult.getErrorCode())) {
                        LOG.info("updateTaxOrg");
                        // The tax organization is updated only after the bill has passed
                        // validation.
                        IssueInvoiceService.updateTaxOrg(originBillDynamicObject);
                        // Bills from BOTP system sources are marked editable, except those from
                        // XMY sources.
                        if (!BotpHelper.isFromXMY(systemSource) && BotpHelper.isBotpSystemSource(systemSource)) {
                            originBillDynamicObject.set("editable", "1");
                        }
                        // Taxation style "3" requires a reduction tax type, unless the seller tax
                        // number belongs to the Lqpt channel.
                        if ("3".equals(originBillDynamicObject.getString("taxationstyle"))
                                && !EnterpriseHelper.isLqptChannel(originBillDynamicObject.getString("salertaxno"))
                                && StringUtils.isEmpty(originBillDynamicObject.getString("reductiontaxtype"))) {
                            throw new KDBizException(ResManager.loadKDString("征税方式为减按征税时，减按征税类型不能为空", "InvoiceOriginalBillSavePlugin_72", "imc-sim-formplugin", new Object[] {}));
                        }
                        // The period date is set last, only on bills that passed every check
                        // above.
                        BillValidaterHelper.dealSetPeriodDateMethod(originBillDynamicObject);
                    } else {
                        LOG.info("InvoiceOriginalBillSavePlugin setCancel,code:" + apiResult.getErrorCode());
                        throw new KDBizException(apiResult.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Rejects traveler-transport rows on tax-control invoice types. The check fails only when the
     * type is tax-control, the special type is E09 and the travelers collection is non-empty; an
     * empty or null collection passes.
     */
    private void dealCheckTraveleServiceMethod(DynamicObject originBillDynamicObject) {
        String billNo = originBillDynamicObject.getString("billno");
        String invoiceType = originBillDynamicObject.getString("invoicetype");
        String specialType = originBillDynamicObject.getString("specialtype");
        boolean flag = InvoiceType.checkIsTaxInvoice(invoiceType);
        DynamicObjectCollection dynamicObjectCollection = originBillDynamicObject.getDynamicObjectCollection("travelers");
        if (flag && "E09".equals(specialType) && (dynamicObjectCollection != null && dynamicObjectCollection.size() > 0)) {
            String errorMsg = ResManager.loadKDString("开具税控发票时，不能够支持旅客运输服务",
                    "InvoiceOriginalBillSavePlugin_66",
                    "imc-sim-formplugin", new Object[0]);
            throw new KDBizException(errorMsg);
        }
    }

    /**
     * Checks each item's amount, tax and tax-inclusive amount, then the three header totals. Rows
     * are reported with a 1-based number, while 0 tells checkPrision to use the header message.
     */
    private void checkAmountPrision(DynamicObject bill) {
        String billNo = bill.getString("billno");
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        for (int i = 0; i < items.size(); i++) {
            DynamicObject row = items.get(i);
            BigDecimal amount = row.getBigDecimal("amount");
            BigDecimal tax = row.getBigDecimal("tax");
            BigDecimal taxAmount = row.getBigDecimal("taxamount");
            checkPrision(billNo, ResManager.loadKDString("金额", "InvoiceOriginalBillSavePlugin_73", "imc-sim-formplugin", new Object[] {}), amount, i + 1);
            checkPrision(billNo, ResManager.loadKDString("税额", "InvoiceOriginalBillSavePlugin_74", "imc-sim-formplugin", new Object[] {}), tax, i + 1);
            checkPrision(billNo, ResManager.loadKDString("含税金额", "InvoiceOriginalBillSavePlugin_75", "imc-sim-formplugin", new Object[] {}), taxAmount, i + 1);
        }
        checkPrision(billNo, ResManager.loadKDString("价税合计", "InvoiceOriginalBillSavePlugin_76", "imc-sim-formplugin", new Object[] {}), bill.getBigDecimal("totalamount"), 0);
        checkPrision(billNo, ResManager.loadKDString("合计金额", "InvoiceOriginalBillSavePlugin_77", "imc-sim-formplugin", new Object[] {}), bill.getBigDecimal("invoiceamount"), 0);
        checkPrision(billNo, ResManager.loadKDString("合计税额", "InvoiceOriginalBillSavePlugin_78", "imc-sim-formplugin", new Object[] {}), bill.getBigDecimal("totaltax"), 0);

    }

    /**
     * Trailing zeros are stripped before counting the fraction digits. For example, 12.3400
     * becomes "12.34" and passes, while 12.345 leaves "345", which is three digits and fails.
     * toPlainString keeps a value such as 1E+3 as "1000", with no dot to inspect.
     */
    private void checkPrision(String billNo, String keyName, BigDecimal amount, int i) {
        String amountStr = amount.stripTrailingZeros().toPlainString();
        if (amountStr.contains(".")) {
            String[] array = amountStr.split("\\.");
            if (array.length > 1 && array[1].length() > 2) {
                // i == 0 selects the header-field message; any other value names the detail row.
                if (i == 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据：%1$s的%2$s超过2位小数，请处理为2位小数后保存", "InvoiceOriginalBillSavePlugin_42", "imc-sim-formplugin", new Object[] {}), billNo, keyName));
                } else {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据：%1$s第%2$s行明细的%3$s超过2位小数，请处理为2位小数后保存", "InvoiceOriginalBillSavePlugin_43", "imc-sim-formplugin", new Object[] {}), billNo, i, keyName));

                }
            }
        }
    }

    /**
     * A discount row (rowtype "1") may not be the first row and must carry exactly the same
     * taxrate string as the row just before it. The whole check is switched off unless
     * InvoiceUtils.normalRowCheck returns true.
     */
    public static void checkSameTaxRate(DynamicObject bill) {
        if (!InvoiceUtils.normalRowCheck()) {
            return;
        }
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        for (int i = 0; i < items.size(); i++) {
            DynamicObject currentRow = items.get(i);
            if ("1".equals(currentRow.getString("rowtype"))) {
                // 折扣行 不能为第一行
                if (i == 0) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("单据：%s中第1行不能为折扣行", "InvoiceOriginalBillPlugin_89", "imc-sim-formplugin", new Object[] {}),
                            bill.getString("billno")));
                }
                // The discount row is compared only with its immediate predecessor, so a discount
                // must directly follow the line it discounts.
                DynamicObject lastRow = items.get(i - 1);
                String taxRate = currentRow.getString("taxrate");
                String lastTaxRate = lastRow.getString("taxrate");
                // The rates are compared as strings with Objects.equals, so "0.13" and "0.130"
                // count as different. The reported number is the 0-based index of the discount
                // row, which equals the 1-based number of the discounted row: a discount at index
                // 2 reports row 2.
                if (!Objects.equals(taxRate, lastTaxRate)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据：%1$s中第%2$s行和其折扣行税率不一致",
                            "InvoiceOriginalBillSavePlugin_44", "imc-sim-formplugin", new Object[] {}), bill.getString("billno"), i));
                }
            }
        }
    }

    /**
     * 外币行明细，单据头展开时检校验
     *
     * @param originalBill
     */
    public static void checkFromAmount(final DynamicObject originalBill) {
        // Has two independent parts: foreign-currency sum reconciliation, and required exchange
        // fields for the systemsource accepted by BotpHelper.isFromArZANGU. A bill may go through
        // either part, both or neither.
        final String billNo = originalBill.getString("billno");
        String systemSource = originalBill.getString("systemsource");
        // 外币汇总
        if (CurrencyHelper.isFrom(originalBill.get("fromcurr"))) {
            DynamicObjectCollection items = originalBill.getDynamicObjectCollection("sim_original_bill_item");
            BigDecimal calTotalTax = BigDecimal.ZERO;
            BigDecimal calTotalAmount = BigDecimal.ZERO;
            BigDecimal calTotalInvoiceAmount = BigDecimal.ZERO;
            int rowIndex = 1;
            for (DynamicObject item : items) {
                final BigDecimal fromTax = item.getBigDecimal("fromtax");
                final BigDecimal fromAmount = item.getBigDecimal("fromamount");
                final BigDecimal fromTaxAmount = item.getBigDecimal("fromtaxamount");
                // Uses compareTo, so scale is ignored: 100.00 + 13.00 equals 113 and passes. There
                // is no rounding tolerance.
                if (fromTax.add(fromAmount).compareTo(fromTaxAmount) != 0) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("第%s行原币金额和原币税额之和不等于原币价税合计",
                                    "InvoiceOriginalBillSavePlugin_9", "imc-sim-formplugin", new Object[] {}), rowIndex));
                }
                calTotalTax = calTotalTax.add(fromTax);
                // calTotalAmount accumulates the tax-inclusive fromtaxamount, and
                // calTotalInvoiceAmount the tax-exclusive fromamount, to match the header fields
                // below.
                calTotalAmount = calTotalAmount.add(fromTaxAmount);
                calTotalInvoiceAmount = calTotalInvoiceAmount.add(fromAmount);
                rowIndex++;
            }
            final BigDecimal fromTax = originalBill.getBigDecimal("foreigntax");
            final BigDecimal fromTotalAmount = originalBill.getBigDecimal("foreigntotalamount");
            final BigDecimal FromInvoiceAmout = originalBill.getBigDecimal("foreigninvoiceamount");
            // Header totals must equal the item sums exactly; the first mismatch found (tax, then
            // amount, then total) is the one reported.
            if (fromTax.compareTo(calTotalTax) != 0) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("单据%s明细原币税额合计和单据头原币税额不相等",
                                "InvoiceOriginalBillSavePlugin_54", "imc-sim-formplugin", new Object[] {}), billNo));
            }
            if (FromInvoiceAmout.compareTo(calTotalInvoiceAmount) != 0) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("单据%s明细原币金额合计和单据头合计金额不相等",
                                "InvoiceOriginalBillSavePlugin_55", "imc-sim-formplugin", new Object[] {}), billNo));
            }
            if (fromTotalAmount.compareTo(calTotalAmount) != 0) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("单据%s明细原币含税金额合计和单据头原币价税合计不相等",
                                "InvoiceOriginalBillSavePlugin_56", "imc-sim-formplugin", new Object[] {}), billNo));
            }
        }
        // 若来源系统为应收，需要做以下校验
        if (BotpHelper.isFromArZANGU(systemSource)) {
            // 汇率必须为数字且大于0
            if (!BigDecimalUtil.greaterZero(originalBill.getBigDecimal("exrate"))) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("单据：%s的汇率必须为大于0的数字", "InvoiceOriginalBillSavePlugin_57",
                                "imc-sim-formplugin", new Object[] {}), billNo));
            }
            // 原币必填
            if (null == originalBill.get("fromcurr")) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("单据：%s的原币必填", "InvoiceOriginalBillSavePlugin_58",
                                "imc-sim-formplugin", new Object[] {}), billNo));
            }
            // 本位币必填
            if (null == originalBill.get("tocurr")) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("单据：%s的本位币必填", "InvoiceOriginalBillSavePlugin_59",
                                "imc-sim-formplugin", new Object[] {}), billNo));
            }
            // 本位币只能为人民币
            if (CurrencyHelper.isFrom(originalBill.get("tocurr"))) {
                throw new KDBizException(ResManager.loadKDString("本位币只支持人民币",
                        "InvoiceOriginalBillSavePlugin_60", "imc-sim-formplugin", new Object[] {}));
            }
            // 汇率表必填
            if (null == originalBill.get("exratetable")) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("单据：%s的汇率表必填", "InvoiceOriginalBillSavePlugin_61",
                                "imc-sim-formplugin", new Object[] {}), billNo));
            }
            // 汇率日期必填
            if (null == originalBill.get("exchangedate")) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("单据：%s的汇率日期必填", "InvoiceOriginalBillSavePlugin_62",
                                "imc-sim-formplugin", new Object[] {}), billNo));
            }
            // 换算方式必填
            if (StringUtils.isBlank(originalBill.get("quotation"))) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("单据：%s的换算方式必填", "InvoiceOriginalBillSavePlugin_63",
                                "imc-sim-formplugin", new Object[] {}), billNo));
            }
        }
    }

    /**
     * 检查合计金额
     *
     * @param originBillDynamicObject 发票申请单
     */
    public static void checkTotalAmount(DynamicObject originBillDynamicObject) {
        // 缓存中有标记时执行来源系统保存数据校验
        if (!StringUtils.isEmpty(CacheHelper.get(originBillDynamicObject.getString("billno") + "needCheckTotalAmount"))) {
            OriginalBillFormEditUtil.systemSourceSaveDataCheck(originBillDynamicObject);
        }
        // Spaces are removed from the buyer phone on the bill itself, so this check also changes
        // stored data.
        originBillDynamicObject.set("buyerphone", originBillDynamicObject.getString("buyerphone").replace(" ", ""));
        // Header values are rounded HALF_UP to two decimals, so 99.995 becomes 100.00 before it is
        // compared.
        BigDecimal invoiceamount = originBillDynamicObject.getBigDecimal("invoiceamount").setScale(2, RoundingMode.HALF_UP);
        BigDecimal totalamount = originBillDynamicObject.getBigDecimal("totalamount").setScale(2, RoundingMode.HALF_UP);
        /**
         * 总价税合计不能为0
         */
        if (BigDecimal.ZERO.compareTo(totalamount) == 0) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("单据%s总价税合计不能等于0",
                            "InvoiceOriginalBillSavePlugin_13", "imc-sim-formplugin", new Object[] {}), originBillDynamicObject.getString("billno")));
        }
        BigDecimal totaltax = originBillDynamicObject.getBigDecimal("totaltax").setScale(2, RoundingMode.HALF_UP);
        BigDecimal newinvoiceamount = BigDecimal.ZERO;
        BigDecimal newtotalamount = BigDecimal.ZERO;
        BigDecimal newtotaltax = BigDecimal.ZERO;
        DynamicObjectCollection items = originBillDynamicObject.getDynamicObjectCollection("sim_original_bill_item");
        // Gift rows are left out of all three sums, so the header totals must match the non-gift
        // rows only.
        for (DynamicObject item : items) {
            // 赠品
            if (item.getBoolean("gift")) {
                continue;
            }
            newinvoiceamount = newinvoiceamount.add(item.getBigDecimal("amount"));
            newtotalamount = newtotalamount.add(item.getBigDecimal("taxamount"));
            newtotaltax = newtotaltax.add(item.getBigDecimal("tax"));
        }
        // Item sums are rounded after adding, not per row. For example, rows of 33.333, 33.333 and
        // 33.334 sum to 100.000, which rounds to 100.00 and matches a header of 100.00.
        if (invoiceamount.compareTo(newinvoiceamount.setScale(2, RoundingMode.HALF_UP)) != 0 || totalamount.compareTo(newtotalamount.setScale(2, RoundingMode.HALF_UP)) != 0
                || totaltax.compareTo(newtotaltax.setScale(2, RoundingMode.HALF_UP)) != 0) {
            LOG.error("当前明细总价税合计、总税额、总金额不等于单据头价税合计、税额、金额，请修改！单据价税合计" + totalamount + "元，税额" + totaltax + "元，不含税金额" + invoiceamount + "元");
            throw new KDBizException(
                    String.format(ResManager.loadKDString("当前明细总价税合计、总税额、总金额不等于单据头价税合计、税额、金额，请修改！单据价税合计%1$s元，税额%2$s元，不含税金额%3$s元",
                            "InvoiceOriginalBillSavePlugin_45", "imc-sim-formplugin", new Object[] {}), totalamount, totaltax, invoiceamount));
        }
    }

    /**
     * 字段固定长度校验
     *
     * @param originBillDynamicObject 申请单
     */
    public static void checkLength(DynamicObject originBillDynamicObject) {
        // Checks the five fixed extension fields textfield1 to textfield5, in order, stopping at
        // the first one that is too long.
        String key = "textfield1";
        checkLength(originBillDynamicObject, key);

        key = "textfield2";
        checkLength(originBillDynamicObject, key);

        key = "textfield3";
        checkLength(originBillDynamicObject, key);

        key = "textfield4";
        checkLength(originBillDynamicObject, key);

        key = "textfield5";
        checkLength(originBillDynamicObject, key);
    }

    /**
     * A key that is missing from the entity type, or is not a TextProp, is skipped silently.
     * Length is measured with GBKUtils.getGBKLength and compared with the property's declared
     * maximum, and the error shows the property's localized display name.
     */
    private static void checkLength(DynamicObject bill, final String key) {
        DataEntityPropertyCollection properties = bill.getDynamicObjectType().getProperties();
        IDataEntityProperty property = properties.get(key);
        if (property instanceof TextProp) {
            int maxLenth = ((TextProp) property).getMaxLenth();
            if (GBKUtils.getGBKLength(bill.getString(key)) > maxLenth) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s超长", "OriginalBillFormEditUtil_9", "imc-sim-service", new Object[0]), property.getDisplayName().getLocaleValue()));
            }
        }
    }

    /**
     * 发票申请单保存检验逻辑
     *
     * @param dynamicObject 申请单
     * @param needCheckRed  是否进行红冲校验
     */
    public static void simpleCheckInvoiceInfoDO(DynamicObject dynamicObject, boolean needCheckRed) {
        String invoiceType = dynamicObject.getString("invoicetype");
        String specialType = dynamicObject.getString("specialtype");
        String buyerProperty = dynamicObject.getString("buyerproperty");
        String billNo = dynamicObject.getString("billno");
        // Special invoices need enterprise buyer data: buyerproperty "1" is rejected, and name and
        // tax number are required. Address and bank are also required except for all-e invoices or
        // electronic paper. All other invoice types need only the buyer name.
        if (InvoiceUtils.isSpecialInvoice(invoiceType) || InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType)) {
            if (("1").equals(buyerProperty)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据:%s专用发票请选择企业类型",
                        "InvoiceOriginalBillSavePlugin_18", "imc-sim-formplugin", new Object[] {}), billNo));
            }
            checkBuyerNull(dynamicObject.getString("buyername"),
                    String.format(ResManager.loadKDString("单据:%s购方名称不能为空", "InvoiceOriginalBillSavePlugin_19", "imc-sim-formplugin", new Object[] {}), billNo), specialType);
            checkBuyerNull(dynamicObject.getString("buyertaxno"),
                    String.format(ResManager.loadKDString("单据:%s购方纳税人识别号不能为空", "InvoiceOriginalBillSavePlugin_20", "imc-sim-formplugin", new Object[] {}), billNo), specialType);
            if (!(InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(dynamicObject.get("iselepaper")))) {
                checkBuyerNull(dynamicObject.getString("buyeraddr"),
                        String.format(ResManager.loadKDString("单据:%s购方地址、电话不能为空", "InvoiceOriginalBillSavePlugin_21", "imc-sim-formplugin", new Object[] {}), billNo), specialType);
                checkBuyerNull(dynamicObject.getString("buyerbank"),
                        String.format(ResManager.loadKDString("单据:%s购方开户行及账号不能为空", "InvoiceOriginalBillSavePlugin_22", "imc-sim-formplugin", new Object[] {}), billNo), specialType);
            }
        } else {
            checkBuyerNull(dynamicObject.getString("buyername"),
                    String.format(ResManager.loadKDString("单据:%s购方名称不能为空", "InvoiceOriginalBillSavePlugin_19", "imc-sim-formplugin", new Object[] {}), billNo), specialType);
        }
        // 数电红字单据校验红字确认单
        if (InvoiceUtils.isAllEInvoice(invoiceType) && "-1".equals(dynamicObject.getString("billproperties"))) {
            checkRedConfirm(dynamicObject);
        }
        // 通行费 手机号或邮箱必须填写
        if (InvoiceUtils.isEtcInvoice(invoiceType) && dynamicObject.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) > 0) {
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("orgid"));
            orgId = orgId == 0 ? RequestContext.get().getOrgId() : orgId;
            String checkPhone = MsgAuthSettingCacheHelper.getCacheCheckPhoneByOrgId(orgId);
            if (CheckPhoneEnum.DEFAULT.getCode().equals(checkPhone) && StringUtils.isBlank(dynamicObject.getString("buyerphone")) && StringUtils.isBlank(dynamicObject.getString("buyeremail"))) {
                throw new KDBizException(ApiErrCodeEnum.BILL_PUSH_EMAIL_OR_PHONE.getMsg());
            }
        }

        // Agricultural purchase bills (special type "02") must use a normal or all-e normal
        // invoice type.
        if ("02".equals(dynamicObject.get("specialtype"))) { // 农产品收购
            if (!(InvoiceUtils.isNormalInvoice(invoiceType) || InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType))) { // 非普票
                throw new KDBizException(String.format(ResManager.loadKDString("单据:%s农产品收购发票的发票类型必须为普票",
                        "InvoiceOriginalBillSavePlugin_24", "imc-sim-formplugin", new Object[] {}), billNo));
            }
            if (("1").equals(dynamicObject.getString("billproperties"))) {
                // 数电票农产品收购发票，证件类型必填
                if (InvoiceUtils.isAllEInvoice(invoiceType) && StringUtils.isEmpty(dynamicObject.getString("cardtype"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据:%s 数电票农产品收购发票，证件类型必填",
                            "InvoiceOriginalBillSavePlugin_64", "imc-sim-formplugin", new Object[] {}), billNo));
                }
                String confirmState = dynamicObject.getString("confirmstate");
                String cardType = dynamicObject.getString("cardtype");
                String buyerTaxNo = dynamicObject.getString("buyertaxno");
                // A bill counts as all-electronic when iselepaper is "1" or the invoice type is
                // all-e.
                boolean isAllEle = "1".equals(dynamicObject.getString("iselepaper")) || InvoiceUtils.isAllEInvoice(invoiceType);
                // Only when confirmstate is "0" and the bill is all-electronic must the nation be
                // present. The card number is then validated, and the nation must match the one
                // derived from the card. If no nation can be derived, the match is skipped.
                if (("0").equals(confirmState) && isAllEle) {
                    DynamicObject nation = dynamicObject.getDynamicObject("nation");
                    if (null == nation) {
                        throw new KDBizException(String.format(ResManager.loadKDString("单据:%s数电票农产品收购发票，国籍（地区）必填",
                                "InvoiceOriginalBillSavePlugin_81", "imc-sim-formplugin", new Object[] {}), billNo));
                    }
                    InvoiceValidHelper.validateCardNoInfo(cardType, buyerTaxNo);
                    DynamicObject queryNation = InvoiceUtils.getNation(cardType, buyerTaxNo);
                    if (null != queryNation && !Objects.equals(nation.getPkValue(), queryNation.getPkValue())) {
                        throw new KDBizException(String.format(ResManager.loadKDString("单据:%s证件类型和国籍（地区）不匹配",
                                "InvoiceOriginalBillSavePlugin_80", "imc-sim-formplugin", new Object[] {}), billNo));
                    }
                }
            }
        }
        // E12 bills must be all-e normal invoices, and every item must be exempt: policy flag "1",
        // policy content "免税" and a numerically zero tax rate.
        if ("E12".equals(dynamicObject.get("specialtype"))) {
            if (!InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("单据：%s的发票类型不支持自产农产品收购发票",
                                "InvoiceOriginalBillPlugin_90", "imc-sim-formplugin", new Object[] {}), billNo));
            }
            DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("sim_original_bill_item");
            int i = 1;
            for (DynamicObject item : items) {
                String privilegeContent = item.getString("policycontants");
                String privilegeFlag = item.getString("policylogo");
                String taxRate = item.getString("taxrate");
                // The default of 10 makes an unparsable or missing tax rate fail the zero test:
                // "0.00" parses to zero and passes, while "abc" stays 10 and throws.
                BigDecimal taxRateDecimalValue = BigDecimal.TEN;
                try {
                    taxRateDecimalValue = new BigDecimal(taxRate);
                } catch (Exception e) {

                }
                if (("1").equals(privilegeFlag) && "免税".equals(privilegeContent)
                        && taxRateDecimalValue.compareTo(BigDecimal.ZERO) == 0) {
                    // i is the 1-based number of the row being checked, used only in the message;
                    // the first failing row throws, so later rows are never reached.
                    i += 1;
                } else {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("单据：%1$s第%2$s行明细明细税率必须为：0,"
                                            + "是否享受优惠为：享受，优惠政策内容为：免税"
                                            + "（自产农产品销售发票明细税率要求必须为免税）",
                                    "InvoiceOriginalBillPlugin_91", "imc-sim-formplugin", new Object[] {}),
                                    dynamicObject.getString("billno"), i));
                }

            }
        }
        // Item-level checks always run; the red-flush check below runs only when the caller asks
        // for it.
        simpleCheckBillItem(dynamicObject.getDynamicObjectCollection("sim_original_bill_item"), dynamicObject.getString("specialtype"),
                dynamicObject.getString("invoicetype"), billNo);
        if (needCheckRed) {
            // 红冲校验
            billSavePluginCheckRed(dynamicObject);
        }
    }

    /**
     * 红字确认单校验：编号存在、状态、价税合计、税额容差、购方税号及待冲蓝票信息一致
     *
     * @param dynamicObject
     */
    private static void checkRedConfirm(DynamicObject dynamicObject) {
        String billNo = dynamicObject.getString("billno");
        String redConfirmBill = dynamicObject.getString("infocode");
        // Without a confirmation number nothing is checked, so a red bill may be saved with no
        // confirmation linked.
        if (StringUtils.isBlank(redConfirmBill)) {
            return;
        }
        // 1.单据上的红字确认单编号在系统中存在
        QFilter filter = new QFilter("number", "=", redConfirmBill);
        // orgid may be stored either as a referenced DynamicObject or as a raw id; both forms are
        // turned into the primary key used by the org filter.
        Object org = dynamicObject.get("orgid");
        long orgPk;
        if (org instanceof DynamicObject) {
            orgPk = ((DynamicObject) org).getLong("id");
        } else {
            orgPk = (Long) org;
        }
        QFilter baseFilter = ImcBaseDataHelper.getRedConfirmFilter(orgPk);
        // The lookup matches the number together with the org-scoped base filter, and only the
        // first record returned is used for the checks that follow.
        DynamicObject[] array = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true), new QFilter[] {filter, baseFilter});
        if (array.length == 0) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("单据：%s，红字确认单编号在系统中不存在", "InvoiceOriginalBillSavePlugin_25",
                            "imc-sim-formplugin", new Object[] {}), billNo));
        }
        // 2.开票状态只能为2或3
        String issueStatus = array[0].getString("issuestatus");
        // Only issue status "2" or "3" is accepted, meaning a confirmation that has not been
        // issued against yet.
        if (!"2".equals(issueStatus) && !"3".equals(issueStatus)) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("单据：%1$s，只能选择未开票的红字确认单：%2$s", "InvoiceOriginalBillSavePlugin_47",
                            "imc-sim-formplugin", new Object[] {}), billNo, redConfirmBill));
        }
        // 3.只能选择已上传的红字确认单
        String uploadStatus = array[0].getString("uploadstatus");
        if (!"1".equals(uploadStatus)) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("单据：%1$s，只能选择已上传的红字确认单：%2$s", "InvoiceOriginalBillSavePlugin_48",
                            "imc-sim-formplugin", new Object[] {}), billNo, redConfirmBill));
        }
        // 4.价税合计必须一致
        BigDecimal confirmTotalAmount = array[0].getBigDecimal("totalamount");
        BigDecimal billTotalAmount = dynamicObject.getBigDecimal("totalamount");
        // The total must match exactly, with scale ignored by compareTo.
        if (confirmTotalAmount.compareTo(billTotalAmount) != 0) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("单据：%s，价税合计和红字确认单价税合计不一致",
                            "InvoiceOriginalBillSavePlugin_28", "imc-sim-formplugin", new Object[] {}), billNo));
        }
        // 5.合计税额和红字确认单合计税额的差异不能超过系统参数配置的容差
        BigDecimal confirmTotalTax = array[0].getBigDecimal("totaltax");
        BigDecimal billTotalTax = dynamicObject.getBigDecimal("totaltax");
        BigDecimal negativeBillDiff = SystemParameterHelper.getSimParameterBigDecimal(DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("orgid")),
                "negativebilldiff");
        // A zero tolerance requires exactly equal tax. Otherwise absolute values are compared:
        // confirmation tax -13.00 against bill tax -12.98 gives a difference of 0.02, which passes
        // a tolerance of 0.05 and fails one of 0.01. A negative configured tolerance is taken as
        // positive.
        if (MathUtils.isZero(negativeBillDiff)) {
            // 容差为0时要求相同
            if (confirmTotalTax.compareTo(billTotalTax) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据：%s，合计税额和红字确认单合计税额不一致",
                        "InvoiceOriginalBillSavePlugin_29", "imc-sim-formplugin", new Object[] {}), billNo));
            }
        } else {
            BigDecimal configDiff = negativeBillDiff.abs();
            // 取绝对值比较
            BigDecimal redConfirmDiff = confirmTotalTax.abs().subtract(billTotalTax.abs()).abs();
            if (configDiff.subtract(redConfirmDiff).compareTo(BigDecimal.ZERO) < 0) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("单据：%1$s，合计税额与红字确认单存在税额差异为：%2$s，允许容差范围±%3$s",
                                "InvoiceOriginalBillSavePlugin_79", "imc-sim-formplugin", new Object[] {}), billNo, redConfirmDiff, configDiff));
            }
        }
        Object billBuyerTaxNo = dynamicObject.get("buyertaxno");
        Object buyerTaxNo = array[0].get("buyertaxno");
        // 购方税号要求相同
        if (!(String.valueOf(billBuyerTaxNo).equals(String.valueOf(buyerTaxNo)))) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据：%s，购方税号和红字确认单购方税号不一致",
                    "InvoiceOriginalBillSavePlugin_30", "imc-sim-formplugin", new Object[] {}), billNo));
        }
        // 6.待冲蓝字（红字确认单）的过滤条件 红字确认单-发票申请单
        String confirmInovicNo = array[0].getString("originalinvoiceno");
        String confirmInovicType = array[0].getString("originalinvoicetype");
        Date confirmIssueTime = array[0].getDate("originalissuetime");
        String billBlueInvoiceNo = dynamicObject.getString("blueinvoiceno");
        String billBlueInvoiceType = dynamicObject.getString("blueinvoicetype");
        // The bill's original issue time is compared with the confirmation's after both are
        // formatted as yyyyMMdd, so only the calendar day has to match.
        Date billBlueIssueTime = dynamicObject.getDate("originalissuetime");

        compare(confirmInovicNo, billBlueInvoiceNo, ResManager.loadKDString("待冲蓝票号码", "InvoiceOriginalBillPlugin_92", "imc-sim-formplugin", new Object[] {}), billNo);
        compare(confirmInovicType, billBlueInvoiceType, ResManager.loadKDString("待冲发票种类", "InvoiceOriginalBillPlugin_93", "imc-sim-formplugin", new Object[] {}), billNo);
        String confirmDateStr = DateUtils.format(confirmIssueTime, "yyyyMMdd");
        String billBlueIssueTimeStr = DateUtils.format(billBlueIssueTime, "yyyyMMdd");
        compare(confirmDateStr, billBlueIssueTimeStr, ResManager.loadKDString("待冲蓝票开票日期", "InvoiceOriginalBillPlugin_94", "imc-sim-formplugin", new Object[] {}), billNo);
    }

    /**
     * Compares through String.valueOf, so null matches null but does not match an empty string.
     */
    private static void compare(String value1, String value2, String fildName, String billNo) {
        if (!(String.valueOf(value1).equals(String.valueOf(value2)))) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("开票申请单%1$s的%2$s和红字确认单%3$s不一致",
                            "InvoiceOriginalBillSavePlugin_49", "imc-sim-formplugin", new Object[] {}), billNo, fildName, fildName));
        }
    }

    private static void checkNull(Object fieldValue, String msg) {
        // StringUtils.isBlank receives the raw Object, so a null value fails this check as well as
        // empty or whitespace text.
        if (StringUtils.isBlank(fieldValue)) {
            throw new KDBizException(msg);
        }
    }

    private static void checkBuyerNull(Object fieldValue, String msg, String specialType) {
        // For purchase invoices the localized word for buyer is replaced with the word for seller
        // in the message, so the error names the seller side.
        if (TaxUtils.isPurchaseInvoice(specialType)) {
            msg = msg.replace(ResManager.loadKDString("购方", "InvoiceOriginalBillPlugin_95", "imc-sim-formplugin", new Object[] {}),
                    ResManager.loadKDString("销方", "InvoiceOriginalBillPlugin_96", "imc-sim-formplugin", new Object[] {}));
        }
        checkNull(fieldValue, msg);
    }

    public static void simpleCheckBillItem(final DynamicObjectCollection items, final String specialType, final String invoiceType, final String billNo) {
        // An empty item list passes without checks; whether items are required at all is decided
        // elsewhere.
        if (items.size() == 0) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            if (StringUtils.isBlank(item.getString("goodscode"))) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("单据%1$s第%2$s行商品税收编码不能为空", "InvoiceOriginalBillSavePlugin_50", "imc-sim-formplugin", new Object[] {}), billNo,
                        i + 1));
            }
            if (TaxUtils.isPurchaseInvoice(specialType)) { // 农产品
                // The tax rate string must be exactly "0", so "0.00" fails here, unlike the
                // numeric test used for E12.
                if (!item.getString("taxrate").equals("0")) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("单据%1$s第%2$s行农产品收购发票的税率须为0", "InvoiceOriginalBillSavePlugin_51",
                                    "imc-sim-formplugin", new Object[] {}), billNo, i + 1));
                }
                // The policy content is compared against the localized "免税" text, so it depends on
                // the loaded language resource, and the policy flag must be "1".
                if (!ResManager.loadKDString("免税", "InvoiceOriginalBillSavePlugin_39", "imc-sim-formplugin", new Object[] {})
                        .equals(item.getString("policycontants")) || !"1".equals(item.getString("policylogo"))) {
                    throw new KDBizException(
                            String
                                    .format(ResManager.loadKDString("单据%1$s收购票第%2$s行商品必须为享受优惠政策和免税",
                                            "InvoiceOriginalBillSavePlugin_52", "imc-sim-formplugin", new Object[] {}),
                                            billNo, i + 1));
                }
            }
            // 特定业务明细的数量、单价、单位校验
            String num = item.getString("num");
            String price = item.getString("unitprice");
            String unit = item.getString("unit");
            String rowType = item.getString("rowtype");
            // checkVehicleItem receives the 0-based index. Any exception it throws is rethrown as
            // KDBizException with the bill number put in front of its message.
            try {
                InvoiceCheckService.checkVehicleItem(specialType, invoiceType, rowType, i, num, price, unit);
            } catch (Exception e) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据：%1$s，%2$s", "InvoiceOriginalBillSavePlugin_53", "imc-sim-formplugin", new Object[] {}), billNo,
                        e.getMessage()));
            }
        }
    }



    /**
     * 共同购买方信息录入校验
     * @param dynamicObjects
     * @return 错误信息，校验通过时为空字符串
     */
    public static String checkCoBuyer(DynamicObjectCollection dynamicObjects) {
        // Returns messages instead of throwing, so the caller decides how to report them. An empty
        // list is an error because the co-buyer flag promised entries.
        if (dynamicObjects.size() == 0) {
            return ResManager.loadKDString("共同购买方勾选后明细不能为空", "InvoiceOriginalBillSavePlugin_68", "imc-sim-formplugin", new Object[] {});
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            // The name must consist only of CJK unified ideographs or Latin letters; digits,
            // spaces and punctuation fail. The first failing row's message is returned.
            if (StringUtils.isBlank(dynamicObject.getString("cobuyer")) || !dynamicObject.getString("cobuyer").matches("[\\u4e00-\\u9fa5a-zA-Z]+")) {
                return ResManager.loadKDString("共同购买方必填，且只能填写汉字、英文大小写", "InvoiceOriginalBillSavePlugin_69", "imc-sim-formplugin", new Object[] {});
            }
            if (StringUtils.isBlank(dynamicObject.getString("cobuyercardtype"))) {
                return ResManager.loadKDString("证件类型不能为空", "InvoiceOriginalBillSavePlugin_70", "imc-sim-formplugin", new Object[] {});
            }
            if (StringUtils.isBlank(dynamicObject.getString("cobuyercardno"))) {
                return ResManager.loadKDString("证件号码不能为空", "InvoiceOriginalBillSavePlugin_71", "imc-sim-formplugin", new Object[] {});
            }
        }
        // An empty string means every co-buyer row passed.
        return "";
    }

    /**
     * 清除明细
     * @param dynamicObjects
     */
    public static void clearCollection(DynamicObjectCollection dynamicObjects) {
        dynamicObjects.clear();
    }
}
