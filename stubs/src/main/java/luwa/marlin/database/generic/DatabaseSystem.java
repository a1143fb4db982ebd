// Stand-in for the maker's shared library (luwa.marlin.database.generic): the SQL dialect of a
// connection. The HSQLDB stand-in of the Pegeldaten database runs in Oracle syntax mode.
package luwa.marlin.database.generic;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

public enum DatabaseSystem {
    oracle,
    postgres;

    public static Optional<DatabaseSystem> fromConnection(Connection connection) throws SQLException {
        switch (connection.getMetaData().getDatabaseProductName()) {
            case "Oracle":
            case "HSQL Database Engine":
                return Optional.of(oracle);
            case "PostgreSQL":
                return Optional.of(postgres);
            default:
                return Optional.empty();
        }
    }
}
