/*
 * Dialog that re-syncs invoice status for invoices handed over in the "invoices" custom parameter,
 * alongside the caller's "taxNo". Choosing download channel "2" (RPA) shows the issueaccount field
 * and makes it required. Confirming syncs each invoice one at a time through DataSyncHelper, shows
 * total, success and failure counts, refreshes and clears the parent list, then closes.
 */
package kd.imc.sim.formplugin.issuing;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.imc.sim.formplugin.issuing.helper.DataSyncHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票状态同步插件
 */
public class InvoiceStatusSyncPlugin extends AbstractFormPlugin {

    /**
     * 父页面列表控件标识
     */
    public static final String BILLLISTID = "billlistap";

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String taxNo = (String) formShowParameter.getCustomParam("taxNo");
        // Passes the opener's tax number and the issueaccount field key to
        // DataSyncHelper.setAccount before the user picks a channel.
        DataSyncHelper.setAccount(this, taxNo, "issueaccount");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        if ("downloadchannel".equals(name)) {
            // Only the first change in the set is read, which covers a single-field edit.
            Object newValue = changeSet[0].getNewValue();
            // 下载方式: 2-RPA
            boolean isRpa = "2".equals(newValue);
            // The account field is visible only for channel "2"; switching away hides it but
            // leaves its value in the model.
            this.getView().setVisible(isRpa, "issueaccount");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // 确定按钮
        this.addClickListeners("confirm_sync");
        // 取消按钮
        this.addClickListeners("cancel");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // The key is lowercased, so it is matched against lowercase literals only.
        String key = c.getKey().toLowerCase();
        if ("confirm_sync".equals(key)) {
            String downloadChannel = (String) this.getModel().getValue("downloadchannel");
            if ("2".equals(downloadChannel)) {
                String account = (String) this.getModel().getValue("issueaccount");
                // An empty account for RPA stops here with the dialog still open and nothing
                // synced.
                if (StringUtils.isEmpty(account)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("电子税局账号不能为空", "InvoiceStatusSyncPlugin_0", "imc-sim-formplugin"));
                    return;
                }
                queryRedInfoPre(true);
            } else {
                queryRedInfoPre(false);
            }
            // The sync loop runs synchronously before this, so the dialog closes only after every
            // invoice has been processed.
            this.getView().close();
        } else if ("cancel".equals(key)) {
            this.getView().close();
        }
    }

    /**
     * 逐张同步所选发票并提示结果
     */
    private void queryRedInfoPre(boolean isRpa) {
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在同步，请稍候", "InvoiceStatusSyncPlugin_1", "imc-sim-formplugin")));
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String taxNo = (String) formShowParameter.getCustomParam("taxNo");
        JSONArray invoices = (JSONArray) formShowParameter.getCustomParam("invoices");
        int totalNum = invoices.size();
        int successNum = 0;
        for (int i = 0; i < totalNum; i++) {
            JSONObject resultJson = queryRedInfoPreRpa(invoices.getJSONObject(i), taxNo, isRpa);
            // fastjson's getIntValue yields 0 for a missing "success" key, so such a result counts
            // as a failure. For example, 5 invoices with 3 results reporting 1 give success 3 and
            // failure 2.
            int success = resultJson.getIntValue("success");
            successNum += success;
        }
        int failNum = totalNum - successNum;
        this.getView().showMessage(String.format(ResManager.loadKDString("同步结束，总数量%1$s条，成功%2$s条，失败%3$s条", "InvoiceStatusSyncPlugin_2", "imc-sim-formplugin"), totalNum, successNum, failNum));
        // Assumes the opening page has a list control with this key, which is refreshed to show
        // the new statuses.
        BillList billList = this.getView().getParentView().getControl(BILLLISTID);
        billList.refresh();
        // 清除选中行
        billList.clearSelection();
    }

    private JSONObject queryRedInfoPreRpa(JSONObject jsonObject, String taxNo, boolean isRpa) {
        String sellerTaxNo = jsonObject.getString("salertaxno");
        String buyerTaxNo = jsonObject.getString("buyertaxno");
        // The applicant is "1" when the page's tax number equals the seller's, ignoring case; any
        // other tax number, such as the buyer's, gives "2".
        String applicant = taxNo.equalsIgnoreCase(sellerTaxNo) ? "1" : "2";
        // The account is read from the model for every invoice but is only passed on in the RPA
        // branch.
        String account = (String) this.getModel().getValue("issueaccount");
        String invoiceCode = jsonObject.getString("invoicecode");
        String invoiceNo = jsonObject.getString("invoiceno");
        String invoiceType = jsonObject.getString("invoicetype");
        String invoiceDate = jsonObject.getString("issuetime");
        Object invoiceId = jsonObject.get("id");
        if (isRpa) {
            return DataSyncHelper.queryRedInfoPreRpa(applicant, sellerTaxNo, buyerTaxNo, account, invoiceCode, invoiceNo, invoiceType, invoiceDate, invoiceId);
        } else {
            // 乐企下载
            return DataSyncHelper.queryRedInfoPreLeqi(applicant, sellerTaxNo, buyerTaxNo, invoiceCode, invoiceNo, invoiceType, invoiceDate, invoiceId);
        }
    }
}
