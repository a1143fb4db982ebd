/*
 * Creates a new curve-validity entry for a station and writes an audit row for it. anwenden logs
 * the values and rejects an end date that is not strictly after the start. It then builds a
 * Kurvengueltigkeit model and hands it, with the edit date and editor, to
 * SqlKurvengueltigkeitenRepository on the caller's connection. Finally it returns the span the new
 * entry covers. loggen records the insertion in ak_gueltigkeit_aktualisierung under the type
 * "insert".
 */
package luwa.marlin.captain.bearbeitung.kurvengueltigkeiten.event;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Optional;

import luwa.marlin.captain.bearbeitung.kurvengueltigkeiten.KurvengueltigkeitBearbeitung;
import luwa.marlin.captain.model.abflusskurve.Kurvengueltigkeit;
import luwa.marlin.captain.model.benutzer.Benutzer;
import luwa.marlin.captain.model.messtelle.Messstelle;
import luwa.marlin.captain.repository.sql.SqlKurvengueltigkeitenRepository;
import luwa.marlin.captain.technical.time.Clock;
import luwa.marlin.captain.utils.SQLHelpers;
import luwa.marlin.logging.Logger;

import org.joda.time.DateTime;
import org.joda.time.Interval;

/**
 * Einfügen einer neuen Kurvengültigkeit.
 */
public class KurvengueltigkeitEinfuegen extends KurvengueltigkeitBearbeitung {
    /**
     * Stored in the typ column of the audit table to mark rows written by loggen as insertions.
     */
    public final static String typeKey = "insert";

    private final DateTime gültigVon;
    private final Optional<DateTime> gültigBis;
    private final Optional<Long> kurveId;
    private final Optional<Long> zuKurveId;
    private final String bemerkung;

    public KurvengueltigkeitEinfuegen(Messstelle messstelle, Benutzer bearbeiter, DateTime bearbeitungsDatum, DateTime gültigVon, Optional<DateTime> gültigBis, Optional<Long> kurveId, Optional<Long> zuKurveId, String bemerkung) {
        super(messstelle, bearbeiter, bearbeitungsDatum);
        this.gültigVon = gültigVon;
        this.gültigBis = gültigBis;
        this.kurveId = kurveId;
        this.zuKurveId = zuKurveId;
        this.bemerkung = bemerkung;
    }

    @Override
    public Optional<Interval> anwenden(Connection connection) throws SQLException {
        Logger.log().info("Einfügen von neuer Kurvengültigkeit für Messstelle " + messstelle());
        Logger.log().info("  Von-Datum: " + gültigVon);
        Logger.log().info("  Bis-Datum: " + gültigBis);
        Logger.log().info("  Kurve: " + kurveId + " (Datenbank-ID)");
        Logger.log().info("  Übergang zu Kurve: " + zuKurveId + " (Datenbank-ID)");
        Logger.log().info("  Bemerkung: " + bemerkung);

        // Strict comparison: an end equal to the start is rejected as well. The exception is
        // thrown before the repository is created, so nothing is written.
        if (gültigBis.isPresent() && !gültigBis.get().isAfter(gültigVon)) {
            throw new IllegalArgumentException("Bis-Datum von Kurvengültigkeit muss hinter dem Von-Datum liegen");
        }

        // The repository is given the caller's connection rather than one it opens itself.
        SqlKurvengueltigkeitenRepository kurvengültigkeitenRepository = new SqlKurvengueltigkeitenRepository(connection);

        Kurvengueltigkeit neueGültigkeit = new Kurvengueltigkeit(
            messstelle(),
            kurveId,
            zuKurveId,
            gültigVon,
            gültigBis,
            bemerkung
        );
        kurvengültigkeitenRepository.erstelleKurvengültigkeit(neueGültigkeit, bearbeitungsDatum(), bearbeiter());
        // The returned span starts at the new start date. It ends at the given end date or, for an
        // open-ended entry, at Clock.now().
        return Optional.of(new Interval(gültigVon, gültigBis.orElse(Clock.now())));
    }

    @Override
    public void loggen(Connection connection) throws Exception {
        try (
                PreparedStatement insert = connection.prepareStatement("insert into ak_gueltigkeit_aktualisierung " +
                        "(messtellen_nr, autor, typ, angelegt_am, von_alt, von_neu, bis_neu, kurve_neu, zu_kurve_neu, bemerkung_neu) " +
                        "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
        ) {
            insert.setLong(1, messstelle().nummer());
            insert.setLong(2, bearbeiter().id());
            insert.setString(3, typeKey);
            SQLHelpers.setDateTime(insert, 4, bearbeitungsDatum());
            // von_alt stays null because an insertion has no earlier start date; the remaining
            // columns carry the new entry's values.
            insert.setNull(5, Types.TIMESTAMP);
            SQLHelpers.setDateTime(insert, 6, gültigVon);
            SQLHelpers.setNullableDateTime(insert, 7, gültigBis);
            SQLHelpers.setNullableLong(insert, 8, kurveId);
            SQLHelpers.setNullableLong(insert, 9, zuKurveId);
            insert.setString(10, bemerkung);
            insert.execute();
        }
    }
}
