package util;

/**
 * String builder starters for messages; nothing is logged.
 */
public class DebugLog {
    public static StringBuilder startBuilder(String s) {
        return new StringBuilder(s);
    }

    public static StringBuilder message(String s) {
        return new StringBuilder(s);
    }

    public static StringBuilder startMessage(String s) {
        return new StringBuilder(s);
    }

    public static StringBuilder begin(String s) {
        return new StringBuilder(s);
    }
}
