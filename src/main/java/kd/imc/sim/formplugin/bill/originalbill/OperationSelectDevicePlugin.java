/*
 * Device-selection dialog shown before issuing invoices from original bills. Its prepare and
 * issuepush buttons check the open-invoice permission, and for a paper invoice they also require
 * and validate a device and terminal. They then return the chosen values to the parent view and
 * close the dialog. For all-electronic or electronic-paper invoices the device fields are hidden,
 * and an issuepush may first open a tax login, whose closing is handled in closedCallBack.
 * beforeClick runs anti-replay risk control that can cancel a click. confirmCallBack, on Yes,
 * unlocks that record and runs click again.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.dto.allele.AllEleTaxPlatformResponseDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.formplugin.bill.originalbill.util.SelectDeviceUtil;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;

/**
 * 选择开票设备，电子发票不显示选择设备框。
 */
public class OperationSelectDevicePlugin extends AbstractFormPlugin {

    private static Log LOGGER = LogFactory.getLog(OperationSelectDevicePlugin.class);
    /**
     * Button keys that are also used as confirm callback ids. is2MQ is true only for ISSUEPUSH.
     */
    public static final String PREPARE = "prepare";
    public static final String ISSUEPUSH = "issuepush";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{PREPARE});
        this.addClickListeners(new String[]{ISSUEPUSH});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Setting up the view is left to SelectDeviceUtil.
        SelectDeviceUtil.initSelectDeviceView(this);
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control)evt.getSource();
        String key = c.getKey().toLowerCase();

        // 校验开票权限
        String orgIdStr = getPageCache().get("orgid");
        // Uses the org id cached for the page, or the current request's org when none is cached.
        long orgIdCache = StringUtils.isBlank(orgIdStr) ? RequestContext.get().getOrgId() : Long.parseLong(orgIdStr);
        // Runs before any other step, for both buttons and for clicks replayed from
        // confirmCallBack.
        PermissionHelper.checkPermission("sim", "sim_original_bill", orgIdCache,
                ImcPermItemEnum.IMC_SIM_OPEN_INVOICE);

        HashMap<String, Object> params = Maps.newHashMap();

        String invoiceType = getPageCache().get("invoicetype");
        String salerTaxNo = getPageCache().get("salertaxno");
        String isElePaper = getPageCache().get("iselepaper");
        LOGGER.info("selectDeviceClickKey:"+key);
        params.put("salertaxno", salerTaxNo);
        boolean is2MQ =(ISSUEPUSH.equals(key));
        // 如果是电票
        if (InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(isElePaper)) {
            // Electronic types need no device, so the device and terminal fields are hidden.
            this.getView().setVisible(false, "jqbh", "terminalno");
            params.put("account", this.getModel().getValue("account"));
            // Marks the operation so that autoAllLoginCallback returns the params to the parent
            // instead of setting a credit quota.
            this.getPageCache().put("operateKey", ISSUEPUSH);
            //登录
            if (is2MQ && AllEleServiceHelper.isNeedLogin(this, params)) {
                // Leaves the dialog open while the login runs. Only issuepush can stop here;
                // prepare goes straight on to return the params.
                return;
            }
        } else {
            Object deviceNo = this.getModel().getValue("jqbh");
            Object terminalNo = this.getModel().getValue("terminalno");
            // Paper invoices need a device, and the click fails with a localized message when none
            // is chosen.
            if (Objects.isNull(deviceNo)) {
                throw new KDBizException(ResManager.loadKDString("请选择开票设备", "OperationSelectDevicePlugin_0",
                        "imc-sim-formplugin", new Object[0]));
            } else {
                //检查终端明细
                SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgIdCache);
                // Checks the chosen terminal against the device and the seller tax number of the
                // org.
                EquipmentHelper.checkTerminalNo((String)deviceNo, saleInfo.getSaleTaxNo(), (String)terminalNo);
            }
        }
        setReturnParams(params, is2MQ, this.getModel());
        this.getView().returnDataToParent(params);
        this.getView().close();
    }

    /**
     * Shared by click and autoAllLoginCallback so both hand the parent the same keys. The device
     * number is sent under both jqbh and deviceNo.
     */
    public static void setReturnParams(HashMap<String, Object> params, boolean is2MQ,IDataModel dataModel) {
        params.put("jqbh", dataModel.getValue("jqbh"));
        params.put("deviceNo", dataModel.getValue("jqbh"));
        params.put("terminalNo", dataModel.getValue("terminalno"));
        params.put("account",dataModel.getValue("account"));
        params.put("isMergeBill",dataModel.getValue("ismergebill"));
        params.put("isMergeBillDetail",dataModel.getValue("ismergebilldetail"));
        params.put("is2MQ",is2MQ);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reloads the terminal choices for a newly chosen device. A blank device leaves them
        // unchanged.
        if ("jqbh".equals(e.getProperty().getName())){

            String equipmentNo = (String)e.getChangeSet()[0].getNewValue();
            if (StringUtils.isBlank(equipmentNo)) {
                return;
            }

            String orgIdCache = getPageCache().get("orgid");
            // Uses the same fallback as click: the cached org id, or the current org when none is
            // cached.
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(StringUtils.isNotEmpty(orgIdCache) ? Long.parseLong(orgIdCache) : RequestContext.get().getOrgId());
            String fieldKeyTermimalNo = "terminalno";
            EquipmentUtil.showTerminalNo(this, equipmentNo, saleInfo.getSaleTaxNo(), fieldKeyTermimalNo,false);
        }

    }

    /**
     * 立即登录 回调
     *
     * @param event 事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Only the tax login dialog is handled; other dialogs closing are ignored.
        if ("bdm_tax_login".equals(event.getActionId())) {
            autoAllLoginCallback(this, event);
        }

    }


    /**
     * 全电登录，回调之后，直接开票
     *
     * @param that  插件
     * @param event 事件
     */
    public void autoAllLoginCallback(AbstractFormPlugin that, ClosedCallBackEvent event) {

        AllEleTaxPlatformResponseDTO response =
                (AllEleTaxPlatformResponseDTO) event.getReturnData();
        // No return data from the login dialog means the login failed, so the flow stops with an
        // error.
        if (null == response){
            throw new KDBizException(ResManager.loadKDString("数电票账号登录失败", "OperationSelectDevicePlugin_1",
                    "imc-sim-formplugin", new Object[0]));
        }
        HashMap<String, Object> params = Maps.newHashMap();
        //开票预登录、开票 回调
        if (StringUtils.isNotBlank(that.getPageCache().get("operateKey"))) {
            //预开票
            setReturnParams(params,true,that.getView().getModel());
            // After login the params are returned with is2MQ forced to true, matching the
            // issuepush path that started the login.
            that.getView().returnDataToParent(params);
            that.getView().close();
        } else {
            // Without operateKey, the seller tax number and the confirmAmount held in the page
            // cache are used to set the credit quota.
            String saleTaxNo = that.getPageCache().get("salertaxno");
            BigDecimal amount = new BigDecimal(that.getPageCache().get("confirmAmount"));
            SelectDeviceUtil.setCreditQuota(that, saleTaxNo, amount, true);
        }
    }

    /**
     * 动作前校验，如果重复动作，将弹框确认
     *
     * @param evt 事件
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            String key = ((Button) source).getKey();
            // Risk control applies only to the two issue buttons, using the bill ids passed in as
            // pks.
            if(PREPARE.equals(key) || ISSUEPUSH.equals(key)){
                FormShowParameter parameter = this.getView().getFormShowParameter();
                JSONArray idArr = (JSONArray) parameter.getCustomParam("pks");
                boolean antiReplayControlFlag = BillRiskControlService.riskControl(idArr.toArray(), "sim_original_bill",
                        RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_ISSUE, this, key);
                // A true result from riskControl cancels the click, so click() does not run.
                evt.setCancel(antiReplayControlFlag);
            }
        }
    }

    /**
     * 弹框确认后动作，如果确认点击是，将删除防重发记录并执行动作
     *
     * @param event 事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        // Acts only on a Yes answer to a confirm raised for one of the two issue buttons.
        if ((PREPARE.equals(callBackId) || ISSUEPUSH.equals(callBackId)) && MessageBoxResult.Yes == event.getResult()) {
            //删除防重发记录
            BillRiskControlService.unlockRiskRecord(this);
            Button button = new Button();
            LOGGER.info("selectDeviceClickconfirmCallBack:"+callBackId);
            button.setKey(callBackId);
            ClickEvent clickEvent = new ClickEvent(button);
            // Calls click() directly with a built button, so beforeClick and its risk check do not
            // run again after the record is unlocked.
            click(clickEvent);
        }
    }

}
