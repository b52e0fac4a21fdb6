/*
 * Replacement for the other module (kd.imc.bdm): the user's browser, named by the system property
 * host.browser (a desktop client here, not Internet Explorer, unless it says "IE").
 */
package kd.imc.bdm.common.helper;

public class BrowserHelper {

    public static boolean isIE() {
        return "IE".equalsIgnoreCase(System.getProperty("host.browser", ""));
    }
}
