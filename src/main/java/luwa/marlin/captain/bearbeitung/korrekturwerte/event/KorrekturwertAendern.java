/*
 * Edit event that changes one stored W correction of a station by moving its von and bis dates and
 * replacing its delta W. anwenden checks the new dates, rewrites the row found by station number
 * and old von date, and returns the affected time range. loggen records nothing.
 */
package luwa.marlin.captain.bearbeitung.korrekturwerte.event;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Optional;

import javax.measure.MetricPrefix;
import javax.measure.Quantity;
import javax.measure.quantity.Length;

import luwa.marlin.captain.bearbeitung.korrekturwerte.KorrekturwertBearbeitung;
import luwa.marlin.captain.model.benutzer.Benutzer;
import luwa.marlin.captain.model.messtelle.Messstelle;
import luwa.marlin.captain.technical.time.Clock;
import luwa.marlin.captain.utils.SQLHelpers;
import luwa.marlin.logging.Logger;

import org.joda.time.DateTime;
import org.joda.time.Interval;

import tech.units.indriya.unit.Units;

/**
 * Es wird ein bestehender Korrekturwert geändert
 *
 */
public class KorrekturwertAendern extends KorrekturwertBearbeitung {

    public static final String typeKey = "update";

    /**
     * Bisheriges Gültigkeit-von-Datum
     */
    private final DateTime bisherigesVonDatum;

    /**
     * Neues Gültig-von-Datum des Korrekturwertes
     */
    private final DateTime neuesGültigVonDatum;

    /**
     * Neues Gültig-bis-Datum des Korrekturwertes
     */
    private final Optional<DateTime> neuesGültigBisDatum;

    /**
     * Neues Delta_w des Korrekturwertes
     */
    private final Quantity<Length> neuesDeltaW;

    public KorrekturwertAendern(Messstelle messstelle, Benutzer bearbeiter,
            DateTime bearbeitungsDatum, DateTime bisherigesVonDatum, DateTime neuesGültigVonDatum,
            Optional<DateTime> neuesGültigBisDatum, Quantity<Length> neuesDeltaW) {
        super(messstelle, bearbeiter, bearbeitungsDatum);
        this.bisherigesVonDatum = bisherigesVonDatum;
        this.neuesGültigVonDatum = neuesGültigVonDatum;
        this.neuesGültigBisDatum = neuesGültigBisDatum;
        this.neuesDeltaW = neuesDeltaW;
    }

    @Override
    public Optional<Interval> anwenden(Connection connection) throws SQLException {
        Logger.log().info("Ändern von W-Korrekturwert für Messstelle " + messstelle() + " mit bisherigem Von-Datum "
                + bisherigesVonDatum);
        Logger.log().info("  Neues Von-Datum: " + neuesGültigVonDatum);
        Logger.log().info("  Neues Bis-Datum: " + neuesGültigBisDatum);
        Logger.log().info("  Neues Delta W: " + neuesDeltaW);

        // The new end must lie strictly after the new start; von and bis both at 10:00 are
        // rejected before the database is touched.
        if (neuesGültigBisDatum.isPresent() && !neuesGültigBisDatum.get().isAfter(neuesGültigVonDatum)) {
            throw new IllegalArgumentException("Bis-Datum von Kurvengültigkeit muss hinter dem Von-Datum liegen");
        }

        // Aktualisieren des Korrekturwertes
        try (PreparedStatement update = connection.prepareStatement(
                "update w_korrektur set delta_w=?, erstellt_am=?, von=?, bis=? where messtellen_nr=? and von=?")
        ) {
            // Placeholders are filled by pre-incrementing, so index runs from 1 to 6 in statement
            // order; reordering the SQL means moving these lines the same way.
            int index = 0;
            // Delta W is stored in centimetres, so 0.05 m is written as 5.0.
            update.setDouble(++index, neuesDeltaW.to(MetricPrefix.CENTI(Units.METRE)).getValue().doubleValue());
            SQLHelpers.setDateTime(update, ++index, bearbeitungsDatum());
            SQLHelpers.setDateTime(update, ++index, neuesGültigVonDatum);
            SQLHelpers.setNullableDateTime(update, ++index, neuesGültigBisDatum);
            update.setLong(++index, messstelle().nummer());
            SQLHelpers.setDateTime(update, ++index, bisherigesVonDatum);
            // If no row has the old von date, the table stays unchanged and execute raises no
            // exception for it.
            update.execute();
        }

        // Betroffen ist der Bereich ab dem früheren der beiden Von-Daten
        DateTime affectedStart = neuesGültigVonDatum.isBefore(bisherigesVonDatum) ? neuesGültigVonDatum : bisherigesVonDatum;
        // Example: old von 1 March, new von 10 March, new bis 20 March give [1 March, 20 March),
        // which also covers the days the correction no longer applies to. An open bis ends the
        // range at Clock.now().
        return Optional.of(new Interval(affectedStart, neuesGültigBisDatum.orElse(Clock.now())));
    }

    @Override
    public void loggen(Connection connection) {
    }
}
