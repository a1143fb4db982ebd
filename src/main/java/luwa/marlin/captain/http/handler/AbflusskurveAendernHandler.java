/*
 * Handles an HTTP request that replaces the data of existing discharge curves. The JSON body is
 * parsed into Kurvendaten before any database work. Then, in one transaction, each curve is
 * checked, its previous name and values are saved as JSON into ak_aktualisierung, and its
 * metadata, value points and forced points are rewritten. A recalculation request is also queued
 * for every validity that uses the curve. Any exception rolls back the changes for all curves of
 * the request and is rethrown.
 */
package luwa.marlin.captain.http.handler;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.measure.MetricPrefix;
import javax.sql.DataSource;

import luwa.marlin.captain.http.ExchangeReader;
import luwa.marlin.captain.model.abflusskurve.Abflusskurve;
import luwa.marlin.captain.model.abflusskurve.Datenpunkt;
import luwa.marlin.captain.model.abflusskurve.Kurvendaten;
import luwa.marlin.captain.model.benutzer.Benutzer;
import luwa.marlin.captain.model.messtelle.Messstelle;
import luwa.marlin.captain.model.units.Units;
import luwa.marlin.captain.repository.sql.SqlKurvengueltigkeitenRepository;
import luwa.marlin.captain.technical.time.Clock;
import luwa.marlin.captain.utils.SQLHelpers;
import luwa.marlin.captain.utils.Utils;
import luwa.marlin.json.JsonHelpers;
import luwa.marlin.logging.Logger;

import org.joda.time.DateTime;

public class AbflusskurveAendernHandler implements HttpHandler {
    private final DataSource dataSource;

    public AbflusskurveAendernHandler(DataSource dataSource){
        this.dataSource = dataSource;
    }

    @Override
    public void handleRequest(HttpServerExchange exchange) throws Exception {
        // Undertow calls handlers on an IO thread, where blocking is not allowed. dispatch re-runs
        // this handler on a worker thread, and returning here keeps it from running twice.
        if (exchange.isInIoThread()) {
            exchange.dispatch(this);
            return;
        }

        // Required before the request body is read through a blocking reader.
        exchange.startBlocking();

        Logger.log().info("Request: Abflusskurve ändern");

        List<Kurvendaten> abflusskurven = readCurveData(ExchangeReader.from(exchange));

        // Autocommit is switched off so that all curves of one request are committed together or
        // not at all.
        try (Connection connection = this.dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try {
                for (Kurvendaten kurvendaten : abflusskurven) {
                    update(kurvendaten, connection);
                    // The recalculation request is created after the update, inside the same
                    // transaction. abflusskurve() is present here because update throws otherwise.
                    erstelleAbflussNeuberechnungsAnfrage(connection, kurvendaten.abflusskurve().get());
                }
                connection.commit();
            } catch (Exception e) {
                // Undoes every curve already processed in this request before the exception leaves
                // the handler; try-with-resources then closes the connection.
                connection.rollback();
                throw e;
            }
        }
    }

    private void erstelleAbflussNeuberechnungsAnfrage(Connection connection,
                                                                  Abflusskurve abflusskurve) throws SQLException {
        // Copies one row per ak_gueltigkeit entry that references the curve into q_neuberechnung.
        // An open-ended entry (bis null) gets the database's current timestamp as its end, and a
        // curve without any validity entry queues nothing.
        try (PreparedStatement insertRequest = connection.prepareStatement(
                "insert into q_neuberechnung (messtellen_nr, von, bis, erstellt_am) " +
                        "(" +
                        "select messtellen_nr," +
                        "         von," +
                        "         case" +
                        "           when bis is null then CURRENT_TIMESTAMP" +
                        "           else bis" +
                        "         end bis," +
                        "         CURRENT_TIMESTAMP" +
                        "    from ak_gueltigkeit" +
                        "    where kurve=?" +
                        ")"
        )) {
            insertRequest.setLong(1, abflusskurve.id());
            insertRequest.execute();
        }
    }

    /**
     * Builds the snapshot stored as werte_vorher, shaped as {"name": ..., "values": [{"w": ...,
     * "q": ...}]}; name is omitted when no ak row has the curve id. It reads the stored state, so
     * it must run before the values are deleted.
     */
    private String valuesAsJSON(Kurvendaten kurvendaten, Connection connection) throws SQLException, IOException {
        final StringWriter writer = new StringWriter();

        try (JsonGenerator generator = new JsonFactory().createGenerator(writer)) {
            generator.writeStartObject();

            try (PreparedStatement select = connection.prepareStatement("select * from ak where id=?")) {
                select.setLong(1, kurvendaten.abflusskurve().get().id());
                try (ResultSet rs = select.executeQuery()) {
                    if (rs.next()) {
                        generator.writeStringField("name", rs.getString("kurve"));
                    }
                }
            }

            generator.writeArrayFieldStart("values");
            try (PreparedStatement select = connection.prepareStatement("select * from ak_wert where kurve=?")) {
                select.setLong(1, kurvendaten.abflusskurve().get().id());
                try (ResultSet rs = select.executeQuery()) {
                    while (rs.next()) {
                        generator.writeStartObject();
                        generator.writeNumberField("w", rs.getInt("w"));
                        generator.writeNumberField("q", rs.getDouble("q"));
                        generator.writeEndObject();
                    }
                }
            }
            generator.writeEndArray();

            generator.writeEndObject();
        }

        return writer.toString();
    }

    private void update(Kurvendaten kurvendaten, Connection connection) throws SQLException, IOException {
        printDebug(kurvendaten);

        // Checked first because every later step reads the curve id through abflusskurve().get().
        if (kurvendaten.abflusskurve().isEmpty()) {
            throw new IllegalArgumentException("Curve ID missing for update.");
        }

        // A curve that was ever written as valid may only be changed when the request sets
        // can_edit_valid_curves. Otherwise the exception ends the loop and the whole transaction
        // is rolled back.
        boolean wasValid = curveOnceWasValid(kurvendaten, connection);
        if (wasValid && !kurvendaten.canEditValidCurves()) {
            throw new IllegalArgumentException("Update of curve " + kurvendaten.abflusskurve() +
                    " (station: " + kurvendaten.messstelle() + ", name: " + kurvendaten.name() + ") is not allowed " +
                    "because it once was valid at some point.");
        }

        // The audit row is written before the update so that valuesAsJSON still sees the old name
        // and values. angelegt_am comes from the database's SYSDATE, not from Clock.
        try (PreparedStatement saveEvent = connection.prepareStatement(
                "insert into ak_aktualisierung (messtellen_nr, kurve, autor, typ, angelegt_am, werte_vorher) values " +
                        "(?, ?, ?, ?, SYSDATE, ?)")) {

            saveEvent.setLong(1, kurvendaten.messstelle().nummer());
            saveEvent.setLong(2, kurvendaten.abflusskurve().get().id());
            saveEvent.setLong(3, kurvendaten.ersteller().id());
            saveEvent.setString(4, "curve_edited");
            saveEvent.setString(5, valuesAsJSON(kurvendaten, connection));
            saveEvent.execute();
        }

        try (PreparedStatement updateMetadata = connection.prepareStatement(
                "update ak set messtellen_nr=?, kurve=?, erstellt_am=?, erstellt_von=?, bemerkung=? where id=?");
                PreparedStatement deleteValues = connection.prepareStatement("delete from ak_wert where kurve=?");
                PreparedStatement insertValues = connection.prepareStatement(
                        "insert into ak_wert (kurve, w, q) values (?, ?, ?)");

                PreparedStatement deleteForcedPoints = connection.prepareStatement("delete from ak_zwangspunkt where kurve=?");
                PreparedStatement insertForcedPoints = connection.prepareStatement(
                        "insert into ak_zwangspunkt (kurve, w, q) values (?, ?, ?)")) {

            // Creation date and creator are overwritten with the request's values;
            // erstellungsDatum is the server time taken while parsing.
            updateMetadata.setLong(1, kurvendaten.messstelle().nummer());
            updateMetadata.setString(2, kurvendaten.name());
            SQLHelpers.setDateTime(updateMetadata, 3, kurvendaten.erstellungsDatum());
            updateMetadata.setLong(4, kurvendaten.ersteller().id());
            updateMetadata.setString(5, kurvendaten.bemerkung());
            updateMetadata.setLong(6, kurvendaten.abflusskurve().get().id());
            updateMetadata.execute();

            // Values are replaced wholesale: all old points are deleted and the request's points
            // inserted, so any point left out of the request is removed.
            deleteValues.setLong(1, kurvendaten.abflusskurve().get().id());
            deleteValues.execute();

            // The curve id is bound once, since JDBC keeps parameter values between addBatch
            // calls; only w and q change per point. An empty list adds no batch entries and
            // inserts nothing.
            insertValues.setLong(1, kurvendaten.abflusskurve().get().id());
            for (Datenpunkt point : kurvendaten.punkte()) {
                SQLHelpers.setW(insertValues, 2, point.W());
                insertValues.setDouble(3, point.Q().to(Units.CUBIC_METRE_PER_SECOND).getValue().doubleValue());
                insertValues.addBatch();
            }
            insertValues.executeBatch();

            deleteForcedPoints.setLong(1, kurvendaten.abflusskurve().get().id());
            deleteForcedPoints.execute();

            insertForcedPoints.setLong(1, kurvendaten.abflusskurve().get().id());
            for (Datenpunkt point : kurvendaten.zwangspunkte()) {
                // Forced points store w converted to centimetres; q in both tables is converted to
                // cubic metres per second.
                insertForcedPoints.setDouble(2, point.W().to(MetricPrefix.CENTI(tech.units.indriya.unit.Units.METRE)).getValue().doubleValue());
                insertForcedPoints.setDouble(3, point.Q().to(Units.CUBIC_METRE_PER_SECOND).getValue().doubleValue());
                insertForcedPoints.addBatch();
            }
            insertForcedPoints.executeBatch();
        }
    }

    private static boolean curveOnceWasValid(Kurvendaten kurvendaten, Connection connection) throws SQLException {
        return new SqlKurvengueltigkeitenRepository(connection)
                .warMalGültigGeschrieben(kurvendaten.abflusskurve().get());
    }

    private static void printDebug(Kurvendaten kurvendaten) {
        Logger.log().debug(kurvendaten);
    }

    private static List<Kurvendaten> readCurveData(Reader jsonReader) throws IOException {
        List<Kurvendaten> curves = new ArrayList<>();

        ObjectMapper mapper = new ObjectMapper();
        // The body must be a JSON array of objects. Each element is cast to Map, so any other
        // shape fails before the database is touched.
        List root = mapper.readValue(jsonReader, List.class);

        for (Object curveObject : root) {
            Map data = (Map) curveObject;

            // station, curve_id and created_by must be numbers. If one is missing, the cast yields
            // null and longValue throws a NullPointerException.
            Messstelle messstelle = new Messstelle(((Number) data.get("station")).longValue());

            Abflusskurve abflusskurve = new Abflusskurve(((Number) data.get("curve_id")).longValue());

            String name = JsonHelpers.getTrimmedString(data, "name");
            String bemerkung = (String) data.get("comment");

            Benutzer ersteller = new Benutzer(((Number) data.get("created_by")).longValue());

            List<Datenpunkt> punkte = Utils.extractDataPoints(data.get("points"));
            // Sorting happens in place, so points are inserted in ascending water-level order
            // whatever order the request used.
            sortiereNachWasserstandAufsteigend(punkte);

            List<Datenpunkt> zwangspunkte = Utils.extractDataPoints(data.get("forced_points"));
            sortiereNachWasserstandAufsteigend(zwangspunkte);

            // The creation date is the server time at parsing, not a value taken from the request.
            DateTime erstellungsDatum = Clock.now();

            // Unboxing a missing can_edit_valid_curves throws a NullPointerException.
            boolean canEditValidCurves = (Boolean) data.get("can_edit_valid_curves");

            curves.add(new Kurvendaten(
                    Optional.of(abflusskurve), messstelle, name, bemerkung, ersteller, erstellungsDatum,
                    punkte, zwangspunkte, canEditValidCurves)
            );
        }

        return curves;
    }

    private static void sortiereNachWasserstandAufsteigend(List<Datenpunkt> punkte) {
        punkte.sort(Comparator.comparing(Datenpunkt::W));
    }
}
