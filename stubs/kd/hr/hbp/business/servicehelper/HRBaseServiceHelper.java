/*
 * Stand-in for the platform's ORM helper on one entity, stored in the table t_<entity>: a field is
 * the column f<field>, a reference the column f<field>id declared as a foreign key. Whole rows are
 * loaded, each reference as the nested referenced row; saving writes a row back, or inserts it
 * when it has no id.
 */
package kd.hr.hbp.business.servicehelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDBUtil;

public class HRBaseServiceHelper {
    private final String table;

    public HRBaseServiceHelper(String entityName) {
        this.table = "t_" + entityName;
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return query(fields, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return query(fields, filters, null);
    }

    /**
     * The fields argument is not used: every column is selected and each foreign key becomes the
     * whole referenced row, unlike the platform's query, which loads only the listed properties.
     */
    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        try (Connection connection = HRDBUtil.getConnection()) {
            Map<String, String> refs = refs(connection, table);
            List<Object> params = new ArrayList<>();
            StringBuilder sql = new StringBuilder("select * from " + table + " where 1 = 1");
            for (QFilter filter : filters) {
                sql.append(" and ").append(filter.toSql(property -> column(refs, property), params));
            }
            if (orderBy != null) {
                String[] order = orderBy.split(" ", 2);
                sql.append(" order by ").append(column(refs, order[0])).append(' ').append(order.length > 1 ? order[1] : "");
            }
            return load(connection, refs, sql.toString(), params).toArray(new DynamicObject[0]);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void update(DynamicObject[] objects) {
        save(objects);
    }

    public void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            saveOne(object);
        }
    }

    public void saveOne(DynamicObject object) {
        try (Connection connection = HRDBUtil.getConnection()) {
            Map<String, String> refs = refs(connection, table);
            List<String> columns = new ArrayList<>();
            List<Object> params = new ArrayList<>();
            object.getValues().forEach((name, value) -> {
                if (!"id".equals(name)) {
                    columns.add(column(refs, name));
                    params.add(value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value);
                }
            });
            boolean insert = object.get("id") == null;
            String sql = insert
                    ? "insert into " + table + " (" + String.join(", ", columns) + ") values ("
                            + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")"
                    : "update " + table + " set " + String.join(" = ?, ", columns) + " = ? where fid = ?";
            if (!insert) {
                params.add(object.get("id"));
            }
            try (PreparedStatement statement = HRDBUtil.bind(connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS), params)) {
                statement.executeUpdate();
                ResultSet keys = statement.getGeneratedKeys();
                if (insert && keys.next()) {
                    object.set("id", keys.getLong(1));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String column(Map<String, String> refs, String property) {
        String name = "f" + (property.endsWith(".id") ? property.substring(0, property.length() - 3) : property);
        return refs.containsKey(name + "id") ? name + "id" : name;
    }

    // foreign key column -> referenced table
    private static Map<String, String> refs(Connection connection, String table) throws SQLException {
        Map<String, String> refs = new HashMap<>();
        try (ResultSet rs = connection.getMetaData().getImportedKeys(null, null, table.toUpperCase())) {
            while (rs.next()) {
                refs.put(rs.getString("FKCOLUMN_NAME").toLowerCase(), rs.getString("PKTABLE_NAME").toLowerCase());
            }
        }
        return refs;
    }

    private static List<DynamicObject> load(Connection connection, Map<String, String> refs, String sql, List<Object> params)
            throws SQLException {
        List<DynamicObject> rows = new ArrayList<>();
        try (PreparedStatement statement = HRDBUtil.bind(connection.prepareStatement(sql), params)) {
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                DynamicObject row = new DynamicObject();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    String column = rs.getMetaData().getColumnLabel(i).toLowerCase();
                    Object value = rs.getObject(i);
                    if (refs.containsKey(column)) {
                        List<DynamicObject> ref = value == null ? List.of() : load(connection, refs(connection, refs.get(column)),
                                "select * from " + refs.get(column) + " where fid = ?", List.of(value));
                        row.set(column.substring(1, column.length() - 2), ref.isEmpty() ? null : ref.get(0));
                    } else {
                        row.set(column.substring(1), value);
                    }
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
