/*
 * Classifies a bill's reverse operation keys (red flush, invalidation, reissue and their
 * combinations). It also loads the invoices linked to given bills that such an operation may act
 * on.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据的回冲操作（红冲、作废、重开）选择发票
 */
public class OriginSelectInvoiceControl {

    /**
     * Maps each operation key to its display name; membership here defines a reverse operation.
     */
    private static final Map<String, String> OPERATIONS = new HashMap<>();

    static {
        OPERATIONS.put("bill_red", "红冲");
        OPERATIONS.put("bill_red_reopen", "红冲重开");
        OPERATIONS.put("bill_invalid", "作废");
        OPERATIONS.put("bill_invalid_reopen", "作废重开");
        OPERATIONS.put("bill_reopen", "重开");
    }

    public static boolean isReverseOperation(String operateKey) {
        return OPERATIONS.containsKey(operateKey);
    }

    /**
     * Null for keys outside the map.
     */
    public static String getReverseOperateName(String operateKey) {
        return OPERATIONS.get(operateKey);
    }

    /**
     * A prefix test, so both bill_invalid and bill_invalid_reopen count. bill_reopen counts
     * neither here nor as a red operation.
     */
    public static boolean isInvalidOperation(String operateKey) {
        return operateKey != null && operateKey.startsWith("bill_invalid");
    }

    public static boolean isRedOperation(String operateKey) {
        return operateKey != null && operateKey.startsWith("bill_red");
    }

    /** 单据关联的发票中能执行该操作的：正常状态的蓝字发票 */
    public static List<DynamicObject> geFilterInvoice(Object[] billIds, String operateKey) {
        // Relation rows marked isdelete Y are ignored. The remaining tbillid values select the
        // invoices, and only the five listed fields are loaded.
        Object[] invoiceIds = Arrays.stream(BusinessDataServiceHelper.load("sim_bill_inv_relation", "tbillid",
                new QFilter("sbillid", "in", billIds).and("isdelete", "!=", "Y").toArray())).map(r -> r.get("tbillid")).toArray();
        return Arrays.asList(BusinessDataServiceHelper.load("sim_vatinvoice", "invoicecode,invoiceno,invoicestatus,issuetype,totalamount",
                new QFilter("id", "in", invoiceIds).and("invoicestatus", "=", "0").and("issuetype", "=", "0").toArray()));
    }
}
