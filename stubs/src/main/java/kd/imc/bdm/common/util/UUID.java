/*
 * Replacement for the other module (kd.imc.bdm): batch numbers, unique in this process.
 */
package kd.imc.bdm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class UUID {

    private static final AtomicLong COUNTER = new AtomicLong();

    /** The time to the second and a running number. */
    public static String getBatchNumber() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", COUNTER.incrementAndGet() % 10000);
    }
}
