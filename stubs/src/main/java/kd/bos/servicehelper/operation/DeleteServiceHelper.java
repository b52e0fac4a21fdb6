/*
 * Stand-in for the host platform (kd.bos): deletes stored objects.
 */
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        List<DynamicObject> found = Store.find(entityName, filters);
        return Store.delete(entityName, found.stream().map(DynamicObject::getPkValue).toArray());
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        Store.delete(type.getName(), pks);
    }
}
