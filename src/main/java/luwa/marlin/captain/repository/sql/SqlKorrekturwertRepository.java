/*
 * Reads, inserts and deletes W correction values per measuring station in the w_korrektur table,
 * keyed by station number and validity start von. Rows become WKorrektur objects with delta_w read
 * as centimetres and an optional end bis, and erstelleKorrekturwert converts back to centimetres
 * before storing, so both directions share that unit. Each method prepares and closes its own
 * statement. W_korrekturen wraps SQLException in a RuntimeException, while the other methods let
 * it propagate.
 */
package luwa.marlin.captain.repository.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.measure.MetricPrefix;
import javax.measure.quantity.Length;

import luwa.marlin.captain.model.benutzer.Benutzer;
import luwa.marlin.captain.model.korrektur.WKorrektur;
import luwa.marlin.captain.model.messtelle.Messstelle;
import luwa.marlin.captain.repository.KorrekturwertRepository;
import luwa.marlin.captain.utils.SQLHelpers;
import luwa.marlin.sql.SqlHelpers;

import org.joda.time.DateTime;

import tech.units.indriya.ComparableQuantity;
import tech.units.indriya.quantity.Quantities;
import tech.units.indriya.unit.Units;

public class SqlKorrekturwertRepository implements KorrekturwertRepository {

    private final Connection connection;

    public SqlKorrekturwertRepository(Connection connection) {
        this.connection = connection;
    }

    /**
     * Returns rows in ascending von order; a station without rows yields an empty list.
     */
    @Override
    public List<WKorrektur> W_korrekturen(Messstelle messstelle) {
        try (PreparedStatement query = connection.prepareStatement("select delta_w, von, bis from w_korrektur where messtellen_nr=? order by von asc")) {
            query.setLong(1, messstelle.nummer());
            try (ResultSet rs = query.executeQuery()) {
                List<WKorrektur> korrekturen = new ArrayList<>();
                while (rs.next()) {
                    korrekturen.add(korrekturwertAus(messstelle, rs));
                }

                return korrekturen;
            }
        } catch (SQLException e) {
            throw new RuntimeException("Konnte W-Korrekturwerte für Messstelle " + messstelle.nummer() + " nicht aus der Datenbank lesen", e);
        }
    }

    @Override
    public Optional<WKorrektur> korrekturwert(Messstelle messstelle, DateTime gültigVon) throws SQLException {
        // select * works because korrekturwertAus reads columns by name; von must match exactly,
        // and if several rows share it only the first one read is returned.
        try (PreparedStatement query = connection.prepareStatement("select * from w_korrektur where messtellen_nr=? and von=?")) {
            query.setLong(1, messstelle.nummer());
            SQLHelpers.setDateTime(query, 2, gültigVon);

            try (ResultSet rs = query.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(korrekturwertAus(messstelle, rs));
                }
            }
        }

        return Optional.empty();
    }

    /**
     * delta_w is read as a plain double in centimetres, so 12.5 in the column becomes 12.5 cm, and
     * an SQL NULL there reads as 0 through getDouble. A NULL bis becomes an empty Optional.
     */
    private WKorrektur korrekturwertAus(Messstelle messstelle, ResultSet rs) throws SQLException {
        ComparableQuantity<Length> deltaW = Quantities.getQuantity(rs.getDouble("delta_w"), MetricPrefix.CENTI(Units.METRE));
        ZonedDateTime gültigVon = SqlHelpers.getDateTime(rs, "von");
        Optional<ZonedDateTime> gültigBis = SqlHelpers.getNullableDateTime(rs, "bis");
        return new WKorrektur(messstelle, deltaW, gültigVon, gültigBis);
    }

    @Override
    public Optional<DateTime> gültigVonDatumDesNachfolgendenKorrekturwerts(Messstelle messstelle, DateTime gültigVonNach) throws SQLException {
        // The inner query sorts later rows and the outer rownum filter keeps the first, giving the
        // earliest von strictly after the argument: with von values t1 < t2 < t3 and argument t2,
        // the result is t3.
        try (PreparedStatement query = connection.prepareStatement("select von from (select von from w_korrektur where messtellen_nr=? and von>? order by von asc) where rownum<=1")) {
            query.setLong(1, messstelle.nummer());
            SQLHelpers.setDateTime(query, 2, gültigVonNach);

            try (ResultSet rs = query.executeQuery()) {
                if (rs.next()) {
                    // ofNullable turns a null date from the helper into an empty Optional instead
                    // of throwing.
                    return Optional.ofNullable(SQLHelpers.date(rs, "von"));
                }
            }
        }

        return Optional.empty();
    }

    @Override
    public void löscheKorrekturwert(Messstelle messstelle, ZonedDateTime gültigVon) throws SQLException {
        // Removes every row with this station and exact von; when none matches, nothing happens
        // and no error is raised.
        try (PreparedStatement delete = connection.prepareStatement("delete from w_korrektur where messtellen_nr=? and von=?")) {
            delete.setLong(1, messstelle.nummer());
            SQLHelpers.setZonedDateTime(delete, 2, gültigVon);
            delete.execute();
        }
    }

    @Override
    public void erstelleKorrekturwert(WKorrektur korrekturwert, ZonedDateTime erstellDatum, Benutzer ersteller) throws SQLException {
        try (PreparedStatement insert = connection.prepareStatement("insert into w_korrektur (messtellen_nr, erstellt_am, von, bis, delta_w) values (?, ?, ?, ?, ?)")) {
            // Pre-incremented, so parameters are numbered 1 to 5 in the order of the column list.
            int index = 0;

            insert.setLong(++index, korrekturwert.messstelle().nummer());
            SQLHelpers.setZonedDateTime(insert, ++index, erstellDatum);
            SQLHelpers.setZonedDateTime(insert, ++index, korrekturwert.gültigVon());
            SQLHelpers.setNullableZonedDateTime(insert, ++index, korrekturwert.gültigBis());
            // Converts to centimetres before storing, so 0.25 m is written as 25.0, the unit
            // korrekturwertAus assumes when reading.
            insert.setDouble(++index, korrekturwert.deltaW().to(MetricPrefix.CENTI(Units.METRE)).getValue().doubleValue());
            insert.execute();
        }
    }
}
