/*
 * Uploads red confirmation bills to an external tax service during an operation and records each
 * bill's upload status, number and fail reason. Each bill is sent through one of three channels,
 * chosen from the tax number picked for it: a direct Lqpt request, a synchronous post, or a post
 * whose result is fetched through an async record table. Bills in a batch are guarded by
 * distributed locks held in a per-thread map. beforeExecuteOperationTransaction creates the locks,
 * beginOperationTransaction acquires them per bill and does the upload and save, and
 * afterExecuteOperationTransaction releases them and then writes back matches, sends mail and
 * assigns staff.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillApplyRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmapply.RedConfirmBillApplyResponse;
import kd.imc.bdm.lqpt.service.LqptService;
import kd.imc.sim.async.LqCombineRedConfirmQueryImpl;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.dto.allele.AllEleRedConfirmBillUploadResponseDTO;
import kd.imc.sim.common.dto.allele.issue.AllEleIssueRequestDTO;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.service.issueinvoice.impl.AllEleIssueInvoiceImpl;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillMailHelper;

import org.apache.commons.collections.CollectionUtils;

public class RedConfirmBillUploadOp extends AbstractOperationServicePlugIn {
    private static final Log LOG = LogFactory.getLog(RedConfirmBillUploadOp.class);

    /**
     * Maps each bill's primary key to its lock. It is filled before the transaction, read inside
     * it, and cleared after it or when the transaction step throws, so all three callbacks must
     * run on the same thread to see the same map.
     */
    private static ThreadLocal<Map<Object, DLock>> lockListLocal = new ThreadLocal<>();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Registers the field keys returned for sim_red_confirm_bill, so the loaded entities carry
        // the fields read later, such as applicant, tax numbers, source, items and orderno.
        e.getFieldKeys().addAll(PropertieUtil.addFieldKey("sim_red_confirm_bill", true));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] redConfirmArr = e.getDataEntities();
        // Only creates lock objects here; none is acquired until beginOperationTransaction. The
        // lock name is the primary key plus a fixed suffix, so two uploads of the same bill
        // contend for one name.
        Map<Object, DLock> lockMap = new HashMap<>(redConfirmArr.length);
        for (DynamicObject redConfirm : redConfirmArr) {
            DLock lock = DLock.create(redConfirm.getPkValue() + "redConfirmUpload");
            lockMap.put(redConfirm.getPkValue(), lock);
        }
        lockListLocal.set(lockMap);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> successObj = new ArrayList<>(dataEntities.length);
        // Collects red-info numbers already converted in this call. If two bills return the same
        // existing number, only the first is converted and deleted.
        Set<String> redConfirmBillNoSet = new HashSet<>(1);
        // Deleted and skipped bills are both left out of the final save; deleted ones are also
        // dropped from the entities passed on.
        List<DynamicObject> deletedObj = new ArrayList<>(1);
        List<DynamicObject> skippedObj = new ArrayList<>(1);
        // The account comes from an operation option and is empty when absent. Only the non-Lqpt
        // channels use it, and a blank value leaves whatever account the built request already
        // holds.
        String account = getOption().containsVariable("account")
                ? getOption().getVariableValue("account") : "";
        Map<Object, DLock> lockMap = lockListLocal.get();
        // On any RuntimeException, every lock in this call's map is unlocked and the thread-local
        // is cleared before rethrowing. This does the release that
        // afterExecuteOperationTransaction would otherwise perform.
        try {
        for (DynamicObject redConfirmBill : dataEntities) {
            DLock dLock = lockMap.get(redConfirmBill.getPkValue());
            // A bill whose lock is held elsewhere is skipped without an error entry and is not
            // saved at the end; a null lock, meaning the bill was not in the prepared map, does
            // not stop processing.
            if (dLock != null && !dLock.tryLock()) {
                // 如果尝试加锁失败，直接跳过
                skippedObj.add(redConfirmBill);
                continue;
            }
            // The status is read from the database rather than from the loaded entity, so an
            // upload finished by another operation after this one loaded the bill is still
            // noticed.
            DynamicObject redConfirmBillDb = QueryServiceHelper.queryOne("sim_red_confirm_bill", String.join(
                    ",", "uploadstatus", "confirmstatus"),
                    new QFilter("id", "=", redConfirmBill.getPkValue()).toArray());
            // Already uploaded and in a quick-red confirm status means nothing is left to send;
            // the bill is skipped without an error and is not saved.
            if ("1".equals(redConfirmBillDb.getString("uploadstatus"))
                    && RedConfirmStatusEnum.isQuickRedByNumber(redConfirmBillDb.getString("confirmstatus"))) {
                skippedObj.add(redConfirmBill);
                continue;
            }

            // The tax number selects both the channel and the sender. Applicant "2" uses the
            // seller's number, unless specialtype is "02", in which case it uses the buyer's. Any
            // other applicant value, including null, uses the buyer's number.
            String taxNo;
            if ("2".equals(redConfirmBill.getString("applicant"))) {
                taxNo = redConfirmBill.getString("salertaxno");
                // 特殊票种为02时使用购方税号
                if ("02".equals(redConfirmBill.getString("specialtype"))) {
                    taxNo = redConfirmBill.getString("buyertaxno");
                }
            } else {
                taxNo = redConfirmBill.getString("buyertaxno");
            }

            // Lqpt-channel tax numbers take a separate request path. All other numbers first build
            // an issue DTO, which is then either posted synchronously or posted through the async
            // record flow.
            if (EnterpriseHelper.isLqptChannel(taxNo)) {
                redConfirmUploadLq(redConfirmBill, taxNo, successObj);
            } else {
                AllEleIssueRequestDTO allEleIssueRequestDTO = AllEleIssueInvoiceImpl.buildIssueInvoide(redConfirmBill);
                if(StringUtils.isNotBlank(account)){
                    allEleIssueRequestDTO.setAccount(account);
                }
                // The request path is set after the DTO is built, so this bill goes to the red
                // confirm apply interface whatever default the builder used.
                allEleIssueRequestDTO.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_APPLY.getRequestPath());

                boolean isLeqiCombine = EnterpriseHelper.isLeqiCombineChannel(taxNo);
                if (!isLeqiCombine) {
                    AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> response = AllEleServiceHelper.doPost(taxNo, allEleIssueRequestDTO,
                            AllEleRedConfirmBillUploadResponseDTO.class);
                    if (response.getSuccess()) {
                        AllEleRedConfirmBillUploadResponseDTO uploadResponse = response.getData();
                        // 上传成功但未返回uuid且返回16位编号，说明该蓝票已存在红字信息表
                        if (StringUtils.isBlank(uploadResponse.getGovRedConfirmBillUuid()) &&
                                StringUtils.isNotBlank(uploadResponse.getRedConfirmBillNo()) &&
                                uploadResponse.getRedConfirmBillNo().length() == 16) {
                            // 来源为1或4时转为红字信息表并删除本单
                            if ("1".equals(redConfirmBill.getString("source"))
                                    || "4".equals(redConfirmBill.getString("source"))) {
                                // A second bill in the same batch that returns an already
                                // converted number is neither converted nor deleted. Its fields
                                // stay unchanged, it is still saved, and it still gets the error
                                // entry below.
                                if (!redConfirmBillNoSet.contains(uploadResponse.getRedConfirmBillNo())) {
                                    redConfirmBillNoSet.add(uploadResponse.getRedConfirmBillNo());
                                    RedInfoHelper.convertRedConfirmBillToRedInfo(redConfirmBill, uploadResponse);
                                    DeleteServiceHelper.delete(redConfirmBill.getDataEntityType(), new Object[] {redConfirmBill.getPkValue()});
                                    deletedObj.add(redConfirmBill);
                                }
                            } else {
                                // 其他来源置为失败
                                redConfirmBill.set("uploadstatus", "2");
                                redConfirmBill.set("failreason", "该蓝票存在红字信息表");
                            }
                            // The error entry is added in all three sub-cases, including the
                            // converted-and-deleted one, so the user sees the returned number.
                            // None of these bills reaches successObj.
                            operationResult.addErrorInfo(RedInfoHelper.buildValidationErrorInfo(redConfirmBill,
                                    String.format(ResManager.loadKDString("流水号%1$s上传返回红字信息表编号:%2$s，请进入红字信息表页面查看", "RedConfirmBillUploadOp_2", "imc-sim-formplugin",
                                            new Object[0]),
                                            redConfirmBill.getString("orderno"),
                                            uploadResponse.getRedConfirmBillNo())));
                        } else {
                            // On a normal success, the entry date is parsed with the given
                            // pattern, and the gov uuid, number and confirm status come straight
                            // from the response. The fail reason is cleared so an earlier failure
                            // text does not linger.
                            redConfirmBill.set("uploadstatus", "1");
                            redConfirmBill.set("uploaddate",
                                    DateUtils.stringToDate(uploadResponse.getRedConfirmEnterDate(), "yyyy-MM-dd HH:mm:ss"));
                            redConfirmBill.set("govuuid", uploadResponse.getGovRedConfirmBillUuid());
                            redConfirmBill.set("number", uploadResponse.getRedConfirmBillNo());
                            redConfirmBill.set("confirmstatus", uploadResponse.getRedConfirmBillStatus());
                            redConfirmBill.set("failreason", "");
                            // 录入方身份为0且确认状态为未确认或购方已确认时，写入账号和开票人
                            if ("0".equals(redConfirmBill.getString("enteridentity"))
                                    && (RedConfirmStatusEnum.NO_CONFIRM.getBillCode().equals(redConfirmBill.getString("confirmstatus"))
                                    || RedConfirmStatusEnum.BUYER_CONFIRM.getBillCode().equals(redConfirmBill.getString("confirmstatus")))) {
                                // The account is copied even when blank. The drawer is looked up
                                // only for a non-blank account, and it uses the DTO's seller tax
                                // number rather than taxNo.
                                redConfirmBill.set("account", allEleIssueRequestDTO.getAccount());
                                if (StringUtils.isNotBlank(allEleIssueRequestDTO.getAccount())) {
                                    redConfirmBill.set("drawer", AllEleAuthHelper.getDrawerByAccount(allEleIssueRequestDTO.getSalerTaxNo(),
                                            allEleIssueRequestDTO.getAccount()));
                                }
                            }
                            successObj.add(redConfirmBill);
                        }
                    } else {
                        // Error code 1304 marks the bill "3" without an error entry and without
                        // adding it to successObj. A temp record with operate "0", linked by
                        // orderno and bill id, is saved on its own. The bill itself is still saved
                        // at the end.
                        if (response.getErrcode().equals("1304")) {
                            // 1304：置为状态3并写入临时表待处理
                            redConfirmBill.set("uploadstatus", "3");
                            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_red_comfirm_bill_temp");
                            dynamicObject.set("orderno", redConfirmBill.getString("orderno"));
                            dynamicObject.set("operate", "0");
                            dynamicObject.set("createdate", new Date());
                            dynamicObject.set("redid", redConfirmBill.get("id"));
                            ImcSaveServiceHelper.save(dynamicObject);
                        } else {
                            // Every other failure marks the bill "2", stores the response
                            // description as the fail reason and reports it.
                            redConfirmBill.set("uploadstatus", "2");
                            RedConfirmBillHelper.setFailReason(redConfirmBill, response.getDescription());
                            operationResult.addErrorInfo(RedInfoHelper.buildValidationErrorInfo(redConfirmBill,
                                    String.format(ResManager.loadKDString("流水号%1$s上传失败，%2$s", "RedConfirmBillUploadOp_1",
                                            "imc-sim-formplugin", new Object[0]),
                                            redConfirmBill.getString("orderno"), response.getDescription())));
                        }
                    }
                } else {
                    // 乐企对接逻辑
                    // 先查异步表中是否有对应记录，没有则上传并保存异步记录，然后查询上传结果
                    QFilter orderNoFilter = new QFilter("orderno", "=", String.valueOf(redConfirmBill.getLong("id")));
                    DynamicObject[] asyncLog = BusinessDataServiceHelper.load("sim_async_issue_invoice",
                            PropertieUtil.getAllPropertiesSplitByComma("sim_async_issue_invoice", true),
                            orderNoFilter.toArray());
                    DynamicObject asyncInvoice = null;
                    if (asyncLog.length > 0) {
                        asyncInvoice = asyncLog[0];
                    }
                    if (asyncInvoice == null) {
                        // Only the first upload of a bill posts. If the post fails, asyncInvoice
                        // stays null, no query follows, and the bill keeps status "2".
                        AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> response = AllEleServiceHelper.doPost(taxNo, allEleIssueRequestDTO,
                                AllEleRedConfirmBillUploadResponseDTO.class);
                        if (response.getSuccess()) {
                            // 保存异步表
                            AllEleRedConfirmBillUploadResponseDTO data = response.getData();
                            // batchno回写红字信息表
                            redConfirmBill.set("uploadbatchno", data.getBatchNo());
                            asyncInvoice = BusinessDataServiceHelper.newDynamicObject("sim_async_issue_invoice");
                            asyncInvoice.set("orderno", String.valueOf(redConfirmBill.getLong("id")));
                            asyncInvoice.set("salertaxno", redConfirmBill.getString("salertaxno"));
                            asyncInvoice.set("invoicetype", redConfirmBill.getString("invoicetype"));
                            asyncInvoice.set("createdate", new Date());
                            asyncInvoice.set("govorderno", response.getData().getBatchNo());
                            asyncInvoice.set("issuechannel", "leqi_redconfirm_query");
                            asyncInvoice.set("querycount", 0);
                            // The record is reloaded by its saved id, so the query below gets
                            // every property of sim_async_issue_invoice, not just the fields set
                            // here.
                            asyncInvoice = (DynamicObject)ImcSaveServiceHelper.save(asyncInvoice);
                            // 保存后重新加载异步记录
                            asyncInvoice = BusinessDataServiceHelper.load("sim_async_issue_invoice",
                                    PropertieUtil.getAllPropertiesSplitByComma("sim_async_issue_invoice", true),
                                    new QFilter("id", "=", asyncInvoice.get("id")).toArray())[0];
                        } else {
                            redConfirmBill.set("uploadstatus", "2");
                            RedConfirmBillHelper.setFailReason(redConfirmBill, response.getDescription());
                            operationResult.addErrorInfo(RedInfoHelper.buildValidationErrorInfo(redConfirmBill,
                                    String.format(ResManager.loadKDString("流水号%1$s上传失败，%2$s", "RedConfirmBillUploadOp_1",
                                            "imc-sim-formplugin", new Object[0]),
                                            redConfirmBill.getString("orderno"), response.getDescription())));
                        }
                    }
                    // The query runs both for a newly created record and for one found earlier. A
                    // failed query marks the bill "2" and reports the query's description; a
                    // successful one only adds the bill to successObj.
                    if (asyncInvoice != null) {
                        LqCombineRedConfirmQueryImpl queryService = new LqCombineRedConfirmQueryImpl();
                        AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> queryResponse = queryService.queryRedConfirmUploadResult(asyncInvoice, redConfirmBill);
                        if (queryResponse.getSuccess()) {
                            successObj.add(redConfirmBill);
                        } else {
                            redConfirmBill.set("uploadstatus", "2");
                            RedConfirmBillHelper.setFailReason(redConfirmBill, queryResponse.getDescription());
                            operationResult.addErrorInfo(RedInfoHelper.buildValidationErrorInfo(redConfirmBill,
                                    String.format(ResManager.loadKDString("流水号%1$s上传失败，%2$s", "RedConfirmBillUploadOp_1",
                                            "imc-sim-formplugin", new Object[0]),
                                            redConfirmBill.getString("orderno"), queryResponse.getDescription())));
                        }
                    }
                }
            }
        }
        // Every bill except the deleted ones is kept, including skipped and failed bills.
        DynamicObject[] kept = Arrays.stream(dataEntities).filter(b -> !deletedObj.contains(b)).toArray(DynamicObject[]::new);
        // With config value 1, later steps see only the bills that succeeded, so write-back, email
        // and assignment skip failures; otherwise they get every bill that was not deleted.
        if ("1".equals(ImcConfigUtil.getValue("sim_red_confirm_bill", "upload_success"))) {
            e.setDataEntities(successObj.toArray(new DynamicObject[0]));
        } else if (!deletedObj.isEmpty()) {
            // When the config value is not 1 and nothing was deleted, the entities are left as
            // passed in. Skipped bills then still reach afterExecuteOperationTransaction.
            e.setDataEntities(kept);
        }
        // Saves all entities except deleted and skipped ones, including failed and status-3 ones,
        // so status and fail reasons set above are persisted whatever the filter chose.
        ImcSaveServiceHelper.save(Arrays.stream(kept).filter(b -> !skippedObj.contains(b)).toArray(DynamicObject[]::new));
        } catch (RuntimeException ex) {
            for (DLock lock : lockMap.values()) {
                lock.unlock();
            }
            lockListLocal.remove();
            throw ex;
        }
    }

    /**
     * Handles bills on the Lqpt channel. Prices are recalculated only when the recalc_price config
     * is 1, and that happens before the bean is mapped, so the request carries the adjusted items.
     * Unlike the post channel, this path sets no account, and uploaddate is the current time
     * rather than a date from the response.
     */
    private void redConfirmUploadLq(DynamicObject redConfirmBill, String taxNo, List<DynamicObject> successObj) {
        if ("1".equals(ImcConfigUtil.getValue("sim_red_confirm_bill", "recalc_price"))) {
            reCalcPrice(redConfirmBill);
        }
        // The request is first filled by mapping the bill's fields onto the bean, then the tax
        // number and the apply details are added on top.
        RedConfirmBillApplyRequest request = DynamicObjectUtil.dynamicObject2Bean(RedConfirmBillApplyRequest.class, redConfirmBill);
        request.setNsrsbh(taxNo);
        RedConfirmBillHelper.buildRedConfirmApply(request, redConfirmBill);
        LqptResponse response = new LqptService().send(request);
        if (response.success()) {
            redConfirmBill.set("uploadstatus", "1");
            RedConfirmBillApplyResponse data = (RedConfirmBillApplyResponse) response.getData();
            redConfirmBill.set("uploaddate", new Date());
            redConfirmBill.set("govuuid", data.getUuid());
            redConfirmBill.set("number", data.getHzfpxxqrdbh());
            redConfirmBill.set("confirmstatus", data.getHzqrxxztDm());
            redConfirmBill.set("failreason", "");
            successObj.add(redConfirmBill);
        } else {
            redConfirmBill.set("uploadstatus", "2");
            RedConfirmBillHelper.setFailReason(redConfirmBill, response.getDescription());
            operationResult.addErrorInfo(RedInfoHelper.buildValidationErrorInfo(redConfirmBill,
                    String.format(ResManager.loadKDString("流水号%1$s上传失败，%2$s", "RedConfirmBillUploadOp_1",
                            "imc-sim-formplugin", new Object[0]),
                            redConfirmBill.getString("orderno"), response.getDescription())));
        }
    }

    /**
     * 根据原蓝票重新计算红字申请单
     */
    private void reCalcPrice(DynamicObject redConfirmBill) {
        // Any exception is swallowed, so a failure partway leaves the items changed up to that
        // point, and the upload still goes ahead. The method returns without changes for the
        // sales-discount reason, when no item has an original item id, when every item's unit
        // price is null or zero, or when the original invoice number is blank.
        try {
            if (RedConfirmBillRedReasonEnum.SALES_DISCOUNTS.getCode().equals(redConfirmBill.getString("redreason"))) {
                return;
            }
            // 1.根据明细是否有原发票明细id 2.单价为0的取原单单价
            DynamicObjectCollection redConfirmItems = redConfirmBill.getDynamicObjectCollection("items");
            if (redConfirmItems.stream().allMatch(item -> DynamicObjectUtil.getDynamicObjectLongValue(item.get("originalinvoiceitemid")) == 0L)) {
                return;
            }
            if (redConfirmItems.stream().allMatch(item -> MathUtils.isNullOrZero(item.getBigDecimal("unitprice")))) {
                return;
            }
            String originalInvoiceCode = StringUtils.trimToEmpty(redConfirmBill.getString("originalinvoicecode"));
            String originalInvoiceNo = StringUtils.trimToEmpty(redConfirmBill.getString("originalinvoiceno"));
            if (StringUtils.isBlank(originalInvoiceNo)) {
                return;
            }
            // Fetches one row per item of the original invoice, matched on the seller tax number
            // and the original code and number.
            DynamicObjectCollection invoiceItems = QueryServiceHelper.query("sim_vatinvoice",
                    String.join(",", "items.id as id", "items.unitprice as unitprice", "items.rowtype as rowtype"),
                    new QFilter("salertaxno", "=", redConfirmBill.getString("salertaxno"))
                            .and(InvoiceQFilterUtil.getInvoiceByCodeAndNo(originalInvoiceCode, originalInvoiceNo)).toArray());
            if (CollectionUtils.isEmpty(invoiceItems)) {
                return;
            }
            // On a duplicate item id, the first row wins.
            Map<Long, DynamicObject> itemId2ItemMap = invoiceItems.stream()
                    .collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v1));
            // 原发票已申请销售折让的明细
            DynamicObjectCollection redConfirms = QueryServiceHelper.query("sim_red_confirm_bill",
                    "items.originalinvoiceitemid as originalinvoiceitemid",
                    new QFilter("originalinvoicecode", "=", originalInvoiceCode)
                            .and("originalinvoiceno", "=", originalInvoiceNo)
                            .and("redreason", "=", RedConfirmBillRedReasonEnum.SALES_DISCOUNTS.getCode())
                            .and("issuestatus", "=", "0")
                            .and("id", "!=", redConfirmBill.getPkValue()).toArray());
            // These original item ids belong to other sales-discount bills on the same invoice
            // that have issuestatus "0", this bill excluded. Items pointing at them keep their
            // current unit price.
            Set<Long> originalInvoiceItemId = redConfirms.stream().map(redConfirm -> redConfirm.getLong("originalinvoiceitemid")).collect(Collectors.toSet());
            for (DynamicObject redConfirmItem : redConfirmItems) {
                Long oriItemId = redConfirmItem.getLong("originalinvoiceitemid");
                // An item with a zero unit price only gets filled when its tax unit price is
                // non-zero and its original item is found. In that case, num is derived from
                // amount and the copied price. In every case the loop moves on, so the price
                // comparison below applies only to items with a non-zero price.
                if (MathUtils.isNullOrZero(redConfirmItem.getBigDecimal("unitprice"))) {
                    if (!MathUtils.isNullOrZero(redConfirmItem.getBigDecimal("taxunitprice"))) {
                        DynamicObject oriItem = itemId2ItemMap.get(oriItemId);
                        if (oriItem != null) {
                            redConfirmItem.set("unitprice", oriItem.getBigDecimal("unitprice"));
                            redConfirmItem.set("num", UnitPriceHelper.calcNum(redConfirmItem.getBigDecimal("amount"),
                                            redConfirmItem.getBigDecimal("unitprice")));
                        }
                    }
                    continue;
                }
                if (originalInvoiceItemId.contains(oriItemId)) {
                    continue;
                }
                DynamicObject oriItem = itemId2ItemMap.get(oriItemId);
                // Items with no matching original row, or whose original row has rowtype "2", are
                // left as they are.
                if (oriItem == null || "2".equals(oriItem.getString("rowtype"))) {
                    continue;
                }
                // When the prices differ, the original price replaces the bill's price. The new
                // product is then checked against amount with DIFF_01; for example, price 10 with
                // num -5 gives -50. If the check holds, num is recomputed from amount and price,
                // and the tax unit price from taxamount and the new num.
                if (oriItem.getBigDecimal("unitprice").compareTo(redConfirmItem.getBigDecimal("unitprice")) != 0) {
                    redConfirmItem.set("unitprice", oriItem.getBigDecimal("unitprice"));
                    BigDecimal calcAmount = redConfirmItem.getBigDecimal("unitprice").multiply(redConfirmItem.getBigDecimal("num"));
                    if (BigDecimalUtil.compare(calcAmount, redConfirmItem.getBigDecimal("amount"), InvoiceConstant.DIFF_01)) {
                        redConfirmItem.set("num",
                                UnitPriceHelper.calcNum(redConfirmItem.getBigDecimal("amount"), redConfirmItem.getBigDecimal("unitprice")));
                        redConfirmItem.set("taxunitprice", UnitPriceHelper.calcNum(
                                redConfirmItem.getBigDecimal("taxamount"),
                                redConfirmItem.getBigDecimal("num")));
                    }
                }
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Runs on whatever entities the transaction step passed on. With the upload_success config set
     * to 1, that is only the successful bills; otherwise it is every bill not deleted.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // 取出上传成功的处理
        new MinusBillMatchHelper().writebackMatchBillAndSetBillComprehensive(Arrays.stream(e.getDataEntities()).collect(Collectors.toList()));
        // Only bills with upload status "1" get mail and staff assignment.
        DynamicObject[] redConfirmList = Arrays.stream(e.getDataEntities()).filter(redConfirm -> "1".equals(redConfirm.getString("uploadstatus")))
                .toArray(DynamicObject[]::new);
        // Every lock in the map is released and the thread-local is cleared before mail is sent,
        // so mailing and the async task run without holding the locks.
        Map<Object, DLock> lockMap = lockListLocal.get();
        for (DLock dLock : lockMap.values()) {
            dLock.unlock();
        }
        lockListLocal.remove();
        // 发送邮件
        for (DynamicObject redConfirm : redConfirmList) {
            // Each email is tried on its own, so one failure is logged with the bill number and
            // does not stop the others.
            try {
                RedConfirmBillMailHelper.sendEmailImm(redConfirm);
            } catch (Exception ex) {
                LOG.error("发送红字确认单邮件失败" + redConfirm.getString("number"), ex);
            }
        }

        // 异步分配人员
        RequestContext context = RequestContext.get();
        ThreadPools.executeOnceIncludeRequestContext("assignRedConfirm", () -> {
            RequestContext.copyAndSet(context);
            RedConfirmBillHelper redConfirmBillHelper = new RedConfirmBillHelper();
            // Assignment is called once per bill with a one-element list, using the bill's org id
            // as a long and its applicant value.
            for (DynamicObject recConfirm : redConfirmList) {
                List<DynamicObject> redConfirms = new ArrayList<>(4);
                redConfirms.add(recConfirm);
                redConfirmBillHelper.assignRedConfirm(DynamicObjectUtil.getDynamicObjectLongValue(recConfirm.get("org")),
                        recConfirm.getString("applicant"), redConfirms);
            }
        });
    }
}
