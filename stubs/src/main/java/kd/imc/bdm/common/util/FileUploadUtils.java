/*
 * Replacement for the other module (kd.imc.bdm): the file store (a server that can't be had): files
 * are kept in memory under their path; the address of one is the file service's (setting
 * file.server_url) with the path.
 */
package kd.imc.bdm.common.util;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileUploadUtils {

    private static final Map<String, byte[]> FILES = new LinkedHashMap<>();

    /** The directory of a kind of invoice file for today: KIND/yyyy-MM-dd/. */
    public static String getInvoiceDir(String kind) {
        return kind + "/" + LocalDate.now() + "/";
    }

    public static synchronized void delete(String path) {
        FILES.remove(path);
    }

    /** Stores the bytes under the path and gives their address. */
    public static synchronized String uploadBytes(String path, String fileName, byte[] bytes) {
        FILES.put(path, bytes);
        return ImcConfigUtil.getValue("file", "server_url") + "/attachment/download.do?path=" + path;
    }

    public static synchronized byte[] get(String path) {
        return FILES.get(path);
    }
}
