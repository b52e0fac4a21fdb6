/*
 * Stand-in for the host platform (kd.bos): the cache factory; its temporary file cache is the
 * file store of downloads and uploads (kd.bos.cache.TempFileCache).
 */
package kd.bos.cache;

import java.util.Map;
import java.util.LinkedHashMap;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.io.IOException;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
