/*
 * Replacement for the other module (kd.imc.bdm): tax rates as decimals.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;

public class TaxRateUtil {

    /** "13%" (or "13") becomes "0.13", "0.13" stays; a text that is no number is returned as given. */
    public static String convertTaxRate(String taxRate) {
        String text = taxRate.trim();
        boolean percent = text.endsWith("%");
        if (percent) {
            text = text.substring(0, text.length() - 1).trim();
        }
        if (!text.matches("-?\\d+(\\.\\d+)?")) {
            return taxRate;
        }
        BigDecimal rate = new BigDecimal(text);
        if (percent || rate.compareTo(BigDecimal.ONE) >= 0) {
            rate = rate.movePointLeft(2);
        }
        return rate.compareTo(BigDecimal.ZERO) == 0 ? "0" : rate.stripTrailingZeros().toPlainString();
    }

    /** A percent ("13%") or whole ("13") rate as a fraction ("0.13"). */
    public static String okTaxRate(String taxRate) {
        return convertTaxRate(taxRate);
    }
}
