/*
 * logError turns the exception into a string and discards it; msg is ignored.
 */
package app.log;

import java.util.Objects;

public final class Logger {

    public static void logError(String msg, Exception e) {
        Objects.toString(e);
    }
}
