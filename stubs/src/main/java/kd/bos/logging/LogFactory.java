// Stand-in for the host platform's log factory: logs go to stderr, {} filled with the arguments.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void print(String level, String msg, Object[] args) {
                StringBuilder s = new StringBuilder(String.valueOf(msg));
                for (Object a : args == null ? new Object[0] : args) {
                    int i = s.indexOf("{}");
                    if (a instanceof Throwable || i < 0) {
                        s.append(' ').append(a);
                    } else {
                        s.replace(i, i + 2, String.valueOf(a));
                    }
                }
                System.err.println(level + " " + name + " - " + s);
            }

            @Override
            public void info(String msg, Object... args) {
                print("INFO", msg, args);
            }

            @Override
            public void warn(String msg, Object... args) {
                print("WARN", msg, args);
            }

            @Override
            public void error(String msg, Object... args) {
                print("ERROR", msg, args);
            }

            @Override
            public void error(Throwable e) {
                print("ERROR", String.valueOf(e), null);
            }

            // Debug messages are dropped in this stub, while the platform's log writes them when
            // debug output is enabled.
            @Override
            public void debug(String msg, Object... args) {
            }
        };
    }
}
