/*
 * Uses a station's Resolutions to step back one raster from a timestamp and to split a batch of
 * new values into continuous time ranges. zeitbereiche parses the first element of each value as
 * an ISO timestamp in UTC. It sorts and de-duplicates the timestamps, then starts a new range
 * wherever two consecutive timestamps lie further apart than the raster in force at the earlier
 * one.
 */
package luwa.marlin.captain.model.aufloesung;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;
import org.joda.time.Minutes;
import org.joda.time.format.ISODateTimeFormat;

public class Timeline {

    private final Resolutions resolutions;

    public Timeline(Resolutions resolutions) {
        this.resolutions = resolutions;
    }

    /**
     * Bestimmt den Zeitstempel vor dem angegebenen Zeitstempel mit Berücksichtigung
     * der Probenerfassungsintervalle.
     * */
    public DateTime timestampBefore(DateTime t) {
        int rasterMinutesBefore = resolutions.rasterMinutesFor(t.minusSeconds(1)); // dies ist ein Trick um am Übergang Intervall-Ende/Beginn das korrekte Intervall zu erhalten
        // Example: a 15-minute span ends at 12:00 and a 5-minute span starts there; for t = 12:00
        // the lookup at 11:59:59 hits the 15-minute span, giving 11:45.
        return t.minusMinutes(rasterMinutesBefore);
    }

    @SuppressWarnings("unchecked")
    public List<Interval> zeitbereiche(List<List> neueWerte) {
        // The TreeSet sorts ascending and drops duplicates, so a timestamp repeated across entries
        // counts once.
        SortedSet<DateTime> timestamps = new TreeSet<>();
        for (List valuePair : neueWerte) {
            DateTime timestamp = ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC).parseDateTime((String) valuePair.get(0));
            timestamps.add(timestamp);
        }
        List<Interval> ranges = new ArrayList<>();
        DateTime previousTimestamp = null;
        DateTime rangeStart = null;
        for (DateTime timestamp : timestamps) {
            if (rangeStart == null) rangeStart = timestamp;
            // Example with a 15-minute raster: 10:00, 10:15, 10:45 give [10:00, 10:15] and [10:45,
            // 10:45]; a gap of exactly 15 minutes stays inside the current range.
            if (previousTimestamp != null && gapTooLarge(previousTimestamp, timestamp)) {
                ranges.add(new Interval(rangeStart, previousTimestamp));
                rangeStart = timestamp;
            }
            previousTimestamp = timestamp;
        }
        // Closes the range still open after the loop; a single timestamp yields one zero-length
        // interval.
        ranges.add(new Interval(rangeStart, previousTimestamp));
        return ranges;
    }

    private boolean gapTooLarge(DateTime t1, DateTime t2) {
        // Counts whole minutes between the two timestamps, truncated, and compares them against
        // the raster that applies at the earlier timestamp.
        return Minutes.minutesBetween(t1, t2).getMinutes() > resolutions.rasterMinutesFor(t1);
    }

}
