// Stand-in for the maker's shared library (luwa.marlin.sql): reads timestamps that were written
// as MEZ wall-clock times.
package luwa.marlin.sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Optional;

import luwa.marlin.time.TimeZone;

public final class SqlHelpers {

    private SqlHelpers() {}

    public static ZonedDateTime getDateTime(ResultSet resultSet, String column) throws SQLException {
        return getNullableDateTime(resultSet, column).get();
    }

    public static Optional<ZonedDateTime> getNullableDateTime(ResultSet resultSet, String column) throws SQLException {
        Calendar mez = Calendar.getInstance(java.util.TimeZone.getTimeZone(TimeZone.timeZoneMEZ));
        Timestamp timestamp = resultSet.getTimestamp(column, mez);
        return Optional.ofNullable(timestamp)
                .map(it -> ZonedDateTime.ofInstant(it.toInstant(), TimeZone.timeZoneMEZ));
    }
}
