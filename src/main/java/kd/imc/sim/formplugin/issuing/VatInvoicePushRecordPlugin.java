/*
 * Shows the push history of one invoice. The plugin reads "invoiceid" and "recordtype" from the
 * custom parameters and loads the single "sim_vat_push_record" whose invoiceid matches. It then
 * copies either the email rows ("entryentity") or the phone rows ("entryentity1") into the page
 * model and hides the other panel.
 */
package kd.imc.sim.formplugin.issuing;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;

public class VatInvoicePushRecordPlugin extends AbstractFormPlugin {

    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Object invoiceId  =  params.get("invoiceid");
        Object recordType =  params.get("recordtype");
        // 标记查看的是否是邮箱推送记录
        boolean isEmailRecord = "buyeremail".equals(recordType.toString());
        // The helper supplies the entity's property list, so the full record is loaded.
        DynamicObject pushRecord = BusinessDataServiceHelper.loadSingle("sim_vat_push_record", PropertieUtil.getAllPropertiesSplitByComma("sim_vat_push_record", true), new QFilter("invoiceid", "=", invoiceId.toString()).toArray());
        if (pushRecord == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("暂无推送记录","VatInvoicePushRecordPlugin_0","imc-sim-formplugin"));
            // Only the panel for the other type is hidden, so the matching panel stays visible but
            // empty.
            this.getView().setVisible(false, isEmailRecord ? "phonerecord" : "emailrecord");
            return;
        }

        // 邮箱和手机推送记录分属两个单据体，这里仅填充对应的单据体内容
        if (isEmailRecord) {
            this.getView().setVisible(false, "phonerecord");
            DynamicObjectCollection emailShowEntry =  this.getView().getModel().getEntryEntity("entryentity");
            DynamicObjectCollection emailEntity = pushRecord.getDynamicObjectCollection("entryentity");
            // Inserting at index i keeps the source order. For example, three source rows land at
            // positions 0, 1 and 2.
            for (int i = 0; i < emailEntity.size(); i++) {
                emailShowEntry.add(i,emailEntity.get(i));
            }
        } else if ("buyerphone".equals(recordType.toString())){
            this.getView().setVisible(false, "emailrecord");
            DynamicObjectCollection phoneShowEntry =  this.getView().getModel().getEntryEntity("entryentity1");
            DynamicObjectCollection phoneEntity = pushRecord.getDynamicObjectCollection("entryentity1");
            for (int i = 0; i < phoneEntity.size(); i++) {
                phoneShowEntry.add(i,phoneEntity.get(i));
            }
        }

    }

}
