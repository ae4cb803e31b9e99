// Stand-in for xUtils 2's WhereBuilder: a WHERE condition whose values are kept as SQL parameters.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class WhereBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<String> args = new ArrayList<String>();

    private WhereBuilder() {
    }

    /**
     * Here the only public way in is an empty builder, and conditions can be added only through
     * the package-private append. xUtils 2 also offers b(column, op, value) and public and and or
     * methods for chaining conditions.
     */
    public static WhereBuilder b() {
        return new WhereBuilder();
    }

    WhereBuilder append(String logic, String column, String op, Object value) {
        if (sql.length() > 0) {
            sql.append(' ').append(logic).append(' ');
        }
        String name = "\"" + column + "\"";
        String operator = op.trim().toUpperCase();
        if (operator.equals("IN") || operator.equals("NOT IN")) {
            Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
            if (values == null || values.isEmpty()) {
                sql.append(operator.equals("IN") ? "0" : "1");
                return this;
            }
            sql.append(name).append(' ').append(operator).append(" (");
            int i = 0;
            for (Object item : values) {
                sql.append(i++ > 0 ? ",?" : "?");
                args.add(toArg(item));
            }
            sql.append(')');
        } else if (value == null) {
            sql.append(name).append(operator.equals("=") ? " IS NULL" : " IS NOT NULL");
        } else {
            sql.append(name).append(' ').append(operator).append(" ?");
            args.add(toArg(value));
        }
        return this;
    }

    String getSql() {
        return sql.toString();
    }

    List<String> getArgs() {
        return args;
    }

    private static String toArg(Object value) {
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return String.valueOf(value);
    }
}
