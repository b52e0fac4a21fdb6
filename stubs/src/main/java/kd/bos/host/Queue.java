/*
 * Stand-in for the host platform (kd.bos): the message queues. A published message goes to the
 * consumers registered for its queue ("queue NAME class"), at once; one published while another is
 * being handled waits until that one is done. Each message, with its id and how it was answered
 * (ack, discard), is kept for a run or a test to read.
 */
package kd.bos.host;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

public final class Queue {

    private static final List<Map<String, Object>> MESSAGES = new ArrayList<>();
    private static final Deque<Map<String, Object>> WAITING = new ArrayDeque<>();
    private static boolean delivering;

    private Queue() {
    }

    /** Publishes the message to the queue and delivers what waits, unless a delivery is under way. */
    public static synchronized void publish(String queue, Object message) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("queue", queue);
        record.put("id", "msg-" + (MESSAGES.size() + 1));
        record.put("message", message);
        record.put("answer", null);
        MESSAGES.add(record);
        WAITING.add(record);
        if (delivering) {
            return;
        }
        delivering = true;
        try {
            while (!WAITING.isEmpty()) {
                deliver(WAITING.poll());
            }
        } finally {
            delivering = false;
        }
    }

    private static void deliver(Map<String, Object> record) {
        MessageAcker acker = new MessageAcker() {
            @Override
            public void ack(String messageId) {
                if (record.get("answer") == null) {
                    record.put("answer", "ack");
                }
            }

            @Override
            public void discard(String messageId) {
                record.put("answer", "discard");
            }
        };
        for (Object consumer : Registry.create("queue", (String) record.get("queue"))) {
            ((MessageConsumer) consumer).onMessage(record.get("message"), (String) record.get("id"), false, acker);
        }
    }

    /** The messages published since the last clear, with their answers. */
    public static synchronized List<Map<String, Object>> messages() {
        return new ArrayList<>(MESSAGES);
    }

    public static synchronized void clear() {
        MESSAGES.clear();
        WAITING.clear();
    }
}
