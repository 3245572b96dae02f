/*
 * Stand-in for the platform's database access: JDBC on the database that the setting hr.db.url
 * names (default: an in-memory H2 database). The first connection to a database creates the
 * module's tables from schema.sql and the tables that only this stand-in reads.
 */
package kd.hr.hbp.common.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBRoute;

public class HRDBUtil {
    // Permission rules: no field is a report data rule, a field without struct a field rule.
    private static final String PLATFORM_SCHEMA = "CREATE TABLE IF NOT EXISTS t_perm_rule (fuserid BIGINT, freportid BIGINT,"
            + " ffieldid BIGINT, fstructid BIGINT, fproperty VARCHAR(100), fcp VARCHAR(10), fvalue VARCHAR(200));"
            + "CREATE TABLE IF NOT EXISTS t_perm_superuser (fuserid BIGINT PRIMARY KEY)";
    private static final Set<String> CREATED = ConcurrentHashMap.newKeySet();

    public interface ResultSetHandler<T> {
        T handle(ResultSet rs) throws SQLException;
    }

    public static Connection getConnection() throws SQLException {
        String url = System.getProperty("hr.db.url", "jdbc:h2:mem:hr;DB_CLOSE_DELAY=-1");
        Connection connection = DriverManager.getConnection(url);
        if (CREATED.add(url)) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
                statement.execute(PLATFORM_SCHEMA);
            }
        }
        return connection;
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection connection = getConnection();
             PreparedStatement statement = bind(connection.prepareStatement(sql), params == null ? List.of() : Arrays.asList(params))) {
            try (ResultSet rs = statement.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static PreparedStatement bind(PreparedStatement statement, List<?> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            statement.setObject(i + 1, params.get(i));
        }
        return statement;
    }
}
