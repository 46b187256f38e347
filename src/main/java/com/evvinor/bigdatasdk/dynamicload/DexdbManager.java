/*
 * Wraps an xUtils database that stores one Dexjarlib record per downloaded jar. The write helpers
 * save, update or delete any entity and only log failures. The query helpers order records by
 * sdkimplversion: the lowest is found for pruning and the highest under base version 10009 for
 * loading. Every failure is caught, so callers get null or a zero count rather than an exception.
 */
package com.evvinor.bigdatasdk.dynamicload;

import com.evvinor.bigdatasdk.dynamicload.model.Dexjarlib;
import com.evvinor.bigdatasdk.util.LogUtil;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

public class DexdbManager {

    //数据库版本
    public static final int DB_VERSION = 1;

    //数据库名称
    public static final String DB_NAME = "dexjarfile.db";

    private DbManager mDbManager;

    public DexdbManager() {
        //配置数据库
        DbManager.DaoConfig daoConfig = new DbManager.DaoConfig();
        daoConfig.setDbName(DB_NAME)
                .setDbVersion(DB_VERSION);
        // Any change of DB_VERSION drops the whole database, so all stored jar records are lost
        // rather than migrated.
        daoConfig.setDbUpgradeListener(new DbManager.DbUpgradeListener() {
            @Override
            public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
                try {
                    db.dropDb();
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        });

        mDbManager = x.getDb(daoConfig);
    }

    public void save(Object entity) {
        try {
            mDbManager.save(entity);
        } catch (DbException e) {
            e.printStackTrace();
            LogUtil.logError("save error : " + e.getMessage());
        }
    }

    public void delete(Object entity) {
        try {
            mDbManager.delete(entity);
        } catch (DbException e) {
            e.printStackTrace();
            LogUtil.logError("save delete : " + e.getMessage());
        }
    }

    public void saveOrUpdate(Object entity) {
        try {
            mDbManager.saveOrUpdate(entity);
        } catch (DbException e) {
            e.printStackTrace();
            LogUtil.logError("saveOrUpdate error : " + e.getMessage());
        }
    }

    /**
     * Returns 0 when the query fails, so the downloader's pruning treats a failed count like an
     * empty table and removes nothing.
     */
    public long obtainCountOfDexjar() {
        long count = 0;
        try {
            count = mDbManager.selector(Dexjarlib.class).count();
        } catch (DbException e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Ascending order puts the lowest sdkimplversion first, so this removes the oldest
     * implementation; on an empty table nothing happens.
     */
    public void deleteOldDexjar() {
        try {
            Dexjarlib dexjarlib = mDbManager.selector(Dexjarlib.class).orderBy("sdkimplversion").findFirst();
            if (dexjarlib != null) {
                mDbManager.delete(dexjarlib);
            }

        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public Dexjarlib obtainOldDexjarlib() {
        Dexjarlib dexjarlib = null;

        try {
            dexjarlib = mDbManager.selector(Dexjarlib.class).orderBy("sdkimplversion").findFirst();
        } catch (DbException e) {
            e.printStackTrace();
        }

        return dexjarlib;
    }

    /**
     * Returns null when no record has base version 10009 or the query fails; orderBy with true
     * sorts descending, so records at versions 2, 5 and 4 yield the one at 5.
     */
    public Dexjarlib obtainLatestDexjarlib() {
        Dexjarlib dexjarlib = null;

        try {
            //同一基版本下实现版本号最高的一条
            dexjarlib = mDbManager.selector(Dexjarlib.class).where("sdkbaseversion", "=", 10009)
                    .orderBy("sdkimplversion", true).findFirst();
        } catch (DbException e) {
            e.printStackTrace();
        }

        return dexjarlib;
    }
}
