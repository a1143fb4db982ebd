/*
 * Sets or clears the handover discharge curve of one station in station_export_settings with a
 * single UPDATE. A present curve stores its id, an empty Optional stores NULL. If no row has the
 * station number, nothing changes and no error is raised. SQLException is rethrown unchecked.
 */
package luwa.marlin.captain.repository.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Optional;

import luwa.marlin.captain.model.abflusskurve.Abflusskurve;
import luwa.marlin.captain.model.messtelle.Messstelle;
import luwa.marlin.captain.repository.MessstellenExportEinstellungenRepository;

public class SqlMessstellenExportEinstellungenRepository implements MessstellenExportEinstellungenRepository {

    private final Connection connection;

    public SqlMessstellenExportEinstellungenRepository(Connection connection) {
        this.connection = connection;
    }

    @Override
    public void setzeHVZÜbergabeAbflusskurve(Messstelle messstelle, Optional<Abflusskurve> abflusskurve) {
        String sql = "UPDATE station_export_settings SET hvz_kurve_uebergabe=? WHERE messtellen_nr=?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            // The id is bound with setLong, while the empty case uses setNull with Types.INTEGER.
            if (abflusskurve.isPresent()) {
                stmt.setLong(1, abflusskurve.get().id());
            } else {
                stmt.setNull(1, Types.INTEGER);
            }
            stmt.setLong(2, messstelle.nummer());
            stmt.execute();
        } catch (SQLException e) {
            throw new RuntimeException("Konnte HVZ-Übergabe-Abflusskurve nicht in SQL-Datenbank setzen", e);
        }
    }
}
