/*
 * Consumes a JSON message that asks for one operation on a sim_red_confirm_bill record and runs it
 * through OperationServiceHelper. The message is parsed first. A distributed lock is then taken
 * per bill and operation key, and batchstatus is set to the operation description and saved. The
 * operation is executed, and failreason is either filled or cleared. Once the lock step is
 * reached, the finally block acknowledges the message. If the bill was loaded, it also resets
 * batchstatus to null and saves the bill, which writes the failreason change at the same time.
 */
package kd.imc.sim.mq.consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.dto.RedConfirmBillHandleRequest;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

/**
 * 开红字确认单,批量操作消息
 */
public class SyncAwsConsumer implements MessageConsumer {
    private final static Log LOGGER = LogFactory.getLog(SyncAwsConsumer.class);

    @Override
    public void onMessage(Object message, String appId, boolean isRetry, MessageAcker messageAcker) {
        LOGGER.info("开始消费红字确认单操作消息" + "_" + message);
        // Parsing happens outside the try, so an unparsable message leaves onMessage with an
        // exception before any acknowledgement.
        RedConfirmBillHandleRequest redConfirmBillHandleRequest = JSONObject.parseObject((String) message, RedConfirmBillHandleRequest.class);
        // Only the first primary key of the request is handled.
        Object redConfirmId = redConfirmBillHandleRequest.getPks()[0];
        DynamicObject redConfirm = null;
        // The lock name joins the bill id and the operation key. A different operation on the same
        // bill gets a different lock, while a repeat of the same operation is refused. tryLock
        // does not wait; a refused message is only logged, and it is still acknowledged in
        // finally.
        try (DLock lock = DLock.create("SyncAwsConsumer" + redConfirmId + redConfirmBillHandleRequest.getOpKey())) {
            if (!lock.tryLock()) {
                LOGGER.info("未获取到锁" + message);
                return;
            }
            // Removes the cache entry keyed by bill id, operation key and "submitCache" before the
            // bill is loaded.
            CacheHelper.remove(redConfirmId + redConfirmBillHandleRequest.getOpKey() + "submitCache");
            //1、查询红字确认单
            redConfirm = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill",
                    String.join(",", "batchstatus", "id", "createorg", "failreason"),
                    new QFilter("id", "=", redConfirmId).toArray());
            if (redConfirm == null) {
                LOGGER.info("未查询到红字确认单" + message);
                return;
            }
            // Saved before the operation runs, so the stored bill carries the operation
            // description in batchstatus until finally clears it.
            redConfirm.set("batchstatus", redConfirmBillHandleRequest.getOpDescription());
            SaveServiceHelper.update(redConfirm);

            OperateOption option = OperateOption.create();
            // The requesting account is handed to the operation as a variable.
            option.setVariableValue("account", redConfirmBillHandleRequest.getAccount());
            // 开票下来环节回传参数销方组织
            if ("issue".equals(redConfirmBillHandleRequest.getOpKey())) {
                // For the "issue" key, sellerOrgPk is the bill's createorg id written as a decimal
                // string.
                option.setVariableValue("sellerOrgPk",
                        String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(redConfirm.get("createorg"))));
            }
            OperationResult operationResult = OperationServiceHelper.executeOperate(redConfirmBillHandleRequest.getOpKey(), "sim_red_confirm_bill",
                    new Object[]{redConfirm.getPkValue()}, option);
            // Both branches change failreason only in memory; the save in the finally block
            // persists it.
            if (!operationResult.isSuccess()) {
                String errorMsg = OperationConstant.getErrorMsg(operationResult);
                LOGGER.info("红字确认单操作失败" + errorMsg);
                RedConfirmBillHelper.setFailReason(redConfirm, errorMsg);
            } else {
                //成功 清空 失败原因
                redConfirm.set("failreason", "");
            }
        } catch (Exception e) {
            // Exceptions are logged and not rethrown, and the message is still acknowledged.
            LOGGER.error("消费红字确认单操作失败" + e.getMessage(), e);
        } finally {
            //2、确认
            messageAcker.ack(appId);
            //3、清空批量状态
            if (null != redConfirm) {
                // batchstatus is cleared even after a failed operation or an exception, as long as
                // the bill was loaded.
                redConfirm.set("batchstatus", null);
                SaveServiceHelper.update(redConfirm);
            }
        }
        LOGGER.info("消费红字确认单操作消息结束");
    }
}
