/*
 * Immutable value object pairing a sheet id with two corner offsets, lower-left and upper-right,
 * each made of a long timestamp offset and a double value offset. Instances are handed to
 * ScanOffsetsRepository.speichereOffsets for storage, and toString lists all five fields, which
 * makes it suitable for logging.
 */
package luwa.marlin.captain.model.zeitreihe;

public class ScanOffsets {
    private final String sheetId;
    private final long lowerLeftTimestampOffset;
    private final double lowerLeftValueOffset;
    private final long upperRightTimestampOffset;
    private final double upperRightValueOffset;

    /**
     * No validation takes place, so a null sheetId or any offset value is kept exactly as given.
     */
    public ScanOffsets(String sheetId, long lowerLeftTimestampOffset, double lowerLeftValueOffset,
                       long upperRightTimestampOffset, double upperRightValueOffset) {
        this.sheetId = sheetId;
        this.lowerLeftTimestampOffset = lowerLeftTimestampOffset;
        this.lowerLeftValueOffset = lowerLeftValueOffset;
        this.upperRightTimestampOffset = upperRightTimestampOffset;
        this.upperRightValueOffset = upperRightValueOffset;
    }

    public String sheetId() {
        return sheetId;
    }

    public long lowerLeftTimestampOffset() {
        return lowerLeftTimestampOffset;
    }

    public double lowerLeftValueOffset() {
        return lowerLeftValueOffset;
    }

    public long upperRightTimestampOffset() {
        return upperRightTimestampOffset;
    }

    public double upperRightValueOffset() {
        return upperRightValueOffset;
    }

    @Override
    public String toString() {
        return "ScanOffsets{" +
                "sheetId='" + sheetId + '\'' +
                ", lowerLeftTimestampOffset=" + lowerLeftTimestampOffset +
                ", lowerLeftValueOffset=" + lowerLeftValueOffset +
                ", upperRightTimestampOffset=" + upperRightTimestampOffset +
                ", upperRightValueOffset=" + upperRightValueOffset +
                '}';
    }
}
