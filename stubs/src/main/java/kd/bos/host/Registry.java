/*
 * Stand-in for the host platform (kd.bos): reads the project's plug-in registry
 * (plugins.registry on the class path), which joins each plug-in class to the platform as its
 * metadata would. A line is a kind, its keys and a class name, split by blanks; # starts a comment.
 */
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Registry {

    private static List<String[]> lines;

    private Registry() {
    }

    private static synchronized List<String[]> lines() {
        if (lines == null) {
            lines = new ArrayList<>();
            try (InputStream in = Registry.class.getClassLoader().getResourceAsStream("plugins.registry")) {
                if (in == null) {
                    throw new IllegalStateException("plugins.registry is not on the class path");
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.replaceAll("#.*", "").trim();
                    if (!line.isEmpty()) {
                        lines.add(line.split("\\s+"));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return lines;
    }

    /** The class names registered under the kind and keys, in the registry's order. */
    public static List<String> classes(String kind, String... keys) {
        List<String> out = new ArrayList<>();
        for (String[] line : lines()) {
            if (line.length == keys.length + 2 && line[0].equals(kind)
                    && Arrays.equals(Arrays.copyOfRange(line, 1, keys.length + 1), keys)) {
                out.add(line[line.length - 1]);
            }
        }
        return out;
    }

    /** A new instance of each class registered under the kind and keys. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> create(String kind, String... keys) {
        List<T> out = new ArrayList<>();
        for (String name : classes(kind, keys)) {
            out.add((T) newInstance(name));
        }
        return out;
    }

    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
