/*
 * Stand-in for the host platform (kd.bos): logs that write to stderr. Info and debug lines are
 * written only when the system property host.log is set to "info" or "debug".
 */
package kd.bos.logging;

import java.util.Arrays;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getSimpleName());
    }

    public static Log getLog(String name) {
        return new StderrLog(name);
    }

    private static final class StderrLog implements Log {

        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private static String level() {
            return System.getProperty("host.log", "warn");
        }

        private void write(String level, String message, Throwable t) {
            System.err.println("[" + level + "] " + name + ": " + message);
            if (t != null) {
                System.err.println("    " + t);
            }
        }

        private static String format(String format, Object... args) {
            if (format == null || args == null || args.length == 0) {
                return format;
            }
            StringBuilder out = new StringBuilder();
            int i = 0;
            int from = 0;
            int at;
            while ((at = format.indexOf("{}", from)) >= 0 && i < args.length) {
                out.append(format, from, at).append(args[i] instanceof Object[] ? Arrays.toString((Object[]) args[i]) : args[i]);
                i++;
                from = at + 2;
            }
            return out.append(format.substring(from)).toString();
        }

        @Override
        public void info(String message) {
            if (isInfoEnabled()) {
                write("info", message, null);
            }
        }

        @Override
        public void info(String format, Object... args) {
            if (isInfoEnabled()) {
                write("info", format(format, args), null);
            }
        }

        @Override
        public void warn(String message) {
            write("warn", message, null);
        }

        @Override
        public void warn(String format, Object... args) {
            write("warn", format(format, args), null);
        }

        @Override
        public void error(String message) {
            write("error", message, null);
        }

        @Override
        public void error(String message, Throwable t) {
            write("error", message, t);
        }

        @Override
        public void error(Throwable t) {
            write("error", String.valueOf(t.getMessage()), t);
        }

        @Override
        public void error(String format, Object... args) {
            Object last = args != null && args.length > 0 ? args[args.length - 1] : null;
            write("error", format(format, args), last instanceof Throwable ? (Throwable) last : null);
        }

        @Override
        public void debug(String message) {
            if (isDebugEnabled()) {
                write("debug", message, null);
            }
        }

        @Override
        public void debug(String format, Object... args) {
            if (isDebugEnabled()) {
                write("debug", format(format, args), null);
            }
        }

        @Override
        public boolean isInfoEnabled() {
            return "info".equals(level()) || isDebugEnabled();
        }

        @Override
        public boolean isDebugEnabled() {
            return "debug".equals(level());
        }
    }
}
