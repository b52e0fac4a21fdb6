/*
 * Builds query filters that match an invoice, or the red confirmation of an original invoice, by
 * number, adding the code condition only when a code is given.
 */
package kd.imc.sim.common.utils;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;

/**
 * 发票查询条件
 */
public class InvoiceQFilterUtil {

    /** 按发票代码和号码；没有代码（数电票）时只按号码 */
    public static QFilter getInvoiceByCodeAndNo(String invoiceCode, String invoiceNo) {
        QFilter filter = new QFilter("invoiceno", "=", invoiceNo);
        // A blank code, such as an empty string or spaces, leaves the filter on invoiceno alone.
        return StringUtils.isBlank(invoiceCode) ? filter : filter.and("invoicecode", "=", invoiceCode);
    }

    /** 按原蓝票代码（为空时不限）和号码查红字确认单 */
    public static QFilter getOriginInvoice(String originalInvoiceCode, String originalInvoiceNo) {
        QFilter filter = new QFilter("originalinvoiceno", "=", originalInvoiceNo);
        if (StringUtils.isNotBlank(originalInvoiceCode)) {
            filter.and(new QFilter("originalinvoicecode", "=", originalInvoiceCode));
        }
        return filter;
    }
}
