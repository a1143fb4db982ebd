/*
 * Deletes one or more Abflusskurven named in a JSON array. The whole body is first parsed into
 * commands, and then each command is checked and run on repositories from one shared connection. A
 * curve is deleted only if the validity repository reports that it was never made valid. Otherwise
 * an IllegalArgumentException ends the loop, and commands before the failing one have already been
 * passed to the repository.
 */
package luwa.marlin.captain.http.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import luwa.marlin.captain.bearbeitung.abflusskurven.AbflusskurvenCommand;
import luwa.marlin.captain.http.ExchangeReader;
import luwa.marlin.captain.model.abflusskurve.Abflusskurve;
import luwa.marlin.captain.model.benutzer.Benutzer;
import luwa.marlin.captain.model.messtelle.Messstelle;
import luwa.marlin.captain.repository.AbflusskurvenRepository;
import luwa.marlin.captain.repository.KurvengueltigkeitenRepository;
import luwa.marlin.captain.repository.Repositories;
import luwa.marlin.captain.repository.RepositoryProvider;
import luwa.marlin.captain.technical.time.Clock;
import luwa.marlin.logging.Logger;

import org.joda.time.DateTime;

public class AbflusskurveLoeschenHandler implements HttpHandler {

    private final RepositoryProvider repositoryProvider;

    public AbflusskurveLoeschenHandler(RepositoryProvider repositoryProvider) {
        this.repositoryProvider = repositoryProvider;
    }

    @Override
    public void handleRequest(HttpServerExchange exchange) throws Exception {
        // Undertow calls handlers on an IO thread, where blocking is not allowed. dispatch runs
        // this handler again on a worker thread, so everything below runs only there.
        if (exchange.isInIoThread()) {
            exchange.dispatch(this);
            return;
        }
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");

        // Blocking mode is needed before the body is read through a blocking Reader, and it is
        // only reached on the worker thread.
        exchange.startBlocking();

        Logger.log().info("Request: Abflusskurve löschen");

        // The body is parsed before any connection is opened, so bad JSON fails without touching
        // the database.
        var commands = readRequestData(ExchangeReader.from(exchange));

        // All commands share one connection, which try-with-resources closes even when a command
        // throws.
        try (var repositories = repositoryProvider.connect()) {
            for (AbflusskurvenCommand command : commands) {
                löscheAbflusskurve(command, repositories);
            }
        }
    }

    private void löscheAbflusskurve(AbflusskurvenCommand command, Repositories repositories) throws Exception {
        KurvengueltigkeitenRepository kurvengültigkeitenRepository = repositories.kurvengültigkeitenRepository();
        AbflusskurvenRepository abflusskurvenRepository = repositories.abflusskurvenRepository();

        // The check must come before the delete, or a curve that was once valid would already be
        // gone when the rule is tested.
        kurveDarfNochNieGültigGeschriebenGewesenSein(command, kurvengültigkeitenRepository);

        abflusskurvenRepository.löscheAbflusskurve(command);
    }

    private void kurveDarfNochNieGültigGeschriebenGewesenSein(
            AbflusskurvenCommand command,
            KurvengueltigkeitenRepository kurvengültigkeitenRepository) throws Exception {
        boolean warMalGültigGeschrieben = kurvengültigkeitenRepository.warMalGültigGeschrieben(
                command.abflusskurve());

        if (warMalGültigGeschrieben) {
            throw new IllegalArgumentException("Löschen von Abflusskurve "
                + "mit Datenbank-ID " + command.abflusskurve()
                + " (Messstelle " + command.messstelle() + ") ist nicht erlaubt, weil sie einmal gültig geschaltet war.");
        }
    }

    /**
     * Each element must be an object with numeric station, curve_id and user. A missing key throws
     * NullPointerException at intValue, and a non-number throws ClassCastException. Example:
     * [{"station":12,"curve_id":7,"user":3}] yields one command for curve 7 at station 12.
     */
    private static List<AbflusskurvenCommand> readRequestData(Reader jsonReader) throws IOException {
        List<AbflusskurvenCommand> requests = new ArrayList<>();
        var mapper = new ObjectMapper();
        List<Map<String, Object>> root = mapper.readValue(jsonReader, List.class);

        for (Object curveObject : root) {
            var data = (Map<String, Object>) curveObject;

            Messstelle messstelle = new Messstelle(((Number) data.get("station")).intValue());

            Abflusskurve abflusskurve = new Abflusskurve(((Number) data.get("curve_id")).intValue());
            Benutzer benutzer = new Benutzer(((Number) data.get("user")).intValue());
            // Every command gets the server time at parsing as its event time, plus an empty
            // string as the last constructor argument.
            DateTime eventZeitpunkt = Clock.now();

            requests.add(new AbflusskurvenCommand(abflusskurve, messstelle, benutzer, eventZeitpunkt, ""));
        }

        return requests;
    }
}
