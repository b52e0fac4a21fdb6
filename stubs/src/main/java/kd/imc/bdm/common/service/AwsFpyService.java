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
}
