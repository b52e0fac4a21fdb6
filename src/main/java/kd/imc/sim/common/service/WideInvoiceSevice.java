package kd.imc.sim.common.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 发票宽表（sim_wide_invoice：每张发票一条，invoiceid 为发票 id）与发票保持一致
 */
public class WideInvoiceSevice {

    public static final String WIDE_INVOICE = "sim_wide_invoice";

    /** 发票的占用状态同步到宽表 */
    public static void dealWideInvoiceOccupyStatus(List<DynamicObject> invoices) {
        Map<String, String> status = new HashMap<>(invoices.size());
        invoices.forEach(invoice -> status.put(String.valueOf(invoice.getPkValue()), invoice.getString("occupystatus")));
        if (status.isEmpty()) {
            return;
        }
        DynamicObject[] wides = BusinessDataServiceHelper.load(WIDE_INVOICE, "invoiceid,occupystatus",
                new QFilter("invoiceid", "in", status.keySet().stream().map(Long::valueOf).toArray()).toArray());
        for (DynamicObject wide : wides) {
            wide.set("occupystatus", status.get(wide.getString("invoiceid")));
        }
        SaveServiceHelper.save(wides);
    }
}
