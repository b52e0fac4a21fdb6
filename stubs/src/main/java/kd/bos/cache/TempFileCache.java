/*
 * Stand-in for the host platform (kd.bos): the temporary file cache. A saved file is written under
 * the directory of the system property host.tempfiles (default: the system temporary directory)
 * and its address is a file URL on this machine, which a download opens and an upload reads.
 */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicLong;

public class TempFileCache {

    private static final AtomicLong COUNTER = new AtomicLong();

    /** Keeps the stream's bytes as a file of the name and returns its address. */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            Path dir = Paths.get(System.getProperty("host.tempfiles", System.getProperty("java.io.tmpdir")), "imc-tempfiles",
                    System.currentTimeMillis() + "-" + COUNTER.incrementAndGet());
            Files.createDirectories(dir);
            Path file = dir.resolve(Paths.get(name).getFileName().toString());
            Files.copy(in, file);
            // The timeout is ignored and the file stays, unlike the platform's cache, which
            // expires it.
            return file.toUri().toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The content of a saved file by its address. */
    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(Paths.get(URI.create(url)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
