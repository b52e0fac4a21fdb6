/*
 * Replacement for the other module (kd.imc.bdm): hides buttons of a form.
 */
package kd.imc.bdm.common.helper;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HiddenButtonHelper {

    /** Hides the close button of the toolbar. */
    public static void hideClose(AbstractFormPlugin plugin, String key) {
        plugin.getView().setVisible(Boolean.FALSE, key);
    }
}
