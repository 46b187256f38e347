package org.bravinor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import org.bravinor.DbManager;
import org.bravinor.db.annotation.Column;
import org.bravinor.db.annotation.Table;
import org.bravinor.ex.DbException;
import org.bravinor.x;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * DbManager on Android's SQLite: one instance for each database file.
 */
public final class DbManagerImpl implements DbManager {

    private static final HashMap<String, DbManagerImpl> DAO_MAP = new HashMap<String, DbManagerImpl>();

    private final SQLiteDatabase database;

    // tables known to exist
    private final HashSet<String> tables = new HashSet<String>();

    private DbManagerImpl(DaoConfig daoConfig) {
        database = x.app().openOrCreateDatabase(daoConfig.getDbName(), Context.MODE_PRIVATE, null);
    }

    public static synchronized DbManager getInstance(DaoConfig daoConfig) {
        String path = x.app().getDatabasePath(daoConfig.getDbName()).getPath();
        DbManagerImpl dao = DAO_MAP.get(path);
        if (dao == null || !dao.database.isOpen()) {
            dao = new DbManagerImpl(daoConfig);
            DAO_MAP.put(path, dao);
        }

        int oldVersion = dao.database.getVersion();
        int newVersion = daoConfig.getDbVersion();
        if (oldVersion != newVersion) {
            // a new database (version 0) has nothing to upgrade
            if (oldVersion != 0 && daoConfig.getDbUpgradeListener() != null) {
                daoConfig.getDbUpgradeListener().onUpgrade(dao, oldVersion, newVersion);
            }
            dao.database.setVersion(newVersion);
        }
        return dao;
    }

    @Override
    public void save(Object entity) throws DbException {
        insert(entity, SQLiteDatabase.CONFLICT_ABORT);
    }

    @Override
    public void saveOrUpdate(Object entity) throws DbException {
        insert(entity, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Inserts the entity; a conflict on its id fails (ABORT) or replaces the row (REPLACE).
     */
    private void insert(Object entity, int conflictAlgorithm) throws DbException {
        try {
            long rowId = database.insertWithOnConflict(checkTable(entity.getClass()), null, toValues(entity),
                    conflictAlgorithm);
            setAutoId(entity, rowId);
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    @Override
    public void delete(Object entity) throws DbException {
        try {
            String table = checkTable(entity.getClass());
            Field id = idField(entity.getClass());
            database.delete(table, "\"" + id.getAnnotation(Column.class).name() + "\" = ?",
                    new String[]{String.valueOf(id.get(entity))});
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    @Override
    public <T> Selector<T> selector(Class<T> entityType) throws DbException {
        try {
            return new Selector<T>(this, entityType, checkTable(entityType));
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    @Override
    public synchronized void dropDb() throws DbException {
        try {
            Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                    + " AND name <> 'android_metadata' AND name NOT LIKE 'sqlite_%'", null);
            List<String> names = new ArrayList<String>();
            try {
                while (cursor.moveToNext()) {
                    names.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
            for (String name : names) {
                database.execSQL("DROP TABLE \"" + name + "\"");
            }
            tables.clear();
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    <T> T findFirst(Class<T> entityType, String sql, String[] args) throws DbException {
        try {
            Cursor cursor = database.rawQuery(sql, args);
            try {
                if (!cursor.moveToFirst()) {
                    return null;
                }
                T entity = entityType.getDeclaredConstructor().newInstance();
                for (Field field : columns(entityType)) {
                    int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
                    Class<?> type = field.getType();
                    if (cursor.isNull(index)) {
                        continue;
                    } else if (type == int.class || type == Integer.class) {
                        field.set(entity, cursor.getInt(index));
                    } else if (type == long.class || type == Long.class) {
                        field.set(entity, cursor.getLong(index));
                    } else {
                        field.set(entity, cursor.getString(index));
                    }
                }
                return entity;
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    long count(String sql, String[] args) throws DbException {
        try {
            Cursor cursor = database.rawQuery(sql, args);
            try {
                return cursor.moveToFirst() ? cursor.getLong(0) : 0;
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /**
     * Makes the entity's table when it is missing, then runs its onCreated SQL.
     */
    private synchronized String checkTable(Class<?> entityType) {
        Table table = entityType.getAnnotation(Table.class);
        String name = table.name();
        if (tables.contains(name)) {
            return name;
        }

        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{name});
        boolean exists;
        try {
            exists = cursor.moveToFirst() && cursor.getLong(0) > 0;
        } finally {
            cursor.close();
        }

        if (!exists) {
            StringBuilder sql = new StringBuilder("CREATE TABLE \"").append(name).append("\" (");
            List<Field> fields = columns(entityType);
            for (int i = 0; i < fields.size(); i++) {
                Column column = fields.get(i).getAnnotation(Column.class);
                sql.append(i == 0 ? "\"" : ", \"").append(column.name()).append("\" ");
                sql.append(fields.get(i).getType() == String.class ? "TEXT" : "INTEGER");
                if (column.isId()) {
                    sql.append(column.autoGen() ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
                }
            }
            database.execSQL(sql.append(')').toString());
            if (!TextUtils.isEmpty(table.onCreated())) {
                database.execSQL(table.onCreated());
            }
        }
        tables.add(name);
        return name;
    }

    private static List<Field> columns(Class<?> entityType) {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : entityType.getDeclaredFields()) {
            if (field.getAnnotation(Column.class) != null) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static Field idField(Class<?> entityType) {
        for (Field field : columns(entityType)) {
            if (field.getAnnotation(Column.class).isId()) {
                return field;
            }
        }
        throw new IllegalArgumentException("no id column in " + entityType.getName());
    }

    /**
     * An unset (0) id of an autoGen column is left to the database.
     */
    private static ContentValues toValues(Object entity) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (Field field : columns(entity.getClass())) {
            Column column = field.getAnnotation(Column.class);
            Object value = field.get(entity);
            if (column.isId() && column.autoGen() && ((Number) value).longValue() == 0) {
                continue;
            }
            if (value instanceof Integer || value instanceof Long) {
                values.put(column.name(), ((Number) value).longValue());
            } else {
                values.put(column.name(), value == null ? null : value.toString());
            }
        }
        return values;
    }

    private static void setAutoId(Object entity, long rowId) throws IllegalAccessException {
        Field id = idField(entity.getClass());
        if (id.getAnnotation(Column.class).autoGen()) {
            if (id.getType() == long.class || id.getType() == Long.class) {
                id.set(entity, rowId);
            } else {
                id.set(entity, (int) rowId);
            }
        }
    }
}
