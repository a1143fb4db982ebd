/*
 * Holds fixed UTC+1 zone constants for the Joda-Time, java.time and legacy TimeZone APIs, so code
 * using any of the three gets the same offset.
 */
package luwa.marlin.captain.model.zeit;

import java.time.ZoneId;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;

public class Zeitzone {
	// Standard- und Winterzeitzone (MEZ)
	public static final DateTimeZone zeitzoneMEZ = DateTimeZone.forOffsetHours(1);
	/**
	 * A fixed offset with no daylight-saving switch, so summer timestamps also stay at UTC+1.
	 */
	public static final ZoneId zoneIdMEZ = ZoneId.of("GMT+1");
	public static final TimeZone calendarZeitzoneMEZ = TimeZone.getTimeZone(ZoneId.of("GMT+1"));
}
