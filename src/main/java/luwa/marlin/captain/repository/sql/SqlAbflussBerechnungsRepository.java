/*
 * Recomputes the discharge series Q of a station from its water levels W in SQL whenever a W
 * series is edited over a time range. berechneAbflussNeuFürZeitraum is the only public entry
 * point: it prepares the statements on first use, skips series and stations whose Q is not derived
 * from W, and then either blanks or deletes the derived Q values or clears and rewrites them.
 * Rewriting walks the curve validities that overlap the range and writes Q for each without a
 * level correction. It then deletes and rewrites each overlapping W correction's subspan with the
 * corrected level. Q comes from linear interpolation between the integer-level rows of ak_wert for
 * a curve, or from a time-weighted blend of two curves during a transition, and is stored with
 * source QausW.
 */
package luwa.marlin.captain.repository.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.measure.MetricPrefix;

import luwa.marlin.captain.bearbeitung.zeitreihen.BearbeitungsTyp;
import luwa.marlin.captain.model.abflusskurve.Kurvengueltigkeit;
import luwa.marlin.captain.model.korrektur.WKorrektur;
import luwa.marlin.captain.model.messtelle.Messstelle;
import luwa.marlin.captain.model.zeit.Zeitzone;
import luwa.marlin.captain.model.zeitreihe.QuelleQ;
import luwa.marlin.captain.model.zeitreihe.Zeitreihe;
import luwa.marlin.captain.repository.AbflussBerechnungsRepository;
import luwa.marlin.captain.repository.KorrekturwertRepository;
import luwa.marlin.captain.repository.KurvengueltigkeitenRepository;
import luwa.marlin.captain.utils.SQLHelpers;
import luwa.marlin.logging.Logger;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import tech.units.indriya.unit.Units;

public class SqlAbflussBerechnungsRepository implements AbflussBerechnungsRepository {

  /**
   * Every prepared statement is created on this connection and kept for the life of the instance,
   * so its parameters are rebound and reexecuted on each call.
   */
  private final Connection connection;
  private final KurvengueltigkeitenRepository kurvengültigkeitenRepository;
  private final KorrekturwertRepository korrekturwertRepository;

  /**
   * Any row returned marks the station as deriving Q from W. It is assigned only in
   * initPreparedStatements, so it is null until the first call and cannot be final.
   */
  private PreparedStatement qSourceIsW;
  /**
   * These are the statements for werteLöschen, keyed by W series name. For "w" the rows stay and
   * only q is set to NULL over an inclusive range; for "w_max" and "w_scheitel" the QausW rows are
   * deleted with an exclusive end.
   */
  private final Map<String, PreparedStatement> deleteStatements;
  /**
   * These delete QausW rows in [start, end) before a rewrite. The "w_max" and "w_scheitel" entries
   * are the same statement objects as in deleteStatements.
   */
  private final Map<String, PreparedStatement> clearStatements;
  /**
   * Only "w" has a gap statement, so for the other series writeGaps finds null and writes nothing.
   */
  private final Map<String, PreparedStatement> writeGaps;
  private final Map<String, PreparedStatement> insertQ;
  private final Map<String, PreparedStatement> insertLinearTransitionQ;

  public SqlAbflussBerechnungsRepository(Connection connection, KurvengueltigkeitenRepository kurvengültigkeitenRepository,
                                         KorrekturwertRepository korrekturwertRepository) {
    this.connection = connection;
    this.kurvengültigkeitenRepository = kurvengültigkeitenRepository;
    this.korrekturwertRepository = korrekturwertRepository;
    deleteStatements = new HashMap<>();
    clearStatements = new HashMap<>();
    writeGaps = new HashMap<>();
    insertQ = new HashMap<>();
    insertLinearTransitionQ = new HashMap<>();
  }

  /**
   * Everything is prepared in one pass, and deleteStatements is filled there. An empty
   * deleteStatements therefore marks the first call, and any later call returns at once.
   */
  private void initPreparedStatements() throws SQLException {
    if (!deleteStatements.isEmpty())
      return;
    qSourceIsW = connection.prepareStatement("select * from station_imports where messtellen_nr=? and q_quelle=2");
    PreparedStatement deleteQ = connection.prepareStatement(
        "update q set q=NULL " +
            "where messtellen_nr=? " +
            "and zeit >= ? and zeit <= ? and quelle=2"
    );
    PreparedStatement clearQ = connection.prepareStatement(leereAbflussSQL(Zeitreihe.Q));
    PreparedStatement deleteQMax = connection.prepareStatement(leereAbflussSQL(Zeitreihe.Q_MAX));
    PreparedStatement deleteQScheitel = connection.prepareStatement(leereAbflussSQL(Zeitreihe.Q_SCHEITEL));
    deleteStatements.put("w", deleteQ);
    deleteStatements.put("w_max", deleteQMax);
    deleteStatements.put("w_scheitel", deleteQScheitel);
    clearStatements.put("w",clearQ);
    clearStatements.put("w_max", deleteQMax);
    clearStatements.put("w_scheitel", deleteQScheitel);
    // Each map key names a W series, while each statement writes to the Q table of the matching
    // Zeitreihe.
    writeGaps.put("w", connection.prepareStatement(schreibeAbflussLückenSQL(Zeitreihe.Q)));
    insertQ.put("w", connection.prepareStatement(berechneAbflussSQL(Zeitreihe.Q)));
    insertQ.put("w_max", connection.prepareStatement(berechneAbflussSQL(Zeitreihe.Q_MAX)));
    insertQ.put("w_scheitel", connection.prepareStatement(berechneAbflussSQL(Zeitreihe.Q_SCHEITEL)));
    // berechneAbflussÜbergangSQL picks between the continuous and the discrete transition SQL for
    // each series.
    insertLinearTransitionQ.put("w", insertLinearTransitionQ(connection));
    insertLinearTransitionQ.put("w_max", insertLinearTransitionQMax(connection));
    insertLinearTransitionQ.put("w_scheitel", insertLinearTransitionQScheitel(connection));
  }

  private PreparedStatement insertLinearTransitionQ(Connection connection) throws SQLException {
    return connection.prepareStatement(berechneAbflussÜbergangSQL(Zeitreihe.Q));
  }

  private PreparedStatement insertLinearTransitionQMax(Connection connection) throws SQLException {
    return connection.prepareStatement(berechneAbflussÜbergangSQL(Zeitreihe.Q_MAX));
  }

  private PreparedStatement insertLinearTransitionQScheitel(Connection connection) throws SQLException {
    return connection.prepareStatement(berechneAbflussÜbergangSQL(Zeitreihe.Q_SCHEITEL));
  }

  /**
   * A training gauge qualifies without a query. Any other station qualifies when at least one
   * station_imports row with q_quelle=2 exists. qSourceIsW must already be prepared.
   */
  private boolean wirdAbflussAusWasserstandBerechnetFür(Messstelle messstelle) throws SQLException {
    if (messstelle.istSchulungspegel())
      return true;
    qSourceIsW.setLong(1, messstelle.nummer());
    try (ResultSet rs = qSourceIsW.executeQuery()) {
      if (!rs.next())
        return false;
      return true;
    }
  }

  /**
   * Only werteLöschen and werteSetzen write anything; any other BearbeitungsTyp returns after the
   * checks. An SQLException is rethrown wrapped in an unchecked RuntimeException.
   */
  @Override
  public void berechneAbflussNeuFürZeitraum(Messstelle messstelle, String zeitreihe, Interval zeitbereich, BearbeitungsTyp typ) {
    DateTime von = zeitbereich.getStart();
    DateTime bis = zeitbereich.getEnd();
    try {
      initPreparedStatements();
      // Q is derived only from these three W series; an edit to any other series returns before
      // the station is looked up.
      boolean zeitreiheImportiert = Arrays.asList("w", "w_max", "w_scheitel").contains(zeitreihe);
      if (!zeitreiheImportiert || !wirdAbflussAusWasserstandBerechnetFür(messstelle))
        return;
      // Maximum and peak series are widened to whole days in the DateTime's own zone. For example,
      // an edit from 14:30 to 09:15 the next day becomes 00:00:00.000 on the first day to
      // 23:59:59.999 on the second.
      if (Arrays.asList("w_max", "w_scheitel").contains(zeitreihe)) {
        von = von.withMillisOfDay(0);
        bis = bis.withTime(23, 59, 59, 999);
      }
      // Deleting W values removes or blanks the derived Q in the range and recomputes nothing.
      if (typ == BearbeitungsTyp.werteLöschen) {
        PreparedStatement delete = deleteStatements.get(zeitreihe);
        delete.setLong(1, messstelle.nummer());
        SQLHelpers.setDateTime(delete, 2, von);
        SQLHelpers.setDateTime(delete, 3, bis);
        delete.execute();
      }
      if (typ == BearbeitungsTyp.werteSetzen) {
        // The clear must come first because every insert skips a timestamp that already has a Q
        // row.
        leereAbfluss(messstelle, zeitreihe, von, bis);
        // Only validities and corrections that overlap the range are handed on. writeQBetween then
        // clamps each one to the range itself.
        List<Kurvengueltigkeit> kurvengültigkeiten = kurvengültigkeitenRepository.kurvengültigkeiten(messstelle);
        List<WKorrektur> W_korrekturen = korrekturwertRepository.W_korrekturen(messstelle);
        writeQBetween(zeitreihe, messstelle, intervalsIn(kurvengültigkeiten, von, bis), korrekturenIn(W_korrekturen, ZonedDateTime.ofInstant(Instant.ofEpochMilli(von.getMillis()), Zeitzone.zoneIdMEZ), ZonedDateTime.ofInstant(Instant.ofEpochMilli(bis.getMillis()), Zeitzone.zoneIdMEZ)), von, bis);
      }
    } catch (SQLException e) {
      throw new RuntimeException("Konnte Abfluss-Berechnung nicht durchführen", e);
    }
  }

  /**
   * Changing a Joda DateTime's zone keeps its instant. The bound milliseconds therefore equal
   * those of start and end, and MEZ only shapes the log text.
   */
  private void leereAbfluss(Messstelle messstelle, String zeitreihe, DateTime start, DateTime end) throws SQLException {
    DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");
    Logger.log().info("Leere Abfluss (Q) von " + dateFormat.print(start.withZone(Zeitzone.zeitzoneMEZ)) + " bis " + dateFormat.print(end.withZone(Zeitzone.zeitzoneMEZ)));
    PreparedStatement statement = clearStatements.get(zeitreihe);
    statement.setLong(1, messstelle.nummer());
    statement.setTimestamp(2, new Timestamp(start.withZone(Zeitzone.zeitzoneMEZ).toDate().getTime()), SQLHelpers.calendar());
    statement.setTimestamp(3, new Timestamp(end.withZone(Zeitzone.zeitzoneMEZ).toDate().getTime()), SQLHelpers.calendar());
    statement.execute();
  }

  /**
   * Within each validity, the whole clamped span is first written uncorrected, and then each
   * correction's subspan is deleted and rewritten. If two corrections overlap, the later one in
   * the list holds the shared span.
   */
  private void writeQBetween(String zeitreihe, Messstelle messstelle, List<Kurvengueltigkeit> intervals, List<WKorrektur> W_korrekturen, DateTime start, DateTime end) throws SQLException {
    for (Kurvengueltigkeit interval : intervals) {
      // This clamps the validity to the edit range. Its end is exclusive, hence the minus one, and
      // an open end runs to the range end. A validity from 08:00 to 12:00 with a range from 10:00
      // to 18:00 gives 10:00 to 11:59:59.999.
      long von = Math.max(interval.gültigVon().getMillis(), start.toDate().getTime());
      long bis = interval.gültigBis().isEmpty() ? end.toDate().getTime() : Math.min(interval.gültigBis().get().getMillis() - 1, end.toDate().getTime());
      // A correction that shifts nothing, spanning the clamped span, lets the uncorrected write
      // use the same insert path as a corrected one.
      WKorrektur keineWKorrektur = WKorrektur.keine(messstelle, ZonedDateTime.ofInstant(Instant.ofEpochMilli(von), Zeitzone.zoneIdMEZ), Optional.of(ZonedDateTime.ofInstant(Instant.ofEpochMilli(bis), Zeitzone.zoneIdMEZ)));
      writeQIn(zeitreihe, messstelle, interval, keineWKorrektur, von, bis);
      // Corrections are filtered again against this validity's clamped span, so only those
      // touching it are rewritten here.
      for (WKorrektur W_korrektur : korrekturenIn(W_korrekturen, ZonedDateTime.ofInstant(Instant.ofEpochMilli(von), Zeitzone.zoneIdMEZ), ZonedDateTime.ofInstant(Instant.ofEpochMilli(bis), Zeitzone.zoneIdMEZ))) {
        // Each correction is clamped the same way, inside the validity's span, with its exclusive
        // end moved back one millisecond.
        long korrekturVon = Math.max(W_korrektur.gültigVon().toInstant().toEpochMilli(), von);
        long korrekturBis = W_korrektur.gültigBis().isEmpty() ? bis : Math.min(W_korrektur.gültigBis().get().toInstant().toEpochMilli() - 1, bis);
        // Inside a correction period, the uncorrected values just written are deleted, then
        // rewritten with that period's deltaW. Without the delete, the NOT EXISTS in the insert
        // would keep the uncorrected values. The delete's end is exclusive and the insert's is
        // not, so the delete runs one millisecond past korrekturBis.
        leereAbfluss(messstelle, zeitreihe, new DateTime(korrekturVon, Zeitzone.zeitzoneMEZ), new DateTime(korrekturBis + 1, Zeitzone.zeitzoneMEZ));
        writeQIn(zeitreihe, messstelle, interval, W_korrektur, korrekturVon, korrekturBis);
      }
    }
  }

  /**
   * A failure validity (Ausfall) gets NULL placeholders, a transition blends two curves, and any
   * other validity uses one curve. kurve(), zuKurve() and gültigBis() are read with get(), so a
   * transition needs both curves and an end, and a plain validity needs its curve.
   */
  private void writeQIn(String series, Messstelle messstelle, Kurvengueltigkeit kurvengültigkeit, WKorrektur W_korrektur, long from, long to) throws SQLException {
    Logger.log().info("Schreibe Q im Zeitraum von " + new DateTime(from) + " bis " + new DateTime(to));
    if (kurvengültigkeit.istAusfall()) {
      writeGaps(series, messstelle, from, to);
      return;
    }
    if (kurvengültigkeit.istKurvenübergang()) {
      // The blend is weighted over the validity's full interval, not the clamped span, so a
      // partial rewrite keeps the weights tied to the true start and end of the transition.
      calculateLinearTransitionQ(series, messstelle, kurvengültigkeit.kurve().get(), kurvengültigkeit.zuKurve().get(), W_korrektur, from, to, new Interval(kurvengültigkeit.gültigVon(), kurvengültigkeit.gültigBis().get()));
    } else {
      calculateQ(series, messstelle, kurvengültigkeit.kurve().get(), W_korrektur, from, to);
    }
  }

  /**
   * The statement inserts, with source QausW, a row with NULL q for each W timestamp in [from, to)
   * that has no Q row yet.
   */
  private void writeGaps(String series, Messstelle messstelle, long from, long to) throws SQLException {
    Calendar calendar = SQLHelpers.calendar();
    PreparedStatement stmt = writeGaps.get(series);
    if (stmt != null) {
      int index = 0;
      stmt.setInt(++index, QuelleQ.QausW.databaseId());
      stmt.setLong(++index, messstelle.nummer());
      stmt.setTimestamp(++index, new Timestamp(from), calendar);
      stmt.setTimestamp(++index, new Timestamp(to), calendar);
      stmt.execute();
    }
  }

  /**
   * The ten placeholders of berechneAbflussSQL are bound in order: the shift twice, once for the
   * shifted level and once for its fraction; the source; curve and shift for the floor join; curve
   * and shift for the ceiling join; the station; then the inclusive range. The shift is converted
   * to centimetres before it is added to w_reihe.w.
   */
  private void calculateQ(String series, Messstelle messstelle, long curveId, WKorrektur W_korrektur, long from, long to) throws SQLException {
    DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");
    Logger.log().info("Schreibe Q im Zeitraum von " + dateFormat.print(new DateTime(from).withZone(Zeitzone.zeitzoneMEZ)) + " bis " + dateFormat.print(new DateTime(to).withZone(Zeitzone.zeitzoneMEZ)));
    long startTime = System.nanoTime();
    Calendar calendar = SQLHelpers.calendar();
    PreparedStatement stmt = insertQ.get(series);
    int index = 0;
    stmt.setDouble(++index, W_korrektur.deltaW().to(MetricPrefix.CENTI(Units.METRE)).getValue().doubleValue());
    stmt.setDouble(++index, W_korrektur.deltaW().to(MetricPrefix.CENTI(Units.METRE)).getValue().doubleValue());
    stmt.setInt(++index, QuelleQ.QausW.databaseId());
    stmt.setLong(++index, curveId);
    stmt.setDouble(++index, W_korrektur.deltaW().to(MetricPrefix.CENTI(Units.METRE)).getValue().doubleValue());
    stmt.setLong(++index, curveId);
    stmt.setDouble(++index, W_korrektur.deltaW().to(MetricPrefix.CENTI(Units.METRE)).getValue().doubleValue());
    stmt.setLong(++index, messstelle.nummer());
    stmt.setTimestamp(++index, new Timestamp(from), calendar);
    stmt.setTimestamp(++index, new Timestamp(to), calendar);
    stmt.execute();
    long endTime = System.nanoTime();
    // Elapsed nanoseconds divided by 1E06 give milliseconds.
    Logger.log().info("[Benchmark] Schreiben von Q dauerte " + ((endTime - startTime)/1E06) + " ms");
  }

  /**
   * The twenty placeholders of the transition SQL are bound in order. Each curve term takes two
   * shifts, a transition bound and the length; then come the source and the four joins as curve
   * and shift, first curve then second; then the station and the inclusive range. The first curve
   * is weighted by the transition end and the second by its start.
   */
  private void calculateLinearTransitionQ(String series, Messstelle messstelle, long curveId, long toCurveId, WKorrektur W_korrektur, long from, long to, Interval transitionInterval) throws SQLException {
    Calendar calendar = SQLHelpers.calendar();
    // This is the whole transition's length in minutes, truncated by integer division; a one-day
    // transition gives 1440.
    int minutesOfTransition = (int) ((transitionInterval.getEndMillis() - transitionInterval.getStartMillis()) / 60000);
    PreparedStatement stmt = insertLinearTransitionQ.get(series);
    int index = 0;
    stmt.setDouble(++index, W_korrektur.deltaW().to(MetricPrefix.CENTI(Units.METRE)).getValue().doubleValue());
    stmt.setDouble(++index, W_korrektur.deltaW().to(MetricPrefix.CENTI(Units.METRE)).getValue().doubleValue());
    stmt.setTimestamp(++index, new Timestamp(transitionInterval.getEndMillis()), calendar);
    stmt.setInt(++index, minutesOfTransition);
    stmt.setDouble(++index, W_korrektur.deltaW().to(MetricPrefix.CENTI(Units.METRE)).getValue().doubleValue());
    stmt.setDouble(++index, W_korrektur.deltaW().to(MetricPrefix.CENTI(Units.METRE)).getValue().doubleValue());
    stmt.setTimestamp(++index, new Timestamp(transitionInterval.getStartMillis()), calendar);
    stmt.setInt(++index, minutesOfTransition);
    stmt.setInt(++index, QuelleQ.QausW.databaseId());
    stmt.setLong(++index, curveId);
    stmt.setDouble(++index, W_korrektur.deltaW().to(MetricPrefix.CENTI(Units.METRE)).getValue().doubleValue());
    stmt.setLong(++index, curveId);
    stmt.setDouble(++index, W_korrektur.deltaW().to(MetricPrefix.CENTI(Units.METRE)).getValue().doubleValue());
    stmt.setLong(++index, toCurveId);
    stmt.setDouble(++index, W_korrektur.deltaW().to(MetricPrefix.CENTI(Units.METRE)).getValue().doubleValue());
    stmt.setLong(++index, toCurveId);
    stmt.setDouble(++index, W_korrektur.deltaW().to(MetricPrefix.CENTI(Units.METRE)).getValue().doubleValue());
    stmt.setLong(++index, messstelle.nummer());
    stmt.setTimestamp(++index, new Timestamp(from), calendar);
    stmt.setTimestamp(++index, new Timestamp(to), calendar);
    stmt.execute();
  }

  /**
   * The result keeps, in input order, the validities that overlap [from, to], and a null to counts
   * as an open end.
   */
  private List<Kurvengueltigkeit> intervalsIn(List<Kurvengueltigkeit> validities, DateTime from, DateTime to) {
    List<Kurvengueltigkeit> result = new ArrayList<>();
    for (Kurvengueltigkeit interval : validities) {
      DateTime startOfInterval = interval.gültigVon();
      Optional<DateTime> endOfInterval = interval.gültigBis();
      if (intervalsOverlap(from, Optional.ofNullable(to), startOfInterval, endOfInterval)) {
        result.add(interval);
      }
    }
    return result;
  }

  /**
   * The same filter is applied to corrections, but here the queried interval always has an end.
   */
  private List<WKorrektur> korrekturenIn(List<WKorrektur> korrekturen, ZonedDateTime from, ZonedDateTime to) {
    List<WKorrektur> result = new ArrayList<>();
    for (WKorrektur korrektur : korrekturen) {
      ZonedDateTime startOfInterval = korrektur.gültigVon();
      Optional<ZonedDateTime> endOfInterval = korrektur.gültigBis();
      if (intervalsOverlap(from, to, startOfInterval, endOfInterval)) {
        result.add(korrektur);
      }
    }
    return result;
  }

  /**
   * The intervals overlap when interval 1 neither ends at or before interval 2's start nor starts
   * after interval 2's end; an empty end means open. [10,20] against [5,10] overlaps because 10 is
   * not after 10. [0,5] against a start of 5 does not, because 5 is not after 5.
   */
  public static boolean intervalsOverlap(DateTime interval1Start, Optional<DateTime> interval1End, DateTime interval2Start, Optional<DateTime> interval2End) {
    return (!interval1Start.isBefore(interval2Start) || !interval1End.isPresent() || interval1End.get().isAfter(interval2Start)) &&
        (!interval2End.isPresent() || !interval1Start.isAfter(interval2End.get()));
  }

  /**
   * The rule is the same, but interval 1 always has an end here.
   */
  private static boolean intervalsOverlap(ZonedDateTime interval1Start, ZonedDateTime interval1End, ZonedDateTime interval2Start, Optional<ZonedDateTime> interval2End) {
    return (!interval1Start.isBefore(interval2Start) || interval1End.isAfter(interval2Start)) &&
        (!interval2End.isPresent() || !interval1Start.isAfter(interval2End.get()));
  }

  /**
   * Only rows with source QausW are deleted, so Q from other sources in the range remains.
   */
  private static String leereAbflussSQL(Zeitreihe zeitreihe) {
    return "DELETE FROM " + zeitreihe.tabellennameQ() + " " +
        "WHERE messtellen_nr=? " +
        "AND zeit>=? " +
        "AND zeit<? " +
        "AND quelle=" + QuelleQ.QausW.databaseId();
  }


  // Lege alle Zeitpunkte in q-Tabelle an, für die w-Werte vorliegen, jedoch keine Kurvengültigkeit und damit keine Abflusswerte ermittelt werden konnten
  private static String schreibeAbflussLückenSQL(Zeitreihe zeitreihe) {
    // The source is bound first, then the station and the range. This range's end is exclusive,
    // unlike the inclusive end of the Q inserts.
    return "INSERT INTO " + zeitreihe.tabellennameQ() + " (messtellen_nr, zeit, q, quelle) ( " +
      " SELECT messtellen_nr, zeit, NULL, ? " +
      " FROM " + zeitreihe.tabellennameW() + " w_reihe " +
      " WHERE messtellen_nr=? " +
      "   AND zeit>=? " +
      "   AND zeit<? " +
      "   AND NOT EXISTS ( " +
      "     SELECT * " +
      "     FROM "           + zeitreihe.tabellennameQ() + " " +
      "     WHERE  messtellen_nr=w_reihe.messtellen_nr " +
      "     AND    zeit=w_reihe.zeit " +
      "   ))";
  }

  private static String berechneAbflussSQL(Zeitreihe zeitreihe) {
    // q interpolates linearly between the curve's rows at the integer levels below and above the
    // shifted level. For example, w 123.4 with shift 0.5 gives 123.9, so q = q(123) + (q(124) -
    // q(123)) * 0.9. Where a curve row is missing, the outer joins make q NULL and the row is
    // still inserted. A timestamp that already has a Q row of any source is skipped.
    return "INSERT INTO " + zeitreihe.tabellennameQ() + " (messtellen_nr, zeit, q, quelle) (" +
        "SELECT messtellen_nr, " +
        "       zeit, " +
        "       (ak_floor.q + ((ak_ceil.q - ak_floor.q) * ((w_reihe.w+?) - FLOOR(w_reihe.w+?)))) AS q, " +
        "       ? " +
        "FROM   " + zeitreihe.tabellennameW() + " w_reihe " +
        "       LEFT OUTER JOIN ak_wert ak_floor ON ak_floor.kurve=? AND FLOOR(w_reihe.w+?)=ak_floor.w " +
        "       LEFT OUTER JOIN ak_wert ak_ceil  ON ak_ceil.kurve=?  AND CEIL(w_reihe.w+?)=ak_ceil.w " +
        "WHERE  messtellen_nr=? " +
        "       AND zeit>=? " +
        "       AND zeit<=? " +
        "       AND NOT EXISTS ( " +
        "         SELECT * " +
        "         FROM   " + zeitreihe.tabellennameQ() + " " +
        "         WHERE  messtellen_nr=w_reihe.messtellen_nr " +
        "           AND  zeit=w_reihe.zeit " +
        "       ))";
  }

  /**
   * Both variants compute the same blend and differ only in whether timestamps without full curve
   * coverage get a row.
   */
  private static String berechneAbflussÜbergangSQL(Zeitreihe zeitreihe) {
    if (zeitreihe.istKontinuierlich()) {
      return berechneAbflussÜbergangFürKontinuierlicheZeitreiheSQL(zeitreihe.tabellennameW(), zeitreihe.tabellennameQ());
    }
    return berechneAbflussÜbergangFürDiskreteZeitreiheSQL(zeitreihe.tabellennameW(), zeitreihe.tabellennameQ());
  }

  private static String berechneAbflussÜbergangFürKontinuierlicheZeitreiheSQL(String tabellennameW, String tabellennameQ) {
    // The first curve's value is weighted by the time left until the transition end and the
    // second's by the time since its start, each divided by the length, so the weights add up to
    // one. The factor 1440 turns a date difference counted in days into minutes. At 06:00 in a
    // 1440-minute transition starting at midnight, the weights are 0.75 and 0.25. A level outside
    // either curve gives NULL q, which is still inserted.
    return "INSERT INTO " + tabellennameQ + " (messtellen_nr, zeit, q, quelle) (" +
        "SELECT messtellen_nr, " +
        "       zeit, " +
        "           (ak1_floor.q + ((ak1_ceil.q - ak1_floor.q) * ((w_reihe.w+?) - FLOOR(w_reihe.w+?)))) * (CAST(? AS DATE) - zeit) * 1440/? " +
        "         + (ak2_floor.q + ((ak2_ceil.q - ak2_floor.q) * ((w_reihe.w+?) - FLOOR(w_reihe.w+?)))) * (zeit - CAST(? AS DATE)) * 1440/? AS q, " +
        "       ? " +
        "FROM   " + tabellennameW + " w_reihe " +
        "       LEFT OUTER JOIN ak_wert ak1_floor ON ak1_floor.kurve=? AND FLOOR(w_reihe.w+?)=ak1_floor.w " +
        "       LEFT OUTER JOIN ak_wert ak1_ceil  ON ak1_ceil.kurve=?  AND CEIL(w_reihe.w+?)=ak1_ceil.w " +
        "       LEFT OUTER JOIN ak_wert ak2_floor ON ak2_floor.kurve=? AND FLOOR(w_reihe.w+?)=ak2_floor.w " +
        "       LEFT OUTER JOIN ak_wert ak2_ceil  ON ak2_ceil.kurve=?  AND CEIL(w_reihe.w+?)=ak2_ceil.w " +
        "WHERE  messtellen_nr=? " +
        "       AND zeit>=? " +
        "       AND zeit<=? " +
        "       AND NOT EXISTS ( " +
        "         SELECT * " +
        "         FROM   " + tabellennameQ + " " +
        "         WHERE  messtellen_nr=w_reihe.messtellen_nr " +
        "           AND  zeit=w_reihe.zeit " +
        "       ))";
  }

  private static String berechneAbflussÜbergangFürDiskreteZeitreiheSQL(String tabellennameW, String tabellennameQ) {
    // Unlike the continuous variant, this SQL writes a row only where the shifted level has floor
    // and ceiling rows in both curves. A timestamp outside either curve gets no Q row.
    return "INSERT INTO " + tabellennameQ + " (messtellen_nr, zeit, q, quelle) (" +
        "SELECT messtellen_nr, " +
        "       zeit, " +
        "           (ak1_floor.q + ((ak1_ceil.q - ak1_floor.q) * ((w_reihe.w+?) - FLOOR(w_reihe.w+?)))) * (CAST(? AS DATE) - zeit) * 1440/? " +
        "         + (ak2_floor.q + ((ak2_ceil.q - ak2_floor.q) * ((w_reihe.w+?) - FLOOR(w_reihe.w+?)))) * (zeit - CAST(? AS DATE)) * 1440/? AS q, " +
        "       ? " +
        "FROM   " + tabellennameW + " w_reihe " +
        "       LEFT OUTER JOIN ak_wert ak1_floor ON ak1_floor.kurve=? AND FLOOR(w_reihe.w+?)=ak1_floor.w " +
        "       LEFT OUTER JOIN ak_wert ak1_ceil  ON ak1_ceil.kurve=?  AND CEIL(w_reihe.w+?)=ak1_ceil.w " +
        "       LEFT OUTER JOIN ak_wert ak2_floor ON ak2_floor.kurve=? AND FLOOR(w_reihe.w+?)=ak2_floor.w " +
        "       LEFT OUTER JOIN ak_wert ak2_ceil  ON ak2_ceil.kurve=?  AND CEIL(w_reihe.w+?)=ak2_ceil.w " +
        "WHERE  messtellen_nr=? " +
        "       AND zeit>=? " +
        "       AND zeit<=? " +
        "       AND ak1_floor.q IS NOT NULL " +
        "       AND ak1_ceil.q  IS NOT NULL " +
        "       AND ak2_floor.q IS NOT NULL " +
        "       AND ak2_ceil.q  IS NOT NULL " +
        "       AND NOT EXISTS ( " +
        "         SELECT * " +
        "         FROM   " + tabellennameQ + " " +
        "         WHERE  messtellen_nr=w_reihe.messtellen_nr " +
        "           AND  zeit=w_reihe.zeit " +
        "       ))";
  }
}
