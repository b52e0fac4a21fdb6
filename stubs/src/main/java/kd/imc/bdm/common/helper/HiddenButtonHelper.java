/*
 * Replacement for the other module (kd.imc.bdm): hides buttons of a form's toolbar.
 */
package kd.imc.bdm.common.helper;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HiddenButtonHelper {

    /** Hides the close button of the toolbar when the form is not opened in a tab of its own. */
    public static void hideClose(AbstractFormPlugin plugin, String closeKey) {
        if (!kd.bos.form.ShowType.MainNewTabPage.equals(plugin.getView().getFormShowParameter().getOpenStyle().getShowType())) {
            plugin.getView().setVisible(Boolean.FALSE, closeKey);
        }
    }

    /** Hides the close buttons where the form is not opened as a dialog. */
    public static void hideClose(AbstractFormPlugin plugin, String... keys) {
        kd.bos.form.ShowType showType = plugin.getView().getFormShowParameter().getOpenStyle().getShowType();
        if (showType != kd.bos.form.ShowType.Modal && showType != kd.bos.form.ShowType.NonModal) {
            plugin.getView().setVisible(false, keys);
        }
    }
}
