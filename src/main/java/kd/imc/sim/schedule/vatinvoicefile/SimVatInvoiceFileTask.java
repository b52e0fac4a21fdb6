/*
 * Scheduled job that retries creating invoice files (OFD, PDF, XML) whose local or remote file
 * status is not yet "1", for invoices issued within a configurable number of recent days. Under a
 * distributed lock it loads a capped, oldest-first batch of file records. It splits them into
 * ordinary and vehicle or used-car groups keyed by invoice id, loads the matching invoices from
 * the matching bill, and creates or downloads the files for each invoice. The file records and
 * invoices are changed in memory and then saved together. After that, only the ordinary invoices
 * go on to email push and the result callback.
 */
package kd.imc.sim.schedule.vatinvoicefile;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.FileType;
import kd.imc.bdm.common.constant.OpenApiCallbackInterfaceCodeEnum;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.enums.PushStatusEnum;
import kd.imc.bdm.common.helper.BatchPushMailSettingHelper;
import kd.imc.bdm.common.helper.ConfigCacheHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.RelationHelper;
import kd.imc.bdm.common.invoicecallback.impl.InvoiceCallBackServiceImpl;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.dto.allele.AllEleQueryInvoiceRequestDTO;
import kd.imc.sim.common.helper.InvoiceMailTimingHelper;
import kd.imc.sim.common.helper.allele.AllEleInvoiceFileHelper;
import kd.imc.sim.common.helper.allele.RpaInvoiceFileHelper;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.formplugin.issuing.task.SyncTGInvoiceTask;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 定时查询未成功的发票文件记录并生成文件
 */
public class SimVatInvoiceFileTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(SimVatInvoiceFileTask.class);

    /**
     * Entry point of the schedule; every step of the batch runs here in order: lock, query, group,
     * load, create files, save, notify.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // The lock is keyed by the class name so overlapping runs do not process the same records;
        // a run that cannot get it within 1000 ms exits at once, and try-with-resources releases
        // the lock on every path.
        try (DLock lock = DLock.create(SimVatInvoiceFileTask.class.getName())) {
            if (!lock.tryLock(1000)) {
                return;
            }

        // The lower bound is midnight today shifted by getQueryDay, e.g. with the default 10 only
        // files issued since midnight ten days ago are retried; JPG records are never selected.
        QFilter qFilter = new QFilter("issuetime", ">=", DateUtils.addDay(DateUtils.trunc(new Date()), getQueryDay()))
            .and("filetype", "!=", FileType.JPG.getFileExtension());
        // A record counts as pending when the status for its own callback type, local or remote,
        // is anything other than "1".
        QFilter localFail = new QFilter("localfilestatus", "!=", "1").and("callbacktype", "=", "local");
        QFilter remoteFail = new QFilter("remotefilestatus", "!=", "1").and("callbacktype", "=", "remote");
        localFail.or(remoteFail);
        // Sorting by oldest issue time and capping at SyncTGInvoiceTask.getQueryCount() lets a
        // backlog be worked off across successive runs.
        DynamicObject[] invoiceFiles = BusinessDataServiceHelper.load("sim_vatinvoice_file",
            PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_file"),
            qFilter.and(localFail).toArray(),
            String.format("%s asc", "issuetime"),
            SyncTGInvoiceTask.getQueryCount());

        if (invoiceFiles.length == 0) {
            return;
        }
        // Any exception in this block stops the rest of the batch, including the saves, and is
        // only logged.
        try {
            //进行分组处理
            Map<Long, List<DynamicObject>> invoiceIdFileMap = Arrays.stream(invoiceFiles)
                    .filter(o -> !InvoiceUtils.isAllEVehicleOrAllEUsedCar(o.getString("invoicetype")))
                    .collect(Collectors.groupingBy(k -> k.getLong("invoiceid")));

            // Vehicle and used-car invoices are kept in their own map because they are loaded from
            // sim_vatinvoice_vehicles instead of sim_vatinvoice.
            Map<Long, List<DynamicObject>> vehicleInvoiceIdFileMap = Arrays.stream(invoiceFiles)
                    .filter(o -> InvoiceUtils.isAllEVehicleOrAllEUsedCar(o.getString("invoicetype")))
                    .collect(Collectors.groupingBy(k -> k.getLong("invoiceid")));
            if (LOGGER.isInfoEnabled()) {
                // The logged size counts only the ordinary invoice ids, not the vehicle ones.
                LOGGER.info(String.format("SimVatInvoiceFileTask size: %d", invoiceIdFileMap.size()));
            }

            DynamicObject[] invoices = queryDbInvoice(invoiceIdFileMap, "sim_vatinvoice");
            DynamicObject[] vehicleInvoices = queryDbInvoice(vehicleInvoiceIdFileMap, "sim_vatinvoice_vehicles");

            // File creation changes the file records and invoices in memory only; nothing is
            // stored until saveInvoiceAndFile runs, and the later notify step receives only the
            // ordinary invoices.
            executeCreateFile(invoiceIdFileMap, invoices);
            executeCreateFile(vehicleInvoiceIdFileMap, vehicleInvoices);
            // 更新发票和文件表
            saveInvoiceAndFile(invoiceFiles, invoices, vehicleInvoices);
            // 发送邮件和调用回传接口
            sendEmailAndCallBack(invoices);
        } catch (Exception e) {
            LOGGER.error("SimVatInvoiceFileTask error ", e);
        }
        }
    }

    /**
     * Sends mail or SMS and the open-invoice callback for invoices whose OFD file is ready.
     */
    private void sendEmailAndCallBack(DynamicObject[] invoices) {
        String systemSourceCallbackType = ConfigCacheHelper.getCacheValue("sim_system_source_callback_type");
        LOGGER.info("ofdStatusSuccessList systemSourceCallbackType: "+ systemSourceCallbackType);
        try {
            // A fixed 20-second pause comes before any invoice is handled, and one exception
            // anywhere in the loop ends handling of all remaining invoices.
            Thread.sleep(20000);
            for (DynamicObject invoice : invoices) {
                if ("1".equals(invoice.getString("ofdstatus"))) {
                    String systemSource = invoice.getString("systemsource");
                    // When the invoice has no system source and the config switch is "1", the
                    // source is taken from the buyer-downloaded red information.
                    if (StringUtils.isBlank(systemSource) && "1".equals(ImcConfigUtil.getValue(CacheKeyEnum.INVOICE_SYSTEMSOURCE_FROM_BUYER_RED_INFO))) {
                        // 从购方下载的红字信息中获取系统来源
                        systemSource = RelationHelper.getSystemSourceFromBuyerDownloadRedInfo(invoice);
                    }
                    // 处理邮件发送
                    if (PushStatusEnum.underway.getCode().equals(invoice.getString("pushstatus"))) {
                        // Mail is sent only while the push status is underway; the matched batch
                        // strategy decides how it is sent.
                        DynamicObject pushMailStrategy = BatchPushMailSettingHelper.matchBatchPushMailSetting(invoice);
                        InvoiceMailTimingHelper.sendSmsOrEmail(invoice, pushMailStrategy);
                    }
                    // 处理开具结果回传
                    String businessType = OpenApiCallbackInterfaceCodeEnum.INVOICE_OPEN.getCode();
                //无回传记录且文件存在时回传一次
                QFilter filter = new QFilter("invoicecode", "=", invoice.getString("invoicecode"))
                        .and("invoiceno", "=", invoice.getString("invoiceno"));
                    // The callback goes out at most once per invoice code and number: it is
                    // skipped when a callback log already exists or when the file check fails.
                    if (!QueryServiceHelper.exists("invsm_callback_log", filter.toArray()) && InvoiceCallBackServiceImpl.checkFileExists(invoice.getDate("issuetime"), invoice.getString("invoiceno"))) {
                        CallbackHelperUtil.sendCallbackMessage(invoice, systemSource, businessType);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Empty invoice arrays are skipped. File records are always saved, including those whose
     * invoice could not be loaded.
     */
    private void saveInvoiceAndFile(DynamicObject[] invoiceFiles, DynamicObject[] invoices, DynamicObject[] vehicleInvoices) {
        if (invoices.length > 0) {
            ImcSaveServiceHelper.update(invoices);
        }
        if (vehicleInvoices.length > 0) {
            ImcSaveServiceHelper.update(vehicleInvoices);
        }

        ImcSaveServiceHelper.update(invoiceFiles);
    }

    private DynamicObject[] queryDbInvoice(Map<Long, List<DynamicObject>> invoiceIdFileMap, String billKey) {
        DynamicObject[] invoices = new DynamicObject[0];

        // An empty map returns an empty array without querying, so no empty "in" filter is built.
        if (invoiceIdFileMap.size() > 0) {
            invoices = BusinessDataServiceHelper.load(billKey,
                PropertieUtil.getAllPropertiesSplitByComma(billKey, true),
                new QFilter("id", "in", invoiceIdFileMap.keySet()).toArray());
        }
        return invoices;
    }

    private void executeCreateFile(Map<Long, List<DynamicObject>> invoiceIdFileMap, DynamicObject[] invoices) {
        if (invoices.length == 0) {
            return;
        }
        // Invoices are indexed by primary key so each file group can find its invoice; on a
        // duplicate key the first one is kept.
        Map<Object, DynamicObject> invoiceMap = Stream.of(invoices).collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v, (v1, v2) -> v1));
        // A single request object is shared by every RPA batch download in this call.
        AllEleQueryInvoiceRequestDTO request = new AllEleQueryInvoiceRequestDTO();

        Set<Map.Entry<Long, List<DynamicObject>>> entries = invoiceIdFileMap.entrySet();
        for (Map.Entry<Long, List<DynamicObject>> entry : entries) {
            // Groups whose invoice was not loaded are skipped; their records are still saved
            // unchanged.
            DynamicObject invoice = invoiceMap.get(entry.getKey());
            if (invoice == null) {
                continue;
            }
            List<DynamicObject> invoiceFileList = entry.getValue();
            // The issue channel of the first file decides for the whole group, and RPA groups
            // bypass the per-type creation below.
            if ("rpa".equals(invoiceFileList.get(0).getString("issuechannel"))){
                //开票渠道为rpa时批量下载文件
                RpaInvoiceFileHelper.rpaFileBatchDownload(request, invoice, invoiceFileList);
                continue;
            }
            //是否生成文件失败
            boolean isCreateFailed = false;
            for (DynamicObject invoiceFile : invoiceFileList) {
                // Each file has its own try, so one failed file is logged and the rest of the
                // group still runs.
                try {
                    switch (invoiceFile.getString("filetype")) {
                        case "ofd":
                            //本地文件状态为-1时，认为生成文件失败
                            isCreateFailed = "-1".equals(invoiceFile.getString("localfilestatus"));
                            AllEleInvoiceFileHelper.createOfd(invoice, invoiceFile);
                            break;
                        case "pdf":
                            AllEleInvoiceFileHelper.createPdf(invoice, invoiceFile);
                            break;
                        case "xml":
                            AllEleInvoiceFileHelper.createXml(invoice, invoiceFile);
                            break;
                        default:
                            break;
                    }

                } catch (Exception e) {
                    LOGGER.error(String.format("文件记录定时同步失败,文件为:[%s]", SerializationUtils.toJsonString(invoiceFile)), e);
                }
            }
            LOGGER.info(String.format("isCreateField:%s,pushStatus:%s",isCreateFailed,invoice.getString("pushstatus")));
            //推送状态为无时处理推送状态
            if (PushStatusEnum.none.getCode().equals(invoice.getString("pushstatus"))) {
                IssueInvoiceService.warpPushStatus(invoice);
            }
        }
    }

    /**
     * Returns the look-back as a negative day offset; a missing or unparsable query_file_day keeps
     * the default of 10, e.g. "7" gives -7.
     */
    private int getQueryDay(){
        int queryDay = 10;
        try {
            String queryDayStr = ImcConfigUtil.getValue("async_issue_invoice", "query_file_day");
            queryDay = Integer.parseInt(queryDayStr);
        } catch (Exception ignored) {
        }
        return 0 - queryDay;
    }
}
