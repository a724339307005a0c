/*
 * Turns throwables into text for logging: a one-line class-and-message summary, or the full stack
 * trace as printStackTrace prints it.
 */
package dk.brivinor.lib.foundation.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExceptionUtils {

    /**
     * A short description for log lines: the simple class name and the message, if any.
     */
    @NotNull
    public static String getExMsg(@Nullable Throwable ex) {
        if (ex == null) {
            return "null";
        }
        String msg = ex.getMessage();
        String name = ex.getClass().getSimpleName();
        // new IOException("boom") gives "IOException: boom"; with no message, just "IOException".
        return msg != null ? name + ": " + msg : name;
    }

    @NotNull
    public static String getStackTraceAsString(@NotNull Throwable ex) {
        StringWriter sw = new StringWriter(1000);
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
