package kd.imc.sim.common.utils;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;

/**
 * 发票查询条件
 */
public class InvoiceQFilterUtil {

    /** 按发票代码（为空时不限）和发票号码查发票 */
    public static QFilter getInvoiceByCodeAndNo(String invoiceCode, String invoiceNo) {
        QFilter filter = new QFilter("invoiceno", "=", invoiceNo);
        if (StringUtils.isNotBlank(invoiceCode)) {
            filter.and(new QFilter("invoicecode", "=", invoiceCode));
        }
        return filter;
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
