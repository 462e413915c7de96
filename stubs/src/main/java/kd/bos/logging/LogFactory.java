// Stand-in for the host platform's LogFactory: loggers that write to stderr.
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new StderrLog(type.getSimpleName());
    }

    private static final class StderrLog implements Log {

        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        @Override
        public void info(String message) {
            write("INFO", message, null);
        }

        @Override
        public void info(String format, Object... args) {
            write("INFO", format, args);
        }

        @Override
        public void error(String message) {
            write("ERROR", message, null);
        }

        @Override
        public void error(Throwable e) {
            write("ERROR", String.valueOf(e), new Object[] { e });
        }

        @Override
        public void error(String message, Throwable e) {
            write("ERROR", message, new Object[] { e });
        }

        @Override
        public void error(String format, Object... args) {
            write("ERROR", format, args);
        }

        /** Fills "{}" placeholders in order; a Throwable left over is printed with its stack. */
        private void write(String level, String format, Object[] args) {
            StringBuilder sb = new StringBuilder();
            String text = String.valueOf(format);
            int used = 0;
            int from = 0;
            int at;
            while (args != null && used < args.length && (at = text.indexOf("{}", from)) >= 0) {
                sb.append(text, from, at).append(args[used++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            System.err.println(level + " [" + name + "] " + sb);
            if (args != null && used < args.length && args[args.length - 1] instanceof Throwable) {
                ((Throwable) args[args.length - 1]).printStackTrace();
            }
        }
    }
}
