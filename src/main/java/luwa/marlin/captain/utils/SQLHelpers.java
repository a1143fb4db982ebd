/*
 * Binds measured values, strings, numbers and times to JDBC statement parameters and reads times
 * and longs back from result sets. Empty Optionals become typed SQL NULLs, and both directions
 * pass the MEZ calendar from calendar(), so written and read timestamps share one zone.
 */
package luwa.marlin.captain.utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Optional;

import javax.measure.MetricPrefix;
import javax.measure.Quantity;
import javax.measure.quantity.Length;

import luwa.marlin.captain.model.units.Abfluss;
import luwa.marlin.captain.model.zeit.Zeitzone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import tech.units.indriya.unit.Units;

public class SQLHelpers {

  public static void setW(PreparedStatement statement, int parameterIndex, Quantity<Length> W) throws SQLException {
    setW(statement, parameterIndex, Optional.of(W));
  }

  public static void setW(PreparedStatement statement, int parameterIndex, Optional<Quantity<Length>> W) throws SQLException {
    if (W.isEmpty()) {
      statement.setNull(parameterIndex, Types.DOUBLE);
      return;
    }

    // Water level is stored as a plain number of centimetres, so 1.5 m is bound as 150.0; readers
    // must treat the column as centimetres.
    statement.setDouble(parameterIndex, W.get().to(MetricPrefix.CENTI(Units.METRE)).getValue().doubleValue());
  }

  public static void setQ(PreparedStatement statement, int parameterIndex, Optional<Quantity<Abfluss>> Q) throws SQLException {
    if (Q.isEmpty()) {
      statement.setNull(parameterIndex, Types.DOUBLE);
      return;
    }

    // Flow is stored as cubic metres per second, whatever unit the quantity was given in.
    statement.setDouble(parameterIndex,
        Q.get().to(luwa.marlin.captain.model.units.Units.CUBIC_METRE_PER_SECOND).getValue().doubleValue());
  }

  public static void setNullableString(PreparedStatement statement, int parameterIndex, Optional<String> s) throws SQLException {
    if (s.isEmpty()) {
      statement.setNull(parameterIndex, Types.VARCHAR);
      return;
    }
    statement.setString(parameterIndex, s.get());
  }

  private static Timestamp timestamp(DateTime dateTime) {
    // The instant is unchanged by withZone; only the millisecond value reaches the Timestamp.
    return new Timestamp(dateTime.withZone(Zeitzone.zeitzoneMEZ).toDate().getTime());
  }

  private static Timestamp timestamp(ZonedDateTime dateTime) {
    return Timestamp.from(dateTime.toInstant());
  }

  public static void setNullableDateTime(PreparedStatement stmt, int parameterIndex, Optional<DateTime> dateTime)
      throws SQLException {
    if (dateTime.isEmpty()) {
      stmt.setNull(parameterIndex, Types.TIMESTAMP);
      return;
    }

    setDateTime(stmt, parameterIndex, dateTime.get());
  }

  public static void setDateTime(PreparedStatement stmt, int parameterIndex, DateTime dateTime) throws SQLException {
    // Passing the MEZ calendar makes the driver write the timestamp as MEZ wall time rather than
    // in the JVM default zone.
    stmt.setTimestamp(parameterIndex, timestamp(dateTime), calendar());
  }

  public static void setNullableZonedDateTime(PreparedStatement stmt, int parameterIndex, Optional<ZonedDateTime> dateTime)
      throws SQLException {
    if (dateTime.isEmpty()) {
      stmt.setNull(parameterIndex, Types.TIMESTAMP);
      return;
    }

    setZonedDateTime(stmt, parameterIndex, dateTime.get());
  }

  public static void setZonedDateTime(PreparedStatement stmt, int parameterIndex, ZonedDateTime dateTime) throws SQLException {
    stmt.setTimestamp(parameterIndex, timestamp(dateTime), calendar());
  }

  public static void setNullableLong(PreparedStatement stmt, int parameterIndex, Optional<Long> value) throws SQLException {
    if (value.isEmpty()) {
      // A null Long is bound with the INTEGER type, while a present value goes through setLong.
      stmt.setNull(parameterIndex, Types.INTEGER);
      return;
    }

    stmt.setLong(parameterIndex, value.get());
  }

  public static DateTime date(ResultSet rs, String column) throws SQLException {
    // Reading with the same MEZ calendar used for writing keeps a round trip on the same instant.
    Timestamp ts = rs.getTimestamp(column, calendar());
    if (null != ts) {
      return new DateTime(ts, Zeitzone.zeitzoneMEZ); // assume MEZ
    }
    // Unlike the other getters, a SQL NULL comes back as a Java null here, not as an Optional.
    return null;
  }

  public static Optional<Long> getNullableLong(ResultSet rs, String columnName) throws SQLException {
    // getLong yields 0 for SQL NULL, so wasNull is what separates a stored 0 from no value.
    long value = rs.getLong(columnName);
    if (rs.wasNull()) {
      return Optional.empty();
    }
    return Optional.of(value);
  }

  public static DateTime getUTC(ResultSet resultSet, String columnName) throws SQLException {
    // The MEZ reading is only re-expressed in UTC; the instant stays the same.
    DateTime utc = new DateTime(resultSet.getTimestamp(columnName, calendar()), Zeitzone.zeitzoneMEZ)
        .toDateTime(DateTimeZone.UTC);
    // The check comes after the conversion, and a SQL NULL column returns null whatever the
    // conversion produced.
    if (resultSet.wasNull()) {
      return null;
    }
    return utc;
  }

  public static String getNullSafeString(ResultSet resultSet, String columnName) throws SQLException {
    // A SQL NULL is returned as an empty string, so callers cannot tell it apart from a stored
    // empty string.
    return Optional.ofNullable(resultSet.getString(columnName)).orElse("");
  }

  public static Calendar calendar() {
    // A fresh Calendar per call keeps statements from sharing one mutable instance.
    return Calendar.getInstance(Zeitzone.calendarZeitzoneMEZ);
  }
}
