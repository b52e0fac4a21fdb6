/*
 * Stand-in for the host platform (kd.bos): the addresses of the platform's services on this machine.
 */
package kd.bos.url;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kd.bos.context.RequestContext;

public class UrlService {

    /** The download address of a file of the file store, by its path. */
    public static String getAttachmentDownloadUrl(String path) {
        try {
            return RequestContext.get().getClientFullContextPath() + "attachment/download.do?path=" + URLEncoder.encode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
