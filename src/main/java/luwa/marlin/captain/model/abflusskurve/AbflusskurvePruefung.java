/*
 * Holds the data of one check of an Abflusskurve as values fixed in the constructor and read back
 * through accessors of the same names. SqlAbflusskurvenPruefungRepository.erstellePrüfung reads
 * each accessor to fill one ak_pruefung row.
 */
package luwa.marlin.captain.model.abflusskurve;

import java.time.ZonedDateTime;

import luwa.marlin.captain.model.benutzer.Benutzer;
import luwa.marlin.captain.model.messtelle.Messstelle;

public class AbflusskurvePruefung {

    private final Messstelle messstelle;
    private final Abflusskurve abflusskurve;

    /**
     * Neither time may be null when the check is stored, since the SQL repository calls
     * toInstant() on both and keeps only millisecond precision.
     */
    private final ZonedDateTime geprüftAm;
    private final ZonedDateTime geprüftBis;
    /**
     * Only this user's id is stored, in the geprueft_von column.
     */
    private final Benutzer geprüftVon;

    private final boolean bestehenLassen;
    private final String bemerkung;

    public AbflusskurvePruefung(
        Messstelle messstelle,
        Abflusskurve abflusskurve,
        ZonedDateTime geprüftAm,
        ZonedDateTime geprüftBis,
        Benutzer geprüftVon,
        boolean bestehenLassen,
        String bemerkung
    ) {
        this.messstelle = messstelle;
        this.abflusskurve = abflusskurve;
        this.geprüftAm = geprüftAm;
        this.geprüftBis = geprüftBis;
        this.geprüftVon = geprüftVon;
        this.bestehenLassen = bestehenLassen;
        this.bemerkung = bemerkung;
    }

    public Messstelle messstelle() {
        return messstelle;
    }

    public Abflusskurve abflusskurve() {
        return abflusskurve;
    }

    public ZonedDateTime geprüftAm() {
        return geprüftAm;
    }

    public ZonedDateTime geprüftBis() {
        return geprüftBis;
    }

    public Benutzer geprüftVon() {
        return geprüftVon;
    }

    public boolean bestehenLassen() {
        return bestehenLassen;
    }

    public String bemerkung() {
        return bemerkung;
    }
}
