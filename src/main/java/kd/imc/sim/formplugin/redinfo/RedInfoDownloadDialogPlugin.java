/*
 * Dialog that downloads red-letter information sheets into sim_red_info for a chosen org and
 * application date range. On creation it fills default dates, org, device and terminal, and
 * changes to org or the query-mode radio switch between the device fields and the RPA account
 * panel. Before the confirm button runs, beforeClick handles the login check for mode "7". click
 * then validates the input and routes by mode and device type to one of four download paths: RPA,
 * host mode or blockchain, LyServer, or the component. Each successful path turns its results into
 * save/update batches, which handlerPairList persists before it returns a summary to the parent
 * and closes.
 */
package kd.imc.sim.formplugin.redinfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.dto.allele.redinfo.AllEleRedInfoDownLoadRequestDTO;
import kd.imc.sim.common.dto.allele.redinfo.AllEleRedInfoDownLoadResponseDTO;
import kd.imc.sim.common.dto.redinfo.RedInfoDownloadRequestDTO;
import kd.imc.sim.common.helper.HostModeInvoiceHelper;
import kd.imc.sim.common.helper.LyServerInvoiceHelper;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.model.redinfo.Resp93007;
import kd.imc.sim.formplugin.bill.originalbill.util.SelectDeviceUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 红字信息表下载弹窗插件
 */

public class RedInfoDownloadDialogPlugin extends AbstractFormPlugin {

    /**
     * The start date defaults to the first day of the current month and the end date to now, so
     * the default range passes the date checks in click. The org is set before the device lookup
     * because setEquipmentAndTerminaNo reads it back from the model.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //获取当天日期
        Date today = new Date();
        //开始和截止时间的初始化
        this.getModel().setValue("applytime_start", DateUtils.getFirstDateOfMonth(today));
        this.getModel().setValue("applytime_end", today);
        this.getModel().setValue("org", RequestContext.get().getOrgId());
        this.setEquipmentAndTerminaNo();
        // Applies the field visibility for whatever value the query-mode radio holds at creation.
        setRpaAccount("7".equals(this.getModel().getValue("download_group_radios")));
    }

    @Override
    public void registerListener(EventObject e) {
        // Registers btnok so that its beforeClick and click events reach this plugin.
        addClickListeners("btnok");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        switch (e.getProperty().getName()) {
            case "jqbh":
                // A new device number refreshes the terminal-number lookup against the current
                // org's seller tax number. Clearing the device leaves the terminal field
                // untouched.
                String equipmentNo = (String) e.getChangeSet()[0].getNewValue();
                if (StringUtils.isBlank(equipmentNo)) {
                    return;
                }
                SaleInfo saleInfoByOrg = TaxUtils.getSaleInfoByOrg(DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org")));
                EquipmentUtil.showTerminalNo(this, equipmentNo, saleInfoByOrg.getSaleTaxNo(), "terminalno", false);
                break;
            case "org":
                this.setEquipmentAndTerminaNo();
            // Reached directly and also by falling through from the org case, so a new org also
            // reloads the RPA account for its tax number.
            case "download_group_radios":
                setRpaAccount("7".equals(this.getModel().getValue("download_group_radios")));
                break;
            default:
                break;
        }

    }

    @Override
    public void click(EventObject evt) {
        // The download permission for the selected org is checked first, and all date rules are
        // applied before the RPA branch. RPA mode therefore skips only the device, terminal and
        // info-code checks.
        PermissionHelper.checkPermission("sim", "sim_red_info", DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org")), ImcPermItemEnum.ITEM_DOWNLOAD);
        //申请日期起 开始时间
        Date applyTimeStart = (Date) this.getModel().getValue("applytime_start");
        //申请日期止 结束时间
        Date applyTimeEnd = (Date) this.getModel().getValue("applytime_end");
        //判空
        if (applyTimeStart == null || applyTimeEnd == null) {
            throw new KDBizException(ResManager.loadKDString("申请日期不能为空", "RedInfoDownloadDialogPlugin_0", "imc-sim-formplugin"));
        }
        //申请日期起不能超过当前日期
        if (applyTimeStart.compareTo(new Date()) > 0) {
            throw new KDBizException(ResManager.loadKDString("申请日期起不能超过当前日期", "RedInfoDownloadDialogPlugin_1", "imc-sim-formplugin"));
        }
        //申请日期止不能超过当月最后一天
        if (applyTimeEnd.compareTo(DateUtils.getLastDateOfMonth(new Date())) > 0) {
            throw new KDBizException(ResManager.loadKDString("申请日期止不能超过当月最后一天", "RedInfoDownloadDialogPlugin_2", "imc-sim-formplugin"));
        }
        //开始时间和结束时间大于31天提示
        if (DateUtils.timeDifferenceDay(applyTimeStart, applyTimeEnd) > 30) {
            throw new KDBizException(ResManager.loadKDString("查询起止日期不能大于31天", "RedInfoDownloadDialogPlugin_3", "imc-sim-formplugin"));
        }
        //查询方式 "7" 为RPA方式查询
        if ("7".equals(this.getModel().getValue("download_group_radios"))) {
            this.downloadRedInfoFromRPA();
            return;
        }
        //设备编号
        String jqbh = (String) this.getModel().getValue("jqbh");
        if (StringUtils.isBlank(jqbh)) {
            throw new KDBizException(ResManager.loadKDString("设备编号不能为空", "RedInfoDownloadDialogPlugin_4", "imc-sim-formplugin"));
        }
        //终端号
        String terminalNo = (String) this.getModel().getValue("terminalno");
        //销方税号
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org")));
        // Validates the terminal number against the device and seller tax number before any
        // download request is built.
        EquipmentHelper.checkTerminalNo(jqbh, saleInfo.getSaleTaxNo(), terminalNo);
        //购方税号
        String buyertaxno = (String) this.getModel().getValue("buyertaxno");
        //信息表编号
        String infoCode = (String) this.getModel().getValue("infocode");
        // The info code is optional, but when given it must be numeric and exactly 16 characters
        // long. A 15-digit code is rejected.
        if (StringUtils.isNotBlank(infoCode) && (!RegexUtil.isNumber(infoCode) || infoCode.length() != 16)) {
            throw new KDBizException(ResManager.loadKDString("信息表格式不正确", "RedInfoDownloadDialogPlugin_6", "imc-sim-formplugin"));
        }
        // 销方税号
        String taxNo = saleInfo.getSaleTaxNo();
        //根据设备编号获取设备类型
        String equipmentType = EquipmentHelper.getEquipmentTypeByNo(jqbh);
        // Blockchain and host-mode devices and LyServer devices share the JSON request. Type "8"
        // is refused as unsupported, and every other type uses the component DTO with the already
        // validated values.
        if (EquipmentHelper.isBlockChainOrHostModeDevice(equipmentType)) {
            //区块链或托管模式设备
            this.downloadRedInfoFromHostMode(this.createRequestJson(taxNo));
        } else {
            if ("8".equals(equipmentType)) {
                throw new KDBizException(ResManager.loadKDString("暂不支持", "RedInfoDownloadDialogPlugin_7", "imc-sim-formplugin"));
            }
            if (EquipmentType.isLyServer(equipmentType)) {
                this.downloadRedInfoFromLyServer(this.createRequestJson(taxNo));
            } else {
                this.downloadRedInfoFromComponent(jqbh, terminalNo, taxNo, applyTimeStart, applyTimeEnd, buyertaxno, infoCode);
            }
        }
    }

    /**
     * Builds the JSON body for the host-mode and LyServer paths. Dates are sent as yyyyMMdd, and
     * thirdserialno and orderno each get a separate batch number from their own call.
     */
    private JSONObject createRequestJson(String taxNo) {
        JSONObject invoiceJson = new JSONObject();
        invoiceJson.put("salertaxno", taxNo);
        //设备编号
        invoiceJson.put("jqbh", this.getModel().getValue("jqbh"));
        invoiceJson.put("thirdserialno", UUID.getBatchNumber());
        invoiceJson.put("orderno", UUID.getBatchNumber());
        invoiceJson.put("applytime_start", DateUtils.format((Date) this.getModel().getValue("applytime_start"), "yyyyMMdd"));
        invoiceJson.put("applytime_end", DateUtils.format((Date) this.getModel().getValue("applytime_end"), "yyyyMMdd"));
        invoiceJson.put("applicantfw", this.getModel().getValue("applicantfw"));
        invoiceJson.put("buyertaxno", this.getModel().getValue("buyertaxno"));
        invoiceJson.put("infocode", this.getModel().getValue("infocode"));
        invoiceJson.put("invoicetype", this.getModel().getValue("invoicetype"));
        return invoiceJson;
    }

    private void downloadRedInfoFromLyServer(JSONObject invoiceJson) {
        // This path accepts only invoice type "004". Both this check and a non-success response
        // throw, so the dialog stays open with the error.
        if (!"004".equals(this.getModel().getValue("invoicetype"))) {
            throw new KDBizException(ResManager.loadKDString("下载失败，只能选择纸质专用发票下载红字信息表", "RedInfoDownloadDialogPlugin_8", "imc-sim-formplugin"));
        }
        MsgResponse msgResponse = LyServerInvoiceHelper.redInfoDownload(invoiceJson);
        if (!ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
            throw new KDBizException(String.format(ResManager.loadKDString("下载失败，%s", "RedInfoDownloadDialogPlugin_12", "imc-sim-formplugin"), msgResponse.getErrorMsg()));
        }
        JSONArray responseJsonArray = JSON.parseArray(msgResponse.getRespData());
        List<DynamicObject> redInfoList = DynamicObjectUtil.array2DynamicListContainItems(responseJsonArray, "sim_red_info");
        // Wraps the parsed list in a Resp93007, counted by list size, so that the same converter
        // used by the component path can split it into save/update batches.
        Resp93007 resp93007 = RedInfoHelper.dynamicObjectBuildResp93007(redInfoList.size(), redInfoList);

        // 转换为DynamicObject,并保存到数据库中
        List<Pair<String, List<DynamicObject>>> pairList = RedInfoHelper.convertResp93007ToDynamicObject(resp93007.getHzxxb(), DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org")), invoiceJson.getString("jqbh"));
        this.handlerPairList(pairList, resp93007.getHzxxb().size());
    }

    /**
     * Any failure while looking up the seller info or initializing the device is shown as a
     * notification instead of being thrown, so the dialog still opens or the org change still
     * completes.
     */
    public void setEquipmentAndTerminaNo() {
        // 默认查询一个默认的设备编号
        try {
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org"));
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
            // 初始化设备编号以及终端号
            EquipmentUtil.initEquipmentAndTerminal(this, orgId, saleInfo.getSaleTaxNo(), "jqbh", "terminalno", true);
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    private void downloadRedInfoFromComponent(String jqbh, String terminalNo, String taxNo,
                                              Date applyTimeStart, Date applyTimeEnd, String buyertaxno, String infoCode) {
        // The device number fills both kjf_jh and kjf_sbbh, and the seller tax number fills both
        // kjf_nsrsbh and xhf_nsrsbh. Dates use yyyy-MM-dd here, unlike the yyyyMMdd of the JSON
        // path.
        RedInfoDownloadRequestDTO request = new RedInfoDownloadRequestDTO();
        request.setKjf_jh(jqbh);
        // 终端号
        request.setHxbzdh(terminalNo);
        // 销方税号
        request.setKjf_nsrsbh(taxNo);
        // 设备编号
        request.setKjf_sbbh(jqbh);
        // 开始日期
        request.setQstkrq(DateUtils.format(applyTimeStart, "yyyy-MM-dd"));
        // 截止日期
        request.setJstkrq(DateUtils.format(applyTimeEnd, "yyyy-MM-dd"));
        // 销方税号
        request.setXhf_nsrsbh(taxNo);
        // 购方税号
        request.setGhf_nsrsbh(buyertaxno);
        // 信息表编号
        request.setXxbbh(infoCode);
        request.setXzfw((String) this.getModel().getValue("applicantfw"));
        request.setYqzt("N");
        // 发票种类
        request.setFpzl((String) this.getModel().getValue("invoicetype"));
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org"));
        // The component helper returns a Resp93007 directly. Its hzxxb list is converted with the
        // device number taken back from kjf_sbbh.
        Resp93007 resp93007 = RedInfoHelper.downloadRedInfo(request, orgId);
        // 转换为DynamicObject,并保存到数据库中
        List<Pair<String, List<DynamicObject>>> pairList = RedInfoHelper.convertResp93007ToDynamicObject(resp93007.getHzxxb(), DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org")), request.getKjf_sbbh());
        this.handlerPairList(pairList, resp93007.getHzxxb().size());
    }

    private void downloadRedInfoFromHostMode(JSONObject invoiceJson) {
        MsgResponse msgResponse = HostModeInvoiceHelper.redInfoDownload(invoiceJson);
        // Unlike the LyServer path, a failed response here only shows an error notification and
        // keeps the dialog open instead of throwing.
        if (ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
            Resp93007 resp93007 = JSONObject.parseObject(msgResponse.getRespData(), Resp93007.class);
            // An empty result only shows a tip and keeps the dialog open.
            if (resp93007.getZjls() == null || resp93007.getZjls() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("未查询到红字信息表数据", "RedInfoDownloadDialogPlugin_10", "imc-sim-formplugin"));
                return;
            }
            // 转换为DynamicObject,并保存到数据库中
            List<Pair<String, List<DynamicObject>>> pairList = RedInfoHelper.convertResp93007ToDynamicObject(resp93007.getHzxxb(),
                    DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org")), invoiceJson.getString("jqbh"));
            // The total is the size of hzxxb.
            this.handlerPairList(pairList, resp93007.getHzxxb().size());
        } else {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("下载失败，%s", "RedInfoDownloadDialogPlugin_12", "imc-sim-formplugin"), msgResponse.getErrorMsg()));
        }
    }

    /**
     * The left tag of each pair picks how that batch is stored. "save" runs the sim_red_info save
     * operation and counts only the primary keys it reports as successful; any other tag is
     * written through ImcSaveServiceHelper and counted in full. For example, a total of 5, a save
     * batch of 3 with one failure and an update batch of 2 report 5 downloaded, 2 added and 2
     * updated.
     */
    private void handlerPairList(List<Pair<String, List<DynamicObject>>> pairList, int totalSize) {
        int saveSize = 0;
        int updateSize = 0;
        for (Pair<String, List<DynamicObject>> pair : pairList) {
            DynamicObject[] dynamicObjects = pair.getRight().toArray(new DynamicObject[0]);
            if ("save".equals(pair.getLeft())) {
                OperationResult result = OperationServiceHelper.executeOperate("save", "sim_red_info", dynamicObjects, OperateOption.create());
                saveSize += result.getSuccessPkIds().size();
            } else {
                ImcSaveServiceHelper.save(dynamicObjects);
                updateSize += dynamicObjects.length;
            }
        }
        String message = String.format(ResManager.loadKDString("下载成功，共下载%1$s条，新增%2$s条，更新%3$s条", "RedInfoDownloadDialogPlugin_13", "imc-sim-formplugin"), totalSize, saveSize, updateSize);

        // The summary is handed to the parent before the dialog closes, and closing happens only
        // after every batch has been stored.
        this.getView().returnDataToParent(message);
        this.getView().close();
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Only RPA mode needs the pre-click check. In the other modes the click proceeds and click
        // itself checks permission.
        if (!"7".equals(this.getModel().getValue("download_group_radios"))) {
            return;
        }
        Map<String, Object> params = new HashMap(4);
        try {
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org"));
            // A missing permission or seller info cancels the click and shows the error, so click
            // never runs for this attempt.
            PermissionHelper.checkPermission("sim", "sim_red_info", DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org")), ImcPermItemEnum.ITEM_DOWNLOAD);
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
            params.put("salertaxno", saleInfo.getSaleTaxNo());
            params.put("account", this.getModel().getValue("account"));
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
            evt.setCancel(true);
            return;
        }
        //判断是否需要到第三方登录
        if (AllEleServiceHelper.isNeedLogin(this, params)) {
            evt.setCancel(true);
        }
    }

    /**
     * true hides the download, device, terminal, info-code and buyer-tax fields and shows the
     * account panel; false does the reverse and returns before any account lookup.
     */
    private void setRpaAccount(Boolean isAccount) {
        this.getView().setVisible(!isAccount, "download");
        this.getView().setVisible(isAccount, "accountflex");
        this.getView().setVisible(!isAccount, "flexpanelap2");
        this.getView().setVisible(!isAccount, "jqbh");
        this.getView().setVisible(!isAccount, "terminalno");
        this.getView().setVisible(!isAccount, "infocode");
        this.getView().setVisible(!isAccount, "buyertaxno");
        if (!isAccount) {
            return;
        }
        // Any exception while loading the RPA account for the seller tax number is ignored, so
        // switching modes is not interrupted.
        try {
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org")));
            SelectDeviceUtil.setAccount(this, saleInfo.getSaleTaxNo(), "");
        } catch (Exception e) {
            // 设置账号失败时忽略
        }
    }

    private void downloadRedInfoFromRPA() {
        AllEleRedInfoDownLoadRequestDTO request = new AllEleRedInfoDownLoadRequestDTO();

        request.setAccount((String) this.getModel().getValue("account"));
        // The RPA request takes only the account and the two dates, which are formatted with
        // DateUtils' default pattern rather than the patterns used by the other paths.
        request.setApplyStartDate(DateUtils.format((Date) this.getModel().getValue("applytime_start")));
        request.setApplyEndDate(DateUtils.format((Date) this.getModel().getValue("applytime_end")));

        long ordId = DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org"));
        SaleInfo taxInfo = TaxUtils.getSaleInfoByOrg(ordId);
        MsgResponse msgResponse = RedInfoHelper.downloadFromRPA(request, taxInfo);

        if (ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
            // The converter below receives the seller info directly. The total reported to the
            // user is the number of RPA records, not the number of stored rows.
            List<AllEleRedInfoDownLoadResponseDTO> redInfoList = JSONObject.parseArray(msgResponse.getRespData(), AllEleRedInfoDownLoadResponseDTO.class);
            // An empty RPA result only shows a tip and keeps the dialog open.
            if (CollectionUtils.isEmpty(redInfoList)) {
                this.getView().showTipNotification(ResManager.loadKDString("未查询到红字信息表数据", "RedInfoDownloadDialogPlugin_10", "imc-sim-formplugin"));
                return;
            }
            List<Pair<String, List<DynamicObject>>> pairList = RedInfoHelper.convertRpaRedInfoToDynamicObject(redInfoList, DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org")), taxInfo);
            this.handlerPairList(pairList, redInfoList.size());
        } else {
            // A failed RPA response shows the error and leaves the dialog open so that the user
            // can retry.
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("下载失败，%s", "RedInfoDownloadDialogPlugin_12", "imc-sim-formplugin"), msgResponse.getErrorMsg()));
        }
    }
}
