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
        for (DynamicObject object : objects) {
            update(object);
        }
    }

    /** Stores the object; one loaded with a list of fields keeps the stored values of the fields neither listed nor changed. */
    public static void update(DynamicObject object) {
        Store.save(new DynamicObject[]{kd.bos.host.Loaded.toUpdate(object)});
    }
}
