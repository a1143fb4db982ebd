/*
 * Writes curve checks and their reasons to SQL through one Connection handed in at construction.
 * erstellePrüfung inserts an ak_pruefung row and returns its database-generated id. Each of the
 * three reason methods inserts one ak_pruefung_grund row pointing at that id, so they must run
 * after it. Every SQLException is rethrown as a RuntimeException with a German message, so callers
 * see no checked exceptions.
 */
package luwa.marlin.captain.repository.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.ZonedDateTime;

import luwa.marlin.captain.model.abflusskurve.AbflusskurvePruefung;
import luwa.marlin.captain.model.abflusskurve.AbflusskurvePruefungGrund;
import luwa.marlin.captain.repository.AbflusskurvenPruefungRepository;
import luwa.marlin.captain.utils.SQLHelpers;

public class SqlAbflusskurvenPruefungRepository implements AbflusskurvenPruefungRepository {
    /**
     * Shared by all calls and not closed here; only the statements and result sets are closed, by
     * try-with-resources.
     */
    private final Connection connection;

    public SqlAbflusskurvenPruefungRepository(Connection connection) {
        this.connection = connection;
    }

    @Override public long erstellePrüfung(AbflusskurvePruefung prüfung) {
        // Asks the driver to return the id column of the inserted row, read back below through
        // getGeneratedKeys.
        final String[] generatedKeyColumns = {"id"};
        final String sql = "INSERT INTO ak_pruefung (messtellen_nr, kurve, geprueft_am, geprueft_bis, geprueft_von, bestehen_lassen, bemerkung) VALUES (?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement stmt = connection.prepareStatement(sql, generatedKeyColumns)) {
            stmt.setLong(1, prüfung.messstelle().nummer());
            stmt.setLong(2, prüfung.abflusskurve().id());
            // ZonedDateTime becomes a Timestamp through epoch milliseconds, so any sub-millisecond
            // part is cut: 10:00:00.123456789 is stored as 10:00:00.123. The Calendar from
            // SQLHelpers.calendar() sets the zone the driver uses to store the value.
            stmt.setTimestamp(3, new Timestamp(prüfung.geprüftAm().toInstant().toEpochMilli()), SQLHelpers.calendar());
            stmt.setTimestamp(4, new Timestamp(prüfung.geprüftBis().toInstant().toEpochMilli()), SQLHelpers.calendar());
            stmt.setLong(5, prüfung.geprüftVon().id());
            stmt.setBoolean(6, prüfung.bestehenLassen());
            stmt.setString(7, prüfung.bemerkung());
            stmt.execute();
            try (ResultSet generatedKeys = stmt.getGeneratedKeys()) {
                // An insert that yields no key row ends in this RuntimeException; it is not an
                // SQLException, so it passes the catch below unchanged.
                if (!generatedKeys.next())
                    throw new RuntimeException("Konnte Abflusskurven-Prüfung keine ID in SQL-Datenbank zuweisen");
                // The generated id is read from the first column of the key row.
                return generatedKeys.getLong(1);
            }
        } catch(SQLException e) {
            throw new RuntimeException("Konnte Abflusskurven-Prüfung nicht in SQL-Datenbank erstellen");
        }
    }

    /**
     * Stores only the check id and the reason's datenbankId; this insert sets none of datum,
     * freitext, quelle or status.
     */
    @Override public void erstelleGrund(long abflusskurvePrüfungId, AbflusskurvePruefungGrund grund) {
        final String sql = "INSERT INTO ak_pruefung_grund (pruefung, grund) VALUES (?, ?)";
        try (PreparedStatement insertReason = connection.prepareStatement(sql)) {
            insertReason.setLong(1, abflusskurvePrüfungId);
            insertReason.setInt(2, grund.datenbankId());
            insertReason.execute();
        } catch(SQLException e) {
            throw new RuntimeException("Konnte Abflusskurvenprüfungs-Grund nicht in SQL-Datenbank speichern");
        }
    }

    /**
     * Adds a date, the title as freitext and büro as quelle; the date loses sub-millisecond
     * precision, as in erstellePrüfung.
     */
    @Override public void erstelleGrundMitTitelUndBüro(long abflusskurvePrüfungId, AbflusskurvePruefungGrund grund, ZonedDateTime vom, String titel, String büro) {
        final String sql = "INSERT INTO ak_pruefung_grund (pruefung, grund, datum, freitext, quelle) VALUES (?, ?, ?, ?, ?)";
        try (PreparedStatement insertReason = connection.prepareStatement(sql)) {
            insertReason.setLong(1, abflusskurvePrüfungId);
            insertReason.setInt(2, grund.datenbankId());
            insertReason.setTimestamp(3, new Timestamp(vom.toInstant().toEpochMilli()), SQLHelpers.calendar());
            insertReason.setString(4, titel);
            insertReason.setString(5, büro);
            insertReason.execute();
        } catch(SQLException e) {
            throw new RuntimeException("Konnte Abflusskurvenprüfungs-Grund nicht in SQL-Datenbank speichern");
        }
    }

    /**
     * Adds a date and the project status number in the status column.
     */
    @Override public void erstelleGrundMitProjektstand(long abflusskurvePrüfungId, AbflusskurvePruefungGrund grund, ZonedDateTime vom, int projektstand) {
        final String sql = "INSERT INTO ak_pruefung_grund (pruefung, grund, datum, status) VALUES (?, ?, ?, ?)";
        try (PreparedStatement insertReason = connection.prepareStatement(sql)) {
            insertReason.setLong(1, abflusskurvePrüfungId);
            insertReason.setInt(2, grund.datenbankId());
            insertReason.setTimestamp(3, new Timestamp(vom.toInstant().toEpochMilli()), SQLHelpers.calendar());
            insertReason.setInt(4, projektstand);
            insertReason.execute();
        } catch(SQLException e) {
            throw new RuntimeException("Konnte Abflusskurvenprüfungs-Grund nicht in SQL-Datenbank speichern");
        }
    }
}
