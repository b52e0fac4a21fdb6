package kd.imc.sim.common.model.invoice;

/**
 * 征税方式（taxationstyle）
 */
public enum TaxedTypeEnum {

    /** 数电差额征税：保留差额扣除明细 */
    all_e_deduction("2");

    private final String value;

    TaxedTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
