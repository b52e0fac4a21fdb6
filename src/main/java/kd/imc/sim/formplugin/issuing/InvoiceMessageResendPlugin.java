/*
 * Resends an issued invoice to the buyer by SMS and/or email from a small dialog opened with the
 * invoice key in the custom parameter "pks". On creation it loads that invoice and fills the
 * invoice number, buyer name, email, phone and key fields. On the resend button it checks the
 * phone and email entered, the SMS quota, the user's permission, the resend count and the seller's
 * SMS service. It then pushes the messages and returns the push status to the parent form before
 * closing.
 */
package kd.imc.sim.formplugin.issuing;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.ImcLicenseServiceHelper;
import kd.imc.bdm.common.helper.InvoiceValidHelper;
import kd.imc.bdm.common.helper.MsgSendAuthHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.SendMsgEmailService;
import kd.imc.sim.common.constant.SimCommonConstant;

/**
 * 消息重发
 */
public class InvoiceMessageResendPlugin extends AbstractFormPlugin {

    private static final String BUTRESEND = "butresend";
    private static final String BUTCLOSE = "butclose";
    private static final String SIM_VATINVOICE = "sim_vatinvoice";
    private static final Log LOGGER = LogFactory.getLog(InvoiceMessageResendPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Attaches this plugin as click listener on the resend button so that beforeClick receives
        // its clicks.
        Button butresend = getView().getControl(InvoiceMessageResendPlugin.BUTRESEND);
        butresend.addClickListener(this);
    }

    /**
     * 界面初始化事件
     *
     * @see kd.bos.form.plugin.AbstractFormPlugin
     */
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        IDataModel model = getModel();
        IFormView view = getView();
        // The four success/failure labels start hidden.
        view.setVisible(false, "emaillabelsuccess");
        view.setVisible(false, "phonelabelsuccess");
        view.setVisible(false, "emaillabelfailure");
        view.setVisible(false, "phonelabelfailure");
        // Without custom parameters the form stays empty, since nothing identifies which invoice
        // to show.
        if (customParams.size() > 0) {
            String pk = customParams.get("pks").toString();
            DynamicObject dObject;
            try {
                dObject = BusinessDataServiceHelper.loadSingle(pk, SIM_VATINVOICE);
            } catch (Exception e1) {
                // A failed load is only logged and the fields are left blank, so the dialog still
                // opens.
                LOGGER.error("没有查询到主键为：" + pk + "的发票" + e1.getMessage(), e1);
                return;
            }
            model.setValue("invoiceno", dObject.get("invoiceno"));
            model.setValue("buyername", dObject.get("buyername"));
            model.setValue("buyeremail", dObject.get("buyeremail"));
            model.setValue("buyerphone", dObject.get("buyerphone"));
            // Keeps the invoice key in the model alongside the buyer contact fields the user may
            // edit.
            model.setValue("primarykey", pk);
        }
    }


    public void beforeClick(BeforeClickEvent evt) {
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(source.getKey(), BUTCLOSE)) {
            this.getView().close();
        } else if (StringUtils.equals(source.getKey(), BUTRESEND)) {
            String rephone = getModel().getValue("buyerphone").toString();
            String email = getModel().getValue("buyeremail").toString();
            // A zero SMS allowance blocks the resend only when a phone number is entered, so an
            // email-only resend still proceeds.
            int invoiceMsgAuth = ImcLicenseServiceHelper.getInvoiceMsgAuth();
            if (invoiceMsgAuth == 0 && StringUtils.isNotBlank(rephone)) {
                getView().showErrorNotification(ResManager.loadKDString("当前短信余量为0，无法推送短信，请购买短信许可服务后再进行短信推送", "InvoiceMessageResendPlugin_2", "imc-sim-formplugin", new Object[0]));
                return;
            }
            // At least one of phone or email is required. Both being empty strings ends the click
            // with a tip.
            if (rephone.equals("") && email.equals("")) {
                getView().showTipNotification(ResManager.loadKDString("请填写手机号和邮箱号至少一项", "InvoiceMessageResendPlugin_3", "imc-sim-formplugin", new Object[0]), SimCommonConstant.SHOW_TIME);
                return;
            }
            if (StringUtils.isNotBlank(email)) {
                // Several addresses are separated by ";". More than 10 parts, e.g. 11, raise a
                // business exception, and every part must pass the email pattern.
                String[] mails = email.split(";");
                if(mails.length > 10){
                    throw new KDBizException(ResManager.loadKDString("最多支持填入10个邮箱", "InvoiceMessageResendPlugin_4", "imc-sim-formplugin", new Object[0]));
                }
                for (String m : mails) {
                    if(!RegexUtil.isEmail(m)){
                        throw new KDBizException(ResManager.loadKDString("邮箱格式不正确", "InvoiceMessageResendPlugin_5", "imc-sim-formplugin", new Object[0]));
                    }
                }
            }
            try {
                // Validates the phone text, which may hold several numbers. A MsgException is
                // shown as a tip and the resend stops.
                InvoiceValidHelper.checkMultiMobile(rephone);
            } catch (MsgException e) {
                getView().showTipNotification(e.getErrorMsg(), SimCommonConstant.SHOW_TIME);
                return;
            }
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            if (customParams.size() > 0) {
                String pk = customParams.get("pks").toString();
                // The invoice is reloaded here, not taken from the form model, so the checks below
                // use its stored values.
                DynamicObject dObject = BusinessDataServiceHelper.loadSingle(pk, SIM_VATINVOICE);
                // Checks the resend permission against the invoice's own organisation before
                // anything is sent.
                PermissionHelper.checkPermission("sim", SIM_VATINVOICE, DynamicObjectUtil.getDynamicObjectLongValue(dObject.get("orgid")), ImcPermItemEnum.BTN_RE_SEND);

                // The SMS limit applies only when a phone is given. A stored msgresendnum of 4
                // still passes, while 5 or more blocks the resend.
                if (StringUtils.isNotBlank(rephone) && dObject.getInt("msgresendnum") > 4) {
                    getView().showTipNotification(String.format(
                            ResManager.loadKDString("发票号码[%s]短信重发次数超过限制", "InvoiceMessageResendPlugin_6", "imc-sim-formplugin", new Object[0]),
                            dObject.getString("invoiceno")), SimCommonConstant.SHOW_TIME);
                    return;
                }
                // Whether SMS is enabled is decided by the seller tax number. When it is not
                // enabled, only a resend that includes a phone number is refused.
                boolean msgSendFlag = MsgSendAuthHelper.authEpInfoByTaxNo(dObject.getString("salertaxno"));
                if (!msgSendFlag && StringUtils.isNotBlank(rephone)) {
                    getView().showErrorNotification(ResManager.loadKDString("当前还未开通发票云短信服务，无法推送发票短信。请先在开票参数设置/开票其他信息设置/短信推送权限控制中开启短信服务参数",  "InvoiceMessageResendPlugin_7", "imc-sim-formplugin", new Object[0]));
                    return;
                }
                // The returned JSON carries pushStatus, emailErrorMsg and phoneErrorMsg. Email
                // errors are checked first, so when both channels fail only the email message is
                // raised.
                JSONObject pushJson = SendMsgEmailService.sendMultiMsgJson(dObject, rephone, email);

                String pushStatus = pushJson.getString("pushStatus");
                String emailErrorMsg = pushJson.getString("emailErrorMsg");
                if(StringUtils.isNotBlank(emailErrorMsg)) {
                    throw new KDBizException(emailErrorMsg);
                }
                String phoneErrorMsg = pushJson.getString("phoneErrorMsg");
                if(StringUtils.isNotBlank(phoneErrorMsg)) {
                    throw new KDBizException(phoneErrorMsg);
                }
                // Only pushStatus is handed back to the parent form, and only after both error
                // fields are blank.
                getView().returnDataToParent(pushStatus);
                getView().close();
            }
        }
    }
}
