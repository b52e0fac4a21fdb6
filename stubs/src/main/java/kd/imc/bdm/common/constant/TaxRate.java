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
}
