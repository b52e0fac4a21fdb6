/*
 * Replacement for the other module (kd.imc.bdm): the answer of the direct (lqpt) invoice
 * accounting query: the invoice's issue time (kprq).
 */
package kd.imc.bdm.lqpt.model.response.collect;

import java.util.Date;

public class InvoiceStatusQueryResponse {

    private Date kprq;

    public Date getKprq() {
        return kprq;
    }

    public void setKprq(Date kprq) {
        this.kprq = kprq;
    }
}
