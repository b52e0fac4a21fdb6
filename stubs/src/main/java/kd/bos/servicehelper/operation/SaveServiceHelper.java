/*
 * Stand-in for the host platform (kd.bos): saves data objects straight into the in-memory store,
 * without running operation plug-ins.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        return Store.save(objects);
    }

    public static void update(DynamicObject[] objects) {
        Store.save(objects);
    }

    public static void update(DynamicObject object) {
        Store.save(new DynamicObject[]{object});
    }
}
