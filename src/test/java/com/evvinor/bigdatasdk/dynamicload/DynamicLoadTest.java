/*
 * Robolectric tests that run DynamicLoader, DexjarDownloader and HostTestConnect together against
 * an AppUpgradeServer. The server listens on a free port, serves jars from a temporary folder and
 * checks signatures with KEY. Most tests call obtainDexClassLoader first, so the asset jar has
 * been copied and the update folder exists before jars are stored or downloaded. Downloads and
 * host checks answer through callbacks, so a Recorder collects them and await blocks until an
 * event that ends the flow. The xUtils database is dropped after each test, so stored rows never
 * reach the next one.
 */
package com.evvinor.bigdatasdk.dynamicload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evvinor.bigdatasdk.TestJars;
import com.evvinor.bigdatasdk.app.ForestAbstractDataReport;
import com.evvinor.bigdatasdk.dynamicload.model.Dexjarlib;
import com.evvinor.bigdatasdk.hosttest.HostTestConnect;
import com.evvinor.bigdatasdk.hosttest.IHostConnectListener;
import com.evvinor.bigdatasdk.util.FileUtil;
import com.sun.net.httpserver.HttpServer;

import org.xutils.DbManager;
import org.xutils.x;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.AppUpgradeServer;

/**
 * The SDK's jobs joined as an app joins them, against the app-upgrade server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicLoadTest {

    /**
     * The server checks each request's signature against this key; downloads succeed here but fail
     * against a server started with another key, so it has to match the key the client signs with.
     */
    private static final String KEY = "HMAC_KEY_PLACEHOLDER";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private File jarFolder;
    private HttpServer server;
    private String host;
    private DynamicLoader loader;
    /**
     * The folder where downloaded jars are kept; storeDownloaded writes there, and the download
     * test reads the new jar from it.
     */
    private File updateFolder;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        x.Ext.init(app);
        jarFolder = folder.newFolder("jars");
        server = AppUpgradeServer.start(0, jarFolder, KEY);
        // The server was started on port 0, so the port it actually took is read back from it.
        host = "http://localhost:" + server.getAddress().getPort();
        loader = new DynamicLoader();
        updateFolder = new File(app.getFilesDir(), "forestdatareport/update");
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        // xUtils keeps the first test's app, and its database, for the whole run
        x.getDb(new DbManager.DaoConfig().setDbName(DexdbManager.DB_NAME)).dropDb();
    }

    /**
     * Minimal report whose version is the one the client claims to run; the server offers only
     * jars with a higher version.
     */
    private static class Report extends ForestAbstractDataReport {
        private final int implVersion;

        Report(int implVersion) {
            this.implVersion = implVersion;
        }

        @Override
        public int obtainSdkImplementsVerison() {
            return implVersion;
        }

        @Override
        public String obtainUniqueid() {
            return "test-device";
        }
    }

    /**
     * Records callbacks in the order they arrive. The latch opens on the first event that ends a
     * flow, so "request true" alone leaves it closed, and the download result is awaited as well.
     */
    private static class Recorder implements DexJarDownloadListener, IHostConnectListener {
        /**
         * Callbacks may come from other threads, hence the synchronized list.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch done = new CountDownLatch(1);

        @Override
        public void requestNewVersionSuccess(boolean hasNewVersion) {
            events.add("request " + hasNewVersion);
            if (!hasNewVersion) {
                done.countDown();
            }
        }

        @Override
        public void requestNewVersionFailed(String errorMsg) {
            events.add("request failed");
            done.countDown();
        }

        @Override
        public void downloadDexjarSuccess() {
            events.add("download");
            done.countDown();
        }

        @Override
        public void downloadDexjarFailed(String errorMsg) {
            events.add("download failed " + errorMsg);
            done.countDown();
        }

        @Override
        public void onConnectServerSuccess(String host) {
            events.add("connected");
            done.countDown();
        }

        @Override
        public void onConnectServerFailed(String host, String errormsg) {
            events.add("not connected");
            done.countDown();
        }

        String await() throws InterruptedException {
            // Fails with the events that did arrive if nothing ends the flow within 40 seconds;
            // otherwise it returns the list's text, such as "[request true, download]".
            assertTrue("no answer in time: " + events, done.await(40, TimeUnit.SECONDS));
            return events.toString();
        }
    }

    /**
     * Connects a Report to the shared loader, to one server and to a new Recorder, then starts the
     * check; the result is read later through the Recorder.
     */
    private Recorder download(String server, int implVersion) {
        Report report = new Report(implVersion);
        report.setDynamicLoader(loader);
        report.setUpdateJarServer(server);
        Recorder recorder = new Recorder();
        report.setDexJarDownloadListener(recorder);
        new DexjarDownloader(report).downloadDexjar(app);
        return recorder;
    }

    /**
     * Imitates a finished download: it writes a jar in the update folder under the name the
     * downloader uses, then saves a matching row whose id and version are equal and whose
     * createtime is the one given.
     */
    private File storeDownloaded(int implVersion, long createtime) throws Exception {
        File jar = TestJars.write(new File(updateFolder, "ForestDataReportImpl_" + implVersion + ".jar"), implVersion);
        Dexjarlib dexjarlib = new Dexjarlib();
        dexjarlib.setId(implVersion);
        dexjarlib.setSdkpackagename(DynamicLoader.PACKAGE_NAME);
        dexjarlib.setSdkbaseversion(10009);
        dexjarlib.setSdkimplversion(implVersion);
        dexjarlib.setCreatetime(createtime);
        dexjarlib.setJarpath(jar.getAbsolutePath());
        loader.getDexdbManager().save(dexjarlib);
        return jar;
    }

    /**
     * Opens a free port and closes it again, so connections to it are refused.
     */
    private static int closedPort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    @Test
    public void firstCallCopiesTheAssetAndLoadsTheDefaultJar() throws Exception {
        // The class loader's text names the jar path it loads from, which the assertions below
        // look for.
        String classLoader = loader.obtainDexClassLoader(app).toString();

        File local = new File(app.getFilesDir(), "forestdatareport/assets/ForestDataReportImpl.jar");
        assertTrue(classLoader, classLoader.contains(local.getAbsolutePath()));
        // The local copy must be byte-for-byte the asset at FolderManager.DEFAULT_PATH, compared
        // through their MD5s.
        assertEquals(FileUtil.calculateMD5OfInputStream(app.getAssets().open(FolderManager.DEFAULT_PATH)),
                FileUtil.calculateMD5(local.getAbsolutePath()));
        // The first call also creates the update and optimized folders under forestdatareport.
        assertTrue(updateFolder.isDirectory());
        assertTrue(new File(app.getFilesDir(), "forestdatareport/optimized").isDirectory());
    }

    @Test
    public void localJarThatDiffersFromTheAssetIsReplaced() throws Exception {
        loader.obtainDexClassLoader(app);
        File local = new File(app.getFilesDir(), "forestdatareport/assets/ForestDataReportImpl.jar");
        // Overwrites the local copy with a version-9 jar, so it no longer matches the asset.
        TestJars.write(local, 9);

        loader.obtainDexClassLoader(app);
        // The second call saw the mismatch and copied the asset again, and the asset's version is
        // 1.
        assertEquals("1", FileUtil.obtainPropertiesFromJarFile(local).getProperty("sdkimplversion"));
    }

    @Test
    public void storedNewerJarIsLoadedWhileItExists() throws Exception {
        loader.obtainDexClassLoader(app);
        // Version 5 is above the asset jar's version, so the stored jar is the one chosen.
        File jar = storeDownloaded(5, 1000);

        String classLoader = loader.obtainDexClassLoader(app).toString();
        assertTrue(classLoader, classLoader.contains(jar.getAbsolutePath()));

        // With the stored file gone, the loader falls back to the copied asset.
        assertTrue(jar.delete());
        classLoader = loader.obtainDexClassLoader(app).toString();
        assertTrue(classLoader, classLoader.contains("forestdatareport/assets/ForestDataReportImpl.jar"));
    }

    @Test
    public void newerJarIsDownloadedStoredAndTheOldestDropped() throws Exception {
        loader.obtainDexClassLoader(app);
        // Stores versions 2, 3 and 4, with createtime rising along with the version, and the
        // client then claims version 4.
        File oldest = storeDownloaded(2, 1002);
        storeDownloaded(3, 1003);
        storeDownloaded(4, 1004);
        // Only a jar above version 4 is offered, so impl5.jar is the single answer.
        File served = TestJars.write(new File(jarFolder, "impl5.jar"), 5);

        Recorder recorder = download(host, 4);
        // "request true" leaves the latch closed, so await returns only after the download
        // callback.
        assertEquals("[request true, download]", recorder.await());

        File downloaded = new File(updateFolder, "ForestDataReportImpl_5.jar");
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(downloaded.toPath()));
        DexdbManager dexdbManager = loader.getDexdbManager();
        // Four rows minus the dropped version 2 leave three, which must equal MAX_DEXJAR. Version
        // 3 becomes the oldest, and version 2's file is deleted.
        assertEquals(DexjarDownloader.MAX_DEXJAR, dexdbManager.obtainCountOfDexjar());
        assertEquals(downloaded.getAbsolutePath(), dexdbManager.obtainLatestDexjarlib().getJarpath());
        assertEquals(3, dexdbManager.obtainOldDexjarlib().getSdkimplversion());
        assertFalse(oldest.exists());
    }

    @Test
    public void noNewerJarRefusalAndSilenceAreReported() throws Exception {
        loader.obtainDexClassLoader(app);
        TestJars.write(new File(jarFolder, "impl5.jar"), 5);
        // A second server with a different key rejects the signature with 403.
        HttpServer refusing = AppUpgradeServer.start(0, jarFolder, "another key");
        try {
            // Three checks run together: nothing above version 5 exists, one server rejects the
            // key, and one port has no server at all.
            Recorder newest = download(host, 5);
            Recorder refused = download("http://localhost:" + refusing.getAddress().getPort(), 1);
            Recorder silent = download("http://localhost:" + closedPort(), 1);

            // Each flow ends on its own Recorder, so the order of the awaits doesn't matter.
            assertEquals("[request false]", newest.await());
            assertEquals("[request failed]", refused.await());
            assertEquals("[request failed]", silent.await());
            // None of the flows got a jar, so no row was stored.
            assertEquals(0, loader.getDexdbManager().obtainCountOfDexjar());
        } finally {
            refusing.stop(0);
        }
    }

    @Test
    public void hostTestTellsWhetherTheUpgradeHostAnswers() throws Exception {
        Recorder answering = new Recorder();
        // testAppUpgradeHost reports to an IHostConnectListener, which Recorder also implements;
        // the second host refuses the connection.
        HostTestConnect.testAppUpgradeHost(answering, host);
        Recorder closed = new Recorder();
        HostTestConnect.testAppUpgradeHost(closed, "http://localhost:" + closedPort());

        assertEquals("[connected]", answering.await());
        assertEquals("[not connected]", closed.await());
    }
}
