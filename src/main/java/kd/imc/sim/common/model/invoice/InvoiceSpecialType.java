package kd.imc.sim.common.model.invoice;

/**
 * 发票特殊票种（specialtype）：00 普通，02 收购，数电特定业务以 E 开头（如 E05 不动产销售、E06 不动产租赁）
 */
public class InvoiceSpecialType {

    /** 数电特定业务票种 */
    public static boolean allEleSpecialType(String specialType) {
        return specialType != null && specialType.startsWith("E");
    }
}
