/*
 * Works with the all-electronic tax service. It fills a form's account field from
 * bdm_allele_account for a tax number. It queries one invoice's status through the rpa or leqi
 * channel, using shared request and query steps, and writes the translated status to the local
 * sim_vatinvoice. It also runs a two-step purpose-status check over rows of
 * sim_his_inv_data_imp_st: the request step marks matching rows applied (2), and the response step
 * marks each matching row success (4) or failure (5) from the invoice pool.
 */
package kd.imc.sim.formplugin.issuing.helper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.formplugin.issuing.control.InvoiceSyncControl;

/**
 * 发票数据同步：向税局查询发票状态并更新本地发票
 */
public class DataSyncHelper {

    /**
     * 带出税号的电子税局账号（bdm_allele_account 的第一个）；有账号时返回 true
     */
    public static boolean setAccount(AbstractFormPlugin plugin, String taxNo, String accountField) {
        // Only the single row queryOne returns is used; with no account the field is left
        // unchanged and false is returned.
        DynamicObject account = QueryServiceHelper.queryOne("bdm_allele_account", "account", new QFilter("taxno", "=", taxNo).toArray());
        if (account != null) {
            plugin.getModel().setValue(accountField, account.getString("account"));
        }
        return account != null;
    }

    /**
     * 经RPA（电子税局账号登录）查询发票状态
     */
    public static JSONObject queryRedInfoPreRpa(String applicant, String sellerTaxNo, String buyerTaxNo, String account, String invoiceCode,
                                                String invoiceNo, String invoiceType, String invoiceDate, Object invoiceId) {
        JSONObject request = request(applicant, sellerTaxNo, buyerTaxNo, invoiceCode, invoiceNo, invoiceType, invoiceDate);
        // Both channels send the same body; only the channel key differs, and rpa also names the
        // account to log in with.
        request.put("channel", "rpa");
        request.put("account", account);
        return query(request, invoiceId);
    }

    /**
     * 经乐企查询发票状态
     */
    public static JSONObject queryRedInfoPreLeqi(String applicant, String sellerTaxNo, String buyerTaxNo, String invoiceCode,
                                                 String invoiceNo, String invoiceType, String invoiceDate, Object invoiceId) {
        JSONObject request = request(applicant, sellerTaxNo, buyerTaxNo, invoiceCode, invoiceNo, invoiceType, invoiceDate);
        request.put("channel", "leqi");
        return query(request, invoiceId);
    }

    private static JSONObject request(String applicant, String sellerTaxNo, String buyerTaxNo, String invoiceCode, String invoiceNo,
                                      String invoiceType, String invoiceDate) {
        JSONObject request = new JSONObject();
        request.put("request_path", AllEleInterfaceTypeEnum.INVOICE_STATUS_QUERY.getRequestPath());
        request.put("applicant", applicant);
        request.put("salerTaxNo", sellerTaxNo);
        request.put("buyerTaxNo", buyerTaxNo);
        request.put("invoiceCode", invoiceCode);
        request.put("invoiceNo", invoiceNo);
        request.put("invoiceType", invoiceType);
        request.put("invoiceDate", invoiceDate);
        return request;
    }

    /**
     * 查询成功时把税局的发票状态写入本地发票（invoiceId）：{success: 1}；失败时 {success: 0, failMsg}
     */
    private static JSONObject query(JSONObject request, Object invoiceId) {
        // Applicant "1" posts under the seller tax number and any other value under the buyer's:
        // applicant "1" with seller A and buyer B posts under A.
        String taxNo = "1".equals(request.getString("applicant")) ? request.getString("salerTaxNo") : request.getString("buyerTaxNo");
        AllEleResponseDTO<JSONObject> response = AllEleServiceHelper.doPost(taxNo, request, JSONObject.class);
        JSONObject result = new JSONObject();
        // A failed call leaves the local invoice untouched and returns the service description as
        // failMsg.
        if (!response.getSuccess()) {
            result.put("success", 0);
            result.put("failMsg", response.getDescription());
            return result;
        }
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(invoiceId, "sim_vatinvoice");
        // A missing local invoice still returns success 1 with nothing updated; the status passes
        // through transInvoiceStatus, so 03 is stored as 6.
        if (invoice != null) {
            invoice.set("invoicestatus", InvoiceSyncControl.transInvoiceStatus(response.getData().getString("invoiceStatus")));
            ImcSaveServiceHelper.update(new DynamicObject[]{invoice});
        }
        result.put("success", 1);
        return result;
    }

    /**
     * 向 RPA 申请查询发票用途状态：符合条件的暂存行（sim_his_inv_data_imp_st）置为已申请（2）
     */
    public static void asyncQueryInvoicePurposeStatusReqToRpa(String account, String taxNo, QFilter filter) {
        // Each row is saved on its own, so a failure partway leaves the earlier rows already
        // marked applied with the account.
        for (DynamicObject row : kd.bos.servicehelper.BusinessDataServiceHelper.load("sim_his_inv_data_imp_st", "*", filter.toArray())) {
            row.set("executionstatus", "2");
            row.set("issueaccount", account);
            kd.imc.bdm.common.helper.ImcSaveServiceHelper.save(row);
        }
    }

    /**
     * 取 RPA 的用途状态结果：已申请的暂存行按税务平台发票池的发票置为成功（4，记下用途状态）或失败（5）
     *
     * @return 仍有未出结果的行时 true
     */
    public static boolean asyncQueryInvoicePurposeStatusRespFromRpa(String account, String taxNo, QFilter filter) {
        boolean waiting = false;
        for (DynamicObject row : kd.bos.servicehelper.BusinessDataServiceHelper.load("sim_his_inv_data_imp_st", "*", filter.toArray())) {
            // One pool query per row, by invoice number only. A hit stores 4 and the purpose
            // status; a miss stores 5, the not-found message and a null purpose status.
            JSONObject result = poolInvoice(taxNo, row.getString("invoiceno"));
            row.set("executionstatus", result.getIntValue("success") == 1 ? "4" : "5");
            row.set("usestatus", result.getString("purposeStatus"));
            row.set("failreason", result.getString("failMsg"));
            kd.imc.bdm.common.helper.ImcSaveServiceHelper.save(row);
            waiting = waiting || "2".equals(row.getString("executionstatus"));
        }
        return waiting;
    }

    /**
     * Sends a full-invoice page query whose only search option is the invoice number, and reads
     * purposeStatus from the first result. A null or empty list counts as not found, so invoice
     * 123 gives failMsg 未查询到发票123.
     */
    private static JSONObject poolInvoice(String taxNo, String invoiceNo) {
        JSONObject search = new JSONObject();
        search.put("invoiceNo", invoiceNo);
        JSONObject query = new JSONObject();
        query.put("request_path", kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum.PAGE_QUERY_FULL_INVOICE_BODY.getRequestPath());
        query.put("searchOpt", search);
        java.util.List<JSONObject> pool = AllEleServiceHelper.doPostList(taxNo, query, JSONObject.class).getData();
        JSONObject result = new JSONObject();
        boolean found = pool != null && !pool.isEmpty();
        result.put("success", found ? 1 : 0);
        result.put("failMsg", found ? "" : "未查询到发票" + invoiceNo);
        result.put("purposeStatus", found ? pool.get(0).getString("purposeStatus") : null);
        return result;
    }
}
