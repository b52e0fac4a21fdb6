/*
 * Replacement for the other module (kd.imc.bdm): who draws, receives and reviews an invoice.
 */
package kd.imc.bdm.common.model;

public class DrawerInfo {

    private String drawer;
    private String payee;
    private String reviewer;

    public DrawerInfo(String drawer, String payee, String reviewer) {
        this.drawer = drawer;
        this.payee = payee;
        this.reviewer = reviewer;
    }

    public String getDrawer() {
        return drawer;
    }

    public String getPayee() {
        return payee;
    }

    public String getReviewer() {
        return reviewer;
    }
}
