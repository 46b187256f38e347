/*
 * Holds the names of a unique-id properties file and a database, plus two keys. All four can take
 * a caller-supplied prefix, so several users of this SDK in one process do not share them.
 */
package com.evvinor.bigdatasdk.model;

import android.text.TextUtils;

public class ForestConfig {

    public final static String UNIQUE_FILE_NAME = "skyworth_uniqueid.properties";
    public final static String DB_NAME = "bigdatareport.db";
    public final static String KEY_LEAVE_TIME = "leavetime";// 上次离开时间的key
    public final static String BASEINFO_UPLOADED = "BASEINFO_UPLOADED";

    /**
     * These initializers repeat the constants. Both constructors overwrite them anyway.
     */
    private String uniqueFileName = "skyworth_uniqueid.properties";
    private String dbName = "bigdatareport.db";
    private String leaveTimeKey = "leavetime";// 上次离开时间的key
    private String uploadBaseInfoKey = "BASEINFO_UPLOADED";

    /**
     * Uses the unprefixed names, e.g. "bigdatareport.db".
     */
    public ForestConfig(){
        this.uniqueFileName = UNIQUE_FILE_NAME;
        this.dbName = DB_NAME;
        this.leaveTimeKey = KEY_LEAVE_TIME;
        this.uploadBaseInfoKey = BASEINFO_UPLOADED;
    }

    /**
     * The prefix is joined with no separator. For example, "tv_" gives "tv_bigdatareport.db" and
     * "tv_leavetime". A null or empty prefix throws instead of falling back to the defaults.
     */
    public ForestConfig(String prefix) throws Exception{
        if(TextUtils.isEmpty(prefix)){
            throw new Exception("the prefix is null!");
        }
        this.uniqueFileName = prefix + UNIQUE_FILE_NAME;
        this.dbName = prefix + DB_NAME;
        this.leaveTimeKey = prefix + KEY_LEAVE_TIME;
        this.uploadBaseInfoKey = prefix + BASEINFO_UPLOADED;
    }

    public String getUniqueFileName() {
        return uniqueFileName;
    }

    /**
     * The setters accept any value, null included, without checks.
     */
    public void setUniqueFileName(String uniqueFileName) {
        this.uniqueFileName = uniqueFileName;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getLeaveTimeKey() {
        return leaveTimeKey;
    }

    public void setLeaveTimeKey(String leaveTimeKey) {
        this.leaveTimeKey = leaveTimeKey;
    }

    public String getUploadBaseInfoKey() {
        return uploadBaseInfoKey;
    }

    public void setUploadBaseInfoKey(String uploadBaseInfoKey) {
        this.uploadBaseInfoKey = uploadBaseInfoKey;
    }
}
