/*
 * Ties one measurement timestamp of a station to a regression whose ID may be absent; toString
 * describes the link in one line.
 */
package luwa.marlin.captain.model.regression;

import java.util.Optional;

import org.joda.time.DateTime;

public class RegressionMeasurement {

    private final Optional<Long> regressionID;
    private final long stationID;
    private final DateTime timestamp;

    public RegressionMeasurement(Optional<Long> regressionID, long stationID, DateTime timestamp) {
        this.regressionID = regressionID;
        this.stationID = stationID;
        this.timestamp = timestamp;
    }

    public Optional<Long> regressionID() {
        return regressionID;
    }

    public long stationID() {
        return stationID;
    }

    public DateTime timestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return toDebugString();
    }

    private String toDebugString() {
        // An empty ID prints as "(no ID)", the long station ID fills %d, and the timestamp appears
        // in its default string form.
        return String.format("Measurement for regression (ID): %s, station: %d, timestamp: %s", regressionID().map(String::valueOf).orElse("(no ID)"), stationID(), timestamp());
    }

}
