/*
 * Cancels invoice fill-in records selected in a list and undoes their effect on the linked
 * original bills. A click on docancelrelateinvoice reads the record ids and loads the records that
 * are not yet cancelled, grouping them by serialno. It also loads their original bills and the
 * invoices they point to. Each batch then gets relation data, callback logs, bill write-back,
 * relation saving and source-system callbacks, and its records and bills are saved. Once all
 * batches are done, bills that came from the bill center are called back to it.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imc.bdm.common.constant.BillRelateInvoicesConstant;
import kd.imc.bdm.common.constant.OpenApiCallbackInterfaceCodeEnum;
import kd.imc.bdm.common.dto.ArBillRelationExtensionDTO;
import kd.imc.bdm.common.dto.CallBackProcessVo;
import kd.imc.bdm.common.dto.CallbackLogVo;
import kd.imc.bdm.common.enums.CallBackLogTypeEnum;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.bill.BillHelper;
import kd.imc.bdm.common.helper.callback.CallBackLogHelper;
import kd.imc.bdm.common.invoicecallback.impl.FiBotpCallBackServiceImpl;
import kd.imc.bdm.common.openapi.CallbackResponseVo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.MqPublishUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.RandomString;
import kd.imc.sim.common.dto.FillInInvoiceDTO;
import kd.imc.sim.common.dto.FillInInvoiceRequestDTO;
import kd.imc.sim.common.dto.FillInInvoiceResponseDTO;
import kd.imc.sim.common.helper.FillInInvoiceHelper;
import kd.imc.sim.common.helper.issueinvoice.writeback.IssuedInvoiceWriteBackHelper;

/**
 * Dialog plugin that expects the caller to pass the custom params title, msg and listdata.
 */
public class OperationCancelRelateInvoicePlugin extends AbstractFormPlugin{
    private static final Log LOGGER = LogFactory.getLog(OperationCancelRelateInvoicePlugin.class);

    /**
     * Code that an AR callback response must carry to count as success. It is also the value
     * written to callback_status on each callback log.
     */
    private static final String cancelSuccess = "0";
    @Override
    public void initialize()
    {
        // Without this registration the confirm button's click never reaches click().
        this.addClickListeners(new String[]{"docancelrelateinvoice"});
    }

    /**
     * Fills the dialog's title label and HTML body from the caller's custom params title and msg.
     */
    public void afterCreateNewData(EventObject e)
    {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Label label = (Label) this.getControl("ftitle");
        label.setText((String)parameter.getCustomParam("title"));
        Html content = (Html) this.getControl("fcontent");
        content.setConent((String)parameter.getCustomParam("msg"));
    }

    @Override
    public void click(EventObject evt)
    {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        if ("docancelrelateinvoice".equals(key)) {
            JSONArray pksArr = (JSONArray)getView().getFormShowParameter().getCustomParam("listdata");
            // Round-trips the JSON array through a string so that each element comes back typed as
            // Long.
            List<Long> pks = JSONArray.parseArray(pksArr.toJSONString(), Long.class);
            // 执行取消操作
            doCancelRelateInvoice(pks);
            // Reached only if doCancelRelateInvoice returns normally. A KDBizException from an AR
            // callback skips this notice and leaves the dialog open.
            getView().getParentView().showSuccessNotification( ResManager.loadKDString("取消回填发票成功","OperationCancelRelateInvoicePlugin_0","imc-sim-formplugin", new Object[0]));
            getView().close();
        }
    }

    /**
     * 执行取消操作：
     * 查询未取消的回填记录及关联的原始单据
     * 按回填流水号分批取消回填
     * 修改原始单据票据状态（发票回填、单据状态）
     * 修改回填记录表（是否取消）
     * 回写账单中心
     *
     */
    public void doCancelRelateInvoice(List<Long> pks) {
        // 查询关联发票订单
        QFilter qFilter = new QFilter("id", "in", pks.toArray()).and(BillHelper.notCancelFilter());
        // The not-cancelled filter drops ids that were already cancelled, so running the same
        // selection again does nothing to those records.
        DynamicObject[] relateInvoice = BusinessDataServiceHelper.load("sim_bill_add_invoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_bill_add_invoice", false),
                qFilter.toArray());
        // 获取查询出的发票回填集合中的回填发票流水号，sim_bill_add_invoice.serialno
        // 使用回填发票批次号分组
        Map<String, List<DynamicObject>> fillInSerialNoMap = Arrays.stream(relateInvoice)
                .collect(Collectors.groupingBy(k -> k.getString("serialno")));

        // 关联的原始订单
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true),
                new QFilter("id", "in", Arrays.stream(relateInvoice).map(e -> e.getLong("originalbillid")).distinct().toArray()).toArray());
        // Only changes the loaded bill instances. These same instances reach the batches through
        // billPkMap, and the change is saved when a batch updates its billList.
        for (DynamicObject bill : bills) {
            bill.set("comprehensivestatus", "01");
        }
        // 关联的原始订单<"订单PK: bill">的map集合
        Map<Long, DynamicObject> billPkMap = Arrays.stream(bills)
                .collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill));
        // Records with no linked invoice hold 0 here, so they are filtered out. The set also
        // removes invoices shared by several records.
        Set<Long> invoicePkSet = Arrays.stream(relateInvoice).map(relate -> relate.getLong("invoiceid")).filter(pk -> pk != 0L).collect(Collectors.toSet());
        // 获取<发票代码+发票号码:invoice>的发票集合
        Map<String, DynamicObject> invoiceMap = new HashMap<>(invoicePkSet.size());
        // Skips the query when no record points to an invoice, which leaves invoiceMap empty.
        if (invoicePkSet.size() > 0) {
            DynamicObject[] invoiceArray = BusinessDataServiceHelper.load("sim_vatinvoice",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", false),
                    new QFilter("id", "in", invoicePkSet).toArray());
            for (DynamicObject invoice : invoiceArray) {
                String key = StringUtils.isBlank(invoice.getString("invoicecode"))
                        ? invoice.getString("invoiceno") : invoice.getString("invoicecode") + invoice.getString("invoiceno");
                invoiceMap.put(key, invoice);
            }
        }

        // 根据批次流水号分别执行取消操作
        for (Map.Entry<String, List<DynamicObject>> entry : fillInSerialNoMap.entrySet()) {
            // Batches run one after another, and each one saves its own records and bills at its
            // end.
            cancelOneBatchRelateInvoices(entry, billPkMap, invoiceMap);
        }
        // 取消回填后回写账单中心
        invokeBillCenter(bills);
    }

    /**
     * 取消回填后回写账单中心
     * @param originalBillArray 原始订单
     */
    private void invokeBillCenter(DynamicObject[] originalBillArray) {
        // An empty selection ends here with an error log and no callback.
        if (originalBillArray == null || originalBillArray.length == 0) {
            LOGGER.error("invokeBillCenter, 取消回填时，反写账单中心时开票申请单列表数据为空！");
            return;
        }
        for (DynamicObject originalBillObject : originalBillArray) {
            Long originalId = originalBillObject.getLong("id");
            String systemSource = originalBillObject.getString("systemsource");
            String systemCode = originalBillObject.getString("textfield1");
            LOGGER.info("invokeBillCenter, originalId:{}, systemSource:{}, systemCode:{}", originalId, systemSource, systemCode);
            // Only bills with systemsource BILL_CENTER and a non-blank textfield1 are called back.
            if ("BILL_CENTER".equals(systemSource) && StringUtils.isNotBlank(systemCode)) {
                String invoiceNo = originalBillObject.getString("invoiceno");
                String invoiceCode = originalBillObject.getString("invoicecode");
                // Finds the invoice from the number and code stored on the bill. The code
                // condition is added only when a code exists, so invoices without a code match on
                // number alone.
                QFilter qFilter = new QFilter("invoiceno", "=", invoiceNo);
                if (StringUtils.isNotBlank(invoiceCode)) {
                    qFilter = qFilter.and("invoicecode", "=", invoiceCode);
                }
                DynamicObject invoiceObject = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", qFilter.toArray());
                if (invoiceObject != null) {
                    // Calls the service by name, passing the invoice pk, the bill id and the
                    // operation type callbackByCancel. A bill whose invoice is not found is
                    // skipped.
                    DispatchServiceHelper.invokeBizService("imc", "sim", "BillCenterCallBackServiceImpl", "callbackByOpType",
                            new Object[]{invoiceObject.getPkValue(), originalId, "callbackByCancel"});
                    LOGGER.info("invokeBillCenter, invoiceNo:{}, invoiceCode:{}, 取消回填时，回写账单中心完成!", invoiceNo, invoiceCode);
                }
            }
        }
    }

    /**
     * 取消一批回填发票，
     * 包括查询回填编号，取消回填
     * @param entry 回填流水号及该批次的回填记录
     * @param billPkMap 原始订单PK与订单的映射
     * @param invoiceMap 发票代码+发票号码与发票的映射
     */
    private void cancelOneBatchRelateInvoices(Map.Entry<String, List<DynamicObject>> entry,
                                              Map<Long, DynamicObject> billPkMap, Map<String, DynamicObject> invoiceMap) {
        // All records in this list share one serialno.
        List<DynamicObject> listRelateInv = entry.getValue();
        // 根据当前批次回填发票关联的订单id获取订单
        List<DynamicObject> billList = listRelateInv.stream()
                .map(relateInv1 -> billPkMap.get(relateInv1.getLong("originalbillid")))
                .filter(Objects::nonNull).distinct().collect(Collectors.toList());

        // 根据回填发票查询回填编号
        FillInInvoiceResponseDTO response;
        // sim_bill_add_invoice.billdetailid，为0 说明非按明细回填，不为0说明按明细回填
        if (0L == listRelateInv.get(0).getLong("billdetailid")) {
            // 根据回填发票列表和订单列表查询回填编号
            FillInInvoiceRequestDTO request = new FillInInvoiceRequestDTO();
            // 回填发票批次的Dto集合，此数据用于查询回填编号
            ArrayList<FillInInvoiceDTO> invs = getFillInInvoiceDTOS(listRelateInv);
            // One DTO per invoice number, so several records on the same invoice count once.
            request.setInvs(invs);
            // Bills are deduplicated, and ids with no loaded bill are left out.
            request.setBills(billList);
            // 查询回填编号
            response = FillInInvoiceHelper.fillInvoice(request);
        } else {
            // 按明细回填
            // 创建关系map
            HashMap<String, List<ArBillRelationExtensionDTO>> relationMap = new HashMap<>();
            // 重新赋值response
            response = new FillInInvoiceResponseDTO();
            // The map is attached before it is filled. The loop below fills this same instance, so
            // the response already holds the per-detail relations.
            response.setRelationMap(relationMap);
            for (DynamicObject relateInv : listRelateInv) {
                DynamicObject bill = billPkMap.get(relateInv.getLong("originalbillid"));
                ArBillRelationExtensionDTO dto = FillInInvoiceHelper.getArBillRelationExtensionDTO(relateInv, bill);

                String key = StringUtils.isBlank(relateInv.getString("invoicecode"))
                        ? relateInv.getString("invoiceno") : relateInv.getString("invoicecode") + relateInv.getString("invoiceno");
                // Groups the detail relations by invoice key, so several bills or lines on one
                // invoice end up in one list. The same key is later used by addLogs to find the
                // invoice.
                List<ArBillRelationExtensionDTO> relations = relationMap.computeIfAbsent(key, k -> new ArrayList<>());
                relations.add(dto);
            }
        }

        // 00.生成取消回填发票编号
        String fillInBatchNo = "CancelInv"+ DateUtils.format(new Date(), "yyyyMMddHHmmss")
                + RandomString.nextString(3, true, false);

        // 01.添加回写日志
        List<DynamicObject> callbackLogs = addLogs(billList, fillInBatchNo, response, invoiceMap);

        // 02.回写原始单据的回填信息
        IssuedInvoiceWriteBackHelper.fillInInvoiceWriteBack2OriginalBill(
                billList.toArray(new DynamicObject[0]), response, fillInBatchNo, true);

        // 2.2标记回填记录为已取消
        for (DynamicObject relate : listRelateInv) {
            // The records are marked cancelled here but saved with the bills, after the source
            // systems are called back, so a callback failure leaves them to be cancelled again.
            relate.set("iscancel", BillRelateInvoicesConstant.IsCancelEnum.YES);
        }

        // 存在回调日志时保存回填关系并回调来源系统
        if (!CollectionUtils.isEmpty(callbackLogs)) {
            // 按发票整理回填关系
            Map<String, Map<Long, ArBillRelationExtensionDTO>> invoiceNoRelationMap =
                    IssuedInvoiceWriteBackHelper.getInvoiceNoRelationMap(billList.toArray(new DynamicObject[0]), response);

            // 保存关系表
            IssuedInvoiceWriteBackHelper.saveRelation(invoiceNoRelationMap, fillInBatchNo, "4");

            // The logs are saved before any callback. The AR path receives these saved objects and
            // updates their status after each callback.
            DynamicObject[] saveLogs = (DynamicObject[]) ImcSaveServiceHelper.save(callbackLogs);

            // 03.回调来源系统：AR 直接回调，XKQJ 发送到消息队列
            if (BotpHelper.isFromAr(billList.get(0).getString("systemsource"))) {
                // The first bill of the batch decides the source system for the whole batch.
                arCancelFillInInvoice(saveLogs, invoiceMap);
            }else if ("XKQJ".equals(billList.get(0).getString("systemsource"))){
                // XKQJ gets no direct call. Each log is turned into a CallbackLogVo and published
                // as JSON to imc.sim.api_queue, from the list built before saving.
                for (DynamicObject callbackLog : callbackLogs) {
                    CallbackLogVo callbackLogVo = (CallbackLogVo) DynamicObjectUtil.dynamicObject2Bean(CallbackLogVo.class, callbackLog);
                    MqPublishUtils.publish("imc","imc.sim.api_queue", JSONObject.toJSONString(callbackLogVo));
                }
            }
        }
        // 04.取消原始单据的回填信息
        IssuedInvoiceWriteBackHelper.cancelFillInInvoice(billList.toArray(new DynamicObject[0]));
        // Saves the iscancel flag on every record of the batch. If an exception is thrown above,
        // this step is never reached.
        ImcSaveServiceHelper.update(listRelateInv);
        // Saves the bills with comprehensivestatus and the changes made by the write-back and
        // cancel helpers.
        ImcSaveServiceHelper.update(billList);
    }

    /**
     * Sends a cancel-fill-in callback to AR for each saved log that the callback service supports.
     * The invoice is looked up by the same code-plus-number key. If a response is not success, the
     * logs already called back are saved and the method throws with the response message. Example:
     * logs A, B and C where B fails. A is saved with status 0, B is left untouched, and C is never
     * reached.
     */
    private void arCancelFillInInvoice(DynamicObject[] saveLogs, Map<String, DynamicObject> invoiceMap) {
        FiBotpCallBackServiceImpl callBackService = new FiBotpCallBackServiceImpl();
        List<DynamicObject> successlogs = new ArrayList<>();
        for (DynamicObject callbackLog : saveLogs) {
            CallbackLogVo callbackLogVo = (CallbackLogVo) DynamicObjectUtil.dynamicObject2Bean(CallbackLogVo.class, callbackLog);
            callbackLogVo.setBusinessType(OpenApiCallbackInterfaceCodeEnum.INVOICE_CANCEL_FILL_IN.getCode());
            // Logs the service does not support still get a status set below. They are not added
            // to successlogs, so they are not saved here.
            if (callBackService.support(callbackLogVo)) {
                String invoiceCode = callbackLogVo.getInvoiceCode();
                String invoiceNo = callbackLogVo.getInvoiceNo();
                String key = StringUtils.isBlank(invoiceCode) ? invoiceNo : invoiceCode + invoiceNo;
                DynamicObject invoice = invoiceMap.get(key);
                CallbackResponseVo vo = callBackService.callBack(callbackLogVo, invoice);

                // Any response code other than 0 ends the whole cancel operation with the message
                // returned by the callback.
                if (!cancelSuccess.equals(vo.getCode())) {
                    // 更新前面的操作日志
                    if (successlogs.size() > 0) {
                        ImcSaveServiceHelper.update(successlogs);
                    }
                    throw new KDBizException(vo.getMessage());
                }
                //调用成功
                successlogs.add(callbackLog);
            }

            // Set after the log has been added to the list, on the same object, so the status and
            // trace id are included when successlogs is saved.
            callbackLog.set("callback_status", cancelSuccess);
            // Stores the current request's trace id as the callback content.
            callbackLog.set("callback_content", RequestContext.get().getTraceId());
        }
        if (successlogs.size() > 0) {
            ImcSaveServiceHelper.update(successlogs);
        }
    }

    /**
     * 添加回填日志
     * @param billList 原始订单
     * @param fillInBatchNo 回填发票批次号
     * @param response 回填编号查询结果
     * @return 回调日志
     */
    private List<DynamicObject> addLogs(List<DynamicObject> billList, String fillInBatchNo,
                                        FillInInvoiceResponseDTO response, Map<String, DynamicObject> invoiceMap) {
        // Builds a cancel-fill-in callback log for each invoice key in the response. Only AR and
        // XKQJ sources get logs. For any other source the list stays empty, and the caller then
        // skips relation saving and callbacks. Keys with no loaded invoice, and logs that come
        // back null, are skipped. Every log shares fillInBatchNo as its callback number.
        ArrayList<DynamicObject> logs = new ArrayList<>(billList.size());
        // The first bill's source stands for the whole batch.
        String systemSource = billList.get(0).getString("systemsource");
        if (BotpHelper.isFromAr(systemSource) || "XKQJ".equals(systemSource)) {
            Map<String, List<ArBillRelationExtensionDTO>> relationMap = response.getRelationMap();

            for (Map.Entry<String, List<ArBillRelationExtensionDTO>> entry: relationMap.entrySet()) {
                String key = entry.getKey();
                DynamicObject invoice = invoiceMap.get(key);

                // 回调类型：取消回填
                String businessCode = OpenApiCallbackInterfaceCodeEnum.INVOICE_CANCEL_FILL_IN.getCode();
                if (null != invoice) {
                    CallBackProcessVo vo = new CallBackProcessVo(invoice, systemSource, businessCode, null);

                    vo.setCallbackno(fillInBatchNo);
                    DynamicObject callbackLog = CallBackLogHelper.createCallBackObj(
                            vo, invoice.getString("issuetype"), true);
                    if (null != callbackLog) {
                        // The log type stays the fill-in value; the cancel is carried by the
                        // INVOICE_CANCEL_FILL_IN business code.
                        callbackLog.set("callbacktype", CallBackLogTypeEnum.fillin.getValue()); // 回调日志类型：回填
                        logs.add(callbackLog);
                    }
                }
            }
        }
        return logs;
    }

    /**
     * 获取回填Dto
     *
     * @param listRelateInv 开票申请单列表数据
     * @return 按发票号码去重后的回填Dto
     */
    private ArrayList<FillInInvoiceDTO> getFillInInvoiceDTOS(List<DynamicObject> listRelateInv) {
        // Deduplicates by invoice number only and keeps the first DTO. For example, records for
        // numbers 0001, 0001 and 0002 give two DTOs.
        ArrayList<FillInInvoiceDTO> invs = new ArrayList<>();
        HashSet<String> invoiceNoSet = new HashSet<>();
        for (DynamicObject row : listRelateInv) {
            FillInInvoiceDTO fillInvDto = FillInInvoiceHelper.getFillInInvoiceDTO(row);
            if(invoiceNoSet.contains(fillInvDto.getInvoiceNo())){
                continue;
            }
            invoiceNoSet.add(fillInvDto.getInvoiceNo());
            invs.add(fillInvDto);
        }
        return invs;
    }

}
