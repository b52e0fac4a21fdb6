/*
 * Replacement for the other module (kd.imc.bdm): the codes and messages of service answers.
 */
package kd.imc.bdm.common.constant;

public enum ApiErrCodeEnum {

    OK("0000", "成功"),
    ERROR("9999", "校验不通过"),
    BILL_PUSH_EMAIL_OR_PHONE("1104", "购方手机号和邮箱不能同时为空"),
    INVOICE_OPEN_GOODNAMELENGTH("1501", "商品名称长度不能超过100个字符"),
    INVOICE_OPEN_GOODUNIT("1502", "计量单位长度不能超过22个字节"),
    INVOICE_OPEN_SPECIFICATION("1503", "规格型号长度不能超过40个字节"),
    INVOICE_OPEN_BUYERNAME("1201", "购方名称不能为空"),
    INVOICE_OPEN_BUYERNAME_CHECK("1202", "购方名称不能超过100个字符"),
    INVOICE_OPEN_BUYERID_CHECK("1203", "购方税号不能超过20个字符"),
    INVOICE_OPEN_BUYERACCOUNTINFO_CHECK("1204", "购方开户行及账号不能超过150个字符"),
    INVOICE_OPEN_BUYERTELADD_CHECK("1205", "购方地址电话不能超过120个字符"),
    BILL_PUSH_BILL_ERROR("1101", "单据数据不合法"),
    BILL_PUSH_ITEM_ERROR("1102", "单据明细数据不合法"),
    VEHICLE_INVOICE_PRINT_NO_INVOICE("1601", "没有可打印的数电纸质机动车发票");

    private final String code;
    private final String msg;

    ApiErrCodeEnum(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
