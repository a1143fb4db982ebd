/*
 * Represents an edit that leaves the curve validities untouched: anwenden only logs and returns an
 * empty span, and loggen writes nothing.
 */
package luwa.marlin.captain.bearbeitung.kurvengueltigkeiten.event;

import java.sql.Connection;
import java.util.Optional;

import luwa.marlin.captain.bearbeitung.kurvengueltigkeiten.KurvengueltigkeitBearbeitung;
import luwa.marlin.captain.model.benutzer.Benutzer;
import luwa.marlin.captain.model.messtelle.Messstelle;
import luwa.marlin.logging.Logger;

import org.joda.time.DateTime;
import org.joda.time.Interval;

/**
 * Bearbeitung, bei der die Kurvengültigkeiten nicht verändert werden.
 */
public class KurvengueltigkeitKeineAenderung extends KurvengueltigkeitBearbeitung {
    /**
     * Type key of this edit kind; since loggen writes no audit row, the key is never stored by
     * this class.
     */
    public final static String typeKey = "nothing";

    public KurvengueltigkeitKeineAenderung(Messstelle messstelle, Benutzer bearbeiter, DateTime bearbeitungsDatum) {
        super(messstelle, bearbeiter, bearbeitungsDatum);
    }

    @Override
    public Optional<Interval> anwenden(Connection connection) {
        Logger.log().info("Keine Änderung von Kurvengültigkeit für Messstelle " + messstelle());
        // An empty result signals that no time span is affected by this edit.
        return Optional.empty();
    }

    @Override
    public void loggen(Connection connection) {
        // nichts
    }
}
