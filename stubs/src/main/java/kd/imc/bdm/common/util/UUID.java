/*
 * Replacement for the other module (kd.imc.bdm): numbers for batches.
 */
package kd.imc.bdm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class UUID {

    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    /** The time to the millisecond and a sequence of four digits: unique in this process. */
    public static String getBatchNumber() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + String.format("%04d", SEQUENCE.incrementAndGet() % 10000);
    }

    /** A new unique text of 32 hex digits. */
    public static String randomUUID() {
        return next();
    }

    /** A new unique id (32 hex digits). */
    public static String next() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
