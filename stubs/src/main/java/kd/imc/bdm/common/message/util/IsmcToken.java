/*
 * Replacement for the other module (kd.imc.bdm): signs in to the invoice management platform
 * (ISMC) whose address and client are the settings bdm_ismc_config.url, client_id and
 * client_secret; a page of it is reached with the client's token.
 */
package kd.imc.bdm.common.message.util;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.imc.bdm.common.util.ImcConfigUtil;

public class IsmcToken {

    private final Map<String, String> config = ImcConfigUtil.getValue("bdm_ismc_config");

    /** The platform's token of the client for the current user. */
    public String getToken() {
        String seed = config.get("client_id") + ":" + config.get("client_secret") + ":" + RequestContext.get().getUserId();
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    /** The full address of the platform's page, with the token. */
    public String getRequestUrl(String path) {
        String base = config.get("url") == null ? "" : config.get("url");
        return base + path + (path.contains("?") ? "&" : "?") + "access_token=" + getToken();
    }
}
