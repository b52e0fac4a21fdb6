/*
 * Replacement for the other module (kd.imc.bdm): while a plug-in writes values back itself, the
 * form's change events are to be ignored; the page cache flag DOES_NOT_CHANGE says so.
 */
package kd.imc.bdm.common.helper;

import kd.bos.form.IFormView;

public class OriginalBillHelper {

    public static void noReact(IFormView view) {
        view.getPageCache().put("DOES_NOT_CHANGE", "1");
    }

    public static void react(IFormView view) {
        view.getPageCache().remove("DOES_NOT_CHANGE");
    }
}
