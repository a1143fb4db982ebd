/*
 * Applies a batch of Kurvengültigkeit edits sent as a JSON array, then asks the grinder service to
 * recompute Abflüsse. Each element becomes an insert, update, delete or nothing event. All events
 * are applied and logged in one transaction, and each can queue q_neuberechnung rows for its
 * affected interval and for the span after a closed last validity. A failure rolls the whole batch
 * back and rethrows. The trigger is sent only after a commit, and its failure is only logged.
 */
package luwa.marlin.captain.http.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;

import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

import luwa.marlin.captain.bearbeitung.kurvengueltigkeiten.KurvengueltigkeitBearbeitung;
import luwa.marlin.captain.bearbeitung.kurvengueltigkeiten.event.KurvengueltigkeitAendern;
import luwa.marlin.captain.bearbeitung.kurvengueltigkeiten.event.KurvengueltigkeitEinfuegen;
import luwa.marlin.captain.bearbeitung.kurvengueltigkeiten.event.KurvengueltigkeitKeineAenderung;
import luwa.marlin.captain.bearbeitung.kurvengueltigkeiten.event.KurvengueltigkeitLoeschen;
import luwa.marlin.captain.http.ExchangeReader;
import luwa.marlin.captain.model.abflusskurve.Kurvengueltigkeit;
import luwa.marlin.captain.model.benutzer.Benutzer;
import luwa.marlin.captain.model.messtelle.Messstelle;
import luwa.marlin.captain.model.zeit.Zeitzone;
import luwa.marlin.captain.repository.sql.SqlKurvengueltigkeitenRepository;
import luwa.marlin.captain.technical.http.HTTP;
import luwa.marlin.captain.technical.time.Clock;
import luwa.marlin.captain.utils.SQLHelpers;
import luwa.marlin.component.Component;
import luwa.marlin.configuration.ConfiguredNetwork;
import luwa.marlin.logging.Logger;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;
import org.joda.time.format.ISODateTimeFormat;

public class KurvengueltigkeitBearbeitungsEventsHandler implements HttpHandler {
  private final DataSource dataSource;

  public KurvengueltigkeitBearbeitungsEventsHandler(DataSource dataSource) {
    this.dataSource = dataSource;
  }

  @Override
  public void handleRequest(HttpServerExchange exchange) throws Exception {
    if (exchange.isInIoThread()) {
      exchange.dispatch(this);
      return;
    }
    exchange.startBlocking();
    Logger.log().info("Request mit Kurvengültigkeit-Bearbeitungs-Event(s)");

    // Parsing happens before the connection is opened, so an unknown event type fails the request
    // without any database work.
    List<KurvengueltigkeitBearbeitung> events = readAndParseEvents(ExchangeReader.from(exchange));

    try (Connection connection = dataSource.getConnection()) {
      // Autocommit is off so that the changes of every event and the queued recalculation rows
      // commit or roll back together.
      connection.setAutoCommit(false);
      try {
        for (KurvengueltigkeitBearbeitung event : events) {
          verarbeiteEventUndBerechneAbflüsseNeu(connection, event);
        }

        connection.commit(); // alle Events gemeinsam in einer Transaktion
      } catch (Exception e) {
        Logger.log().stackTrace(e);
        connection.rollback();
        throw e;
      }
    }

    // Runs only after a successful commit and after the connection is closed.
    triggereAbflussNeuberechnung();
  }

  /**
   * The event is applied first, then logged on the same connection, then recalculation rows are
   * queued. Because all events share the connection, later events see the uncommitted changes of
   * earlier ones.
   */
  private void verarbeiteEventUndBerechneAbflüsseNeu(Connection connection, KurvengueltigkeitBearbeitung gültigkeitsBearbeitung) throws Exception {
    Messstelle messstelle = gültigkeitsBearbeitung.messstelle();
    Optional<Interval> betroffenerZeitbereich = gültigkeitsBearbeitung.anwenden(connection);

    gültigkeitsBearbeitung.loggen(connection);

    // An event may report no affected interval, in which case only the closed-end check below
    // runs.
    if (betroffenerZeitbereich.isPresent()) erstelleAbflussNeuberechnungsAnfrage(connection, messstelle, betroffenerZeitbereich.get());
    // Runs for every event, including those with no affected interval.
    löscheAbflüsseNachLetztemGültigkeitsEnddatum(connection, messstelle);
  }

  /**
   * Queues one row with the station and the interval bounds. erstellt_am comes from the database
   * clock, not from Clock.now().
   */
  private void erstelleAbflussNeuberechnungsAnfrage(Connection connection, Messstelle messstelle, Interval zeitbereich) throws SQLException {
    try (final PreparedStatement insert = connection.prepareStatement("insert into q_neuberechnung " +
        "(messtellen_nr, von, bis, erstellt_am) values (?, ?, ?, CURRENT_TIMESTAMP)")) {
      insert.setLong(1, messstelle.nummer());
      SQLHelpers.setDateTime(insert, 2, zeitbereich.getStart());
      SQLHelpers.setDateTime(insert, 3, zeitbereich.getEnd());
      insert.execute();
    }
  }

  private void löscheAbflüsseNachLetztemGültigkeitsEnddatum(Connection connection, Messstelle messstelle) throws SQLException {
    Optional<DateTime> letztesGültigkeitsEnddatum = ladeLetztesGültigkeitsEnddatum(connection, messstelle);
    // Queues a row only when the last validity has an end date that is now or in the past. A last
    // validity with no gültigBis, or one ending in the future, queues nothing. Example: a validity
    // that ended one day ago queues the span from its end up to now.
    if (letztesGültigkeitsEnddatum.isPresent() && !letztesGültigkeitsEnddatum.get().isAfter(Clock.now())) {
      Logger.log().info("Die letzte Kurvengültigkeit für Messstelle " + messstelle + " ist geschlossen (Bis-Datum: " + letztesGültigkeitsEnddatum.get() + "). " +
                        "Es wird nun sichergestellt, dass keine berechneten Abflüsse danach existieren.");
      // Each matching event queues its own row, so a batch of three events at a closed station
      // adds three such rows.
      erstelleAbflussNeuberechnungsAnfrage(connection, messstelle, new Interval(letztesGültigkeitsEnddatum.get(), Clock.now()));
    }
  }

  private Optional<DateTime> ladeLetztesGültigkeitsEnddatum(Connection connection, Messstelle messstelle) throws SQLException {
    // The repository is built on the transaction's connection, so it sees the changes this batch
    // has made so far.
    SqlKurvengueltigkeitenRepository kurvengültigkeitenRepository = new SqlKurvengueltigkeitenRepository(connection);
    Optional<Kurvengueltigkeit> letzteKurvengültigkeit = kurvengültigkeitenRepository.letzteKurvengültigkeit(messstelle);

    // flatMap gives empty both when the station has no validity and when the last one has no end
    // date.
    return letzteKurvengültigkeit.flatMap(Kurvengueltigkeit::gültigBis);
  }

  /**
   * A non-200 answer or an IOException is only logged, and the committed edits remain either way.
   */
  private static void triggereAbflussNeuberechnung() {
    ConfiguredNetwork abflussBerechnungsDienst = ConfiguredNetwork.forService(Component.grinder);
    try {
      int antwortCode = HTTP.GET("http://" + abflussBerechnungsDienst.host() + ":" + abflussBerechnungsDienst.port() + "/trigger");
      if (antwortCode != 200) {
        Logger.log().info("Konnte Abfluss-Neuberechnung nicht erfolgreich triggern. HTTP-Antwort-Code: " + antwortCode);
      }
    } catch (IOException e) {
      Logger.log().info("Konnte Abfluss-Neuberechnung nicht erfolgreich triggern. Exception: " + e.getMessage());
    }
  }

  private static List<KurvengueltigkeitBearbeitung> readAndParseEvents(Reader jsonReader) throws IOException {
    List<KurvengueltigkeitBearbeitung> events = new ArrayList<>();

    ObjectMapper mapper = new ObjectMapper();
    // The body must be a JSON array whose elements are objects; any other element fails the cast
    // to Map with ClassCastException.
    List root = mapper.readValue(jsonReader, List.class);
    for (Object eventObject : root) {
      events.add(eventFromJSON((Map) eventObject));
    }

    return events;
  }

  /**
   * station and author must be numbers, and event must be insert, update, delete or nothing. Any
   * other event value throws IllegalArgumentException, and a missing one throws
   * NullPointerException. All four types take the server time as their edit time.
   */
  private static KurvengueltigkeitBearbeitung eventFromJSON(Map jsonObj) {
    Messstelle messstelle = new Messstelle(((Number)jsonObj.get("station")).longValue());
    Benutzer bearbeiter = new Benutzer(((Number)jsonObj.get("author")).longValue());
    DateTime bearbeitungsDatum = Clock.now();

    String eventType = (String)jsonObj.get("event");
    if (eventType.equals("insert")) {
      // fromDate is required, while toDate, curve and toCurve may be absent and then become empty
      // Optionals.
      DateTime gültigVon = parseUTCDate((String)jsonObj.get("fromDate"));
      Optional<DateTime> gültigBis = parseOptionalUTCDate((String)jsonObj.get("toDate"));
      Optional<Long> kurveId = getOptionalLong(jsonObj, "curve");
      Optional<Long> zuKurveId = getOptionalLong(jsonObj, "toCurve");
      String bemerkung = (String)jsonObj.get("comment");

      return new KurvengueltigkeitEinfuegen(messstelle, bearbeiter, bearbeitungsDatum, gültigVon, gültigBis, kurveId, zuKurveId, bemerkung);
    } else if (eventType.equals("update")) {
      // identifyingFromDate is passed as the previous start date, next to the new fromDate and the
      // optional new end date and curves.
      DateTime bisherigesVonDatum = parseUTCDate((String)jsonObj.get("identifyingFromDate"));
      DateTime neuesGültigVonDatum = parseUTCDate((String)jsonObj.get("fromDate"));
      Optional<DateTime> neuesGültigBisDatum = parseOptionalUTCDate((String)jsonObj.get("toDate"));
      Optional<Long> neueKurveId = getOptionalLong(jsonObj, "curve");
      Optional<Long> neueZuKurveId = getOptionalLong(jsonObj, "toCurve");
      String bemerkung = (String)jsonObj.get("comment");

      return new KurvengueltigkeitAendern(messstelle, bearbeiter, bearbeitungsDatum, bisherigesVonDatum, neuesGültigVonDatum, neuesGültigBisDatum, neueKurveId, neueZuKurveId, bemerkung);
    } else if (eventType.equals("delete")) {
      DateTime bisherigesVonDatum = parseUTCDate((String)jsonObj.get("identifyingFromDate"));
      return new KurvengueltigkeitLoeschen(messstelle, bearbeiter, bearbeitungsDatum, bisherigesVonDatum);
    } else if (eventType.equals("nothing")) {
      return new KurvengueltigkeitKeineAenderung(messstelle, bearbeiter, bearbeitungsDatum);
    } else {
      throw new IllegalArgumentException("Kurvengültigkeits-Bearbeitungs-Event vom Typ '" + eventType + "' wird nicht unterstützt.");
    }
  }

  /**
   * Casts to Integer, which fits Jackson's untyped mapping of JSON integers within int range. A
   * larger value arrives as Long and fails the cast. Example: curve 7 gives Optional.of(7L).
   */
  private static Optional<Long> getOptionalLong(Map json, String key) {
    return Optional.ofNullable((Integer)json.get(key)).map(Integer::longValue);
  }

  /**
   * Needs a non-null string, because null makes get() throw NoSuchElementException.
   */
  private static DateTime parseUTCDate(String isoFormattedDate) {
    return parseOptionalUTCDate(isoFormattedDate).get();
  }

  /**
   * Parses Joda's ISO dateTime layout yyyy-MM-dd'T'HH:mm:ss.SSSZZ. Both withZone calls change only
   * the zone of the result, never the instant.
   */
  private static Optional<DateTime> parseOptionalUTCDate(String isoFormattedDate) {
    if (null == isoFormattedDate) return Optional.empty();

    return Optional.of(ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC).parseDateTime(isoFormattedDate).withZone(Zeitzone.zeitzoneMEZ));
  }
}
