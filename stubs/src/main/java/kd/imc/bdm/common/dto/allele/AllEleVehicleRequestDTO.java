/*
 * Replacement for the other module (kd.imc.bdm): the vehicle information query of the tax platform.
 */
package kd.imc.bdm.common.dto.allele;

public class AllEleVehicleRequestDTO {

    private String account;
    private String chassisNo;
    private String invoiceType;
    private String request_path;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getChassisNo() {
        return chassisNo;
    }

    public void setChassisNo(String chassisNo) {
        this.chassisNo = chassisNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getRequest_path() {
        return request_path;
    }

    public void setRequest_path(String requestPath) {
        this.request_path = requestPath;
    }
}
