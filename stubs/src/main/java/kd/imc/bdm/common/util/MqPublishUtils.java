/*
 * Replacement for the other module (kd.imc.bdm): publishes a message to a queue of the platform.
 * The messages are kept, with their queue, for a run or a test to read, and go to the queue's
 * consumers (kd.bos.host.Queue).
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Queue;

public class MqPublishUtils {

    private static final List<Map<String, Object>> PUBLISHED = new ArrayList<>();

    public static synchronized void publish(String region, String queue, Object message) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("queue", queue);
        record.put("message", message);
        PUBLISHED.add(record);
        Queue.publish(queue, message);
    }

    public static synchronized List<Map<String, Object>> published() {
        return new ArrayList<>(PUBLISHED);
    }

    public static synchronized void clear() {
        PUBLISHED.clear();
    }
}
