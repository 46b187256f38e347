package org.bravinor.db;

import org.bravinor.ex.DbException;

/**
 * A query on one entity's table: a condition and an order.
 */
public final class Selector<T> {

    private final DbManagerImpl db;
    private final Class<T> entityType;
    private final String table;

    private String where;
    private String[] whereArgs;
    private String orderBy;

    Selector(DbManagerImpl db, Class<T> entityType, String table) {
        this.db = db;
        this.entityType = entityType;
        this.table = table;
    }

    /**
     * @param op a comparison of SQL, such as "=", "<>" or ">"
     */
    public Selector<T> where(String columnName, String op, Object value) {
        where = "\"" + columnName + "\" " + op + " ?";
        whereArgs = new String[]{String.valueOf(value)};
        return this;
    }

    public Selector<T> orderBy(String columnName) {
        return orderBy(columnName, false);
    }

    public Selector<T> orderBy(String columnName, boolean desc) {
        orderBy = "\"" + columnName + "\"" + (desc ? " DESC" : "");
        return this;
    }

    public T findFirst() throws DbException {
        return db.findFirst(entityType, sql("*") + " LIMIT 1", whereArgs);
    }

    public long count() throws DbException {
        return db.count(sql("COUNT(*)"), whereArgs);
    }

    private String sql(String columns) {
        StringBuilder sql = new StringBuilder("SELECT ").append(columns).append(" FROM \"").append(table).append('"');
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        return sql.toString();
    }
}
