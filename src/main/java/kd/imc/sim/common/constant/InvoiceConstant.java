/*
 * Holds amount tolerances and lookup maps from import-template labels to stored codes. The maps
 * are plain, mutable HashMaps shared by every caller. All but the deduction map are built by the
 * private helper from alternating label/code arguments. The deduction map is filled in the static
 * block, which runs during class initialisation.
 */
package kd.imc.sim.common.constant;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 开票常量：导入模板的文字与库中编码的对照、金额误差限度
 */
public class InvoiceConstant {

    /** 单价乘数量与金额的误差限度 */
    public static final BigDecimal DIFF_01 = new BigDecimal("0.01");

    /** 金额乘税率与税额的误差限度 */
    public static final BigDecimal DIFFF_06 = new BigDecimal("0.06");

    /** 含税标志：是 1，否 0 */
    public static final Map<String, Object> HSBZ_MAP = map("是", "1", "否", "0");

    /** 购买方属性：企业 0，个人 1，非企业单位 2 */
    public static final Map<String, Object> BUYER_PROPERTY_MAP = map("企业", "0", "个人", "1", "非企业单位", "2");

    /** 行性质：整单折扣行 0，折扣行 1，普通商品行 2，被折扣行 3 */
    public static final Map<String, Object> ROWTYPE_MAP = map("整单折扣行", "0", "折扣行", "1", "普通商品行", "2", "被折扣行", "3");

    /** 优惠政策标识：享受 1，不享受 0 */
    public static final Map<String, Object> TAXPREMARK_MAP = map("享受", "1", "不享受", "0");

    /** 征税方式（数电票） */
    public static final Map<String, Object> TAXEDTYPE_MAP = map("普通征税", "0", "差额征税-差额开票", "2", "差额征税-全额开票", "3", "减按征税", "4");

    /** 差额扣除凭证类型 */
    public static final Map<String, String> ALL_E_DEDUCTION_MAP = new HashMap<>();

    static {
        // Codes are two-digit strings, so "1" finds nothing; lookups must use the zero-padded
        // form.
        ALL_E_DEDUCTION_MAP.put("数电票", "01");
        ALL_E_DEDUCTION_MAP.put("增值税专用发票", "02");
        ALL_E_DEDUCTION_MAP.put("增值税普通发票", "03");
        ALL_E_DEDUCTION_MAP.put("营业税发票", "04");
        ALL_E_DEDUCTION_MAP.put("财政票据", "05");
        ALL_E_DEDUCTION_MAP.put("法院裁决书", "06");
        ALL_E_DEDUCTION_MAP.put("契税完税凭证", "07");
        ALL_E_DEDUCTION_MAP.put("其他发票类", "08");
        ALL_E_DEDUCTION_MAP.put("其他扣除凭证", "09");
    }

    /**
     * Arguments alternate key, value. map("是","1","否","0") gives two entries. An odd count throws
     * ArrayIndexOutOfBoundsException at pairs[i + 1], and that throw happens while the class is
     * initialising.
     */
    private static Map<String, Object> map(String... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** 减按1.5%计征的税率 */
    public static final BigDecimal TAX_015 = new BigDecimal("0.015");
}
