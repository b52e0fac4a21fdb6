/*
 * Replacement for the other module (kd.imc.bdm): whether a form is deployed (it has plug-ins in the
 * registry or a schema).
 */
package kd.imc.bdm.common.util;

import kd.bos.host.Registry;

public class MetadataUtil {

    public static boolean exists(String formId) {
        return !Registry.classes("form", formId).isEmpty()
                || MetadataUtil.class.getClassLoader().getResource("schema/" + formId + ".schema") != null;
    }
}
