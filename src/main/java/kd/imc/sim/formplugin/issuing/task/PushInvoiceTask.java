/*
 * Runs a background job that emails issued invoices' files to recipients, either as a zip package
 * or as one ordinary message per invoice. dispatchTask serializes a list of push tasks into the
 * job parameters and shows a job form; execute parses them back, loads every referenced invoice
 * once into a map keyed by primary key, picks a package size limit from the mail setting, and then
 * runs the tasks in list order. Task type "1" queries and stores file URLs, "2" downloads files
 * into size-limited batch folders under a temporary directory, "3" zips each used batch, uploads
 * it and emails the link, and "4" sends an ordinary email for one invoice. A single PushProcessDTO
 * carries the batch numbers, the running size, the batch-to-invoice mapping and the error lists
 * from task to task. When the tasks end, changed invoices are saved, the temporary folders are
 * deleted and the result is fed back to the form.
 */
package kd.imc.sim.formplugin.issuing.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.FileType;
import kd.imc.bdm.common.constant.VatInvoicePushRecord;
import kd.imc.bdm.common.constant.table.MailSettingConstant;
import kd.imc.bdm.common.dto.InvoicePushTaskDTO;
import kd.imc.bdm.common.dto.PushProcessDTO;
import kd.imc.bdm.common.enums.PushStatusEnum;
import kd.imc.bdm.common.helper.DeviceHelper;
import kd.imc.bdm.common.helper.DownLoadCenterHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.MailSettingHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.service.AwsFpyService;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.HttpUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.SendMsgEmailService;
import kd.imc.bdm.common.util.ZipUtils;
import kd.imc.sim.formplugin.issuing.InvoiceQueryListPlugin;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.commons.io.FileUtils;

/**
 * 开票推送发票触发
 */
public class PushInvoiceTask extends AbstractTask implements SimFormPluginConstellationUntrans {

    private static Log LOGGER = LogFactory.getLog(PushInvoiceTask.class);

    /**
     * Subfolder names inside each batch folder; the same strings are matched case-insensitively
     * against task parameters in getFileType and getFieldKey.
     */
    private static String OFD = "ofd";
    private static String PDF = "pdf";

    private static String XML = "xml";

    /**
     * Relative root for all temporary files, resolved against the process working directory; each
     * batch uses the folder <root>/<batchNo> and the archive <root>/<batchNo>.zip.
     */
    private static String BASE_TEMP_DIRECTORY = "imcsimpushinvoice";

    /**
     * Appended to the service base URL in uploadFile to form the upload endpoint.
     */
    private static String UPLOAD_ZIP_URL = "/doc/api/file/upload";


    /**
     * 调度任务
     *
     * @param plugin
     * @param totalTask
     */
    public static void dispatchTask(InvoiceQueryListPlugin plugin, List<InvoicePushTaskDTO> totalTask) {
        JobInfo jobInfo = new JobInfo();
        // A realtime job is started right away rather than scheduled.
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("发票文件推送", "PushInvoiceTask_0", "imc-sim-formplugin"));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(PushInvoiceTask.class.getName());
        // The job runs as the user who triggered it; the user id must parse as a long.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        Map<String, Object> params = new HashMap<>();
        // The whole task list travels as one JSON string under "request", the key execute reads
        // back.
        params.put("request", JSONObject.toJSONString(totalTask));
        jobInfo.setParams(params);
        JobFormInfo formInfo = new JobFormInfo(jobInfo);
        formInfo.setCanBackground(true);
        // When the job form closes, the plugin receives a callback with the action id
        // "dispatchTask".
        formInfo.setCloseCallBack(new CloseCallBack(plugin, "dispatchTask"));
        formInfo.setTimeout(600);
        // The app id comes from the view's show parameters, so the plugin must have a view when it
        // calls this.
        jobInfo.setAppId(plugin.getView().getFormShowParameter().getAppId());
        JobForm.dispatch(formInfo, plugin.getView());
    }


    /**
     * 执行 推送指定发票
     *
     * @param context
     * @param params
     */
    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        // Only the keys "success" and "errMsg" are filled; the map is handed to feedbackCustomdata
        // at the end.
        Map<String, Object> result = new HashMap<>();
        // Collects invoices whose URL fields were set by type "1" tasks; keying by primary key
        // keeps one entry per invoice even when several tasks touch it.
        Map<Object, DynamicObject> needUpdateInvoicesMap = new HashMap<>();
        Map<Object, DynamicObject> invoicePkMap = new HashMap<>();
        List<InvoicePushTaskDTO> task = null;
        // Shared batch, size and error state for every task of this run; getZipFileLimit must fill
        // it before the first download.
        PushProcessDTO pushProcess = new PushProcessDTO();
        try {
            feedbackProgress(0, ResManager.loadKDString("开始进行发票推送", "PushInvoiceTask_1", "imc-sim-formplugin"), null);
            LOGGER.info("PushInvoiceTaskStart");
            task = JSONObject.parseArray((String) params.get("request"), InvoicePushTaskDTO.class);
            // Kept for the progress percentage below.
            int totalTask = task.size();
            // 查询所有发票
            invoicePkMap = getAllInvoices(task);
            // 获取发票文件大小限制
            getZipFileLimit(invoicePkMap, pushProcess);

            LOGGER.info("isSendAttachement:" + pushProcess.isSendAttachement());

            // Tasks run strictly in list order: a type "3" task zips only the batches that earlier
            // type "2" tasks filled, and types "3" and "4" see errors recorded by earlier tasks.
            for (int i = 0; i < task.size(); i++) {
                InvoicePushTaskDTO o = task.get(i);
                // 每个任务准备一个临时批次号 超过文件大小限制时切换批次 一张发票的pdf ofd xml 放在同一批次内
                String orderNo = kd.imc.bdm.common.util.UUID.randomUUID();
                pushProcess.setTempBatchNo(orderNo);
                // The first task seeds lastUsedBatchNo so the first download has a batch to join.
                if (StringUtils.isBlank(pushProcess.getLastUsedBatchNo())) {
                    pushProcess.setLastUsedBatchNo(orderNo);
                }
                excutePushTask(needUpdateInvoicesMap, o, invoicePkMap, pushProcess);
                // Integer percentage: with 3 tasks, i=0 gives 100/3=33, i=1 gives 66, and i=2
                // gives 100.
                int progress = (i + 1) * 100 / totalTask;
                String desc = ResManager.loadKDString("推送中", "PushInvoiceTask_2", "imc-sim-formplugin");
                feedbackProgress(progress, desc, new HashMap<>());
            }
            result.put("success", Boolean.TRUE);
            result.put("errMsg", ResManager.loadKDString("推送成功", "PushInvoiceTask_3", "imc-sim-formplugin"));
        } catch (MsgException e) {
            LOGGER.error("dealPushInvoiceTask" + e.getMessage(), e);
            result.put("success", Boolean.FALSE);
            result.put("errMsg", e.getErrorMsg());
        } catch (Exception e) {
            LOGGER.error("dealPushInvoiceTask" + e.getMessage(), e);
            result.put("success", Boolean.FALSE);
            result.put("errMsg", e.getMessage());
        }

        // 提示 错误信息
        if (pushProcess.getErrorCount() > 0) {
            String errorMsg = getErrorMsg(pushProcess);
            result.put("success", Boolean.FALSE);
            result.put("errMsg", errorMsg);
        }

        // Saves the invoices collected by queryUrl, together with any pushstatus set on them in
        // memory; this runs even after an exception, because the exceptions were caught above.
        if (needUpdateInvoicesMap.size() > 0) {
            ArrayList<DynamicObject> list = new ArrayList<>(needUpdateInvoicesMap.values());
            ImcSaveServiceHelper.update(list);
        }


        // 删除目录下的所有文件和文件夹
        deleteFileAndDirectory(pushProcess);

        feedbackCustomdata(result);
    }

    /**
     * 获取 发票文件大小限制
     *
     * @param invoicePkMap
     * @param pushProcess
     */
    public void getZipFileLimit(Map<Object, DynamicObject> invoicePkMap, PushProcessDTO pushProcess) {
        // 取出抬头邮箱内容 获取 发票文件大小限制
        // 取第一张发票邮箱设置
        DynamicObject emailObject = null;
        // Holds the org id of the invoice that was examined; it selects the organization for the
        // attachment size parameter.
        long org = 0;
        int i = 0;
        // HashMap order is not defined, so the invoice that decides the limit is simply the first
        // one the map yields; the loop stops after one entry, or sooner if no mail setting
        // matches.
        for (Map.Entry<Object, DynamicObject> entry : invoicePkMap.entrySet()) {
            i++;
            DynamicObject invoice = entry.getValue();
            org = invoice.getDynamicObject("orgid").getLong("id");
            try {
                // 根据匹配的邮件设置生成邮件
                String mailSettingPk = SendMsgEmailService.matchMailSettingByInvoice(invoice);
                // With no matching setting, emailObject stays null and the 30 MB default below
                // applies.
                if (null == mailSettingPk) {
                    break;
                }
                emailObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(mailSettingPk), "bdm_mail");

            } catch (Exception e) {
                LOGGER.info(e.getMessage(), e);
            }
            if (i == 1) {
                break;
            }
        }
        if (null == emailObject) {
            LOGGER.info("noEmailConfig");
            // 1024*1024*30 = 31,457,280 bytes per batch.
            pushProcess.setZipFileLimit(1024 * 1024 * 30);
            return;
        }
        //如果附件发送 取 参数  否则 30兆
        if (emailObject.getBoolean("attachementsend")) {
            // 查询发票参数  mail_attachement_size
            int size = (Integer) SystemParameterHelper.getInvsmParameterValue(org, "mail_attachement_size");
            // Range check: a parameter of 5 gives 5 MB (5,242,880 bytes); 0, a negative value or
            // 20 falls back to 10 MB.
            if (size <= 10 && size > 0) {
                pushProcess.setZipFileLimit(1024 * 1024 * size);
            } else {
                pushProcess.setZipFileLimit(1024 * 1024 * 10);
            }
            LOGGER.info("attachementsend");
            // Later decides whether the uploaded zip is attached to the mail or only linked in the
            // body.
            pushProcess.setSendAttachement(true);
        } else {
            LOGGER.info("noEmailConfigattachementsend");
            pushProcess.setZipFileLimit(1024 * 1024 * 30);
        }
    }

    /**
     * 根据下载失败 或者查询url失败数量 取错误信息
     *
     * @param pushProcess
     * @return
     */
    public String getErrorMsg(PushProcessDTO pushProcess) {
        // One line per non-empty category in a fixed order: missing URLs for ofd, pdf, xml, then
        // failed downloads for ofd, pdf, xml; type "1" selects the "not found … address" wording
        // and "2" the "download … file failed" wording.
        StringBuilder tipBuilder = new StringBuilder();
        appendErrorDescription(tipBuilder, pushProcess.getNoOfdPathPks(),
                FileType.OFD.getFileExtension(),
                ResManager.loadKDString("未查询到", "PushInvoiceTask_4", "imc-sim-formplugin"),
                "1",
                true);

        appendErrorDescription(tipBuilder, pushProcess.getNoPdfPathPks(),
                FileType.PDF.getFileExtension(),
                ResManager.loadKDString("未查询到", "PushInvoiceTask_4", "imc-sim-formplugin"),
                "1",
                true);

        appendErrorDescription(tipBuilder, pushProcess.getNoXmlPathPks(),
                FileType.XML.getFileExtension(),
                ResManager.loadKDString("未查询到", "PushInvoiceTask_4", "imc-sim-formplugin"),
                "1",
                true);

        appendErrorDescription(tipBuilder, pushProcess.getOfdDownloadErrorPks(),
                FileType.OFD.getFileExtension(),
                ResManager.loadKDString("下载", "PushInvoiceTask_5", "imc-sim-formplugin"),
                "2",
                true);

        appendErrorDescription(tipBuilder, pushProcess.getPdfDownloadErrorPks(),
                FileType.PDF.getFileExtension(),
                ResManager.loadKDString("下载", "PushInvoiceTask_5", "imc-sim-formplugin"),
                "2",
                true);

        // Last category, so no line separator is appended after it.
        appendErrorDescription(tipBuilder, pushProcess.getXmlDownloadErrorPks(),
                FileType.XML.getFileExtension(),
                ResManager.loadKDString("下载", "PushInvoiceTask_5", "imc-sim-formplugin"),
                "2",
                false);

        return tipBuilder.toString();
    }


    /**
     * 拼接错误描述
     *
     * @param tipBuilder
     * @param noOfdPathPks
     * @param fileType
     * @param baseDescription
     * @param type
     * @param appendLineSeparator
     */
    private void appendErrorDescription(StringBuilder tipBuilder, List<Object> noOfdPathPks, String fileType, String baseDescription, String type, boolean appendLineSeparator) {
        // An empty list adds nothing, which also keeps getInvoiceNos from running on an empty
        // list. The list entries are invoice numbers, as added by addNoUrlInvoiceNo and
        // addDownloadErrorInvoiceNo. For example, ["001","002"] for pdf yields the base text, then
        // "pdf", the label and "001、002".
        if (noOfdPathPks.size() > 0) {
            if ("1".equalsIgnoreCase(type)) {
                tipBuilder.append(baseDescription)
                        .append(fileType)
                        .append(ResManager.loadKDString("地址的发票号码：", "PushInvoiceTask_6", "imc-sim-formplugin"))
                        .append(getInvoiceNos(noOfdPathPks));
            } else {
                tipBuilder.append(baseDescription)
                        .append(fileType)
                        .append(ResManager.loadKDString("文件失败的发票号码：", "PushInvoiceTask_7", "imc-sim-formplugin"))
                        .append(getInvoiceNos(noOfdPathPks));
            }
            if (appendLineSeparator) {
                tipBuilder.append(System.lineSeparator());
            }
        }
    }


    /**
     * 获取发票号码
     *
     * @param invoiceNos
     * @return
     */
    public String getInvoiceNos(List<Object> invoiceNos) {
        // Each number is followed by '、' and the trailing one is cut off: ["001","002"] gives
        // "001、002". An empty list would make substring(0, -1) throw, which is why the only caller
        // checks the size first.
        StringBuilder invoiceNoBuilder = new StringBuilder();
        for (Object invoiceNo : invoiceNos) {
            invoiceNoBuilder.append(invoiceNo).append('、');
        }
        String str = invoiceNoBuilder.toString();
        return str.substring(0, str.length() - 1);
    }

    /**
     * 删除 指定批次zip文件和文件夹
     *
     * @param pushProcess
     */
    public void deleteFileAndDirectory(PushProcessDTO pushProcess) {
        // 获取目录下的所有文件和文件夹
        Set<String> usedBatchNo = pushProcess.getUsedBatchNo();
        // The set is copied to an array before the loop.
        String[] orderNoArray = usedBatchNo.toArray(new String[]{});
        for (String orderNo : orderNoArray) {
            // Each batch is cleaned inside its own try, so a failure on one batch is logged and
            // the others are still removed.
            try {
                File file = new File(BASE_TEMP_DIRECTORY + File.separator + orderNo);
                if (file.exists() && file.isDirectory()) {
                    // cleanDirectory empties the folder first, because File.delete removes only
                    // empty directories.
                    FileUtils.cleanDirectory(file);
                    if (file.exists()) {
                        boolean delete = file.delete();
                        LOGGER.info(String.format("目录:%s删除%s", orderNo, delete));
                    }
                }

                // The archive that zipFileAndSend wrote next to the batch folder.
                file = new File(BASE_TEMP_DIRECTORY + File.separator + orderNo + ".zip");
                if (file.exists()) {
                    boolean delete = file.delete();
                    LOGGER.info(String.format("压缩包:%s删除成功,%s", orderNo, delete));
                }
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }


    public Map<Object, DynamicObject> getAllInvoices(List<InvoicePushTaskDTO> task) {
        // Null primary keys are dropped and duplicates collapse, so each invoice is queried once
        // however many tasks refer to it.
        Set<Object> invoicePkSet = task.stream().map(InvoicePushTaskDTO::getInvoicePk).filter(Objects::nonNull).collect(Collectors.toSet());
        // Every property of sim_vatinvoice is loaded, because later steps read URLs, numbers,
        // types, org and order fields and save the objects back.
        String fields = PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice");
        DynamicObject[] allInvoices = BusinessDataServiceHelper.load("sim_vatinvoice", fields, new QFilter("id", "in", invoicePkSet.toArray(new Object[0])).toArray());
        HashMap<Object, DynamicObject> invoicePkMap = new HashMap<>();
        for (DynamicObject invoice : allInvoices) {
            // Set only in memory; it is persisted only for invoices that are later saved. Invoices
            // not found in the database are absent from the map, so later lookups for them return
            // null.
            invoice.set("pushstatus", PushStatusEnum.failed.getCode());
            invoicePkMap.put(invoice.getPkValue(), invoice);
        }
        return invoicePkMap;
    }


    /**
     * 执行推送任务
     *
     * @param needUpdateInvoicesMap
     * @param task
     * @param pushProcess
     */
    public void excutePushTask(Map<Object, DynamicObject> needUpdateInvoicesMap, InvoicePushTaskDTO task, Map<Object, DynamicObject> invoicePkMap, PushProcessDTO pushProcess) {
        String taskType = task.getTaskType();
        // A switch on a String throws NullPointerException when taskType is null; unknown types do
        // nothing.
        switch (taskType) {
            case "1":
                queryUrl(needUpdateInvoicesMap, task, invoicePkMap, pushProcess);
                break;
            case "2":
                downloadFile(task, invoicePkMap, pushProcess);
                break;
            case "3":
                // Once any URL or download error is recorded, zipping and sending are skipped so
                // that incomplete batches are not mailed.
                if (pushProcess.getErrorCount() > 0) {
                    return;
                }
                zipFileAndSend(task, pushProcess, invoicePkMap);
                break;
            case "4":
                if (pushProcess.getErrorCount() > 0) {
                    return;
                }

                // 更新需要更新url的发票
                if (needUpdateInvoicesMap.size() > 0) {
                    ArrayList<DynamicObject> list = new ArrayList<>(needUpdateInvoicesMap.values());
                    ImcSaveServiceHelper.update(list);
                }

                oriSendEmail(task, invoicePkMap);
                break;
            default:
                break;
        }

    }

    /**
     * 普通 推送模式
     *
     * @param task
     * @param invoicePkMap
     */
    private void oriSendEmail(InvoicePushTaskDTO task, Map<Object, DynamicObject> invoicePkMap) {
        String email = task.getEmail();
        Object invoicePk = task.getInvoicePk();
        // Looked up from the preloaded map; an invoice that was not loaded yields null here.
        DynamicObject invoice = invoicePkMap.get(invoicePk);
        try {
            // 根据匹配的邮件设置生成邮件
            MsgResponse response = SendMsgEmailService.emailMultiDefaultOrBySelf(invoice, email);
            // A non-success code becomes a KDBizException that names the invoice number; it
            // propagates to execute and stops the remaining tasks.
            if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
                throw new KDBizException(String.format(ResManager.loadKDString("发票号码：%s推送失败", "PushInvoiceTask_10", "imc-sim-formplugin"), invoice.getString("invoiceno")));
            }
            // Only in memory; it is saved when the invoice is also in needUpdateInvoicesMap at the
            // end of execute.
            invoice.set("pushstatus", PushStatusEnum.success.getCode());
        } catch (MsgException e) {
            LOGGER.error(e.getErrorMsg(), e);
            throw new KDBizException(String.format(ResManager.loadKDString("发票号码：%1$s,失败原因：%2$s", "PushInvoiceTask_19", "imc-sim-formplugin"), invoice.getString("invoiceno"), e.getErrorMsg()));
        } catch (KDBizException e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new KDBizException(String.format(ResManager.loadKDString("发票号码：%1$s推送失败,失败原因：%2$s", "PushInvoiceTask_20", "imc-sim-formplugin"), invoice.getString("invoiceno"), e.getMessage()));
        }
    }


    /**
     * 生成zip包，上传aws获取url，推送邮箱
     *
     * @param task
     * @param pushProcess
     * @param invoicePkMap
     */
    public static void zipFileAndSend(InvoicePushTaskDTO task, PushProcessDTO pushProcess, Map<Object, DynamicObject> invoicePkMap) {
        // One type "3" task processes every batch used so far in this run, sending each batch as a
        // separate email to the same addresses.
        String[] orderNos = pushProcess.getUsedBatchNo().toArray(new String[]{});
        for (String orderNo : orderNos) {
            try {
                // Packs the folder <root>/<batchNo> into <root>/<batchNo>.zip, the path
                // deleteFileAndDirectory removes later.
                ZipUtils.fileToZip(new File(BASE_TEMP_DIRECTORY + File.separator + orderNo), BASE_TEMP_DIRECTORY + File.separator + orderNo + ".zip");
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                throw new KDBizException(ResManager.loadKDString("压缩发票文件失败", "PushInvoiceTask_13", "imc-sim-formplugin"));
            }

            File zipFile = new File(BASE_TEMP_DIRECTORY + File.separator + orderNo + ".zip");
            if (!zipFile.exists()) {
                throw new KDBizException(ResManager.loadKDString("未找到下载的zip文件", "PushInvoiceTask_14", "imc-sim-formplugin"));
            }

            // 上传zip文件
            String uploadZipFileUrl = uploadFile(zipFile);

            String emails = task.getEmail();
            LOGGER.info("email:" + emails);

            // 根据orderNo获取到所有发票list
            Map<String, Set<Object>> orderMap = pushProcess.getOrderNoInovicePkListMap();
            // The batch-to-invoice sets are filled by addOrderNoMap during downloads.
            Set<Object> invoicePks = orderMap.get(orderNo);
            ArrayList<DynamicObject> invoiceList = new ArrayList<>();
            for (Object invoicePk : invoicePks) {
                DynamicObject invoice = invoicePkMap.get(invoicePk);
                invoiceList.add(invoice);
            }
            // 发送zip包邮箱
            sendEmail(uploadZipFileUrl, emails, invoiceList, pushProcess.isSendAttachement());

            // 修改Push状态
            markInvoicesSendSuccess(invoiceList);
        }
    }

    /**
     * 标记发票发送成功状态
     * 将传入的发票列表中的所有发票状态设置为发送成功，并更新到数据库中
     *
     * @param invoiceList 包含需要标记为发送成功的发票的列表
     */
    private static void markInvoicesSendSuccess(ArrayList<DynamicObject> invoiceList) {
        for (DynamicObject invoice : invoiceList) {
            invoice.set("pushstatus", PushStatusEnum.success.getCode());
        }
        // Saves right away instead of waiting for the save at the end of execute.
        ImcSaveServiceHelper.update(invoiceList);
    }

    /**
     * 发送ZIP包邮箱
     *
     * @param uploadZipFileUrl   上传到服务器的ZIP文件URL
     * @param emails             收件人邮箱地址
     * @param dynamicObjects     发票数据列表
     * @param isSendAttachement  是否添加附件
     */
    public static void sendEmail(String uploadZipFileUrl,
                                 String emails,
                                 ArrayList<DynamicObject> dynamicObjects, boolean isSendAttachement) {
        // Addresses are separated by ';', and each one receives its own message.
        String[] emailArray = emails.split(";");
        // The first invoice of the batch selects the mail setting and fills the placeholders in
        // the title and body.
        DynamicObject invoice = dynamicObjects.get(0);
        // 获取自定义邮件信息
        String emailPk = SendMsgEmailService.matchMailSettingByInvoice(invoice);

        if (StringUtils.isBlank(emailPk)) {
            throw new KDBizException(ResManager.loadKDString("未找到匹配的邮箱设置", "PushInvoiceTask_21", "imc-sim-formplugin"));
        }
        DynamicObject emailObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(emailPk), "bdm_mail");

        String sendOption = emailObject.getString("sendinvoiceoption");
        // Custom-mail mode together with the custom template style decides which of the three
        // sending branches below runs.
        boolean isSelfEmail = sendOption.equals(MailSettingConstant.SendInvoiceOption.CUSTOM_MAIL.getValue());
        String template = emailObject.getString("mailtempoption");
        boolean isCustomStyle = template.equals(MailSettingConstant.MailTempOption.CUSTOM_STYLE.getValue());
        // 多条发票邮件设置
        String emailBody = emailObject.getString("multimailbody_tag");
        String multiTitle = emailObject.getString("multimailtitle");
        String multiFields = emailObject.getString("multifields");
        // A blank field list falls back to five invoice columns for the generated invoice table.
        if (StringUtils.isBlank(multiFields)) {
            multiFields = String.join(",",
                    "buyername",
                    "totalamount",
                    "invoicecode",
                    "invoiceno",
                    "issuetime");
        }

        // 组装推送记录
        DynamicObject[] pushRecords = new DynamicObject[dynamicObjects.size()];
        for (int i = 0; i < dynamicObjects.size(); i++) {
            DynamicObject pushRecord = VatInvoicePushRecord.getPushRecord(dynamicObjects.get(i));
            pushRecords[i] = pushRecord;
        }

        for (String s : emailArray) {
            try {

                // 先组装 推送记录
                for (DynamicObject pushRecord : pushRecords) {
                    DynamicObjectCollection emailEntryEntity = pushRecord.getDynamicObjectCollection("entryentity");
                    DynamicObject emailEntry = emailEntryEntity.addNew();
                    emailEntry.set("epushtime", new Date());
                    // The address is shortened to 50 characters by getCutString before it is
                    // stored.
                    emailEntry.set("email", VatInvoicePushRecord.getCutString(50, s));

                    // The stored template is the configured one in custom-mail mode and "2"
                    // otherwise.
                    if (isSelfEmail) {
                        emailEntry.set("epushtemplate", template);
                    } else {
                        emailEntry.set("epushtemplate", "2");
                    }
                }
                // Templated branch: it needs custom-mail mode, the custom style, and a non-blank
                // body and title; otherwise custom-mail mode uses the default content, and any
                // other setting goes through sendEmailZip.
                if (isSelfEmail && StringUtils.isNotBlank(emailBody) && StringUtils.isNotBlank(multiTitle) && isCustomStyle) {
                    // Renders the batch's invoices as a table using the chosen columns.
                    String invoiceListTemp = MailSettingHelper.generateContentTable(multiFields, dynamicObjects,MailSettingHelper.getSelectMap());

                    // 替换邮件内容的参数 包括 发票列表 和 zip包下载地址
                    emailBody = MailSettingHelper.replacceKey2Value(emailBody, "[发票列表]", invoiceListTemp);
                    LOGGER.info("emailBody:" + emailBody);
                    // The download-address key is searched with "&amp;" exactly as written, so the
                    // body must contain that same text.
                    emailBody = MailSettingHelper.replacceKey2Value(emailBody, "[&amp;zip文件下载地址&amp;]", uploadZipFileUrl);

                    // 替换发票字段占位符
                    String emailContent = MailSettingHelper.replacePlaceholder(emailBody, invoice, Boolean.FALSE);
                    LOGGER.info("emailBody:" + emailContent);
                    // 邮件标题
                    String emailTitle = MailSettingHelper.replacePlaceholder(multiTitle, invoice, Boolean.TRUE);
                    // A blank rendered title falls back to a fixed title.
                    if (StringUtils.isBlank(emailTitle)) {
                        emailTitle = "【金蝶发票云】您申请的发票数据已送达";
                    }

                    // 调用自定义邮件发送zip邮件
                    sendCustomEmail(uploadZipFileUrl, isSendAttachement, emailObject, emailContent, s, emailTitle, pushRecords);

                } else if (isSelfEmail && !isCustomStyle) {

                    // 构建默认内容
                    emailBody = MailSettingHelper.generateDefaultContent(dynamicObjects);
                    // The default content is built from all invoices in the batch, then the
                    // download address is inserted.
                    emailBody = MailSettingHelper.replacceKey2Value(emailBody, "[&amp;zip文件下载地址&amp;]", uploadZipFileUrl);

                    // 调用自定义邮件发送zip邮件
                    sendCustomEmail(uploadZipFileUrl, isSendAttachement, emailObject,
                            emailBody, s,
                            "【金蝶发票云】您申请的发票数据已送达", pushRecords);
                } else {
                    // 进入普通模式
                    SendMsgEmailService.sendEmailZip(s, uploadZipFileUrl, dynamicObjects, isSendAttachement, pushRecords);
                }
            } catch (KDBizException e) {
                // A failure for one address stops the remaining addresses and batches; other
                // exceptions are wrapped so callers see only KDBizException.
                throw e;
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }


    private void sendCustomEmail(String uploadZipFileUrl, boolean isSendAttachement, DynamicObject emailObject, String emailBody, String s, String emailTitle) {
        // Delegates with null push records, so savePushRecords receives null.
        sendCustomEmail(uploadZipFileUrl, isSendAttachement, emailObject, emailBody, s, emailTitle, null);
    }

    /**
     * 发送自定义邮箱
     *
     * @param uploadZipFileUrl
     * @param isSendAttachement
     * @param emailObject
     * @param emailContent
     * @param s
     * @param emailTitle
     * @param pushRecords
     */
    private static void sendCustomEmail(String uploadZipFileUrl, boolean isSendAttachement, DynamicObject emailObject, String emailContent, String s, String emailTitle,DynamicObject[] pushRecords) {
        //调用自定义邮箱 发送
        MsgResponse msgResponse;
        // Attachment mode maps the uploaded URL to the attachment name "发票压缩包.zip"; otherwise only
        // the body, which already carries the link, is sent.
        if (isSendAttachement) {
            Map<String, String> attachedMap = new HashMap<>();
            attachedMap.put(uploadZipFileUrl, "发票压缩包.zip");
            msgResponse =  SendMsgEmailService.sendAttachementEmailBySelf( s,emailTitle,emailContent,attachedMap,emailObject);
        } else {
            msgResponse = SendMsgEmailService.sendEmailBySelf(emailContent, s, emailObject, emailTitle);
        }

        // 发票推送记录保存
        boolean isSuccess = ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode());
        SendMsgEmailService.savePushRecords(pushRecords, isSuccess, msgResponse.getErrorMsg());

        if (!isSuccess) {
            throw new KDBizException(msgResponse.getErrorMsg());
        }
    }


    /**
     * 上传文件到aws
     *
     * @param zipFile
     * @return
     */
    public static String uploadFile(File zipFile) {

        // Service credentials come from the "dim_imc_config_fpy" configuration entry.
        Map<String, String> awsConfigMap = ImcConfigUtil.getValue("dim_imc_config_fpy");
        // 只记录配置项名称 避免密钥写入日志
        LOGGER.info("获取aws配置信息" + (awsConfigMap == null ? null : awsConfigMap.keySet()));
        // Each value is looked up under two key names, the first as given and the second with the
        // configuration prefix.
        String clientId = ImcConfigUtil.getValue(awsConfigMap, new String[]{"clientid", "dim_imc_config_fpy_clientid"});
        String clientSecret = ImcConfigUtil.getValue(awsConfigMap, new String[]{"clientsecret", "dim_imc_config_fpy_clientsecret"});

        BufferedInputStream is = null;
        try {
            AwsFpyService awsFpyService = AwsFpyService.newInstance();
            // 获取token
            String accessToken = awsFpyService.getAccessToken(clientId, clientSecret);
            // The access token goes in the query string, with encry_type=GCM added as a fixed
            // parameter.
            String url = awsFpyService.getBaseUrl() + UPLOAD_ZIP_URL + "?access_token=" + accessToken + "&encry_type=GCM";
            String proxy = awsFpyService.getProxy();
            is = new BufferedInputStream(new FileInputStream(zipFile));
            // Gives the upload a name of the form invoice_yyyyMMddHHmmss.zip, taken from the
            // current time.
            String dateStr = DateUtils.format(new Date(), "yyyyMMddHHmmss");

            HashMap<String, String> headers = new HashMap<>();
            headers.put("client-platform", "common");
            JSONObject uploadResult = HttpUtil.uploadZipFile(url, proxy, is, "invoice_" + dateStr + ".zip",
                    headers, clientId, true);
            // The returned URL is data.originalUrl; a missing data object throws, and the catch
            // below turns that into an upload failure.
            JSONObject json = uploadResult.getJSONObject("data");
            return json.getString("originalUrl");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new KDBizException(String.format(ResManager.loadKDString("上传发票文件压缩包失败:%s", "PushInvoiceTask_16", "imc-sim-formplugin"), e.getMessage()));
        } finally {
            // The file stream is closed on every path; a failure to close is ignored.
            if (null != is) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * 下载文件
     *
     * @param task
     */
    public void downloadFile(InvoicePushTaskDTO task, Map<Object, DynamicObject> invoicePkMap, PushProcessDTO pushProcess) {
        Object invoicePk = task.getInvoicePk();
        // The invoice comes from the preloaded map; the task carries only its key.
        DynamicObject invoice = invoicePkMap.get(invoicePk);
        String invoiceOrderNo = invoice.getString("orderno");
        String invoiceType = invoice.getString("invoicetype");
        // 全电发票 分别下载pdf ofd xml
        if (InvoiceUtils.isAllEInvoice(invoiceType)) {
            downloadFile(invoice, invoice.getString("pdffileurl"), FileType.PDF.getFileExtension(), pushProcess);
            downloadFile(invoice, invoice.getString("fileurl"), FileType.OFD.getFileExtension(), pushProcess);
            downloadFile(invoice, invoice.getString("xmlfileurl"), FileType.XML.getFileExtension(), pushProcess);
        } else {
            // 否则 按订单号从ismc下载 并且文件放在zip的pdf 或ofd 目录
            String issueSource = invoice.getString("issuesource");
            // Otherwise a single file is fetched by the invoice's order number, and the issuing
            // source decides whether it is filed as ofd or pdf.
            JSONArray orderNoJson = DownLoadCenterHelper.getOrderNoJson(invoiceOrderNo);
            // ofd设备取ofd 否则取pdf
            String ismcFileType = DeviceHelper.isOfdDevice(issueSource) ? OFD : PDF;

            byte[] bytes;
            int fileSize;
            try {
                // Two attempts are made; after two misses an empty array comes back, and the size
                // check below rejects it.
                bytes = reGetFileBytesFromIsmc(orderNoJson, 2);
                fileSize = bytes.length;
                // Anything under 1000 bytes counts as a failed download.
                if (fileSize < 1000) {
                    throw new KDBizException(String.format(ResManager.loadKDString("发票：%s下载的文件大小异常", "PushInvoiceTask_17", "imc-sim-formplugin"), invoice.getString("invoiceno")));
                }
            } catch (Exception e) {
                // The failure is recorded under the folder type, and nothing is written for this
                // invoice.
                pushProcess.addDownloadErrorInvoiceNo(ismcFileType, invoice.getString("invoiceno"));
                LOGGER.error(e.getMessage(), e);
                return;
            }
            //  同一张发票使用同一批次号
            resetBatchNoAndSize(pushProcess, fileSize);
            addOrderNoMap(invoice, pushProcess);

            pushProcess.getUsedBatchNo().add(pushProcess.getCurrentBatchNo());

            pushProcess.setCurrentTotalSize(pushProcess.getCurrentTotalSize() + fileSize);

            String fileFullName;
            if (DeviceHelper.isOfdDevice(issueSource)) {
                createDirectory(pushProcess.getCurrentBatchNo(), OFD);
                fileFullName = getFileFullName(invoice, pushProcess.getCurrentBatchNo(), FileType.OFD.getFileExtension());
            } else {
                createDirectory(pushProcess.getCurrentBatchNo(), PDF);
                fileFullName = getFileFullName(invoice, pushProcess.getCurrentBatchNo(), FileType.PDF.getFileExtension());
            }
            // Writes to <root>/<batch>/<ofd|pdf>/<name>.<ext>.
            write2File(new ByteArrayInputStream(bytes), fileFullName);
        }
    }

    /**
     * 当前批次大小超过限制时变更批次
     *
     * @param pushProcess
     * @param fileSize
     */
    private void resetBatchNoAndSize(PushProcessDTO pushProcess, int fileSize) {
        // Example with a 10 MB limit (10,485,760 bytes): total 9,000,000 plus file 2,000,000 is
        // 11,000,000, which is over the limit, so the task's fresh batch becomes current and the
        // total restarts at 2,000,000; with a file of 1,000,000 the old batch continues and the
        // total becomes 10,000,000.
        if (pushProcess.getCurrentTotalSize() + fileSize > pushProcess.getZipFileLimit()) {
            // Because tempBatchNo changes once per task, one task opens at most one new batch.
            pushProcess.setCurrentBatchNo(pushProcess.getTempBatchNo());
            pushProcess.setLastUsedBatchNo(pushProcess.getCurrentBatchNo());
            pushProcess.setCurrentTotalSize(fileSize);
        } else {
            pushProcess.setCurrentBatchNo(pushProcess.getLastUsedBatchNo());
            pushProcess.setCurrentTotalSize(fileSize + pushProcess.getCurrentTotalSize());
        }
    }

    /**
     * 从ismc重试获取文件字节
     *
     * @param orderNoJson
     * @param retryTime
     * @return
     */
    private byte[] reGetFileBytesFromIsmc(JSONArray orderNoJson, int retryTime) throws Exception {
        // Each attempt uses a new request id; a result of 1000 bytes or less is a miss and is
        // followed by a 30 ms pause.
        for (int i = 0; i < retryTime; i++) {
            String uuid = UUID.randomUUID().toString();

            InputStream is = DownLoadCenterHelper.getFileFromIsmc(uuid, orderNoJson);
            // streamToByteArray closes the stream, so each attempt releases its connection.
            byte[] bytes = streamToByteArray(is);
            if (null == bytes || bytes.length <= 1000) {
                sleep();
            } else {
                return bytes;
            }
        }
        return new byte[0];
    }

    /**
     * 按url下载单个文件 文件大小异常时记录下载失败的发票号码
     */
    private void downloadFile(DynamicObject invoice, String ofdUrl, String fileType, PushProcessDTO pushProcess) {
        // With a blank URL nothing is downloaded, but the last used batch still gets its folders
        // and is marked used, so a later zip step finds a directory for it.
        if (StringUtils.isBlank(ofdUrl)) {
            pushProcess.setCurrentBatchNo(pushProcess.getLastUsedBatchNo());
            createDirectory(pushProcess.getCurrentBatchNo(), OFD, PDF, XML);
            pushProcess.getUsedBatchNo().add(pushProcess.getCurrentBatchNo());
            return;
        }

        //获取文件字节 失败时重试
        byte[] fileByteArray = reGetFileInputStream(ofdUrl, 2);
        int fileLength = null == fileByteArray ? 0 : fileByteArray.length;
        // A non-blank downloadSizeCheck setting turns the size check off entirely.
        String downloadSizeCheck = ImcConfigUtil.getValue("downloadSizeCheck", "downloadSizeCheck");

        if (StringUtils.isBlank(downloadSizeCheck)) {
            LOGGER.info(String.format("%s的文件大小：%s", fileType, fileLength));

            // 非xml文件长度小于1800 或文件长度小于700 则记录下载失败的发票号码
            if (!FileType.XML.getFileExtension().equals(fileType) && fileLength < 1800) {
                pushProcess.addDownloadErrorInvoiceNo(fileType, invoice.getString("invoiceno"));
                return;
            } else if (fileLength < 700) {
                pushProcess.addDownloadErrorInvoiceNo(fileType, invoice.getString("invoiceno"));
                return;
            }
        }

        // Only pdf may start a new batch; ofd and xml only add their size to the current batch.
        recordSizeAndBatchNo(fileType, pushProcess, fileLength);

        addOrderNoMap(invoice, pushProcess);

        createDirectory(pushProcess.getCurrentBatchNo(), OFD, PDF, XML);

        String fullName = getFileFullName(invoice, pushProcess.getCurrentBatchNo(), fileType);

        // xml文件 存 zip格式
        if ("xml".equals(fileType)) {
            fullName = fullName.substring(0, fullName.length() - 3) + "zip";
        }
        // With the size check off, a null download writes no file, but the invoice is still mapped
        // to the batch.
        if (null != fileByteArray) {
            write2File(new ByteArrayInputStream(fileByteArray), fullName);
        }
    }

    private void recordSizeAndBatchNo(String fileType, PushProcessDTO pushProcess, int fileLength) {
        // pdf is downloaded first for an invoice, so batch switching happens there and the
        // invoice's other files follow it into the same batch.
        if (FileType.PDF.getFileExtension().equals(fileType)) {
            resetBatchNoAndSize(pushProcess, fileLength);
        } else {
            // 沿用当前批次
            pushProcess.setCurrentTotalSize(fileLength + pushProcess.getCurrentTotalSize());
        }
    }

    /**
     * 重新获取文件流
     *
     * @param ofdUrl
     * @param retryTime
     * @return
     */
    private byte[] reGetFileInputStream(String ofdUrl, int retryTime) {
        byte[] bytes = null;
        // Gives up after retryTime attempts and returns the last result, which may be null or
        // short, so the caller decides what size is acceptable.
        for (int i = 0; i < retryTime; i++) {
            bytes = getBytesFromUrl(ofdUrl);
            if (null == bytes || bytes.length <= 1000) {
                sleep();
                continue;
            } else {
                return bytes;
            }
        }
        return bytes;
    }

    private void sleep() {
        try {
            // A fixed 30 ms pause between attempts; an interrupt is swallowed and the thread's
            // interrupt flag is left cleared.
            Thread.sleep(30);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * 重新获取文件流
     *
     * @param ofdUrl
     * @return
     */
    private byte[] getBytesFromUrl(String ofdUrl) {
        try {
            // Any failure is logged and reported as null, which counts as a miss for the retry
            // loop.
            InputStream is1 = DownLoadCenterHelper.getInputStream(ofdUrl);
            return streamToByteArray(is1);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        }

    }

    /**
     * 添加到文件流 映射关系
     *
     * @param invoice
     * @param pushProcess
     */
    private void addOrderNoMap(DynamicObject invoice, PushProcessDTO pushProcess) {
        // 存储关联数据
        Map<String, Set<Object>> orderNoMap = pushProcess.getOrderNoInovicePkListMap();
        // The set keeps each invoice once per batch, even though pdf, ofd and xml downloads each
        // add the same key.
        Set<Object> invoicePks = orderNoMap.computeIfAbsent(pushProcess.getCurrentBatchNo(), k -> new HashSet<>());
        invoicePks.add(invoice.getPkValue());

        // 存储到使用过的本地目录中
        pushProcess.getUsedBatchNo().add(pushProcess.getCurrentBatchNo());
    }

    /**
     * Reads in 1 KB chunks; the input is closed in finally even when reading fails.
     */
    private static byte[] streamToByteArray(InputStream is) throws Exception {
        try {
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                byte[] b = new byte[1024];
                int len;
                while ((len = is.read(b)) != -1) {
                    bos.write(b, 0, len);
                }
                return bos.toByteArray();
            }
        } finally {
            if (null != is) {
                is.close();
            }
        }
    }

    private String getFileFullName(DynamicObject invoice, String batchNo, String fileType) {
        // Path layout <root>/<batchNo>/<fileType>/<name>; the folder is created when missing.
        String baseDirectory = BASE_TEMP_DIRECTORY + File.separator + batchNo + File.separator + fileType;
        File file = new File(baseDirectory);
        if (!file.exists()) {
            boolean isSuccess = file.mkdirs();
            LOGGER.info("" + isSuccess);
        }
        // The file name comes from getFileName with the given extension.
        String fileName = SendMsgEmailService.getFileName(invoice, "." + fileType);
        return baseDirectory + File.separator + fileName;
    }

    private void write2File(InputStream input, String fileFullName) {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            File file = new File(fileFullName);
            // The file is created if missing; FileOutputStream then truncates it, so writing a
            // name a second time replaces the earlier content.
            if (!file.exists()) {
                boolean isSuccess = file.createNewFile();
                LOGGER.info("" + isSuccess);
            }

            in = new BufferedInputStream(input);
            out = new BufferedOutputStream(new FileOutputStream(fileFullName));
            int len = -1;
            byte[] b = new byte[1024];
            while ((len = in.read(b)) != -1) {
                out.write(b, 0, len);
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            // Write failures become a KDBizException, which stops the run through execute.
            throw new KDBizException(e.getMessage());
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
            if (null != out) {
                try {
                    out.close();
                } catch (IOException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
            // The caller's stream is closed here too, so callers need not close it.
            if (null != input) {
                try {
                    input.close();
                } catch (IOException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * 创建文件夹
     *
     * @param orderNo
     * @param types
     */
    private void createDirectory(String orderNo, String... types) {

        // mkdirs builds <root>/<orderNo> and any missing parents; the results of mkdirs and mkdir
        // are not checked.
        File file = new File(BASE_TEMP_DIRECTORY + File.separator + orderNo);
        if (!file.exists()) {
            file.mkdirs();
        }

        // 按types创建不同文件夹
        for (String type : types) {
            // One subfolder per type name, created only if it does not already exist.
            File ofdDirectory = new File(BASE_TEMP_DIRECTORY + File.separator + orderNo + File.separator + type);
            if (!ofdDirectory.exists()) {
                ofdDirectory.mkdir();
            }
        }
    }

    /**
     * 查询发票文件url
     *
     * @param task
     */
    private void queryUrl(Map<Object, DynamicObject> needUpdateInvoicesMap, InvoicePushTaskDTO task, Map<Object, DynamicObject> invoicePkMap, PushProcessDTO pushProcess) {
        //获取文件
        Object invoicePk = task.getInvoicePk();
        DynamicObject invoice = invoicePkMap.get(invoicePk);
        String fileTypeStr = task.getTaskParam();
        // taskParam is a comma-separated list of file kinds, such as "pdf,file,xml", where "file"
        // stands for ofd.
        String[] array = fileTypeStr.split(",");
        for (String s : array) {
            if ("file".equals(s)) {
                s = OFD;
            }
            int fileType = getFileType(s);
            // Names other than ofd, pdf and xml map to 0 and are skipped.
            if (0 != fileType) {
                String fieldKey = getFieldKey(s);
                String url = null;
                try {
                    // A KDBizException whose message contains "未查询到" means the URL does not exist:
                    // it is recorded under that kind and url stays null; any other error aborts
                    // the task.
                    url = InvoiceQueryControl.queryUrl(invoice, fileType);
                } catch (KDBizException e) {
                    if (!String.valueOf(e.getMessage()).contains("未查询到")) {
                        throw e;
                    }
                    pushProcess.addNoUrlInvoiceNo(s, invoice.getString("invoiceno"));
                }
                // The field is set even when url is null, clearing any earlier value.
                invoice.set(fieldKey, url);
            }
        }
        // Every invoice processed here is marked with ofdstatus "1" and queued for saving, whether
        // or not its URLs were found.
        invoice.set("ofdstatus", "1");
        needUpdateInvoicesMap.put(invoice.getPkValue(), invoice);
    }

    /**
     * Codes passed to InvoiceQueryControl.queryUrl: ofd 1, pdf 2, xml 3, anything else 0.
     */
    private int getFileType(String s) {
        if (XML.equalsIgnoreCase(s)) {
            return 3;
        } else {
            if (PDF.equalsIgnoreCase(s)) {
                return 2;
            } else if (OFD.equalsIgnoreCase(s)) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Called only after getFileType returned non-zero, so the fallback "fileurl" is reached only
     * for ofd.
     */
    private String getFieldKey(String s) {
        if (XML.equalsIgnoreCase(s)) {
            return "xmlfileurl";
        } else {
            if (PDF.equalsIgnoreCase(s)) {
                return "pdffileurl";
            } else {
                return "fileurl";
            }
        }
    }

}
