/*
 * Holds one parsed edit package: where and by whom it was saved, the remark, the curve-validity
 * flag and the individual edits. Everything is set once in the constructor and returned unchanged
 * by the accessors. The edit list is stored as given, so a caller's later changes to it are
 * visible here.
 */
package luwa.marlin.captain.bearbeitung.zeitreihen;

import java.util.List;

import luwa.marlin.captain.model.benutzer.Benutzer;
import luwa.marlin.captain.model.messtelle.Messstelle;

import org.joda.time.DateTime;

/**
 * Ein Bearbeitungspaket besteht aus Metadaten (Datum der Verarbeitung, Eingebende/r, Bemerkung) sowie mehreren Bearbeitungseinträgen
 * (z. B. mehrere Werte-Löschvorgänge).
 *
 */
public class BearbeitungsPaket {
    private final Messstelle messstelle;
    private final Benutzer bearbeiter;
    private final DateTime speicherungsZeitpunkt;
    private final String bemerkung;
    /**
     * False when the message had no change_validities entry, because the parser defaults it that
     * way.
     */
    private final boolean anpassungKurvengültigkeiten;
    private final List<ZeitreihenBearbeitung> bearbeitungen;

    public BearbeitungsPaket(Messstelle messstelle, Benutzer bearbeiter, DateTime speicherungsZeitpunkt, String bemerkung, boolean anpassungKurvengültigkeiten, List<ZeitreihenBearbeitung> bearbeitungen) {
        this.messstelle = messstelle;
        this.bearbeiter = bearbeiter;
        this.speicherungsZeitpunkt = speicherungsZeitpunkt;
        this.bemerkung = bemerkung;
        this.anpassungKurvengültigkeiten = anpassungKurvengültigkeiten;
        this.bearbeitungen = bearbeitungen;
    }

    public Messstelle messstelle() {
        return messstelle;
    }

    public Benutzer bearbeiter() {
        return bearbeiter;
    }

    public DateTime speicherungsZeitpunkt() {
        return speicherungsZeitpunkt;
    }

    public String bemerkung() {
        return bemerkung;
    }

    public boolean istKurvengültigkeitenAnpassungGewünscht() {
        return anpassungKurvengültigkeiten;
    }

    /**
     * This is the same list instance the constructor received, in the order the parser built it.
     */
    public List<ZeitreihenBearbeitung> bearbeitungen() {
        return bearbeitungen;
    }
}
