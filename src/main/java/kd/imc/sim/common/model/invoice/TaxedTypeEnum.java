package kd.imc.sim.common.model.invoice;

/**
 * 征税方式（taxationstyle）
 */
public enum TaxedTypeEnum {

    /** 普通征税 */
    normal("0"),
    /** 减按征收 */
    reduced_levy("1"),
    /** 数电差额征税：保留差额扣除明细 */
    all_e_deduction("2"),
    /** 数电减按征税：按减按计征类型（reductiontaxtype）计税 */
    all_e_reduced_tax("3");

    private final String value;

    TaxedTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** 数电差额征税 */
    public static boolean alleTaxedTypeDeduction(String taxationStyle) {
        return all_e_deduction.getValue().equals(taxationStyle);
    }
}
