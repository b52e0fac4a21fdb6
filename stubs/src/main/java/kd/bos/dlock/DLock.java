/*
 * Stand-in for the host platform (kd.bos): a distributed lock by name, here a lock by name within
 * this JVM. A lock taken through one DLock refuses every other DLock of the name (also in the same
 * thread, as another node would be refused) until it is unlocked or closed.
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

    /** Takes the lock if no other holder has it. */
    public boolean tryLock() {
        synchronized (HELD) {
            locked = locked || HELD.add(key);
            return locked;
        }
    }

    /** Waits up to the given milliseconds for the lock. */
    public boolean tryLock(long waitMillis) {
        long end = System.currentTimeMillis() + waitMillis;
        synchronized (HELD) {
            while (!tryLock()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    HELD.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    public void unlock() {
        synchronized (HELD) {
            if (locked) {
                HELD.remove(key);
                locked = false;
                HELD.notifyAll();
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }

    /** Frees the name whoever holds it. */
    public static void forceUnlock(String key) {
        synchronized (HELD) {
            HELD.remove(key);
        }
    }
}
