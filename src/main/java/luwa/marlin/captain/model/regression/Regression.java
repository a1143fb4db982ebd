/*
 * Groups everything held for one regression of a station: its name, the W ranges per parameter,
 * the measurement timestamps and the points linking W to parameter values. The ID is Optional and
 * prints as "(no ID)" when empty. withID returns a copy with a different ID, and toString prints a
 * multi-line dump of all fields and child entries.
 */
package luwa.marlin.captain.model.regression;

import java.util.List;
import java.util.Optional;

public class Regression {

    private final Optional<Long> regressionID;
    private final long stationID;
    private final String name;
    private final List<RegressionWRange> wRanges;
    private final List<RegressionMeasurement> measurements;
    private final List<RegressionPoint> points;

    public Regression(Optional<Long> regressionID, long stationID, String name, List<RegressionWRange> wRanges, List<RegressionMeasurement> measurements, List<RegressionPoint> points) {
        this.regressionID = regressionID;
        this.stationID = stationID;
        this.name = name;
        this.wRanges = wRanges;
        this.measurements = measurements;
        this.points = points;
    }

    /**
     * Builds a new instance in which only the ID differs. The lists are passed by reference, so a
     * change to one of them shows in both objects. Child entries keep their own regressionID
     * values, which this method does not update.
     */
    public Regression withID(Optional<Long> id) {
        return new Regression(id, stationID(), name(), wRanges(), measurements(), points());
    }

    public Optional<Long> regressionID() {
        return regressionID;
    }

    public long stationID() {
        return stationID;
    }

    public String name() {
        return name;
    }

    public List<RegressionWRange> wRanges() {
        return wRanges;
    }

    public List<RegressionMeasurement> measurements() {
        return measurements;
    }

    public List<RegressionPoint> points() {
        return points;
    }

    @Override
    public String toString() {
        return toDebugString();
    }

    /**
     * Writes one line for each field and for each child entry, and formats each child through its
     * own toString; a null list would make its loop throw.
     */
    private String toDebugString() {
        StringBuilder sb = new StringBuilder();
        String newline = "\n";
        sb.append("--- regression ---").append(newline);
        sb.append("regressionID: ").append(regressionID().map(String::valueOf).orElse("(no ID)")).append(newline);
        sb.append("stationID: ").append(stationID()).append(newline);
        sb.append("name: ").append(name()).append(newline);
        for (RegressionWRange wRange : wRanges()) {
            sb.append("wRange: ").append(wRange).append(newline);
        }
        for (RegressionMeasurement measurement : measurements()) {
            sb.append("measurement: ").append(measurement).append(newline);
        }
        for (RegressionPoint point : points()) {
            sb.append("point: ").append(point).append(newline);
        }
        return sb.toString();
    }

}
