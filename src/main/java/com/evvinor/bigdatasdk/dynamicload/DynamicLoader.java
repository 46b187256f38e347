/*
 * Produces the DexClassLoader for the SDK implementation, choosing between a downloaded jar and a
 * jar bundled in the app's assets. obtainDexClassLoader first makes sure a working copy of the
 * asset jar exists and matches the asset by base version and MD5. It then loads the newest
 * downloaded jar when that jar's recorded sdkimplversion is higher than the one in the working
 * copy's properties, and otherwise loads the working copy. getNewestDexjarlib creates the
 * DexdbManager that getDexdbManager hands to the downloader, so that getter returns null until a
 * class loader has been requested.
 */
package com.evvinor.bigdatasdk.dynamicload;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.evvinor.bigdatasdk.dynamicload.model.Dexjarlib;
import com.evvinor.bigdatasdk.util.FileUtil;
import com.evvinor.bigdatasdk.util.LogUtil;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DynamicLoader {

    public static final String PACKAGE_NAME = "com.evvinor.bigdatasdk";


    //文件夹存储管理
    private FolderManager folderManager = new FolderManager();

    //数据库
    private DexdbManager dexdbManager = null;

    /**
     * The copy check must run before the version comparison, because isDownloadDexjarNewest reads
     * its properties from the working copy. A null from the download path, caused by a missing
     * record or file, falls back to the asset jar.
     */
    public DexClassLoader obtainDexClassLoader(Context context) {
        LogUtil.log("obtainDexClassLoader");

        //创建目录树
        folderManager.createDirTree(context);

        DexClassLoader dexClassLoader = null;

        //工作路径的Jar包不存在或与Assets目录下的Jar包不一致时，将Assets目录下的Jar包复制到工作路径
        checkWhetherCopyAssetsJarToLocal(context);

        //优先上次下载的dex文件
        boolean isNewest = isDownloadDexjarNewest(context);
        if (isNewest) {
            dexClassLoader = obtainDownloadDexClassLoader(context);
        }

        //默认Dex（Assets Jar）
        if (dexClassLoader == null) {
            dexClassLoader = obtainDefaultDexClassLoader(context);
        }

        return dexClassLoader;
    }

    /**
     * True only when a download record exists and its sdkimplversion is strictly greater than the
     * working copy's. Record 5 against local 3 gives true, and 3 against 3 gives false, so the
     * bundled jar wins ties.
     */
    private boolean isDownloadDexjarNewest(final Context context) {
        LogUtil.log("isDownloadDexjarNewest");

        Dexjarlib dexjarlib = getNewestDexjarlib();
        LogUtil.log("isDownloadDexjarNewest dexjarlib : " + dexjarlib);

        if (dexjarlib == null) {
            LogUtil.log("isDownloadDexjarNewest result : false");
            return false;
        } else {
            //比较本地Jar包版本与下载Jar包版本哪个版本更新
            File localfile = getLocalFile(context);
            Properties properties = FileUtil.obtainPropertiesFromJarFile(localfile);
            String localVersion = properties.getProperty("sdkimplversion");
            LogUtil.log("isDownloadDexjarNewest local sdkimplversion : " + localVersion);
            int localVersionInt = Integer.parseInt(localVersion);
            LogUtil.log("isDownloadDexjarNewest dexjarlib.getSdkimplversion() : " + dexjarlib.getSdkimplversion());

            if (dexjarlib.getSdkimplversion() > localVersionInt) {
                LogUtil.log("isDownloadDexjarNewest result : true");
                return true;
            } else {
                //本地版本不低于下载版本
                LogUtil.log("isDownloadDexjarNewest result : false");
                return false;
            }

        }
    }

    /**
     * The optimized directory is taken from the folder manager for this record. If the file named
     * in jarpath no longer exists, null is returned.
     */
    private DexClassLoader obtainDownloadDexClassLoader(final Context context) {
        LogUtil.log("obtainDownloadDexClassLoader");

        Dexjarlib dexjarlib = getNewestDexjarlib();
        if (dexjarlib == null) {
            LogUtil.log("obtainDownloadDexClassLoader have no dexjar!");
            return null;
        }

        String jarpath = dexjarlib.getJarpath();

        File jarfile = new File(jarpath);
        if (!jarfile.exists()) {
            return null;
        }

        String optimizedDirectory = folderManager.obtainOptimizedDirectory(dexjarlib, context);
        LogUtil.log("obtainDownloadDexClassLoader optimizedDirectory : " + optimizedDirectory);

        DexClassLoader dexClassLoader = new DexClassLoader(jarpath, optimizedDirectory, null, context.getClassLoader());

        return dexClassLoader;
    }

    /**
     * Replaces dexdbManager with a new instance on every call; this is the only place the field is
     * set.
     */
    private Dexjarlib getNewestDexjarlib() {
        dexdbManager = new DexdbManager();
        return dexdbManager.obtainLatestDexjarlib();
    }


    /**
     * Rebuilds the directory tree first and uses the shared optimized folder rather than a
     * per-record one; the elapsed time is only logged.
     */
    private DexClassLoader obtainDefaultDexClassLoader(final Context context) {
        LogUtil.log("obtainDefaultDexClassLoader");

        long starttime = SystemClock.uptimeMillis();
        folderManager.createDirTree(context);
        String optimizedDirectory = folderManager.obtainOptimizedFolder(context).getAbsolutePath();
        File localfile = getLocalFile(context);
        DexClassLoader dexClassLoader = new DexClassLoader(localfile.getAbsolutePath(), optimizedDirectory, null, context.getClassLoader());

        long endtime = SystemClock.uptimeMillis();
        long interval = endtime - starttime;
        LogUtil.log("obtainDefaultDexClassLoader interval : " + interval);

        return dexClassLoader;
    }

    /*
    * 本地Jar包基版本正确且与Assets Jar包MD5一致时不复制，
    * 否则删除本地Jar包和优化文件后重新从Assets复制
    * */
    private void checkWhetherCopyAssetsJarToLocal(final Context context) {
        LogUtil.log("checkWhetherCopyAssetsJarToLocal");

        File localfile = getLocalFile(context);
        if (localfile.exists()) {
            // The MD5 comparison runs only when the base version check passes, since &&
            // short-circuits.
            boolean isNotNeedCopyDefaultJar = checkLocalDexJarBaseVersionRight(localfile)
                    && checkLocalDexJarEqualAssetsDexjar(context, localfile);
            LogUtil.log("checkWhetherCopyAssetsJarToLocal isNotNeedCopyDefaultJar : " + isNotNeedCopyDefaultJar);

            // A mismatching copy is deleted along with all optimized output, so no optimized file
            // from the old jar remains, and the asset is then copied again.
            if (!isNotNeedCopyDefaultJar) {
                localfile.delete();
                deleteOptimizedFiles(context);
                copyDefaultDexJarFileToLocal(context, localfile);
            }

        } else {
            copyDefaultDexJarFileToLocal(context, localfile);
        }
    }

    /**
     * The fixed location of the working copy: the default folder joined with
     * FolderManager.DEFAULT_NAME.
     */
    private File getLocalFile(final Context context) {
        return new File(folderManager.obtainDefaultFolder(context) + File.separator + FolderManager.DEFAULT_NAME);
    }

    /**
     * An IOException while opening or copying is only logged, and the stream is closed in finally
     * either way.
     */
    private void copyDefaultDexJarFileToLocal(final Context context, File localjar) {
        LogUtil.log("copyDefaultDexJarFileToLocal");

        long starttime = SystemClock.uptimeMillis();
        InputStream input = null;

        try {
            input = context.getAssets().open(FolderManager.DEFAULT_PATH);

            FileUtil.copyAssetFileToLocal(input, localjar);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        long endtime = SystemClock.uptimeMillis();
        long interval = endtime - starttime;
        LogUtil.log("copyDefaultDexJarFileToLocal interval : " + interval);
    }

    public FolderManager getFolderManager() {
        return folderManager;
    }

    /**
     * Returns the instance created by the last getNewestDexjarlib call, or null before the first
     * one.
     */
    public DexdbManager getDexdbManager() {
        return dexdbManager;
    }

    /**
     * All three properties must be present. The package name must equal PACKAGE_NAME ignoring
     * case, and the base version must be exactly 10009, so a jar that declares 10008 is replaced.
     */
    private boolean checkLocalDexJarBaseVersionRight(File localjar) {

        Properties properties = FileUtil.obtainPropertiesFromJarFile(localjar);

        String sdkbaseversion = properties.getProperty("sdkbaseversion");
        String sdkimplversion = properties.getProperty("sdkimplversion");
        String sdkpackagename = properties.getProperty("sdkpackagename");

        if (TextUtils.isEmpty(sdkpackagename)
                || TextUtils.isEmpty(sdkbaseversion)
                || TextUtils.isEmpty(sdkimplversion)) {
            LogUtil.log("checkLocalDexJarBaseVersionRight jarfile error!");
            return false;
        }

        int baseversionInt = Integer.parseInt(sdkbaseversion);

        if (PACKAGE_NAME.equalsIgnoreCase(sdkpackagename)
                && baseversionInt == 10009) {
            return true;
        } else {
            LogUtil.log("checkLocalDexJarBaseVersionRight jarfile version error!");
            return false;
        }

    }

    /**
     * False unless both hashes are non-empty and equal ignoring case. An IOException, for example
     * when the asset is missing, also gives false, which leads to another copy attempt.
     */
    private boolean checkLocalDexJarEqualAssetsDexjar(final Context context, File localjar) {
        LogUtil.log("checkLocalDexJarEqualAssetsDexjar");

        boolean result = false;

        long starttime = SystemClock.uptimeMillis();
        InputStream input = null;

        try {

            String filemd5 = FileUtil.calculateMD5(localjar.getAbsolutePath());
            input = context.getAssets().open(FolderManager.DEFAULT_PATH);
            String assetFileMd5 = FileUtil.calculateMD5OfInputStream(input);

            //MD5比较
            if (!TextUtils.isEmpty(filemd5) && !TextUtils.isEmpty(assetFileMd5)
                    && filemd5.equalsIgnoreCase(assetFileMd5)) {

                result = true;
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        long endtime = SystemClock.uptimeMillis();
        long interval = endtime - starttime;
        LogUtil.log("checkLocalDexJarEqualAssetsDexjar interval : " + interval);
        LogUtil.log("checkLocalDexJarEqualAssetsDexjar the implement jar is equal assets jar : result : " + result);

        return result;
    }

    /**
     * Clears optimized output for all jars, unlike deleteOptimizedFile, which acts on one record.
     */
    public void deleteOptimizedFiles(final Context context) {
        LogUtil.log("deleteOptimizedFiles");
        folderManager.deleteOptimizedFiles(context);
    }

    public void deleteOptimizedFile(final Dexjarlib dexjarlib, final Context context) {
        LogUtil.log("deleteOptimizedFile dexjarlib : " + dexjarlib);
        folderManager.deleteOptimizedFile(dexjarlib, context);
    }

    public void deleteUpdateJarFile(final Dexjarlib dexjarlib) {
        LogUtil.log("deleteUpdateJarFile dexjarlib : " + dexjarlib);
        folderManager.deleteUpdateJarFile(dexjarlib);
    }


}
