/*
 * Replacement for the other module (kd.imc.bdm): tax rates as an invoice holds them (taxrate).
 */
package kd.imc.bdm.common.constant;

public enum TaxRate {
    ZERO_PERCENT("0");

    private final String rateValue;

    TaxRate(String rateValue) {
        this.rateValue = rateValue;
    }

    public String getRateValue() {
        return rateValue;
    }
}
