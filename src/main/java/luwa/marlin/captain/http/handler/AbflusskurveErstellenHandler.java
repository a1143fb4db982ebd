/*
 * Creates curves from a JSON array in the request body. Each element becomes a Kurvendaten with no
 * id, its points and forced points sorted by ascending W and stamped with the server time. All
 * elements are parsed before one repository connection is opened; they are stored in array order,
 * and the Kurvendaten returned by the repository are collected. After the connection closes, a
 * JSON array with id, station, name and comment for each stored curve is written in request order.
 */
package luwa.marlin.captain.http.handler;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import luwa.marlin.captain.http.ExchangeReader;
import luwa.marlin.captain.model.abflusskurve.Datenpunkt;
import luwa.marlin.captain.model.abflusskurve.Kurvendaten;
import luwa.marlin.captain.model.benutzer.Benutzer;
import luwa.marlin.captain.model.messtelle.Messstelle;
import luwa.marlin.captain.repository.AbflusskurvenRepository;
import luwa.marlin.captain.repository.Repositories;
import luwa.marlin.captain.repository.RepositoryProvider;
import luwa.marlin.captain.technical.time.Clock;
import luwa.marlin.captain.utils.Utils;
import luwa.marlin.json.JsonHelpers;
import luwa.marlin.logging.Logger;

import org.joda.time.DateTime;

public class AbflusskurveErstellenHandler implements HttpHandler {

    private final RepositoryProvider repositoryProvider;

    public AbflusskurveErstellenHandler(RepositoryProvider repositoryProvider) {
        this.repositoryProvider = repositoryProvider;
    }

    @Override
    public void handleRequest(HttpServerExchange exchange) throws Exception {
        // Re-runs this method on a worker thread, because the blocking reads and writes below are
        // not allowed on the I/O thread.
        if (exchange.isInIoThread()) {
            exchange.dispatch(this);
            return;
        }

        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");

        exchange.startBlocking();

        Logger.log().info("Request: Abflusskurve erstellen");

        // A parse failure throws here, before any curve is stored or any response byte is written.
        var zuErstellendeAbflusskurven = deserialisiereAbflusskurvenDaten(ExchangeReader.from(exchange));

        var erstellteAbflusskurven = new ArrayList<Kurvendaten>();

        // Curves are stored one at a time. If a call throws, later curves are not attempted and
        // this method writes no response array.
        try (Repositories repositories = repositoryProvider.connect()) {
            AbflusskurvenRepository abflusskurvenRepository = repositories.abflusskurvenRepository();

            for (Kurvendaten abflusskurve : zuErstellendeAbflusskurven) {
                debugAusgabe(abflusskurve);

                // The returned Kurvendaten is kept instead of the input, because the input has an
                // empty id and the response reads the id from the returned one.
                var gespeicherteKurvendaten = abflusskurvenRepository.erstelleAbflusskurve(abflusskurve);
                erstellteAbflusskurven.add(gespeicherteKurvendaten);
            }
        }

        // Output starts only after every curve was stored and the connection closed. Closing the
        // generator at the end of the block ends the JSON output.
        try (JsonGenerator json = new JsonFactory().createGenerator(exchange.getOutputStream())) {
            json.writeStartArray();
            for (Kurvendaten gespeicherteKurvendaten : erstellteAbflusskurven) {
                json.writeStartObject();
                // Optional.get throws NoSuchElementException if the repository returned data
                // without a curve id.
                json.writeNumberField("id", gespeicherteKurvendaten.abflusskurve().get().id());
                json.writeNumberField("station", gespeicherteKurvendaten.messstelle().nummer());
                json.writeStringField("name", gespeicherteKurvendaten.name());
                json.writeStringField("comment", gespeicherteKurvendaten.bemerkung());
                json.writeEndObject();
            }
            json.writeEndArray();
            json.flush();
        }
    }

    private static void debugAusgabe(Kurvendaten kurvendaten) {
        Logger.log().debug(kurvendaten);
    }

    /**
     * Reads numeric station and created_by as long, a name trimmed by JsonHelpers, an optional
     * comment and a Boolean can_edit_valid_curves. The points and forced_points lists are
     * converted by Utils.extractDataPoints.
     */
    private static List<Kurvendaten> deserialisiereAbflusskurvenDaten(Reader jsonReader) throws IOException {
        List<Kurvendaten> curves = new ArrayList<>();

        var mapper = new ObjectMapper();
        List<Map<String, Object>> root = mapper.readValue(jsonReader, List.class);

        for (Object curveObject : root) {
            var data = (Map<String, Object>) curveObject;

            var messstelle = new Messstelle(((Number) data.get("station")).longValue());
            String name = JsonHelpers.getTrimmedString(data, "name");
            String comment = (String) data.get("comment");
            Benutzer ersteller = new Benutzer(((Number) data.get("created_by")).longValue());
            List<Datenpunkt> points = Utils.extractDataPoints(data.get("points"));
            // Sorting happens before the Kurvendaten is built, so it receives the points ordered
            // by W; for example, W values 3.0, 1.0, 2.0 become 1.0, 2.0, 3.0.
            sortByWAscending(points);
            DateTime dateCreated = Clock.now();
            // Unboxing means a missing or null can_edit_valid_curves throws NullPointerException
            // instead of defaulting to false.
            boolean canEditValidCurves = (Boolean) data.get("can_edit_valid_curves");
            List<Datenpunkt> forcedPoints = Utils.extractDataPoints(data.get("forced_points"));
            sortByWAscending(forcedPoints);

            // Optional.empty() marks a curve that has no id yet. The creation time comes from
            // Clock.now() at parse time, not from the request.
            curves.add(new Kurvendaten(Optional.empty(), messstelle, name, comment, ersteller, dateCreated, points, forcedPoints, canEditValidCurves));
        }

        return curves;
    }

    /**
     * Sorts in place by the natural ordering of what W returns, so the list must be modifiable.
     * Points with equal W keep their input order because List.sort is stable.
     */
    private static void sortByWAscending(List<Datenpunkt> points) {
        points.sort(Comparator.comparing(Datenpunkt::W));
    }
}
