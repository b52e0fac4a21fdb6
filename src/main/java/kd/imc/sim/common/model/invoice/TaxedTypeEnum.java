/*
 * Codes for the taxation style field, with a check for the two all-electronic deduction styles.
 */
package kd.imc.sim.common.model.invoice;

/**
 * 征税方式（taxationstyle）
 */
public enum TaxedTypeEnum {

    /** 普通征税 */
    normal("0"),
    /** 差额征税（税控发票） */
    deduction("1"),
    /** 数电差额征税：保留差额扣除明细 */
    all_e_deduction("2"),
    /** 数电差额征税-全额开票 */
    all_e_deduction_full("3"),
    /** 数电减按征税 */
    all_e_reduced_tax("4"),
    /** 减按计征 */
    subtract("5");

    private final String value;

    TaxedTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** 数电差额征税（保留扣除明细或全额开票） */
    public static boolean alleTaxedTypeDeduction(String taxationStyle) {
        // Only 2 and 3 count; 1 (tax-controlled deduction) and null give false.
        return all_e_deduction.value.equals(taxationStyle) || all_e_deduction_full.value.equals(taxationStyle);
    }
}
