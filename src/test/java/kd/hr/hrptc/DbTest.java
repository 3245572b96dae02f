/*
 * A fresh in-memory database and index folder for each test, holding the users Ann (1) and Bob (2)
 * and report 1 on employees (Eve in Sales, Tom in Ops) with the department as an admin org F7 field.
 */
package kd.hr.hrptc;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.db.DBRoute;
import kd.hr.hbp.common.util.HRDBUtil;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

public abstract class DbTest {
    /**
     * Static, so each test gets a database name of its own: the third test to run opens
     * jdbc:h2:mem:test3.
     */
    private static int databases;
    @TempDir
    protected Path esDir;

    @BeforeEach
    void createDatabase() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database after its last connection closes; without
        // it the data inserted by one sql call would be gone before the next query.
        System.setProperty("hr.db.url", "jdbc:h2:mem:test" + ++databases + ";DB_CLOSE_DELAY=-1");
        System.setProperty("hr.es.dir", esDir.toString());
        // The department table is created before employees because fdeptid references it; that
        // foreign key is what makes the helper load dept as a nested row, so the path dept.name
        // resolves.
        sql("INSERT INTO t_bos_user VALUES (1, 'Ann'), (2, 'Bob')",
                "CREATE TABLE t_demo_dept (fid BIGINT PRIMARY KEY, fnumber VARCHAR(20), fname VARCHAR(50))",
                "CREATE TABLE t_demo_emp (fid BIGINT PRIMARY KEY, fname VARCHAR(50), fdeptid BIGINT REFERENCES t_demo_dept (fid))",
                "INSERT INTO t_demo_dept VALUES (1, 'D1', 'Sales'), (2, 'D2', 'Ops')",
                "INSERT INTO t_demo_emp VALUES (1, 'Eve', 1), (2, 'Tom', 2)",
                "INSERT INTO t_hrptmc_anobj VALUES (1, 'demo_emp')",
                "INSERT INTO t_hrptmc_anobjfield VALUES (1, 1, 'name', 'name', NULL, FALSE), (2, 1, 'dept', 'dept.name', 'demo_dept', TRUE)",
                "INSERT INTO t_hrptmc_report VALUES (1, 'EmpRpt', 1), (2, 'Other', 1)");
    }

    /**
     * Statements run in order on one connection; the first one that fails throws and the rest are
     * not run.
     */
    protected static void sql(String... statements) throws Exception {
        try (Connection connection = HRDBUtil.getConnection(); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    // each row as its columns joined by |
    protected static List<String> rows(String sql) {
        // StringJoiner writes a null column as the text null, so a row with an empty and a null
        // column reads like "3|c||null".
        return HRDBUtil.query(DBRoute.of("hr"), sql, null, rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                StringJoiner row = new StringJoiner("|");
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getString(i));
                }
                rows.add(row.toString());
            }
            return rows;
        });
    }

    protected List<String> documents(String esIndex) throws Exception {
        // Throws NoSuchFileException when nothing was ever written to that index.
        return Files.readAllLines(esDir.resolve(esIndex + ".json"));
    }
}
