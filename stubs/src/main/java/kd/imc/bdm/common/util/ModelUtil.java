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
}
