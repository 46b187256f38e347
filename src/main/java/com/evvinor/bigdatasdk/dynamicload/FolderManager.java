package com.evvinor.bigdatasdk.dynamicload;

import android.content.Context;

import com.evvinor.bigdatasdk.dynamicload.model.Dexjarlib;
import com.evvinor.bigdatasdk.util.FileUtil;
import com.evvinor.bigdatasdk.util.LogUtil;

import java.io.File;

/**
 * file's path
 * <p>
 * /data/data/<packageName>/files/forestdatareport/assets/[**.jar]
 * <p>
 * forestdatareport/optimized/[**.jar  name directory]/[** .dex etc ...]
 * forestdatareport/update/[**.jar]
 * <p>
 * <p>
 * |--forestdatareport
 * |--optimized
 * |--update
 * |--ForestDataReportImpl.jar
 *
 */
public class FolderManager {

    public static final String DEFAULT_NAME = "ForestDataReportImpl.jar";
    /**
     * Relative to the assets, e.g. "forestdatareport/ForestDataReportImpl.jar".
     */
    public static final String DEFAULT_PATH = "forestdatareport" + File.separator + DEFAULT_NAME;
    private static final String DIR_ROOT = "forestdatareport";
    /**
     * 优化 路径 存放 解压缩文件 dex文件 ，用来执行dex文件
     */
    private static final String DIR_OPTIMIZED = "optimized";
    /**
     * 默认的 jar 包路径
     */
    private static final String DIR_DEFAULT = "assets";
    /**
     * 更新 路径 存放 下载jar包
     */
    private static final String DIR_UPDATE = "update";
    /**
     * Downloaded jars are named DEXJAR_NAME + DEXJAR_SPLIT + version + DEXJAR_SUFFIX, e.g. version
     * 5 gives "ForestDataReportImpl_5.jar".
     */
    public static final String DEXJAR_NAME = "ForestDataReportImpl";
    public static final String DEXJAR_SUFFIX = ".jar";
    public static final String DEXJAR_SPLIT = "_";

    private String rootpath = null;
    private String optimizedpath = null;
    private String updatepath = null;


    /**
     * create the file dir tree
     *
     * @param context
     */
    public void createDirTree(Context context) {
        LogUtil.log("createDirTree");
        // Order matters. createFolder uses mkdir, which makes only the last path level, so each
        // parent must exist before its children.
        createFolder(context.getFilesDir());
        createFolder(obtainRootFolder(context));
        createFolder(obtainDefaultFolder(context));
        createFolder(obtainOptimizedFolder(context));
        createFolder(obtainUpdateFolder(context));
    }

    /**
     * create dir
     *
     * @param datafolder
     */
    public void createFolder(File datafolder) {
        // A failed mkdir is only logged and never thrown. Callers cannot tell from here whether
        // the folder exists.
        if (!datafolder.exists()) {
            boolean flag = datafolder.mkdir();
            LogUtil.log("createFolder " + datafolder.getAbsolutePath() + " flag : " + flag);
        }
    }

    /**
     * get Root Folder
     *
     * @param context
     * @return
     */
    public File obtainRootFolder(Context context) {
        String path = context.getFilesDir().getAbsolutePath() + File.separator + DIR_ROOT;
        // Each obtain* call also caches its path in a field. getRootpath, getOptimizedpath and
        // getUpdatepath return null until the matching obtain* has run.
        setRootpath(path);
        File folder = new File(path);
        return folder;
    }

    /**
     * get default Folder
     *
     * @param context
     * @return
     */
    public File obtainDefaultFolder(Context context) {
        File folder = obtainRootFolder(context);
        String path = folder.getAbsolutePath() + File.separator + DIR_DEFAULT;
        File filefold = new File(path);
        return filefold;
    }

    /**
     * get optimized Folder
     *
     * @param context
     * @return
     */
    public File obtainOptimizedFolder(Context context) {
        File folder = obtainRootFolder(context);
        String path = folder.getAbsolutePath() + File.separator + DIR_OPTIMIZED;
        setOptimizedpath(path);
        File filefold = new File(path);
        return filefold;
    }

    /**
     * get the optimized directory of a jar, named after the jar file
     *
     * @param dexjarlib
     * @param context
     * @return
     */
    public String obtainOptimizedDirectory(Dexjarlib dexjarlib, Context context) {
        String path = obtainOptimizedFolder(context).getAbsolutePath();
        File jarfile = new File(dexjarlib.getJarpath());
        // The subfolder is named after the whole jar file name, suffix included. For example,
        // ".../update/ForestDataReportImpl_5.jar" gives "optimized/ForestDataReportImpl_5.jar".
        path = path + File.separator + jarfile.getName();
        FileUtil.createFolder(path);
        return path;
    }

    /**
     * get update Folder
     *
     * @param context
     * @return
     */
    public File obtainUpdateFolder(Context context) {
        File folder = obtainRootFolder(context);
        String path = folder.getAbsolutePath() + File.separator + DIR_UPDATE;
        setUpdatepath(path);
        File filefold = new File(path);
        return filefold;
    }

    public String getRootpath() {
        return rootpath;
    }

    public void setRootpath(String rootpath) {
        this.rootpath = rootpath;
    }

    public String getOptimizedpath() {
        return optimizedpath;
    }

    public void setOptimizedpath(String optimizedpath) {
        this.optimizedpath = optimizedpath;
    }

    public String getUpdatepath() {
        return updatepath;
    }

    public void setUpdatepath(String updatepath) {
        this.updatepath = updatepath;
    }

    /**
     * obtain Download File Name
     *
     * @param dexjarlib
     * @return
     */
    public String obtainDownloadFileName(Dexjarlib dexjarlib) {
        // Depends on updatepath having been cached by obtainUpdateFolder or createDirTree. The
        // name comes from sdkimplversion, not from jarpath.
        String path = getUpdatepath();
        path = path + File.separator + DEXJAR_NAME + DEXJAR_SPLIT + dexjarlib.getSdkimplversion() + DEXJAR_SUFFIX;
        return path;
    }

    public void deleteOptimizedFiles(Context context) {
        FileUtil.deleteFiles(obtainOptimizedFolder(context));
        // The optimized folder is made again so that later per-jar directories have an existing
        // parent.
        createFolder(obtainOptimizedFolder(context));
    }

    /**
     * delete optimized[**.jar  name directory] Files
     *
     * @param dexjarlib
     * @param context
     */
    public void deleteOptimizedFile(Dexjarlib dexjarlib, Context context) {
        // obtainOptimizedDirectory also creates this directory before it is deleted.
        String dir = obtainOptimizedDirectory(dexjarlib, context);
        File fold = new File(dir);
        FileUtil.deleteFiles(fold);
    }

    /**
     * delete old version jar pack
     *
     * @param dexjarlib
     */
    public void deleteUpdateJarFile(Dexjarlib dexjarlib) {
        LogUtil.log("DexjarDownloader deleteOldDexjar dexjarlib : " + dexjarlib);
        // Targets the versioned name in the update folder. The lib's own jarpath is not used.
        String path = obtainDownloadFileName(dexjarlib);
        File file = new File(path);
        FileUtil.deleteFiles(file);
    }
}
