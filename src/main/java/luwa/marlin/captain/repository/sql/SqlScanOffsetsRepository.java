/*
 * Stores the corner offsets of a background scan sheet in w_sheet_offset. Any rows the sheet
 * already has are deleted first and then one new row is inserted, so saving again replaces the
 * sheet's offsets.
 */
package luwa.marlin.captain.repository.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import luwa.marlin.captain.model.zeitreihe.ScanOffsets;
import luwa.marlin.captain.repository.ScanOffsetsRepository;

public class SqlScanOffsetsRepository implements ScanOffsetsRepository {

	private final Connection connection;

	public SqlScanOffsetsRepository(Connection connection) {
		this.connection = connection;
	}

	@Override
	public void speichereOffsets(ScanOffsets scanOffsets) {
		try {
			// The delete and the insert are separate statements; unless the caller wraps this in a
			// transaction, a failing insert leaves the sheet with no offsets at all.
			löscheOffsetsFürSheet(scanOffsets.sheetId());
			String sql ="INSERT INTO w_sheet_offset ("
					+ "  sheet_id,"
					+ "   offset_links_unten_wert,"
					+ "   offset_links_unten_minuten,"
					+ "   offset_rechts_oben_wert,"
					+ "   offset_rechts_oben_minuten)"
					+ " VALUES (?, ?, ?, ?, ?)";
			try (PreparedStatement insert = connection.prepareStatement(sql)) {
				// The pre-increment binds parameters 1 to 5 in the same order as the column list
				// above, so a new column only has to be added in both places in matching order.
				int index = 0;
				insert.setString(++index, scanOffsets.sheetId());
				insert.setDouble(++index, scanOffsets.lowerLeftValueOffset());
				insert.setLong(++index, scanOffsets.lowerLeftTimestampOffset());
				insert.setDouble(++index, scanOffsets.upperRightValueOffset());
				insert.setLong(++index, scanOffsets.upperRightTimestampOffset());
				insert.execute();
			}
		} catch (SQLException e) {
			throw new RuntimeException("Konnte Offsets für Hintergrund-Scan nicht speichern", e);
		}
	}

	private void löscheOffsetsFürSheet(String sheetId) {
		try {
			String sql = "DELETE FROM w_sheet_offset WHERE sheet_id=?";
			try (PreparedStatement delete = connection.prepareStatement(sql)) {
				delete.setString(1, sheetId);
				delete.execute();
			}
		} catch (SQLException e) {
			throw new RuntimeException("Konnte Offsets für Hintergrund-Scan '" + sheetId + "' nicht löschen", e);
		}
	}

}
