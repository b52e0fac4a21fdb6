/*
 * Replacement for the other module (kd.imc.bdm): the invoice rolls of a device for a type.
 */
package kd.imc.bdm.common.dto;

import java.util.List;

public class PaperInvoiceRollInfoDTO {

    private String invoiceType;
    private List<String> volumn;

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public List<String> getVolumn() {
        return volumn;
    }

    public void setVolumn(List<String> volumn) {
        this.volumn = volumn;
    }
}
