package org.bravinor;

import org.bravinor.db.Selector;
import org.bravinor.ex.DbException;

/**
 * A database in the application's files, whose tables are made from the entities' Table and
 * Column annotations.
 */
public interface DbManager {

    public void save(Object entity) throws DbException;

    public void saveOrUpdate(Object entity) throws DbException;

    public void delete(Object entity) throws DbException;

    public <T> Selector<T> selector(Class<T> entityType) throws DbException;

    /**
     * Drops every table; each is made again when it is next used.
     */
    public void dropDb() throws DbException;

    public interface DbUpgradeListener {
        public void onUpgrade(DbManager db, int oldVersion, int newVersion);
    }

    public static class DaoConfig {
        private String dbName = "bravinor.db";
        private int dbVersion = 1;
        private DbUpgradeListener dbUpgradeListener;

        public String getDbName() {
            return dbName;
        }

        public DaoConfig setDbName(String dbName) {
            this.dbName = dbName;
            return this;
        }

        public int getDbVersion() {
            return dbVersion;
        }

        public DaoConfig setDbVersion(int dbVersion) {
            this.dbVersion = dbVersion;
            return this;
        }

        public DbUpgradeListener getDbUpgradeListener() {
            return dbUpgradeListener;
        }

        public DaoConfig setDbUpgradeListener(DbUpgradeListener dbUpgradeListener) {
            this.dbUpgradeListener = dbUpgradeListener;
            return this;
        }
    }
}
