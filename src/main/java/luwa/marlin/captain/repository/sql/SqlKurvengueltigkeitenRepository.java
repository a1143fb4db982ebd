/*
 * Reads and writes the ak_gueltigkeit table through one Connection handed in at construction,
 * mapping rows to Kurvengueltigkeit through kurvengültigkeitAus. A row is addressed by station
 * number and its von time, which the exact lookup and the delete both use; other queries find the
 * latest, the next or the currently valid entry. Methods declaring SQLException let it through,
 * while kurvengültigkeiten and aktuellGültigeAbflusskurve wrap it in a RuntimeException with the
 * cause attached.
 */
package luwa.marlin.captain.repository.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import luwa.marlin.captain.model.abflusskurve.Abflusskurve;
import luwa.marlin.captain.model.abflusskurve.Kurvengueltigkeit;
import luwa.marlin.captain.model.benutzer.Benutzer;
import luwa.marlin.captain.model.messtelle.Messstelle;
import luwa.marlin.captain.repository.KurvengueltigkeitenRepository;
import luwa.marlin.captain.utils.SQLHelpers;

import org.joda.time.DateTime;

public class SqlKurvengueltigkeitenRepository implements KurvengueltigkeitenRepository {

    private final Connection connection;

    public SqlKurvengueltigkeitenRepository(Connection connection) {
        this.connection = connection;
    }

    @Override
    public Optional<Kurvengueltigkeit> kurvengültigkeit(Messstelle messstelle, DateTime gültigVon) throws SQLException {
        // The von value must equal the stored start exactly; with several matching rows only the
        // first is returned.
        try (PreparedStatement query = connection.prepareStatement("select * from ak_gueltigkeit where messtellen_nr=? and von=?")) {
            query.setLong(1, messstelle.nummer());
            SQLHelpers.setDateTime(query, 2, gültigVon);

            try (ResultSet rs = query.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(kurvengültigkeitAus(rs));
                }
            }
        }

        return Optional.empty();
    }

    @Override
    public Optional<Kurvengueltigkeit> letzteKurvengültigkeit(Messstelle messstelle) throws SQLException {
        // The inner query sorts by von descending and the outer ROWNUM filter then takes the first
        // sorted row. ROWNUM in the same query as the ORDER BY would filter before sorting.
        try (PreparedStatement query = connection.prepareStatement("select * from (select * from ak_gueltigkeit where messtellen_nr=? order by von desc) where rownum=1")) {
            query.setLong(1, messstelle.nummer());

            try (ResultSet rs = query.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(kurvengültigkeitAus(rs));
                }
            }
        }

        return Optional.empty();
    }

    @Override
    public List<Kurvengueltigkeit> kurvengültigkeiten(Messstelle messstelle) {
        // Ascending von yields the periods in time order; a station without rows yields an empty
        // list.
        String sql = "SELECT * FROM ak_gueltigkeit WHERE messtellen_nr=? ORDER BY von ASC";
        try (PreparedStatement query = connection.prepareStatement(sql)) {
            query.setLong(1, messstelle.nummer());

            try (ResultSet rs = query.executeQuery()) {
                List<Kurvengueltigkeit> gültigkeiten = new ArrayList<>();
                while (rs.next()) {
                    gültigkeiten.add(kurvengültigkeitAus(rs));
                }

                return gültigkeiten;
            }
        } catch (SQLException e) {
            throw new RuntimeException("Konnte Kurvengültigkeiten für Messstelle " + messstelle.nummer() + " nicht aus der Datenbank laden", e);
        }
    }

    /**
     * Needs every column read below, which is why all callers select *. kurve and zu_kurve come
     * back as Optionals from SQLHelpers, and bis is empty whenever getUTC returns null.
     */
    private static Kurvengueltigkeit kurvengültigkeitAus(ResultSet rs) throws SQLException {
        long messstellenNummer = rs.getLong("messtellen_nr");
        Optional<Long> kurve = SQLHelpers.getNullableLong(rs, "kurve");
        Optional<Long> zuKurve = SQLHelpers.getNullableLong(rs, "zu_kurve");
        DateTime gültigVon = SQLHelpers.getUTC(rs, "von");
        Optional<DateTime> gültigBis = Optional.ofNullable(SQLHelpers.getUTC(rs, "bis"));
        String bemerkung = SQLHelpers.getNullSafeString(rs, "bemerkung");

        return new Kurvengueltigkeit(new Messstelle(messstellenNummer), kurve, zuKurve, gültigVon, gültigBis, bemerkung);
    }

    @Override
    public boolean warMalGültigGeschrieben(Abflusskurve abflusskurve) throws SQLException {
        // Counts the rows that name the curve in either kurve or zu_kurve: one row with zu_kurve 7
        // makes the count 1 and the result true for curve 7.
        try (PreparedStatement query = connection.prepareStatement("select count(*) as anzahl_gueltig from ak_gueltigkeit where kurve=? or zu_kurve=?")) {
            query.setLong(1, abflusskurve.id());
            query.setLong(2, abflusskurve.id());

            try (ResultSet rs = query.executeQuery()) {
                rs.next();
                return rs.getInt("anzahl_gueltig") > 0;
            }
        }
    }

    @Override
    public Optional<DateTime> gültigVonDatumDerNachfolgendenGültigkeit(Messstelle messstelle, DateTime gültigVonNach) throws SQLException {
        // von>? is strict, so a row starting exactly at the given time is skipped; the inner sort
        // plus ROWNUM<=1 returns the earliest later start.
        try (PreparedStatement query = connection.prepareStatement("select von from (select von from ak_gueltigkeit where messtellen_nr=? and von>? order by von asc) where rownum<=1")) {
            query.setLong(1, messstelle.nummer());
            SQLHelpers.setDateTime(query, 2, gültigVonNach);

            try (ResultSet rs = query.executeQuery()) {
                if (rs.next()) {
                    // ofNullable turns a null from SQLHelpers.date into an empty result.
                    return Optional.ofNullable(SQLHelpers.date(rs, "von"));
                }
            }
        }

        return Optional.empty();
    }

    @Override
    public void löscheKurvengültigkeit(Messstelle messstelle, DateTime gültigVon) throws SQLException {
        // Removes the row with this station and exact von; when none matches, nothing happens and
        // this code raises no error.
        try (PreparedStatement delete = connection.prepareStatement("delete from ak_gueltigkeit where messtellen_nr=? and von=?")) {
            delete.setLong(1, messstelle.nummer());
            SQLHelpers.setDateTime(delete, 2, gültigVon);
            delete.execute();
        }
    }

    @Override
    public void erstelleKurvengültigkeit(Kurvengueltigkeit kurvengültigkeit, DateTime erstellDatum, Benutzer ersteller) throws SQLException {
        // erstellDatum goes into erstellt_am and the creator's id into erstellt_von, while the
        // period's own start and end go into von and bis.
        try (PreparedStatement insert = connection.prepareStatement("insert into ak_gueltigkeit (messtellen_nr, kurve, zu_kurve, erstellt_am, erstellt_von, von, bis, bemerkung) values (?, ?, ?, ?, ?, ?, ?, ?)")) {
            insert.setLong(1, kurvengültigkeit.messstelle().nummer());
            // kurve, zu_kurve and bis are Optionals and go through SQLHelpers' nullable setters
            // instead of plain setLong or setTimestamp.
            SQLHelpers.setNullableLong(insert, 2, kurvengültigkeit.kurve());
            SQLHelpers.setNullableLong(insert, 3, kurvengültigkeit.zuKurve());
            SQLHelpers.setDateTime(insert, 4, erstellDatum);
            insert.setLong(5, ersteller.id());
            SQLHelpers.setDateTime(insert, 6, kurvengültigkeit.gültigVon());
            SQLHelpers.setNullableDateTime(insert, 7, kurvengültigkeit.gültigBis());
            insert.setString(8, kurvengültigkeit.bemerkung());
            insert.execute();
        }
    }

    @Override
    public Optional<Abflusskurve> aktuellGültigeAbflusskurve(Messstelle messstelle) {
        // Picks the period in force today: started before CURRENT_DATE, not yet ended (bis NULL or
        // after CURRENT_DATE), no zu_kurve, and a curve without geloescht_am. If periods from two
        // starts are both still open, the later von sorts first and its curve is returned.
        String sql = "SELECT ak.id " +
                "  FROM ak_gueltigkeit g " +
                "  JOIN ak ON ak.id=g.kurve " +
                "  WHERE g.messtellen_nr=? " +
                "    AND g.von<CURRENT_DATE " +
                "    AND (g.zu_kurve IS NULL) " +
                "    AND (g.bis IS NULL OR g.bis>CURRENT_DATE) " +
                "    AND (ak.geloescht_am IS NULL) " +
                "  ORDER BY g.von DESC";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setLong(1, messstelle.nummer());
            try (ResultSet rs = stmt.executeQuery()) {
                // Only the first row is used; no match, for example when the only current period
                // has a zu_kurve, gives Optional.empty.
                if (rs.next()) {
                    return Optional.of(new Abflusskurve(rs.getLong("id")));
                } else {
                    return Optional.empty();
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("Konnte aktuell gültige Abflusskurve für Messstelle " + messstelle.nummer() + " nicht aus SQL-Datenbank bestimmen", e);
        }
    }

}
