/*
 * Replacement for the other module (kd.imc.bdm): fills a form's model from a record.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ModelUtil {

    /** Each field of the form's head that the record has gets the record's value. */
    public static void setModelValueFromDynamicObject(DynamicObject object, AbstractFormPlugin plugin) {
        for (IDataEntityProperty property : plugin.getModel().getDataEntity().getDataEntityType().getProperties()) {
            if (object.containsProperty(property.getName())) {
                plugin.getModel().setValue(property.getName(), object.get(property.getName()));
            }
        }
    }

    /** The head fields as above and the rows of each entry of the form that the record has. */
    public static void setModelAndEntryValueFromDynamicObject(DynamicObject object, AbstractFormPlugin plugin, boolean withEntry) {
        setModelValueFromDynamicObject(object, plugin);
        if (withEntry) {
            object.values().forEach((key, value) -> {
                if (value instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                    plugin.getModel().deleteEntryData(key);
                    for (DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) value) {
                        plugin.getModel().getEntryEntity(key).add(row.copy());
                    }
                }
            });
        }
    }
}
