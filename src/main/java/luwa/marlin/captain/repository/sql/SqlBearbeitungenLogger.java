/*
 * Writes one row per time-series edit of a package into an update-log table, choosing the table by
 * the first letter of the edited series name. Two prepared statements, one for w_updates and one
 * for q_updates, are created lazily on the first logged edit and then reused on the same
 * connection. Each edit binds ten parameters and is executed on its own. An SQL or JSON failure is
 * rethrown unchecked, which stops logging of the remaining edits in the package.
 */
package luwa.marlin.captain.repository.sql;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import luwa.marlin.captain.bearbeitung.zeitreihen.BearbeitungsPaket;
import luwa.marlin.captain.bearbeitung.zeitreihen.ZeitreihenBearbeitung;
import luwa.marlin.captain.repository.BearbeitungenLogger;
import luwa.marlin.captain.utils.SQLHelpers;

public class SqlBearbeitungenLogger implements BearbeitungenLogger {

    private final Connection connection;
    /**
     * Stays null until initPreparedStatements runs, then serves every row logged to w_updates.
     */
    private PreparedStatement insertLogW;
    private PreparedStatement insertLogQ;

    public SqlBearbeitungenLogger(Connection connection) {
        this.connection = connection;
    }

    /**
     * Prepares a statement only while its field is still null, so loggeBearbeitung can call this
     * before every row without preparing again.
     */
    public void initPreparedStatements() throws SQLException {
        if (null == insertLogW) insertLogW = insertLogStatement("w_updates");
        if (null == insertLogQ) insertLogQ = insertLogStatement("q_updates");
    }

    /**
     * The table name is concatenated into the SQL and comes only from the two fixed names above;
     * the ten placeholders follow the column order bound in loggeBearbeitung.
     */
    private PreparedStatement insertLogStatement(String updatesTableName) throws SQLException {
        return connection.prepareStatement("insert into " + updatesTableName + " (messtellen_nr, autor, typ, aktion, angelegt_am, reihe, beginn, ende, zusatz_parameter, werte_vorher) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
    }

    @Override
    public void loggeBearbeitungenFür(BearbeitungsPaket bearbeitungsPaket) {
        loggeBearbeitungen(bearbeitungsPaket.bearbeitungen());
    }

    private void loggeBearbeitungen(Iterable<ZeitreihenBearbeitung> bearbeitungen) {
        for (ZeitreihenBearbeitung bearbeitung : bearbeitungen) {
            loggeBearbeitung(bearbeitung);
        }
    }

    private void loggeBearbeitung(ZeitreihenBearbeitung bearbeitung) {
        try {
            initPreparedStatements();
            // The statement is picked before any binding, so an unknown series name fails with
            // IllegalArgumentException, which the catch below does not wrap.
            PreparedStatement insertLog = insertLogStatementFür(bearbeitung.zeitreihe());

            insertLog.setLong(1, bearbeitung.messstelle().nummer());
            insertLog.setLong(2, bearbeitung.bearbeiter().id());
            insertLog.setString(3, bearbeitung.typ().key());
            insertLog.setString(4, bearbeitung.aktion());
            SQLHelpers.setDateTime(insertLog, 5, bearbeitung.änderungsZeitpunkt());
            insertLog.setString(6, bearbeitung.zeitreihe());
            SQLHelpers.setDateTime(insertLog, 7, bearbeitung.zeitbereich().getStart());
            SQLHelpers.setDateTime(insertLog, 8, bearbeitung.zeitbereich().getEnd());
            // Both JSON conversions may throw JsonProcessingException, which is wrapped together
            // with SQLException below.
            insertLog.setString(9, bearbeitung.zusatzparameterAlsJSONObjekt());
            insertLog.setString(10, bearbeitung.betroffeneWerteAlsJSONArray());
            insertLog.execute();
        } catch (SQLException | JsonProcessingException e) {
            throw new RuntimeException("Konnte Zeitreihen-Bearbeitung nicht in der Datenbank loggen", e);
        }
    }

    /**
     * Case-sensitive prefix check: "q2" returns insertLogQ, while a name starting with "W" or any
     * other letter throws.
     */
    private PreparedStatement insertLogStatementFür(String zeitreihe) {
        if (zeitreihe.startsWith("w")) {
            return insertLogW;
        } else if (zeitreihe.startsWith("q")) {
            return insertLogQ;
        } else {
            throw new IllegalArgumentException("No insert log statement for series '" + zeitreihe + "'");
        }
    }

}
