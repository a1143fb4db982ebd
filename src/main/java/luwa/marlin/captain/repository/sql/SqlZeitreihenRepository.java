/*
 * Writes the time series of a measuring station into the tables w and q and their _max, _scheitel
 * and _hand_haupt variants. Statements for clearing, deleting and inserting are prepared lazily
 * and cached per instance in three maps keyed by series name, so initPreparedStatements must run
 * before a map is read. stelleRasterSicher fills the raster of w or q with NULL rows for missing
 * timestamps by means of a recursive query. fügeWerteInZeitbereichEin removes the existing w or q
 * rows in the ranges covered by the new values and then batch-inserts the value pairs.
 * erzeugeLückenWerteInZeitbereich blanks or deletes the values in a range.
 */
package luwa.marlin.captain.repository.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.measure.MetricPrefix;
import javax.measure.Quantity;
import javax.measure.Unit;

import luwa.marlin.captain.model.aufloesung.Resolutions;
import luwa.marlin.captain.model.aufloesung.Timeline;
import luwa.marlin.captain.model.messtelle.Messstelle;
import luwa.marlin.captain.repository.ZeitreihenRepository;
import luwa.marlin.captain.utils.Benchmark;
import luwa.marlin.captain.utils.SQLHelpers;
import luwa.marlin.database.generic.DatabaseSystem;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;
import org.joda.time.format.ISODateTimeFormat;

import tech.units.indriya.quantity.Quantities;
import tech.units.indriya.unit.Units;

public class SqlZeitreihenRepository implements ZeitreihenRepository {

	private final Connection connection;
	/**
	 * Keys: w, w_max, w_scheitel, w_hand, q, q_max, q_scheitel, q_hand.
	 */
	private final Map<String, PreparedStatement> clearStatements;
	/**
	 * Holds only the keys w and q.
	 */
	private final Map<String, PreparedStatement> deleteStatements;
	private final Map<String, PreparedStatement> insertStatements;

	public SqlZeitreihenRepository(Connection connection) {
		this.connection = connection;
		clearStatements = new HashMap<>();
		deleteStatements = new HashMap<>();
		insertStatements = new HashMap<>();
	}

	private void initPreparedStatements() throws SQLException {
		initClearStatements();
		initDeleteStatements();
		initInsertStatements();
	}

	private void initClearStatements() throws SQLException {
		// Statements are prepared once per instance. If a prepareStatement call throws, the map is
		// still empty, so the next call tries to prepare them all again.
		if (!clearStatements.isEmpty()) {
			return;
		}

		// w and q are blanked with an UPDATE rather than deleted, so their raster rows stay in
		// place. The scheitel variants use an inclusive end (zeit<=), while all the others exclude
		// the end.
		PreparedStatement clearW = connection.prepareStatement(
				"update w set w=null where messtellen_nr=? and zeit>=? and zeit<?");
		PreparedStatement clearWMax = connection.prepareStatement(
				"delete from w_max where messtellen_nr=? and zeit>=? and zeit<?");
		PreparedStatement clearWScheitel = connection.prepareStatement(
				"delete from w_scheitel where messtellen_nr=? and zeit>=? and zeit<=?");
		PreparedStatement clearWHand = connection.prepareStatement(
				"delete from w_hand_haupt where messtellen_nr=? and zeit>=? and zeit<?");
		// Blanked q rows get quelle 4, the same source value that the q and q_max inserts write.
		PreparedStatement clearQ = connection.prepareStatement(
				"update q set q=null, quelle=4 where messtellen_nr=? and zeit>=? and zeit<?");
		PreparedStatement clearQMax = connection.prepareStatement(
				"delete from q_max where messtellen_nr=? and zeit>=? and zeit<?");
		PreparedStatement clearQScheitel = connection.prepareStatement(
				"delete from q_scheitel where messtellen_nr=? and zeit>=? and zeit<=?");
		PreparedStatement clearQHand = connection.prepareStatement(
				"delete from q_hand_haupt where messtellen_nr=? and zeit>=? and zeit<?");

		clearStatements.put("w", clearW);
		clearStatements.put("w_max", clearWMax);
		clearStatements.put("w_scheitel", clearWScheitel);
		clearStatements.put("w_hand", clearWHand);

		clearStatements.put("q", clearQ);
		clearStatements.put("q_max", clearQMax);
		clearStatements.put("q_scheitel", clearQScheitel);
		clearStatements.put("q_hand", clearQHand);
	}

	private void initDeleteStatements() throws SQLException {
		if (!deleteStatements.isEmpty()) {
			return;
		}

		PreparedStatement deleteW = connection.prepareStatement(
				"delete from w where messtellen_nr=? and zeit>=? and zeit<=?");
		PreparedStatement deleteQ = connection.prepareStatement(
				"delete from q where messtellen_nr=? and zeit>=? and zeit<=?");

		deleteStatements.put("w", deleteW);
		deleteStatements.put("q", deleteQ);
	}

	private void initInsertStatements() throws SQLException {
		if (!insertStatements.isEmpty()) {
			return;
		}

		PreparedStatement insertW = connection.prepareStatement(
				"insert into w (w, messtellen_nr, zeit) values (?, ?, ?)");
		PreparedStatement insertWMax = connection.prepareStatement(
				"insert into w_max (w, messtellen_nr, zeit) values (?, ?, ?)");
		PreparedStatement insertWScheitel = connection.prepareStatement(
				"insert into w_scheitel (w, messtellen_nr, zeit) values (?, ?, ?)");
		PreparedStatement insertWHand = connection.prepareStatement(
				"insert into w_hand_haupt (w, messtellen_nr, zeit) values (?, ?, ?)");

		// Parameter order for every insert: value 1, station 2, time 3. Only the q and q_max
		// inserts set quelle.
		PreparedStatement insertQ = connection.prepareStatement(
				"insert into q (q, messtellen_nr, zeit, quelle) values (?, ?, ?, 4)");
		PreparedStatement insertQMax = connection.prepareStatement(
				"insert into q_max (q, messtellen_nr, zeit, quelle) values (?, ?, ?, 4)");
		PreparedStatement insertQScheitel = connection.prepareStatement(
				"insert into q_scheitel (q, messtellen_nr, zeit) values (?, ?, ?)");
		PreparedStatement insertQHand = connection.prepareStatement(
				"insert into q_hand_haupt (q, messtellen_nr, zeit) values (?, ?, ?)");

		insertStatements.put("w", insertW);
		insertStatements.put("w_max", insertWMax);
		insertStatements.put("w_scheitel", insertWScheitel);
		insertStatements.put("w_hand", insertWHand);

		insertStatements.put("q", insertQ);
		insertStatements.put("q_max", insertQMax);
		insertStatements.put("q_scheitel", insertQScheitel);
		insertStatements.put("q_hand", insertQHand);
	}

	@Override
	public void stelleRasterSicher(
			Messstelle messstelle, String zeitreihe, Interval zeitbereich, Resolutions auflösungen) {
		// Only w and q have a raster; any other series returns without touching the database.
		if (!istRasterZeitreihe(zeitreihe)) {
			return;
		}
		// Both ends are rounded to a quarter hour so that the generated timestamps fall on :00,
		// :15, :30 and :45.
		Interval angepassterZeitbereich = clampTo15MinuteInterval(zeitbereich);
		// The step is looked up for the start of the range only, and the whole range is filled
		// with that step.
		int auflösung = auflösungen.rasterMinutesFor(angepassterZeitbereich.getStart());
		try {
			// An unrecognised database throws. A recognised system other than Oracle or Postgres
			// reaches the default branch and nothing is inserted.
			Optional<DatabaseSystem> dbSystem = DatabaseSystem.fromConnection(connection);
			if (dbSystem.isEmpty()) {
				throw new RuntimeException("Nicht unterstütztes Datenbanksystem");
			}
			switch (dbSystem.get()) {
			case oracle:
				// The series name serves as both table and value column (table w has column w,
				// table q has column q). It is concatenated into the SQL, which the
				// istRasterZeitreihe check above limits to "w" or "q".
				stelleRasterSicherOracle(messstelle, zeitreihe, zeitreihe, angepassterZeitbereich, auflösung);
				break;
			case postgres:
				stelleRasterSicherPostgres(messstelle, zeitreihe, zeitreihe, angepassterZeitbereich, auflösung);
				break;
			default:
				break;
			}
		} catch (SQLException e) {
			throw new RuntimeException("Konnte Raster für Zeitreihe '" + zeitreihe +
					"' von Messstelle " + messstelle.nummer() + " in Zeitbereich " + zeitbereich + " nicht vorbereiten", e);
		}
	}

	private void stelleRasterSicherOracle(
			Messstelle messstelle,
			String zieltabelle,
			String wertespalte,
			Interval zeitbereich,
			int auflösung)
					throws SQLException {
		// The recursive query produces start, start+step and so on up to and including end. The
		// left join keeps only those timestamps that have no row for this station yet, and these
		// are inserted with a NULL value. Example: 10:00 to 11:00 with step 15 gives five
		// timestamps; if 10:15 already exists, four rows are inserted.
		String sql = "INSERT INTO " + zieltabelle + " (messtellen_nr, zeit, " + wertespalte + ")" +
				" SELECT ?, zi.zeit, NULL FROM (" +
				"   WITH zeit_intervalle (zeit) AS (" +
				"     SELECT CAST(? AS TIMESTAMP) AS zeit" +
				"     FROM dual" +
				"     UNION ALL" +
				"     SELECT zeit + INTERVAL '" + auflösung + "' MINUTE" +
				"     FROM zeit_intervalle" +
				"     WHERE zeit + INTERVAL '" + auflösung + "' MINUTE <= CAST(? AS TIMESTAMP)" +
				"   )" +
				"   SELECT zeit" +
				"   FROM zeit_intervalle" +
				" ) zi LEFT JOIN " + zieltabelle + " ziel" +
				" ON ziel.messtellen_nr = ? AND ziel.zeit = zi.zeit" +
				" WHERE ziel.zeit IS NULL";
		try (PreparedStatement insert = connection.prepareStatement(sql)) {
			// The station is bound first here because the SELECT ? comes before the timestamp
			// parameters in the SQL text.
			insert.setLong(1, messstelle.nummer());
			SQLHelpers.setDateTime(insert, 2, zeitbereich.getStart());
			SQLHelpers.setDateTime(insert, 3, zeitbereich.getEnd());
			insert.setLong(4, messstelle.nummer());
			insert.executeUpdate();
		}
	}

	private void stelleRasterSicherPostgres(
			Messstelle messstelle,
			String zieltabelle,
			String wertespalte,
			Interval zeitbereich,
			int auflösung)
					throws SQLException {
		String sql = "WITH RECURSIVE zeit_intervalle AS ("
				+ "     SELECT"
				+ "         CAST(? AS TIMESTAMP) AS zeit"
				+ "     UNION ALL"
				+ "     SELECT"
				+ "         zeit + INTERVAL '" + auflösung + " minute'"
				+ "     FROM"
				+ "         zeit_intervalle"
				+ "     WHERE"
				+ "         zeit + INTERVAL '" + auflösung + " minute' <= CAST(? AS TIMESTAMP)"
				+ " ) INSERT INTO " + zieltabelle + " (messtellen_nr, zeit, " + wertespalte + ")"
				+ " SELECT"
				+ " ?, zi.zeit, NULL"
				+ " FROM zeit_intervalle zi LEFT JOIN " + zieltabelle + " ziel"
				+ " ON ziel.messtellen_nr=? AND ziel.zeit=zi.zeit"
				+ " WHERE ziel.zeit IS NULL";

		try (PreparedStatement insert = connection.prepareStatement(sql)) {
			// In this dialect the CTE comes first, so the timestamps take parameters 1 and 2 and
			// the station takes 3 and 4.
			SQLHelpers.setDateTime(insert, 1, zeitbereich.getStart());
			SQLHelpers.setDateTime(insert, 2, zeitbereich.getEnd());
			insert.setLong(3, messstelle.nummer());
			insert.setLong(4, messstelle.nummer());
			insert.executeUpdate();
		}
	}

	private boolean istRasterZeitreihe(String zeitreihe) {
		return "w".equals(zeitreihe) || "q".equals(zeitreihe);
	}

	/**
	 * Both ends are rounded independently, so a short range can collapse: 10:01–10:06 becomes
	 * 10:00–10:00, and the raster then holds a single timestamp.
	 */
	private static Interval clampTo15MinuteInterval(Interval interval) {
		DateTime start = interval.getStart();
		DateTime end = interval.getEnd();

		// Clamp the start and end times to the nearest 15 minutes
		DateTime clampedStart = clampToNearest15Minute(start);
		DateTime clampedEnd = clampToNearest15Minute(end);

		// Return the new clamped interval
		return new Interval(clampedStart, clampedEnd);
	}

	private static DateTime clampToNearest15Minute(DateTime dateTime) {
		// Get the current minute
		int minutes = dateTime.getMinuteOfHour();

		// Clamp the minutes to the nearest 15-minute block
		int clampedMinutes = (minutes / 15) * 15;
		// Seconds play no part in rounding: 10:37:59 has remainder 7 and goes down to 10:30, while
		// 10:38 has remainder 8 and goes up to 10:45.
		if (minutes % 15 != 0) {
			// Adjust if the minutes are not exactly on a 15-minute boundary
			int remainder = minutes % 15;
			// Round to the nearest 15-minute block
			clampedMinutes = remainder < 8 ? clampedMinutes : clampedMinutes + 15;
		}

		DateTime clampedDateTime = dateTime
				.withMinuteOfHour(0)
				.withSecondOfMinute(0)
				.withMillisOfSecond(0);
		// Adding rather than setting the minute lets a rounded value of 60 roll over: 10:53
		// becomes 11:00.
		clampedDateTime = clampedDateTime.plusMinutes(clampedMinutes);

		// Return the new DateTime object with the clamped time
		return clampedDateTime;
	}

	@Override
	public void erzeugeLückenWerteInZeitbereich(Messstelle messstelle, String zeitreihe, Interval zeitbereich) {
		try {
			initPreparedStatements();
			// The series name must be one of the clear-map keys; an unknown name gives null here,
			// and the next line throws a NullPointerException.
			PreparedStatement stmt = clearStatements.get(zeitreihe);
			stmt.setLong(1, messstelle.nummer());
			SQLHelpers.setDateTime(stmt, 2, zeitbereich.getStart());
			SQLHelpers.setDateTime(stmt, 3, zeitbereich.getEnd());
			stmt.execute();
		} catch (SQLException e) {
			throw new RuntimeException("Konnte Lückenwerte für Zeitreihe '" + zeitreihe +
					"' von Messstelle " + messstelle.nummer() + " in Zeitbereich " + zeitbereich + " nicht erzeugen", e);
		}
	}

	@Override
	public void fügeWerteInZeitbereichEin(
			Messstelle messstelle,
			String zeitreihe,
			Interval zeitbereich,
			List<List> neueWerte,
			Resolutions resolutions) {
		try {
			initPreparedStatements();
			// Only w and q remove earlier rows first; for the other series the new rows are simply
			// added.
			if ("w".equals(zeitreihe) || "q".equals(zeitreihe)) {
				Benchmark.benchmark("Insert-Event: bisherige Werte löschen", () -> {
					PreparedStatement delete = deleteStatements.get(zeitreihe);
					if (delete == null) {
						return;
					}
					Timeline timeline = new Timeline(resolutions);
					// Each range that Timeline derives from the new values, using the given
					// resolutions, becomes one batched delete with inclusive bounds.
					for (Interval range : timeline.zeitbereiche(neueWerte)) {
						delete.setLong(1, messstelle.nummer());
						SQLHelpers.setDateTime(delete, 2, range.getStart());
						SQLHelpers.setDateTime(delete, 3, range.getEnd());
						delete.addBatch();
					}
					delete.executeBatch();
				});
			}
			Benchmark.benchmark("Insert-Event: neue Werte einfügen", () -> {
				PreparedStatement insert = insertStatements.get(zeitreihe);
				// The station is bound once outside the loop; it stays set for every batch entry
				// because JDBC parameters keep their values until they are overwritten or cleared.
				insert.setLong(2, messstelle.nummer());
				for (List wertePaar : neueWerte) {
					// The first element of each pair must be an ISO timestamp string, which is
					// parsed in UTC. A time outside the inclusive zeitbereich throws before
					// executeBatch, so none of the batched inserts run.
					DateTime zeit = ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC).parseDateTime((String) wertePaar.get(0));
					if (zeit.isBefore(zeitbereich.getStart()) || zeit.isAfter(zeitbereich.getEnd())) {
						throw new IllegalArgumentException("Out of range: " + zeit);
					}
					// A missing or null second element becomes an empty Optional and is passed on
					// to SQLHelpers as is.
					Optional<Number> wert = wertePaar.size() > 1 ? Optional.ofNullable((Number) wertePaar.get(1)) : Optional.empty();
					SQLHelpers.setDateTime(insert, 3, zeit);
					setInsertValue(insert, 1, wert, zeitreihe);
					insert.addBatch();
				}
				insert.executeBatch();
			});
		} catch (SQLException e) {
			throw new RuntimeException("Konnte Werte für Zeitreihe '" + zeitreihe +
					"' von Messstelle " + messstelle.nummer() + " in Zeitbereich " + zeitbereich + " nicht einfügen", e);
		}
	}

	private static void setInsertValue(PreparedStatement insert, int parameterIndex, Optional<Number> wert, String zeitreihe) throws SQLException {
		// Matching on the prefix lets w_max, w_scheitel and w_hand share the W path with its
		// numbers taken as centimetres, and the q variants share the Q path in cubic metres per
		// second.
		if (zeitreihe.startsWith("w")) {
			SQLHelpers.setW(insert, parameterIndex, optionalAmountOf(wert, MetricPrefix.CENTI(Units.METRE)));
		} else if (zeitreihe.startsWith("q")) {
			SQLHelpers.setQ(insert, parameterIndex, optionalAmountOf(wert, luwa.marlin.captain.model.units.Units.CUBIC_METRE_PER_SECOND));
		} else {
			throw new IllegalArgumentException("Don't know how to insert value for series '" + zeitreihe + "'");
		}
	}

	private static <Q extends Quantity<Q>> Optional<Quantity<Q>> optionalAmountOf(Optional<Number> wert, Unit<Q> einheit) {
		// Wraps the number as a quantity in the given unit; an empty Optional stays empty.
		return wert.map(w -> Quantities.getQuantity(w.doubleValue(), einheit));
	}

}
