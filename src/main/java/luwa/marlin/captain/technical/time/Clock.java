/*
 * Gives the current time in the MEZ zone, either live or pinned through setFixed until clearFixed
 * is called, so time-dependent code reads one shared, settable static value.
 */
package luwa.marlin.captain.technical.time;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Optional;

import luwa.marlin.captain.model.zeit.Zeitzone;

import org.joda.time.DateTime;

public final class Clock {

  private Clock() {

  }

  private static Optional<DateTime> fixedTime = Optional.empty();

  public static DateTime now() {
    return fixedTime.orElse(new DateTime(Zeitzone.zeitzoneMEZ));
  }

  public static ZonedDateTime nowZoned() {
    // Built from now(), so a fixed time also fixes this zoned value, converted through epoch
    // millis into the MEZ zone id.
    return ZonedDateTime.ofInstant(Instant.ofEpochMilli(now().getMillis()), Zeitzone.zoneIdMEZ);
  }

  public static void setFixed(DateTime dateTime) {
    fixedTime = Optional.of(dateTime);
  }

  public static void clearFixed() {
    fixedTime = Optional.empty();
  }

}
