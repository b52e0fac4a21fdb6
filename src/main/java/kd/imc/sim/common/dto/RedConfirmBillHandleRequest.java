/*
 * Carries one batch operation on confirmation bills: the primary keys, the operation key and its
 * description, and the account. It can be built through the full constructor or through the empty
 * one plus setters.
 */
package kd.imc.sim.common.dto;

/**
 * 红字确认单批量操作消息：单据主键、操作、操作描述、数电账号
 */
public class RedConfirmBillHandleRequest {

    private Object[] pks;
    private String opKey;
    private String opDescription;
    private String account;

    /**
     * Leaves every field null, for building the request through setters.
     */
    public RedConfirmBillHandleRequest() {
    }

    /**
     * The parameter order (opKey before pks) differs from the field order, so positional calls
     * must follow this signature.
     */
    public RedConfirmBillHandleRequest(String opKey, Object[] pks, String opDescription, String account) {
        this.opKey = opKey;
        this.pks = pks;
        this.opDescription = opDescription;
        this.account = account;
    }

    public Object[] getPks() {
        return pks;
    }

    public void setPks(Object[] pks) {
        this.pks = pks;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }
}
