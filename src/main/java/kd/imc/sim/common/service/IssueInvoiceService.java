package kd.imc.sim.common.service;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.enums.PushStatusEnum;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.lqpt.service.TaxPlatform;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.dto.allele.AllEleFullInvoiceResponseDTO;

import org.apache.commons.lang3.StringUtils;

/**
 * 开票服务
 */
public class IssueInvoiceService {

    /**
     * 设置开票税务组织（taxorg）：销方税号所属企业（bdm_enterprise_baseinfo）的组织，未维护时为单据组织
     */
    public static void updateTaxOrg(DynamicObject bill) {
        DynamicObject enterprise = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "org",
                new QFilter("number", "=", bill.getString("salertaxno")).toArray());
        bill.set("taxorg", enterprise == null ? bill.get("orgid") : enterprise.get("org"));
    }

    /**
     * 销方税号所属企业（bdm_enterprise_baseinfo）的组织id，未维护时为0
     */
    public static long getTaxOrgLongValue(String salerTaxNo) {
        DynamicObject enterprise = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "org", new QFilter("number", "=", salerTaxNo).toArray());
        return enterprise == null ? 0L : DynamicObjectUtil.getDynamicObjectLongValue(enterprise.get("org"));
    }

    /**
     * 红冲一张纸质机动车发票：按蓝票开具负数发票（开票类型1，金额取负，带原蓝票代码号码），流水号为蓝票流水号加“_red”；
     * 返回开票接口的应答（errcode、description、data）
     */
    public static JSONObject doRedVehicleInvoice(DynamicObject blueInvoice) {
        JSONObject request = new JSONObject(true);
        for (Map.Entry<String, Object> value : blueInvoice.values().entrySet()) {
            if (!"id".equals(value.getKey()) && !(value.getValue() instanceof DynamicObjectCollection) && !(value.getValue() instanceof DynamicObject)) {
                request.put(value.getKey(), value.getValue());
            }
        }
        String blueOrderNo = blueInvoice.getString("orderno").isEmpty() ? blueInvoice.getString("billno") : blueInvoice.getString("orderno");
        request.put("orderno", blueOrderNo + "_red");
        request.put("issuetype", "1");
        request.put("blueinvoicecode", blueInvoice.getString("invoicecode"));
        request.put("blueinvoiceno", blueInvoice.getString("invoiceno"));
        for (String amount : new String[]{"invoiceamount", "totaltax", "totalamount"}) {
            request.put(amount, blueInvoice.getBigDecimal(amount).negate());
        }
        return TaxPlatform.issue(request);
    }

    /** 折扣信息：蓝票中金额为负的明细为折扣行（行性质 1），其上一行为被折扣行（2），其余为正常行（0） */
    public static void updateDiscountInfo(DynamicObject invoice) {
        if (IssueType.RED_INVOICE.getTypeCode().equals(invoice.getString("issuetype"))) {
            return;
        }
        DynamicObject previous = null;
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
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
        boolean special = InvoiceUtils.isSpecialInvoice(invoiceType) || InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType);
        invoice.set("baseinvoicetype", special ? "1" : "2");
    }

    /** 蓝票可冲红余额：发票和明细的剩余可红冲金额、税额、数量取开具值 */
    public static void setBlueInvoiceRemainRedAmount(DynamicObject invoice) {
        if (IssueType.RED_INVOICE.getTypeCode().equals(invoice.getString("issuetype"))) {
            return;
        }
        invoice.set("remainredamount", invoice.getBigDecimal("invoiceamount"));
        invoice.set("remainredtax", invoice.getBigDecimal("totaltax"));
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            item.set("itemremainredamount", item.getBigDecimal("amount"));
            item.set("itemremainredtax", item.getBigDecimal("tax"));
            item.set("itemremainrednum", item.getBigDecimal("num"));
        }
    }

    /** 同步到的蓝票尚无可冲红余额时补上（已冲红或部分冲红的以库中为准） */
    public static void setBlueInvoiceItemRedPrice(DynamicObject invoice, AllEleFullInvoiceResponseDTO responseDTO) {
        if (invoice.get("remainredamount") == null && "0".equals(invoice.getString("invoicestatus"))) {
            setBlueInvoiceRemainRedAmount(invoice);
        }
    }

    /** 库中发票无备注时取同步到的备注 */
    public static void dealInvoiceRemarkByIssueType(DynamicObject invoice, AllEleFullInvoiceResponseDTO responseDTO) {
        if (StringUtils.isBlank(invoice.getString("remark")) && StringUtils.isNotBlank(responseDTO.getRemark())) {
            invoice.set("remark", responseDTO.getRemark());
        }
    }

    /** 推送状态：有购方邮箱或手机时待推送（推送中），否则无需推送 */
    public static void warpPushStatus(DynamicObject invoice) {
        boolean receiver = StringUtils.isNotBlank(invoice.getString("buyeremail")) || StringUtils.isNotBlank(invoice.getString("buyerphone"));
        invoice.set("pushstatus", receiver ? PushStatusEnum.underway.getCode() : PushStatusEnum.none.getCode());
    }
}
