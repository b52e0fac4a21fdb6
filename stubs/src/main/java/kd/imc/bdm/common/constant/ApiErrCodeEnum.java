/*
 * Replacement for the other module (kd.imc.bdm): error codes and messages of the invoicing service.
 */
package kd.imc.bdm.common.constant;

import kd.bos.dataentity.resource.ResManager;

public enum ApiErrCodeEnum {

    INVOICE_OPEN_GOODNAMELENGTH("1501", "商品名称长度不能超过100个字符"),
    INVOICE_OPEN_GOODUNIT("1502", "计量单位长度不能超过22个字节"),
    INVOICE_OPEN_SPECIFICATION("1503", "规格型号长度不能超过40个字节");

    private final String code;
    private final String msg;

    ApiErrCodeEnum(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getMsg() {
        return ResManager.loadKDString(msg, "ApiErrCodeEnum_" + code, "imc-bdm-common");
    }
}
