/*
 * A persisted record describing one downloadable implementation jar. The xUtils db annotations map
 * each field to one column of table "Dexjarlib". FolderManager builds paths from two fields:
 * sdkimplversion names the download file in the update folder, and the file name at the end of
 * jarpath names the jar's subfolder under optimized.
 */
package com.evvinor.bigdatasdk.dynamicload.model;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * Persisted through the xUtils db annotations, one column per field.
 */
@Table(name = "Dexjarlib", onCreated = "")
public class Dexjarlib {

    /**
     * autoGen is false, so the caller must set the id before saving. isId makes it the primary
     * key, so two records with the same id share one row.
     */
    @Column(name = "id", autoGen = false, isId = true)
    private int id;
    @Column(name = "sdkpackagename")
    private String sdkpackagename;//sdk包名
    @Column(name = "sdkbaseversion")
    private int sdkbaseversion;   //sdk基础模块版本号
    /**
     * For example, with version 3, FolderManager.obtainDownloadFileName gives
     * "<update>/ForestDataReportImpl_3.jar".
     */
    @Column(name = "sdkimplversion")
    private int sdkimplversion;    //sdk实现版本号
    @Column(name = "createtime")
    private long createtime;
    @Column(name = "size")
    private int size;
    @Column(name = "md5")
    private String md5;
    @Column(name = "sdkurl")
    private String sdkurl;
    /**
     * Only the last path segment is used for the optimized subfolder. For example,
     * ".../update/ForestDataReportImpl_3.jar" maps to "optimized/ForestDataReportImpl_3.jar/".
     */
    @Column(name = "jarpath")
    private String jarpath;

    public String getSdkurl() {
        return sdkurl;
    }

    public void setSdkurl(String sdkurl) {
        this.sdkurl = sdkurl;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSdkpackagename() {
        return sdkpackagename;
    }

    public void setSdkpackagename(String sdkpackagename) {
        this.sdkpackagename = sdkpackagename;
    }

    public int getSdkbaseversion() {
        return sdkbaseversion;
    }

    public void setSdkbaseversion(int sdkbaseversion) {
        this.sdkbaseversion = sdkbaseversion;
    }

    public int getSdkimplversion() {
        return sdkimplversion;
    }

    public void setSdkimplversion(int sdkimplversion) {
        this.sdkimplversion = sdkimplversion;
    }

    public long getCreatetime() {
        return createtime;
    }

    public void setCreatetime(long createtime) {
        this.createtime = createtime;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getJarpath() {
        return jarpath;
    }

    public void setJarpath(String jarpath) {
        this.jarpath = jarpath;
    }
}
