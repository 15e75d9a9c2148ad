package com.ixreno.utils;

import java.util.Locale;

public final class TimeUtil {

    private TimeUtil() {
    }

    /**
     * Minutes, seconds and tenths: 65300 ms gives "01:05.3".
     */
    public static String msToDuration(long ms) {
        // Minutes are not wrapped into hours: 3600000 ms gives "60:00.0".
        return String.format(Locale.US, "%02d:%02d.%d", ms / 60000, ms / 1000 % 60, ms / 100 % 10);
    }
}
