// Stand-in for the host platform's ExceptionUtils: the full stack trace of an exception as text.
package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    public static String getExceptionStackTraceMessage(Exception e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
