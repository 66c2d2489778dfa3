/*
 * Stand-in for the Kochava analytics SDK's Tracker, which is not served here. It holds only the
 * member the app calls, and sends nothing; it keeps the last event's name for tests to read.
 */
package com.kochava.base;

public class Tracker {
    public static String lastEvent;

    public static void sendEvent(String eventName, String eventData) {
        lastEvent = eventName;
    }
}
