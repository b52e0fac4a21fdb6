/*
 * Stand-in for the host platform (kd.bos): a distributed lock, here a lock by name within this
 * JVM. tryLock takes the name if no other holder has it; close gives it back.
 */
package kd.bos.dlock;

import java.util.HashSet;
import java.util.Set;

public class DLock implements AutoCloseable {

    private static final Set<String> HELD = new HashSet<>();

    private final String key;
    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    public boolean tryLock() {
        synchronized (HELD) {
            locked = locked || HELD.add(key);
            return locked;
        }
    }

    public boolean tryLock(long waitMillis) {
        return tryLock();
    }

    public void unlock() {
        synchronized (HELD) {
            if (locked) {
                HELD.remove(key);
                locked = false;
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
