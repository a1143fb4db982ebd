/*
 * Edit event that removes one W correction of a station, identified by its von date. anwenden
 * deletes the correction through SqlKorrekturwertRepository. It then asks for the von date of the
 * following correction and reports the range from the removed von up to that date, or up to now if
 * none follows. loggen writes one row of type "delete" to ak_gueltigkeit_aktualisierung.
 */
package luwa.marlin.captain.bearbeitung.korrekturwerte.event;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Optional;

import luwa.marlin.captain.bearbeitung.korrekturwerte.KorrekturwertBearbeitung;
import luwa.marlin.captain.model.benutzer.Benutzer;
import luwa.marlin.captain.model.messtelle.Messstelle;
import luwa.marlin.captain.model.zeit.Zeitzone;
import luwa.marlin.captain.model.zeitreihe.Zeitreihe;
import luwa.marlin.captain.repository.sql.SqlKorrekturwertRepository;
import luwa.marlin.captain.utils.SQLHelpers;
import luwa.marlin.logging.Logger;

import org.joda.time.DateTime;
import org.joda.time.Interval;

/**
 * Ein Korrekturwert wird gelöscht
 *
 */
public class KorrekturwertLoeschen extends KorrekturwertBearbeitung {

    public static final String typeKey = "delete";

    /**
     * Bisheriges Gültigkeit-von-Datum
     */
    private final DateTime bisherigesVonDatum;

    public KorrekturwertLoeschen(Messstelle messstelle, Benutzer bearbeiter,
            DateTime bearbeitungsDatum, DateTime bisherigesVonDatum) {
        super(messstelle, bearbeiter, bearbeitungsDatum);
        this.bisherigesVonDatum = bisherigesVonDatum;
    }

    @Override
    public Optional<Interval> anwenden(Connection connection) throws Exception {
        Logger.log().info("Löschen von W-Korrekturwert für Messstelle " + messstelle()
                + " mit bisherigem Von-Datum " + bisherigesVonDatum);

        // Löschen beim übergebenen Von-Datum aus der Datenbank.
        SqlKorrekturwertRepository korrekturwertRepository = new SqlKorrekturwertRepository(connection);
        // The Joda date becomes a ZonedDateTime in zone zoneIdMEZ via its epoch milliseconds, so
        // the repository receives the same instant as bisherigesVonDatum.
        korrekturwertRepository.löscheKorrekturwert(
                messstelle(),
                ZonedDateTime.ofInstant(
                        Instant.ofEpochMilli(bisherigesVonDatum.getMillis()), Zeitzone.zoneIdMEZ));

        // von gelöschtem Korrekturwert auf den nachfolgenden Korrekturwert suchen
        Optional<DateTime> nextFrom =
                korrekturwertRepository.gültigVonDatumDesNachfolgendenKorrekturwerts(messstelle(),
                        bisherigesVonDatum);

        // Betroffener Zeitbereich: Von (inklusiv) bis Von (exklusiv) des nachfolgenden
        // Korrekturwert (oder jetzt, wenn es keinen nachfolgenden Korrekturwert gibt).
        Interval betroffenerZeitbereich = new Interval(bisherigesVonDatum,
                nextFrom.orElseGet(DateTime::new));

        return Optional.of(betroffenerZeitbereich);
    }

    /**
     * Setzt im Zeitbereich die Quelle 4 der Abflusswerte auf Quelle 2 zurück.
     */
    private void setzeManuelleAbflussBearbeitungenZurück(Connection connection,
            Interval zeitbereich, Zeitreihe abflussZeitreihe)
            throws SQLException {
        try (PreparedStatement update = connection.prepareStatement("update " + abflussZeitreihe.tabellennameQ()
                + " set quelle=2 where quelle=4 and messtellen_nr=? and zeit>=? and zeit<=?")
        ) {
            update.setLong(1, messstelle().nummer());
            SQLHelpers.setDateTime(update, 2, zeitbereich.getStart());
            SQLHelpers.setDateTime(update, 3, zeitbereich.getEnd());
            update.executeUpdate();
        }
    }

    @Override
    public void loggen(Connection connection) throws Exception {
        // Columns 1 to 5 receive the station number, editor id, the type key "delete", the edit
        // date and the removed von date.
        try (PreparedStatement insert = connection.prepareStatement(
                "insert into ak_gueltigkeit_aktualisierung (messtellen_nr, autor, typ, angelegt_am, von_alt, von_neu, bis_neu,"
                        + " kurve_neu, zu_kurve_neu, bemerkung_neu) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
        ) {
            insert.setLong(1, messstelle().nummer());
            insert.setLong(2, bearbeiter().id());
            insert.setString(3, typeKey);
            SQLHelpers.setDateTime(insert, 4, bearbeitungsDatum());
            SQLHelpers.setDateTime(insert, 5, bisherigesVonDatum);
            // A deletion has no new values, so the five new-value columns are set to SQL NULL with
            // the JDBC types TIMESTAMP, INTEGER and VARCHAR.
            insert.setNull(6, java.sql.Types.TIMESTAMP);
            insert.setNull(7, java.sql.Types.TIMESTAMP);
            insert.setNull(8, java.sql.Types.INTEGER);
            insert.setNull(9, java.sql.Types.INTEGER);
            insert.setNull(10, java.sql.Types.VARCHAR);
            insert.execute();
        }
    }
}
