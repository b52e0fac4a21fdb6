/*
 * Replacement for the other module (kd.imc.bdm): saves data objects to the store without running
 * operations, and returns them.
 */
package kd.imc.bdm.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ImcSaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        return SaveServiceHelper.save(objects);
    }

    public static void update(DynamicObject[] objects) {
        SaveServiceHelper.update(objects);
    }

    /** Saves the objects and returns them (with their ids). */
    public static DynamicObject[] save(List<DynamicObject> objects) {
        DynamicObject[] array = objects.toArray(new DynamicObject[0]);
        save(array);
        return array;
    }

    /** Saves the object and returns it (with its id). */
    public static DynamicObject save(DynamicObject object) {
        save(new DynamicObject[]{object});
        return object;
    }

    public static void update(DynamicObject object) {
        update(new DynamicObject[]{object});
    }

    public static void update(List<DynamicObject> objects) {
        update(objects.toArray(new DynamicObject[0]));
    }
}
