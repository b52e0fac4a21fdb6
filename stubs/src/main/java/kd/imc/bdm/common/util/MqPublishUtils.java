/*
 * Replacement for the other module (kd.imc.bdm): publishes a message to a queue of the platform
 * (kd.bos.host.Queue), which hands it to the queue's consumers and keeps it, with its queue, for a
 * run or a test to read.
 */
package kd.imc.bdm.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.host.Queue;

public class MqPublishUtils {

    public static void publish(String region, String queue, Object message) {
        Queue.publish(queue, message);
    }

    public static List<Map<String, Object>> published() {
        return Queue.messages();
    }

    public static void clear() {
        Queue.clear();
    }
}
