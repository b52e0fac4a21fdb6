/*
 * Stand-in for the host platform (kd.bos): the database; ids come from the store's counter.
 */
package kd.bos.db;

import kd.bos.host.Store;

public final class DB {

    private DB() {
    }

    public static long genGlobalLongId() {
        return Store.nextId();
    }
}
