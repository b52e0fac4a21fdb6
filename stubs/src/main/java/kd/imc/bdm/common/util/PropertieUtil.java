/*
 * Replacement for the other module (kd.imc.bdm): the field keys of an entity, as its stored
 * records hold them, so that an operation loads every field.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class PropertieUtil {

    public static List<String> addFieldKey(String entityName) {
        Set<String> keys = new LinkedHashSet<>();
        for (DynamicObject record : Store.find(entityName, null)) {
            keys.addAll(record.values().keySet());
        }
        return new ArrayList<>(keys);
    }

    /** The same keys; the flag (entries too) changes nothing here, as stored records hold their entries. */
    public static List<String> addFieldKey(String entityName, boolean withEntry) {
        return addFieldKey(entityName);
    }

    /** The field keys joined by commas. */
    public static String getAllPropertiesSplitByComma(String entityName) {
        return String.join(",", addFieldKey(entityName));
    }

    public static String getAllPropertiesSplitByComma(String entityName, boolean withEntry) {
        return getAllPropertiesSplitByComma(entityName);
    }
}
