/*
 * Applies the events of a message directly to stored data, one at a time in list order. A
 * move_scan event only stores new scan offsets. Delete and insert events parse their affected
 * range in UTC, load the station's resolutions and change the series through the
 * ZeitreihenRepository. The discharge for that range is then recomputed. An exception from any
 * step stops processing of the remaining events.
 */
package luwa.marlin.captain.bearbeitung.zeitreihen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import luwa.marlin.captain.model.aufloesung.Resolutions;
import luwa.marlin.captain.model.messtelle.Messstelle;
import luwa.marlin.captain.model.zeitreihe.ScanOffsets;
import luwa.marlin.captain.repository.AbflussBerechnungsRepository;
import luwa.marlin.captain.repository.AufloesungsRepository;
import luwa.marlin.captain.repository.ScanOffsetsRepository;
import luwa.marlin.captain.repository.ZeitreihenRepository;
import luwa.marlin.captain.technical.time.Clock;
import luwa.marlin.captain.utils.Benchmark;
import luwa.marlin.logging.Logger;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Die EventApplier-Klasse erhält Bearbeitungsanweisungen als Event und verarbeitet diese.
 */
public class EventApplier {

    private final ZeitreihenRepository zeitreihenRepository;
    private final AufloesungsRepository auflösungsRepository;
    private final ScanOffsetsRepository scanOffsetsRepository;
    private final AbflussBerechnungsRepository abflussBerechnungsRepository;

    public EventApplier(ZeitreihenRepository zeitreihenRepository,
                        AufloesungsRepository auflösungsRepository,
                        ScanOffsetsRepository scanOffsetsRepository,
                        AbflussBerechnungsRepository abflussBerechnungsRepository) {
        this.zeitreihenRepository = zeitreihenRepository;
        this.auflösungsRepository = auflösungsRepository;
        this.scanOffsetsRepository = scanOffsetsRepository;
        this.abflussBerechnungsRepository = abflussBerechnungsRepository;
    }

    /**
     * Wendet ein Event mit einem Bearbeitungpaket an.
     *
     * @param message Das Event und die darin enthaltenen Bearbeitungen
     */
    public void apply(Map message) {
        List<Interval> anzupassendeKurvengültigkeitsZeitbereiche = new ArrayList<>();

        for(Object event : (List) message.get("events")) {
            Logger.log().info("Event-JSON: " + event);
            Map eventMap = (Map) event;
            // The station is read before the type check, so every event, move_scan included, needs
            // an Integer station entry.
            long messstellenNummer = ((Integer) eventMap.get("station")).longValue();
            Messstelle messstelle = new Messstelle(messstellenNummer);

            BearbeitungsTyp typ = BearbeitungsTyp.forKey((String) eventMap.get("event"));
            Logger.log().info("Verarbeite Event vom Typ '" + typ + "'");

            // continue skips range parsing, resolution loading and discharge recomputation, so
            // move_scan events need no series or affected_range.
            if(typ == BearbeitungsTyp.hintergrundScanVerschieben) {
                verschiebeHintergrundScan(eventMap);
                continue;
            }

            String zeitreihe = (String) eventMap.get("series");
            DateTime start = ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC).parseDateTime((String) ((Map) eventMap.get("affected_range")).get("start"));
            DateTime ende = ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC).parseDateTime((String) ((Map) eventMap.get("affected_range")).get("end"));
            Interval zeitbereich = new Interval(start, ende);

            // Resolutions are loaded once per event, for both deletes and inserts.
            Resolutions auflösungen = auflösungsRepository.auflösungen(messstelle);

            if(typ == BearbeitungsTyp.werteLöschen) {
                // For a delete, the grid for the range is ensured before gap values are created in
                // it. Both steps run in one benchmarked block.
                Benchmark.benchmark("Event vom Typ '" + typ.key() + "'", () -> {
                    zeitreihenRepository.stelleRasterSicher(messstelle, zeitreihe, zeitbereich, auflösungen);
                    zeitreihenRepository.erzeugeLückenWerteInZeitbereich(messstelle, zeitreihe, zeitbereich);
                });
            }

            if(typ == BearbeitungsTyp.werteSetzen) {
                // The values list goes to the repository unchanged, together with the resolutions.
                // Unlike in the parser, nothing is split into intervals here.
                Benchmark.benchmark("Event vom Typ '" + typ.key() + "'", () -> {
                    List<List> werte = (List<List>) eventMap.get("values");
                    zeitreihenRepository.fügeWerteInZeitbereichEin(messstelle, zeitreihe, zeitbereich, werte, auflösungen);
                });
            }

            // Abflussneuberechnung
            Benchmark.benchmark("Q-Neuberechnung", () -> {
                abflussBerechnungsRepository.berechneAbflussNeuFürZeitraum(messstelle, zeitreihe, zeitbereich, typ);
            });

            if("q".equals(zeitreihe)) {
                anzupassendeKurvengültigkeitsZeitbereiche.add(zeitbereich);
            }

            Logger.log().info("Event verarbeitet: " + eventMap);
            // Clock.now is printed in UTC with the same ISO format that is used for parsing.
            Logger.log().info("Verarbeitungszeitpunkt: " + ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC).print(Clock.now()));
        }
    }

    private void verschiebeHintergrundScan(Map event) {
        String sheetId = (String) event.get("sheetId");
        // Offsets are read as Number, so integer and floating JSON values both work. The timestamp
        // offsets are truncated to long by longValue.
        long lowerLeftTimestampOffset = ((Number) event.get("lowerLeftTimestampOffset")).longValue();
        double lowerLeftValueOffset = ((Number) event.get("lowerLeftValueOffset")).doubleValue();
        long upperRightTimestampOffset = ((Number) event.get("upperRightTimestampOffset")).longValue();
        double upperRightValueOffset = ((Number) event.get("upperRightValueOffset")).doubleValue();
        ScanOffsets scanOffsets = new ScanOffsets(sheetId, lowerLeftTimestampOffset, lowerLeftValueOffset, upperRightTimestampOffset, upperRightValueOffset);
        scanOffsetsRepository.speichereOffsets(scanOffsets);
    }
}
