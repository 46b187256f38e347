/*
 * Checks whether an upgrade host answers by sending a blocking GET to its test-connect path on a
 * new thread. The result goes back through IHostConnectListener on that thread.
 */
package com.evvinor.bigdatasdk.hosttest;

import android.text.TextUtils;

import com.evvinor.bigdatasdk.dynamicload.DexjarDownloader;
import com.evvinor.bigdatasdk.httpdns.HttpDNS;
import com.evvinor.bigdatasdk.util.LogUtil;

import org.xutils.http.RequestParams;
import org.xutils.x;

public class HostTestConnect {

    /**
     * Returns at once. The listener runs on the new thread, not on the caller's thread.
     */
    public static void testAppUpgradeHost(final IHostConnectListener hostConnectListener, final String host){
        Thread thread = new Thread(){
            @Override
            public void run() {
                testAppUpgradeHostReal(hostConnectListener, host);
            }
        };
        thread.start();
    }

    private static void testAppUpgradeHostReal(final IHostConnectListener hostConnectListener, final String host) {

        // The path is appended to host as is, with no separator added.
        String urlvalue = host + DexjarDownloader.ACTION_TEST_CONNECT;

        try{
            // The listener always gets the original host, not this rewritten URL.
            urlvalue = HttpDNS.getInstance().replaceHost(urlvalue);
            RequestParams params = new RequestParams(urlvalue);

            // Any Throwable thrown here or by replaceHost ends in the catch block below.
            String result = x.http().getSync(params, String.class);

            LogUtil.debug("testAppUpgradeHost [" + host + "] onSuccess : "  + result);
            // Any non-empty body counts as success. A null or empty body is reported as a failure.
            if(!TextUtils.isEmpty(result)){
                if(hostConnectListener != null){
                    hostConnectListener.onConnectServerSuccess(host);
                }
            } else {
                if(hostConnectListener != null){
                    hostConnectListener.onConnectServerFailed(host, "server return null!");
                }
            }
        }catch (Throwable e){
            e.printStackTrace();
            LogUtil.debug("testAppUpgradeHost [" + host + "] onError : " + e.getMessage());
            if(hostConnectListener != null){
                // getMessage() may be null and is passed on unchanged. A null listener silently
                // drops the result.
                hostConnectListener.onConnectServerFailed(host, e.getMessage());
            }
        }

    }
}
