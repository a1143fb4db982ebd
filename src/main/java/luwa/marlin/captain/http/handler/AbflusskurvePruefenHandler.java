/*
 * Stores an Abflusskurvenprüfung sent as one JSON object. The top-level fields become an
 * AbflusskurvePruefung, which is inserted first so that its generated id can link the reason rows.
 * Each of six entries under reasons is written only when its checked flag is true, and three of
 * them carry extra data: month or day dates, title, source, status. When hwgk is checked, the
 * station's HVZ handover curve is also set to the curve that is currently valid. The response
 * echoes station, curve and the checked-until time in epoch milliseconds.
 */
package luwa.marlin.captain.http.handler;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Optional;

import luwa.marlin.captain.http.ExchangeReader;
import luwa.marlin.captain.model.abflusskurve.Abflusskurve;
import luwa.marlin.captain.model.abflusskurve.AbflusskurvePruefung;
import luwa.marlin.captain.model.abflusskurve.AbflusskurvePruefungGrund;
import luwa.marlin.captain.model.benutzer.Benutzer;
import luwa.marlin.captain.model.messtelle.Messstelle;
import luwa.marlin.captain.model.zeit.Zeitzone;
import luwa.marlin.captain.repository.AbflusskurvenPruefungRepository;
import luwa.marlin.captain.repository.Repositories;
import luwa.marlin.captain.repository.RepositoryProvider;
import luwa.marlin.logging.Logger;
import luwa.marlin.time.TimeZone;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AbflusskurvePruefenHandler implements HttpHandler {

  /**
   * Parses dd.MM.yyyy strings in the MEZ zone. Joda formatters are immutable and thread-safe, so
   * one shared instance serves all requests.
   */
  private static final DateTimeFormatter dayFormat = DateTimeFormat.forPattern("dd.MM.yyyy")
      .withZone(Zeitzone.zeitzoneMEZ);
  /**
   * Month strings have no day, so Joda fills in the first day of the month at midnight MEZ.
   */
  private static final DateTimeFormatter monthFormat = DateTimeFormat.forPattern("MM.yyyy")
      .withZone(Zeitzone.zeitzoneMEZ);

  private final RepositoryProvider repositoryProvider;

  public AbflusskurvePruefenHandler(RepositoryProvider repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public void handleRequest(HttpServerExchange exchange) throws Exception {
    if (exchange.isInIoThread()) {
      exchange.dispatch(this);
      return;
    }

    exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");

    exchange.startBlocking();

    Logger.log().info("Request: Abflusskurvenprüfung speichern");

    ObjectMapper mapper = new ObjectMapper();
    Map<String, Object> jsonDaten;
    jsonDaten = mapper.readValue(ExchangeReader.from(exchange), new TypeReference<Map<String, Object>>() {});

    AbflusskurvePruefung prüfung = deserialisierePrüfung(jsonDaten);

    // reasons and each of its entries am, survey, fgu, hy, hwgk and misc must be present, each
    // with a Boolean checked. Unboxing a missing flag throws NullPointerException.
    Map<String, Object> reasons = (Map) jsonDaten.get("reasons");

    try (Repositories repositories = repositoryProvider.connect()) {
      AbflusskurvenPruefungRepository abflusskurvenPrüfungRepository = repositories.abflusskurvenPrüfungRepository();

      // Erzeuge Prüfung
      long prüfungId = abflusskurvenPrüfungRepository.erstellePrüfung(prüfung);

      // Erzeuge Grund
      Map<String, Object> am = (Map) reasons.get("am");
      if ((Boolean) am.get("checked")) {
        abflusskurvenPrüfungRepository.erstelleGrund(prüfungId, AbflusskurvePruefungGrund.Abflussmessung);
      }

      Map<String, Object> survey = (Map) reasons.get("survey");
      if ((Boolean) survey.get("checked")) {
        abflusskurvenPrüfungRepository.erstelleGrund(prüfungId, AbflusskurvePruefungGrund.Vermessung);
      }

      Map<String, Object> fgu = (Map) reasons.get("fgu");
      if ((Boolean) fgu.get("checked")) {
        // fgu and hy store a month-precision date plus a free-text title and source, all read as
        // strings.
        abflusskurvenPrüfungRepository.erstelleGrundMitTitelUndBüro(prüfungId, AbflusskurvePruefungGrund.Flussgebietsuntersuchung,
            parseMonat((String) fgu.get("date")), (String) fgu.get("title"), (String) fgu.get("source"));
      }

      Map<String, Object> hy = (Map) reasons.get("hy");
      if ((Boolean) hy.get("checked")) {
        abflusskurvenPrüfungRepository.erstelleGrundMitTitelUndBüro(prüfungId, AbflusskurvePruefungGrund.HydraulischeBerechnung,
            parseMonat((String) hy.get("date")), (String) hy.get("title"), (String) hy.get("source"));
      }

      Map<String, Object> hwgk = (Map) reasons.get("hwgk");
      if ((Boolean) hwgk.get("checked")) {
        // status arrives as a string and is parsed to int, so a non-numeric value throws
        // NumberFormatException before the handover update.
        abflusskurvenPrüfungRepository.erstelleGrundMitProjektstand(prüfungId, AbflusskurvePruefungGrund.ProjektHWGK_AK_Abgleich,
            parseTag((String) hwgk.get("date")), Integer.parseInt((String) hwgk.get("status")));
        // Runs only for the hwgk reason, after its row is written, on the same repositories.
        aktualisiereHVZÜbergabeAbflusskurve(repositories, prüfung.messstelle());
      }

      Map<String, Object> misc = (Map) reasons.get("misc");
      if ((Boolean) misc.get("checked")) {
        abflusskurvenPrüfungRepository.erstelleGrund(prüfungId, AbflusskurvePruefungGrund.Sonstiges);
      }
    }

    // The response is written after the repositories are closed, so it is only sent when storing
    // finished without an exception.
    try (JsonGenerator json = new JsonFactory().createGenerator(exchange.getOutputStream())) {
      json.writeStartObject();
      json.writeNumberField("station", prüfung.messstelle().nummer());
      json.writeNumberField("curve", prüfung.abflusskurve().id());
      // geprüftBis goes back out as epoch milliseconds, the same unit in which it arrived under
      // to.
      json.writeNumberField("checked_until", prüfung.geprüftBis().toInstant().toEpochMilli());
      json.writeEndObject();
      json.flush();
    }
  }

  /**
   * station, timestamp, to, user and curve must be JSON numbers. timestamp and to are epoch
   * milliseconds that become MEZ date-times. keep_current must be a Boolean, because unboxing a
   * missing value throws NullPointerException. comment may be null.
   */
  private static AbflusskurvePruefung deserialisierePrüfung(Map<String, Object> daten){
    long messstellenNummer = ((Number) daten.get("station")).longValue();
    long geprüftAmZeitstempel = ((Number) daten.get("timestamp")).longValue();
    long geprüftBisZeitstempel = ((Number) daten.get("to")).longValue();
    long benutzerId = ((Number) daten.get("user")).longValue();
    long abflusskurveId = ((Number) daten.get("curve")).longValue();
    boolean bestehenLassen = (Boolean) daten.get("keep_current");
    String bemerkung = (String) daten.get("comment");
    return new AbflusskurvePruefung(new Messstelle(messstellenNummer),
        new Abflusskurve(abflusskurveId), ZonedDateTime.ofInstant(Instant.ofEpochMilli(geprüftAmZeitstempel), TimeZone.timeZoneMEZ),
        ZonedDateTime.ofInstant(Instant.ofEpochMilli(geprüftBisZeitstempel), TimeZone.timeZoneMEZ), new Benutzer(benutzerId),
        bestehenLassen, bemerkung);
  }

  /**
   * Looks up the curve that is valid now for the station and stores it as the HVZ handover curve.
   * An empty Optional, meaning no valid curve, is passed on unchanged.
   */
  private void aktualisiereHVZÜbergabeAbflusskurve(
      Repositories repositories, Messstelle messstelle){
    Optional<Abflusskurve> aktuellGültigeAbflusskurve =
        repositories.kurvengültigkeitenRepository().aktuellGültigeAbflusskurve(messstelle);
    repositories.messtellenExportEinstellungenRepository()
        .setzeHVZÜbergabeAbflusskurve(messstelle, aktuellGültigeAbflusskurve);
  }


  /**
   * Parses with the Joda formatter in MEZ, then carries the same instant over to a java.time
   * ZonedDateTime in MEZ, the type the repository calls above take.
   */
  private ZonedDateTime parseTag(String utc1Date) {
    return ZonedDateTime.ofInstant(Instant.ofEpochMilli(dayFormat.parseDateTime(utc1Date).toDate().getTime()),
        TimeZone.timeZoneMEZ);
  }

  /**
   * Same conversion as parseTag, but for MM.yyyy input. The result is the first of the month at
   * midnight MEZ.
   */
  private ZonedDateTime parseMonat(String utc1Date) {
    return ZonedDateTime.ofInstant(Instant.ofEpochMilli(monthFormat.parseDateTime(utc1Date).toDate().getTime()),
        TimeZone.timeZoneMEZ);
  }

}
