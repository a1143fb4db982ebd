/*
 * Test support: starte sets up the database and web server once, get and post call captain over
 * HTTP at its configured host and port, and sql, zeilen and spalte run statements against the
 * Pegeldaten data source using Instant parameters and results. The database helpers need starte to
 * run first, because until then the data source field is null.
 */
package luwa.marlin.captain;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import luwa.marlin.captain.http.WebServer;
import luwa.marlin.captain.utils.SQLHelpers;
import luwa.marlin.component.Component;
import luwa.marlin.configuration.ConfiguredNetwork;
import luwa.marlin.database.PegeldatenDatenbank;

import stubs.PegeldatenServer;

/**
 * Shared setup of the tests: the in-memory Pegeldaten database that Surefire names gets the
 * shipped schema, and captain's web server starts on the configured port, both once per JVM.
 * Times are passed and read as instants; the database holds them as MEZ wall-clock times.
 */
public final class TestUmgebung {

    /**
     * One HttpClient reused by every request of all tests.
     */
    private static final HttpClient client = HttpClient.newHttpClient();
    private static DataSource pegeldaten;

    private TestUmgebung() {}

    /**
     * synchronized plus the null check make repeat calls return at once, so each test class may
     * call it; the schema is created before the server starts.
     */
    public static synchronized void starte() throws Exception {
        if (pegeldaten != null) {
            return;
        }
        pegeldaten = PegeldatenDatenbank.fromSystemEnvironment().createAsDataSource();
        try (Connection connection = pegeldaten.getConnection()) {
            PegeldatenServer.erstelleSchema(connection);
        }
        new WebServer().startFor(ConfiguredNetwork.forService(Component.captain));
    }

    public static HttpResponse<String> get(String pfad) throws Exception {
        // The response body is read as a String; the status code is left for the caller to check.
        return client.send(HttpRequest.newBuilder(uri(pfad)).GET().build(), HttpResponse.BodyHandlers.ofString());
    }

    public static HttpResponse<String> post(String pfad, String json) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(uri(pfad)).POST(HttpRequest.BodyPublishers.ofString(json)).build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static URI uri(String pfad) {
        ConfiguredNetwork captain = ConfiguredNetwork.forService(Component.captain);
        return URI.create("http://" + captain.host() + ":" + captain.port() + pfad);
    }

    /**
     * Takes an ISO-8601 instant such as one ending in Z; Instant.parse throws
     * DateTimeParseException on text it cannot read.
     */
    public static Instant zeit(String iso) {
        return Instant.parse(iso);
    }

    /**
     * Opens a fresh connection for each call and closes it together with the statement.
     */
    public static void sql(String sql, Object... werte) throws SQLException {
        try (Connection connection = pegeldaten.getConnection();
             PreparedStatement statement = vorbereitet(connection, sql, werte)) {
            statement.execute();
        }
    }

    /**
     * All rows of the query, each as the list of its column values.
     */
    public static List<List<Object>> zeilen(String sql, Object... werte) throws SQLException {
        try (Connection connection = pegeldaten.getConnection();
             PreparedStatement statement = vorbereitet(connection, sql, werte);
             ResultSet rs = statement.executeQuery()) {
            List<List<Object>> zeilen = new ArrayList<>();
            while (rs.next()) {
                List<Object> zeile = new ArrayList<>();
                // JDBC columns are 1-based, so i runs from 1 up to the column count.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    Object wert = rs.getObject(i);
                    // Timestamps are read again with SQLHelpers.calendar() and turned into
                    // Instants, and CLOBs become Strings, so rows compare directly with values
                    // built by zeit() and with plain text.
                    if (wert instanceof Timestamp) {
                        wert = rs.getTimestamp(i, SQLHelpers.calendar()).toInstant();
                    } else if (wert instanceof Clob) {
                        wert = rs.getString(i);
                    }
                    zeile.add(wert);
                }
                zeilen.add(zeile);
            }
            return zeilen;
        }
    }

    /**
     * The first column of every row.
     */
    public static List<Object> spalte(String sql, Object... werte) throws SQLException {
        // An empty result gives an empty list.
        List<Object> spalte = new ArrayList<>();
        for (List<Object> zeile : zeilen(sql, werte)) {
            spalte.add(zeile.get(0));
        }
        return spalte;
    }

    private static PreparedStatement vorbereitet(Connection connection, String sql, Object... werte) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < werte.length; i++) {
            // Instants are bound as Timestamps with the same calendar zeilen reads with, so
            // writing and reading use one conversion; other values go to setObject. Index i+1 maps
            // the 0-based array onto JDBC's 1-based parameters.
            if (werte[i] instanceof Instant) {
                statement.setTimestamp(i + 1, Timestamp.from((Instant) werte[i]), SQLHelpers.calendar());
            } else {
                statement.setObject(i + 1, werte[i]);
            }
        }
        return statement;
    }
}
