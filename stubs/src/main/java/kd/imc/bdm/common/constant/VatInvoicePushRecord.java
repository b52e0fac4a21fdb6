/*
 * Replacement for the other module (kd.imc.bdm): the push records of invoices
 * (sim_vatinvoice_push_record: invoice, invoiceno, a row per mail sent in entryentity).
 */
package kd.imc.bdm.common.constant;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class VatInvoicePushRecord {

    public static final String ENTITY = "sim_vatinvoice_push_record";

    /** The invoice's push record, a new one when it has none. */
    public static DynamicObject getPushRecord(DynamicObject invoice) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(ENTITY, "*", new QFilter("invoice", "=", invoice.getPkValue()).toArray());
        if (record == null) {
            record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            record.set("invoice", invoice.getPkValue());
            record.set("invoiceno", invoice.getString("invoiceno"));
        }
        return record;
    }

    /** The text cut to the length. */
    public static String getCutString(int length, String text) {
        return text == null || text.length() <= length ? text : text.substring(0, length);
    }
}
