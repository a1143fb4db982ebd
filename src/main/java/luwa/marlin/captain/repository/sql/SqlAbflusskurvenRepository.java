/*
 * Stores rating curves over a single JDBC connection supplied by the caller. Deleting and locking
 * remove no rows; they set timestamp and user columns on the ak row, and unlocking sets the lock
 * columns back to NULL while overwriting the remark. Creating a curve inserts the header row into
 * ak, reads back its generated id, and then writes the curve points, the forced points and an
 * all-zero quality rating under that id. The class never commits or rolls back, so grouping these
 * inserts into one transaction is left to the caller.
 */
package luwa.marlin.captain.repository.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import javax.measure.MetricPrefix;

import luwa.marlin.captain.bearbeitung.abflusskurven.AbflusskurvenCommand;
import luwa.marlin.captain.model.abflusskurve.Abflusskurve;
import luwa.marlin.captain.model.abflusskurve.Datenpunkt;
import luwa.marlin.captain.model.abflusskurve.Kurvendaten;
import luwa.marlin.captain.model.units.Units;
import luwa.marlin.captain.repository.AbflusskurvenRepository;
import luwa.marlin.captain.technical.time.Clock;
import luwa.marlin.captain.utils.SQLHelpers;

public class SqlAbflusskurvenRepository implements AbflusskurvenRepository {
    /**
     * This class does not close the connection; its lifetime belongs to whoever constructed the
     * repository.
     */
    private final Connection connection;

    public SqlAbflusskurvenRepository(Connection connection) {
        this.connection = connection;
    }

    @Override public void löscheAbflusskurve(AbflusskurvenCommand command) {
        final String sql = "UPDATE ak SET geloescht_am=?, geloescht_von=? WHERE id=?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            SQLHelpers.setDateTime(stmt, 1, command.eventZeitpunkt());
            stmt.setLong  (2, command.benutzer().id());
            stmt.setLong  (3, command.abflusskurve().id());
            // Matches by id only, and the update count is not checked, so an unknown id changes
            // nothing and raises no error.
            stmt.execute();
        } catch (SQLException e) {
            // Each method turns an SQLException into an unchecked RuntimeException that names the
            // curve id, so callers need no throws clause.
            throw new RuntimeException("Konnte Abflusskurve (ID: " + command.abflusskurve().id() + ") nicht als gelöscht markieren");
        }
    }

    @Override public void sperreAbflusskurve(AbflusskurvenCommand command) {
        final String sql = "UPDATE ak SET gesperrt_am=?, gesperrt_von=?, bemerkung=? WHERE id=?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            // The lock time comes from the command's event time, not from the current clock.
            SQLHelpers.setDateTime(stmt, 1, command.eventZeitpunkt());
            stmt.setLong  (2, command.benutzer().id());
            stmt.setString(3, command.bemerkung());
            stmt.setLong  (4, command.abflusskurve().id());
            stmt.execute();
        } catch (SQLException e) {
            throw new RuntimeException("Konnte Abflusskurve (ID: " + command.abflusskurve().id() + ") nicht sperren");
        }
    }

    @Override public void entsperreAbflusskurve(AbflusskurvenCommand command) {
        // Unlocking clears both lock columns and replaces the remark with the command's remark, so
        // the remark written when locking is overwritten.
        final String sql = "UPDATE ak SET gesperrt_am=NULL, gesperrt_von=NULL, bemerkung=? WHERE id=?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, command.bemerkung());
            stmt.setLong  (2, command.abflusskurve().id());
            stmt.execute();
        } catch (SQLException e) {
            throw new RuntimeException("Konnte Abflusskurve (ID: " + command.abflusskurve().id() + ") nicht entsperren");
        }
    }

    @Override public Kurvendaten erstelleAbflusskurve(Kurvendaten kurvendaten) {
        // Asks the driver to return the generated id column, so the new curve's key can be read
        // after the insert.
        final String[] generatedKeyColumns = {"id"};
        // All four statements are opened together, and try-with-resources closes them in reverse
        // order on both success and failure.
        try (final PreparedStatement insertMetadata = connection.prepareStatement(
                "INSERT INTO ak (messtellen_nr, kurve, erstellt_am, erstellt_von, bemerkung) VALUES (?, ?, ?, ?, ?)", generatedKeyColumns);
             final PreparedStatement insertWerte = connection.prepareStatement(
                     "INSERT INTO ak_wert (kurve, w, q) VALUES (?, ?, ?)");
             final PreparedStatement insertZwangspunkte = connection.prepareStatement(
                     "INSERT INTO ak_zwangspunkt (kurve, w, q) VALUES (?, ?, ?)");
             final PreparedStatement insertBewertungQualität = connection.prepareStatement(
                     "INSERT INTO ak_qualitaet (kurve, q1, q2, q3, q4, q5, geaendert_am, geaendert_von, bemerkung) VALUES (?, 0, 0, 0, 0, 0, ?, ?, ?)")
        ){
            insertMetadata.setLong(1, kurvendaten.messstelle().nummer());
            insertMetadata.setString(2, kurvendaten.name());
            SQLHelpers.setDateTime(insertMetadata, 3, kurvendaten.erstellungsDatum());
            insertMetadata.setLong(4, kurvendaten.ersteller().id());
            insertMetadata.setString(5, kurvendaten.bemerkung());
            insertMetadata.execute();

            // Only one row was inserted, so a single next() moves to its key; closing the
            // statement also closes this ResultSet.
            final ResultSet generatedKeys = insertMetadata.getGeneratedKeys();
            generatedKeys.next();
            final long neueKurveId = generatedKeys.getLong(1);

            // The curve id is set only once because JDBC keeps parameter values across addBatch,
            // so every batched row reuses it while W and Q change.
            insertWerte.setLong(1, neueKurveId);
            for (Datenpunkt kurvenpunkt : kurvendaten.punkte()) {
                // W is written through SQLHelpers.setW, which handles its conversion, while Q is
                // converted to cubic metres per second before it is stored.
                SQLHelpers.setW(insertWerte, 2, kurvenpunkt.W());
                insertWerte.setDouble(3, kurvenpunkt.Q().to(Units.CUBIC_METRE_PER_SECOND).getValue().doubleValue());
                insertWerte.addBatch();
            }
            // All points go to the database as one batch instead of one execute per point.
            insertWerte.executeBatch();

            insertZwangspunkte.setLong(1, neueKurveId);
            for (Datenpunkt zwangspunkt : kurvendaten.zwangspunkte()) {
                // Forced points store W converted explicitly to centimetres, so 1.25 m becomes
                // 125.0, and Q in cubic metres per second.
                insertZwangspunkte.setDouble(2, zwangspunkt.W().to(MetricPrefix.CENTI(tech.units.indriya.unit.Units.METRE)).getValue().doubleValue());
                insertZwangspunkte.setDouble(3, zwangspunkt.Q().to(Units.CUBIC_METRE_PER_SECOND).getValue().doubleValue());
                insertZwangspunkte.addBatch();
            }
            insertZwangspunkte.executeBatch();

            // Each new curve gets a quality row whose q1 to q5 are fixed at 0 in the SQL, stamped
            // with the current zoned clock time rather than the curve's creation date.
            insertBewertungQualität.setLong(1, neueKurveId);
            SQLHelpers.setZonedDateTime(insertBewertungQualität, 2, Clock.nowZoned());
            insertBewertungQualität.setLong(3, kurvendaten.ersteller().id());
            insertBewertungQualität.setString(4, "Neue Kurve erstellt, ohne Bewertung");
            insertBewertungQualität.execute();

            // Returns the input data with the new id attached as its Abflusskurve; the stored
            // points are not read back.
            return kurvendaten.mitAbflusskurve(Optional.of(new Abflusskurve(neueKurveId)));
        } catch(SQLException e) {
            // A failure at any step surfaces as one RuntimeException, and any rows inserted before
            // the failure are not removed here.
            throw new RuntimeException("Konnte Abflusskurve '" + kurvendaten.name() + "' für Messstelle " + kurvendaten.messstelle() + " nicht erstellen");
        }
    }
}
