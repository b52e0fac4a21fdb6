package kd.imc.sim.common.service;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.lqpt.service.TaxPlatform;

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
}
