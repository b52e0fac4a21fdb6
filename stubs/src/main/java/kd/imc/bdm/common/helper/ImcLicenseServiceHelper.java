/*
 * Replacement for the other module (kd.imc.bdm): licence and allowance checks. No licence can be
 * had here: every check refuses.
 */
package kd.imc.bdm.common.helper;

public class ImcLicenseServiceHelper {

    /** The SMS allowance left for invoice messages: none. */
    public static int getInvoiceMsgAuth() {
        return 0;
    }
}
