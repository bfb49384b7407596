package com.vmware.certificatemanagement.impl.utils.filesystem;

import java.time.Instant;

public class TimeUtility {

    /**
     * The current time in ISO-8601 form (UTC), as recorded in telemetry.
     */
    public static String getCurrentDateTime() {
        return Instant.now().toString();
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * The time elapsed since startTime, a value from now().
     */
    public static String timeTakenForOp(long startTime) {
        return (now() - startTime) + " ms";
    }
}
