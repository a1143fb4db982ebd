// Stand-in for the Pegeldaten database server (Oracle in production), which can't be had here: an
// HSQLDB server with the database "pegeldaten" on port 9001, stored in the folder that the setting
// PEGELDATEN_DB_DIR names (default: pegeldaten-db). A database without tables gets the schema that
// ships with captain (src/main/resources/pegeldaten.sql).
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Optional;

import org.hsqldb.server.Server;

public final class PegeldatenServer {

    private PegeldatenServer() {}

    public static void main(String[] args) throws Exception {
        String ordner = Optional.ofNullable(System.getenv("PEGELDATEN_DB_DIR")).orElse("pegeldaten-db");
        Server server = new Server();
        server.setLogWriter(null);
        server.setDatabaseName(0, "pegeldaten");
        server.setDatabasePath(0, "file:" + ordner + "/pegeldaten");
        server.setPort(9001);
        server.start();

        try (Connection connection = DriverManager.getConnection("jdbc:hsqldb:hsql://localhost:9001/pegeldaten", "SA", "");
             ResultSet tabellen = connection.getMetaData().getTables(null, "PUBLIC", "%", new String[] {"TABLE"})) {
            if (!tabellen.next()) {
                erstelleSchema(connection);
                System.out.println("Schema der Pegeldaten-Datenbank angelegt.");
            }
        }
        System.out.println("Pegeldaten-Datenbank läuft auf Port 9001, gespeichert in " + ordner + ".");
    }

    /**
     * Runs the shipped schema, statement by statement.
     */
    public static void erstelleSchema(Connection connection) throws IOException, SQLException {
        String schema;
        try (InputStream in = PegeldatenServer.class.getResourceAsStream("/pegeldaten.sql")) {
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Statement statement = connection.createStatement()) {
            for (String sql : schema.replaceAll("(?m)^--.*$", "").split(";")) {
                if (!sql.isBlank()) {
                    statement.execute(sql);
                }
            }
        }
    }
}
