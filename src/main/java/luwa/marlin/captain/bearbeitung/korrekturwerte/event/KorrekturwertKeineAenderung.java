/*
 * Edit event for leaving a station's W corrections unchanged. anwenden only logs the station and
 * returns an empty Optional, meaning no time range is affected. loggen does nothing.
 */
package luwa.marlin.captain.bearbeitung.korrekturwerte.event;

import java.sql.Connection;
import java.util.Optional;

import luwa.marlin.captain.bearbeitung.korrekturwerte.KorrekturwertBearbeitung;
import luwa.marlin.captain.model.benutzer.Benutzer;
import luwa.marlin.captain.model.messtelle.Messstelle;
import luwa.marlin.logging.Logger;

import org.joda.time.DateTime;
import org.joda.time.Interval;

/**
 * Es wurden keine Änderungen von Korrekturwerten gemacht
 *
 */
public class KorrekturwertKeineAenderung extends KorrekturwertBearbeitung {

    /**
     * Differs from the keys "insert", "update" and "delete" of the other events in this package.
     */
    public static final String typeKey = "nothing";

    public KorrekturwertKeineAenderung(
            Messstelle messstelle, Benutzer bearbeiter, DateTime bearbeitungsDatum) {
        super(messstelle, bearbeiter, bearbeitungsDatum);
    }

    @Override
    public Optional<Interval> anwenden(Connection connection) {
        Logger.log().info("Keine Änderung von W-Korrekturwert für Messstelle " + messstelle());
        return Optional.empty();
    }

    @Override
    public void loggen(Connection connection) {
        // do nothing
    }
}
