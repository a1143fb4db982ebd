/*
 * Turns a decoded JSON message into a BearbeitungsPaket. The top-level fields become package
 * metadata, and each entry of the events list becomes zero or more ZeitreihenBearbeitung objects.
 * For delete and insert events, the station's resolutions are loaded from the
 * AufloesungsRepository and wrapped in a Timeline. All timestamps are parsed as ISO date-times in
 * UTC.
 */
package luwa.marlin.captain.bearbeitung.zeitreihen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import luwa.marlin.captain.model.aufloesung.Resolutions;
import luwa.marlin.captain.model.aufloesung.Timeline;
import luwa.marlin.captain.model.benutzer.Benutzer;
import luwa.marlin.captain.model.messtelle.Messstelle;
import luwa.marlin.captain.repository.AufloesungsRepository;
import luwa.marlin.logging.Logger;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;
import org.joda.time.format.ISODateTimeFormat;

public class BearbeitungenParser {
    private final AufloesungsRepository auflösungsRepository;

    public BearbeitungenParser(AufloesungsRepository auflösungsRepository) {
        this.auflösungsRepository = auflösungsRepository;
    }

    /**
     * The station and author values are unboxed from Integer, so a missing key fails with a
     * NullPointerException. A missing change_validities counts as false, while comment may stay
     * null. Events are parsed last, so one bad event aborts the whole package.
     */
    public BearbeitungsPaket bearbeitungsPaketAus(Map message) throws Exception {
        Messstelle messstelle = new Messstelle((int) message.get("station"));
        Benutzer bearbeiter = new Benutzer((int) message.get("author"));
        DateTime speicherungsZeitpunkt = parseISODateTimeUTC((String) message.get("date_created"));
        String bemerkung = (String) message.get("comment");
        boolean anpassungKurvengültigkeiten = Optional.ofNullable((Boolean) message.get("change_validities")).orElse(false);

        List<ZeitreihenBearbeitung> bearbeitungen = bearbeitungenFür(message);

        return new BearbeitungsPaket(messstelle, bearbeiter, speicherungsZeitpunkt, bemerkung, anpassungKurvengültigkeiten, bearbeitungen);
    }

    @SuppressWarnings("unchecked")
    private List<ZeitreihenBearbeitung> bearbeitungenFür(Map eventsMessage) throws Exception {
        List<ZeitreihenBearbeitung> bearbeitungen = new ArrayList<>();

        for(Object o : (List) eventsMessage.get("events")) {
            Map event = (Map) o;

            BearbeitungsTyp typ = BearbeitungsTyp.forKey((String) event.get("event"));

            // Each delete event yields exactly one WerteLoeschen, and the result list keeps the
            // event order. Here station and author are cast to Integer before widening, so a Long
            // value would throw ClassCastException.
            if(typ == BearbeitungsTyp.werteLöschen) {
                long messstellenNummer = ((Integer) event.get("station")).longValue();
                Messstelle messstelle = new Messstelle(messstellenNummer);
                Resolutions resolutions = ladeAuflösungenFür(messstelle);
                String zeitreihe = (String) event.get("series");
                Interval zeitbereich = getAffectedRange(event);
                WerteLoeschen werteLöschen = new WerteLoeschen(
                        messstelle,
                        new Benutzer(((Integer) event.get("author")).longValue()),
                        (String) event.get("user_action"),
                        parseISODateTimeUTC((String) event.get("date_created")),
                        zeitreihe,
                        zeitbereich,
                        (List) ((Map) event.get("affected_range")).get("values"),
                        new Timeline(resolutions)
                );
                bearbeitungen.add(werteLöschen);
            }

            if(typ == BearbeitungsTyp.werteSetzen) {
                long messstellenNummer = (int) event.get("station");
                Messstelle messstelle = new Messstelle(messstellenNummer);
                Resolutions resolutions = ladeAuflösungenFür(messstelle);
                Timeline timeline = new Timeline(resolutions);
                String zeitreihe = (String) event.get("series");
                List<List> neueWerte = (List<List>) event.get("values");
                // The affected range is parsed even when the loop below does not use it, so insert
                // events still need a valid affected_range.
                Interval zeitbereich = getAffectedRange(event);
                // One WerteSetzen is added per interval the Timeline derives from the new values,
                // and each one carries the full values list. With exactly one value, the event's
                // affected range replaces the derived interval. With three values and two derived
                // intervals, two entries are added, each with its own interval and all three
                // values. If no interval is derived, nothing is added.
                for(Interval range : timeline.zeitbereiche(neueWerte)) {
                    WerteSetzen werteSetzen = new WerteSetzen(messstelle, new Benutzer(((Integer) event.get("author")).longValue()), (String) event.get("user_action"),
                        parseISODateTimeUTC((String) event.get("date_created")),
                        zeitreihe,
                        (neueWerte.size() == 1) ? zeitbereich : range,
                        (String) event.get("origin_series"),
                        (List) event.get("values")
                    );
                    bearbeitungen.add(werteSetzen);
                }
            }

            // Every event is logged, including move_scan events, which add no entry here.
            Logger.log().info("Event: " + event);
        }

        return bearbeitungen;
    }

    /**
     * Joda's Interval rejects an end before the start with IllegalArgumentException.
     */
    private static Interval getAffectedRange(Map event) {
        return new Interval(
                parseISODateTimeUTC((String) ((Map) event.get("affected_range")).get("start")),
                parseISODateTimeUTC((String) ((Map) event.get("affected_range")).get("end"))
        );
    }

    private Resolutions ladeAuflösungenFür(Messstelle messstelle) {
        return auflösungsRepository.auflösungen(messstelle);
    }

    /**
     * ISODateTimeFormat.dateTime() needs a full date-time with milliseconds and an offset, or
     * parsing throws. withZone(UTC) keeps the instant, so an input at offset +01:00 reads one hour
     * earlier.
     */
    private static DateTime parseISODateTimeUTC(String isoDateTime) {
        return ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC).parseDateTime(isoDateTime);
    }
}
