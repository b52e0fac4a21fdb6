/*
 * Stand-in for the host platform (kd.bos): multi-language texts; this one returns the text as given,
 * with the arguments put in when there are any.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
