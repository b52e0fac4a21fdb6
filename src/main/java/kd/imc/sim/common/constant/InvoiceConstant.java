package kd.imc.sim.common.constant;

import java.math.BigDecimal;

/**
 * 开票的金额常量
 */
public class InvoiceConstant {

    /** 金额允许误差0.01 */
    public static final BigDecimal DIFF_01 = new BigDecimal("0.01");

    /** 税额允许误差0.06 */
    public static final BigDecimal DIFFF_06 = new BigDecimal("0.06");

    /** 减按1.5%计征的税率 */
    public static final BigDecimal TAX_015 = new BigDecimal("0.015");
}
