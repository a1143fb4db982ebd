// Stand-in for the maker's shared library (luwa.marlin.database): the Pegeldaten database, here the
// HSQLDB stand-in (see stubs.PegeldatenServer), reached with the settings PEGELDATEN_DB_URL,
// PEGELDATEN_DB_USER and PEGELDATEN_DB_PASSWORD. Its connections adapt two things to Oracle's
// behaviour: an empty executeBatch() answers an empty array, and the DATE differences of the curve
// transition SQL are computed as a number of days, not as an HSQLDB interval.
package luwa.marlin.database;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Optional;

import javax.sql.DataSource;

import org.hsqldb.jdbc.JDBCDataSource;

public final class PegeldatenDatenbank {

    private final String url;
    private final String user;
    private final String password;

    private PegeldatenDatenbank(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public static PegeldatenDatenbank fromSystemEnvironment() {
        return new PegeldatenDatenbank(
                setting("PEGELDATEN_DB_URL", "jdbc:hsqldb:hsql://localhost:9001/pegeldaten"),
                setting("PEGELDATEN_DB_USER", "SA"),
                setting("PEGELDATEN_DB_PASSWORD", ""));
    }

    private static String setting(String name, String standard) {
        return Optional.ofNullable(System.getenv(name)).orElse(standard);
    }

    /**
     * Its connections answer an executeBatch() with nothing batched by an empty array, as
     * Oracle's driver does; HSQLDB would throw.
     */
    public DataSource createAsDataSource() throws SQLException {
        JDBCDataSource hsqldb = new JDBCDataSource();
        hsqldb.setUrl(url);
        hsqldb.setUser(user);
        hsqldb.setPassword(password);
        return proxy(DataSource.class, (proxy, method, args) -> {
            Object result = invoke(method, hsqldb, args);
            return result instanceof Connection ? proxy(Connection.class, connectionHandler((Connection) result)) : result;
        });
    }

    private static InvocationHandler connectionHandler(Connection connection) {
        return (proxy, method, args) -> {
            if (method.getName().equals("prepareStatement")) {
                args[0] = alsTage((String) args[0]);
            }
            Object result = invoke(method, connection, args);
            if (result instanceof Statement) {
                return proxy(method.getReturnType(), statementHandler(result));
            }
            return result;
        };
    }

    /** Oracle subtracts DATEs as days; HSQLDB makes an interval that overflows for larger factors. */
    private static String alsTage(String sql) {
        return sql
                .replace("(CAST(? AS DATE) - zeit)", "(DATEDIFF('second', zeit, CAST(? AS DATE)) / 86400e0)")
                .replace("(zeit - CAST(? AS DATE))", "(DATEDIFF('second', CAST(? AS DATE), zeit) / 86400e0)");
    }

    private static InvocationHandler statementHandler(Object statement) {
        boolean[] batched = {false};
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "addBatch":
                    batched[0] = true;
                    break;
                case "clearBatch":
                    batched[0] = false;
                    break;
                case "executeBatch":
                    if (!batched[0]) {
                        return new int[0];
                    }
                    batched[0] = false;
                    break;
                default:
                    break;
            }
            return invoke(method, statement, args);
        };
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(PegeldatenDatenbank.class.getClassLoader(), new Class<?>[] {type}, handler);
    }

    private static Object invoke(Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
