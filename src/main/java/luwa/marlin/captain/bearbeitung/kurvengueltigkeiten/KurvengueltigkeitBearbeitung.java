/*
 * Abstract base for one edit of a station's curve validities. It fixes the station, editor and
 * edit timestamp at construction. Subclasses implement anwenden, which applies the edit over a
 * JDBC connection and returns the affected range or an empty Optional, and loggen, which takes the
 * same connection.
 */
package luwa.marlin.captain.bearbeitung.kurvengueltigkeiten;

import java.sql.Connection;
import java.util.Optional;

import luwa.marlin.captain.model.benutzer.Benutzer;
import luwa.marlin.captain.model.messtelle.Messstelle;

import org.joda.time.DateTime;
import org.joda.time.Interval;

public abstract class KurvengueltigkeitBearbeitung {
    private final Messstelle messstelle;
    private final Benutzer bearbeiter;
    private final DateTime bearbeitungsDatum;

    public KurvengueltigkeitBearbeitung(Messstelle messstelle, Benutzer bearbeiter, DateTime bearbeitungsDatum) {
        this.messstelle = messstelle;
        this.bearbeiter = bearbeiter;
        this.bearbeitungsDatum = bearbeitungsDatum;
    }

    public Messstelle messstelle() {
        return messstelle;
    }

    public Benutzer bearbeiter() {
        return bearbeiter;
    }

    public DateTime bearbeitungsDatum() {
        return bearbeitungsDatum;
    }

    /**
     * Liefert den durch die Bearbeitung betroffenen Zeitbereich.
     *
     * @param connection Datenbankverbindung
     */
    public abstract Optional<Interval> anwenden(Connection connection) throws Exception;
    public abstract void loggen(Connection connection) throws Exception;
}
