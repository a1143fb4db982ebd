/*
 * Deletes the curve-validity entry of a station that starts at a given date and records the
 * deletion in the audit table. anwenden reads the entry, deletes it, then asks for the start date
 * of the following entry to find the span that lost its validity. If the deleted entry was an
 * outage entry, source markers in the Q and Q_MAX discharge tables within that span are reset.
 * loggen writes a "delete" row that carries only the old start date.
 */
package luwa.marlin.captain.bearbeitung.kurvengueltigkeiten.event;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Optional;

import luwa.marlin.captain.bearbeitung.kurvengueltigkeiten.KurvengueltigkeitBearbeitung;
import luwa.marlin.captain.model.abflusskurve.Kurvengueltigkeit;
import luwa.marlin.captain.model.benutzer.Benutzer;
import luwa.marlin.captain.model.messtelle.Messstelle;
import luwa.marlin.captain.model.zeitreihe.Zeitreihe;
import luwa.marlin.captain.repository.sql.SqlKurvengueltigkeitenRepository;
import luwa.marlin.captain.utils.SQLHelpers;
import luwa.marlin.logging.Logger;

import org.joda.time.DateTime;
import org.joda.time.Interval;

/**
 * Löscht eine Kurvengültigkeit.
 */
public class KurvengueltigkeitLoeschen extends KurvengueltigkeitBearbeitung {
    public final static String typeKey = "delete";

    /**
     * Together with the station, this identifies the entry to delete; it is also the start of the
     * affected span.
     */
    private final DateTime bisherigesVonDatum;

    public KurvengueltigkeitLoeschen(
            Messstelle messstelle,
            Benutzer bearbeiter,
            DateTime bearbeitungsDatum,
            DateTime bisherigesVonDatum) {
        super(messstelle, bearbeiter, bearbeitungsDatum);
        this.bisherigesVonDatum = bisherigesVonDatum;
    }

    @Override
    public Optional<Interval> anwenden(Connection connection) throws Exception {
        Logger.log().info("Löschen von Kurvengültigkeit für Messstelle " + messstelle() + " mit bisherigem Von-Datum " + bisherigesVonDatum);
        SqlKurvengueltigkeitenRepository kurvengültigkeitenRepository = new SqlKurvengueltigkeitenRepository(connection);
        // The entry is read before the delete because istAusfall can no longer be checked
        // afterwards. If no entry exists, the Optional is empty, the delete still runs and no
        // reset follows.
        Optional<Kurvengueltigkeit> kurvengültigkeit = kurvengültigkeitenRepository.kurvengültigkeit(messstelle(), bisherigesVonDatum);
        kurvengültigkeitenRepository.löscheKurvengültigkeit(messstelle(), bisherigesVonDatum);

        // The following entry's start bounds the span; when there is none, the span ends at the
        // current time from new DateTime(). Example: deleting an entry at day 10 whose successor
        // starts at day 20 gives the span from day 10 to day 20.
        Optional<DateTime> nextFrom = kurvengültigkeitenRepository.gültigVonDatumDerNachfolgendenGültigkeit(messstelle(), bisherigesVonDatum);
        Interval betroffenerZeitbereich = new Interval(bisherigesVonDatum, nextFrom.orElseGet(DateTime::new));

        // Bei einem Ausfall-Eintrag werden die manuellen Abfluss-Bearbeitungen
        // im betroffenen Zeitbereich zurückgesetzt.
        if (kurvengültigkeit.isPresent() && kurvengültigkeit.get().istAusfall()) {
            setzeManuelleAbflussBearbeitungenZurück(connection, betroffenerZeitbereich);
        }
        return Optional.of(betroffenerZeitbereich);
    }

    private void setzeManuelleAbflussBearbeitungenZurück(Connection connection, Interval zeitbereich) throws SQLException {
        // Both discharge series are reset over the same span, with one update per series table.
        List<Zeitreihe> abflussZeitreihen = List.of(Zeitreihe.Q, Zeitreihe.Q_MAX);
        for (Zeitreihe zeitreihe : abflussZeitreihen) {
            setzeManuelleAbflussBearbeitungenZurück(connection, zeitbereich, zeitreihe);
        }
    }

    private void setzeManuelleAbflussBearbeitungenZurück(Connection connection, Interval zeitbereich, Zeitreihe abflussZeitreihe) throws SQLException {
        try (
                PreparedStatement update = connection.prepareStatement(
                        "update "+ abflussZeitreihe.tabellennameQ() +" set quelle=2 where quelle=4 and messtellen_nr=? and zeit>=? and zeit<=?"
                )
        ) {
            update.setLong(1, messstelle().nummer());
            SQLHelpers.setDateTime(update, 2, zeitbereich.getStart());
            SQLHelpers.setDateTime(update, 3, zeitbereich.getEnd());
            update.executeUpdate();
        }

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
            SQLHelpers.setDateTime(insert, 5, bisherigesVonDatum);
            // A deletion has no new values, so every new-value column is set to null with a
            // matching SQL type.
            insert.setNull(6, Types.TIMESTAMP);
            insert.setNull(7, Types.TIMESTAMP);
            insert.setNull(8, Types.INTEGER);
            insert.setNull(9, Types.INTEGER);
            insert.setNull(10, Types.VARCHAR);
            insert.execute();
        }
    }
}
