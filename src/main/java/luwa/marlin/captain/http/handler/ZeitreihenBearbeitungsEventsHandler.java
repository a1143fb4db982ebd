/*
 * Takes a JSON message of time-series edit events from the request body and applies it against
 * several repositories of one connection. handleRequest moves to a worker thread, reads the body
 * into a string and deserializes it into a map. Inside a single withTransaction callback, the map
 * is parsed into a BearbeitungsPaket, EventApplier applies the raw events to the time-series
 * records, curve validities are adjusted for the package, and the package is written to the edit
 * log. No response body is written.
 */
package luwa.marlin.captain.http.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;

import luwa.marlin.captain.bearbeitung.kurvengueltigkeiten.KurvengueltigkeitenAnpasser;
import luwa.marlin.captain.bearbeitung.zeitreihen.BearbeitungenParser;
import luwa.marlin.captain.bearbeitung.zeitreihen.BearbeitungsPaket;
import luwa.marlin.captain.bearbeitung.zeitreihen.EventApplier;
import luwa.marlin.captain.http.ExchangeReader;
import luwa.marlin.captain.repository.AbflussBerechnungsRepository;
import luwa.marlin.captain.repository.AufloesungsRepository;
import luwa.marlin.captain.repository.BearbeitungenLogger;
import luwa.marlin.captain.repository.KurvengueltigkeitenRepository;
import luwa.marlin.captain.repository.Repositories;
import luwa.marlin.captain.repository.RepositoryProvider;
import luwa.marlin.captain.repository.ScanOffsetsRepository;
import luwa.marlin.captain.repository.ZeitreihenRepository;
import luwa.marlin.logging.Logger;

public class ZeitreihenBearbeitungsEventsHandler implements HttpHandler {
    private final RepositoryProvider repositoryProvider;

    public ZeitreihenBearbeitungsEventsHandler(RepositoryProvider repositoryProvider) {
        this.repositoryProvider = repositoryProvider;
    }

    @Override
    public void handleRequest(HttpServerExchange exchange) throws Exception {
        // Blocking reads of the body are not allowed on the I/O thread, so the exchange is handed
        // to a worker thread that re-enters this method.
        if (exchange.isInIoThread()) {
            exchange.dispatch(this);
            return;
        }

        // Die Bearbeitungs-Nachricht aus dem Body lesen:

        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            exchange.startBlocking();
            br = ExchangeReader.from(exchange);

            // Lines are concatenated without their line breaks; in well-formed JSON those can only
            // be whitespace between tokens, so the parsed result is unchanged.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

        } catch (IOException e) {
            Logger.log().stackTrace(e);
            // A read failure is logged and rethrown, so the request fails before any repository is
            // touched.
            throw e;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    // A failure while closing is only logged, so it cannot replace an exception
                    // from the read or discard a body that was read completely.
                    Logger.log().stackTrace(e);
                }
            }
        }

        String body = sb.toString();
        Logger.log().info(body);

        // De-serialisieren:
        ObjectMapper mapper = new ObjectMapper();
        // The raw Map.class target yields String keys with nested maps, lists, strings, numbers
        // and booleans as values; this map is what both the parser and EventApplier receive.
        Map<String, Object> eventsMessage = mapper.readValue(body, Map.class);

        Logger.log().info("Event-Message: " + body);

        // Prüfen, ob das Paket für Kurvengültigkeiten-Daten eine Änderung auslöst, die Bearbeitungen ins Logbuch
        // schreiben und die Events auflösen:

        try (Repositories repositories = repositoryProvider.connect()) {
            ZeitreihenRepository zeitreihenRepository = repositories.zeitreihenRepository();
            AufloesungsRepository auflösungsRepository = repositories.auflösungsRepository();
            ScanOffsetsRepository scanOffsetsRepository = repositories.scanOffsetsRepository();
            AbflussBerechnungsRepository abflussBerechnungsRepository = repositories.abflussBerechnungsRepository();

            // Built outside the transaction callback, but from the repositories of the same
            // Repositories instance that the callback uses.
            EventApplier eventApplier = new EventApplier(
                zeitreihenRepository,
                auflösungsRepository,
                scanOffsetsRepository,
                abflussBerechnungsRepository
            );

            // Bearbeitungen-Paket parsen:
            repositories.withTransaction(() -> {
                BearbeitungenParser bearbeitungenParser = new BearbeitungenParser(auflösungsRepository);
                // The package is parsed from the message before the events are applied. Validity
                // adjustment and logging work from this parsed package, while EventApplier
                // receives the raw map.
                BearbeitungsPaket bearbeitungsPaket = bearbeitungenParser.bearbeitungsPaketAus(eventsMessage);

                // Jetzt die Bearbeitungen auf die Zeitreihen-Records anwenden:
                eventApplier.apply(eventsMessage);

                // Jetzt können Änderungen bei Kurvengültigkeiten passieren,
                // daher passen wir diese an:
                KurvengueltigkeitenRepository kurvengültigkeitenRepository = repositories.kurvengültigkeitenRepository();

                KurvengueltigkeitenAnpasser kurvengültigkeitenAnpasser = new KurvengueltigkeitenAnpasser(
                    kurvengültigkeitenRepository
                );
                // Runs after apply, once the time-series records carry the edits.
                kurvengültigkeitenAnpasser.passeKurvengültigkeitenAnFür(bearbeitungsPaket);

                // Die Bearbeitungen ins Logbuch schreiben:
                BearbeitungenLogger bearbeitungenLogger = repositories.bearbeitungenLogger();
                bearbeitungenLogger.loggeBearbeitungenFür(bearbeitungsPaket);
            });
        }
    }
}
