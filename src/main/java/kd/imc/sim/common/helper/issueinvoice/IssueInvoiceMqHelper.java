/*
 * Publishes work to two queues. Invoice order numbers go to the issue queue as one message, and
 * red confirmation bill operations go to the batch queue as one message per bill. It also builds
 * the lock key string from the seller tax number and device number.
 */
package kd.imc.sim.common.helper.issueinvoice;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.util.MqPublishUtils;

/**
 * 开票队列：把待开发票的流水号提交到开票队列（imc.sim.sim_queue），由开票消费者开具
 */
public class IssueInvoiceMqHelper {

    private static final Log LOGGER = LogFactory.getLog(IssueInvoiceMqHelper.class);

    /** 提交开票队列所需的发票字段 */
    public static final String submitMqField = "id,orderno,orgid,invoicetype,issuestatus,salertaxno,jqbh,issuesource";

    /** 开票队列 */
    public static final String ISSUE_QUEUE = "imc.sim.sim_queue";

    /**
     * 发票的流水号作为一条消息提交到开票队列
     */
    public static void submitInvoice2MQ(DynamicObject[] invoices) {
        // All order numbers go into one list, which is published as a single message.
        ArrayList<String> orderNos = new ArrayList<>(invoices.length);
        for (DynamicObject invoice : invoices) {
            orderNos.add(invoice.getString("orderno"));
        }
        // An empty invoice array publishes nothing.
        if (orderNos.isEmpty()) {
            return;
        }
        LOGGER.info("submitInvoice2MQ orderno: " + orderNos);
        MqPublishUtils.publish("imc", ISSUE_QUEUE, orderNos);
    }

    /** 开票锁：同一销方税号同一设备同时只开一张 */
    public static String getIssueInvoiceLockKey(String salerTaxNo, String equipmentNo) {
        // A null device number gives an empty suffix, e.g. tax number T with no device gives
        // imc_issue_invoice_T_.
        return String.format("imc_issue_invoice_%s_%s", salerTaxNo, equipmentNo == null ? "" : equipmentNo);
    }

    /** 红字确认单批量操作队列 */
    public static final String RED_CONFIRM_QUEUE = "sim_red_confirm_batch";

    /**
     * 红字确认单批量操作：每张单据一条消息（JSON）提交到批量操作队列，并标记该单据此操作已提交（消费时清除）
     */
    public static void submitRedConfirm2MQ(kd.imc.sim.common.dto.RedConfirmBillHandleRequest request) {
        for (Object pk : request.getPks()) {
            // The marker key is pk + opKey + submitCache, with value 1 and expiry 600; it is put
            // before publishing, so it already exists when the message is sent.
            kd.imc.bdm.common.util.CacheHelper.put(pk + request.getOpKey() + "submitCache", "1", 600);
            // Splits the batch: each message carries one pk with the same operation key,
            // description and account.
            kd.imc.sim.common.dto.RedConfirmBillHandleRequest one = new kd.imc.sim.common.dto.RedConfirmBillHandleRequest(
                    request.getOpKey(), new Object[]{pk}, request.getOpDescription(), request.getAccount());
            LOGGER.info("submitRedConfirm2MQ: " + pk + " " + request.getOpKey());
            MqPublishUtils.publish("imc", RED_CONFIRM_QUEUE, com.alibaba.fastjson.JSON.toJSONString(one));
        }
    }
}
