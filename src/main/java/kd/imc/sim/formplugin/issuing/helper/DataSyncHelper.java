package kd.imc.sim.formplugin.issuing.helper;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票数据同步：电子税局账号、发票用途状态和红字信息预查询
 */
public class DataSyncHelper {

    /**
     * 销方的电子税局账号（企业 eleaccount，多个以逗号分隔）设为下拉框选项
     *
     * @return 有账号时 true
     */
    public static boolean setAccount(AbstractFormPlugin plugin, String taxNo, String field) {
        DynamicObject ep = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "eleaccount", new QFilter("number", "=", taxNo).toArray());
        List<ComboItem> items = new ArrayList<>();
        for (String account : (ep == null ? "" : ep.getString("eleaccount")).split(",")) {
            if (StringUtils.isNotBlank(account)) {
                items.add(new ComboItem(new LocaleString(account.trim()), account.trim()));
            }
        }
        ComboEdit comboEdit = plugin.getView().getControl(field);
        comboEdit.setComboItems(items);
        return !items.isEmpty();
    }

    /**
     * 向 RPA 申请查询发票用途状态：符合条件的暂存行（sim_his_inv_data_imp_st）置为已申请（2）
     */
    public static void asyncQueryInvoicePurposeStatusReqToRpa(String account, String taxNo, QFilter filter) {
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
            JSONObject result = poolInvoice(row.getString("salertaxno"), row.getString("invoiceno"));
            row.set("executionstatus", result.getIntValue("success") == 1 ? "4" : "5");
            row.set("usestatus", result.getString("purposeStatus"));
            row.set("failreason", result.getString("failMsg"));
            kd.imc.bdm.common.helper.ImcSaveServiceHelper.save(row);
            waiting = waiting || "2".equals(row.getString("executionstatus"));
        }
        return waiting;
    }

    /** RPA 通道的红字信息预查询：发票在税务平台发票池中时成功（success 1） */
    public static JSONObject queryRedInfoPreRpa(String applicant, String sellerTaxNo, String buyerTaxNo, String account, String invoiceCode,
                                                String invoiceNo, String invoiceType, String invoiceDate, Object invoiceId) {
        if (StringUtils.isBlank(account)) {
            JSONObject result = new JSONObject();
            result.put("success", 0);
            result.put("failMsg", "电子税局账号为空");
            return result;
        }
        return poolInvoice("2".equals(applicant) ? buyerTaxNo : sellerTaxNo, invoiceNo);
    }

    /** 乐企通道的红字信息预查询：发票在税务平台发票池中时成功（success 1） */
    public static JSONObject queryRedInfoPreLeqi(String applicant, String sellerTaxNo, String buyerTaxNo, String invoiceCode,
                                                 String invoiceNo, String invoiceType, String invoiceDate, Object invoiceId) {
        return poolInvoice("2".equals(applicant) ? buyerTaxNo : sellerTaxNo, invoiceNo);
    }

    private static JSONObject poolInvoice(String taxNo, String invoiceNo) {
        JSONObject search = new JSONObject();
        search.put("invoiceNo", invoiceNo);
        JSONObject query = new JSONObject();
        query.put("request_path", kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum.PAGE_QUERY_FULL_INVOICE_BODY.getRequestPath());
        query.put("searchOpt", search);
        JSONObject answer = kd.imc.bdm.lqpt.service.TaxPlatform.call(taxNo, query);
        JSONObject result = new JSONObject();
        boolean found = answer.getJSONArray("data") != null && !answer.getJSONArray("data").isEmpty();
        result.put("success", found ? 1 : 0);
        result.put("failMsg", found ? "" : "未查询到发票" + invoiceNo);
        result.put("purposeStatus", found ? answer.getJSONArray("data").getJSONObject(0).getString("purposeStatus") : null);
        return result;
    }
}
