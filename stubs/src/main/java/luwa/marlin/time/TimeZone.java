// Stand-in for the maker's shared library (luwa.marlin.time).
package luwa.marlin.time;

import java.time.ZoneId;

public final class TimeZone {

    private TimeZone() {}

    /**
     * MEZ as a fixed offset of one hour, without daylight saving time.
     */
    public static final ZoneId timeZoneMEZ = ZoneId.of("GMT+1");
}
