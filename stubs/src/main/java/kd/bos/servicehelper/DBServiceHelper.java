/*
 * Stand-in for the host platform (kd.bos): ids from the store's counter.
 */
package kd.bos.servicehelper;

import kd.bos.host.Store;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return Store.nextId();
    }
}
