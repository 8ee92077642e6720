package app.utils;

public class TimeInterval {

    /* milliseconds, the unit of UserDefaults' next-ad time */
    public static long getCurrentTime() {
        // Wall-clock time, so it jumps when the device clock is changed.
        return System.currentTimeMillis();
    }
}
