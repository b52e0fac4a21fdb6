/*
 * Replacement for the other module (kd.imc.bdm): the operations of a tax device's component (czlx).
 */
package kd.imc.bdm.common.constant;

public enum ComponentInterfaceTypeEnum {
    /** 查询税盘信息（含下一张空白发票） */
    GETTAXDISKINFO("1"),
    /** 按日期范围、发票种类分页查询已开发票 */
    QUERYINVOICES("38"),
    /** 下载红字信息表 */
    DOWNLOADREDINFO("redinfo"),
    /** 打印发票 */
    PRINTINVOICE("print"),
    /** 查询打印机 */
    GETPRINTERS("printers");

    private final String czlx;

    ComponentInterfaceTypeEnum(String czlx) {
        this.czlx = czlx;
    }

    public String getCzlx() {
        return czlx;
    }
}
