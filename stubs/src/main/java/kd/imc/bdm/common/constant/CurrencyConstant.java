/*
 * Replacement for the other module (kd.imc.bdm): currency numbers.
 */
package kd.imc.bdm.common.constant;

public class CurrencyConstant {

    /** The local currency, Renminbi. */
    public static final String CHW = "CNY";
}
