/*
 * Issues a single invoice from the invoice-entry form. It holds a distributed lock for the seller
 * tax number and device, then gets the invoice record from one of three sources: a pending batch
 * record, the earlier reissue of a voided invoice, or the form contents. It then previews, saves
 * or issues that record. Page-cache flags set by the form's button handlers decide which action
 * runs, and several flags are removed once used so the next click starts fresh. The issuing result
 * decides what the user sees next: result dialogs, a print confirmation, the pending-invoice list,
 * or a form reset with a new order number. The print-confirmation callback and the invoice-roll
 * pre-check are separate entry points that form plugins call on their own.
 */
package kd.imc.sim.formplugin.issuing.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.dto.ComponentResponse;
import kd.imc.bdm.common.dto.PaperInvoiceRollInfoDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.FileUploadUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MetadataUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.file.fpy.model.pdf.fedi.FullDigitalEInvoice;
import kd.imc.bdm.file.fpy.service.OutputFileService;
import kd.imc.sim.common.dto.PrintInvoiceDTO;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.PaperPrintHelper;
import kd.imc.sim.common.helper.allele.AllEleInvoiceFileHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.BeanUtil;
import kd.imc.sim.formplugin.issuing.CreateInvoicePlugin;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceBaseControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceCustomViewControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceWaitControl;
import kd.imc.sim.formplugin.vehicle.VehicleInvoiceFormPlugin;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 开票辅助类
 */
public class IssueInvoiceHelper {

    private static final Log LOGGER = LogFactory.getLog(IssueInvoiceHelper.class);

    /**
     * 单张开票
     *
     * @param plugin
     * @param view
     * @param itemJsonArray
     */
    public void singleIssueInvoice(AbstractFormPlugin plugin, IFormView view, String itemJsonArray) {
        // The lock key is built from the seller tax number and device number on the form, so two
        // issuing requests for the same pair cannot run at once.
        String key = IssueInvoiceMqHelper.getIssueInvoiceLockKey((String) view.getModel().getValue("salertaxno"), (String) view.getModel().getValue("jqbh"));
        String invoiceType = (String) plugin.getView().getModel().getValue("invoicetype");
        boolean isElePaperInvoice = AllEleAuthHelper.isElePaper(plugin.getView().getModel().getValue("iselepaper"));
        // Try-with-resources releases the lock on every exit, including the early return and the
        // exceptions caught at the end of this method.
        try (DLock lock = DLock.create(key)) {
            // Waits only briefly (timeout 200) for the lock; a busy key leads to a message rather
            // than a queued request.
            boolean isGetLock = lock.tryLock(200L);
            if (!isGetLock) {
                String tip = ResManager.loadKDString("该设备正在开票中，请稍后再试", "IssueInvoiceHelper_0", "imc-sim-formplugin");
                if (isElePaperInvoice || InvoiceUtils.isAllEInvoice(invoiceType)) {
                    tip = ResManager.loadKDString("该税号有其他开票请求在处理中，请稍后再试", "IssueInvoiceHelper_1", "imc-sim-formplugin");
                }
                // The MsgException is caught by the handler at the bottom of this method, so the
                // user sees an error notification and nothing propagates to the caller.
                throw new MsgException(tip);
            }
            if (!InvoiceUtils.isAllEInvoice(invoiceType)) {
                // Only for invoice types that are not all-electronic: records the current user
                // against the order number for 86400 seconds, i.e. one day.
                CacheHelper.put("choose_terminalno" + plugin.getView().getModel().getValue("orderno"), RequestContext.get().getUserId(), 86400);
            }
            DynamicObject invoiceDynamicObject = null;
            DynamicObject invalidInvoiceDynamicObject = null;
            // A non-empty batch id means the form was opened to edit an existing pending invoice;
            // that check takes priority over the reissue case below.
            String batchFid = plugin.getPageCache().get("invoiceBatchFid");
            // A non-null key means the form was opened to reissue a voided invoice.
            Long invalidPrimaryKey = (Long) view.getFormShowParameter().getCustomParam("invalidPrimaryKey");
            // 是否需要构造新发票
            boolean needBuildNewInvoice = false;
            if (StringUtils.isNotEmpty(batchFid)) {
                DynamicObject waitInvoiceDynamicObject =
                        BusinessDataServiceHelper.loadSingle(Long.valueOf(batchFid), "sim_vatinvoice");
                // The stored pending record is merged with the form data; the batch path passes 1
                // here, while the reissue path below passes 0.
                invoiceDynamicObject = CreateInvoiceWaitControl.batchEditBuildInvoiceDynamicObject(plugin, view, waitInvoiceDynamicObject, 1);
                // 使用页面缓存中的批量开票流水号
                invoiceDynamicObject.set("orderno", plugin.getPageCache().get("batchOrderNo"));
                // The batch order number and the device number currently on the form replace the
                // values carried over from the stored record.
                invoiceDynamicObject.set("jqbh",view.getModel().getValue("jqbh"));
            } else if (invalidPrimaryKey != null) {
                invalidInvoiceDynamicObject =
                        BusinessDataServiceHelper.loadSingle(invalidPrimaryKey, "sim_vatinvoice");
                // If the voided invoice already records a reissue order number, the invoice with
                // that order number is reused, so a repeated reissue does not create a second
                // record.
                if (StringUtils.isNotEmpty(invalidInvoiceDynamicObject.getString("reorderno"))) {
                    // 查询重开流水号对应的发票
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                            "id", new QFilter("orderno", "=", invalidInvoiceDynamicObject.getString("reorderno")).toArray());
                    // The lookup returns null when no invoice has that order number; the code then
                    // falls back to building a fresh invoice.
                    if (dynamicObject != null) {
                        DynamicObject waitInvoiceDynamicObject =
                                BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(), "sim_vatinvoice");
                        invoiceDynamicObject = CreateInvoiceWaitControl.batchEditBuildInvoiceDynamicObject(plugin, view, waitInvoiceDynamicObject, 0);
                    } else {
                        // 不存在原流水单据，重新构造一张发票
                        needBuildNewInvoice = true;
                    }
                } else {
                    // 重新开票的作废发票流水号为空，重新构造一张发票
                    needBuildNewInvoice = true;
                }

            } else {
                needBuildNewInvoice = true;
            }
            if (needBuildNewInvoice) {
                // Also reached when the voided invoice has no reissue order number, or when the
                // form is a plain new invoice.
                invoiceDynamicObject = buildNewInvoice(plugin, view, itemJsonArray);
            }
            // Mark processing runs only on invoices that are not red-info invoices. It receives an
            // empty map and a one-element list.
            if (null != invoiceDynamicObject && !InvoiceUtils.isRedInfoInvoice(invoiceDynamicObject.getString("issuetype"), invoiceDynamicObject.getString("invoicetype"))) {
                ArrayList<DynamicObject> list = new ArrayList<>();
                list.add(invoiceDynamicObject);
                InvoiceUtils.dealInvoicesListMark(new HashMap<>(), list);
            }
            // A null record here means a builder returned nothing. The user is told creation
            // failed and no issuing call is made.
            if (invoiceDynamicObject == null) {
                view.showErrorNotification(ResManager.loadKDString("创建待开发票失败", "IssueInvoiceHelper_2", "imc-sim-formplugin"));
                return;
            }
            // Order matters: the form's issue source is applied first, then a new equipment type
            // from the page cache overwrites it when present.
            String issueSource = (String) view.getModel().getValue("issuesource");
            if (issueSource != null) {
                invoiceDynamicObject.set("issuesource", issueSource);
            }
            // 新的开票设备类型
            if (!StringUtils.isEmpty(plugin.getPageCache().get("pageCacheNewEquipmentType"))) {
                invoiceDynamicObject.set("issuesource", plugin.getPageCache().get("pageCacheNewEquipmentType"));
            }

            // Only the first matching branch runs, in this priority: preview, save prompt,
            // confirmed save, reissue, normal issue.
            if (StringUtils.isNotBlank(plugin.getPageCache().get("btnpreview"))) {
                // 全电预览
                invoicePreview(plugin, invoiceDynamicObject);
            } else if (StringUtils.isNotBlank(plugin.getPageCache().get("btnsave"))) {
                // A first save click only opens a confirmation dialog whose callback key is
                // "btnsave". The actual save happens on a later call, when the confirm_save flag
                // is set.
                ViewUtil.openNormalConfirm(plugin,
                        ResManager.loadKDString("保存后，发票数据将提交至开票过程监控页面，可进入开票过程监控页面继续开票。是否保存?", "IssueInvoiceHelper_18", "imc-sim-formplugin"),
                        "btnsave");
                plugin.getPageCache().remove("btnsave");
            } else if (StringUtils.isNotBlank(plugin.getPageCache().get("confirm_save"))) {
                // The flag is removed before saving so that a later click on this form does not
                // save the record again.
                plugin.getPageCache().remove("confirm_save");
                // 保存待开发票
                alleInvoiceWarpData(plugin, view, invoiceType, isElePaperInvoice, invoiceDynamicObject);
                // The record is stored as a pending invoice with no issue status, stamped with the
                // current date. No issuing service is called on this path.
                invoiceDynamicObject.set("issuestatus", IssueStatusEnum.none.getCode());
                invoiceDynamicObject.set("billdate", new Date());
                invoiceDynamicObject.set("issuebillstatus", BillHelper.getBillStatusByTableName("sim_invoice_wait", ""));
                ImcSaveServiceHelper.save(invoiceDynamicObject);
                CreateInvoiceControl.flushPageData(plugin);
                // A fresh order number is needed because buildNewInvoice rejects any order number
                // that already exists, and the saved record now holds the old one.
                view.getModel().setValue("orderno",UUID.next());
            } else if (invalidPrimaryKey != null) {
                singleReIssueInvoice(plugin, invalidInvoiceDynamicObject, invoiceDynamicObject);
            } else {
                // The invoice comes from a scanned request. Both records are linked before
                // issuing, and the scan record is saved with status "1".
                if (view.getFormShowParameter().getCustomParams().get("scan_pk") != null) {
                    DynamicObject scanDynamicObject = BusinessDataServiceHelper
                            .loadSingle(view.getFormShowParameter().getCustomParams().get("scan_pk")
                                    , "sim_scan_invoice");
                    invoiceDynamicObject.set("buyertype", "7");
                    invoiceDynamicObject.set("wxid", scanDynamicObject.get("wxid"));
                    // The invoice id is generated here instead of at save time so that the scan
                    // record can point to the invoice before the issuing service stores it.
                    long longId = DBServiceHelper.genGlobalLongId();
                    invoiceDynamicObject.set("id", longId);
                    scanDynamicObject.set("invoiceid", longId);
                    scanDynamicObject.set("status", "1");
                    ImcSaveServiceHelper.save(scanDynamicObject);
                }
                // When BotpHelper reports that a red-invoice tip is needed, the tip is shown for
                // 8000 ms; issuing continues either way.
                boolean isNeed = BotpHelper.isRedNeedShowArTip(invoiceDynamicObject);
                if (isNeed) {
                    view.showTipNotification(BotpHelper.getRedFiTip(), 8000);
                }
                // Account and drawer are filled in just before the issuing call, so the
                // confirmed-save path and this path set them the same way.
                alleInvoiceWarpData(plugin, view, invoiceType, isElePaperInvoice, invoiceDynamicObject);
                // 开发票接口调用
                MsgResponse msgResponse = IssueInvoiceService.doIssueInvoice(invoiceDynamicObject);
                handleDoIssueInvoiceResponse(plugin, view, msgResponse, batchFid, invoiceDynamicObject);
            }
        } catch (MsgException e) {
            // Business messages are shown as they are; any other exception is shown with its
            // message inside the localized issuing-error text.
            LOGGER.error("CreateInvoiceFailed_" + e.getErrorMsg(), e);
            view.showErrorNotification(e.getErrorMsg());
        } catch (Exception e) {
            LOGGER.error("CreateInvoiceFailed_" + e, e);
            view.showErrorNotification(String.format(ResManager.loadKDString("开票异常 %s", "IssueInvoiceHelper_3", "imc-sim-formplugin"), e.getMessage()));
        }
    }

    /**
     * Acts only for all-electronic or electronic-paper invoices. It stores the form account with
     * whitespace trimmed (null becomes an empty string). When the account is not blank and the tax
     * number is not on the LQPT channel, it also looks up the drawer for that account.
     */
    private void alleInvoiceWarpData(AbstractFormPlugin plugin, IFormView view, String invoiceType, boolean isElePaperInvoice, DynamicObject invoiceDynamicObject) {
        if (InvoiceUtils.isAllEInvoice(invoiceType) || isElePaperInvoice) {
            String account = (String) plugin.getView().getModel().getValue("account");
            invoiceDynamicObject.set("account", StringUtils.trimToEmpty(account));

            String taxNo = (String) view.getModel().getValue("salertaxno");
            // 有账号且非乐企通道时，根据账号获取开票人
            if (StringUtils.isNotBlank(account) && !EnterpriseHelper.isLqptChannel(taxNo)) {
                invoiceDynamicObject.set("drawer", AllEleAuthHelper.getDrawerByAccount((String) view.getModel().getValue("salertaxno"), StringUtils.trimToEmpty(account)));
            }
        }
    }

    /**
     * 发票预览
     *
     * @param plugin            插件对象
     * @param invoiceDynamicObject 发票动态数据
     */
    public void invoicePreview(AbstractFormPlugin plugin, DynamicObject invoiceDynamicObject) {
        // The enterprise record of the invoice's organization supplies the tax bureau code used
        // below.
        DynamicObject epInfo = TaxUtils.getEpInfoByOrg(invoiceDynamicObject.getDynamicObject("orgid").getLong("id"));

        // The file name is based on the order number, so repeated previews of one order reuse the
        // same file path.
        String fileName = invoiceDynamicObject.get("orderno") + ".pdf";
        // 获取全电预览数据
        DynamicObject dataInvoice = AllEleInvoiceFileHelper.getAcquisitionData(invoiceDynamicObject, invoiceDynamicObject.getString("salertaxno"));
        // The preview is built from acquisition data derived from the unsaved invoice record and
        // its seller tax number.
        FullDigitalEInvoice eInvoice = AllEleInvoiceFileHelper.createFullDigitalEInvoice(dataInvoice);
        // 生成测试的pdf
        eInvoice.setTest(true);
        // 使用当前企业的主管税务机关代码
        String zgswskfjdm = epInfo.getString("zgswskfjdm");
        if (StringUtils.isNotEmpty(zgswskfjdm)) {
            // The enterprise's own tax bureau code replaces the one in the generated invoice only
            // when it is non-empty.
            eInvoice.setTaxBureauCode(zgswskfjdm);
        }
        // 生成pdf并删除旧文件
        OutputFileService outputFileService = new OutputFileService();
        byte[] pdf = outputFileService.createPdf(eInvoice);
        String dir = FileUploadUtils.getInvoiceDir("simeinv");
        String fullUrlName = dir + fileName;
        // The old file at the same path is deleted first so the upload for this preview is the one
        // opened in the dialog.
        FileUploadUtils.delete(fullUrlName);
        String pdfUrl = FileUploadUtils.uploadBytes(fullUrlName, fileName, pdf);
        // rim_file_view 存在时使用 rim 的预览页面
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("pdfUrl", pdfUrl);
        // If the metadata rim_file_view exists, the dialog is opened with page "rim"; otherwise a
        // different preview form is used.
        if (MetadataUtil.exists("rim_file_view")) {
            customParams.put("page", "rim");
            ViewUtil.openDialog(plugin, customParams, "sim_single_inv_preview", "");
        } else {
            ViewUtil.openDialog(plugin, customParams, "sim_single_inv_previe_inh", "");
        }
        // 预览完清除缓存
        plugin.getPageCache().remove("btnpreview");
        // The preview flag was removed above, so the next action on the form is not treated as a
        // preview again; the flush and preview buttons are made visible.
        plugin.getView().setVisible(Boolean.TRUE, "btnflush", "btnpreview");
    }

    /**
     * 构造新发票
     *
     * @param plugin
     * @param view
     * @param itemJsonArray
     * @return
     */
    public DynamicObject buildNewInvoice(AbstractFormPlugin plugin, IFormView view, String itemJsonArray) {
        // 根据开票流水号查询页面上的数据,不同流水号才可以提交
        String orderNo = (String) plugin.getView().getModel().getValue("orderno");
        // A blank order number skips the duplicate check; an existing record with the same order
        // number stops the build with a business exception.
        if (StringUtils.isNotBlank(orderNo) &&  QueryServiceHelper.exists("sim_vatinvoice",new QFilter("orderno", "=", orderNo).toArray())) {
            throw new KDBizException(ResManager.loadKDString("已存在同样流水号的发票，请前往待开发票列表进行开票操作", "IssueInvoiceHelper_4", "imc-sim-formplugin"));
        }
        // The base record is built from the form view and item JSON, then cleared of values that
        // must only come from a successful issue.
        DynamicObject invoiceDynamicObject = new ViewBuildInvoiceHelper().buildInvoiceByView(plugin, view, itemJsonArray, "sim_vatinvoice");
        invoiceDynamicObject.set("orderno", view.getModel().getValue("orderno"));
        invoiceDynamicObject.set("operator", view.getModel().getValue("operatorname"));
        invoiceDynamicObject.set("invoicecode", "");
        invoiceDynamicObject.set("invoiceno", "");
        invoiceDynamicObject.set("issuetime", null);

        // 红冲原因为空时从缓存中取
        String originalInvoiceCode = invoiceDynamicObject.getString("originalinvoicecode");
        String originalInvoiceNo = invoiceDynamicObject.getString("originalinvoiceno");
        String redReason = invoiceDynamicObject.getString("redreason");
        if (StringUtils.isNotBlank(originalInvoiceCode) && StringUtils.isNotBlank(originalInvoiceNo)
                && StringUtils.isBlank(redReason)) {
            // The cache key is the original code, the original number and "redreason" joined
            // together, e.g. code "A" and number "B" give "ABredreason".
            String cacheRedReason = CacheHelper.get(originalInvoiceCode + originalInvoiceNo + "redreason");
            if (StringUtils.isNotBlank(cacheRedReason)) {
                LOGGER.info(String.format("redReasonFromCache:%s", cacheRedReason));
                invoiceDynamicObject.set("redreason", cacheRedReason);
            }
        }

        //页面缓存中无购方类型时默认为0
        if (StringUtils.isEmpty(plugin.getPageCache().get("red_blue_invoice_buyer_type"))) {
            // When the page cache has no buyer type, the buyer type defaults to "0"; otherwise the
            // cached value is copied as it is.
            invoiceDynamicObject.set("buyertype", "0");
        } else {
            invoiceDynamicObject.set("buyertype", plugin.getPageCache().get("red_blue_invoice_buyer_type"));
        }
        // The current user id is stored as a long, so a non-numeric id would throw
        // NumberFormatException.
        invoiceDynamicObject.set("invoicingoperator", Long.parseLong(RequestContext.get().getUserId()));
        // 发票初始化时状态为0
        invoiceDynamicObject.set("issuewritebackstatus", "0");
        invoiceDynamicObject.set("abolishwritebackstatus", "2");

        // 征税方式不是减按征税时，清空减免税类型字段
        if (!TaxedTypeEnum.all_e_reduced_tax.getValue().equals(view.getModel().getValue("taxedtype"))) {
            invoiceDynamicObject.set("reductiontaxtype", null);
        }
        return invoiceDynamicObject;
    }

    /**
     * @Description 单张重开
     * @Param [plugin, invalidInvoice, newReIssueInvoice]
     */
    private void singleReIssueInvoice(AbstractFormPlugin plugin, DynamicObject invalidInvoice, DynamicObject newReIssueInvoice) {
        // The reissue order number and reissue status "2" are written to the voided invoice only
        // when the page cache has no single-reissue order number.
        if (StringUtils.isEmpty(plugin.getPageCache().get("singleIssueReOrderNo"))) {
            // 在作废发票上记录重开发票的流水号
            invalidInvoice.set("reorderno", newReIssueInvoice.getString("orderno"));
            // 重开待开票状态
            invalidInvoice.set("reissuestatus", "2");
            ImcSaveServiceHelper.save(invalidInvoice);
        }
        // 单张重开的买方类型标识为5
        newReIssueInvoice.set("buyertype", "5");
        // 开发票接口调用
        MsgResponse msgResponse = IssueInvoiceService.doIssueInvoice(newReIssueInvoice);
        // On success the parent receives "singleReIssueSuccess" and this form closes. Failure is
        // handled with a null batch id, so the new record is saved as failed and the pending list
        // opens.
        if (ErrorType.SUCCESS.getCode().equalsIgnoreCase(msgResponse.getErrorCode())) {
            plugin.getView().returnDataToParent("singleReIssueSuccess");
            plugin.getView().close();
        } else {
            issueFailed(plugin, plugin.getView(), msgResponse, null, newReIssueInvoice);
        }
    }
    
    /**
     * @Description 处理发票打印确认回调
     * @Param [formPlugin, event]
     */
    public static void handleInvoicePrinterConfirm(AbstractFormPlugin formPlugin, ClosedCallBackEvent event) {
        // Missing return data is treated the same way as a DTO with no printer name: the callback
        // stops with a business exception.
        PrintInvoiceDTO printInvoiceDTO = event.getReturnData() == null ? null : (PrintInvoiceDTO) event.getReturnData();
        if (printInvoiceDTO == null || StringUtils.isEmpty(printInvoiceDTO.getPrinter_name())) {
            throw new KDBizException(ResManager.loadKDString("没有检测到可用的打印机(请先检查打印机状态，可以在开票查询页面打印发票)", "IssueInvoiceHelper_5", "imc-sim-formplugin"));
        }
        String devNo = ObjectUtils.defaultIfNull(formPlugin.getView().getModel().getValue("jqbh"), "").toString();
        // A device number carried in the DTO takes priority over the one on the form; a null form
        // value becomes an empty string.
        ComponentResponse<String> componentResponse = PaperPrintHelper.printInvoice(printInvoiceDTO, StringUtils.isNotEmpty(printInvoiceDTO.getJqbh()) ? printInvoiceDTO.getJqbh() : devNo);
        QFilter qFilter = new QFilter("invoicecode", "=", printInvoiceDTO.getFpdm());
        qFilter.and("invoiceno", "=", printInvoiceDTO.getFphm());
        // 票未打印
        if ("5012".equals(componentResponse.getErrcode())) {
            throw new KDBizException(ResManager.loadKDString("发票未打印", "IssueInvoiceHelper_6", "imc-sim-formplugin"));
        }
        if (!componentResponse.isSucess()) {
            throw new KDBizException(String.format(ResManager.loadKDString("发票打印失败: %s", "IssueInvoiceHelper_7", "imc-sim-formplugin"), componentResponse.getDescription()));
        }
        // 修改打印结果
        String invoiceTableName;
        // Vehicle invoice forms keep their records in a separate entity, so the print flag is
        // looked up there.
        if (formPlugin instanceof VehicleInvoiceFormPlugin) {
            invoiceTableName = "sim_vatinvoice_vehicles";
        } else {
            invoiceTableName = "sim_vatinvoice";
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(invoiceTableName, "id,printflag",
                qFilter.toArray());
        // When no invoice matches the code and number, the print flag is not updated, but the
        // success dialog still opens.
        if (dynamicObject != null){
            //打印成功
            dynamicObject.set("printflag", "1");
            SaveServiceHelper.update(dynamicObject);
        }
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("invoicecode", printInvoiceDTO.getFpdm());
        customParams.put("invoiceno", printInvoiceDTO.getFphm());
        ViewUtil.openDialog(formPlugin, ResManager.loadKDString("发票打印成功", "IssueInvoiceHelper_8", "imc-sim-formplugin"),
                customParams, "sim_show_invoice_dialog", "sim_show_invoice_dialog");
    }

    /**
     * 处理开发票接口调用结果
     * @param msgResponse
     */
    private void handleDoIssueInvoiceResponse(AbstractFormPlugin formPlugin, IFormView view, MsgResponse msgResponse, String batchFid, DynamicObject invoiceDynamicObject) {
        if (ErrorType.SUCCESS.getCode().equalsIgnoreCase(msgResponse.getErrorCode())) {
            // A direct issue (no batch id), or a record whose buyer type is "13", goes through the
            // full success handling on this form. Other batch issues return a message to the
            // parent and close.
            if (StringUtils.isEmpty(batchFid) || "13".equals(invoiceDynamicObject.getString("buyertype"))) {
                issueSuccess(formPlugin, view, msgResponse, invoiceDynamicObject);
            } else {
                view.returnDataToParent(ResManager.loadKDString("待开发票开票成功，请进入开票查询查看", "IssueInvoiceHelper_9", "imc-sim-formplugin"));
                view.close();
            }
        } else if (ErrorType.SUBMITED.getCode().equalsIgnoreCase(msgResponse.getErrorCode())) {
            // A submitted-but-not-finished result only confirms that the data was submitted. The
            // order number is then replaced so the same record is not submitted again from this
            // form.
            ViewUtil.openConfirmOK("LYOpenInvoiceCommitCallBack",
                    ResManager
                            .loadKDString("数据已提交开票，稍后可在销项发票池→发票查询页面查看发票数据", "IssueInvoiceHelper_10", "imc-sim-formplugin"),
                    formPlugin, ResManager.loadKDString("确认", "IssueInvoiceHelper_11", "imc-sim-formplugin"));
            view.getModel().setValue("orderno",UUID.next());
        } else {
            // Any other error code counts as a failure.
            issueFailed(formPlugin, view, msgResponse, batchFid, invoiceDynamicObject);
        }
    }

    /**
     * @param formPlugin 发票表单
     * @param view       视图
     * @param msgResponse 消息
     * @param batchFid 待开发票id
     * @param invoiceDynamicObject 发票动态数据
     * @Description 开发票失败处理
     */
    private void issueFailed(AbstractFormPlugin formPlugin, IFormView view, MsgResponse msgResponse, String batchFid, DynamicObject invoiceDynamicObject) {
        // Without a batch id the invoice is saved with failed status and the error text, this form
        // closes, and the pending list opens with the error. Batch edits only show a notification
        // and leave the stored record unchanged.
        if (StringUtils.isEmpty(batchFid)) {
            invoiceDynamicObject.set("issuestatus", IssueStatusEnum.failed.getCode());
            invoiceDynamicObject.set("result", msgResponse.getErrorMsg());
            ImcSaveServiceHelper.save(invoiceDynamicObject);
            formPlugin.getView().close();
            jumpWaitInvoiceListPage(formPlugin,
                    String.format(
                            ResManager
                                    .loadKDString("开票失败： %s您可以进入待开发票重新发起开票",
                                            "IssueInvoiceHelper_13", "imc-sim-formplugin"),
                            msgResponse.getErrorMsg()),
                    null);
        } else {
            view.showErrorNotification(
                    String.format(ResManager.loadKDString("开票失败： %s", "IssueInvoiceHelper_14",
                            "imc-sim-formplugin"), msgResponse.getErrorMsg()));
        }
    }

    /**
     * Opens the pending-invoice list in a new main-page tab with the error and success messages,
     * either of which may be null. It then returns "sim_invoice_wait" to the parent view.
     */
    public static void jumpWaitInvoiceListPage(AbstractFormPlugin formPlugin, String showErrorMsg, String showSuccessMsg) {
        Map<String, Object> customParams = new HashMap<String, Object>();
        customParams.put("showErrorMsg", showErrorMsg);
        customParams.put("showSuccessMsg", showSuccessMsg);
        ViewUtil.openListPageByMainPage(formPlugin, null, customParams,
                "sim_invoice_wait", "sim_invoice_wait",
                ShowType.MainNewTabPage);
        formPlugin.getView().returnDataToParent("sim_invoice_wait");
    }

    /**
     * 开票成功处理
     *
     * @param formPlugin
     * @param view
     * @param msgResponse
     * @param invoiceDynamicObject
     */
    private void issueSuccess(AbstractFormPlugin formPlugin, IFormView view, MsgResponse msgResponse, DynamicObject invoiceDynamicObject) {
        // A non-empty originInvoice page-cache entry marks a red (reversing) issue; otherwise the
        // result is handled as a blue invoice.
        String originInvoice = formPlugin.getPageCache().get("originInvoice");
        if (StringUtils.isEmpty(originInvoice)) {
            //蓝票开具成功
            issueInvoiceSuccess(formPlugin, msgResponse);
        } else {
            issueInvoiceSuccessRed(formPlugin, view, msgResponse);
        }

        
        // A new order number and a client callback after 100 prepare the form for the next invoice
        // once the success dialogs are open.
        view.getModel().setValue("orderno", UUID.next());
        view.addClientCallBack("setNextInvoiceCodeNo", 100);
        formPlugin.getView().setEnable(Boolean.TRUE, "specialtype");
        // For forms opened from single issue, the issued invoice type is cached and written back
        // to the form after the field resets done by the success handlers.
        if (formPlugin.getPageCache().get("fromSingleIssue") != null
                && !StringUtils.isEmpty(RequestContext.get().getUserId())) {
            CacheHelper.put(CreateInvoiceBaseControl.getSingleIssueCacheInvoiceTypeKey(),
                    invoiceDynamicObject.getString("invoicetype"));
            view.getModel().setValue("invoicetype", invoiceDynamicObject.getString("invoicetype"));
        }
    }

    /**
     * 开具蓝票成功 提示弹框展示
     * @param formPlugin
     * @param msgResponse
     */
    private void issueInvoiceSuccess(AbstractFormPlugin formPlugin, MsgResponse msgResponse) {
        // The service response body is JSON; its invoice code and number are passed to the result
        // dialogs.
        JSONObject parseObject = JSONObject.parseObject(msgResponse.getRespData());
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("invoicecode", parseObject.get("invoicecode"));
        customParams.put("invoiceno", parseObject.get("invoiceno"));
        Map<String, Object> showDataMap = new HashMap<>(4);
        // Tells the custom HTML control to set its hsbz value to "1".
        showDataMap.put("eventkey", "sethsbz");
        showDataMap.put("hsbz", "1");
        ViewUtil.bindDataToHtml(formPlugin, showDataMap, "customcontrolap");
        String invoiceType = formPlugin.getView().getModel().getValue("invoicetype").toString();
        Object isElePaper = formPlugin.getView().getModel().getValue("iselepaper");
        // Electronic types and electronic-paper invoices only show the result. Paper types open
        // the print confirmation unless the device is block-chain or host-mode. Any other type
        // opens no dialog.
        if (InvoiceUtils.getEtcInvoiceType().contains(invoiceType) || AllEleAuthHelper.isElePaper(isElePaper)){
            ViewUtil.openDialog(formPlugin,
                    customParams, "sim_show_invoice_dialog", null);
        } else if (InvoiceUtils.getPaperInvoiceType().contains(invoiceType)) {
            if (!EquipmentHelper.isBlockChainOrHostModeDevice(parseObject.getString("issuesource"))) {
                customParams.put("invoicetype", invoiceType);
                customParams.put("jqbh", formPlugin.getView().getModel().getValue("jqbh"));
                customParams.put("terminalno", formPlugin.getView().getModel().getValue("terminalno"));
                ViewUtil.openDialog(formPlugin,
                        customParams, "sim_invoice_print_confirm", "callback_sim_invoice_print_confirm");
            } else {
                ViewUtil.openDialog(formPlugin,
                        customParams, "sim_show_invoice_dialog", null);
            }
        }
        // 清空个别文本框数据
        resetView(formPlugin);
    }
    
    
    /**
     * Clears the real-estate and lease fields, the extra-info entries and the seller title, and
     * marks taxation method, issue type and invoice type as changed. It then refreshes the page
     * data; for invoices that are neither all-electronic nor electronic-paper it also selects blue
     * invoice "026".
     */
    private void resetView(AbstractFormPlugin formPlugin) {
        
        String invoiceType = (String) formPlugin.getView().getModel().getValue("invoicetype");
        // 清空特定业务相关字段
        formPlugin.getView().getModel().setValue("simpleaddress", null);
        formPlugin.getView().getModel().setValue("detailaddress", null);
        formPlugin.getView().getModel().setValue("crosscitysign", null);
        formPlugin.getView().getModel().setValue("areaunit", null);
        formPlugin.getView().getModel().setValue("startleasedate", null);
        formPlugin.getView().getModel().setValue("endleasedate", null);
        formPlugin.getView().getModel().setValue("buildingname", null);
        formPlugin.getView().getModel().setValue("landtaxno", null);
        formPlugin.getView().getModel().setValue("estateid", null);
        formPlugin.getView().getModel().setValue("approvedprice", null);
        formPlugin.getView().getModel().setValue("actualturnover", null);
        formPlugin.getView().getModel().setValue("estatecode", null);

        // 重新标记征收方式、开具类型、发票种类已改变
        formPlugin.getPageCache().put("has_change_zsfs", "yes");
        formPlugin.getPageCache().put("has_change_issue_type", "yes");
        formPlugin.getPageCache().put("has_change_invoice_type", "yes");

        // Remarks and special type may have been locked for the previous invoice, so they are
        // enabled again here.
        formPlugin.getView().setEnable(Boolean.TRUE, "remark", "specialtype");
        CreateInvoiceCustomViewControl.updateTitleToCustomView(formPlugin,"salernamediy","");
        Object isElePaper = formPlugin.getView().getModel().getValue("iselepaper");
        // 清空附加信息分录
        formPlugin.getView().getModel().deleteEntryData("extra");
        // The invoice type was read before any field was cleared, so the branch follows the type
        // of the invoice just issued.
        if(!InvoiceUtils.isAllEInvoice(invoiceType) && !AllEleAuthHelper.isElePaper(isElePaper)){
            CreateInvoiceControl.flushPageData(formPlugin);
            CreateInvoiceControl.selectBlueInvoice("026", formPlugin, formPlugin.getView());
        }else {
            CreateInvoiceControl.flushPageData(formPlugin);
        }
    }
    
    
    /**
     * 开具红字发票成功处理
     * @param formPlugin
     * @param view
     * @param msgResponse
     */
    private void issueInvoiceSuccessRed(AbstractFormPlugin formPlugin, IFormView view, MsgResponse msgResponse) {
        // Only the main create-invoice plugin stays open after a red issue; any other plugin
        // returns "success" to its parent and closes.
        if (formPlugin instanceof CreateInvoicePlugin) {
            JSONObject parseObject = JSONObject.parseObject(msgResponse.getRespData());
            Map<String, Object> customParams = new HashMap<>(8);
            customParams.put("invoicecode", parseObject.get("invoicecode"));
            customParams.put("invoiceno", parseObject.get("invoiceno"));
            String invoiceType = formPlugin.getView().getModel().getValue("invoicetype").toString();
            // Unlike the blue path, electronic-paper invoices are not checked here, so only
            // electronic types get the titled success dialog.
            if (InvoiceUtils.getEtcInvoiceType().contains(invoiceType)){
                ViewUtil.openDialog(formPlugin,
                        ResManager.loadKDString("发票红冲成功", "IssueInvoiceHelper_15", "imc-sim-formplugin"),
                        customParams, "sim_show_invoice_dialog", null);
            } else if (InvoiceUtils.getPaperInvoiceType().contains(invoiceType)) {
                if (!EquipmentHelper.isBlockChainOrHostModeDevice(parseObject.getString("issuesource"))) {
                    customParams.put("invoicetype", invoiceType);
                    customParams.put("jqbh", formPlugin.getView().getModel().getValue("jqbh"));
                    ViewUtil.openDialog(formPlugin,
                            customParams, "sim_invoice_print_confirm", "callback_sim_invoice_print_confirm");

                } else {
                    ViewUtil.openDialog(formPlugin,
                            ResManager.loadKDString("发票红冲成功", "IssueInvoiceHelper_15", "imc-sim-formplugin"),
                            customParams, "sim_show_invoice_dialog", null);
                }
            }
            
            // The page cache sets the issue type to "0" with an old value of "1" and marks it
            // changed, then the page is refreshed to a blue invoice.
            formPlugin.getPageCache().put("has_change_zsfs", "yes");
            formPlugin.getPageCache().put("issuetype", "0");
            formPlugin.getPageCache().put("issue_type_old_value", "1");
            formPlugin.getPageCache().put("has_change_issue_type", "yes");
            CreateInvoiceControl.flushPageData(formPlugin);
            CreateInvoiceControl.selectBlueInvoice("026", formPlugin, formPlugin.getView());
        } else {
            view.returnDataToParent("success");
            view.close();
        }
    }



    /**
     * Returns false only when a roll-selection dialog was opened. Its callback key ends in
     * "issueinvoice", and the caller must not issue until then. All-electronic and
     * electronic-paper invoices return true without any check.
     */
    public boolean preIssueInvoice(AbstractFormPlugin plugin) {
        boolean flag = true;
        Object isElePaper = plugin.getView().getModel().getValue("iselepaper");
        if (!InvoiceUtils.isAllEInvoice((String) plugin.getView().getModel().getValue("invoicetype"))
            && !AllEleAuthHelper.isElePaper(isElePaper)) {
            // A null device number is turned into an empty string, so both null and empty values
            // fail the required-device check.
            String equipmentNo = plugin.getView().getModel().getValue("jqbh") == null ? "" : plugin.getView().getModel().getValue("jqbh").toString();
            if (StringUtils.isEmpty(equipmentNo)) {
                throw new KDBizException(ResManager.loadKDString("设备编号不能为空", "IssueInvoiceHelper_16", "imc-sim-formplugin"));
            }
            String invoiceType = plugin.getView().getModel().getValue("invoicetype").toString();
            String equipmentType = EquipmentHelper.getEquipmentTypeByNo(equipmentNo);
            // Roll information is queried only when the invoice type and device type support
            // choosing a roll by hand; the loading mask covers the query.
            if (EquipmentHelper.checkIsSupportSelectInvoiceRoll(invoiceType, equipmentType)) {
                // 如果支持手动选取发票卷，需要先弹窗选择发票卷
                plugin.getView().showLoading(new LocaleString(
                        ResManager.loadKDString("正在获取发票卷...", "IssueInvoiceHelper_17", "imc-sim-formplugin")));
                PaperInvoiceRollInfoDTO paperInvoiceRollInfoDTO =
                        EquipmentHelper.queryPaperInvoiceRollInfo(invoiceType, equipmentNo);
                plugin.getView().hideLoading();
                // A null result, or one with zero or one roll, returns true; only two or more
                // rolls open the dialog, with the DTO converted to a map.
                if (paperInvoiceRollInfoDTO != null && paperInvoiceRollInfoDTO.getVolumn().size() > 1) {
                    flag = false;
                    ViewUtil.openDialog(plugin, BeanUtil.objectToMap(paperInvoiceRollInfoDTO), "sim_invoice_volumn_info",
                            "callback_sim_invoice_volumn_info_and_issueinvoice");
                }
            }
        }
        return flag;
    }

}
