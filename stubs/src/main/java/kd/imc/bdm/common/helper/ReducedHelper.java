/*
 * Replacement for the other module (kd.imc.bdm): reduced taxation (征税方式 4, 减按征税) and its
 * policy whose tax is computed on the amount without tax: 5% simple taxation reduced to 1.5%.
 */
package kd.imc.bdm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ReducedHelper {

    private static final String FIVE_REDUCED_TO_ONE_POINT_FIVE = "按5%简易征收减按1.5%计征";

    public static boolean isReduced(String taxationStyle) {
        return "4".equals(taxationStyle);
    }

    public static boolean isSpecialCalc(String policyConstants) {
        return FIVE_REDUCED_TO_ONE_POINT_FIVE.equals(policyConstants);
    }

    /** The tax of the amount without tax at the reduced rate (1.5%), to cents. */
    public static BigDecimal calcTaxWithoutTax(String policyConstants, BigDecimal amount) {
        BigDecimal rate = isSpecialCalc(policyConstants) ? new BigDecimal("0.015") : BigDecimal.ZERO;
        return amount.multiply(rate).setScale(2, RoundingMode.HALF_UP);
    }
}
