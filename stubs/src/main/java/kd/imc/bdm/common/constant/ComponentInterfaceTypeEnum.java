/*
 * Replacement for the other module (kd.imc.bdm): the operations of a tax device's component (czlx).
 */
package kd.imc.bdm.common.constant;

public enum ComponentInterfaceTypeEnum {
    /** 查询税盘信息（含下一张空白发票） */
    GETTAXDISKINFO("1");

    private final String czlx;

    ComponentInterfaceTypeEnum(String czlx) {
        this.czlx = czlx;
    }

    public String getCzlx() {
        return czlx;
    }
}
