/*
 * Starts the HTTP service. It opens the Pegeldaten DataSource from the environment and builds one
 * SQL-backed RepositoryProvider on it. It then registers handlers for twelve POST paths and one
 * GET health check on a single Undertow listener. Some handlers receive the RepositoryProvider and
 * others the DataSource itself, so every handler works against the same DataSource. Each POST
 * handler is wrapped in its own gzip EncodingHandler; the health handler is not. A SQLException
 * while opening the DataSource aborts startFor before any route or listener exists.
 */
package luwa.marlin.captain.http;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.predicate.Predicates;
import io.undertow.server.HttpHandler;
import io.undertow.server.RoutingHandler;
import io.undertow.server.handlers.encoding.ContentEncodingRepository;
import io.undertow.server.handlers.encoding.EncodingHandler;
import io.undertow.server.handlers.encoding.GzipEncodingProvider;
import io.undertow.util.Methods;

import java.sql.SQLException;

import javax.sql.DataSource;

import luwa.marlin.captain.http.handler.AbflusskurveAendernHandler;
import luwa.marlin.captain.http.handler.AbflusskurveEntsperrenHandler;
import luwa.marlin.captain.http.handler.AbflusskurveErstellenHandler;
import luwa.marlin.captain.http.handler.AbflusskurveLoeschenHandler;
import luwa.marlin.captain.http.handler.AbflusskurvePruefenHandler;
import luwa.marlin.captain.http.handler.AbflusskurvePruefungAendernHandler;
import luwa.marlin.captain.http.handler.AbflusskurveSperrenHandler;
import luwa.marlin.captain.http.handler.HealthHandler;
import luwa.marlin.captain.http.handler.KorrekturwertBearbeitungsEventsHandler;
import luwa.marlin.captain.http.handler.KurvengueltigkeitBearbeitungsEventsHandler;
import luwa.marlin.captain.http.handler.RegressionErstellenHandler;
import luwa.marlin.captain.http.handler.WQPunkteHandler;
import luwa.marlin.captain.http.handler.ZeitreihenBearbeitungsEventsHandler;
import luwa.marlin.captain.repository.RepositoryProvider;
import luwa.marlin.captain.repository.sql.SqlRepositoryProvider;
import luwa.marlin.configuration.ConfiguredNetwork;
import luwa.marlin.database.PegeldatenDatenbank;

public class WebServer {

    public void startFor(ConfiguredNetwork network) throws SQLException {
        // The DataSource is created once per startFor call. It is shared by the repository
        // provider and by the handlers that take it directly.
        DataSource pegeldaten = pegeldatenDataSource();

        RepositoryProvider repositoryProvider = new SqlRepositoryProvider(pegeldaten);

        // Each zippingHandler call builds a separate EncodingHandler and
        // ContentEncodingRepository, so the routes share no encoding state. The wrapped handler
        // runs after encoding negotiation has been set up for its response.
        HttpHandler zeitreihenBearbeitungsEvents = zippingHandler(
                new ZeitreihenBearbeitungsEventsHandler(repositoryProvider));
        HttpHandler kurvengültigkeitBearbeitungsEvents = zippingHandler(
                new KurvengueltigkeitBearbeitungsEventsHandler(pegeldaten));
        HttpHandler korrekturwertBearbeitungsEvents = zippingHandler(
                new KorrekturwertBearbeitungsEventsHandler(pegeldaten));
        HttpHandler abflusskurvePrüfen = zippingHandler(
                new AbflusskurvePruefenHandler(repositoryProvider));
        HttpHandler abflusskurvePrüfungÄndern = zippingHandler(
                new AbflusskurvePruefungAendernHandler(pegeldaten));
        HttpHandler abflusskurveErstellen = zippingHandler(
                new AbflusskurveErstellenHandler(repositoryProvider));
        HttpHandler abflusskurveÄndern = zippingHandler(
                new AbflusskurveAendernHandler(pegeldaten));
        HttpHandler abflusskurveLöschen = zippingHandler(
                new AbflusskurveLoeschenHandler(repositoryProvider));
        HttpHandler abflusskurveSperren = zippingHandler(
                new AbflusskurveSperrenHandler(repositoryProvider));
        HttpHandler abflusskurveEntsperren = zippingHandler(
                new AbflusskurveEntsperrenHandler(repositoryProvider));
        HttpHandler regressionErstellen = zippingHandler(
                new RegressionErstellenHandler(pegeldaten));
        HttpHandler WQPunkte = zippingHandler(
                new WQPunkteHandler(repositoryProvider));

        // Routes match on both method and exact path. A GET to /events or a POST to /health
        // therefore reaches none of these handlers and falls to the RoutingHandler's fallback.
        RoutingHandler routes = Handlers.routing()
                .add(Methods.POST, "/events", zeitreihenBearbeitungsEvents)
                .add(Methods.POST, "/curve_validity_events", kurvengültigkeitBearbeitungsEvents)
                .add(Methods.POST, "/korrekturwerte_events", korrekturwertBearbeitungsEvents)
                .add(Methods.POST, "/check_curve", abflusskurvePrüfen)
                .add(Methods.POST, "/update_check", abflusskurvePrüfungÄndern)
                .add(Methods.POST, "/create_curve", abflusskurveErstellen)
                .add(Methods.POST, "/update_curve", abflusskurveÄndern)
                .add(Methods.POST, "/delete_curve", abflusskurveLöschen)
                .add(Methods.POST, "/lock_curve", abflusskurveSperren)
                .add(Methods.POST, "/unlock_curve", abflusskurveEntsperren)
                .add(Methods.POST, "/create_regression", regressionErstellen)
                .add(Methods.POST, "/supporting_points", WQPunkte)
                .add(Methods.GET, "/health", new HealthHandler());

        // The listener binds to the configured host and port, and start() returns once it is up.
        // Requests are then served on Undertow's own I/O and worker threads, which is why the
        // handlers dispatch off the I/O thread before blocking.
        Undertow.builder()
                .addHttpListener(network.port(), network.host())
                .setHandler(routes)
                .build()
                .start();
        // The message is printed only after start() returned without throwing, so it appears only
        // when the listener is running.
        System.out.printf("Server started and listening on http://%s:%d.\n", network.host(), network.port());
    }

    /**
     * PegeldatenDatenbank.fromSystemEnvironment supplies the settings. A failure surfaces as
     * SQLException and stops startFor before any handler is built.
     */
    private DataSource pegeldatenDataSource() throws SQLException {
        return PegeldatenDatenbank.fromSystemEnvironment().createAsDataSource();
    }

    private HttpHandler zippingHandler(HttpHandler wrapped) {
        // Gzip is registered with priority 50. It is applied only when the client's
        // Accept-Encoding allows it and the max-content-size(5) predicate matches the exchange;
        // otherwise the response passes through unencoded.
        return new EncodingHandler(
                new ContentEncodingRepository().addEncodingHandler("gzip",
                        new GzipEncodingProvider(), 50,
                        Predicates.parse("max-content-size(5)")))
                .setNext(wrapped);
    }
}
