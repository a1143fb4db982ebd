/*
 * Holds one station's sampling raster in minutes for a time span and answers whether a timestamp
 * falls inside it; a null start or end leaves that side of the span unbounded.
 */
package luwa.marlin.captain.model.aufloesung;

import org.joda.time.DateTime;

public class Resolution {

    private final long stationID;
    private final DateTime start;
    private final DateTime end;
    private final int rasterMinutes;

    public Resolution(long stationID, DateTime start, DateTime end, int rasterMinutes) {
        this.stationID = stationID;
        this.start = start;
        this.end = end;
        this.rasterMinutes = rasterMinutes;
    }

    public long stationID() {
        return stationID;
    }

    public DateTime start() {
        return start;
    }

    public DateTime end() {
        return end;
    }

    public int rasterMinutes() {
        return rasterMinutes;
    }

    /**
     * True when start <= timestamp < end, so two spans sharing a boundary never both match: with
     * end 11:00 and the next start 11:00, the instant 11:00 belongs only to the next span. The
     * timestamp must not be null.
     */
    public boolean contains(DateTime timestamp) {
        return
                (
                        // intervalStart <= timestamp
                        (start != null && (timestamp.isAfter(start) || timestamp.isEqual(start)))
                                || null == start
                )
                        &&
                        // timestamp < intervalEnd
                        (
                                (end != null && timestamp.isBefore(end))
                                        || null == end
                        );
    }

}
