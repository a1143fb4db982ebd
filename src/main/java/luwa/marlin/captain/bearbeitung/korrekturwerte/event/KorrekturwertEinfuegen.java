/*
 * Edit event that adds a new W correction for a station. anwenden rejects a bis that is not after
 * von, and converts the Joda dates to ZonedDateTime in zone Zeitzone.zoneIdMEZ. It stores the
 * correction through SqlKorrekturwertRepository with the edit date and editor. It returns the
 * range from von to bis, or to Clock.now() when bis is open.
 */
package luwa.marlin.captain.bearbeitung.korrekturwerte.event;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Optional;

import javax.measure.Quantity;
import javax.measure.quantity.Length;

import luwa.marlin.captain.bearbeitung.korrekturwerte.KorrekturwertBearbeitung;
import luwa.marlin.captain.model.benutzer.Benutzer;
import luwa.marlin.captain.model.korrektur.WKorrektur;
import luwa.marlin.captain.model.messtelle.Messstelle;
import luwa.marlin.captain.model.zeit.Zeitzone;
import luwa.marlin.captain.repository.sql.SqlKorrekturwertRepository;
import luwa.marlin.captain.technical.time.Clock;
import luwa.marlin.logging.Logger;

import org.joda.time.DateTime;
import org.joda.time.Interval;

/**
 * Ein neuer Korrekturwert wird eingefügt
 *
 */
public class KorrekturwertEinfuegen extends KorrekturwertBearbeitung {

    public static final String typeKey = "insert";

    /**
     * Am an welchem ein Korrekturwert gültig wird
     */
    private final DateTime gültigVon;

    /**
     * Am welchem der Korrekturwert nicht mehr gültig wird
     */
    private final Optional<DateTime> gültigBis;

    /**
     * Änderung in W
     */
    private final Quantity<Length> deltaW;

    public KorrekturwertEinfuegen(
            Messstelle messstelle,
            Benutzer bearbeiter,
            DateTime bearbeitungsDatum,
            DateTime gültigVon,
            Optional<DateTime> gültigBis,
            Quantity<Length> deltaW) {
        super(messstelle, bearbeiter, bearbeitungsDatum);
        this.gültigVon = gültigVon;
        this.gültigBis = gültigBis;
        this.deltaW = deltaW;
    }

    @Override
    public Optional<Interval> anwenden(Connection connection) throws SQLException {
        Logger.log().info("Einfügen von neuem W-Korrekturwert für Messstelle " + messstelle());
        Logger.log().info("  Von-Datum: " + gültigVon);
        Logger.log().info("  Bis-Datum: " + gültigBis);
        Logger.log().info("  Delta W: " + deltaW);

        // Das Von-Datum darf nicht "nach" dem aktualisierten Gültigkeitsbis-Datum liegen
        if (gültigBis.isPresent() && !gültigBis.get().isAfter(gültigVon)) {
            // Equal dates are refused too, so a stored correction spans at least one millisecond.
            throw new IllegalArgumentException(
                    "Bis-Datum von W-Korrekturwert muss hinter dem Von-Datum liegen");
        }

        // Einfügen in die Datenbank
        SqlKorrekturwertRepository korrekturwertRepository =
                new SqlKorrekturwertRepository(connection);
        // Each conversion goes through epoch milliseconds, so the instant stays exact and only the
        // zone is set; an empty bis stays empty through Optional.map.
        WKorrektur neuerKorrekturwert =
                new WKorrektur(
                        messstelle(),
                        deltaW,
                        ZonedDateTime.ofInstant(
                                Instant.ofEpochMilli(gültigVon.getMillis()),
                                Zeitzone.zoneIdMEZ),
                        gültigBis.map(
                                it ->
                                        ZonedDateTime.ofInstant(
                                                Instant.ofEpochMilli(it.getMillis()),
                                                Zeitzone.zoneIdMEZ)));
        // The edit timestamp is converted the same way and passed, with the editor, as the
        // creation data of the new row.
        ZonedDateTime bearbeitungsDatum =
                ZonedDateTime.ofInstant(
                        Instant.ofEpochMilli(bearbeitungsDatum().getMillis()), Zeitzone.zoneIdMEZ);
        korrekturwertRepository.erstelleKorrekturwert(
                neuerKorrekturwert, bearbeitungsDatum, bearbeiter());

        return Optional.of(
                new Interval(gültigVon, gültigBis.orElse(Clock.now()) /* halb-offenes Intervall */));
    }

    /**
     * Writes nothing for this event.
     */
    @Override
    public void loggen(Connection connection) {
    }
}
