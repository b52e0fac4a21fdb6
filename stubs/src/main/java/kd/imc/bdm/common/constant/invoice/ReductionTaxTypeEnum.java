/*
 * Replacement for the other module (kd.imc.bdm): reduced taxation types (field reductiontaxtype).
 */
package kd.imc.bdm.common.constant.invoice;

public enum ReductionTaxTypeEnum {

    REDUCE_1("01", "减按1%征收"),
    REDUCE_1_5("02", "减按1.5%计征");

    private final String code;
    private final String desc;

    ReductionTaxTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /** The code of a description, "" for a blank or unknown one. */
    public static String getCodeByDesc(String desc) {
        for (ReductionTaxTypeEnum type : values()) {
            if (type.desc.equals(desc)) {
                return type.code;
            }
        }
        return "";
    }
}
