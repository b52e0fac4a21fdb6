/*
 * Replacement for the other module (kd.imc.bdm): a shared cache of texts with a time to live in
 * seconds, kept in this JVM.
 */
package kd.imc.bdm.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheHelper {

    private static final Map<String, Object[]> VALUES = new ConcurrentHashMap<>();

    /** The value, or null when none is kept or it has expired. */
    public static String get(String key) {
        Object[] entry = VALUES.get(key);
        if (entry == null || (long) entry[1] < System.currentTimeMillis()) {
            VALUES.remove(key);
            return null;
        }
        return (String) entry[0];
    }

    /** Keeps the value for the given seconds. */
    public static void put(String key, String value, int seconds) {
        VALUES.put(key, new Object[]{value, System.currentTimeMillis() + seconds * 1000L});
    }

    public static void remove(String key) {
        VALUES.remove(key);
    }

    /** Empties the cache (for the host and tests, like a restart). */
    public static void clear() {
        VALUES.clear();
    }

    /** Keeps the value for a day. */
    public static void put(String key, String value) {
        put(key, value, 86400);
    }
}
