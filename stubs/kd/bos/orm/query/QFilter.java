/*
 * Stand-in for the platform's query filter: property, compare operator and value, with other
 * filters ORed in. It becomes SQL with parameters; "in" takes a collection.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter or(QFilter filter) {
        ors.add(filter);
        return this;
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        copy.ors.addAll(ors);
        return copy;
    }

    public String toSerializedString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        ors.forEach(filter -> text.append(" or ").append(filter.toSerializedString()));
        return text.toString();
    }

    /**
     * The SQL of this filter, its values added to params; column turns a property into its column.
     */
    public String toSql(Function<String, String> column, List<Object> params) {
        StringBuilder sql = new StringBuilder("(" + column.apply(property) + " " + cp);
        if ("in".equals(cp)) {
            Collection<?> values = (Collection<?>) value;
            sql.append(" (").append(String.join(",", Collections.nCopies(values.size(), "?"))).append(')');
            params.addAll(values);
        } else {
            sql.append(" ?");
            params.add(value);
        }
        ors.forEach(filter -> sql.append(" or ").append(filter.toSql(column, params)));
        return sql.append(')').toString();
    }
}
