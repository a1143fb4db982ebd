/*
 * Represents one insert edit as a ZeitreihenBearbeitung that always reports the type werteSetzen.
 * Besides the common fields, it keeps the series the values were taken from and the inserted
 * values. It renders both as JSON strings through Jackson on demand.
 */
package luwa.marlin.captain.bearbeitung.zeitreihen;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import luwa.marlin.captain.model.benutzer.Benutzer;
import luwa.marlin.captain.model.messtelle.Messstelle;

import org.joda.time.DateTime;
import org.joda.time.Interval;

public class WerteSetzen implements ZeitreihenBearbeitung {
    private final Messstelle messstelle;
    private final Benutzer bearbeiter;
    private final String aktion;
    private final DateTime änderungsZeitpunkt;
    private final String zeitreihe;
    /**
     * Either the event's affected range or one interval derived by the parser, depending on how
     * many values the event had.
     */
    private final Interval interval;
    private final String übernommenAusZeitreihe;
    private final List insertValues;

    public WerteSetzen(Messstelle messstelle, Benutzer bearbeiter, String aktion, DateTime änderungsZeitpunkt, String zeitreihe, Interval interval, String übernommenAusZeitreihe, List insertValues) {
        this.messstelle = messstelle;
        this.bearbeiter = bearbeiter;
        this.aktion = aktion;
        this.änderungsZeitpunkt = änderungsZeitpunkt;
        this.zeitreihe = zeitreihe;
        this.interval = interval;
        this.übernommenAusZeitreihe = übernommenAusZeitreihe;
        this.insertValues = insertValues;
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
        return interval;
    }

    @Override
    public BearbeitungsTyp typ() {
        return BearbeitungsTyp.werteSetzen;
    }

    @Override
    public String aktion() {
        return aktion;
    }

    @Override
    public String zusatzparameterAlsJSONObjekt() throws JsonProcessingException {
        Map<String, Object> zusatzparameter = new HashMap<>();
        zusatzparameter.put("origin_series", übernommenAusZeitreihe);
        return new ObjectMapper().writeValueAsString(zusatzparameter);
    }

    @Override
    public String betroffeneWerteAlsJSONArray() throws JsonProcessingException {
        return new ObjectMapper().writeValueAsString(insertValues);
    }
}
