/*
 * Replacement for the other module (kd.imc.bdm): the permission items of the invoicing forms.
 */
package kd.imc.bdm.common.constant;

public enum ImcPermItemEnum {

    IMC_BILL_WITHDRAW("回撤"), IMC_CLOSEBILLS("关闭"), IMC_IMPORT("导入"), IMC_NEXT_QUERY("下查"),
    IMC_SIM_ADDRELATEINVOICE("回填发票"), IMC_SIM_BILL_PRATIQUES_PART("手工处理"), IMC_SIM_BILL_PROCESS("单据处理"),
    IMC_SIM_BILL_TEMP_SAVE_PREVIEW("暂存预览"), IMC_SIM_CANCELRELATEINVOICE("取消回填"), IMC_SIM_CANCEL_INVOICE("作废发票"),
    IMC_SIM_OPEN_INVOICE("一键开票"), IMC_SIM_QUERYINVOICES("查看发票"), IMC_SIM_SHOW_INVOICE("预览开票"),
    ITEMS_IMPORT("明细导入");

    private final String name;

    ImcPermItemEnum(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
