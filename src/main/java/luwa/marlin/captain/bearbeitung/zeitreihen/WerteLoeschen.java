/*
 * Describes a deletion of values from one time series of a station as a ZeitreihenBearbeitung. It
 * holds the station, editor, action, time of change, series name, deleted interval, the values
 * before deletion and a timeline. zeitbereich derives the reported range from the stored interval,
 * and betroffeneWerteAlsJSONArray turns the earlier values into JSON.
 */
package luwa.marlin.captain.bearbeitung.zeitreihen;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import luwa.marlin.captain.model.aufloesung.Timeline;
import luwa.marlin.captain.model.benutzer.Benutzer;
import luwa.marlin.captain.model.messtelle.Messstelle;

import org.joda.time.DateTime;
import org.joda.time.Interval;

public class WerteLoeschen implements ZeitreihenBearbeitung {
    private final Messstelle messstelle;
    private final Benutzer bearbeiter;
    private final String aktion;
    private final DateTime änderungsZeitpunkt;
    private final String zeitreihe;
    private final Interval interval;
    /**
     * The values as they were before the deletion; they are serialized as-is by a default Jackson
     * ObjectMapper.
     */
    private final List werteVorher;
    private final Timeline timeline;


    public WerteLoeschen(Messstelle messstelle, Benutzer bearbeiter, String aktion, DateTime änderungsZeitpunkt, String zeitreihe, Interval interval, List werteVorher, Timeline timeline) {
        this.messstelle = messstelle;
        this.bearbeiter = bearbeiter;
        this.aktion = aktion;
        this.änderungsZeitpunkt = änderungsZeitpunkt;
        this.zeitreihe = zeitreihe;
        this.interval = interval;
        this.werteVorher = werteVorher;
        this.timeline = timeline;
    }

    @Override
    public Messstelle messstelle() {
        return messstelle;
    }

    @Override
    public Benutzer bearbeiter() {
        return bearbeiter;
    }

    @Override
    public DateTime änderungsZeitpunkt() {
        return änderungsZeitpunkt;
    }

    @Override
    public String zeitreihe() {
        return zeitreihe;
    }

    @Override
    public Interval zeitbereich() {
        // The start of the interval is kept unchanged; only the end depends on the kind of series.
        return new Interval(interval.getStart(), zeitbereichEnde());
    }

    private DateTime zeitbereichEnde() {
        if(istScheitelwertZeitreihe()) {
            return interval.getEnd();
        } else {
            // For any series other than the two peak-value names, the end is replaced by what
            // timeline.timestampBefore returns for the interval end. For the peak series, the
            // interval end is used unchanged.
            return timeline.timestampBefore(interval.getEnd());
        }
    }

    private boolean istScheitelwertZeitreihe() {
        // Exact, case-sensitive comparison with the constants first, so a null series name yields
        // false instead of throwing.
        return "w_scheitel".equals(zeitreihe) || "q_scheitel".equals(zeitreihe);
    }

    @Override
    public BearbeitungsTyp typ() {
        return BearbeitungsTyp.werteLöschen;
    }

    @Override
    public String aktion() {
        return aktion;
    }

    @Override
    public String zusatzparameterAlsJSONObjekt() {
        return "";
    }

    @Override
    public String betroffeneWerteAlsJSONArray() throws JsonProcessingException {
        // A fresh ObjectMapper is created on each call; a JsonProcessingException propagates to
        // the caller.
        return new ObjectMapper().writeValueAsString(werteVorher);
    }
}
