/*
 * Abstract report that a subclass completes with its implementation version and a unique id. The
 * integrating code sets a dynamic loader, a download listener and two update-server addresses
 * through plain getters and setters. Each getter gives null until its setter has run. In
 * DynamicLoadTest a subclass is filled in this way and then handed to a DexjarDownloader.
 */
package com.evvinor.bigdatasdk.app;

import com.evvinor.bigdatasdk.dynamicload.DexJarDownloadListener;
import com.evvinor.bigdatasdk.dynamicload.DynamicLoader;

/**
 * The data report that the implementation jar fills in; the integrating app sets its loader,
 * listener and update servers.
 */
public abstract class ForestAbstractDataReport {

    /**
     * None of the four fields has a default, and nothing here checks what a setter is given.
     */
    private DynamicLoader dynamicLoader;
    private DexJarDownloadListener dexJarDownloadListener;
    private String updateJarServer;
    private String testUpdateJarServer;

    /**
     * The version of the implementation that runs, 0 or less when unknown.
     */
    public abstract int obtainSdkImplementsVerison();

    /**
     * Supplied by the subclass; the subclass in DynamicLoadTest returns a fixed string.
     */
    public abstract String obtainUniqueid();

    /**
     * The loader that has run obtainDexClassLoader.
     */
    public DynamicLoader getDynamicLoader() {
        return dynamicLoader;
    }

    public void setDynamicLoader(DynamicLoader dynamicLoader) {
        this.dynamicLoader = dynamicLoader;
    }

    public DexJarDownloadListener getDexJarDownloadListener() {
        return dexJarDownloadListener;
    }

    public void setDexJarDownloadListener(DexJarDownloadListener dexJarDownloadListener) {
        this.dexJarDownloadListener = dexJarDownloadListener;
    }

    public String getUpdateJarServer() {
        return updateJarServer;
    }

    public void setUpdateJarServer(String updateJarServer) {
        this.updateJarServer = updateJarServer;
    }

    public String getTestUpdateJarServer() {
        return testUpdateJarServer;
    }

    public void setTestUpdateJarServer(String testUpdateJarServer) {
        this.testUpdateJarServer = testUpdateJarServer;
    }
}
