/*
 * Replacement for the other module (kd.imc.bdm): publishes a message to a queue of the platform.
 */
package kd.imc.bdm.common.util;

import kd.bos.host.Queue;

public class MqPublishUtils {

    public static void publish(String region, String queue, Object message) {
        Queue.publish(queue, message);
    }
}
