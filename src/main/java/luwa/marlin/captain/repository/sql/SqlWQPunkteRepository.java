/*
 * Persists named groups of W/Q points for a measuring station. Adding a group inserts one
 * stuetzpunkte_gruppe row, reads its generated id, and then inserts one stuetzpunkte row per point
 * that carries that id. Deleting a group only sets its geloescht flag.
 */
package luwa.marlin.captain.repository.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import luwa.marlin.captain.model.abflusskurve.Datenpunkt;
import luwa.marlin.captain.model.abflusskurve.WQPunkteGruppe;
import luwa.marlin.captain.model.units.Units;
import luwa.marlin.captain.repository.WQPunkteRepository;
import luwa.marlin.captain.utils.SQLHelpers;

public class SqlWQPunkteRepository implements WQPunkteRepository {

	private final Connection connection;

	public SqlWQPunkteRepository(Connection connection) {
		this.connection = connection;
	}

	@Override
	public long fügeGruppeHinzu(WQPunkteGruppe gruppe) {
		try {
			// Naming "id" as the generated-key column makes the driver return the new group's id
			// after the insert.
			String[] generatedKeyColumns = new String[] { "id" };
			String sql = "INSERT INTO stuetzpunkte_gruppe (messtellen_nr, name, bemerkung, geloescht) VALUES (?, ?, ?, 0)";
			try (PreparedStatement insert = connection.prepareStatement(sql, generatedKeyColumns)) {
				insert.setLong(1, gruppe.messstellenNummer());
				insert.setString(2, gruppe.name());
				insert.setString(3, gruppe.bemerkung());
				insert.execute();
				ResultSet generatedKeys = insert.getGeneratedKeys();
				generatedKeys.next();

				long neueGruppenId = generatedKeys.getLong(1);
				// Points are written before the id is returned; if a point insert fails, the group
				// row stays unless an enclosing transaction rolls it back.
				fügePunkteEin(gruppe, neueGruppenId);
				return neueGruppenId;
			}
		} catch (SQLException e) {
			throw new RuntimeException("Konnte WQ-Punkte-Gruppe nicht speichern", e);
		}
	}

	private void fügePunkteEin(WQPunkteGruppe gruppe, long gruppenId) throws SQLException {
		String sql = "INSERT INTO stuetzpunkte (messtellen_nr, gruppe, name, w, q) VALUES (?, ?, ?, ?, ?)";
		try (PreparedStatement insertPoints = connection.prepareStatement(sql)) {
			// Each point is executed on its own rather than batched. With an empty point list,
			// only the group row is written.
			for (Datenpunkt wqPunkt : gruppe.punkte()) {
				insertPoints.setLong(1, gruppe.messstellenNummer());
				insertPoints.setLong(2, gruppenId);
				SQLHelpers.setNullableString(insertPoints, 3, wqPunkt.bezeichnung());
				SQLHelpers.setW(insertPoints, 4, wqPunkt.W());
				// Q is converted to cubic metres per second before it is stored as a plain double,
				// so the column always holds that unit.
				insertPoints.setDouble(5, wqPunkt.Q().to(Units.CUBIC_METRE_PER_SECOND).getValue().doubleValue());
				insertPoints.execute();
			}
		}
	}

	@Override
	public void löscheGruppe(long gruppenId) {
		try {
			// Soft delete: the group's stuetzpunkte rows are left untouched.
			String sql = "UPDATE stuetzpunkte_gruppe SET geloescht=1 WHERE id=?";
			try (PreparedStatement update = connection.prepareStatement(sql)) {
				update.setLong(1, gruppenId);
				update.execute();
			}
		} catch (SQLException e) {
			throw new RuntimeException("Konnte WQ-Punkte-Gruppe nicht als gelöscht xmarkieren", e);
		}
	}

}
