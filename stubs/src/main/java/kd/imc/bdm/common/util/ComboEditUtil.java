/*
 * Replacement for the other module (kd.imc.bdm): combo fields on a form.
 */
package kd.imc.bdm.common.util;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Schema;

public class ComboEditUtil {

    /** An empty combo field takes its default (the form's metadata). */
    public static void setComboEditDefault(AbstractFormPlugin plugin, String field) {
        Object value = plugin.getModel().getValue(field);
        String[] type = Schema.of(plugin.getView().getFormShowParameter().getFormId()).field(field);
        if ((value == null || value.toString().isEmpty()) && type != null && type[1] != null) {
            plugin.getModel().setValue(field, type[1]);
        }
    }
}
