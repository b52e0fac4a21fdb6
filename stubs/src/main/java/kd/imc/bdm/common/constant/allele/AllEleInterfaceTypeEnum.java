/*
 * Replacement for the other module (kd.imc.bdm): the tax platform's interfaces and their paths.
 */
package kd.imc.bdm.common.constant.allele;

public enum AllEleInterfaceTypeEnum {
    RED_CONFIRM_BILL_QUERY("/redconfirm/query"),
    RED_CONFIRM_BILL_DETAIL_QUERY("/redconfirm/detail"),
    RED_CONFIRM_BILL_CONFIRM("/redconfirm/confirm"),
    RED_CONFIRM_BILL_APPLY("/redconfirm/apply"),
    RED_CONFIRM_BILL_REVOKE("/redconfirm/revoke"),
    RED_INFO_QUERY("/redinfo/query"),

    INVOICE_INVALID("/invoice/invalid"),
    INVOICE_STATUS_QUERY("/invoice/status"),
    PAGER_PRINT_QUERY("/paperprint/query"),
    INVOICE_FILE_DOWNLOAD("/invoice/file/download"),
    INVOICE_ISSUE("/invoice/issue"),
    INVOICE_ISSUE_QUERY("/invoice/issue/query"),
    INVOICE_NEXT_NO("/invoice/next"),
    ELE_PAPER_MOTORVEHICLE_INFO_QUERY("/vehicle/info/query"),
    PAGE_QUERY_FULL_INVOICE_BODY("/invoice/fullpool/page"),
    ASYNC_QUERY_INVOICE_DATA_STATUS_REQ("/invoice/async/apply"),
    ASYNC_QUERY_INVOICE_DATA_STATUS_RSP("/invoice/async/result");

    private final String requestPath;

    AllEleInterfaceTypeEnum(String requestPath) {
        this.requestPath = requestPath;
    }

    public String getRequestPath() {
        return requestPath;
    }

    /** The path through the combined gateway: the request path under /combine. */
    public String getCombinePath() {
        return "/combine" + requestPath;
    }
}
