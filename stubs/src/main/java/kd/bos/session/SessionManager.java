/*
 * Stand-in for the host platform (kd.bos): the sessions; the CSRF token of a session is derived
 * from its id.
 */
package kd.bos.session;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class SessionManager {

    public static String getCSRFTokenValue(String globalSessionId) {
        return UUID.nameUUIDFromBytes(("csrf:" + globalSessionId).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
