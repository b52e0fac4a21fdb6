/*
 * Scheduled job that works through historical invoice import requests (sim_his_inv_data_import)
 * whose execution status is 0 or 2, ten per page, and afterwards purges old rows of
 * t_sim_import_temp. Each request is locked by bill number, set to status 2 and routed by datatype
 * and importmethod. Datatype 3 sends the company's stored invoices, in id-descending batches, to
 * the downOutFile service and records each batch in sim_imp_rim_file so that later runs can
 * resume. Importmethod 2 parses the attached tax file. Any other request walks its entry rows
 * month by month: it either fetches invoices through an apply-then-poll task (datatype 1) or
 * stages each issued invoice in sim_his_inv_data_imp_st and then queries its status. Entry rows
 * carry per-month status and counts; updateEntry and updateData write them back, recompute the
 * header totals and status, and return false once the stored header status is 5, which makes the
 * sync loops stop early.
 */
package kd.imc.sim.formplugin.issuing.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleInvoiceApplyAsyncRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleInvoiceQueryAsyncRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.service.ApiLogService;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.file.fpy.enums.SpecialTypeEnum;
import kd.imc.sim.common.constant.ErrorType;
import kd.imc.sim.common.dto.allele.AllEleFullInvoiceResponseDTO;
import kd.imc.sim.common.dto.allele.AllVehicleBillResponseDTO;
import kd.imc.sim.common.dto.allele.UsedCarFullInvoiceResponseDTO;
import kd.imc.sim.common.dto.allele.VehicleInvoiceResponseDTO;
import kd.imc.sim.common.dto.syncinvoice.SyncQueryInvoiceDTO;
import kd.imc.sim.common.service.InvoiceAddServiceImpl;
import kd.imc.sim.common.utils.CollectionsUtils;
import kd.imc.sim.formplugin.invoicebatch.TaxInvoiceImportUtil;
import kd.imc.sim.formplugin.issuing.helper.DataSyncHelper;
import kd.imc.sim.schedule.syncinvoice.SyncDevInvoiceTask;

import org.apache.commons.lang3.StringUtils;

/**
 * The scheduler calls execute as the entry point. The class holds no mutable fields, so state
 * moves only through method arguments and the records that are loaded and saved during the run.
 */
public class SimHisInvDataImportTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(SimHisInvDataImportTask.class);

    /**
     * Prefix for the distributed lock names: the suffix "lock" guards the whole run, the bill
     * number guards one request, and TASK_NAME_FILE serializes file imports.
     */
    private static final String TASK_NAME_PRE = "SimHisInvDataImportTask_";
    private static final String TASK_NAME_FILE = TASK_NAME_PRE + "FILE";

    /**
     * Columns read from sim_vatinvoice when building staging rows; every value that
     * syncInvoiceDataToSt copies from an invoice comes from one of these columns.
     */
    private static final String INVOICE_FIELDS = "invoicecode,invoiceno,alletaxinvoiceno,invoicetype,salertaxno," +
            "buyertaxno,specialtype,issuetime";

    /**
     * Counts the staging rows of one import entry that have the given execution status.
     * String.format puts the status inside quotes and the entry id without quotes, so the id has
     * to be numeric.
     */
    private static final String QUERY_STATUS_SUCCESS_SQL = "select count(1) as count from t_sim_his_inv_data_imp_st where " +
            "fexecutionstatus = '%s' and fimportentryid = %s";

    /**
     * Columns loaded for the file-download batches; filterInvoices and addOneInvoice2List read
     * these fields, and paging reads the id.
     */
    private static final String INVOICE_FILE_FIELDS =
            "invoiceno,issuetime," + "buyertaxno,buyername,salertaxno,salername,totalamount";


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // Run-wide lock with a wait of at most 1000 ms; when another node holds it, this run only
        // logs and returns, so concurrent runs do not walk the same requests.
        try (DLock lock = DLock.create(TASK_NAME_PRE+"lock")) {
            if (lock.tryLock(1000L)) {
                //查询出数据
                long currentId = 0L;
                while (true) {
                    DynamicObject[] dataArr = getData(currentId);
                    // An empty page means no request above the cursor is at status 0 or 2, and the
                    // walk ends.
                    if(dataArr==null || dataArr.length ==0){
                        break;
                    }
                    logger.info("定时任务->历史发票数据导入,检测到存在,开始处理。");
                    for (DynamicObject data : dataArr) {
                        long id = data.getLong("id");
                        // Pages are ordered by createtime, not by id, so the cursor takes the
                        // largest id seen; with a page of ids 7, 3, 9 it ends at 9 and the next
                        // page starts after 9.
                        if(id>currentId){
                            currentId = id;
                        }
                        // No exception is caught in this loop, so an exception thrown while
                        // handling one request ends the rest of the run.
                        execData(data);
                    }
                }
                // Temp cleanup runs once, after every page has been consumed, and is throttled by
                // a cache flag.
                deleteTemp();
                logger.info("定时任务->历史发票数据导入，处理结束。");
            } else
                logger.info("定时任务->历史发票数据导入，处理结束。未获取到锁");
        }
    }
    private void deleteTemp(){
        try {
            // Once the flag is set with a 43200 timeout, later runs skip the delete until the
            // cache entry expires; any exception in this block is swallowed, so cleanup cannot
            // fail the task.
            if(CacheHelper.get("deletetempflag")==null){
                // The cutoff is now minus 12 hours; rows of t_sim_import_temp created before it
                // are deleted on the taxc route.
                Date latDate = DateUtils.addHour(new Date(), -12);
                String sql = "delete from t_sim_import_temp where fcreatetime< ? ";
                DB.execute(DBRoute.of("taxc"), sql, new Object[] { latDate });
                CacheHelper.put("deletetempflag", "1",43200);
                logger.info("定时任务->历史发票数据导入，删除临时数据");
            }
        } catch (Exception ex) {
        }
    }

    private void execData(DynamicObject data) {
        // getData loaded only the id, so the full request and its entry rows are reloaded here.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(data.getPkValue(), "sim_his_inv_data_import");
        String billNo = dynamicObject.getString("billno");
        // The per-bill lock waits up to 10*60*1000 = 600000 ms. If the lock is not obtained,
        // nothing changes and the request, still at status 0 or 2, is picked up by a later run.
        try (DLock lock = DLock.create(TASK_NAME_PRE + billNo)) {
            if (lock.tryLock(10 * 60 * 1000L)) {
                // Status 2 is saved before any work starts, so a request interrupted midway still
                // matches the 0-or-2 filter in getData and is resumed next time.
                dynamicObject.set("executionstatus", "2");
                ImcSaveServiceHelper.update(dynamicObject);
                logger.info("定时任务->历史发票数据导入,开始任务:{}", billNo);
                String importMethod = dynamicObject.getString("importmethod");
                String dataType = dynamicObject.getString("datatype");
                // Datatype 3 takes the file-download path whatever the importmethod; otherwise
                // importmethod 2 means a file import and any other value means the interface sync.
                if("3".equals(dataType)){
                    downRimInvoiceFile(dynamicObject);
                } else {
                    if ("2".equals(importMethod)) {
                        //文件导入
                        execInvoiceFileData(dynamicObject);
                    } else {
                        saveInvoiceInterFaceData(dynamicObject);
                    }
                }
                logger.info("定时任务->历史发票数据导入,结束任务:{}", billNo);
            }
        }
    }

    /**
     * Turns the entry row's detailinvoicedate, a year-month text, into a query bound. With
     * beginDateFlag set, the result is the first day of the month; otherwise it is the day after
     * the month's last day, where the last day is first capped at yesterday. This exclusive upper
     * bound suits the strict issuetime < filter in downRimInvoiceFile. For the current month the
     * end bound is therefore today at midnight; for an earlier month it is the first day of the
     * next month.
     */
    private Date getPeriodDate(DynamicObject item, SimpleDateFormat sdf, boolean beginDateFlag) {
        String invoiceDate = item.getString("detailinvoicedate");
        YearMonth yearMonth = YearMonth.parse(invoiceDate);
        String beginDate = yearMonth.atDay(1).format(kd.imc.sim.common.utils.DateUtils.FORMATTER_DATE);
        LocalDate localDate = yearMonth.atEndOfMonth();
        LocalDate yesterday = LocalDate.now().minus(1, ChronoUnit.DAYS);
        if (localDate.isAfter(yesterday)) {
            localDate = yesterday;
        }
        String endDate = localDate.format(kd.imc.sim.common.utils.DateUtils.FORMATTER_DATE);
        // These two values are used only when sdf cannot parse the formatted text: now for the
        // start bound, now plus one day for the end bound.
        Date currentDate = new Date();
        Date endCurrentDate = new Date();
        try {
            if (beginDateFlag) {
                // sdf comes from the caller with the pattern yyyy-MM-dd and has to read what
                // FORMATTER_DATE writes; a mismatch ends up in the catch below.
                return sdf.parse(beginDate);
            } else {
                Date endReulst = sdf.parse(endDate);
                Calendar c = Calendar.getInstance();
                c.setTime(endReulst);
                c.add(Calendar.DAY_OF_MONTH, 1);
                return  c.getTime();
            }
        } catch (ParseException e) {
            logger.error(e.getMessage(), e);
            if (beginDateFlag) {
                return currentDate;
            } else {
                Calendar c = Calendar.getInstance();
                c.setTime(endCurrentDate);
                c.add(Calendar.DAY_OF_MONTH, 1);
                return  c.getTime();
            }
        }
    }

    /**
     * 通过发票服务分批下载发票文件
     */
    public void downRimInvoiceFile(DynamicObject dynamicObject) {
        // Handles every entry row of a datatype-3 request. A row is skipped when its status is 3,
        // 4 or 5, or when any sim_imp_rim_file log of its task number has finish 1. Otherwise the
        // invoices for the row's month and type are sent in batches: first the sales side, where
        // salertaxno is the company, then the purchase side, where buyertaxno is the company and
        // specialtype is 02. New logs are saved together after the last row, and then the header
        // status is derived from all logs of the bill.
        String issueAccount = dynamicObject.getString("issueaccount");
        logger.info("billno:"+dynamicObject.getString("billno"));
        String taxNo = dynamicObject.getDynamicObject("epinfo").getString("number");
        // A blank billing account falls back to the tax number's account; see getIssueAccount.
        issueAccount = getIssueAccount(issueAccount, taxNo);
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
        List<DynamicObject> invokeLogList = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Batch size between 1 and 1000, read from configuration.
        int maxOnceSize = getQueryFileBatchSize();
        // Trace keyed by detailtaskno, with one object per loop pass; it is stored through
        // ApiLogService once all rows are done.
        JSONObject billProcess = new JSONObject();
        if (entryEntity != null && !entryEntity.isEmpty()) {
            for (int i = 0; i < entryEntity.size(); i++) {
                try {
                    DynamicObject item = entryEntity.get(i);
                    String executeStatus = item.getString("detailexecutionstatus");
                    List<String> successExecuteStatuses = new ArrayList<>();
                    successExecuteStatuses.add("5");
                    successExecuteStatuses.add("4");
                    successExecuteStatuses.add("3");
                    // Statuses 3, 4 and 5 count as finished for a row; the file import path labels
                    // them partial success, success and failure.
                    boolean itemStatusFinished = successExecuteStatuses.contains(executeStatus);
                    String detailTaskNo = item.getString("detailtaskno");
                    QFilter detailTaskNoFilter = new QFilter("detailtaskno", "=", detailTaskNo);
                    // All download logs of this row's task number; they tell whether the row has
                    // finished and where the last run stopped.
                    DynamicObject[] invokeLogs = BusinessDataServiceHelper.load("sim_imp_rim_file",
                        PropertieUtil.getAllPropertiesSplitByComma("sim_imp_rim_file", true),
                        detailTaskNoFilter.toArray());
                    boolean finished = checkFinished(invokeLogs);
                    if(itemStatusFinished || finished){
                        logger.info("billnoItemFinish:"+dynamicObject.getString("billno"));
                        continue;
                    }
                    // The latest logged batch, meaning the one with the highest queryseq; it is
                    // null when no batch log has a queryseq above 0, and then paging starts from
                    // the newest invoice.
                    DynamicObject minInvoicePk = getInvokeMinInvoicePk(invokeLogs);
                    Date startDate = getPeriodDate(item, sdf, true);
                    Date endDate = getPeriodDate(item, sdf, false);
                    String invoiceType = item.getString("detailinvoicetype");
                    // Sales side: invoices issued by the company. Both issuetime bounds are
                    // strict, which is why the end bound from getPeriodDate is the day after the
                    // last day.
                    QFilter invoiceFilter = new QFilter("issuetime", ">", startDate).and("issuetime", "<", endDate)
                        .and("salertaxno", "=", taxNo).and("invoicetype", "=", invoiceType);
                    // Purchase side: invoices in which the company is the buyer and specialtype is
                    // 02.
                    QFilter shouGouInvoiceFilter = new QFilter("issuetime", ">", startDate)
                        .and("issuetime", "<", endDate).and("buyertaxno", "=", taxNo).and("invoicetype", "=", invoiceType)
                        .and("specialtype","=","02");
                    //判断是否有分批下载的数据
                    long minInvoicePkId = 0;
                    long minShouGouInvoicePkId = 0;
                    DynamicObject invokeLog = null;
                    boolean isShouGou = false;
                    boolean rowComplete = true;
                    int queryseq = 0;
                    // Resumes from the latest log. Its mininvoicepk restores the cursor of the
                    // side named by ispurchase, and queryseq continues one above the logged value.
                    // When that side is purchase, the sales cursor stays 0, but isShouGou is
                    // already true, so the sales side is not queried again.
                    if(null != minInvoicePk){
                        queryseq = minInvoicePk.getInt("queryseq");
                        queryseq=queryseq + 1;
                        String isPurchase = minInvoicePk.getString("ispurchase");
                        if("1".equals(isPurchase)){
                            isShouGou= true;
                            minShouGouInvoicePkId = minInvoicePk.getLong("mininvoicepk");
                        }else{
                            minInvoicePkId= minInvoicePk.getLong("mininvoicepk");
                        }
                        invokeLog = minInvoicePk;
                    }
                    JSONArray loopList = new JSONArray();
                    int loopIndex = 0;
                    JSONObject jsonAttr = new JSONObject();
                    jsonAttr.put("loopProcess",loopList);
                    billProcess.put(item.getString("detailtaskno"),jsonAttr);
                    // Each pass loads one page of at most maxOnceSize invoices in id-descending
                    // order and moves the cursor to the smallest id on the page. Example with a
                    // size of 1000 and 2500 sales invoices: the sales pages hold 1000, 1000 and
                    // 500; the next sales query is empty, so the same pass switches to the
                    // purchase side. Passes continue until a purchase page comes back empty.
                    while (true) {
                        JSONObject oneLoop = new JSONObject();
                        loopList.add(oneLoop);
                        // Copies keep the base filters free of the id bound added below, so each
                        // pass applies only the current cursor.
                        QFilter tmpFilter = invoiceFilter.copy();
                        QFilter tmpShouGouFilter = shouGouInvoiceFilter.copy();
                        //重复分批次下载
                        if (minInvoicePkId != 0L) {
                            tmpFilter = tmpFilter.and( "id", "<", minInvoicePkId);
                        }
                        if (minShouGouInvoicePkId != 0L) {
                            tmpShouGouFilter = tmpShouGouFilter.and( "id", "<", minShouGouInvoicePkId);
                        }
                        DynamicObject[] invoices = null;
                        if (!isShouGou) {
                            invoices = BusinessDataServiceHelper.load("sim_vatinvoice", INVOICE_FILE_FIELDS,tmpFilter.toArray(), "id desc", maxOnceSize);
                            if (invoices.length > 0) {
                                minInvoicePkId = invoices[invoices.length - 1].getLong("id");
                            }
                        }
                        // Reached when the sales page was empty or the sales side is already done;
                        // from here on isShouGou stays true for the rest of this row.
                        if (invoices == null || invoices.length == 0) {
                            invoices = BusinessDataServiceHelper.load("sim_vatinvoice", INVOICE_FILE_FIELDS, tmpShouGouFilter.toArray(), "id desc", maxOnceSize);
                            if(invoices.length>0){
                                minShouGouInvoicePkId = invoices[invoices.length-1].getLong("id");
                            }
                            isShouGou = true;
                        }
                        int invoiceNum = invoices.length;
                        // Per-pass details are recorded only when the logHistoryFileDetail setting
                        // equals 1; otherwise each pass object stays empty in the trace.
                        if("1".equals(ImcConfigUtil.getValue("logHistoryFileDetail","logHistoryFileDetail"))) {
                            oneLoop.put("invoices.length",invoiceNum);
                            oneLoop.put("loopQueryIndex",loopIndex++);
                            oneLoop.put("isPurchase",isShouGou);
                            oneLoop.put("filterStr",tmpFilter.toString());
                            oneLoop.put("shouGouFilterStr",tmpShouGouFilter.toString());
                        }
                        //循环执行
                        if (invoices.length > 0) {
                            // Sends one batch; a returned log means the service accepted it, and
                            // null means the service rejected it.
                            DynamicObject batchLog = excuteInvoiceFileDownload(dynamicObject, item, invoices, issueAccount, queryseq,isShouGou,oneLoop);
                            // On rejection the row stops here. An empty log with finish 2 is
                            // queued and rowComplete becomes false, so no log of this row gets
                            // finish 1 in this run.
                            if(null == batchLog){
                                oneLoop.put("logObj","empty");
                                oneLoop.put("oneLoopStatus","breakLoop");
                                rowComplete = false;
                                invokeLog = generateEmptyLog(dynamicObject, item);
                                invokeLog.set("finish", "2");
                                invokeLogList.add(invokeLog);
                                break;
                            }
                            oneLoop.put("logObj",batchLog.getString("rpabatchno"));
                            invokeLogList.add(batchLog);
                            // queryseq grows by one per accepted batch, so each new log has a
                            // higher sequence than the one before it.
                            queryseq ++;
                            invokeLog = batchLog;
                        }
                        // Applies when no invoice exists on either side, no resumed log exists and
                        // no batch ran in this pass. An empty log with finish 1 is queued, so
                        // checkFinished skips the row on later runs.
                        if(isShouGou && invoices.length== 0 && null == invokeLog && queryseq == 0) {
                            oneLoop.put("oneLoopStatus","queryNoData");
                            invokeLog = generateEmptyLog(dynamicObject,item);
                            invokeLogList.add(invokeLog);
                        }
                        // An empty page can come only from the purchase side here, because an
                        // empty sales page falls through to a purchase query in the same pass; the
                        // empty page ends the row.
                        if(invoices.length == 0){
                            break;
                        }
                    }
                    jsonAttr.put("rowComplete",false);
                    // The row counts as complete when no batch was rejected and some log exists;
                    // that last log then gets finish 1, which checkFinished looks for on later
                    // runs.
                    if(null != invokeLog && rowComplete){
                        jsonAttr.put("rowComplete",true);
                        invokeLog.set("finish", "1");
                    }
                } catch (Exception ex){
                    // A failure in one row is logged and the loop moves on to the next row; logs
                    // already queued for earlier rows are still saved below.
                    logger.info("billnoError:"+dynamicObject.getString("billno"));
                    logger.error("repeatInvokeError:"+ex.getMessage(),ex);
                }
            }
            //保存数据
            if(invokeLogList.size() > 0) {
                ImcSaveServiceHelper.save(invokeLogList);
            }
            new ApiLogService("logHistoryFileDetail",dynamicObject.getString("billno")
                    ,billProcess.toJSONString()).saveLog("");
            logger.info("billnoFinishCount:"+dynamicObject.getString("billno"));
            // The header status is derived from all logs of this bill, then saved together with
            // the row changes made while the batches ran.
            countRowTotalNum(dynamicObject);
            ImcSaveServiceHelper.update(dynamicObject);
        }
    }

    /**
     * Strips one leading comma and one trailing comma, so ",a,b," becomes "a,b". A blank result
     * falls back to AllEleAuthHelper.getEleAccount for the tax number.
     */
    private String getIssueAccount(String issueAccount, String taxNo) {
        //处理计费账号
        if (StringUtils.isNotBlank(issueAccount)) {
            if (issueAccount.startsWith(",")) {
                issueAccount = issueAccount.substring(1);
            }
            if (issueAccount.endsWith(",")) {
                issueAccount = issueAccount.substring(0, issueAccount.length() - 1);
            }
        }
        logger.info("baseIssueAccount:"+issueAccount);
        if (StringUtils.isBlank(issueAccount)) {
            issueAccount = AllEleAuthHelper.getEleAccount(taxNo, true);
        }
        logger.info("issueAccount:"+issueAccount);
        return issueAccount;
    }

    /**
     * Keeps invoices that have an invoice number, an issue time, a buyer name and a seller name,
     * and whose totalamount makes BigDecimalUtil.compareZero false. Dropped invoices are not sent
     * but still count in beforerpasize, and paging uses the unfiltered page, so they are not
     * fetched again.
     */
    private DynamicObject[] filterInvoices(DynamicObject[] invoices) {
        List<DynamicObject> dynamicObjects =new ArrayList<>();
        for (DynamicObject invoice : invoices) {
            if( !StringUtils.isBlank(invoice.getString("invoiceno"))
                    && !(null ==invoice.getDate("issuetime"))
                    && !StringUtils.isBlank(invoice.getString("buyername"))
                    && !StringUtils.isBlank(invoice.getString("salername"))
                    && !  BigDecimalUtil.compareZero(invoice.getBigDecimal("totalamount"))){
                dynamicObjects.add(invoice);
            }
        }
        return dynamicObjects.toArray(new DynamicObject[0]);
    }

    /**
     * Reads rim_deduction / rpa_max_size_down_ele_file. A blank value gives 1000, a value outside
     * 1..1000 gives 1000, and a non-number is logged and gives 1000. For example, "300" gives 300,
     * while "0" or "5000" give 1000.
     */
    private int getQueryFileBatchSize() {
        String value = ImcConfigUtil.getValue("rim_deduction", "rpa_max_size_down_ele_file");
        int maxOnceSize = 1000;
        if(StringUtils.isNotBlank(value)){
            try{
                int size = Integer.parseInt(value);
                if(size <1 || size> 1000){
                    return 1000;
                }
                maxOnceSize = size;
            }catch (Exception ex){
                logger.error("getQueryFileBatchSizeError:"+ex.getMessage(),ex);
            }
        }
        return maxOnceSize;
    }

    /**
     * 计算当前发票完成详情
     */
    private void countRowTotalNum(DynamicObject dynamicObject) {
        // Loads every sim_imp_rim_file log of this bill (impbatchno holds the bill number) and
        // passes them with the header to updateHistoryExcuteStatus; the caller then saves the
        // header.
        String billno = dynamicObject.getString("billno");
        QFilter QFilter = new QFilter("impbatchno","=",billno);
        DynamicObject[] invokeLogs = BusinessDataServiceHelper.load("sim_imp_rim_file",
            PropertieUtil.getAllPropertiesSplitByComma("sim_imp_rim_file", true),
            QFilter.toArray());
        new InvoiceAddServiceImpl().updateHistoryExcuteStatus(dynamicObject,invokeLogs);
    }

    /**
     * Placeholder log with zero batch sizes and queryseq 0, marked complete and finished. It has
     * no rpabatchno and no mininvoicepk, and getInvokeMinInvoicePk ignores queryseq 0, so it never
     * becomes a resume point. The rejection path overrides finish with 2.
     */
    private DynamicObject generateEmptyLog(DynamicObject dynamicObject, DynamicObject item) {
        DynamicObject lastLog = BusinessDataServiceHelper.newDynamicObject("sim_imp_rim_file");
        lastLog.set("impbatchno", dynamicObject.getString("billno"));
        lastLog.set("detailtaskno", item.getString("detailtaskno"));
        lastLog.set("rpabatchsize", 0);
        lastLog.set("beforerpasize", 0);
        lastLog.set("rowcomplete", "1");
        lastLog.set("queryseq", 0);
        lastLog.set("finish", "1");
        lastLog.set("createtime", new Date());
        lastLog.set("modifytime", new Date());
        return lastLog;
    }

    /**
     * Returns the log with the largest queryseq above 0, keeping the first one on ties. An empty
     * array, or logs that all have queryseq 0, give null. Example: logs with queryseq 0, 2 and 1
     * return the one with 2.
     */
    private DynamicObject getInvokeMinInvoicePk(DynamicObject[] invokeLogs) {
        if(invokeLogs.length == 0){
            return null;
        }
        int queryseq = 0;
        DynamicObject lastQueryLog = null;
        for (DynamicObject invokeLog : invokeLogs) {
            int queryseqDb = invokeLog.getInt("queryseq");
            if(queryseqDb> queryseq){
                queryseq = queryseqDb;
                lastQueryLog = invokeLog;
            }
        }
        return lastQueryLog;
    }

    /**
     * True when any log has finish 1; an empty array gives false.
     */
    private boolean checkFinished(DynamicObject[] invokeLogs) {
        if(invokeLogs.length==0){
            return false;
        }
        for (DynamicObject invokeLog : invokeLogs) {
            String finish = invokeLog.getString("finish");
            if("1".equals(finish)){
                return true;
            }
        }
        return false;
    }

    /**
     * Sends one page to the downOutFile method of the imc/rim FpzsService. The request map already
     * holds invoicesList when the filtered invoices are appended, so the appended entries go out
     * with the request. On the success errcode the row gets detail status 2 and a batch log is
     * returned. Otherwise the failures are written onto the row through addItemFailReasons, their
     * reasons go into the trace, and null tells the caller to stop the row.
     */
    private DynamicObject excuteInvoiceFileDownload( DynamicObject dynamicObject, DynamicObject item, DynamicObject[] invoices, String issueAccount, int queryseq, boolean isShouGou, JSONObject logJson) {
        List<Map<String, Object>> invoicesList =new ArrayList<>();
        DynamicObject epInfo = dynamicObject.getDynamicObject("epinfo");
        String taxNo = epInfo.getString("number");
        Map<String, Object> rpaReqMap = generateParam(item, issueAccount, invoicesList, taxNo);
        // The city code is looked up once per batch and shared by every invoice in it.
        String cityCode = getCityCode(taxNo);
        DynamicObject[] invoicesFilter = filterInvoices(invoices);
        //增加发票数据
        for (DynamicObject obj : invoicesFilter) {
            addOneInvoice2List(invoicesList, cityCode, obj);
        }
        //调用方法
        logger.info("rpaRequest:" + JSONObject.toJSONString(rpaReqMap));
        Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "downOutFile", new Object[]{rpaReqMap});
        Object errcode = resultMap.get("errcode");
        JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(resultMap));
        logger.info("rpaResponse:" + jsonObject);
        if(ErrorType.SUCCESS.getErrcode().equals(errcode)){
            item.set("detailexecutionstatus", "2");
            return generateOneBatchQueryLog(dynamicObject, item, invoices, invoicesFilter, queryseq, isShouGou, jsonObject);
        } else {
            // When the response has no failInvoices, one entry holding only the response
            // description is built, so addItemFailReasons always receives a list.
            JSONArray failInvoices = jsonObject.getJSONArray("failInvoices");
            String description = jsonObject.getString("description");
            if(null == failInvoices){
                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("description",description);
                JSONArray jsonArray = new JSONArray();
                jsonArray.add(jsonObject1);
                jsonObject.put("failInvoices",jsonArray);
                failInvoices = jsonArray;
            }
            Set<String> cuurentFailDescriptions = new InvoiceAddServiceImpl().addItemFailReasons(failInvoices, item);
            logJson.put("invokeFailReason",cuurentFailDescriptions);
            return null;
        }
    }

    /**
     * invoiceTypes is "26" when the row's type equals the ALL_E_NORMAL code and "27" for any other
     * type; the caller fills the invoices list after this method returns.
     */
    private Map<String, Object> generateParam(DynamicObject item, String issueAccount, List<Map<String, Object>> invoicesList, String taxNo) {
        Map<String, Object> rpaReqMap = new HashMap<>();
        String invoiceType = item.getString("detailinvoicetype");
        String rimInvoicetype= InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)?"26":"27";
        rpaReqMap.put("taxNo",taxNo);
        rpaReqMap.put("account",issueAccount);
        rpaReqMap.put("snapshotMark",true);
        rpaReqMap.put("invoiceTypes",rimInvoicetype);
        rpaReqMap.put("invoices",invoicesList);
        return rpaReqMap;
    }

    /**
     * rpabatchsize is the number of successInvoices when that array is present, otherwise the
     * filtered count; beforerpasize is the unfiltered page size. mininvoicepk is the pk of the
     * last invoice on the page, which is the smallest id because of the id desc order, and it
     * becomes the resume cursor. Example: a page of 1000 with 990 kept and 985 reported successful
     * stores 985 and 1000.
     */
    private DynamicObject generateOneBatchQueryLog(DynamicObject dynamicObject, DynamicObject item, DynamicObject[] invoices, DynamicObject[] invoicesFilter, int queryseq, boolean isShouGou, JSONObject jsonObject) {
        JSONArray successInvoices = jsonObject.getJSONArray("successInvoices");
        int rpaBatchNum = invoicesFilter.length;
        if(null!= successInvoices){
            rpaBatchNum = successInvoices.size();
        }
        String batchNo = jsonObject.getString("batchNo");
        DynamicObject rimFileLog = BusinessDataServiceHelper.newDynamicObject("sim_imp_rim_file");
        rimFileLog.set("rpabatchno", batchNo);
        rimFileLog.set("impbatchno",dynamicObject.getString("billno"));
        rimFileLog.set("detailtaskno", item.getString("detailtaskno"));
        rimFileLog.set("rpabatchsize",rpaBatchNum);
        rimFileLog.set("beforerpasize",invoices.length);
        rimFileLog.set("rowcomplete", "0");
        rimFileLog.set("queryseq", queryseq);
        rimFileLog.set("mininvoicepk", invoices[invoices.length - 1].getPkValue());
        rimFileLog.set("createtime", new Date());
        rimFileLog.set("modifytime", new Date());
        rimFileLog.set("finish", "0");
        rimFileLog.set("ispurchase", isShouGou?"1":"0");
        return rimFileLog;
    }

    /**
     * Maps one invoice to the service's field names; fileTypes is always the single-element array
     * {-1}, and totalAmount is sent as text.
     */
    private void addOneInvoice2List(List<Map<String, Object>> invoicesList, String cityCode, DynamicObject obj) {
        int[] array ={-1};
        HashMap<String, Object> oneInvoiceMap = new HashMap<>();
        oneInvoiceMap.put("invoiceNo",obj.getString("invoiceno"));
        oneInvoiceMap.put("invoiceDate", kd.imc.sim.common.utils.DateUtils.formatDate(obj.getDate("issuetime"),
                kd.imc.sim.common.utils.DateUtils.FORMATTER_TIME));
        oneInvoiceMap.put("buyerTaxNo",obj.getString("buyertaxno"));
        oneInvoiceMap.put("buyerName",obj.getString("buyername"));
        oneInvoiceMap.put("salerTaxNo",obj.getString("salertaxno"));
        oneInvoiceMap.put("salerName",obj.getString("salername"));
        oneInvoiceMap.put("totalAmount",obj.getString("totalamount"));
        oneInvoiceMap.put("cityCode",cityCode);
        oneInvoiceMap.put("fileTypes",array);
        logger.info("oneInvoiceLog:"+JSONObject.toJSONString(oneInvoiceMap));
        invoicesList.add(oneInvoiceMap);
    }

    /**
     * Returns the tax city number of the enterprise whose number equals the tax number, or an
     * empty string when no such enterprise or city is found.
     */
    private String getCityCode(String taxNo) {
        DynamicObject[] epINfos = BusinessDataServiceHelper.load("bdm_enterprise_baseinfo", "tax_city",
                new QFilter("number", "=", taxNo).toArray());
        if(epINfos.length>0){
            DynamicObject taxCity = epINfos[0].getDynamicObject("tax_city");
            if(null != taxCity){
                return taxCity.getString("number");
            }
        }
        return "";
    }

    /**
     * 处理增票数据同步
     */
    public void saveInvoiceInterFaceData(DynamicObject dynamicObject) {
        // Interface path: the entry rows, one month each, are synced in order. A row at status 0
        // is first moved to 2 for datatype 1, or to 1 otherwise, and saved. Rows at 4 or 5 are
        // skipped, and rows at any other status run again. Once all rows are handled, the header
        // status is recomputed from the rows.
        String issueAccount = dynamicObject.getString("issueaccount");
        //处理计费账号
        if (StringUtils.isNotBlank(issueAccount)) {
            if (issueAccount.startsWith(",")) {
                issueAccount = issueAccount.substring(1);
            }
            if (issueAccount.endsWith(",")) {
                issueAccount = issueAccount.substring(0, issueAccount.length() - 1);
            }
        }
        DynamicObject epInfo = dynamicObject.getDynamicObject("epinfo");
        long orgId = epInfo.getLong("org.id");
        String taxNo = epInfo.getString("number");
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
        if (entryEntity != null && !entryEntity.isEmpty()) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject item = entryEntity.get(i);
                String executionStatus = item.getString("detailexecutionstatus");
                String dataType = dynamicObject.getString("datatype");
                boolean isInvoiceData = "1".equals(dataType);
                // This direct update bypasses updateData, so the header totals are not recomputed
                // at this point.
                if ("0".equals(executionStatus)) {
                    String detailexecutionstatus = isInvoiceData ? "2" : "1";
                    item.set("detailexecutionstatus", detailexecutionstatus);
                    entryEntity.set(i, item);
                    dynamicObject.set("entryentity", entryEntity);
                    ImcSaveServiceHelper.update(dynamicObject);
                } else if ("4".equals(executionStatus) || "5".equals(executionStatus)) {
                    continue;
                }

                boolean result ;
                if (isInvoiceData) {
                    // 同步发票数据
                    result = syncInvoiceData(dynamicObject, entryEntity, taxNo, orgId, issueAccount, i);
                }else {
                    // 同步发票状态数据
                    result = syncInvoiceStatus(dynamicObject, entryEntity, taxNo, orgId, issueAccount, i);
                }

                // false comes from updateEntry or updateData when the stored header status is 5,
                // so the remaining rows are not processed in this run.
                if (!result) {
                    break;
                }

            }
        }

        entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
        if (entryEntity != null && !entryEntity.isEmpty()) {
            // Header status from the rows: any row at 2 decides the result at once; all rows at 4
            // give 4; all rows at 5 give 5; no row at 3, 4 or 5 gives 0; any other mix gives 3.
            // Example: rows at 4, 5 and 4 give 3, and rows at 1 and 1 give 0.
            String executionStatusOriginal = dynamicObject.getString("executionstatus");
            String executionStatusNew = null;
            String executionStatus;

            int adds = entryEntity.size();
            int addSuccess = 0;
            int addFail = 0;
            int addPart = 0;
            for (DynamicObject item : entryEntity) {
                executionStatus = item.getString("detailexecutionstatus");
                if ("2".equals(executionStatus)) {
                    executionStatusNew = "2";
                    break;
                } else if ("4".equals(executionStatus)) {
                    addSuccess = addSuccess + 1;
                } else if ("5".equals(executionStatus)) {
                    addFail = addFail + 1;
                } else if ("3".equals(executionStatus)) {
                    addPart = addPart + 1;
                }
            }

            if (executionStatusNew == null) {
                if (adds == addSuccess) {
                    executionStatusNew = "4";
                } else if (adds == addFail) {
                    executionStatusNew = "5";
                } else {
                    if (addPart == 0 && addFail == 0 && addSuccess == 0) {
                        executionStatusNew = "0";
                    } else {
                        executionStatusNew = "3";
                    }
                }
            }
            // The header is saved only when its status actually changed.
            if (!executionStatusNew.equals(executionStatusOriginal)){
                dynamicObject.set("executionstatus", executionStatusNew);
                ImcSaveServiceHelper.update(dynamicObject);
            }
        }

    }

    /**
     * Status sync for one entry row. Every qualifying invoice of the month is staged day by day
     * and the row is marked 2. Each staged invoice is then queried, either through RPA
     * (downloadchannel 2) or one at a time, and the row's final status is set from the staged
     * total and the success count.
     */
    private boolean syncInvoiceStatus(DynamicObject dynamicObject, DynamicObjectCollection entryEntity, String taxNo
            , long orgId, String account, int entryIndex) {
        DynamicObject item = entryEntity.get(entryIndex);
        String invoiceDate = item.getString("detailinvoicedate");
        String invoiceTypeStr = item.getString("detailinvoicetype");
        List<String> invoiceTypes = CollectionsUtils.getListFromStr(invoiceTypeStr);
        YearMonth yearMonth = YearMonth.parse(invoiceDate);
        LocalDateTime start = yearMonth.atDay(1).atStartOfDay();
        // The month ends on its last day at 23:59:59; for the current month the end is yesterday
        // at 23:59:59, so on the first day of a month the loop below does not run.
        LocalDateTime end = yearMonth.atEndOfMonth().atTime(23, 59, 59);
        YearMonth thisMonth = YearMonth.now();
        if (yearMonth.equals(thisMonth)) {
            end = LocalDate.now().minusDays(1).atTime(23, 59, 59);
        }
        int totalNum = 0;
        // One query per calendar day, starting at midnight; a 30-day month takes 30 passes, and
        // totalNum accumulates across them.
        while(start.isBefore(end) || start.isEqual(end)) {
            QFilter qFilter = getInvoiceDataQFilter(invoiceTypes, taxNo, start);
            totalNum = syncInvoiceDataToSt(dynamicObject, item , entryIndex,
                    qFilter, totalNum, orgId, account);
            start = start.plusDays(1);
        }
        // 持久化同步数据的数量
        boolean result = updateEntry(dynamicObject, entryIndex, "detailexecutionstatus", "2");
        if (!result) {
            return false;
        }
        String downloadChannel = dynamicObject.getString("downloadchannel");
        boolean isRpa = "2".equals(downloadChannel);
        // 同步查询发票状态数据
        int successTotal;
        if(isRpa) {
            successTotal = asyncInvoiceDataFromSt(dynamicObject, taxNo, item , entryIndex);
        }else {
            successTotal = syncInvoiceDataFromSt(dynamicObject, item , entryIndex);
        }

        // The status defaults to 3. Invoices staged but no success gives 5; equal counts give 4,
        // which includes 0 of 0; -1 from the RPA path gives 2, so the row runs again on a later
        // run. Example: 10 of 10 gives 4, 7 of 10 gives 3, and 0 of 10 gives 5.
        String finalRecordStetus ="3";
        if(totalNum!= 0 && successTotal==0){
            finalRecordStetus ="5";
        }else if(totalNum==successTotal){
            finalRecordStetus ="4";
        }else if(successTotal==-1){
            finalRecordStetus ="2";

        }
        return updateEntry(dynamicObject, entryIndex, "detailexecutionstatus", finalRecordStetus);
    }

    /**
     * Here item is the import header and dynamicObject is the entry row, as syncInvoiceStatus
     * passes them. Staged rows at status 0 or 1 are read 200 at a time and each is queried through
     * queryRedInfoPre, which moves it to 4 or 5. That takes the row out of the filter, so
     * reloading the first page reaches the next rows. The loop ends on an empty page or when
     * updateEntry reports a stopped header.
     */
    private int syncInvoiceDataFromSt(DynamicObject item, DynamicObject dynamicObject, int entryIndex) {
        String batchNo = item.getString("billno");
        Object entryId = dynamicObject.getPkValue();

        QFilter qFilter = getInvoiceStQFilter(batchNo, entryId, true);
        int successNum = 0;
        String downloadChannel = item.getString("downloadchannel");
        boolean isRpa = "2".equals(downloadChannel);

        boolean result;
        do {
            DynamicObject[] dataArr = BusinessDataServiceHelper.load("sim_his_inv_data_imp_st","id", qFilter.toArray(),
                    "id", 200);
            if (dataArr == null || dataArr.length == 0) {
                break;
            }

            for (DynamicObject dataPri : dataArr) {
                // The page loaded only ids, so each staging row is reloaded in full before it is
                // queried.
                DynamicObject data = BusinessDataServiceHelper.loadSingle(dataPri.getPkValue(),"sim_his_inv_data_imp_st");
                successNum = successNum + queryRedInfoPre(data,isRpa);
            }
            result = updateEntry(item, entryIndex, "detailsuccessnum", successNum);
        }while (result);
        // The returned count comes from the database (status 4 rows of this entry) and so includes
        // rows finished in earlier runs; the stored detailsuccessnum is corrected when it differs.
        int totalSuccessNum = getSyncInvoiceStSuccessNum(entryId);
        if(totalSuccessNum !=successNum){
            updateEntry(item, entryIndex, "detailsuccessnum", totalSuccessNum);
        }
        return totalSuccessNum;
    }


    /**
     * Here item is the import header and dynamicObject is the entry row. The RPA flow has two
     * steps: requests are sent for staged rows at status 0 or 1, then results are collected for
     * rows at status 2. The success count comes from the database, and -1 is returned when the
     * result helper reports true; syncInvoiceStatus turns -1 into row status 2.
     */
    private int asyncInvoiceDataFromSt(DynamicObject item, String taxNo, DynamicObject dynamicObject, int entryIndex) {
        String batchNo = item.getString("billno");
        Object entryId = dynamicObject.getPkValue();
        QFilter qFilter = getInvoiceStQFilter(batchNo, entryId, true);
        String account = item.getString("issueaccount");
        // A leading and a trailing comma are removed from the account here.
        if (account != null && account.startsWith(",")) {
            account = account.substring(1);
        }
        if (account != null && account.endsWith(",")) {
            account = account.substring(0, account.length() - 1);
        }

        boolean result;
        // 发送请求
        DataSyncHelper.asyncQueryInvoicePurposeStatusReqToRpa(account, taxNo, qFilter);
        // 更新状态成功状态
        updateEntry(item, entryIndex, "detailexecutionstatus", "2");
        qFilter = getInvoiceStQFilter(batchNo, entryId, false);
        // 获取请求结果
        result =DataSyncHelper.asyncQueryInvoicePurposeStatusRespFromRpa(account, taxNo, qFilter);
        int successNum = getSyncInvoiceStSuccessNum(entryId);
        updateEntry(item, entryIndex, "detailsuccessnum", successNum);
        if(result){
            return  -1;
        }
        return successNum;
    }

    /**
     * Runs QUERY_STATUS_SUCCESS_SQL with status 4 on the taxc route and reads the single count
     * row; a null DataSet gives 0.
     */
    private int getSyncInvoiceStSuccessNum(Object entryId) {
        int successNum = 0;
        String executionStatus = "4";
        String sql = String.format(QUERY_STATUS_SUCCESS_SQL, executionStatus, entryId);
        try (DataSet dataSet = DB.queryDataSet("getSyncInvoiceStSuccessNum",new DBRoute("taxc"), sql)) {
            if (dataSet != null) {
                successNum = dataSet.next().getLong("count").intValue();
            }
        }
        return successNum;
    }


    /**
     * Queries one staged invoice, passing keylabel as the applicant; the RPA variant also receives
     * the billing account. A success value of 1 sets status 4 and any other value sets 5. The
     * failure message is stored and the row saved, and the raw success value is returned for the
     * caller to add to its count.
     */
    private int queryRedInfoPre(DynamicObject data, boolean isRpa) {
        String applicant = data.getString("keylabel");
        String sellerTaxNo = data.getString("salertaxno");
        String buyerTaxNo = data.getString("buyertaxno");
        String account = data.getString("issueaccount");
        String invoiceCode = data.getString("invoicecode");
        String invoiceNo = data.getString("invoiceno");
        String invoiceType = data.getString("invoicetype");
        String invoiceDate = data.getString("invoicedate");
        Object invoiceId = data.get("invoiceid");
        JSONObject resultJson ;
        if (isRpa) {
            resultJson = DataSyncHelper.queryRedInfoPreRpa(applicant,
                    sellerTaxNo, buyerTaxNo, account, invoiceCode, invoiceNo, invoiceType, invoiceDate, invoiceId);
        } else {
            resultJson = DataSyncHelper.queryRedInfoPreLeqi(applicant,
                    sellerTaxNo, buyerTaxNo, invoiceCode, invoiceNo, invoiceType, invoiceDate, invoiceId);
        }
        int success = resultJson.getIntValue("success");
        String failMsg = resultJson.getString("failMsg");
        String executionStatus = success == 1 ? "4" : "5";
        data.set("executionstatus", executionStatus);
        data.set("failreason", failMsg);
        ImcSaveServiceHelper.update(data);
        return success;
    }

    /**
     * flag true selects this entry's staged rows that still have to be sent (status 0 or 1); false
     * selects the rows awaiting a result (status 2).
     */
    private QFilter getInvoiceStQFilter(String batchNo, Object entryId, boolean flag) {
        QFilter qFilter = new QFilter("billno", "=", batchNo);
        qFilter.and("importentryid", "=", entryId);
        if (flag) {
            QFilter status = new QFilter("executionstatus", "=", "0");
            status.or("executionstatus", "=", "1");
            qFilter.and(status);
        }else {
            qFilter.and("executionstatus", "=", "2");
        }
        return  qFilter;
    }

    /**
     * Loads one day's invoices 200 at a time, ordered by issuetime, with index advancing by one
     * per page, and creates a staging row for each invoice that has none yet for this entry.
     * Existing staging rows are left as they are, but every loaded invoice still adds to totalNum,
     * whether it was staged now or earlier.
     */
    private int syncInvoiceDataToSt(DynamicObject dynamicObject, DynamicObject detailObj, int entryIndex
            , QFilter qFilter, int totalNum, long orgId, String issueAccount) {

        int one = 200;

        String batchNo = dynamicObject.getString("billno");
        String downloadChannel = dynamicObject.getString("downloadchannel");

        Object entryId = detailObj.getPkValue();
        int index = 0;
        while (true) {
            DynamicObject[] dataArr = BusinessDataServiceHelper.load("sim_vatinvoice", INVOICE_FIELDS,
                    qFilter.toArray(), "issuetime", index, one);
            if (dataArr == null || dataArr.length == 0) {
                return totalNum;
            }
            totalNum = totalNum + dataArr.length;
            List<DynamicObject> invoiceStatusDataList = new ArrayList<>(dataArr.length);
            for (DynamicObject invoiceData : dataArr) {
                Object invoiceId = invoiceData.getPkValue();
                DynamicObject stagingRow = queryInvoiceSdByInvoiceId(invoiceId, entryId);
                if (stagingRow == null) {
                    stagingRow = BusinessDataServiceHelper.newDynamicObject("sim_his_inv_data_imp_st");
                    stagingRow.set("billno", batchNo);
                    stagingRow.set("org", orgId);
                    stagingRow.set("downloadchannel",downloadChannel);
                    stagingRow.set("invoicecode",
                            invoiceData.getString("invoicecode"));
                    stagingRow.set("invoiceno",
                            invoiceData.getString("invoiceno"));
                    String alletaxinvoiceno = invoiceData.getString("alletaxinvoiceno");
                    // An alletaxinvoiceno of "--" is stored as an empty string.
                    if ("--".equals(alletaxinvoiceno)) {
                        alletaxinvoiceno = "";
                    }
                    stagingRow.set("alletaxinvoiceno",alletaxinvoiceno);
                    String invoiceType = invoiceData.getString("invoicetype");
                    stagingRow.set("invoicetype", invoiceType);

                    Date issuetime = invoiceData.getDate("issuetime");
                    if(issuetime != null) {
                        String date = kd.imc.sim.common.utils.DateUtils.formatDate(issuetime,
                                kd.imc.sim.common.utils.DateUtils.FORMATTER_TIME);
                        stagingRow.set( "invoicedate",date);
                    }

                    String specialtypeStr = invoiceData.getString("specialtype");
                    SpecialTypeEnum typeEnum = SpecialTypeEnum.getSpecialTypeByValue(specialtypeStr);
                    String keyLabel = "1";
                    String buyerTaxNo = invoiceData.getString("buyertaxno");
                    String sellerTaxNo = invoiceData.getString("salertaxno");
                    // For the two agricultural-purchase special types, keylabel becomes 2 and the
                    // buyer and seller tax numbers swap, so the staged seller is the invoice's
                    // buyer.
                    if (SpecialTypeEnum.PURCHASE_OF_AGRICULTURAL_PRODUCTS == typeEnum
                            || SpecialTypeEnum.PURCHASE_OF_AGRICULTURAL_PRODUCTS_02 == typeEnum) {
                        keyLabel = "2";
                        buyerTaxNo = invoiceData.getString("salertaxno");
                        sellerTaxNo = invoiceData.getString("buyertaxno");
                    }
                    stagingRow.set("specialtype", specialtypeStr);
                    stagingRow.set("issueaccount", issueAccount);
                    stagingRow.set("salertaxno", sellerTaxNo);
                    stagingRow.set("buyertaxno", buyerTaxNo);
                    stagingRow.set("keylabel", keyLabel);
                    stagingRow.set("importentryid", entryId);
                    stagingRow.set("invoiceid", invoiceId);
                    // New staging rows start at status 0, which the query phase picks up.
                    stagingRow.set("executionstatus", "0");
                    invoiceStatusDataList.add(stagingRow);
                }

            }

            // The running total is stored before the page is saved; if the header has been
            // stopped, the page's new staging rows are not saved and the method returns.
            boolean result = updateEntry(dynamicObject, entryIndex, "detailtotalnum", totalNum);
            if (!result) {
                return totalNum;
            }
            ImcSaveServiceHelper.save(invoiceStatusDataList);
            index++;
        }
    }

    /**
     * Looks up the staging row for this entry and invoice by id only, then reloads it in full; the
     * result is null when no such row exists.
     */
    private DynamicObject queryInvoiceSdByInvoiceId(Object invoiceId, Object entryId) {
        QFilter qFilterC = new QFilter("importentryid", "=", entryId);
        qFilterC.and(new QFilter("invoiceid", "=", invoiceId));
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("sim_his_inv_data_imp_st", "id",
                qFilterC.toArray());
        if (dynamicObject != null) {
            dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(),
                    "sim_his_inv_data_imp_st");
        }
        return dynamicObject;
    }

    /**
     * Sets one field on the entry row at entryIndex and persists it through updateData; the change
     * stays on the in-memory object even when updateData returns false.
     */
    private boolean updateEntry(DynamicObject dynamicObject, int entryIndex, String fieldKey, Object value) {
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
        DynamicObject item = entryEntity.get(entryIndex);
        item.set(fieldKey, value);
        entryEntity.set(entryIndex, item);
        dynamicObject.set("entryentity", entryEntity);
        return updateData(dynamicObject);
    }



    /**
     * True when invoiceType equals the code of PAPER_SPECIAL_INVOICE, ALL_E_SPECIAL or
     * ELECTRICAL_SPECIAL_INVOICE.
     */
    private boolean specialInvoiceType(String invoiceType) {
        return InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceType) || InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType)
                || InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invoiceType);
    }

    /**
     * Selects invoices of the listed types sold by the tax number, with issuetype 0 and
     * invoicestatus 0, issued on the same calendar day as start, from start up to 23:59:59
     * inclusive.
     */
    private QFilter getInvoiceDataQFilter(List<String> invoiceTypeList, String taxNo, LocalDateTime start) {
        QFilter qFilter;
        qFilter = new QFilter("invoicetype", "in", invoiceTypeList);
        qFilter.and("salertaxno", "=", taxNo);
        qFilter.and("issuetype", "=", "0");
        qFilter.and("invoicestatus", "=", "0");
        LocalDateTime end = start.withHour(23).withMinute(59).withSecond(59);

        qFilter.and("issuetime", ">=", start);
        qFilter.and("issuetime", "<=", end);
        return qFilter;
    }



    /**
     * Invoice data sync for one entry row through an apply-then-poll task. The task number is
     * stored on the row as soon as it is obtained, so a later run polls the same task instead of
     * applying again. A null poll result means the task is not finished: the method returns true
     * without touching the row, which stays at 2 and is polled again later. Any other outcome sets
     * the row to 4 or 5 and saves it through updateData.
     */
    private boolean syncInvoiceData(DynamicObject dynamicObject, DynamicObjectCollection entryEntity,
                                    String taxNo, long orgId, String account, int entryIndex) {
        DynamicObject item = entryEntity.get(entryIndex);
        String invoiceDate = item.getString("detailinvoicedate");
        YearMonth yearMonth = YearMonth.parse(invoiceDate);
        // The range runs from the month's first day to its last day, capped at yesterday.
        String startDate = yearMonth.atDay(1).format(kd.imc.sim.common.utils.DateUtils.FORMATTER_DATE);
        LocalDate localDate = yearMonth.atEndOfMonth();
        LocalDate yesterday = LocalDate.now().minus(1, ChronoUnit.DAYS);
        if(localDate.isAfter(yesterday)) {
            localDate = yesterday;
        }
        String endDate = localDate.format(kd.imc.sim.common.utils.DateUtils.FORMATTER_DATE);

        String invoiceType = item.getString("detailinvoicetype");
        SyncQueryInvoiceDTO body = new SyncQueryInvoiceDTO();
        body.setStartDate(startDate);
        body.setEndDate(endDate);
        body.setTaxNo(taxNo);
        body.setOrgId(orgId);
        body.setAccount(account);
        body.setFromHistorySync(true);
        // The row's original type code is kept as oldInvoiceType; the RPA poll uses it to choose
        // between the used-car, vehicle and full-invoice response types.
        body.setOldInvoiceType(invoiceType);
        boolean successFlag = Boolean.FALSE;
        try {
            String downloadChannel = dynamicObject.getString("downloadchannel");
            String taskNo = item.getString("detailtaskno");
            boolean isRpa = "2".equals(downloadChannel);
            // The row's code is mapped to its base code; on the RPA channel a blank mapping
            // becomes "-1", which asyncQueryInvoiceDataReq parses as the requested type.
            invoiceType = InvoiceType.getBaseCodeByInvoiceTypeCode(invoiceType);
            if (isRpa && StringUtils.isBlank(invoiceType)) {
                invoiceType = "-1";
            }
            body.setInvoiceType(invoiceType);
            if (StringUtils.isEmpty(taskNo)) {
                if (isRpa) {
                    // 异步同步发票
                    taskNo = asyncQueryInvoiceDataReq(body);
                } else {
                    // 乐企同步发票
                    taskNo = syncInvoiceDataFromLeqiApply(body);
                }
                if (StringUtils.isNotEmpty(taskNo)) {
                    // Saving the task number fails only when the header has been stopped, and in
                    // that case the row is not polled.
                    boolean updateFlag = updateEntry(dynamicObject, entryIndex, "detailtaskno", taskNo);
                    if (!updateFlag) {
                        return Boolean.FALSE;
                    }
                }
            }
            Map<String, Integer> resultMap;
            if (isRpa) {
                resultMap = asyncQueryInvoiceDataRsp(taskNo, body);
            }else {
                resultMap = syncInvoiceDataFromLeqiQuery(taskNo);
            }
            if (resultMap == null) {
                return Boolean.TRUE;
            }

            Integer totalNum = resultMap.get("TOTAL_NUM");
            Integer successNum = resultMap.get("SUCCESS_NUM");
            item.set("detailtotalnum", totalNum);
            item.set("detailsuccessnum", successNum);
            item.set("detailexecutionstatus", "4");
            item.set("detailfailreason", ErrorType.SUCCESS.getDescription());
            successFlag = Boolean.TRUE;
        }catch (MsgException e) {
            logger.error("SimHisInvDataImportTask msgException", e);
            // This one message, meaning no synced invoice data was found, counts as success with
            // zero counts; any other message fails the row with that message as its reason.
            if (ResManager.loadKDString("未查询到同步的发票数据",
                    "SimHisInvDataImportTask_2", "imc-sim-formplugin").equals(e.getErrorMsg())) {
                item.set("detailtotalnum", 0);
                item.set("detailsuccessnum", 0);
                item.set("detailexecutionstatus", "4");
                successFlag = Boolean.TRUE;
            }
            item.set("detailfailreason", e.getErrorMsg());
        } catch (Exception e) {
            logger.error("SimHisInvDataImportTask exception", e);
            // Unexpected errors fail the row with a message that carries the request's trace id.
            item.set("detailfailreason",
                    String.format(ResManager.loadKDString("内部处理异常，traceid为[%s]",
                            "SimHisInvDataImportTask_0", "imc-sim-formplugin"), RequestContext.get().getTraceId()));
        }
        if (!successFlag) {
            item.set("detailexecutionstatus", "5");
        }
        entryEntity.set(entryIndex, item);
        dynamicObject.set("entryentity", entryEntity);
        return updateData(dynamicObject);
    }

    /**
     * Applies for a sync task through the outInvoiceApply method of the imc/rim FpzsService, with
     * dataType 2 and the month range, and returns data.batchNo as the task number. A non-success
     * errcode throws with the service description; a null response or null data throws the
     * empty-result message.
     */
    private String syncInvoiceDataFromLeqiApply(SyncQueryInvoiceDTO body) {
        Map<String, Object> param = new HashMap<>(5);
        param.put("invoiceType", body.getInvoiceType());
        param.put("taxNo", body.getTaxNo());
        param.put("orgId", body.getOrgId());
        param.put("dataType", 2);
        param.put("firstDate", body.getStartDate());
        param.put("endDate", body.getEndDate());
        Map<String, Object> applyResponse = (Map<String, Object>)DispatchServiceHelper.invokeBizService(
                "imc", "rim", "FpzsService", "outInvoiceApply", new Object[]{param});
        logger.info("申请乐企发票数据同步任务，请求参数：{},返回参数：{}", param, applyResponse);
        if (applyResponse != null && applyResponse.get("data") != null) {
            String errCode = (String) applyResponse.get("errcode");
            if (!ErrorType.SUCCESS.getErrcode().equals(errCode)) {
                throw new MsgException(((String) applyResponse.get("description")));
            }
            Map<String, String> data = (Map<String, String>) applyResponse.get("data");
            return data.get("batchNo");
        }
        throw new MsgException(ResManager.loadKDString("申请同步任务返回结果为空",
            "SimHisInvDataImportTask_1", "imc-sim-formplugin"));
    }

    /**
     * Polls the task. Status success returns TOTAL_NUM and SUCCESS_NUM parsed from the text fields
     * totalNum and successNum; fail throws with the data's description; any other status returns
     * null, which syncInvoiceData treats as still running.
     */
    private Map<String, Integer> syncInvoiceDataFromLeqiQuery(String taskNo) {
        Map<String, Object> param = new HashMap<>(1);
        param.put("batchNo", taskNo);
        Map<String, Object> queryResponse = (Map<String, Object>)DispatchServiceHelper.invokeBizService(
                "imc", "rim", "FpzsService", "outInvoiceDownloadResult", new Object[]{param});
        logger.info("获取乐企发票数据同步任务结果，请求参数：{},返回参数：{}", param, queryResponse);
        if (queryResponse == null || queryResponse.get("data") == null) {
            throw new MsgException(ResManager.loadKDString("申请同步任务返回结果为空",
                "SimHisInvDataImportTask_1", "imc-sim-formplugin"));
        }
        String errCode = (String) queryResponse.get("errcode");
        if (!ErrorType.SUCCESS.getErrcode().equals(errCode)) {
            throw new MsgException(((String) queryResponse.get("description")));
        }
        Map<String, Object> data = (Map<String, Object>) queryResponse.get("data");
        String status = String.valueOf(data.get("status"));
        if ("success".equals(status)) {
            Map<String, Integer> resultMap = new HashMap<>(2);
            resultMap.put("TOTAL_NUM", Integer.parseInt((String) data.get("totalNum")));
            resultMap.put("SUCCESS_NUM", Integer.parseInt((String) data.get("successNum")));
            return resultMap;
        } else if ("fail".equals(status)){
            throw new MsgException(((String) data.get("description")));
        }
        return null;
    }

    /**
     * RPA apply: one request for a single invoice type, with dataType 2, channelType 2 and the
     * month range. Every failure path, including exceptions from the call or from parsing the
     * type, ends in a single MsgException with the collected message. Success with data returns
     * batchNo; success without data fails with the empty-result message.
     */
    private String asyncQueryInvoiceDataReq(SyncQueryInvoiceDTO body) {
        String failMsg = StringUtils.EMPTY;
        String batchNo = null;
        try {
            AllEleInvoiceApplyAsyncRequestDTO requestDTO =
                    new AllEleInvoiceApplyAsyncRequestDTO();
            requestDTO.setDataType(2);
            requestDTO.setAccount(body.getAccount());
            List<Integer> invoiceTypes = new ArrayList<>(1);
            invoiceTypes.add(Integer.parseInt(body.getInvoiceType()));
            requestDTO.setInvoiceTypes(invoiceTypes);
            requestDTO.setStartDate(body.getStartDate());
            requestDTO.setEndDate(body.getEndDate());
            requestDTO.setRequest_path(
                    AllEleInterfaceTypeEnum.ASYNC_QUERY_INVOICE_DATA_STATUS_REQ.getRequestPath());
            requestDTO.setCombinePatch(
                    AllEleInterfaceTypeEnum.ASYNC_QUERY_INVOICE_DATA_STATUS_REQ.getCombinePath());

            requestDTO.setChannelType("2");

            logger.info("asyncQueryInvoiceDataReq start:{}", JSON.toJSONString(requestDTO));
            AllEleResponseDTO<JSONObject> response =
                    AllEleServiceHelper.doPost(body.getTaxNo(), requestDTO, JSONObject.class);
            logger.info("asyncQueryInvoiceDataReq end:{}", JSON.toJSONString(response));

            if (response.getSuccess()) {
                JSONObject responseData = response.getData();
                if (responseData != null) {
                    batchNo = responseData.getString("batchNo");
                } else {
                    failMsg = ResManager.loadKDString("申请同步任务返回结果为空",
                            "SimHisInvDataImportTask_1", "imc-sim-formplugin");
                }
            } else {
                failMsg = response.getDescription();
            }
        } catch (Exception e) {
            failMsg = String.format(
                    ResManager.loadKDString("查询失败：%s", "SimHisInvDataImportTask_3",
                            "imc-sim-formplugin"), e.getMessage());
        }
        if (StringUtils.isNotEmpty(failMsg)) {
            throw new MsgException(failMsg);
        }
        return batchNo;
    }

    /**
     * Collects the whole task result page by page, 200 per page. Page 1 gives the total, and the
     * page count is the total divided by 200, rounded up; for example, 450 gives 3 pages, so pages
     * 2 and 3 follow. A page that returns null, or any exception other than MsgException, makes
     * the whole result null, meaning not ready. MsgException is passed on so that the row fails.
     */
    private Map<String, Integer> asyncQueryInvoiceDataRsp(String taskNo, SyncQueryInvoiceDTO body) {
        AllEleInvoiceQueryAsyncRequestDTO requestDTO = new AllEleInvoiceQueryAsyncRequestDTO();
        requestDTO.setAccount(body.getAccount());
        requestDTO.setBatchNo(taskNo);
        requestDTO.setPageSize(200);
        requestDTO.setCurrentPage(1);
        requestDTO.setRequest_path(
                AllEleInterfaceTypeEnum.ASYNC_QUERY_INVOICE_DATA_STATUS_RSP.getRequestPath());
        requestDTO.setCombinePatch(
                AllEleInterfaceTypeEnum.ASYNC_QUERY_INVOICE_DATA_STATUS_RSP.getCombinePath());

        // 设置公共参数
        requestDTO.setChannelType("2");

        Map<String, Integer> resultMap = new HashMap<String, Integer>(2);
        // 请求批次号查询
        int totalNum = 0;
        int successNum = 0;
        try {
            Map<String, Integer> firstMap = asyncQueryInvoiceDataRsp(requestDTO, body);
            if (firstMap == null) {
                return null;
            }
            totalNum = firstMap.get("TOTAL_NUM");
            successNum = successNum + firstMap.get("SUCCESS_NUM");
            int times = totalNum / 200;
            if (totalNum % 200 > 0) {
                times++;
            }

            for (int i = 1; i < times; i++) {
                requestDTO.setCurrentPage(i + 1);
                Map<String, Integer> currentResultMap = asyncQueryInvoiceDataRsp(requestDTO, body);
                if (currentResultMap == null) {
                    return null;
                }
                successNum = successNum + currentResultMap.get("SUCCESS_NUM");
            }
        } catch (MsgException ex) {
            throw ex;
        } catch (Exception e) {
            logger.error("asyncQueryInvoiceDataRsp exception", e);
            return null;
        }
        resultMap.put("TOTAL_NUM", totalNum);
        resultMap.put("SUCCESS_NUM", successNum);
        return resultMap;
    }

    /**
     * Fetches one page, retrying only on unexpected exceptions, with up to 3 attempts. The
     * response type follows oldInvoiceType: used-car, vehicle or full invoice. A null response, a
     * blank errcode or errcode 1307 returns null at once, and an unsuccessful response throws with
     * its description. A successful page has its invoices saved through SyncDevInvoiceTask and
     * returns the page's totalElement together with the number saved. Three failed attempts give
     * null.
     */
    private Map<String, Integer> asyncQueryInvoiceDataRsp(
            AllEleInvoiceQueryAsyncRequestDTO requestDTO, SyncQueryInvoiceDTO body) {
        int totalNum = 0;
        int successNum = 0;
        boolean isException = true;
        // 仅在出现异常时重试，最多三次
        for (int retryCount = 0; retryCount < 3; retryCount++) {
            try {
                AllEleResponseListDTO<UsedCarFullInvoiceResponseDTO> responseUsedCarListDTO = null;
                AllEleResponseListDTO<VehicleInvoiceResponseDTO> responseVehicleListDTO = null;
                AllEleResponseListDTO<AllEleFullInvoiceResponseDTO> responseListDTO = null;
                logger.info("asyncQueryInvoiceDataRsp start:{}", JSON.toJSONString(requestDTO));
                String oldInvoiceType = body.getOldInvoiceType();

                boolean jdcJDInvoice = InvoiceUtils.isUsedCarInvoice(oldInvoiceType);
                boolean vehicleInvoice = InvoiceUtils.isVehicleInvoice(oldInvoiceType);
                List<AllVehicleBillResponseDTO> vehicleBillResponseData = new ArrayList<>();
                // 存储invoiceCode，invoiceNo的set
                Set<String> invoiceReplaySet = null;
                String errorCode = null;
                boolean isResponseNull = false;
                boolean isSuccess = false;
                String description = null;
                List<VehicleInvoiceResponseDTO> vehicleData = null;
                List<UsedCarFullInvoiceResponseDTO> usedCarData = null;
                if (jdcJDInvoice) {
                    responseUsedCarListDTO = AllEleServiceHelper.doPostList(body.getTaxNo(),
                        requestDTO, UsedCarFullInvoiceResponseDTO.class);
                    isResponseNull = null == responseUsedCarListDTO;
                    if (!isResponseNull) {
                        errorCode = responseUsedCarListDTO.getErrcode();
                        description = responseUsedCarListDTO.getDescription();
                        isSuccess = responseUsedCarListDTO.getSuccess();
                        totalNum = responseUsedCarListDTO.getTotalElement();
                        usedCarData = responseUsedCarListDTO.getData();
                    }
                } else if (vehicleInvoice) {
                    responseVehicleListDTO = AllEleServiceHelper.doPostList(body.getTaxNo(),
                        requestDTO, VehicleInvoiceResponseDTO.class);
                    isResponseNull = null == responseVehicleListDTO;
                    if (!isResponseNull) {
                        errorCode = responseVehicleListDTO.getErrcode();
                        description = responseVehicleListDTO.getDescription();
                        isSuccess = responseVehicleListDTO.getSuccess();
                        totalNum = responseVehicleListDTO.getTotalElement();
                        vehicleData = responseVehicleListDTO.getData();
                    }
                } else {
                    responseListDTO = AllEleServiceHelper.doPostList(body.getTaxNo(), requestDTO,
                        AllEleFullInvoiceResponseDTO.class);
                    isResponseNull = null == responseListDTO;
                    if (!isResponseNull) {
                        errorCode = responseListDTO.getErrcode();
                        description = responseListDTO.getDescription();
                        isSuccess = responseListDTO.getSuccess();
                        totalNum = responseListDTO.getTotalElement();
                    }
                }
                logger.info("asyncQueryInvoiceDataRsp end:{}", JSON.toJSONString(responseListDTO));
                if (isResponseNull || StringUtils.isBlank(errorCode)
                        || "1307".equals(errorCode)) {
                    return null;
                } else {
                    if (!isSuccess) {
                        throw new MsgException(description);
                    } else {
                        // A fresh set is handed to the save helpers for each page.
                        invoiceReplaySet = new HashSet<>();
                        if (jdcJDInvoice || vehicleInvoice) {
                            // Vehicle and used-car data are both collected as
                            // AllVehicleBillResponseDTO and saved through a single helper.
                            if (vehicleInvoice && responseVehicleListDTO != null) {
                                // 发票信息不为空，才保存发票同步情况
                                Collections.addAll(vehicleBillResponseData,
                                    responseVehicleListDTO.getData()
                                        .toArray(new AllVehicleBillResponseDTO[] {}));
                            }
                            if (jdcJDInvoice && responseUsedCarListDTO != null) {
                                // 发票信息不为空，才保存发票同步情况
                                Collections.addAll(vehicleBillResponseData,
                                    responseUsedCarListDTO.getData()
                                        .toArray(new AllVehicleBillResponseDTO[] {}));
                            }
                            successNum += SyncDevInvoiceTask.saveEleVehicleInvoiceData(
                                    invoiceReplaySet, vehicleBillResponseData, body);
                        } else {
                            List<AllEleFullInvoiceResponseDTO> data = responseListDTO.getData();
                            successNum = successNum + SyncDevInvoiceTask.saveEleFullInvoiceData(
                                    invoiceReplaySet, data, body);
                        }
                        isException = false;
                        break;
                    }

                }
            } catch (MsgException ex) {
                throw ex;
            } catch (Exception e) {
                logger.error("asyncQueryInvoiceDataRsp exception", e);
            }
        }
        if (isException) {
            return null;
        }
        Map<String, Integer> resultMap = new HashMap<String, Integer>(2);
        resultMap.put("TOTAL_NUM", totalNum);
        resultMap.put("SUCCESS_NUM", successNum);
        return resultMap;
    }

    /**
     * Reloads the stored header; if its status is 5, nothing is saved and false is returned, which
     * callers treat as a stop. Otherwise the header totals become the sums of the rows' counts and
     * the status is derived. Any row that is blank, 0, 1 or 2 keeps the header at 2. Once all rows
     * are settled, all rows at 4 give 4, a zero success sum gives 5, and anything else gives 3.
     * Example: a row at 4 with 10/10 and a row at 5 with 8/0 give totals 18/10 and status 3.
     */
    private boolean updateData(DynamicObject dynamicObject) {
        DynamicObject dynamicObjectDB = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(),
                dynamicObject.getDynamicObjectType());
        String executionStatus = dynamicObjectDB.getString("executionstatus");
        if ("5".equals(executionStatus)){
            return false;
        }
        int totalNum = 0;
        int successNum = 0;
        boolean isSuccess = Boolean.TRUE;
        boolean isFinished = Boolean.TRUE;
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection(
                "entryentity");
        for (DynamicObject item : entryEntity) {
            String currentStatus = item.getString("detailexecutionstatus");
            if (StringUtils.isBlank(currentStatus)
                    || "0".equals(currentStatus)
                    || "2".equals(currentStatus)
                    || "1".equals(currentStatus)){
                isFinished = Boolean.FALSE;
            }
            if (isSuccess && !"4".equals(currentStatus)){
                isSuccess = Boolean.FALSE;
            }
            totalNum = totalNum + item.getInt("detailtotalnum");
            successNum = successNum + item.getInt("detailsuccessnum");
        }
        dynamicObject.set("totalnum", totalNum);
        dynamicObject.set("successnum", successNum);
        if (isFinished) {
            if (isSuccess) {
                dynamicObject.set("executionstatus", "4");
            } else if (successNum == 0) {
                dynamicObject.set("executionstatus", "5");
            } else {
                dynamicObject.set("executionstatus", "3");
            }
        } else {
            dynamicObject.set("executionstatus", "2");
        }
        ImcSaveServiceHelper.update(dynamicObject);
        return true;
    }


    /**
     * File import: reloads the request and takes the shared file lock, waiting at most 600*10 =
     * 6000 ms. If the lock is busy, the method returns without saving, and the request stays at
     * status 2 for a later run. The first attachment in attachmentpanel is parsed by
     * TaxInvoiceImportUtil.parseTaxFile, whose total, success and errMap set the counts, the error
     * rows and the status.
     */
    private void execInvoiceFileData(DynamicObject obj) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(obj.get("id"),
                "sim_his_inv_data_import");
        try (DLock lock = DLock.create(TASK_NAME_FILE)) {
            if (!lock.tryLock( 600 * 10L)) {
                return;
            }
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("sim_his_inv_data_import",
                    dynamicObject.getPkValue(), "attachmentpanel");
            int status = 1;
            long start = System.currentTimeMillis();
            if (attachments != null && !attachments.isEmpty()) {
                try {
                    dynamicObject.set("modifytime", new Date());
                    // Only the relativeUrl and name of the first attachment reach the parser;
                    // further attachments are not read.
                    String url = (String) attachments.get(0).get("relativeUrl");
                    String fileName = (String) attachments.get(0).get("name");
                    logger.info("定时任务->历史发票数据导入,处理文件任务，URL:{}", url);
                    TaxInvoiceImportUtil importUtils = new TaxInvoiceImportUtil();
                    JSONObject result = importUtils.parseTaxFile(null, url, fileName);
                    int totalCount = BigDecimalUtil.transDecimal(result.get("total")).intValue();
                    int successCount = BigDecimalUtil.transDecimal(result.get("success")).intValue();
                    dynamicObject.set("totalnum", result.getIntValue("total"));
                    dynamicObject.set("successnum", result.getIntValue("success"));
                    Map<String, String> errMap = (Map<String, String>) result.get("errMap");
                    // Parse errors replace all entry rows. Each key:value message becomes a row at
                    // status 5, cut to 100 characters, with up to 500 characters in
                    // detailfailreason_tag when the message is longer. The check after each added
                    // row stops the loop at 101 rows.
                    if (errMap != null && !errMap.isEmpty()) {
                        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                        entryentity.clear();
                        int i = 0;
                        for (Map.Entry<String, String> entry : errMap.entrySet()) {
                            i++;
                            DynamicObject item = entryentity.addNew();
                            String msg = entry.getKey() + ":" + entry.getValue();
                            item.set("detailfailreason",
                                    StringUtils.substring(msg, 0, 100));
                            if (msg.length()>100) {
                                item.set("detailfailreason_tag",
                                        StringUtils.substring(msg, 0, 500));
                            }
                            item.set("detailexecutionstatus", "5");
                            if (i > 100) {
                                break;
                            }
                        }
                        if (successCount == 0) {
                            dynamicObject.set("executionstatus", "5");
                        }
                    }

                    // Status from the counts: all of a nonzero total gives 4, some gives 3, and
                    // none gives 5. A success count above the total sets nothing, which leaves the
                    // status that was loaded.
                    if (totalCount != 0 && successCount == totalCount) {
                        // 结果为成功
                        dynamicObject.set("executionstatus", "4");
                    } else if (totalCount > successCount && successCount > 0) {
                        // 结果为部分成功
                        dynamicObject.set("executionstatus", "3");
                    } else if (successCount == 0) {
                        // 结果为失败
                        dynamicObject.set("executionstatus", "5");
                    }
                } catch (Exception e) {
                    logger.error("定时任务->历史发票数据导入,文件处理失败", e);
                    // Any exception while parsing or processing marks the whole request 5.
                    dynamicObject.set("executionstatus", "5");
                }
            }
            logger.info("定时任务->历史发票数据导入,处理文件任务，处理结果:{}，总耗时:{}", status, System.currentTimeMillis() - start);
            // The record is saved even without attachments; in that case it is written back as
            // loaded and keeps its status.
            ImcSaveServiceHelper.save(dynamicObject);
        }
    }


    /**
     * Maps a result code to a header status (1 gives 5, 2 gives 3, anything else gives 4) and then
     * updates the record.
     */
    private void execResult(DynamicObject importDataObj, int status) {
        String executionStatus = "4";
        if (status == 1) {
            executionStatus = "5";
        } else if (status == 2) {
            executionStatus = "3";
        }
        importDataObj.set("executionstatus", executionStatus);
        ImcSaveServiceHelper.update(importDataObj);
    }



    /**
     * Next page for execute: up to 10 requests at status 0 or 2 with an id above pkValue, ordered
     * by createtime, loading only the id.
     */
    private DynamicObject[] getData(long pkValue) {
        QFilter qFilter = new QFilter("executionstatus", "=", "0");
        QFilter filter = new QFilter("executionstatus", "=", "2");
        filter = qFilter.or(filter);
        qFilter = new QFilter("id",">",pkValue);
        qFilter.and(filter);
        return BusinessDataServiceHelper.load("sim_his_inv_data_import",
                "id", qFilter.toArray(), "createtime", 10);
    }
}
