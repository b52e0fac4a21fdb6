/*
 * Stand-in for the host platform (kd.bos): the caches. The temporary file cache keeps a file's
 * bytes in memory and gives an address on this machine (setting host.url) to download it.
 */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    public static class TempFileCache {

        private final Map<String, byte[]> files = new LinkedHashMap<>();

        /** Keeps the stream's bytes for the time (seconds) and gives the address to download them. */
        public synchronized String saveAsUrl(String name, InputStream in, int timeout) {
            try {
                byte[] bytes = org.apache.commons.io.IOUtils.toByteArray(in);
                String url = System.getProperty("host.url", "http://127.0.0.1:8080/ierp") + "/tempfile/download.do?id="
                        + (files.size() + 1) + "&name=" + name;
                files.put(url, bytes);
                return url;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /** The bytes kept under the address, or null. */
        public synchronized byte[] get(String url) {
            return files.get(url);
        }
    }
}
