/*
 * Replacement for the other module (kd.imc.bdm): hides a form's own close buttons where the page
 * is opened as a tab of the main page (the tab closes it), and keeps them in a dialog.
 */
package kd.imc.bdm.common.helper;

import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

public class HiddenButtonHelper {

    public static void hideClose(AbstractFormPlugin plugin, String... keys) {
        ShowType showType = plugin.getView().getFormShowParameter().getOpenStyle().getShowType();
        if (showType != ShowType.Modal && showType != ShowType.NonModal) {
            plugin.getView().setVisible(false, keys);
        }
    }
}
