/*
 * Pulls issued invoices from a tax device, an invoice server or a paged remote query service and
 * turns them into new or updated invoice records. dispatchDevTask packs the request DTO into a
 * realtime job. The scheduler later calls execute, which takes a distributed lock on tax number
 * plus equipment type and hands the request to batchSync. batchSync picks one of four pulling
 * methods by equipment type. Each method looks up existing invoices by code and number, builds new
 * records for the rest, and passes both lists on to be stored. The outcome, or an error message,
 * is reported back through feedbackCustomdata as a map with success, errMsg and invoiceCount.
 */
package kd.imc.sim.schedule.syncinvoice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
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
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.TaxRate;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleQueryFullInvoicesDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.dto.allele.AllEleSearchOptDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.enums.PushStatusEnum;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.async.LqAsyncIssueHandlerImpl;
import kd.imc.sim.common.dto.allele.AllEleFullInvoiceItemDTO;
import kd.imc.sim.common.dto.allele.AllEleFullInvoiceResponseDTO;
import kd.imc.sim.common.dto.allele.AllVehicleBillResponseDTO;
import kd.imc.sim.common.dto.syncinvoice.SyncQueryInvoiceDTO;
import kd.imc.sim.common.helper.BwServerInvoiceHelper;
import kd.imc.sim.common.helper.LyServerInvoiceHelper;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.formplugin.issuing.InvoiceSyncPlugin;
import kd.imc.sim.formplugin.issuing.control.InvoiceSyncControl;
import kd.imc.sim.formplugin.issuing.control.InvoiceSyncResponseControl;

import org.apache.commons.collections.CollectionUtils;

/**
 * 销项全票池-发票查询-同步税盘发票的定时任务
 *
 */
public class SyncDevInvoiceTask extends AbstractTask {

    private static Log LOGGER = LogFactory.getLog(SyncDevInvoiceTask.class);

    /**
     * Key under which rpaBatchCodeSync returns the total element count reported by the first page
     * of the remote query.
     */
    public static final String TOTAL_NUM_KEY = "TOTAL_NUM";

    /**
     * Key under which rpaBatchCodeSync returns how many records were created, updated or confirmed
     * across all pages.
     */
    public static final String SUCCESS_NUM_KEY = "SUCCESS_NUM";

    /** 设备忙或异常（0001、0002）时每页最多重试的次数，每次间隔3秒 */
    private static final int DEVICE_BUSY_RETRIES = 10;

    /**
     * Remote invoice type codes that saveEleFullInvoiceData skips when the request asks for every
     * invoice type ("-1").
     */
    private static final Set<String> vehicleAndUsedCarRpaInvoiceTypeSet = new HashSet<>( Arrays.asList( "12",
            "13", "83", "84" ) );

    /**
     * Builds a realtime job that runs this class as the current user, and opens a job dialog that
     * can be sent to the background. When the dialog closes, the form plugin receives its
     * "dispatchDevTaskCall" callback.
     */
    public static void dispatchDevTask(InvoiceSyncPlugin formPlugin, SyncQueryInvoiceDTO requestBody) {
        LOGGER.info("销项全票池-发票查询-同步税盘发票...");
        JobInfo jobInfo = new JobInfo();//创建任务调用信息
        jobInfo.setAppId(formPlugin.getView().getFormShowParameter().getAppId());//应用id
        jobInfo.setJobType(JobType.REALTIME); //任务类型，实时任务
        jobInfo.setName(ResManager.loadKDString("同步发票定时任务", "SyncDevInvoiceTask_0", "imc-sim-formplugin"));
        jobInfo.setId(UUID.randomUUID().toString());//任务id
        jobInfo.setTaskClassname(SyncDevInvoiceTask.class.getName());//任务执行类
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));//任务执行人
        Map<String, Object> params = new HashMap<>();
        // The key "request" must match the key execute reads back from its parameter map.
        params.put("request", requestBody);
        jobInfo.setParams(params);
        JobFormInfo formInfo = new JobFormInfo(jobInfo);//创建任务对话框信息
        formInfo.setCloseCallBack(new CloseCallBack(formPlugin, "dispatchDevTaskCall"));
        formInfo.setCanBackground(true);//允许后台执行，提交任务后可以关闭对话框
        formInfo.setTimeout(600);//设置任务等待时间
        formInfo.setClickClassName("kd.imc.sim.schedule.syncinvoice.SyncInvoiceTaskClick");
        //调度执行，弹出等待界面等待执行
        JobForm.dispatch(formInfo, formPlugin.getView());
    }

    /**
     * Stores one page of vehicle or used-car bills and returns the number of records created plus
     * updated. invoiceReplaySet is supplied by the caller and can be shared across pages, so an
     * invoice seen on an earlier page is skipped here. Records rejected by isFilterd are dropped
     * before the duplicate check, so they do not take a slot in the set.
     */
    public static int saveEleVehicleInvoiceData(Set<String> invoiceReplaySet, List<AllVehicleBillResponseDTO> vehicleBillData, SyncQueryInvoiceDTO body) {
        List<DynamicObject> newInvoiceList = new ArrayList<DynamicObject>();
        List<DynamicObject> updateList = new ArrayList<DynamicObject>();
        // With a null or empty list, both lists stay empty, nothing is saved, and 0 is returned.
        if (CollectionUtils.isNotEmpty(vehicleBillData)) {
            for (AllVehicleBillResponseDTO responseDTO : vehicleBillData) {
                // trimToEmpty turns null into "", so the duplicate key is built from plain text
                // and never contains the word "null".
                String invoiceCode = StringUtils.trimToEmpty(responseDTO.getInvoiceCode());
                String invoiceNo = StringUtils.trimToEmpty(responseDTO.getInvoiceNo());
                if(isFilterd(responseDTO, body)){
                    continue;
                }
                // The key is code followed by number. When add returns false, the same pair was
                // already handled in this run. An invoice with no code therefore keys on its
                // number alone.
                if (!invoiceReplaySet.add(invoiceCode + invoiceNo)) {
                    LOGGER.info("存在重复的发票数据：发票代码-{}， 发票号码-{}", invoiceCode, invoiceNo);
                    continue;
                }
                // An existing vehicle record is matched on both invoice code and invoice number.
                QFilter filter = new QFilter("invoicecode", "=", invoiceCode);
                filter.and("invoiceno", "=", invoiceNo);
                DynamicObject invoiceObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_vehicles", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_vehicles"), filter.toArray());
                if (null != invoiceObj) {
                    Date issueTime = invoiceObj.getDate("issuetime");
                    Date issueTimeNew = DateUtils.handleDate(responseDTO.getInvoiceDate());
                    // Fills issuetime only when the stored value is missing or exactly midnight
                    // and the new value carries a real time of day. A stored time that already has
                    // hours and minutes is kept.
                    if (DateUtils.isNullOrStartOfDay(issueTime) && !DateUtils.isNullOrStartOfDay(issueTimeNew)) {
                        invoiceObj.set("issuetime", issueTimeNew);
                    }
                    // The electronic number is filled in only when the record has none; an
                    // existing value is not overwritten.
                    if (StringUtils.isNotEmpty(responseDTO.getEtaxInvoiceNo()) && StringUtils.isEmpty(invoiceObj.getString("alletaxinvoiceno"))) {
                        invoiceObj.set("alletaxinvoiceno", responseDTO.getEtaxInvoiceNo());
                    }
                    updateList.add(invoiceObj);
                } else{
                    //新增
                    invoiceObj = InvoiceSyncControl.transRpaVehicleObj(body.getOrgId(), responseDTO, body);
                    String taxRate = invoiceObj.getString("taxrate");
                    BigDecimal invoiceAmount = invoiceObj.getBigDecimal("invoiceamount");
                    if(BigDecimalUtil.compareZero(invoiceAmount) && TaxRate.ZERO_PERCENT.getRateValue().equals(taxRate)){
                        //税率为0且发票金额为0时，保持原值
                        invoiceObj.set("invoiceamount", invoiceAmount);
                    }
                    // The bill number has the form "300_" + batch number + "_0001". The order
                    // number gets a "vehicle_" prefix before a random id.
                    invoiceObj.set("billno", "300_" + kd.imc.bdm.common.util.UUID.getBatchNumber() + "_0001");
                    invoiceObj.set("orderno", "vehicle_" + kd.imc.bdm.common.util.UUID.randomUUID());
                    invoiceObj.set("issuesource", "12");
                    invoiceObj.set("orgid", body.getOrgId());
                    invoiceObj.set("billsource", "6");
                    invoiceObj.set("issuestatus", IssueStatusEnum.ok.getCode());
                    invoiceObj.set("invoicetype", body.getOldInvoiceType());
                    invoiceObj.set("taxpremark", "0");
                    invoiceObj.set("pushstatus", PushStatusEnum.none.getCode());
                    // The ofdstatus value depends on whether the type is an all-electronic vehicle
                    // or used-car invoice.
                    if(InvoiceUtils.isAllEVehicleOrAllEUsedCar(invoiceObj.getString("invoicetype"))){
                        invoiceObj.set("ofdstatus", "0");
                    }else{
                        invoiceObj.set("ofdstatus", "3");
                    }
                    // A total above zero marks the record as a blue invoice. Zero or negative
                    // totals, for example -100.00 or 0.00, mark it as red.
                    if(BigDecimalUtil.greaterZero(invoiceObj.getBigDecimal("totalamount"))){
                        invoiceObj.set("issuetype", IssueType.BLUE_INVOICE.getTypeCode());
                    }else{
                        invoiceObj.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
                    }
                    //发票税务归属需要获取销售方税号
                    String taxNo = invoiceObj.getString("salertaxno");
                    if(InvoiceUtils.isUsedCarInvoice(invoiceObj.getString("invoicetype"))){
                        //二手车发票使用开具方税号
                        taxNo = invoiceObj.getString("issuetaxno");
                    }
                    Long taxOrgPk = IssueInvoiceService.getTaxOrgLongValue(taxNo);
                    invoiceObj.set("taxorg", taxOrgPk);
                    invoiceObj.set("createtime", new Date());
                    newInvoiceList.add(invoiceObj);
                }
            }
        }
        DynamicObject[] objects;
        // New records are saved as one batch and existing ones are updated as another. The
        // returned count covers both lists.
        if(newInvoiceList.size() > 0){
            objects = ImcSaveServiceHelper.save(newInvoiceList);
        }
        if(updateList.size() > 0){
            ImcSaveServiceHelper.update(updateList);
        }
        return newInvoiceList.size() + updateList.size();
    }

    /**
     * Returns true when a bill must be dropped for the requested type. Paper vehicle and paper
     * used-car requests keep only bills with a blank electronic number. All-electronic vehicle or
     * used-car requests keep only bills that have one. Any other type keeps every bill.
     */
    private static boolean isFilterd(AllVehicleBillResponseDTO responseDTO, SyncQueryInvoiceDTO body){
        // 机动车发票只保存 纸票
        if(InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(body.getOldInvoiceType())) {
            return StringUtils.isNotBlank(responseDTO.getEtaxInvoiceNo());
        } else if(InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode().equals(body.getOldInvoiceType())) {
            return StringUtils.isBlank(responseDTO.getEtaxInvoiceNo());
        } else if(InvoiceType.PAPER_USED_CAR_INVOICE.getTypeCode().equals(body.getOldInvoiceType())) {
            // 二手车发票只保存 纸票
            return StringUtils.isNotBlank(responseDTO.getEtaxInvoiceNo());
        } else if(InvoiceUtils.isAllEVehicleOrAllEUsedCar(body.getOldInvoiceType())) {
            return StringUtils.isBlank(responseDTO.getEtaxInvoiceNo());
        }
        return false;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        feedbackProgress(0, ResManager.loadKDString("同步发票信息", "SyncDevInvoiceTask_1", "imc-sim-formplugin"), null);
        LOGGER.info("DevInvoiceQueryTaskStart...");
        // The stored parameter is written to JSON and read back, so whatever form it has in the
        // map becomes a SyncQueryInvoiceDTO.
        SyncQueryInvoiceDTO request = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(map.get("request")), SyncQueryInvoiceDTO.class);
        // The lock key is the tax number with the equipment type appended. Two syncs for the same
        // tax number and device type exclude each other, while different device types do not.
        String lockKey = request.getTaxNo() + request.getEquipmentType();
        try (DLock ignored = DLock.create(lockKey, "sync_invoice_lock")) {
            // If the lock is not obtained within the 1000 wait passed to tryLock, a failure naming
            // the tax number is reported and no sync runs. try-with-resources releases the lock on
            // every exit path, including exceptions.
            if (!ignored.tryLock(1000)) {
                Map<String, Object> result = new HashMap<>();
                result.put("success", Boolean.FALSE);
                result.put("errMsg", String.format(ResManager.loadKDString("税号%s正在同步发票，请稍后重试。", "SyncDevInvoiceTask_28", "imc-sim-formplugin"), request.getTaxNo()));
                this.feedbackCustomdata(result);
                return;
            }
            this.batchSync(request);
        }
    }


    /**
     * Parses the dates as yyyy-MM-dd and routes to one pulling method, where the first matching
     * branch wins. An equipment type that matches no branch leaves the count at 0 and still
     * reports success.
     */
    private void batchSync(SyncQueryInvoiceDTO body) {
        String equipmentNo = body.getEquipmentNo();
        String terminalNo = body.getTerminalNo();
        String invoiceType = body.getInvoiceType();
        String equipmentType = body.getEquipmentType();
        Date startDate = DateUtils.stringToDate(body.getStartDate(), "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate(body.getEndDate(), "yyyy-MM-dd");
        String taxNo = body.getTaxNo();
        Long orgId = body.getOrgId();
        Map<String, Object> result = new HashMap<>();
        LOGGER.info("批量同步的参数为-batchSync：{}", JSON.toJSONString(body));
        int invoiceCount = 0;
        try {
            // Equipment type "8" goes to bwBatchCodeSync, which sends only the start date and the
            // seller tax number. The end date is not passed.
            if ("8".equals(equipmentType)) {
                invoiceCount = this.bwBatchCodeSync(equipmentNo, equipmentType, terminalNo, invoiceType, startDate, taxNo, orgId);
            } else if (EquipmentType.isLyServer(equipmentType)) {
                invoiceCount = this.lyBatchCodeSync(equipmentNo, equipmentType, terminalNo, invoiceType, startDate, endDate, orgId);
            } else if (EquipmentHelper.isComponentDevice(equipmentType)) {
                invoiceCount = this.batchCodeSync(equipmentNo, equipmentType, terminalNo, invoiceType, startDate, endDate, orgId);
            } else if ("199".equals(equipmentType)) {
                // The remote query path runs as a normal sync, not a history sync. Only the
                // success count is reported back.
                Map<String, Integer> resultMap = this.rpaBatchCodeSync(body, taxNo, false);
                invoiceCount = resultMap.get(SUCCESS_NUM_KEY);
            }
        } catch (MsgException e) {
            result.put("success", Boolean.FALSE);
            result.put("errMsg", e.getErrorMsg());
            this.feedbackCustomdata(result);
            LOGGER.error("发票同步抛出异常1", e);
            return;
        } catch (Exception e) {
            result.put("success", Boolean.FALSE);
            result.put("errMsg", ResManager.loadKDString("发票批量同步处理异常", "SyncDevInvoiceTask_11", "imc-sim-formplugin"));
            LOGGER.error("发票批量同步失败2", e);
            this.feedbackCustomdata(result);
            return;
        }
        // The success map carries the combined created, updated and confirmed count from the
        // chosen method.
        result.put("success", Boolean.TRUE);
        result.put("errMsg", ResManager.loadKDString("发票同步成功", "SyncDevInvoiceTask_13", "imc-sim-formplugin"));
        result.put("invoiceCount", invoiceCount);
        this.feedbackCustomdata(result);
    }

    /**
     * Queries the remote full-invoice service 50 records per page and stores each page through
     * saveEleFullInvoiceData with one shared duplicate set. It returns TOTAL_NUM and SUCCESS_NUM.
     * A non-success reply or an empty first page throws MsgException. Pages stored before the
     * failure have already been handed on.
     */
    public static Map<String, Integer> rpaBatchCodeSync(SyncQueryInvoiceDTO body, String sellerTaxNo, boolean historySync) {

        Map<String, Integer> resultMap = new HashMap<>(2);
        AllEleQueryFullInvoicesDTO request = new AllEleQueryFullInvoicesDTO();
        request.setHistorySync(historySync);
        AllEleSearchOptDTO searchOpt = new AllEleSearchOptDTO();
        searchOpt.setPageSize(50);
        searchOpt.setDataType(2);
        boolean fullInvoice = false;
        // Type "-1" with a 20-character number counts as a full-number lookup.
        if ("-1".equals(body.getInvoiceType()) && body.getInvoiceNo() != null && body.getInvoiceNo().length() == 20) {
            fullInvoice = true;
        }
        // Because && binds tighter than ||, this reads as: fullInvoice, or (an all-electronic type
        // and a non-empty number). Those cases search by qdInvoiceNo with a blank code. All other
        // cases search by code and number.
        if (fullInvoice || InvoiceUtils.isAllEInvoice(body.getInvoiceType()) && StringUtils.isNotEmpty(body.getInvoiceNo())) {
            // 20位全票查询
            searchOpt.setInvoiceCode("");
            searchOpt.setQdInvoiceNo(body.getInvoiceNo());
        } else {
            searchOpt.setInvoiceCode(body.getInvoiceCode());
            searchOpt.setInvoiceNo(body.getInvoiceNo());
        }
        if (StringUtils.isNotEmpty(body.getAccount())) {
            request.setAccount(body.getAccount());
        }
        // 查询时间范围
        searchOpt.setStartTime(body.getStartDate());
        searchOpt.setEndTime(body.getEndDate());
        //发票种类
        String invoiceType = body.getInvoiceType();
        // An empty type or "-1" becomes "", which leaves the type unrestricted. Any other value is
        // mapped to the remote service's type code.
        if (StringUtils.isEmpty(invoiceType) || StringUtils.equals(invoiceType, "-1")) {
            invoiceType = "";
        } else {
            // 转 全电-全票池发票类型
            invoiceType = InvoiceSyncControl.transAllEleType(invoiceType);
        }
        searchOpt.setInvoiceType(invoiceType);
        request.setRequest_path(AllEleInterfaceTypeEnum.PAGE_QUERY_FULL_INVOICE_BODY.getRequestPath());

        // Page numbers start at 1. totalPage is set from each response before the loop condition
        // is tested.
        int pageNo = 1;
        int totalPage;
        int invoiceCount = 0;
        Set<String> invoiceReplaySet = new HashSet<>();
        int totalNum = 0;
        do {
            searchOpt.setPageNo(pageNo);
            request.setSearchOpt(searchOpt);
            LOGGER.info("rpaBatchCodeSync参数为：{}-pageNo为：{}", JSON.toJSONString(request), pageNo);

            // Each page is posted under the seller tax number. An error code other than success
            // throws with the service's description and stops all further paging.
            AllEleResponseListDTO<AllEleFullInvoiceResponseDTO> response = AllEleServiceHelper.doPostList(sellerTaxNo, request, AllEleFullInvoiceResponseDTO.class);
            if (!StringUtils.equals(response.getErrcode(), ErrorType.SUCCESS.getCode())) {
                throw new MsgException(response.getDescription());
            }
            // totalNum is fixed from the first page. Later pages only feed the page count.
            int totalElement = response.getTotalElement();
            if (totalNum == 0) {
                totalNum = totalElement;
            }
            // Ceiling division by the page size of 50. For example, 120 elements give 2 full pages
            // plus a remainder of 20, so totalPage becomes 3.
            int lastElement = totalElement % 50;
            totalPage = totalElement / 50;
            if (lastElement > 0) {
                totalPage += 1;
            }
            List<AllEleFullInvoiceResponseDTO> data = response.getData();
            // An empty first page means nothing matched and is reported as an error. An empty
            // later page ends the paging.
            if (CollectionUtils.isEmpty(data)) {
                if (pageNo == 1) {
                    throw new MsgException(ResManager.loadKDString("未查询到同步的发票数据", "SyncDevInvoiceTask_19", "imc-sim-formplugin"));
                }
                break;
            } else {
                // The count accumulates page by page. pageNo advances only after a non-empty page.
                invoiceCount += saveEleFullInvoiceData(invoiceReplaySet, data, body);
                pageNo++;
            }
            
        } while (pageNo <= totalPage);
        resultMap.put(TOTAL_NUM_KEY, totalNum);
        resultMap.put(SUCCESS_NUM_KEY, invoiceCount);
        return resultMap;
    }

    /**
     * Stores one page of remote full invoices and returns created + updated + confirmed. Existing
     * records that came from issue source "13" and are not yet issued are sent to
     * lqInvoiceSuccessCheck instead of the lists. Other existing records are merged and updated,
     * and unknown ones are built as new records.
     */
    public static int saveEleFullInvoiceData(Set<String> invoiceReplaySet, List<AllEleFullInvoiceResponseDTO> data, SyncQueryInvoiceDTO body) {
        List<DynamicObject> newInvoiceList = new ArrayList<DynamicObject>();
        List<DynamicObject> updateList = new ArrayList<DynamicObject>();
        DynamicObject invoiceObj;
        int lqSuccessSize = 0;
        for (AllEleFullInvoiceResponseDTO responseDTO : data) {
            String invoiceCode = StringUtils.trimToEmpty(responseDTO.getInvoiceCode());
            String invoiceNo = StringUtils.trimToEmpty(responseDTO.getInvoiceNo());
            // The duplicate check runs before the vehicle filter, so a skipped vehicle or used-car
            // record still takes its key in the shared set.
            if (!invoiceReplaySet.add(invoiceCode + invoiceNo)) {
                LOGGER.info("存在重复的发票数据：发票代码-{}， 发票号码-{}", invoiceCode, invoiceNo);
                continue;
            }
            // 避免同步到机动车、二手车发票
            if (vehicleAndUsedCarRpaInvoiceTypeSet.contains(responseDTO.getInvoiceType()) && "-1".equals(body.getInvoiceType())) {
                continue;
            }
            QFilter filter = new QFilter("invoicecode", "=", invoiceCode);
            filter.and("invoiceno", "=", invoiceNo);
            invoiceObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), filter.toArray());
            boolean isSave = false;
            if (invoiceObj != null) {
                //来源为13且未开具成功的发票，比对一致后按开具成功处理
                boolean lqIssue = "13".equals(invoiceObj.getString("issuesource")) &&
                        !IssueStatusEnum.ok.getCode().equals(invoiceObj.getString("issuestatus"));
                // Confirmed records are counted through lqInvoiceSuccessCheck's 1 or 0 and skip
                // the issuestatus and base-type steps at the end of the loop.
                if (lqIssue){
                    lqSuccessSize += lqInvoiceSuccessCheck(invoiceObj, responseDTO);
                    continue;
                }
                // During a history sync, special fields are filled only for records whose stored
                // specialtype is "00".
                if (body.isFromHistorySync() && "00".equals(invoiceObj.getString("specialtype"))) {
                    invoiceObj = InvoiceSyncControl.fillSpecialFields(invoiceObj, responseDTO, true);
                }
                if(StringUtils.isNotEmpty(responseDTO.getEtaxInvoiceNo()) && StringUtils.isEmpty(invoiceObj.getString("alletaxinvoiceno"))){
                    invoiceObj.set("alletaxinvoiceno", responseDTO.getEtaxInvoiceNo());
                }
                //全电已冲红的不更新为蓝字
                if(!(InvoiceUtils.isAllEInvoice(invoiceObj.getString("invoicetype")) && "3".equals(invoiceObj.getString("invoicestatus")))){
                    // The stored status is replaced with the mapped remote status unless the
                    // record is an all-electronic type already at "3".
                    String invoiceStatus = InvoiceSyncControl.transInvoiceStatus(responseDTO.getInvoiceStatus());
                    invoiceObj.set("invoicestatus", invoiceStatus);
                }
                // Same rule as for vehicles: a missing or midnight issue time is replaced only by
                // a remote time that has hours and minutes.
                Date issueTime = invoiceObj.getDate("issuetime");
                Date issueTimeNew = DateUtils.handleDate(responseDTO.getInvoiceDate());
                if(DateUtils.isNullOrStartOfDay(issueTime) && !DateUtils.isNullOrStartOfDay(issueTimeNew)){
                    invoiceObj.set("issuetime", issueTimeNew);
                }
                IssueInvoiceService.setBlueInvoiceItemRedPrice(invoiceObj, responseDTO);

                // Only when the configured value is exactly "1" are amounts and lines overwritten
                // from the remote data, and the record saved immediately.
                if ("1".equals(ImcConfigUtil.getValue("updateDbInv","updateDbInv"))){//配置控制是否更新库中发票
                    LOGGER.info("enterUpdateDbInv");
                    invoiceObj = updateDbInvFromSyncData(body, responseDTO, invoiceObj);
                }

                LOGGER.info("更新数电票数据...");
                // 根据业务类型处理特殊发票类型-备注信息
                IssueInvoiceService.dealInvoiceRemarkByIssueType(invoiceObj, responseDTO);
                if (isSave) {
                    newInvoiceList.add(invoiceObj);
                } else {
                    updateList.add(invoiceObj);
                }
            } else {
                // Unknown invoice: a new record is built from the response with a generated bill
                // number, a random order number and issue source "12".
                invoiceObj = InvoiceSyncControl.transRpaObj(body.getOrgId(), responseDTO);
                if (body.isFromHistorySync()) {
                    InvoiceSyncControl.fillSpecialFields(invoiceObj, responseDTO, false);
                }
                invoiceObj.set("billno", "300_" + kd.imc.bdm.common.util.UUID.getBatchNumber() + "_0001");
                invoiceObj.set("orderno", kd.imc.bdm.common.util.UUID.randomUUID());
                invoiceObj.set("issuesource", "12");
                invoiceObj.set("orgid", body.getOrgId());
                invoiceObj.set("ofdstatus", "0");
                IssueInvoiceService.updateDiscountInfo(invoiceObj);
                newInvoiceList.add(invoiceObj);
            }
            // Every created or updated record in this loop is marked as issued before its base
            // invoice type is refreshed.
            invoiceObj.set("issuestatus", IssueStatusEnum.ok.getCode());
            IssueInvoiceService.updateBaseInvoiceType(invoiceObj);
        }
        // Both lists are handed over once per page. The returned count adds the confirmations from
        // lqInvoiceSuccessCheck.
        InvoiceSyncControl.afterCommonBatchSync(newInvoiceList, updateList);
        return newInvoiceList.size() + updateList.size()+lqSuccessSize;
    }

    /**
     * Compares a stored, not-yet-issued invoice with the remote copy field by field. It returns 1
     * only after every check passes and the success handler has run. The first mismatch, or any
     * exception, returns 0.
     */
    private static int lqInvoiceSuccessCheck(DynamicObject compareInvoice, AllEleFullInvoiceResponseDTO checkInvoice){
        try {
            LOGGER.info(String.format("开始比对发票，发票号码[%s]", compareInvoice.getString("invoiceno")));
            // Buyer names are compared after removing the parenthesised individual marker in both
            // ASCII and full-width brackets, so the marked and unmarked forms of a name match.
            String checkBuyerName = StringUtils.trimToEmpty(checkInvoice.getBuyerName()).replaceAll("\\(个人\\)", "").replaceAll("（个人）", "");
            String buyerName = StringUtils.trimToEmpty(compareInvoice.getString("buyername")).replaceAll("\\(个人\\)", "").replaceAll("（个人）", "");
            if (!buyerName.equals(checkBuyerName)) {
                LOGGER.info("购方名称比对不一致");
                return 0;
            }
            // Only the remote tax number is trimmed. A stored null, or stored text with padding,
            // does not match.
            if (!StringUtils.trimToEmpty(checkInvoice.getBuyerTaxNo()).equals(compareInvoice.getString("buyertaxno"))) {
                LOGGER.info("购方税号比对不一致");
                return 0;
            }
            // The date is compared as text, so the remote value must be exactly "yyyy-MM-dd
            // HH:mm:ss" and equal to the stored time at second precision.
            if (!StringUtils.trimToEmpty(checkInvoice.getInvoiceDate()).equals(DateUtils.format(compareInvoice.getDate("issuetime"), "yyyy-MM-dd HH:mm:ss"))) {
                LOGGER.info("开票日期比对不一致");
                return 0;
            }
            // Stored amounts are rounded HALF_UP to 2 places and compared with compareTo, so scale
            // is ignored. For example, stored 100.005 becomes 100.01, and remote "100.0" matches a
            // stored 100.00. A blank remote value fails, and non-numeric text throws and ends as
            // 0.
            if (StringUtils.isBlank(checkInvoice.getInvoiceAmount()) || compareInvoice.getBigDecimal("invoiceamount").setScale(2, RoundingMode.HALF_UP).compareTo(new BigDecimal(checkInvoice.getInvoiceAmount())) != 0) {
                LOGGER.info("开票金额比对不一致");
                return 0;
            }
            if (StringUtils.isBlank(checkInvoice.getTotalTaxAmount()) || compareInvoice.getBigDecimal("totaltax").setScale(2, RoundingMode.HALF_UP).compareTo(new BigDecimal(checkInvoice.getTotalTaxAmount())) != 0) {
                LOGGER.info("开票税额比对不一致");
                return 0;
            }
            if (StringUtils.isBlank(checkInvoice.getTotalAmount()) || compareInvoice.getBigDecimal("totalamount").setScale(2, RoundingMode.HALF_UP).compareTo(new BigDecimal(checkInvoice.getTotalAmount())) != 0) {
                LOGGER.info("价税合计比对不一致");
                return 0;
            }
            DynamicObjectCollection invoiceItems = compareInvoice.getDynamicObjectCollection("items");
            List<AllEleFullInvoiceItemDTO> checkItemList = checkInvoice.getItems();
            // Lines must match in count and are then compared by position, so the same lines in a
            // different order fail.
            if (checkItemList == null || invoiceItems.size() != checkItemList.size()) {
                LOGGER.info("明细行数比对不一致");
                return 0;
            }
            for (int i = 0; i < invoiceItems.size(); i++) {
                DynamicObject invoiceItem = invoiceItems.get(i);
                AllEleFullInvoiceItemDTO checkItem = checkItemList.get(i);
                int index = i + 1;
                // A null remote amount or tax makes new BigDecimal throw. The catch below turns
                // that into 0.
                if (invoiceItem.getBigDecimal("amount").setScale(2, RoundingMode.HALF_UP).compareTo(new BigDecimal(checkItem.getDetailAmount())) != 0) {
                    LOGGER.info(String.format("明细第%s行金额比对不一致", index));
                    return 0;
                }
                if (invoiceItem.getBigDecimal("tax").setScale(2, RoundingMode.HALF_UP).compareTo(new BigDecimal(checkItem.getTaxAmount())) != 0) {
                    LOGGER.info(String.format("明细第%s行税额比对不一致", index));
                    return 0;
                }
                if (!StringUtils.trimToEmpty(invoiceItem.getString("specification")).equals(StringUtils.trimToEmpty(checkItem.getSpecModel()))) {
                    LOGGER.info(String.format("明细第%s行规格型号比对不一致", index));
                    return 0;
                }
                // 单位
                String specialType = compareInvoice.getString("specialtype");
                // The unit check is skipped for specialtype "E06" and "E05".
                if (!"E06".equals(specialType) && !"E05".equals(specialType)) {
                    if (!StringUtils.trimToEmpty(invoiceItem.getString("unit")).equals(StringUtils.trimToEmpty(checkItem.getUnit()))) {
                        LOGGER.info(String.format("明细第%s行单位比对不一致", index));
                        return 0;
                    }
                }
                // The stored goods name only has to contain the remote one. An empty remote name
                // therefore matches any stored name.
                if (!StringUtils.trimToEmpty(invoiceItem.getString("goodsname")).contains(StringUtils.trimToEmpty(checkItem.getGoodsName()))) {
                    LOGGER.info(String.format("明细第%s行商品名称比对不一致", index));
                    return 0;
                }
            }
            // An unsaved sim_async_issue_invoice object carries the remote number and issue time
            // into the success handler.
            DynamicObject asyncInvoice = BusinessDataServiceHelper.newDynamicObject("sim_async_issue_invoice");
            asyncInvoice.set("invoiceno", checkInvoice.getInvoiceNo());
            asyncInvoice.set("issuetime", DateUtils.handleDate(checkInvoice.getInvoiceDate()));
            new LqAsyncIssueHandlerImpl().handleLqptInvoiceSuccess(compareInvoice, asyncInvoice);
            return 1;
        }catch (Exception e){
            return 0;
        }
    }

    /**
     * When the stored total differs from the remote one, replaces header amounts and every line
     * with values rebuilt from the response, then saves. Any exception is logged and the object is
     * returned as it stands, possibly partly changed.
     */
    private static DynamicObject updateDbInvFromSyncData(SyncQueryInvoiceDTO body, AllEleFullInvoiceResponseDTO responseDTO, DynamicObject invoiceObj) {
        try{
            // A null or unparsable remote total leaves this at 1. The stored record is then
            // rewritten unless its own total is exactly 1.
            BigDecimal responseTotalAmount = BigDecimal.ONE;
            try {
                responseTotalAmount = new BigDecimal(responseDTO.getTotalAmount());
            } catch (Exception ignore) {
            }
            // The loop at 550 divides by num only when compareZero reports non-zero, so here a
            // zero difference means the totals agree and nothing changes.
            if (!BigDecimalUtil.compareZero(invoiceObj.getBigDecimal("totalamount").subtract(responseTotalAmount))) {
                DynamicObject rpaDownloadObj = InvoiceSyncControl.transRpaObj(body.getOrgId(), responseDTO);

                DynamicObjectCollection rpaItems = rpaDownloadObj.getDynamicObjectCollection("items");
                DynamicObjectCollection dbItems = invoiceObj.getDynamicObjectCollection("items");

                invoiceObj.set("totalamount", rpaDownloadObj.get("totalamount"));
                invoiceObj.set("invoiceamount", rpaDownloadObj.get("invoiceamount"));
                invoiceObj.set("totaltax", rpaDownloadObj.get("totaltax"));
                // Lines are copied by index. If the response has no lines, the loop body never
                // runs and the stored lines are left untouched.
                for (int i = 0; i < rpaItems.size(); i++) {
                    if (i == 0 && dbItems.size() > rpaItems.size()){
                        // On the first pass, the ids of stored rows at index ≥ the remote count
                        // are collected and then removed through an iterator. For example, 5
                        // stored rows against 3 remote rows drop the rows at indexes 3 and 4.
                        HashSet<Long> needDeleteItemPks = new HashSet<>(rpaItems.size());
                        for (int j = 0; j < dbItems.size(); j++) {
                            if (j + 1 > rpaItems.size()){
                                needDeleteItemPks.add(dbItems.get(j).getLong("id"));
                            }
                        }
                        for (Iterator<DynamicObject> it = dbItems.iterator(); it.hasNext();) {
                            DynamicObject redConfirmItem = it.next();
                            if (needDeleteItemPks.contains(redConfirmItem.getLong("id"))) {
                                it.remove();
                            }
                        }
                    }
                    // When fewer rows are stored than returned, blank rows are appended first. For
                    // example, 2 stored against 4 remote adds 2, so dbItems.get(i) is valid for
                    // every i.
                    if (i == 0 && dbItems.size() < rpaItems.size()) {
                        int needAdd = rpaItems.size() - dbItems.size();
                        for (int k = 0; k < needAdd; k++) {
                            dbItems.addNew();
                        }
                    }
                    DynamicObject rpaItem = rpaItems.get(i);
                    DynamicObject dbItem = dbItems.get(i);
                    dbItem.set("goodsname", rpaItem.get("goodsname"));
                    dbItem.set("unit", rpaItem.get("unit"));
                    dbItem.set("amount", rpaItem.get("amount"));
                    dbItem.set("tax", rpaItem.get("tax"));
                    dbItem.set("num", rpaItem.get("num"));
                    dbItem.set("taxrate", rpaItem.get("taxrate"));
                    dbItem.set("taxamount", rpaItem.get("taxamount"));
                    dbItem.set("unitprice", rpaItem.get("unitprice"));
                    // 计算含税单价
                    if(!BigDecimalUtil.compareZero(dbItem.getBigDecimal("num"))){
                        // Tax-inclusive unit price is taxamount / num to 8 places, HALF_UP. For
                        // example, 113.00 / 3 gives 37.66666667. When num is zero the previous
                        // value is kept.
                        BigDecimal taxUnitprice = dbItem.getBigDecimal("taxamount").divide(dbItem.getBigDecimal("num"), 8, RoundingMode.HALF_UP);
                        dbItem.set("taxunitprice", taxUnitprice);
                    }
                    dbItem.set("taxflag", rpaItem.get("taxflag"));
                    dbItem.set("goodscode", rpaItem.get("goodscode"));
                    dbItem.set("zerotaxmark", rpaItem.get("zerotaxmark"));
                    dbItem.set("specification", rpaItem.get("specification"));
                    dbItem.set("seq", rpaItem.get("seq"));
                    dbItem.set("itemremainredamount", rpaItem.get("itemremainredamount"));
                    dbItem.set("itemremainredtax", rpaItem.get("itemremainredtax"));
                    dbItem.set("itemremainrednum", rpaItem.get("itemremainrednum"));
                }
                // The saved object replaces the local one, and the caller then also puts it in its
                // update list.
                invoiceObj = ImcSaveServiceHelper.save(invoiceObj);
            }
        } catch (Exception e){
            LOGGER.info("enterDbInvError:" + e.getMessage(), e);
        }
        return invoiceObj;
    }

    /**
     * Pages through a component device 10 invoices per request, with ymxh counting pages from 0.
     * All pages are collected before anything is handed on, so an exception during paging hands
     * over nothing.
     */
    public int batchCodeSync(String equipmentNo, String equipmentType, String terminalNo, String invoiceType, Date startDate, Date endDate, Long orgId) throws InterruptedException {
        List<DynamicObject> newInvoiceList = new ArrayList<DynamicObject>();
        List<DynamicObject> updateList = new ArrayList<DynamicObject>();
        int ymxh = 0;
        // 每次同步张数
        int syncNum = 10;
        // ymxh is set to -1 after the last page, which ends the loop.
        while (ymxh >= 0) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("czlx", "38");
            jsonObject.put("hxbzdh", StringUtils.isEmpty(terminalNo) ? "" : terminalNo);
            JSONObject dataObject = new JSONObject();
            // A null or empty type omits kpzl. "-1" is rewritten to "" in the variable itself, so
            // every later page also sends "".
            if (!Strings.isNullOrEmpty(invoiceType)) {
                if ("-1".equals(invoiceType))
                    invoiceType = "";
                dataObject.put("kpzl", invoiceType);
            }
            // Dates are sent as yyyyMMdd text.
            dataObject.put("kssj", DateUtils.format(startDate, "yyyyMMdd"));
            dataObject.put("jzsj", DateUtils.format(endDate, "yyyyMMdd"));
            dataObject.put("mysl", String.valueOf(syncNum));
            dataObject.put("ymxh", ymxh + "");
            jsonObject.put("sjd", dataObject);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("批量同步发票请求：" + jsonObject);
            }
            // Device-busy replies are retried inside doBatchSyncHttpRequest. Whatever reply is
            // left after the retries is checked here.
            JSONObject responseJson = doBatchSyncHttpRequest(equipmentNo, jsonObject, DEVICE_BUSY_RETRIES);
            String errCode = responseJson.getString("errcode");
            String description = responseJson.getString("description");
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("发票税盘同步 responseJson: " + responseJson);
            }
            // Any error code other than success, including a busy code after the retries run out,
            // ends the sync with the device's description.
            if (!ErrorType.SUCCESS.getCode().equals(errCode)) {
                throw new MsgException(String.format(ResManager.loadKDString("发票同步失败：%s", "SyncDevInvoiceTask_29", "imc-sim-formplugin"), description));
            }
            JSONObject resultObj = responseJson.getJSONObject("sjd");
            // zjsl is the device's total. It is checked on every page: zero or less means nothing
            // to sync, and more than 5000 is rejected so the date range must be narrowed.
            int number = resultObj.getInteger("zjsl");
            // 总张数为0，抛出异常
            if (number <= 0) {
                throw new MsgException(ResManager.loadKDString("未查询到同步的发票数据", "SyncDevInvoiceTask_19", "imc-sim-formplugin"));
            }
            // 总张数大于5000，抛异常，请调整同步时间缩短范围
            if (number > 5000) {
                throw new MsgException(ResManager.loadKDString("单次同步发票总数大于5000，请调整批量同步时间减少单次同步数量！", "SyncDevInvoiceTask_20", "imc-sim-formplugin"));
            }
            // 还有剩余发票时查询下一页
            if (number - (ymxh + 1) * syncNum > 0){
                // With 25 invoices: after page 0, 25 − 10 = 15 remain, so ymxh becomes 1. After
                // page 1, 5 remain, so ymxh becomes 2. After page 2, −5 remain, so ymxh becomes −1
                // and three requests are made in all.
                ymxh++;
            } else {
                ymxh = -1;
            }
            // fpjh holds this page's invoices.
            JSONArray fpjh = resultObj.getJSONArray("fpjh");
            if (LOGGER.isInfoEnabled()) {
                // The page number logged here has already been advanced, and is -1 on the last
                // page.
                LOGGER.info(String.format("发票税盘同步 第%s次同步发票数量：%s", ymxh, fpjh.size()));
            }
            for (int i = 0; i < fpjh.size(); i++) {
                JSONObject fpObj = fpjh.getJSONObject(i);
                // Records are matched on fpdm and fphm first, then on ddh as the order number, so
                // a record created before its code and number were known is still found.
                DynamicObject invoiceObj = this.getInvoiceObj(fpObj.getString("fpdm"), fpObj.getString("fphm"));
                boolean invoiceExist = false;
                if (invoiceObj == null) {
                    LOGGER.info("发票税盘同步，发票不存在，" + fpObj.getString("ddh"));
                    if (!StringUtils.isEmpty(fpObj.getString("ddh"))) {
                        QFilter filter2 = new QFilter("orderno", "=", fpObj.getString("ddh"));
                        invoiceObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"), filter2.toArray());
                        if (invoiceObj != null) {
                            LOGGER.info("发票税盘同步，通过流水号查询，发票已存在 " + fpObj.getString("ddh"));
                            invoiceExist = true;
                        } else {
                            LOGGER.info("发票税盘同步，通过流水号查询，发票不存在 " + fpObj.getString("ddh"));
                        }
                    }
                } else {
                    invoiceExist = true;
                }
                // Matched records are merged from the device data and updated. Unmatched ones get
                // a random order number and the device defaults from setInvoiceObj.
                if (invoiceExist) {
                    InvoiceSyncControl.invoiceExist(fpObj, invoiceObj);
                    updateList.add(invoiceObj);
                } else {
                    invoiceObj = InvoiceSyncControl.transObj(fpObj);
                    invoiceObj.set("orderno", kd.imc.bdm.common.util.UUID.randomUUID());
                    this.setInvoiceObj(equipmentType, equipmentNo, orgId, invoiceObj);
                    IssueInvoiceService.updateDiscountInfo(invoiceObj);
                    newInvoiceList.add(invoiceObj);
                }
                // Every record is marked as issued. Its origin invoice code is then derived from
                // the remark, and its base invoice type is refreshed.
                invoiceObj.set("issuestatus", IssueStatusEnum.ok.getCode());
                InvoiceSyncControl.updateOriginInvoiceCodeByRemark(invoiceObj);
                IssueInvoiceService.updateBaseInvoiceType(invoiceObj);
            }
        }

        // Returns created plus updated across all pages.
        InvoiceSyncControl.afterCommonBatchSync(newInvoiceList, updateList);
        return newInvoiceList.size() + updateList.size();
    }

    /**
     * Loads the sim_vatinvoice record with this invoice code and number, or returns null when none
     * exists.
     */
    private DynamicObject getInvoiceObj(String invoiceCode, String invoiceNo) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("发票税盘同步：%s - %s", invoiceCode, invoiceNo));
        }
        QFilter filter = new QFilter("invoicecode", "=", invoiceCode);
        filter.and("invoiceno", "=", invoiceNo);
        DynamicObject invoiceObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"), filter.toArray());
        return invoiceObj;
    }

    /**
     * Makes a single request to the server for one invoice type, the start date and the seller tax
     * number. An error reply or an empty array raises MsgException. Every returned invoice is
     * merged into an existing record or built as a new one.
     */
    private int bwBatchCodeSync(String equipmentNo, String equipmentType, String terminalNo, String invoiceType, Date startDate,  String salerTaxNo, Long orgId) {

        List<DynamicObject> newInvoiceList = new ArrayList<DynamicObject>();
        List<DynamicObject> updateList = new ArrayList<DynamicObject>();

        // createResultJson throws when no concrete invoice type was chosen, before any request is
        // sent.
        JSONObject invoiceJson = this.createResultJson(terminalNo, invoiceType);
        invoiceJson.put("issuetime", startDate);
        invoiceJson.put("salertaxno", salerTaxNo);
        invoiceJson.put("jqbh", equipmentNo);
        // The error message from the server is logged and rethrown unchanged, so batchSync shows
        // it to the user.
        MsgResponse msgResponse = BwServerInvoiceHelper.getInvoice(invoiceJson);
        if (!ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
            LOGGER.error(msgResponse.getErrorMsg());
            throw new MsgException(msgResponse.getErrorMsg());
        }
        // respData is parsed as a JSON array. Its size is the total, since this path does not
        // page.
        JSONArray invoiceArr = JSONObject.parseArray(msgResponse.getRespData());
        // 总张数
        int number = invoiceArr.size();
        if (number <= 0) {
            throw new MsgException(ResManager.loadKDString("未查询到同步的发票数据", "SyncDevInvoiceTask_19", "imc-sim-formplugin"));
        }
        // Items are matched on fpdm and fphm; unlike batchCodeSync, there is no fallback by order
        // number.
        for(int i=0;i<invoiceArr.size();i++){
            JSONObject resultObj = invoiceArr.getJSONObject(i);
            DynamicObject invoiceObj = this.getInvoiceObj(resultObj.getString("fpdm"), resultObj.getString("fphm"));
            // 设置默认参数
            if (invoiceObj != null) {
                InvoiceSyncControl.invoiceExistBw(resultObj, invoiceObj);
                updateList.add(invoiceObj);
            } else {
                invoiceObj = InvoiceSyncControl.transBwObj(invoiceType, resultObj);
                IssueInvoiceService.updateDiscountInfo(invoiceObj);
                this.setInvoiceObj(equipmentType, equipmentNo, orgId, invoiceObj);
                newInvoiceList.add(invoiceObj);
            }
            invoiceObj.set("issuestatus", IssueStatusEnum.ok.getCode());
            IssueInvoiceService.updateBaseInvoiceType(invoiceObj);
            InvoiceSyncControl.updateOriginInvoiceCodeByRemark(invoiceObj);
        }

        InvoiceSyncControl.afterCommonBatchSync(newInvoiceList, updateList);
        return newInvoiceList.size() + updateList.size();
    }

    /**
     * Defaults shared by new records from the device and server paths: the issue source becomes
     * the equipment type, plus the device number, a generated bill number and the organisation.
     */
    private void setInvoiceObj(String equipmentType, String equipmentNo, Long orgId, DynamicObject invoiceObj) {
        // 设置发票来源
        invoiceObj.set("issuesource", equipmentType);
        // 设置机器编号
        invoiceObj.set("jqbh", equipmentNo);
        // 设置单据编号
        invoiceObj.set("billno", "300_" + kd.imc.bdm.common.util.UUID.getBatchNumber() + "_0001");
        // ofdstatus "0" is set the same way for every device-sourced record.
        invoiceObj.set("orgid", orgId);
        invoiceObj.set("ofdstatus", "0");
    }

    /**
     * Sends the request and, on error code "0001" or "0002", sleeps 3 seconds and calls itself
     * with one fewer retry. With 10 retries that is up to 11 requests and about 30 seconds of
     * waiting.
     */
    private JSONObject doBatchSyncHttpRequest(String equipmentNo, JSONObject requestJson, int retries) throws InterruptedException {
        // Each retry sends the same request body to the same device URL.
        JSONObject responseJson = ComponentServiceHelper.doPost(ComponentServiceHelper.getComponentRequestUrl(equipmentNo), JSONObject.toJSONString(requestJson));
        // 设备异常，重试次数用完后把设备的应答交给调用方
        if (retries > 0 && ("0001".equals(responseJson.getString("errcode")) || "0002".equals(responseJson.getString("errcode")))) {
            // 避免高频请求，每次暂停3秒
            Thread.sleep(3000L);
            // 重试
            responseJson = doBatchSyncHttpRequest(equipmentNo, requestJson, retries - 1);
        }
        // After the retries run out, the last reply, still carrying the busy code, is returned for
        // the caller to reject.
        return responseJson;
    }

    /**
     * Builds the common request body for the server paths, holding the terminal number and the
     * mapped invoice type.
     */
    private  JSONObject createResultJson(String terminalNo,String invoiceType){
        JSONObject invoiceJson = new JSONObject();
        invoiceJson.put("terminalno", terminalNo);
        // 未指定发票种类时不允许同步
        if(StringUtils.isBlank(invoiceType) || "-1".equals(invoiceType)){
            throw new MsgException(ResManager.loadKDString("该盘类型需要指定发票种类进行同步", "SyncDevInvoiceTask_26", "imc-sim-formplugin"));
        }
        // The page type code is mapped to the server's type value by transType.
        invoiceJson.put("invoicetype", InvoiceSyncControl.transType(invoiceType));
        return invoiceJson;
    }

    /**
     * Makes a single request to the server for one invoice type and a date range. A null reply is
     * reported as a failed request, and an error reply reports the server's message. Returned
     * invoices keyed by invoicecode and invoiceno are merged or created.
     */
    public int lyBatchCodeSync(String equipmentNo, String equipmentType, String terminalNo, String invoiceType, Date startDate, Date endDate, long orgId) {
        List<DynamicObject> newInvoiceList = new ArrayList<DynamicObject>();
        List<DynamicObject> updateList = new ArrayList<DynamicObject>();
        JSONObject invoiceJson = this.createResultJson(terminalNo, invoiceType);
        // The dates are put into the JSON as Date objects, not as formatted text.
        invoiceJson.put("startDate", startDate);
        invoiceJson.put("endDate", endDate);
        invoiceJson.put("jqbh", equipmentNo);
        MsgResponse msgResponse = LyServerInvoiceHelper.getInvoice(invoiceJson);
        // A null reply and an error reply both end up as the same "sync failed: %s" message.
        if (msgResponse == null || !ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
            String errMsg = String.format(ResManager.loadKDString("发票同步失败：%s", "SyncDevInvoiceTask_29", "imc-sim-formplugin"),
                    msgResponse == null ? ResManager.loadKDString("请求失败", "SyncDevInvoiceTask_27", "imc-sim-formplugin") : msgResponse.getErrorMsg());
            LOGGER.error(errMsg);
            throw new MsgException(errMsg);
        }
        // An empty array is reported as no data found.
        JSONArray invoiceArr = JSONObject.parseArray(msgResponse.getRespData());
        // 总张数
        int number = invoiceArr.size();
        if (number <= 0) {
            throw new MsgException(ResManager.loadKDString("未查询到同步的发票数据", "SyncDevInvoiceTask_19", "imc-sim-formplugin"));
        }
        for (int i = 0; i < invoiceArr.size(); i++) {
            JSONObject resultObj = invoiceArr.getJSONObject(i);
            DynamicObject invoiceObj = this.getInvoiceObj(resultObj.getString("invoicecode"), resultObj.getString("invoiceno"));
            // 设置默认参数
            if (invoiceObj != null) {
                InvoiceSyncResponseControl.invoiceExist(resultObj, invoiceObj);
                updateList.add(invoiceObj);
            } else {
                // New records have illegal lines filtered out before the blue-invoice remaining
                // red amount and the discount information are computed, so those values cover only
                // the kept lines.
                invoiceObj = InvoiceSyncResponseControl.transObj(resultObj);
                this.setInvoiceObj(equipmentType, equipmentNo, orgId, invoiceObj);
                // 过滤非法明细行
                InvoiceUtils.filterOneInvoiceIllegalItems(invoiceObj);
                // 设置蓝色票余额字段
                IssueInvoiceService.setBlueInvoiceRemainRedAmount(invoiceObj);
                IssueInvoiceService.updateDiscountInfo(invoiceObj);
                newInvoiceList.add(invoiceObj);
            }
            // Existing and new records alike are marked as issued, then their base type and origin
            // code are refreshed.
            invoiceObj.set("issuestatus", IssueStatusEnum.ok.getCode());
            IssueInvoiceService.updateBaseInvoiceType(invoiceObj);
            InvoiceSyncControl.updateOriginInvoiceCodeByRemark(invoiceObj);
        }
        // Both lists are handed over once. The count returned is created plus updated.
        InvoiceSyncControl.afterCommonBatchSync(newInvoiceList, updateList);
        return newInvoiceList.size() + updateList.size();
    }
}
