/*
 * Runs the checks an invoice application bill must pass before issuing, and fills some of its
 * fields. validBillInvoice and checkRedNormalInfo report the first failing rule as an ApiResult
 * built by result, where a null message means success. checkDigitalInvoiceBuyerSellerInfo returns
 * the message as a string, empty on success. dealCheckVessalVehicheMethod and checkExtraInfo throw
 * KDBizException instead. Each check stops at its first failure, so later rules are not reported
 * for the same bill. The other methods write derived values back: the period date, the seller
 * details from the organization or the invoice setting, and a count of detail rows.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.InvoiceUtils;

/**
 * 发票申请单开票前校验
 */
public class BillValidaterHelper {

    /** 行税额与金额×税率的允许误差 */
    private static final BigDecimal TAX_TOLERANCE = new BigDecimal("0.06");
    /** 行数量×单价与金额的允许误差 */
    private static final BigDecimal AMOUNT_TOLERANCE = new BigDecimal("0.01");
    /** 有效的增值税税率 */
    private static final String[] TAX_RATES = {"0", "0.01", "0.015", "0.03", "0.05", "0.06", "0.09", "0.1", "0.11", "0.13", "0.16", "0.17"};

    /**
     * 校验单据能否开票：明细（提交时不能为空）、销方企业、税率、税额与金额×税率（误差0.06）、数量×单价与金额（误差0.01）
     *
     * @param isSave 保存时允许没有明细
     */
    public static ApiResult validBillInvoice(DynamicObject bill, boolean isSave, BillCheckProcessDto process) {
        String billNo = bill.getString("billno");
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        // Details are required only on submit; when isSave is true, an empty collection skips the
        // row loop and the method returns success.
        if (items.isEmpty() && !isSave) {
            return result(String.format(ResManager.loadKDString("单据%s没有商品明细", "BillValidaterHelper_0", "imc-sim-common"), billNo));
        }
        String salerTaxNo = bill.getString("salertaxno");
        // The enterprise lookup runs only when the process asks for seller checking, and it
        // matches the tax number exactly against the enterprise number.
        if (process.isCheckSaler() && !QueryServiceHelper.exists("bdm_enterprise_baseinfo", new QFilter("number", "=", salerTaxNo).toArray())) {
            return result(String.format(ResManager.loadKDString("单据%1$s的销方税号%2$s不是已维护的开票企业", "BillValidaterHelper_1", "imc-sim-common"), billNo, salerTaxNo));
        }
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            BigDecimal amount = item.getBigDecimal("amount");
            BigDecimal taxRate = item.getBigDecimal("taxrate");
            // Rates are compared with compareTo, so scale does not matter: 0.130 matches "0.13".
            // The process can switch off the rate check, but the tax and amount checks below
            // always run. Row numbers in messages are one-based.
            if (process.isCheckTaxRate() && Stream.of(TAX_RATES).noneMatch(r -> new BigDecimal(r).compareTo(taxRate) == 0)) {
                return result(String.format(ResManager.loadKDString("单据%1$s第%2$s行税率%3$s不是有效的增值税税率", "BillValidaterHelper_2", "imc-sim-common"), billNo, i + 1, item.getString("taxrate")));
            }
            // Example: amount 100.00 at rate 0.13 gives 13.00. A stored tax of 13.05 differs by
            // 0.05 and passes; 13.07 differs by 0.07 and fails. The difference is taken in
            // absolute value, so negative lines are compared the same way.
            if (amount.multiply(taxRate).subtract(item.getBigDecimal("tax")).abs().compareTo(TAX_TOLERANCE) > 0) {
                return result(String.format(ResManager.loadKDString("单据%1$s第%2$s行税额与金额×税率相差超过0.06", "BillValidaterHelper_3", "imc-sim-common"), billNo, i + 1));
            }
            BigDecimal num = item.getBigDecimal("num");
            BigDecimal price = item.getBigDecimal("unitprice");
            // Rows with zero quantity or zero unit price skip this check. Example: 3 × 33.33 =
            // 99.99 against an amount of 100.00 differs by 0.01, which is not above the tolerance,
            // so the row passes.
            if (num.signum() != 0 && price.signum() != 0 && num.multiply(price).subtract(amount).abs().compareTo(AMOUNT_TOLERANCE) > 0) {
                return result(String.format(ResManager.loadKDString("单据%1$s第%2$s行数量×单价与金额相差超过0.01", "BillValidaterHelper_4", "imc-sim-common"), billNo, i + 1));
            }
        }
        return result(null);
    }

    /**
     * 红字普票对应蓝票校验：蓝票存在、未作废或全额红冲、购销方税号一致、红冲价税合计不超过蓝票
     */
    public static ApiResult checkRedNormalInfo(BillVo bill) {
        String blueNo = bill.getBlueInvoiceNo();
        // Only bills whose property is "-1" and that carry a blue invoice number are checked;
        // every other bill passes at once.
        if (!"-1".equals(bill.getBillProperties()) || StringUtils.isBlank(blueNo)) {
            return result(null);
        }
        QFilter filter = new QFilter("invoiceno", "=", blueNo);
        // The invoice code narrows the lookup only when it is supplied; otherwise the number alone
        // selects the blue invoice.
        if (StringUtils.isNotBlank(bill.getBlueInvoiceCode())) {
            filter.and("invoicecode", "=", bill.getBlueInvoiceCode());
        }
        DynamicObject blue = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "invoicestatus,salertaxno,buyertaxno,totalamount", filter.toArray());
        String billNo = bill.getBillNo();
        if (blue == null) {
            return result(String.format(ResManager.loadKDString("单据%1$s的蓝票%2$s不存在", "BillValidaterHelper_5", "imc-sim-common"), billNo, blueNo));
        }
        // 2 作废，6 全额红冲
        String status = blue.getString("invoicestatus");
        if ("2".equals(status) || "6".equals(status)) {
            return result(String.format(ResManager.loadKDString("单据%1$s的蓝票%2$s已作废或已全额红冲", "BillValidaterHelper_6", "imc-sim-common"), billNo, blueNo));
        }
        // Objects.equals treats two nulls as equal, so a bill and a blue invoice that both lack a
        // tax number pass this step.
        if (!Objects.equals(bill.getSalerTaxNo(), blue.getString("salertaxno")) || !Objects.equals(bill.getBuyerTaxNo(), blue.getString("buyertaxno"))) {
            return result(String.format(ResManager.loadKDString("单据%1$s的购销方税号与蓝票%2$s不一致", "BillValidaterHelper_7", "imc-sim-common"), billNo, blueNo));
        }
        // The red total is compared in absolute value. A red amount of -500 against a blue total
        // of 400 fails, while -400 passes.
        if (bill.getTotalAmount().abs().compareTo(blue.getBigDecimal("totalamount")) > 0) {
            return result(String.format(ResManager.loadKDString("单据%1$s的红冲价税合计超过蓝票%2$s的价税合计", "BillValidaterHelper_8", "imc-sim-common"), billNo, blueNo));
        }
        return result(null);
    }

    /**
     * 数电发票购销方信息校验：销方名称、税号及购方名称必填，数电专票购方税号必填，购方税号为15到20位数字或大写字母
     *
     * @return 错误信息，通过时为空字符串
     */
    public static String checkDigitalInvoiceBuyerSellerInfo(DynamicObject bill) {
        String invoiceType = bill.getString("invoicetype");
        // Invoice types that are not digital return success without any check.
        if (!InvoiceUtils.isAllEInvoice(invoiceType)) {
            return "";
        }
        String billNo = bill.getString("billno");
        if (StringUtils.isBlank(bill.get("salername")) || StringUtils.isBlank(bill.get("salertaxno"))) {
            return String.format(ResManager.loadKDString("单据%s数电发票的销方名称和税号不能为空", "BillValidaterHelper_9", "imc-sim-common"), billNo);
        }
        if (StringUtils.isBlank(bill.get("buyername"))) {
            return String.format(ResManager.loadKDString("单据%s数电发票的购方名称不能为空", "BillValidaterHelper_10", "imc-sim-common"), billNo);
        }
        String buyerTaxNo = bill.getString("buyertaxno");
        // The buyer tax number is required only for the digital special type. For other digital
        // types it may be blank, but a non-blank value must still be 15 to 20 digits or capital
        // letters, so lowercase letters or spaces fail.
        if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType) && StringUtils.isBlank(buyerTaxNo)) {
            return String.format(ResManager.loadKDString("单据%s数电专票的购方税号不能为空", "BillValidaterHelper_11", "imc-sim-common"), billNo);
        }
        if (StringUtils.isNotBlank(buyerTaxNo) && !buyerTaxNo.matches("[0-9A-Z]{15,20}")) {
            return String.format(ResManager.loadKDString("单据%1$s的购方税号%2$s格式不正确", "BillValidaterHelper_12", "imc-sim-common"), billNo, buyerTaxNo);
        }
        return "";
    }

    /**
     * 机动车、二手车发票只能有一行明细；特定业务为车船税（E07）时车船税明细不能为空
     */
    public static void dealCheckVessalVehicheMethod(DynamicObject bill) {
        String invoiceType = bill.getString("invoicetype");
        String billNo = bill.getString("billno");
        boolean vehicle = InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(invoiceType) || InvoiceType.PAPER_USED_CAR_INVOICE.getTypeCode().equals(invoiceType);
        // More than one detail row fails for these two types; an empty detail collection passes
        // here.
        if (vehicle && bill.getDynamicObjectCollection("sim_original_bill_item").size() > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%s机动车、二手车发票只能有一行明细", "BillValidaterHelper_13", "imc-sim-common"), billNo));
        }
        if ("E07".equals(bill.getString("specialtype")) && bill.getDynamicObjectCollection("vehichevesselships").isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%s特定业务为车船税时，车船税明细不能为空", "BillValidaterHelper_14", "imc-sim-common"), billNo));
        }
    }

    /**
     * 设置期间日期：单据日期（未填时为当天）所在月的第一天
     */
    public static void dealSetPeriodDateMethod(DynamicObject bill) {
        Calendar calendar = Calendar.getInstance();
        Date billDate = bill.getDate("billdate");
        // A missing bill date falls back to the current date.
        calendar.setTime(billDate == null ? new Date() : billDate);
        // This sets day 1 at 00:00:00, and the millisecond field is cleared on the next line
        // because this set overload leaves it untouched. A bill dated the 17th becomes the 1st of
        // the same month at midnight.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        bill.set("perioddate", calendar.getTime());
    }

    /**
     * 附加信息（分录 extra）校验：名称和值必填，类型为日期（2）时值须为 yyyy-MM-dd
     */
    public static void checkExtraInfo(DynamicObject bill) {
        DynamicObjectCollection extra = bill.getDynamicObjectCollection("extra");
        for (int i = 0; i < extra.size(); i++) {
            DynamicObject row = extra.get(i);
            String value = row.getString("extrainfovalue");
            // A blank name or a blank value fails before the type is looked at.
            if (StringUtils.isBlank(row.get("extrainfoname")) || StringUtils.isBlank(value)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s第%2$s行附加信息的名称和值不能为空", "BillValidaterHelper_15", "imc-sim-common"), bill.getString("billno"), i + 1));
            }
            if ("2".equals(row.getString("extrainfotype")) && !isDate(value)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s第%2$s行附加信息的值须为日期（yyyy-MM-dd）", "BillValidaterHelper_16", "imc-sim-common"), bill.getString("billno"), i + 1));
            }
        }
    }

    /**
     * Strict parsing rejects impossible days such as a 32nd. Formatting the parsed date back and
     * comparing it with the input catches text the parser accepts that is not exactly yyyy-MM-dd,
     * such as a one-digit month or trailing characters.
     */
    private static boolean isDate(String value) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        try {
            return format.format(format.parse(value)).equals(value);
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * A null message gives success with the OK code and message. Any non-null message, even an
     * empty one, gives the ERROR code with that message as the text.
     */
    private static ApiResult result(String errorMessage) {
        ApiResult result = new ApiResult();
        result.setSuccess(errorMessage == null);
        result.setErrorCode(errorMessage == null ? ApiErrCodeEnum.OK.getCode() : ApiErrCodeEnum.ERROR.getCode());
        result.setMessage(errorMessage == null ? ApiErrCodeEnum.OK.getMsg() : errorMessage);
        return result;
    }

    /**
     * 明细行数：给定行性质时数该行性质的行，未给定时数商品行（折扣行不计）
     */
    public static int countItemNumMethod(DynamicObjectCollection items, String rowType) {
        int count = 0;
        for (DynamicObject item : items) {
            String type = item.getString("rowtype");
            // When rowType is null, every row whose type is not "1" is counted, including rows
            // with no type; otherwise only exact matches count.
            if (rowType == null ? !"1".equals(type) : rowType.equals(type)) {
                count++;
            }
        }
        return count;
    }

    /**
     * 按组织的销方填入销方税号、名称、地址电话、开户行及账号（导入未填时）；导入的销方税号与组织的不同时报错
     */
    public static void setSaleInfoByTaxNo(List<Map<String, Object>> invoiceList, SaleAddrAndPayeeDTO saleInfo) {
        for (Map<String, Object> invoice : invoiceList) {
            Object taxNo = invoice.get("salertaxno");
            // The imported number is trimmed and compared ignoring case. A blank number passes and
            // is then replaced by the organization's number.
            if (StringUtils.isNotBlank(taxNo) && !taxNo.toString().trim().equalsIgnoreCase(saleInfo.getSaleTaxNo())) {
                throw new MsgException(String.format(ResManager.loadKDString("销方税号%1$s与当前组织的销方税号%2$s不一致",
                        "BillValidaterHelper_0", "imc-sim-common"), taxNo, saleInfo.getSaleTaxNo()));
            }
            // The number is always overwritten with the organization's value, so its exact form is
            // kept even when the import differed only in case or surrounding spaces.
            invoice.put("salertaxno", saleInfo.getSaleTaxNo());
            putIfBlank(invoice, "salername", saleInfo.getSaleName());
            putIfBlank(invoice, "saleraddr", saleInfo.getInvoiceAddr());
            putIfBlank(invoice, "salerbank", saleInfo.getOpenUserBank());
        }
    }

    /**
     * The key is written only when the existing value is blank, so an imported name, address or
     * bank is kept.
     */
    private static void putIfBlank(Map<String, Object> map, String key, Object value) {
        if (StringUtils.isBlank(map.get(key))) {
            map.put(key, value);
        }
    }

    /**
     * 按销方税号取开票设置（sim_invoice_setting）的销方地址电话、开户行及账号，填入单据（未填时）
     */
    public static void setSaleInfo(kd.bos.dataentity.entity.DynamicObject bill) {
        kd.bos.dataentity.entity.DynamicObject setting = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle("sim_invoice_setting",
                "saleraddr,salerbank", new kd.bos.orm.query.QFilter("taxno", "=", bill.getString("salertaxno")).toArray());
        // When there is no setting for the tax number, the bill is left unchanged; each field is
        // filled only when it is blank on the bill.
        if (setting != null) {
            if (StringUtils.isBlank(bill.getString("saleraddr"))) {
                bill.set("saleraddr", setting.getString("saleraddr"));
            }
            if (StringUtils.isBlank(bill.getString("salerbank"))) {
                bill.set("salerbank", setting.getString("salerbank"));
            }
        }
    }
}
