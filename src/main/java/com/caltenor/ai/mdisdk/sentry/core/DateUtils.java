package com.caltenor.ai.mdisdk.sentry.core;

import java.util.Date;

public class DateUtils {
    /**
     * Parses ISO-8601 UTC text such as "2024-05-01T10:00:00.000Z".
     */
    public static Date a(String timestamp) {
        // Parsing is delegated to the io.sentry library.
        return io.sentry.DateUtils.getDateTime(timestamp);
    }
}
