/*
 * Serializable holder of five print parameters, all text. setPrinter_name takes a camel-case
 * argument but writes printer_name.
 */
package kd.imc.sim.common.dto;

import java.io.Serializable;

/**
 * 纸票打印确认页返回的打印参数
 */
public class PrintInvoiceDTO implements Serializable {

    /**
     * A fixed version number, so recompiling does not change the serialized form's identity while
     * the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String printer_name;
    private String jqbh;
    private String fpdm;
    private String fphm;
    private String fplxdm;

    public String getPrinter_name() {
        return printer_name;
    }

    public void setPrinter_name(String printerName) {
        this.printer_name = printerName;
    }

    public String getJqbh() {
        return jqbh;
    }

    public void setJqbh(String jqbh) {
        this.jqbh = jqbh;
    }

    public String getFpdm() {
        return fpdm;
    }

    public void setFpdm(String fpdm) {
        this.fpdm = fpdm;
    }

    public String getFphm() {
        return fphm;
    }

    public void setFphm(String fphm) {
        this.fphm = fphm;
    }

    public String getFplxdm() {
        return fplxdm;
    }

    public void setFplxdm(String fplxdm) {
        this.fplxdm = fplxdm;
    }
}
