/*
 * Replacement for the other module (kd.imc.bdm): a page query of the tax platform's full invoice pool.
 */
package kd.imc.bdm.common.dto.allele;

public class AllEleQueryFullInvoicesDTO {

    private String request_path;
    private String account;
    private boolean historySync;
    private AllEleSearchOptDTO searchOpt;

    public String getRequest_path() {
        return request_path;
    }

    public void setRequest_path(String request_path) {
        this.request_path = request_path;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public boolean isHistorySync() {
        return historySync;
    }

    public void setHistorySync(boolean historySync) {
        this.historySync = historySync;
    }

    public AllEleSearchOptDTO getSearchOpt() {
        return searchOpt;
    }

    public void setSearchOpt(AllEleSearchOptDTO searchOpt) {
        this.searchOpt = searchOpt;
    }
}
