/*
 * Changes one existing curve-validity row of a station, found by the station number and the row's
 * current start date, and records the change in the audit table ak_gueltigkeit_aktualisierung.
 * anwenden logs the request and rejects an end date that is not strictly after the new start. It
 * then rewrites the matching ak_gueltigkeit row in one update and returns the time span the change
 * touches. loggen writes a history row tagged "update" that keeps both the old and the new start
 * date.
 */
package luwa.marlin.captain.bearbeitung.kurvengueltigkeiten.event;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Optional;

import luwa.marlin.captain.bearbeitung.kurvengueltigkeiten.KurvengueltigkeitBearbeitung;
import luwa.marlin.captain.model.benutzer.Benutzer;
import luwa.marlin.captain.model.messtelle.Messstelle;
import luwa.marlin.captain.technical.time.Clock;
import luwa.marlin.captain.utils.SQLHelpers;
import luwa.marlin.logging.Logger;

import org.joda.time.DateTime;
import org.joda.time.Interval;

public class KurvengueltigkeitAendern extends KurvengueltigkeitBearbeitung {

    /**
     * Written into the typ column of the audit table so that update rows can be told apart from
     * insert and delete rows.
     */
    public static final String typeKey = "update";

    /**
     * Key of the row to change, together with the station number; the update's where clause
     * matches on it, so it must equal the stored von value exactly.
     */
    private final DateTime bisherigesVonDatum;
    private final DateTime neuesGültigVonDatum;
    private final Optional<DateTime> neuesGültigBisDatum;
    private final Optional<Long> neueKurveId;
    private final Optional<Long> neueZuKurveId;
    private final String bemerkung;

    public KurvengueltigkeitAendern(
            Messstelle messstelle,
            Benutzer bearbeiter,
            DateTime bearbeitungsDatum,
            DateTime bisherigesVonDatum,
            DateTime neuesGültigVonDatum,
            Optional<DateTime> neuesGültigBisDatum,
            Optional<Long> neueKurveId,
            Optional<Long> neueZuKurveId,
            String bemerkung
    ) {
        super(messstelle, bearbeiter, bearbeitungsDatum);
        this.bisherigesVonDatum = bisherigesVonDatum;
        this.neuesGültigVonDatum = neuesGültigVonDatum;
        this.neuesGültigBisDatum = neuesGültigBisDatum;
        this.neueKurveId = neueKurveId;
        this.neueZuKurveId = neueZuKurveId;
        this.bemerkung = bemerkung;
    }

    @Override
    public Optional<Interval> anwenden(Connection connection) throws SQLException {
        Logger.log().info("Ändern von Kurvengültigkeit für Messstelle " + messstelle() + " mit bisherigem Von-Datum " + bisherigesVonDatum);
        Logger.log().info("  Neues Von-Datum: " + neuesGültigVonDatum);
        Logger.log().info("  Neues Bis-Datum: " + neuesGültigBisDatum);
        Logger.log().info("  Neue Kurve: " + neueKurveId + " (Datenbank-ID)");
        Logger.log().info("  Neuer Übergang zu Kurve: " + neueZuKurveId + " (Datenbank-ID)");
        Logger.log().info("  Bemerkung: " + bemerkung);

        // The check uses strict isAfter, so an end equal to the start is rejected too. It runs
        // before any SQL, so invalid input leaves the database unchanged.
        if(neuesGültigBisDatum.isPresent() && !neuesGültigBisDatum.get().isAfter(neuesGültigVonDatum)) {
            throw new IllegalArgumentException("Bis-Datum von Kurvengültigkeit muss hinter dem Von-Datum liegen");
        }

        // The created-at and created-by columns are overwritten with this edit's date and editor.
        // The start date itself may change, so after this call the row is found under
        // neuesGültigVonDatum. If no row matches the old start date, nothing is changed and no
        // error is raised.
        try(PreparedStatement update = connection.prepareStatement("update ak_gueltigkeit set kurve=?, zu_kurve=?, erstellt_am=?, erstellt_von=?, von=?, bis=?, bemerkung=? where messtellen_nr=? and von=?")) {
            SQLHelpers.setNullableLong(update, 1, neueKurveId);
            SQLHelpers.setNullableLong(update, 2, neueZuKurveId);
            SQLHelpers.setDateTime(update, 3, bearbeitungsDatum());
            update.setLong(4, bearbeiter().id());
            SQLHelpers.setDateTime(update, 5, neuesGültigVonDatum);
            SQLHelpers.setNullableDateTime(update, 6, neuesGültigBisDatum);
            update.setString(7, bemerkung);
            update.setLong(8, messstelle().nummer());
            SQLHelpers.setDateTime(update, 9, bisherigesVonDatum);
            update.execute();
        }

        // The affected span starts at the earlier of the old and new start dates. Moving the start
        // from day 10 to day 5 marks day 5 onwards. Moving it from day 5 to day 10 also marks day
        // 5 onwards, because days 5 to 9 lose their validity.
        DateTime affectedStart = neuesGültigVonDatum.isBefore(bisherigesVonDatum) ? neuesGültigVonDatum : bisherigesVonDatum;
        // Without an end date, the span runs up to Clock.now().
        return Optional.of(new Interval(affectedStart, neuesGültigBisDatum.orElse(Clock.now())));
    }

    @Override
    public void loggen(Connection connection) throws Exception {
        try(PreparedStatement insert = connection.prepareStatement("insert into ak_gueltigkeit_aktualisierung (messtellen_nr, autor, typ, angelegt_am, von_alt, von_neu, bis_neu, kurve_neu, zu_kurve_neu, bemerkung_neu) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            insert.setLong(1, messstelle().nummer());
            insert.setLong(2, bearbeiter().id());
            insert.setString(3, typeKey);
            SQLHelpers.setDateTime(insert, 4, bearbeitungsDatum());
            // von_alt keeps the start date the row had before the edit, since the row itself now
            // carries only the new one.
            SQLHelpers.setDateTime(insert, 5, bisherigesVonDatum);
            SQLHelpers.setDateTime(insert, 6, neuesGültigVonDatum);
            SQLHelpers.setNullableDateTime(insert, 7, neuesGültigBisDatum);
            SQLHelpers.setNullableLong(insert, 8, neueKurveId);
            SQLHelpers.setNullableLong(insert, 9, neueZuKurveId);
            insert.setString(10, bemerkung);
            insert.execute();
        }
    }
}
