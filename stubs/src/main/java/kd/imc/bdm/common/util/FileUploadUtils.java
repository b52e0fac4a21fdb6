/*
 * Replacement for the other module (kd.imc.bdm): the file store (a server that can't be had), kept
 * by its replacement kd.bos.host.FileServer (address: setting fileserver.url with the path).
 */
package kd.imc.bdm.common.util;

import java.time.LocalDate;

import kd.bos.host.FileServer;

public class FileUploadUtils {

    /** The directory of a kind of invoice file for today: KIND/yyyy-MM-dd/. */
    public static String getInvoiceDir(String kind) {
        return kind + "/" + LocalDate.now() + "/";
    }

    public static void delete(String path) {
        FileServer.delete(path);
    }

    /** Stores the bytes under the path and gives their address. */
    public static String uploadBytes(String path, String fileName, byte[] bytes) {
        return FileServer.put(path, bytes);
    }

    public static byte[] get(String path) {
        return FileServer.get(FileServer.url(path));
    }

    /** The address of the file under the path. */
    public static String getUrl(String path) {
        return FileServer.url(path);
    }
}
