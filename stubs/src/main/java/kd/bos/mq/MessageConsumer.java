/*
 * Stand-in for the host platform (kd.bos): a queue's consumer, called with each message.
 */
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
