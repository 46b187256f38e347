/*
 * Callbacks that report the outcome of a version check and of the jar download that follows it.
 */
package com.evvinor.bigdatasdk.dynamicload;

public interface DexJarDownloadListener {

    void requestNewVersionSuccess(boolean hasNewVersion);

    void requestNewVersionFailed(String errorMsg);

    void downloadDexjarSuccess();

    void downloadDexjarFailed(String errorMsg);

}
