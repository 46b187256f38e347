/*
 * Checks a server for a newer implementation jar, then downloads, verifies and records it, all on
 * one background thread. downloadDexjar queues the work, which waits ten seconds, posts a signed
 * request describing the installed SDK and takes the first entry of the reply. That entry must be
 * newer by creation time than the latest stored record. The file is then fetched, checked for size
 * and MD5, and saved as a Dexjarlib row, and the oldest rows beyond three are pruned. Each outcome
 * goes to the listener held by the report object, when one is set.
 */
package com.evvinor.bigdatasdk.dynamicload;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.evvinor.bigdatasdk.app.ForestAbstractDataReport;
import com.evvinor.bigdatasdk.dynamicload.model.Dexjarlib;
import com.evvinor.bigdatasdk.dynamicload.model.RequestResult;
import com.evvinor.bigdatasdk.httpdns.HttpDNS;
import com.evvinor.bigdatasdk.util.CryptUtils;
import com.evvinor.bigdatasdk.util.FileUtil;
import com.evvinor.bigdatasdk.util.LogUtil;
import com.evvinor.bigdatasdk.util.SystemUtil;
import com.evvinor.tools.JsonParser;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xutils.http.RequestParams;
import org.xutils.x;
import org.json.JSONException;
import org.json.JSONObject;

public class DexjarDownloader {

    //单线程下载
    private ExecutorService threadPool = Executors.newSingleThreadExecutor();

    /*
    * 服务器端URL
    * */
    public static final String DOMAIN_APPUPGRADE = "http://appupgrade.vendor.example";
    public static final String ACTION_CHECK = "/appupgrade/publicInterface/checksdkimplementjar?";
    public static final String ACTION_TEST_CONNECT = "/appupgrade/publicInterface/testConnection";

    /*
    * 服务器端JSON KEY
    * */
    public static final String KEY_PACKAGENAME = "sdkpackagename";
    public static final String KEY_SDKBASEVERSION = "sdkbaseversion";
    public static final String KEY_SDKIMPLVERSION = "sdkimplversion";
    public static final String KEY_UNIQUEID = "uniqueid";
    public static final String KEY_ISTEST = "istest";
    public static final String KEY_APP_PACKAGENAME = "apppackagename";

    public static final String VALUE_PACKAGENAME = "com.evvinor.bigdatasdk";

    //最多存储3个dex版本
    public static final int MAX_DEXJAR = 3;

    /**
     * Used as both the connect timeout and the read timeout, in milliseconds, for the version
     * request and for the jar download.
     */
    public static final int TIME_OUT = 15 * 1000;

    /**
     * Delay in milliseconds before each queued check starts.
     */
    public static final int TIME_WAIT = 10 * 1000;

    private ForestAbstractDataReport forestAbstractDataReport = null;

    public DexjarDownloader(ForestAbstractDataReport forestAbstractDataReportIn) {
        forestAbstractDataReport = forestAbstractDataReportIn;
    }

    /**
     * Returns at once; the single-thread executor runs queued checks one after another, so two
     * calls on one instance never download at the same time. An exception escaping download, such
     * as a JSONException while building the request, is only logged and reaches no listener.
     */
    public void downloadDexjar(final Context context) {
        LogUtil.log("downloadDexjar");

        threadPool.submit(new Runnable() {

            @Override
            public void run() {

                try {
                    Thread.sleep(TIME_WAIT);

                    download(context);


                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.log("download error : " + e.getMessage());
                }

            }
        });


    }

    /**
     * Runs on the executor thread, which is why the synchronous xUtils calls are used. Any
     * Throwable from the request or from handling the reply is reported as
     * requestNewVersionFailed; errors of the jar download itself are caught and reported further
     * down.
     */
    private void download(final Context context) throws JSONException {
        LogUtil.log("download");


        RequestParams params = jointRequestParams(context);


        try {
            String responseStr = x.http().postSync(params, String.class);
            processRequestResult(responseStr, context);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            LogUtil.log("download onError : " + throwable.getMessage());

            if (checkDexJarDownloadListener()) {
                getDexJarListener().requestNewVersionFailed(throwable.getMessage());
            }
        }


    }


    /**
     * A null result or an empty list means the client is already current. Otherwise
     * requestNewVersionSuccess(true) fires before the timestamp check and the download, so a
     * listener can receive a successful check followed by a download failure.
     */
    private void processRequestResult(String requestResultStr, Context context) throws JSONException {
        LogUtil.log("processRequestResult onSuccess : " + requestResultStr);

        RequestResult requestResult = JsonParser.parse(requestResultStr, RequestResult.class);


        //返回列表为空表示不存在更高版本，否则取第一条进行下载
        boolean isNewestDexjar = requestResult == null || requestResult.getResult() == null || requestResult.getResult().size() <= 0;

        if (isNewestDexjar) {

            //不存在更高版本
            if (checkDexJarDownloadListener()) {
                getDexJarListener().requestNewVersionSuccess(false);
            }
        } else {

            // Only the first entry is downloaded; any further entries are ignored.
            Dexjarlib dexjarlibToDownload = requestResult.getResult().get(0);

            if (checkDexJarDownloadListener()) {
                getDexJarListener().requestNewVersionSuccess(true);
            }

            //更高版本进行下载
            if (checkUnixTimestamp(dexjarlibToDownload)) {

                downloadDexjarlib(dexjarlibToDownload, context);
            } else {

                //时间戳判断失败
                if (checkDexJarDownloadListener()) {
                    getDexJarListener().downloadDexjarFailed("Dexjar UnixTimestamp Error!");
                }
            }
        }
    }

    /**
     * The JSON body is Base64-encoded without line wraps and sent as param. An HMAC-SHA1 of that
     * exact Base64 text is sent as key, so the signature covers the string actually transmitted.
     */
    private RequestParams jointRequestParams(final Context context) throws JSONException {

        String requestUrl = obtainDownloadServer(context) + ACTION_CHECK;

        LogUtil.log("download url : " + requestUrl);

        // The original URL is logged first, then its host is passed through HttpDNS before the
        // request is built.
        requestUrl = HttpDNS.getInstance().replaceHost(requestUrl);

        RequestParams params = new RequestParams(requestUrl);

        params.setConnectTimeout(TIME_OUT);
        params.setReadTimeout(TIME_OUT);

        JSONObject json = jointRequestJson(context);

        String paramJson = Base64.encodeToString(json.toString().getBytes(), Base64.NO_WRAP);
        String keyStr = CryptUtils.hmacSHA1Encrypt(paramJson, "HMAC_KEY_PLACEHOLDER");

        params.addParameter("key", keyStr);
        params.addParameter("param", paramJson);

        return params;
    }

    /**
     * The implementation version falls back to 1 when the report object returns 0 or less: 0
     * becomes 1, while 7 stays 7. An empty unique id is sent as unknown.
     */
    private JSONObject jointRequestJson(final Context context) throws JSONException {

        JSONObject json = new JSONObject();
        json.put(KEY_PACKAGENAME, VALUE_PACKAGENAME);
        // The same fixed base version that obtainLatestDexjarlib and the local jar check require.
        json.put(KEY_SDKBASEVERSION, 10009);
        int currentImplementVersion = forestAbstractDataReport.obtainSdkImplementsVerison();
        if (currentImplementVersion <= 0) {
            json.put(KEY_SDKIMPLVERSION, 1);
        } else {
            json.put(KEY_SDKIMPLVERSION, currentImplementVersion);
        }

        String uniqueidStr = forestAbstractDataReport.obtainUniqueid();

        if (TextUtils.isEmpty(uniqueidStr)) {
            json.put(KEY_UNIQUEID, "unknown");
        } else {
            json.put(KEY_UNIQUEID, uniqueidStr);
        }

        json.put(KEY_APP_PACKAGENAME, context.getPackageName());
        json.put(KEY_ISTEST, SystemUtil.obtainTestFlag());
        LogUtil.log("download json : " + json.toString());


        return json;
    }

    /*
    * 存在测试服务器用测试服务器
    * 其次使用集成方设置的服务器
    * 再次使用系统属性ro.stb.appupgrade
    * 都不存在则使用默认域名*/
    public String obtainDownloadServer(final Context context) {

        String server = "";
        if (!TextUtils.isEmpty(forestAbstractDataReport.getTestUpdateJarServer())) {
            server = forestAbstractDataReport.getTestUpdateJarServer();
            LogUtil.debug("obtainDownloadServer testserver : " + server);
            return server;
        }
        if (!TextUtils.isEmpty(forestAbstractDataReport.getUpdateJarServer())) {
            server = forestAbstractDataReport.getUpdateJarServer();
            LogUtil.debug("obtainDownloadServer getUpdateJarServer : " + server);
            return server;
        }

        String appUpgradeServer = SystemUtil.getSystemProperties("ro.stb.appupgrade");
        if (!TextUtils.isEmpty(appUpgradeServer)) {
            server = "http://" + appUpgradeServer;
            LogUtil.debug("obtainDownloadServer ro.stb.appupgrade : " + server);
            return server;
        }

        // server is always still empty when this point is reached, so the error is logged every
        // time the built-in domain is used.
        if (TextUtils.isEmpty(server)) {
            LogUtil.logError("obtainDownloadServer PLEASE CONFIG UPDATE SERVER!!!");
        }

        return DOMAIN_APPUPGRADE;
    }

    /**
     * The target path comes from the folder manager and is written into the record before the
     * download, so the record saved later points at this file.
     */
    private void downloadDexjarlib(final Dexjarlib dexjarlib, final Context context) {
        LogUtil.log("downloadDexjarlib");

        if (dexjarlib == null) {
            return;
        }

        final String jarpath = forestAbstractDataReport.getDynamicLoader().getFolderManager().obtainDownloadFileName(dexjarlib);

        try {
            String downloadurl = HttpDNS.getInstance().replaceHost(dexjarlib.getSdkurl());

            RequestParams params = new RequestParams(downloadurl);
            // Keeps the file at exactly jarpath, the path stored in the record, and lets xUtils
            // resume a partial file already at that path.
            params.setAutoRename(false);
            params.setReadTimeout(TIME_OUT);
            params.setConnectTimeout(TIME_OUT);
            params.setAutoResume(true);

            dexjarlib.setJarpath(jarpath);

            params.setSaveFilePath(jarpath);

            File result = x.http().getSync(params, File.class);

            processDownloadFile(dexjarlib, result, context);

        } catch (Throwable throwable) {
            throwable.printStackTrace();
            LogUtil.log("downloadDexjarlib onError : " + throwable.getMessage());
            if (checkDexJarDownloadListener()) {
                getDexJarListener().downloadDexjarFailed(throwable.getMessage());
            }

        }
    }

    /**
     * A file that fails the size or MD5 check is deleted and never recorded. Only a valid file is
     * saved, and pruning runs after the save, so the new row is included in the count.
     */
    private void processDownloadFile(Dexjarlib dexjarlib, File result, Context context) {
        LogUtil.log("processDownloadFile onSuccess : " + result);

        boolean correctJarFile = checkDexjarFile(dexjarlib, result);
        if (!correctJarFile) {
            boolean resultDelete = result.delete();
            LogUtil.log("processDownloadFile delete file : " + resultDelete);

            if (checkDexJarDownloadListener()) {
                getDexJarListener().downloadDexjarFailed("Dexjar size or MD5 Error!");
            }

            return;
        }

        forestAbstractDataReport.getDynamicLoader().getDexdbManager().save(dexjarlib);

        deleteOldDexjar(context);

        if (checkDexJarDownloadListener()) {
            getDexJarListener().downloadDexjarSuccess();
        }

    }


    /**
     * Size is checked first because it needs no hashing: with a reported size of 2048 and a
     * 2000-byte file, the check fails before any MD5 is computed. The MD5 comparison ignores case,
     * and an empty computed hash counts as a mismatch.
     */
    private boolean checkDexjarFile(Dexjarlib dexjarlib, File jarFile) {
        LogUtil.log("checkDexjarFile");

        LogUtil.log("checkDexjarFile file.length() : " + jarFile.length());

        long fileLengthJson = dexjarlib.getSize();
        if (jarFile.length() != fileLengthJson) {
            LogUtil.log("checkDexjarFile file size wrong!");
            return false;
        }

        String calu = FileUtil.calculateMD5(jarFile.getAbsolutePath());
        LogUtil.log("checkDexjarFile calculateMd5 : " + calu);

        if (TextUtils.isEmpty(calu) || !calu.equalsIgnoreCase(dexjarlib.getMd5())) {
            LogUtil.log("checkDexjarFile md5 wrong");
            return false;
        }

        LogUtil.log("checkDexjarFile md5 right");

        return true;
    }

    /*
    * 下载版本的创建时间须晚于本地已存最新版本
    * */
    private boolean checkUnixTimestamp(final Dexjarlib dexjarlib) {
        // The offered jar must have a strictly larger createtime than the highest-version stored
        // record; equal times are rejected, and an empty table accepts any jar. This relies on
        // DynamicLoader's DexdbManager, which exists only after its class loader has been
        // obtained.
        LogUtil.log("checkUnixTimestamp");

        Dexjarlib dexjarlibLatest = forestAbstractDataReport.getDynamicLoader().getDexdbManager().obtainLatestDexjarlib();

        if (dexjarlibLatest == null) {
            LogUtil.log("checkUnixTimestamp right!");
            return true;
        }


        if (dexjarlib.getCreatetime() > dexjarlibLatest.getCreatetime()) {
            LogUtil.log("checkUnixTimestamp right!");
            return true;
        }

        LogUtil.log("checkUnixTimestamp wrong!");
        return false;
    }

    /*
    * 删除老版本Dex
    * */
    private void deleteOldDexjar(final Context context) {
        // Runs only when more than MAX_DEXJAR rows exist, and then removes one row, the lowest
        // sdkimplversion: with four rows the oldest goes, with three nothing happens.
        LogUtil.log("DexjarDownloader deleteOldDexjar");

        long count = forestAbstractDataReport.getDynamicLoader().getDexdbManager().obtainCountOfDexjar();
        if (count <= MAX_DEXJAR) {
            return;
        }

        //先删除JarFile，再删除优化文件和数据库记录
        Dexjarlib dexjarlib = forestAbstractDataReport.getDynamicLoader().getDexdbManager().obtainOldDexjarlib();
        // The record's files are removed before its row, all using the record fetched just above.
        forestAbstractDataReport.getDynamicLoader().deleteUpdateJarFile(dexjarlib);
        forestAbstractDataReport.getDynamicLoader().deleteOptimizedFile(dexjarlib, context);
        forestAbstractDataReport.getDynamicLoader().getDexdbManager().delete(dexjarlib);
    }

    /**
     * Read from the report object on every use, so a listener set or cleared later takes effect at
     * the next callback.
     */
    private DexJarDownloadListener getDexJarListener() {
        return forestAbstractDataReport.getDexJarDownloadListener();
    }

    private boolean checkDexJarDownloadListener() {
        return getDexJarListener() != null;
    }

}
