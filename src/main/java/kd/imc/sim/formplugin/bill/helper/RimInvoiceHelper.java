/*
 * Copies a received invoice object into a new sim_vatinvoice object. Top-level fields and entry
 * rows are copied by key with the underscores removed. The total and red-flush amount fields are
 * then set explicitly from the received invoice's own field names.
 */
package kd.imc.sim.formplugin.bill.helper;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 收票（rim）发票转为销项发票对象
 */
public class RimInvoiceHelper {

    /**
     * 由收票的发票（字段以下划线分词，如 invoice_no、goods_name）生成销项发票（sim_vatinvoice）对象：字段名去掉下划线，
     * 金额取不含税金额 invoice_amount、税额 total_tax_amount、价税合计 total_amount；未红冲过，可红冲金额、税额、数量即原值
     */
    public static DynamicObject createInvoiceByRim(DynamicObject rimInvoice) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        for (Map.Entry<String, Object> field : rimInvoice.values().entrySet()) {
            // Every collection field, whatever its key, is added to the items entry, so several
            // collections would merge into one list.
            if (field.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
                for (DynamicObject rimItem : (DynamicObjectCollection) field.getValue()) {
                    DynamicObject item = items.addNew();
                    rimItem.values().forEach((key, value) -> item.set(key.replace("_", ""), value));
                    // A fresh invoice has not been red-flushed, so the remaining red amount, tax
                    // and quantity start at the copied amount, tax and num.
                    item.set("itemremainredamount", item.getBigDecimal("amount"));
                    item.set("itemremainredtax", item.getBigDecimal("tax"));
                    item.set("itemremainrednum", item.getBigDecimal("num"));
                }
            } else if (!"id".equals(field.getKey())) {
                invoice.set(field.getKey().replace("_", ""), field.getValue());
            }
        }
        // Set after the loop because the received names do not reduce to these targets:
        // total_tax_amount would become totaltaxamount, not totaltax.
        BigDecimal amount = rimInvoice.getBigDecimal("invoice_amount");
        invoice.set("invoiceamount", amount);
        invoice.set("totaltax", rimInvoice.getBigDecimal("total_tax_amount"));
        invoice.set("totalamount", rimInvoice.getBigDecimal("total_amount"));
        invoice.set("remainredamount", amount);
        invoice.set("canredtaxamount", rimInvoice.getBigDecimal("total_tax_amount"));
        return invoice;
    }
}
