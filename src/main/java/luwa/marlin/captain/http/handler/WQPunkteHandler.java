/*
 * Receives a JSON request that either adds or removes a group of W/Q points for a station, applies
 * it through WQPunkteRepository and answers with a JSON object describing the affected group.
 * handleRequest moves work off the I/O thread, enables blocking I/O, parses the body into a map
 * and branches on its type field. For add, gruppeAus and parseWQPunkte turn the map and its
 * newline-separated points text into a WQPunkteGruppe before it is stored; for remove, only the id
 * reaches the repository. Each branch opens its own repository connection and closes it before the
 * response is written.
 */
package luwa.marlin.captain.http.handler;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.measure.MetricPrefix;
import javax.measure.quantity.Length;

import luwa.marlin.captain.http.ExchangeReader;
import luwa.marlin.captain.model.abflusskurve.Datenpunkt;
import luwa.marlin.captain.model.abflusskurve.WQPunkteGruppe;
import luwa.marlin.captain.model.units.Abfluss;
import luwa.marlin.captain.repository.Repositories;
import luwa.marlin.captain.repository.RepositoryProvider;
import luwa.marlin.captain.repository.WQPunkteRepository;
import luwa.marlin.logging.Logger;

import tech.units.indriya.ComparableQuantity;
import tech.units.indriya.quantity.Quantities;
import tech.units.indriya.unit.Units;

/**
 * The only state is the provider; every request opens and closes its own Repositories through it.
 */
public class WQPunkteHandler implements HttpHandler {

    private final RepositoryProvider repositoryProvider;

    public WQPunkteHandler(RepositoryProvider repositoryProvider) {
        this.repositoryProvider = repositoryProvider;
    }

    @Override
    public void handleRequest(HttpServerExchange exchange) throws Exception {
        // Blocking reads and writes are not allowed on Undertow's I/O thread, so the exchange is
        // re-dispatched to a worker thread, which calls this method again and then passes this
        // check.
        if (exchange.isInIoThread()) {
            exchange.dispatch(this);
            return;
        }

        // Set the content type
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");

        // Must happen before the body is read and before getOutputStream is used, since both need
        // the exchange in blocking mode.
        exchange.startBlocking();

        Logger.log().info("Request: WQ-Punkte");

        // Parse input message
        ObjectMapper mapper = new ObjectMapper();
        // Jackson delivers untyped numbers as Integer, Long or Double depending on size and form,
        // which is why the field readers below cast to Number rather than to a specific type.
        Map<String, Object> json = mapper.readValue(
            ExchangeReader.from(exchange),
            new TypeReference<Map<String, Object>>() {}
        );

        // Any type other than add or remove, or a missing one, writes no body, and the response
        // carries only the content type header.
        String type = (String) json.get("type");
        if ("add".equals(type)) {
            hinzufügen(exchange, json);
        } else if ("remove".equals(type)) {
            löschen(exchange, json);
        }
    }

    /**
     * The group is persisted first, so a repository failure propagates before any response bytes
     * are written; the id returned by fügeGruppeHinzu is the one sent back to the client.
     */
    private void hinzufügen(HttpServerExchange exchange, Map<String, Object> jsonInput) throws Exception {
        WQPunkteGruppe gruppe = gruppeAus(jsonInput);
        long neueGruppenId;

        try (Repositories repositories = repositoryProvider.connect()) {
            WQPunkteRepository wqPunkteRepository = repositories.wqPunkteRepository();

            neueGruppenId = wqPunkteRepository.fügeGruppeHinzu(gruppe);
        }

        try (JsonGenerator json = new JsonFactory().createGenerator(exchange.getOutputStream())) {
            json.writeStartObject();

            json.writeNumberField("station", gruppe.messstellenNummer());
            json.writeNumberField("id", neueGruppenId);
            json.writeStringField("name", gruppe.name());
            json.writeStringField("comment", gruppe.bemerkung());

            json.writeArrayFieldStart("points");

            for (Datenpunkt wqPunkt : gruppe.punkte()) {
                json.writeStartObject();
                json.writeNumberField("y", wqPunkt.W().to(MetricPrefix.CENTI(Units.METRE)).getValue().doubleValue());
                json.writeNumberField("x", wqPunkt.Q().to(luwa.marlin.captain.model.units.Units.CUBIC_METRE_PER_SECOND).getValue().doubleValue());
                // Points without their own label take the group name.
                json.writeStringField("name", wqPunkt.bezeichnung().orElse(gruppe.name()));
                json.writeEndObject();
            }

            json.writeEndArray();

            json.writeEndObject();

            json.flush();
        }
    }

    /**
     * Only the id is used for the deletion; station and name are echoed from the request, not read
     * from the repository.
     */
    private void löschen(HttpServerExchange exchange, Map<String, Object> jsonInput) throws Exception {
        long messstellenNummer = ((Number) jsonInput.get("station")).longValue();
        long timestamp = ((Number) jsonInput.get("timestamp")).longValue();
        int benutzerId = ((Number) jsonInput.get("user")).intValue();
        String name = (String) jsonInput.get("name");
        long gruppenId = ((Number) jsonInput.get("id")).longValue();

        try (Repositories repositories = repositoryProvider.connect()) {
            WQPunkteRepository wqPunkteRepository = repositories.wqPunkteRepository();

            wqPunkteRepository.löscheGruppe(gruppenId);
        }

        try (JsonGenerator json = new JsonFactory().createGenerator(exchange.getOutputStream())) {
            json.writeStartObject();

            json.writeNumberField("station", messstellenNummer);
            json.writeNumberField("id", gruppenId);
            json.writeStringField("name", name);

            json.writeEndObject();

            json.flush();
        }
    }

    /**
     * Builds a group that is not yet stored, so the id stays empty until the repository assigns
     * one. A missing numeric field fails with a NullPointerException at its unboxing call, and a
     * non-numeric one fails with a ClassCastException.
     */
    private WQPunkteGruppe gruppeAus(Map<String, Object> json) {
        long messstellenNummer = ((Number) json.get("station")).longValue();
        long timestamp = ((Number) json.get("timestamp")).longValue();
        int benutzerId = ((Number) json.get("user")).intValue();
        String name = (String) json.get("name");
        List<Datenpunkt> wqPunkte = parseWQPunkte((String) json.get("points"));
        String bemerkung = (String) json.get("comment");

        return new WQPunkteGruppe(
            Optional.empty(),
            messstellenNummer,
            name,
            wqPunkte,
            bemerkung
        );
    }

    /**
     * Parses W/Q points, one per line, fields separated by whitespace or semicolons. Each line is one of
     * - W;Q
     * - W;Q;Bezeichnung
     * (W in centimetres, Q in cubic metres per second)
     */
    private List<Datenpunkt> parseWQPunkte(String wqPunkteCSV) throws IllegalArgumentException {
        ArrayList<Datenpunkt> punkte = new ArrayList<>();

        // Splitting on \n alone still handles CRLF input, because each line is trimmed before use,
        // which drops the trailing \r; blank lines are skipped.
        for (String wqPunktZeile : wqPunkteCSV.split("\n")) {
            if (wqPunktZeile.trim().isEmpty()) {
                continue;
            }

            // A run of whitespace and semicolons counts as one separator, so both "120 ; 3,4" and
            // "120;;3,4" yield the fields 120 and 3,4.
            String[] felder = wqPunktZeile.trim().split("[\\s;\\t]+");

            // Because this runs inside gruppeAus before any repository is opened, one short line
            // aborts the whole request and nothing of the group is stored.
            if (felder.length < 2) {
                throw new IllegalArgumentException("Jede Zeile muss W und Q enthalten. Dies ist nicht gegeben für \"" + wqPunktZeile + "\".");
            }

            ComparableQuantity<Length> W = Quantities.getQuantity(parseWert(felder[0]), MetricPrefix.CENTI(Units.METRE));
            ComparableQuantity<Abfluss> Q = Quantities.getQuantity(parseWert(felder[1]), luwa.marlin.captain.model.units.Units.CUBIC_METRE_PER_SECOND);

            // Only the third field becomes the label; any further fields are ignored.
            Optional<String> bezeichnung = (felder.length > 2)
                ? Optional.of(felder[2].trim())
                : Optional.empty();

            punkte.add(new Datenpunkt(W, Q, bezeichnung));
        }

        return punkte;
    }

    private static double parseWert(String s) {
        // Accepts decimal commas, so "3,4" becomes 3.4. A value with both grouping and decimal
        // marks, such as 1.234,5, turns into 1.234.5, and Double.parseDouble throws a
        // NumberFormatException.
        return Double.parseDouble(s.replaceAll(",", "."));
    }
}
