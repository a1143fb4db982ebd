/*
 * Takes a JSON array of edit events for correction values, turns each into a
 * KorrekturwertBearbeitung, and applies them all in one database transaction. For each event it
 * applies the change, logs it, and, if a time range was affected, inserts a recalculation request
 * for that station and range into q_neuberechnung. The whole body is parsed before a connection is
 * opened, so a malformed request fails without touching the database. Only after a successful
 * commit does it call the grinder service's /trigger endpoint. A failed trigger is logged but not
 * thrown.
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

import javax.measure.MetricPrefix;
import javax.measure.Quantity;
import javax.measure.quantity.Length;
import javax.sql.DataSource;

import luwa.marlin.captain.bearbeitung.korrekturwerte.KorrekturwertBearbeitung;
import luwa.marlin.captain.bearbeitung.korrekturwerte.event.KorrekturwertAendern;
import luwa.marlin.captain.bearbeitung.korrekturwerte.event.KorrekturwertEinfuegen;
import luwa.marlin.captain.bearbeitung.korrekturwerte.event.KorrekturwertKeineAenderung;
import luwa.marlin.captain.bearbeitung.korrekturwerte.event.KorrekturwertLoeschen;
import luwa.marlin.captain.http.ExchangeReader;
import luwa.marlin.captain.model.benutzer.Benutzer;
import luwa.marlin.captain.model.messtelle.Messstelle;
import luwa.marlin.captain.model.zeit.Zeitzone;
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

import tech.units.indriya.quantity.Quantities;
import tech.units.indriya.unit.Units;

public class KorrekturwertBearbeitungsEventsHandler implements HttpHandler {
    /**
     * Each request takes its own connection from this pool, and try-with-resources closes it.
     */
    private final DataSource dataSource;

    public KorrekturwertBearbeitungsEventsHandler(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void handleRequest(HttpServerExchange exchange) throws Exception {
        // Undertow first calls handlers on an IO thread, where blocking JDBC and stream reads must
        // not run. dispatch calls this handler again on a worker thread, and the early return
        // stops the IO-thread pass.
        if (exchange.isInIoThread()) {
            exchange.dispatch(this);
            return;
        }

        // Blocking mode must be on before the request body can be read synchronously on this
        // worker thread.
        exchange.startBlocking();

        Logger.log().info("Request mit W-Korrekturwert-Bearbeitungs-Event(s)");

        List<KorrekturwertBearbeitung> events = readAndParseEvents(ExchangeReader.from(exchange));

        try (Connection connection = this.dataSource.getConnection()) {
            // With auto-commit off, all events and their recalculation rows commit together or not
            // at all. A failure in the third event also undoes the first two.
            connection.setAutoCommit(false);
            try {
                for (KorrekturwertBearbeitung event : events) {
                    verarbeiteEventUndBerechneAbflüsseNeu(connection, event);
                }

                connection.commit();
            } catch (Exception e) {
                // After rollback the exception is rethrown, so the client sees an error and the
                // trigger call below is never reached.
                Logger.log().stackTrace(e);
                connection.rollback();
                throw e;
            }
        }

        // This runs only after commit and after the connection is closed, so the recalculation
        // service can already read the new q_neuberechnung rows.
        triggereAbflussNeuberechnung();
    }

    private void verarbeiteEventUndBerechneAbflüsseNeu(
            Connection connection, KorrekturwertBearbeitung korrekturwertBearbeitung
    ) throws Exception {
        final Messstelle messstelle = korrekturwertBearbeitung.messstelle();

        // anwenden writes the change and returns the time range it affected. An empty result means
        // no recalculation request is written for this event.
        final Optional<Interval> betroffenerZeitbereich = korrekturwertBearbeitung.anwenden(connection);

        // Logging uses the same connection, so the log entry rolls back together with the change.
        korrekturwertBearbeitung.loggen(connection);

        if (betroffenerZeitbereich.isPresent()) {
            erstelleAbflussNeuberechnungsAnfrage(connection, messstelle, betroffenerZeitbereich.get());
        }
    }

    private void erstelleAbflussNeuberechnungsAnfrage(
            Connection connection, Messstelle messstelle, Interval zeitbereich
    ) throws SQLException {
        // erstellt_am comes from the database's CURRENT_TIMESTAMP, not from Clock.now.
        try (PreparedStatement insert = connection.prepareStatement(
                "insert into q_neuberechnung (messtellen_nr, von, bis, erstellt_am) " +
                        "values (?, ?, ?, CURRENT_TIMESTAMP)"
        )) {
            insert.setLong(1, messstelle.nummer());
            SQLHelpers.setDateTime(insert, 2, zeitbereich.getStart());
            SQLHelpers.setDateTime(insert, 3, zeitbereich.getEnd());
            insert.execute();
        }
    }

    private static void triggereAbflussNeuberechnung() {
        // Host and port come from the configuration for the grinder component.
        final ConfiguredNetwork abflussBerechnungsDienst = ConfiguredNetwork.forService(Component.grinder);
        try {
            final int antwortCode = HTTP.GET(
                    "http://" + abflussBerechnungsDienst.host() + ":" + abflussBerechnungsDienst.port() + "/trigger"
            );

            // Any status other than 200, including other 2xx codes, counts as failure. An
            // IOException is logged as well, and neither case fails the already committed request.
            if (antwortCode != 200) {
                Logger.log().error("Konnte Abfluss-Neuberechnung nicht erfolgreich triggern. HTTP-Antwort-Code: " + antwortCode);
            }
        } catch (IOException e) {
            Logger.log().error("Konnte Abfluss-Neuberechnung nicht erfolgreich triggern. Exception: " + e.getMessage());
        }
    }

    private static List<KorrekturwertBearbeitung> readAndParseEvents(Reader jsonReader) throws IOException {
        List<KorrekturwertBearbeitung> events = new ArrayList<>();

        ObjectMapper mapper = new ObjectMapper();
        // The body must be a JSON array. Each element is cast to Map, so a non-object element
        // throws ClassCastException.
        List root = mapper.readValue(jsonReader, List.class);

        for (Object eventObject : root) {
            events.add(eventFromJSON((Map) eventObject));
        }

        return events;
    }

    private static KorrekturwertBearbeitung eventFromJSON(Map jsonObj) {
        // station and author must be JSON numbers. A missing key throws NullPointerException, and
        // a missing event key does the same at equals.
        Messstelle messstelle = new Messstelle(((Number) jsonObj.get("station")).longValue());

        final Benutzer bearbeiter = new Benutzer(((Number) jsonObj.get("author")).longValue());
        // The edit time is the server's clock and is never read from the JSON.
        final DateTime bearbeitungsDatum = Clock.now();

        String eventType = (String) jsonObj.get("event");

        if (eventType.equals("insert")) {
            final DateTime gültigVon = parseUTCDate((String) jsonObj.get("fromDate"));
            final Optional<DateTime> gültigBis = parseOptionalUTCDate((String) jsonObj.get("toDate"));

            // deltaW is read as centimetres, so a value of 5 becomes 5 cm.
            final Quantity<Length> deltaW = Quantities.getQuantity(
                    (Number) jsonObj.get("deltaW"), MetricPrefix.CENTI(Units.METRE));

            return new KorrekturwertEinfuegen(
                    messstelle, bearbeiter, bearbeitungsDatum, gültigVon, gültigBis, deltaW
            );
        } else if (eventType.equals("update")) {
            // identifyingFromDate finds the existing value by its current start date, while
            // fromDate and toDate give its new range.
            final DateTime bisherigesVonDatum = parseUTCDate((String) jsonObj.get("identifyingFromDate"));

            final DateTime neuesGültigVonDatum = parseUTCDate((String) jsonObj.get("fromDate"));
            final Optional<DateTime> neuesGültigBisDatum = parseOptionalUTCDate((String) jsonObj.get("toDate"));
            final Quantity<Length> neuesDeltaW = Quantities.getQuantity(
                    (Number) jsonObj.get("deltaW"), MetricPrefix.CENTI(Units.METRE));

            return new KorrekturwertAendern(
                    messstelle, bearbeiter, bearbeitungsDatum,
                    bisherigesVonDatum, neuesGültigVonDatum, neuesGültigBisDatum, neuesDeltaW);
        } else if (eventType.equals("delete")) {
            final DateTime bisherigesVonDatum = parseUTCDate((String) jsonObj.get("identifyingFromDate"));

            return new KorrekturwertLoeschen(messstelle, bearbeiter, bearbeitungsDatum, bisherigesVonDatum);
        } else if (eventType.equals("nothing")){
            return new KorrekturwertKeineAenderung(messstelle, bearbeiter, bearbeitungsDatum);
        }

        // Any event type other than the four above is rejected.
        throw new IllegalArgumentException(
                "W-Korrekturwert-Bearbeitungs-Event vom Typ '" + eventType + "' wird nicht unterstützt.");
    }

    private static DateTime parseUTCDate(String isoFormattedDate) {
        // For required dates, a missing key gives an empty Optional, and get() then throws
        // NoSuchElementException.
        return parseOptionalUTCDate(isoFormattedDate).get();
    }

    private static Optional<DateTime> parseOptionalUTCDate(String isoFormattedDate) {
        if (null == isoFormattedDate) {
            return Optional.empty();
        }
        // The text must be a full ISO date-time with milliseconds and an offset, such as
        // 2020-01-01T00:00:00.000Z. It is parsed as UTC and then shifted to Zeitzone.zeitzoneMEZ,
        // which keeps the same instant.
        return Optional.of(ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC).parseDateTime(isoFormattedDate).withZone(Zeitzone.zeitzoneMEZ));
    }
}
