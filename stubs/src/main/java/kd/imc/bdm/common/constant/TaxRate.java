/*
 * Replacement for the other module (kd.imc.bdm): the tax rates, as the invoices write them (taxrate).
 */
package kd.imc.bdm.common.constant;

public enum TaxRate {
    ZERO_PERCENT("0"),
    ONE_PERCENT("0.01"),
    THREE_PERCENT("0.03"),
    FIVE_PERCENT("0.05"),
    SIX_PERCENT("0.06"),
    NINE_PERCENT("0.09"),
    THIRTEEN_PERCENT("0.13");

    private final String rateValue;

    TaxRate(String rateValue) {
        this.rateValue = rateValue;
    }

    public String getRateValue() {
        return rateValue;
    }

    /** The rate as written on invoices (e.g. "0.13"), for a rate of any scale. */
    public static String getRateStr(java.math.BigDecimal rate) {
        return rate == null ? null : rate.stripTrailingZeros().toPlainString();
    }
}
