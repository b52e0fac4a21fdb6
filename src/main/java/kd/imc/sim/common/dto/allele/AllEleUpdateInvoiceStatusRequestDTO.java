/*
 * A serializable request with one field, the bureau PDF location. The fixed serialVersionUID of 1L
 * keeps earlier serialized forms readable.
 */
package kd.imc.sim.common.dto.allele;

import java.io.Serializable;

/**
 * 数电发票状态与文件更新请求
 */
public class AllEleUpdateInvoiceStatusRequestDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 税局pdf文件地址
     */
    private String pdfUrl;

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }
}
