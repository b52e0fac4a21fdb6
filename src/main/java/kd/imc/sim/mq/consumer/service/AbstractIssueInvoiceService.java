/*
 * Base class for queue consumers of invoice-issuing messages. onMessage passes each message
 * straight to the subclass's issueInvoice. Subclasses can read per-org settings for issue order
 * and error handling from the SimConsumer config type.
 */
package kd.imc.sim.mq.consumer.service;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.imc.bdm.common.util.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 开票队列的消费者：消息内容为发票流水号列表
 */
public abstract class AbstractIssueInvoiceService implements MessageConsumer {

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        // The message id and resend flag are passed on unchanged, so the subclass decides when to
        // acknowledge.
        issueInvoice(message, messageId, resend, acker);
    }

    /**
     * 开具消息中的发票
     *
     * @param content 发票流水号列表（ArrayList&lt;String&gt;）
     * @param appId 消息id
     * @param isRetry 是否重发的消息
     */
    public abstract void issueInvoice(Object content, String appId, boolean isRetry, MessageAcker messageAcker);

    /**
     * 组织的开票顺序与出错后是否继续：配置类型 SimConsumer 的 orderby.组织id（无则 orderby，默认 billno）为排序字段，
     * errorcontinue.组织id（无则 errorcontinue）为 "1" 时纸票前一张失败后继续开后面的
     */
    protected Pair<Boolean, String> getOrderByAndErrorContinue(long orgId) {
        String orderBy = setting("orderby", orgId);
        return Pair.of("1".equals(setting("errorcontinue", orgId)), StringUtils.isBlank(orderBy) ? "billno" : orderBy);
    }

    /**
     * Looks up key.orgId first, for example orderby.100000, and falls back to the plain key only
     * when the org-specific value is blank.
     */
    private static String setting(String key, long orgId) {
        String value = ImcConfigUtil.getValue("SimConsumer", key + "." + orgId);
        return StringUtils.isBlank(value) ? ImcConfigUtil.getValue("SimConsumer", key) : value;
    }
}
