/*
 * Holds the result of issuing a motor-vehicle invoice. The result code and description are fixed
 * when the object is built. The issued invoice code and number are set afterwards and stay null
 * until then.
 */
package kd.imc.sim.common.dto.vehicle;

/**
 * 机动车发票开具的应答：结果码（ErrorType）、描述与开具结果
 */
public class VehicleInvoiceIssueResponseDTO {

    private String errorCode;
    private String description;
    private String invoiceCode;
    private String invoiceNo;

    /**
     * This is the only constructor, so every response needs a code and a description. Neither of
     * them has a setter.
     */
    public VehicleInvoiceIssueResponseDTO(String errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getDescription() {
        return description;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }
}
