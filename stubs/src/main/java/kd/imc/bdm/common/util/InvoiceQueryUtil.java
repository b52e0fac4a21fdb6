/*
 * Replacement for the other module (kd.imc.bdm): the filters that find an invoice.
 */
package kd.imc.bdm.common.util;

import kd.bos.orm.query.QFilter;

public class InvoiceQueryUtil {

    /** The invoice of the number and, when one is given, the code (all-electronic invoices have none). */
    public static QFilter getInvoiceByCodeAndNo(String invoiceCode, String invoiceNo) {
        QFilter filter = new QFilter("invoiceno", "=", invoiceNo);
        if (invoiceCode != null && !invoiceCode.trim().isEmpty()) {
            filter.and("invoicecode", "=", invoiceCode);
        }
        return filter;
    }
}
