/*
 * Maps coal type names to their two-digit codes and lists the tax classification codes that need a
 * coal type.
 */
package kd.imc.sim.common.model.invoice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 煤炭种类（字段 coaltypecode）及煤炭类的税收分类编码
 */
public enum CoalTypeCodeEnum {

    ANTHRACITE("01", "无烟煤"),
    BITUMINOUS("02", "烟煤"),
    LIGNITE("03", "褐煤");

    /** 煤炭类税收分类编码：开具时须填煤炭种类 */
    public static final Set<String> coalTypeGoodsCode = new HashSet<>(Arrays.asList(
            "1020101000000000000", "1020102000000000000", "1020103000000000000"));

    private final String code;
    private final String desc;

    CoalTypeCodeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /** 按名称取编码，未知名称原样返回 */
    public static String getCodeByDesc(String desc) {
        // Names must match exactly, e.g. 烟煤 gives 02; an unmatched value, such as a code already
        // given, comes back unchanged, and null returns null.
        for (CoalTypeCodeEnum type : values()) {
            if (type.desc.equals(desc)) {
                return type.code;
            }
        }
        return desc;
    }
}
