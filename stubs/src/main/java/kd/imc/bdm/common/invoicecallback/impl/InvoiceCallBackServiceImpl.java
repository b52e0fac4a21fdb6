/*
 * Replacement for the other module (kd.imc.bdm): the issue result callbacks; a file of the invoice
 * is there when the file store holds one under invoice/DAY/NUMBER.
 */
package kd.imc.bdm.common.invoicecallback.impl;

import java.util.Date;

import kd.bos.host.FileServer;
import kd.imc.bdm.common.util.DateUtils;

public class InvoiceCallBackServiceImpl {

    public static boolean checkFileExists(Date issueTime, String invoiceNo) {
        return issueTime != null && !FileServer.find("invoice/" + DateUtils.format(issueTime, "yyyyMMdd") + "/" + invoiceNo + ".").isEmpty();
    }
}
