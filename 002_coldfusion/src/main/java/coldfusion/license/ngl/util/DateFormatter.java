package coldfusion.license.ngl.util;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/** Dates as licensing shows and sends them. */
public enum DateFormatter {
    INSTANCE;

    private static final DateTimeFormatter DISPLAY = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter LOCAL = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

    /** An epoch-millisecond time in this machine's zone, as yyyy-MM-dd HH:mm:ss. */
    public String getFormattedDateTime(long epochMillis) {
        return DISPLAY.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()));
    }

    /** Now in UTC, ISO 8601 (2026-01-31T12:00:00Z). */
    public String getCurrentISO8601FormattedDateTime() {
        return Instant.now().toString();
    }

    /** Now in this machine's zone, ISO 8601 without zone. */
    public String getCurrentLocalFormattedDateTime() {
        return LOCAL.format(LocalDateTime.now());
    }
}
