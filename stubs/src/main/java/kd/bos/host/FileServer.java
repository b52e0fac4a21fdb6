/*
 * Replacement for the file store (a server that can't be had): each file it is given is a record
 * of the store's table fileserver_file (path, url, size, content as text, "base64:..." for a binary
 * one), so a run prints it and
 * a test reads it; the url is the setting fileserver.url (this machine) followed by the path.
 */
package kd.bos.host;

import java.nio.charset.StandardCharsets;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.util.ImcConfigUtil;

public final class FileServer {

    public static final String FILES = "fileserver_file";

    private FileServer() {
    }

    /** Keeps the file under the path (replacing one there) and returns its url. */
    public static synchronized String put(String path, byte[] content) {
        delete(path);
        DynamicObject file = Store.newObject(FILES);
        file.set("path", path);
        file.set("url", url(path));
        file.set("size", content.length);
        String text = new String(content, StandardCharsets.UTF_8);
        boolean plain = java.util.Arrays.equals(text.getBytes(StandardCharsets.UTF_8), content);
        file.set("content", plain ? text : "base64:" + java.util.Base64.getEncoder().encodeToString(content));
        Store.save(new DynamicObject[]{file});
        return file.getString("url");
    }

    /** The files whose path starts with the prefix. */
    public static List<DynamicObject> find(String prefix) {
        return Store.find(FILES, new QFilter("path", "like", prefix + "%").toArray());
    }

    /** The content at the url; null when there is no such file. */
    public static byte[] get(String url) {
        List<DynamicObject> files = Store.find(FILES, new QFilter("url", "=", url).toArray());
        String content = files.isEmpty() ? null : files.get(0).getString("content");
        return content == null ? null : content.startsWith("base64:") ? java.util.Base64.getDecoder().decode(content.substring(7))
                : content.getBytes(StandardCharsets.UTF_8);
    }

    /** The url a file under the path has (or would have). */
    public static String url(String path) {
        return ImcConfigUtil.getValue("fileserver", "url") + "/" + path;
    }

    /** Drops the file under the path, if any. */
    public static synchronized void delete(String path) {
        for (DynamicObject old : Store.find(FILES, new QFilter("path", "=", path).toArray())) {
            Store.delete(FILES, new Object[]{old.getPkValue()});
        }
    }
}
