// Stand-in for the host platform's Log: a logger; "{}" in a message takes the next argument.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void info(String format, Object... args);

    void error(String message);

    void error(Throwable e);

    void error(String message, Throwable e);

    void error(String format, Object... args);
}
