/*
 * Copies the buyer title a purchaser entered by scanning a code, stored as a sim_scan_invoice
 * record, into the issuing page model.
 */
package kd.imc.sim.formplugin.issuing.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 扫码开票：购方扫码填的抬头（sim_scan_invoice）带入页面
 */
public class CreateInvoiceScanControl {

    public static void initScanInvoice(String scanPk, AbstractFormPlugin plugin, IFormView view) {
        DynamicObject scan = BusinessDataServiceHelper.loadSingle(scanPk, "sim_scan_invoice");
        // An unknown scan key leaves the page untouched; otherwise all six buyer fields are
        // overwritten, blanks included.
        if (scan == null) {
            return;
        }
        for (String field : new String[]{"buyername", "buyertaxno", "buyeraddr", "buyerbank", "buyeremail", "buyerphone"}) {
            view.getModel().setValue(field, scan.get(field));
        }
    }
}
