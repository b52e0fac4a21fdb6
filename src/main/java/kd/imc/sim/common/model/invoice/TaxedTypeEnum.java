package kd.imc.sim.common.model.invoice;

/**
 * 征税方式（字段 taxationstyle）
 */
public enum TaxedTypeEnum {

    /** 普通征税 */
    normal("0"),
    /** 差额征税（税控发票） */
    deduction("2"),
    /** 差额征税-差额开票（数电票） */
    all_e_deduction("3"),
    /** 差额征税-全额开票（数电票） */
    all_e_deduction_full("4"),
    /** 减按征税（数电票） */
    all_e_reduced_tax("5");

    private final String value;

    TaxedTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
