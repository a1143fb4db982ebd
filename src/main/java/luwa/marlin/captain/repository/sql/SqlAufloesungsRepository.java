/*
 * Loads all resolution entries of one station from table aufloesungen, oldest von first, into a
 * Resolutions object, and logs how long the load took. Each row becomes a Resolution holding the
 * station number, its start and end in UTC, and its raster in minutes.
 */
package luwa.marlin.captain.repository.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import luwa.marlin.captain.model.aufloesung.Resolution;
import luwa.marlin.captain.model.aufloesung.Resolutions;
import luwa.marlin.captain.model.messtelle.Messstelle;
import luwa.marlin.captain.model.zeit.Zeitzone;
import luwa.marlin.captain.repository.AufloesungsRepository;
import luwa.marlin.captain.utils.SQLHelpers;
import luwa.marlin.logging.Logger;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class SqlAufloesungsRepository implements AufloesungsRepository {

    private final Connection connection;

    public SqlAufloesungsRepository(Connection connection) {
        this.connection = connection;
    }

    @Override
    public Resolutions auflösungen(Messstelle messstelle) {
        long startTime = System.nanoTime();

        Resolutions resolutions = new Resolutions(messstelle);
        String sql = "SELECT * FROM aufloesungen WHERE messtellen_nr=? ORDER BY von ASC";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setLong(1, messstelle.nummer());
            // Hints to the driver to fetch rows in batches of 100.
            stmt.setFetchSize(100);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    DateTime start = null;
                    DateTime end = null;

                    // A NULL von or bis leaves start or end null, and it is passed on that way to
                    // Resolution; the column is read once for the check and again for the value.
                    if (null != rs.getTimestamp("von", SQLHelpers.calendar())) {
                        // The DateTime keeps the Timestamp's instant, first in
                        // Zeitzone.zeitzoneMEZ and then converted to UTC, so only the zone of the
                        // result changes, not the moment.
                        start = new DateTime(rs.getTimestamp("von", SQLHelpers.calendar()), Zeitzone.zeitzoneMEZ).toDateTime(DateTimeZone.UTC);
                    }
                    if (null != rs.getTimestamp("bis", SQLHelpers.calendar())) {
                        end = new DateTime(rs.getTimestamp("bis", SQLHelpers.calendar()), Zeitzone.zeitzoneMEZ).toDateTime(DateTimeZone.UTC);
                    }

                    int rasterMinutes = rs.getInt("raster_minuten");

                    resolutions.add(new Resolution(messstelle.nummer(), start, end, rasterMinutes));
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("Konnte Auflösungen für Messstelle " + messstelle + " nicht laden", e);
        }

        long endTime = System.nanoTime();
        // Nanoseconds divided by 1e6 give milliseconds as a double: 2,500,000 ns logs as 2.5 ms.
        Logger.log().info("[Benchmark] Laden der Auflösungen dauerte " + (endTime - startTime) / 1e6 + " ms");

        return resolutions;
    }

}
