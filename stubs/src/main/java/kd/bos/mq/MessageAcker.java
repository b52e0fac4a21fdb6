/*
 * Stand-in for the host platform (kd.bos): a consumer's answer to the queue about a message.
 */
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);

    void discard(String messageId);
}
