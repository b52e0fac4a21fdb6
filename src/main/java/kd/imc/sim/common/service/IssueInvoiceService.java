/*
 * Entry points for issuing invoices through the tax platform, plus helpers that prepare or
 * post-process an invoice's fields. doIssueInvoice runs checkInvoice and, only when it returns
 * null, hands the invoice to AllEleIssueInvoiceImpl. That class posts the invoice and saves the
 * result using respData and setBlueInvoiceRemainRedAmount. The other helpers set derived fields
 * (tax org, discount row types, base type, push status, red balances), build a red vehicle invoice
 * request, adapt responses for vehicle callers and open the print dialog. Most of them only set
 * fields and leave saving to the caller.
 */
package kd.imc.sim.common.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.enums.PushStatusEnum;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.allele.AllEleFullInvoiceResponseDTO;
import kd.imc.sim.common.dto.vehicle.VehicleInvoiceIssueResponseDTO;
import kd.imc.sim.common.service.issueinvoice.impl.AllEleIssueInvoiceImpl;

import org.apache.commons.lang3.StringUtils;

/**
 * 开票服务：校验发票、发送税务平台开具并保存开具结果
 */
public class IssueInvoiceService {

    private static final Log LOGGER = LogFactory.getLog(IssueInvoiceService.class);

    /** 明细税额与金额乘税率之差允许的误差 */
    private static final BigDecimal TAX_TOLERANCE = new BigDecimal("0.06");

    /**
     * Non-queue call with no lock.
     */
    public static MsgResponse doIssueInvoice(DynamicObject invoice) {
        return doIssueInvoice(invoice, false);
    }

    /**
     * Same as the three-argument form with a null lock.
     */
    public static MsgResponse doIssueInvoice(DynamicObject invoice, boolean isMq) {
        return doIssueInvoice(invoice, isMq, null);
    }

    /**
     * 校验发票后开具；成功时发票已保存（号码、代码、开票日期、状态），来源单据已回写。
     * 校验不通过或平台拒绝时返回失败，发票不变。
     *
     * @param isMq 是否来自开票队列
     * @param lock 调用方持有的开票锁，由调用方释放
     */
    public static MsgResponse doIssueInvoice(DynamicObject invoice, boolean isMq, DLock lock) {
        // Validation runs before any platform call, so an invoice that fails it is never sent.
        String error = checkInvoice(invoice);
        if (error != null) {
            LOGGER.info(String.format("开票校验不通过_%s: %s", invoice.getString("orderno"), error));
            return new MsgResponse(ErrorType.FAIL.getCode(), error, null);
        }
        // A new instance is created per call; the class has no instance fields.
        return new AllEleIssueInvoiceImpl().issue(invoice);
    }

    /**
     * 开票前校验：购方名称、明细、明细金额与税额、合计；返回第一处错误，无错误返回null
     */
    public static String checkInvoice(DynamicObject invoice) {
        if (StringUtils.isBlank(invoice.getString("buyername"))) {
            return ResManager.loadKDString("购方名称不能为空", "IssueInvoiceService_0", "imc-sim-common");
        }
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        // Checks run in order and stop at the first problem, so only one message is returned even
        // when several rows are wrong.
        if (items.isEmpty()) {
            return ResManager.loadKDString("发票明细不能为空", "IssueInvoiceService_1", "imc-sim-common");
        }
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            if (StringUtils.isBlank(item.getString("goodsname"))) {
                return String.format(ResManager.loadKDString("第%s行商品名称不能为空", "IssueInvoiceService_2", "imc-sim-common"), i + 1);
            }
            // Negative amounts, such as discount rows, pass; only exactly zero fails.
            if (item.getBigDecimal("amount").signum() == 0) {
                return String.format(ResManager.loadKDString("第%s行金额不能为0", "IssueInvoiceService_3", "imc-sim-common"), i + 1);
            }
            // taxrate is used as a fraction, so 0.13 means 13 percent. The product is not rounded
            // before the comparison.
            BigDecimal expected = item.getBigDecimal("amount").multiply(item.getBigDecimal("taxrate"));
            if (expected.subtract(item.getBigDecimal("tax")).abs().compareTo(TAX_TOLERANCE) > 0) {
                return String.format(ResManager.loadKDString("第%s行税额误差超过0.06", "IssueInvoiceService_4", "imc-sim-common"), i + 1);
            }
            amount = amount.add(item.getBigDecimal("amount"));
            tax = tax.add(item.getBigDecimal("tax"));
        }
        // compareTo ignores scale, so 100.0 equals 100.00. Totals must match exactly, with no
        // tolerance.
        if (amount.compareTo(invoice.getBigDecimal("invoiceamount")) != 0 || tax.compareTo(invoice.getBigDecimal("totaltax")) != 0) {
            return ResManager.loadKDString("明细合计与发票合计不一致", "IssueInvoiceService_5", "imc-sim-common");
        }
        return null;
    }

    /** 开具结果（respData）：流水号、发票代码、号码、开票日期、开票设备 */
    public static String respData(DynamicObject invoice) {
        // Ordered JSON keeps the key order fixed. issue returns this string as respData, and
        // wrapMsgResponse reads invoicecode and invoiceno back from it.
        JSONObject data = new JSONObject(true);
        data.put("orderno", invoice.getString("orderno"));
        data.put("invoicecode", invoice.getString("invoicecode"));
        data.put("invoiceno", invoice.getString("invoiceno"));
        data.put("issuetime", invoice.getString("issuetime"));
        data.put("issuesource", invoice.getString("issuesource"));
        return data.toJSONString();
    }

    /**
     * 设置开票税务组织（taxorg）：销方税号所属企业（bdm_enterprise_baseinfo）的组织，未维护时为单据组织
     */
    public static void updateTaxOrg(DynamicObject bill) {
        // Only org is selected. When no enterprise has this tax number, the bill's own orgid is
        // used.
        DynamicObject enterprise = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "org",
                new QFilter("number", "=", bill.getString("salertaxno")).toArray());
        bill.set("taxorg", enterprise == null ? bill.get("orgid") : enterprise.get("org"));
    }

    /**
     * 销方税号所属企业（bdm_enterprise_baseinfo）的组织id，未维护时为0
     */
    public static long getTaxOrgLongValue(String salerTaxNo) {
        DynamicObject enterprise = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "org", new QFilter("number", "=", salerTaxNo).toArray());
        // A result of 0 means no enterprise record was found for the tax number.
        return enterprise == null ? 0L : DynamicObjectUtil.getDynamicObjectLongValue(enterprise.get("org"));
    }

    /**
     * 红冲一张纸质机动车发票：按蓝票开具负数发票（开票类型1，金额取负，带原蓝票代码号码），流水号为蓝票流水号加“_red”；
     * 返回开票接口的应答（errcode、description、data）
     */
    public static JSONObject doRedVehicleInvoice(DynamicObject blueInvoice) {
        JSONObject request = new JSONObject(true);
        // Copies scalar header fields only. id, item collections and referenced objects are left
        // out, so the red request carries no item rows.
        for (Map.Entry<String, Object> value : blueInvoice.values().entrySet()) {
            if (!"id".equals(value.getKey()) && !(value.getValue() instanceof DynamicObjectCollection) && !(value.getValue() instanceof DynamicObject)) {
                request.put(value.getKey(), value.getValue());
            }
        }
        request.put("request_path", AllEleInterfaceTypeEnum.INVOICE_ISSUE.getRequestPath());
        // Falls back to billno when orderno is empty; for example, blue order X1 gives red order
        // X1_red.
        String blueOrderNo = blueInvoice.getString("orderno").isEmpty() ? blueInvoice.getString("billno") : blueInvoice.getString("orderno");
        request.put("orderno", blueOrderNo + "_red");
        request.put("issuetype", "1");
        request.put("blueinvoicecode", blueInvoice.getString("invoicecode"));
        request.put("blueinvoiceno", blueInvoice.getString("invoiceno"));
        // Only these three totals are negated, so invoiceamount 1000 becomes -1000. Other numeric
        // header fields keep their blue values.
        for (String amount : new String[]{"invoiceamount", "totaltax", "totalamount"}) {
            request.put(amount, blueInvoice.getBigDecimal(amount).negate());
        }
        // The reply is repacked as plain JSON, and nothing is saved here.
        AllEleResponseDTO<JSONObject> response = AllEleServiceHelper.doPost(blueInvoice.getString("salertaxno"), request, JSONObject.class);
        JSONObject answer = new JSONObject(true);
        answer.put("errcode", response.getErrcode());
        answer.put("description", response.getDescription());
        answer.put("data", response.getData());
        return answer;
    }

    /** 机动车发票开具后：成功时结果已保存；提交异步开具时发票为开票中 */
    public static void handleVehicleInvoiceIssueResponse(VehicleInvoiceIssueResponseDTO response, DynamicObject vehicle) {
        // Only the submitted code changes the invoice; any other code leaves it untouched.
        if (ErrorType.SUBMITED.getCode().equals(response.getErrorCode())) {
            vehicle.set("issuestatus", IssueStatusEnum.underway.getCode());
            ImcSaveServiceHelper.update(vehicle);
        }
    }

    /** 打开纸质发票的打印确认页面（发票代码、号码、设备） */
    public static void openPrintDialog(AbstractFormPlugin plugin, DynamicObject invoice) {
        // The dialog result returns to the plugin through the callback id
        // callback_sim_invoice_print_confirm.
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("invoicecode", invoice.getString("invoicecode"));
        customParams.put("invoiceno", invoice.getString("invoiceno"));
        customParams.put("invoicetype", invoice.getString("invoicetype"));
        customParams.put("jqbh", invoice.getString("jqbh"));
        ViewUtil.openDialog(plugin, customParams, "sim_invoice_print_confirm", "callback_sim_invoice_print_confirm");
    }

    /** 折扣信息：蓝票中金额为负的明细为折扣行（行性质 1），其上一行为被折扣行（2），其余为正常行（0） */
    public static void updateDiscountInfo(DynamicObject invoice) {
        // Red invoices keep their row types as they are.
        if (IssueType.RED_INVOICE.getTypeCode().equals(invoice.getString("issuetype"))) {
            return;
        }
        DynamicObject previous = null;
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            // Every row is first reset to 0 or 1, and a discount row then marks the row before it
            // as 2. For example, amounts 100, -10, 50 give 2, 1, 0. A negative first row becomes 1
            // and marks nothing. With two discounts in a row, the first of them ends as 2.
            boolean discount = item.getBigDecimal("amount").signum() < 0;
            item.set("rowtype", discount ? "1" : "0");
            if (discount && previous != null) {
                previous.set("rowtype", "2");
            }
            previous = item;
        }
    }

    /** 基础发票种类：专票（专用发票、数电专票）为 1，其余为 2 */
    public static void updateBaseInvoiceType(DynamicObject invoice) {
        String invoiceType = invoice.getString("invoicetype");
        // Either a special invoice as judged by InvoiceUtils or the all-electronic special type
        // gives 1.
        boolean special = InvoiceUtils.isSpecialInvoice(invoiceType) || InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType);
        invoice.set("baseinvoicetype", special ? "1" : "2");
    }

    /** 蓝票可冲红余额：发票和明细的剩余可红冲金额、税额、数量取开具值 */
    public static void setBlueInvoiceRemainRedAmount(DynamicObject invoice) {
        // Red invoices get no remaining red balance.
        if (IssueType.RED_INVOICE.getTypeCode().equals(invoice.getString("issuetype"))) {
            return;
        }
        // Remaining red values start at the full issued values, so a freshly issued blue invoice
        // can be reversed completely.
        invoice.set("remainredamount", invoice.getBigDecimal("invoiceamount"));
        invoice.set("canredtaxamount", invoice.getBigDecimal("totaltax"));
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            item.set("itemremainredamount", item.getBigDecimal("amount"));
            item.set("itemremainredtax", item.getBigDecimal("tax"));
            item.set("itemremainrednum", item.getBigDecimal("num"));
        }
    }

    /** 同步到的蓝票尚无可冲红余额时补上（已冲红或部分冲红的以库中为准） */
    public static void setBlueInvoiceItemRedPrice(DynamicObject invoice, AllEleFullInvoiceResponseDTO responseDTO) {
        // Balances are filled only while remainredamount is still null and invoicestatus is 0, so
        // values already reduced by red invoices are not reset.
        if (invoice.get("remainredamount") == null && "0".equals(invoice.getString("invoicestatus"))) {
            setBlueInvoiceRemainRedAmount(invoice);
        }
    }

    /** 库中发票无备注时取同步到的备注 */
    public static void dealInvoiceRemarkByIssueType(DynamicObject invoice, AllEleFullInvoiceResponseDTO responseDTO) {
        // A stored remark always wins; the synced remark is used only when the stored one is
        // blank.
        if (StringUtils.isBlank(invoice.getString("remark")) && StringUtils.isNotBlank(responseDTO.getRemark())) {
            invoice.set("remark", responseDTO.getRemark());
        }
    }

    /** 推送状态：有购方邮箱或手机时待推送（推送中），否则无需推送 */
    public static void warpPushStatus(DynamicObject invoice) {
        // Either an email or a phone is enough to mark the invoice for pushing.
        boolean receiver = StringUtils.isNotBlank(invoice.getString("buyeremail")) || StringUtils.isNotBlank(invoice.getString("buyerphone"));
        invoice.set("pushstatus", receiver ? PushStatusEnum.underway.getCode() : PushStatusEnum.none.getCode());
    }

    /** 数电机动车、二手车发票的开具：同数电发票，经税务平台开具 */
    public static MsgResponse doIssueEleVehicleInvoice(DynamicObject invoice) {
        // Uses the same validation and platform path as other invoices.
        return doIssueInvoice(invoice, false);
    }

    /** 开具应答转为机动车开具应答：结果码、描述，成功时带发票代码、号码 */
    public static VehicleInvoiceIssueResponseDTO wrapMsgResponse(MsgResponse response) {
        VehicleInvoiceIssueResponseDTO vehicleResponse = new VehicleInvoiceIssueResponseDTO(response.getErrorCode(), response.getErrorMsg());
        // Failures from doIssueInvoice carry no respData, so only the code and message are copied
        // for them.
        if (StringUtils.isNotBlank(response.getRespData())) {
            JSONObject data = JSONObject.parseObject(response.getRespData());
            vehicleResponse.setInvoiceCode(data.getString("invoicecode"));
            vehicleResponse.setInvoiceNo(data.getString("invoiceno"));
        }
        return vehicleResponse;
    }
}
