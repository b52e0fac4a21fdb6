/*
 * Issues the VAT invoices whose order numbers arrive together in one queued message. The
 * organisation is taken from the first order, and vehicle batches are handed to
 * IssueVehicleInvoiceServiceImpl. For other batches, the orders not yet issued are loaded in the
 * organisation's sort order and issued one by one through IssueInvoiceService.doIssueInvoice. Some
 * batches first take a lock keyed by seller tax number and jqbh: paper batches, batches whose
 * issuesource passes EquipmentType.isLyServer, and electronic batches when ele_sync_invoice is
 * set. Each order also takes its own lock. Failures are written back to the invoice, and for
 * negative all-electronic invoices to the matching red confirmation bill.
 */
package kd.imc.sim.mq.consumer.service;

import java.math.BigDecimal;
import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.OpenApiCallbackInterfaceCodeEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.CallbackMcloudUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MqPublishUtils;
import kd.imc.sim.common.helper.IssueInvoiceFailHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.formplugin.issuing.control.BatchInvoiceControl;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 开票业务mq消息处理
 */
public class IssueVatInvoiceServiceImpl extends AbstractIssueInvoiceService {

    private static final Log LOGGER = LogFactory.getLog(IssueVatInvoiceServiceImpl.class);

    /**
     * Marker org id returned by isRecursionQuery when the first order exists in
     * sim_vatinvoice_vehicles; issueInvoice compares against it to route the batch to vehicle
     * issuing.
     */
    private static final Long VehicleLabelOrgId = 999888999888L;

    @Override
    public void issueInvoice(Object content, String appId, boolean isRetry, MessageAcker messageAcker) {

        // The content must be an ArrayList of order numbers.
        ArrayList<String> orderNoList = (ArrayList<String>) content;

        long orgId = getOrgId(orderNoList,messageAcker,appId);
        // Clears the retry counter that isRecursionQuery keeps for this appId, so the next message
        // with the same appId starts counting from zero.
        CacheHelper.remove("SimConsumer"+appId);
        // A zero org id means getOrgId has already discarded the message.
        if (orgId == 0L) {
            return;
        }

        // 增值税  清单发票  机动车发票
        if (VehicleLabelOrgId.longValue() == orgId) {
            LOGGER.info("enterVehicleIssueProcess");
            IssueVehicleInvoiceServiceImpl vehicleInvoiceService = new IssueVehicleInvoiceServiceImpl();
            // The vehicle service gets the same content and acker, so acknowledging is left to it.
            vehicleInvoiceService.issueInvoice(content, appId, isRetry, messageAcker);
            return;
        }

        // Left is tested by the stop-on-failure rule below, and right is the sort field. A right
        // of "billno" stays as is. "splitorder" becomes "billno asc, splitorder asc", and any
        // other field f becomes "f asc, billno asc".
        Pair<Boolean, String> pair = getOrderByAndErrorContinue(orgId);
        if (!"billno".equals(pair.getRight())) {
            if ("splitorder".equals(pair.getRight())) {
                pair = Pair.of(pair.getLeft(), String.format("%s asc, %s asc", "billno", pair.getValue()));
            } else {
                pair = Pair.of(pair.getLeft(), String.format("%s asc, %s asc", pair.getValue(), "billno"));
            }
        }
        // Loads only the orders not yet issued successfully, with a reduced field set. Each one is
        // reloaded in full inside the loop.
        DynamicObject[] invoiceList = BusinessDataServiceHelper.load("sim_vatinvoice",
                String.join(",", "salertaxno", "jqbh", "invoicetype", "issuesource", "orderno", "issuestatus", "result", "wxid"), new QFilter("orderno", "in", orderNoList.toArray())
                        .and("issuestatus", "!=", IssueStatusEnum.ok.getCode())
                        .toArray(), pair.getRight());
        // If every order has already succeeded or none is found, the message is discarded.
        if (invoiceList.length == 0) {
            messageAcker.discard(appId);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.error("SimConsumer 未查询到非开票成功的数据：orderno--：" + content);
            }
            return;
        }

        DLock lock = null;
        try {
            //区分电票、普票、电子领域服务器
            String invoiceType = invoiceList[0].getString("invoicetype");
            // 增加电子票选项控制是否实时开具进入同步队列
            boolean isEleInvoiceSyncIssue = "1".equals(ImcConfigUtil.getValue("SimConsumer", "ele_sync_invoice"))
                    && (InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode().equals(invoiceType) || InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invoiceType))
                    ;
            // The first invoice's type decides both this lock and the stop-on-failure rule for the
            // whole batch. Batches that fail this test run without the seller lock.
            if (isEleInvoiceSyncIssue || InvoiceUtils.isPaperInvoice(invoiceType) || EquipmentType.isLyServer(invoiceList[0].getString("issuesource"))) {
                String lockKey = IssueInvoiceMqHelper.getIssueInvoiceLockKey(invoiceList[0].getString("salertaxno"), invoiceList[0].getString("jqbh"));

                lock = DLock.create(lockKey);
                try {
                    // Waits up to 5000 ms. If the lock stays busy or tryLock throws, this message
                    // is discarded and its content is republished to imc.sim.sim_queue.
                    if (!lock.tryLock(5000L)) {
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info("没有获取到锁，拒绝消息" + content);
                        }
                        messageAcker.discard(appId);
                        MqPublishUtils.publish("imc", "imc.sim.sim_queue", content);
                        return;
                    }
                } catch (Exception ex) {
                    messageAcker.discard(appId);
                    MqPublishUtils.publish("imc", "imc.sim.sim_queue", content);
                    return;
                }
            }
            // 前置是否存在失败数据
            ArrayList<DynamicObject> preIssueErrorInvoiceList = new ArrayList<>();
            boolean issueError = false;
            boolean isUnderWay = false;
            String preErrorMsg = "";

            for (DynamicObject invoice : invoiceList) {
                DLock issueLock = null;
                try {
                    // A per-order lock taken without waiting. An order already locked elsewhere is
                    // skipped in this pass.
                    issueLock = DLock.create("imc_doIssueInvoice_" + invoice.getString("orderno"));
                    if (!issueLock.tryLock()) {
                        continue;
                    }
                    // Reloads the whole invoice, which also picks up a status change made since
                    // the batch query.
                    invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "sim_vatinvoice");
                    if (IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus"))) {
                        continue;
                    }
                    // 异步超时任务处理中
                    if (BatchInvoiceControl.checkAsyncInvoiceIssuing(invoice)) {
                        continue;
                    }

                    // 前置是否存在失败数据
                    if (issueError && InvoiceUtils.isPaperInvoice(invoiceType) && !pair.getLeft() && !isUnderWay) {
                        // Stop-on-failure rule. Once an order has failed in a paper batch, later
                        // orders are marked failed without being issued. This does not happen when
                        // pair's left is true or an earlier order was submitted asynchronously.
                        // Example: paper orders A, B and C with left false, where A fails; B and C
                        // get "批量开票前置存在开票失败: " plus A's message. Had A returned SUBMITED, B and C
                        // would still be issued.
                        invoice.set("issuestatus", IssueStatusEnum.failed.getCode());
                        invoice.set("result", String.format(ResManager.loadKDString("批量开票前置存在开票失败: %s", "IssueVatInvoiceServiceImpl_2", "imc-sim-formplugin", new Object[0]), preErrorMsg));
                        preIssueErrorInvoiceList.add(invoice);
                        continue;
                    }

                    // Underway status and the cleaned buyer tax number, e.g. " 91ab c" becoming
                    // "91ABC", are saved before the issuing call.
                    invoice.set("issuestatus", IssueStatusEnum.underway.getCode());
                    // 购方税号去空格并转大写
                    invoice.set("buyertaxno", null == invoice.getString("buyertaxno") ? ""
                            : invoice.getString("buyertaxno").replaceAll(" ", "").toUpperCase());
                    ImcSaveServiceHelper.update(invoice);
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info("SimConsumer-开始进行开票orderno" + invoice.getString("orderno"));
                    }

                    // A SUBMITED code sets issueError but also isUnderWay, which turns the rule
                    // above off. Any other non-success code records a failure entry and marks the
                    // invoice failed.
                    MsgResponse msgResponse = IssueInvoiceService.doIssueInvoice(invoice, true, issueLock);
                    if (!ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
                        if (ErrorType.SUBMITED.getCode().equals(msgResponse.getErrorCode())) {
                            LOGGER.info(
                                    String.format("SimConsumer异步提交开票请求_%s, ErrorMsg: %s", invoice.getString("orderno"), msgResponse.getErrorMsg()));
                            isUnderWay = true;
                        } else {
                            LOGGER.info(
                                    String.format("SimConsumer开票失败_%s, ErrorMsg: %s", invoice.getString("orderno"), msgResponse.getErrorMsg()));
                            IssueInvoiceFailHelper.createFailAutoIssueRecord(invoice, msgResponse.getErrorMsg(), msgResponse.getErrorCode());
                            updateErrorInvoice(invoice, msgResponse.getErrorMsg(), msgResponse.getErrorCode());
                        }
                        // preErrorMsg keeps the latest failure or submission message, which is
                        // what held-back orders report.
                        preErrorMsg = msgResponse.getErrorMsg();
                        issueError = true;

                    }
                } catch (Exception e) {
                    // An exception counts as a failure for the rule above but leaves preErrorMsg
                    // unchanged.
                    issueError = true;
                    LOGGER.error("SimConsumer Exception：" + e.getMessage(), e);
                    updateErrorInvoice(invoice, e.getMessage(), ErrorType.FAIL.getCode());
                } finally {
                    // The per-order lock is released after every order, skipped ones included.
                    if (null != issueLock) {
                        issueLock.unlock();
                    }
                }
            }

            // Orders held back by the rule are saved in one batch. Each then gets an error
            // callback and a failure record carrying the same message.
            if (!CollectionUtils.isEmpty(preIssueErrorInvoiceList)) {
                ImcSaveServiceHelper.save(preIssueErrorInvoiceList);
                for (DynamicObject invoice : preIssueErrorInvoiceList) {
                    CallbackHelperUtil.sendErrorCallbackMessage(String.format(ResManager.loadKDString("批量开票前置存在开票失败: %s", "IssueVatInvoiceServiceImpl_2", "imc-sim-formplugin", new Object[0]), preErrorMsg),
                            invoice, OpenApiCallbackInterfaceCodeEnum.INVOICE_OPEN.getCode());
                    IssueInvoiceFailHelper.createFailAutoIssueRecord(invoice, String.format(ResManager.loadKDString("批量开票前置存在开票失败: %s", "IssueVatInvoiceServiceImpl_2", "imc-sim-formplugin", new Object[0]), preErrorMsg),
                            ErrorType.FAIL.getCode());
                }
            }

        } catch (Exception e) {
            // Marks every order from the batch query failed, with its message cut to 200 by
            // GBKUtils. The array still holds the objects from the batch query, not the copies
            // reloaded in the loop.
            LOGGER.error("SimConsumer 开票异常", e);
            for (DynamicObject invoiceDynamicObject : invoiceList) {
                invoiceDynamicObject.set("issuestatus",
                        IssueStatusEnum.getCode(ResManager.loadKDString("开票失败", "IssueVatInvoiceServiceImpl_7", "imc-sim-formplugin", new Object[0])));
                invoiceDynamicObject.set("result", GBKUtils.cutGBKString(e.getMessage(), 200));
            }
            SaveServiceHelper.save(invoiceList);
        } finally {
            if (lock != null) {
                lock.unlock();
            }
            // Every path that reaches this finally acknowledges the message, including the
            // discard-and-republish returns above.
            messageAcker.ack(appId);
        }
    }

    /**
     * 获取orgId
     * @param orderNoList
     * @param messageAcker
     * @param appId
     * @return
     */
    private long getOrgId(ArrayList<String> orderNoList,MessageAcker messageAcker,String appId) {
        // An empty list discards the message and returns 0.
        if (CollectionUtils.isEmpty(orderNoList)) {
            messageAcker.discard(appId);
            return 0;
        }
        // 取首个orgId
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "orgid", new QFilter("orderno", "=", orderNoList.get(0)).toArray());
        // Only the first order number decides the org id for the whole batch.
        if (invoice != null && DynamicObjectUtil.getDynamicObjectLongValue(invoice.getDynamicObject("orgid")) != 0L) {
            return DynamicObjectUtil.getDynamicObjectLongValue(invoice.getDynamicObject("orgid"));
        }
        LOGGER.error("MQ查询发票为空_" + orderNoList.get(0));
        // A missing invoice or a zero org id falls through to the retry logic.
        return isRecursionQuery(orderNoList,messageAcker,appId);
    }

    /**
     * 是否进行递归查询
     *
     * @return
     */
    private long isRecursionQuery(ArrayList<String> orderNoList,MessageAcker messageAcker,String appId) {
        // If recursionQuery is anything other than "1", there is no retry. A vehicle order returns
        // the marker id, and anything else discards the message.
        String recursionQuery = ImcConfigUtil.getValue("SimConsumer", "recursionQuery");
        if (!"1".equals(recursionQuery)) {
            if (isVehicleInvoice(orderNoList)) return VehicleLabelOrgId;
            // 数据库未查询到该发票，丢弃该消息
            messageAcker.discard(appId);
            return 0L;
        }
        //取缓存里的数
        String num = CacheHelper.get("SimConsumer"+appId);
        // The counter lives in the cache under "SimConsumer"+appId. Trace: a miss with no counter
        // sleeps 3000 ms, stores 1 and looks up again; misses at 1 and 2 do the same; at 3 the
        // retries stop. That gives up to four lookups and about 9 seconds of sleep before the
        // vehicle check.
        int number = StringUtils.isBlank(num) ? 0 : Integer.parseInt(num);
        if (number < 3) {
            try {
                // An interrupted sleep is ignored, and the lookup is repeated at once.
                Thread.sleep(3000);
            } catch (Exception e) {

            }
            //记录重试次数
            CacheHelper.put("SimConsumer" + appId, String.valueOf(number + 1));
            return  getOrgId(orderNoList, messageAcker, appId);
        }
        // 判断是否机动车发票
        if (isVehicleInvoice(orderNoList)) return VehicleLabelOrgId;

        // After the retries are exhausted, a non-vehicle order is discarded and returns 0.
        messageAcker.discard(appId);
        return 0L;
    }

    /**
     * 是否机动车发票
     * @param orderNoList
     * @return
     */
    private boolean isVehicleInvoice(ArrayList<String> orderNoList) {
        // Only the first order number is checked against sim_vatinvoice_vehicles.
        String orderNo = orderNoList.get(0);
        QFilter filter = new QFilter("orderno", "=", orderNo);
        return QueryServiceHelper.exists("sim_vatinvoice_vehicles", filter.toArray());
    }

    /**
     * 更新失败的发票
     *
     * @param invoiceObj
     * @param errorMsg
     * @param errorCode
     */
    private void updateErrorInvoice(DynamicObject invoiceObj, String errorMsg, String errorCode) {
        // SUBMITED codes skip the failed status and the red bill update; only the WeChat step
        // below runs for them.
        if (!ErrorType.SUBMITED.getCode().equals(errorCode)) {
            invoiceObj.set("issuestatus", IssueStatusEnum.getCode(
                    ResManager.loadKDString("开票失败", "IssueVatInvoiceServiceImpl_7", "imc-sim-formplugin", new Object[0])));
            invoiceObj.set("result", GBKUtils.cutGBKString(errorMsg, 200));
            ImcSaveServiceHelper.update(invoiceObj);

            // 发票金额为负数，开票失败更新红冲确认单
            if (InvoiceUtils.isAllEInvoice(invoiceObj.getString("invoicetype"))
                    && invoiceObj.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0) {
                // For an all-electronic type with a negative invoiceamount, the red confirmation
                // bill with the same orderno gets issuestatus "3" and the error as its failure
                // reason.
                String orderNo = invoiceObj.getString("orderno");
                DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill",
                        String.join(",", "issuestatus", "failreason"),
                        new QFilter("orderno", "=", orderNo).toArray());
                if (redConfirm != null) {
                    redConfirm.set("issuestatus", "3");
                    RedConfirmBillHelper.setFailReason(redConfirm, errorMsg);
                    ImcSaveServiceHelper.update(redConfirm);
                }
            }
        }

        // 微信发票异常回传
        if (StringUtils.isNotBlank(invoiceObj.getString("wxid"))) {
            // When a wxid is present, the WeChat error callback runs once on the FAIL_INV pool. It
            // runs apart from the calling thread and only when the object has an items field.
            ThreadPools.executeOnce("FAIL_INV", () -> {
                if (DynamicObjectUtil.checkDynamicObjectHasField(invoiceObj, "items")) {
                    CallbackMcloudUtil.dealInvoice2Mcloud(invoiceObj);
                }
            });
        }
    }

}
