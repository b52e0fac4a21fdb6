/*
 * Replacement for the other module (kd.imc.bdm): one step of pushing an invoice: its type (1 file addresses, 2 download, 3 zip and send,
 * 4 plain mail), the invoice, the file types (taskParam) and the addresses (email, ";" between).
 */
package kd.imc.bdm.common.dto;

public class InvoicePushTaskDTO {

    private Object invoicePk;
    private String taskType;
    private String taskParam;
    private String email;

    public Object getInvoicePk() {
        return invoicePk;
    }

    public void setInvoicePk(Object invoicePk) {
        this.invoicePk = invoicePk;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getTaskParam() {
        return taskParam;
    }

    public void setTaskParam(String taskParam) {
        this.taskParam = taskParam;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
