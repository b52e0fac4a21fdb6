/*
 * Replacement for the other module (kd.imc.bdm): the invoice cloud's file addresses. An address
 * on the cloud's file host (setting aws.file_host) is given on the host that this system reaches
 * it by (aws.file_host_replace); any other address stays as it is.
 */
package kd.imc.bdm.common.service;

import kd.imc.bdm.common.util.ImcConfigUtil;

public class AwsFpyService {

    public static String replaceUrl(String url) {
        String host = ImcConfigUtil.getValue("aws", "file_host");
        String replace = ImcConfigUtil.getValue("aws", "file_host_replace");
        if (url == null || host == null || host.isEmpty() || replace == null || !url.startsWith(host)) {
            return url;
        }
        return replace + url.substring(host.length());
    }

    public static AwsFpyService newInstance() {
        return new AwsFpyService();
    }

    /** A token for the client (refused without client id or secret). */
    public String getAccessToken(String clientId, String clientSecret) {
        if (clientId == null || clientId.isEmpty() || clientSecret == null || clientSecret.isEmpty()) {
            throw new kd.bos.exception.KDBizException("发票云clientid或clientsecret未配置");
        }
        return Integer.toHexString((clientId + ":" + clientSecret).hashCode());
    }

    /** The invoice cloud's address (setting aws.base_url, this machine). */
    public String getBaseUrl() {
        return ImcConfigUtil.getValue("aws", "base_url");
    }

    public String getProxy() {
        return null;
    }
}
