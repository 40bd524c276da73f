/*
 * Formats epoch milliseconds in the fixed Asia/Shanghai zone, whatever the device's own zone is.
 */
package app.garnotro.nativeclient;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

final class NativeDates {
    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    static String format(long milliseconds) {
        // Zero or negative times give a placeholder instead of a date.
        if (milliseconds <= 0) return "时间未确认";
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT).withZone(ZONE)
                .format(Instant.ofEpochMilli(milliseconds)) + " 北京时间";
    }
    /**
     * Gives that zone's calendar day as yyyy-MM-dd, without the placeholder check.
     */
    static String day(long milliseconds) {
        return Instant.ofEpochMilli(milliseconds).atZone(ZONE).toLocalDate().toString();
    }
}
