package org.bravinor.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvinor.bigdatasdk.TestJars;
import com.evvinor.bigdatasdk.util.CryptUtils;
import com.sun.net.httpserver.HttpServer;

import org.bravinor.common.Callback;
import org.bravinor.common.task.AbsTask;
import org.bravinor.x;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import stubs.AppUpgradeServer;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String host;
    private File jar;

    @Before
    public void setUp() throws Exception {
        x.Ext.init(RuntimeEnvironment.getApplication());
        jar = TestJars.write(new File(folder.newFolder("jars"), "impl5.jar"), 5);
        server = AppUpgradeServer.start(0, jar.getParentFile(), "secret");
        host = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void idleUntil(List<String> events, String last) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!events.contains(last) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void getSyncGivesTheBody() throws Throwable {
        RequestParams params = new RequestParams(host + AppUpgradeServer.ACTION_TEST_CONNECT);
        assertEquals("ok", x.http().getSync(params, String.class));
    }

    @Test
    public void postSyncSendsTheFormFields() throws Throwable {
        String param = Base64.getEncoder().encodeToString(
                "{\"sdkpackagename\":\"com.evvinor.bigdatasdk\",\"sdkbaseversion\":10009,\"sdkimplversion\":1}".getBytes("UTF-8"));
        RequestParams params = new RequestParams(host + AppUpgradeServer.ACTION_CHECK + "?");
        params.addParameter("key", CryptUtils.hmacSHA1Encrypt(param, "secret"));
        params.addParameter("param", param);

        String answer = x.http().postSync(params, String.class);
        assertTrue(answer, answer.contains("\"sdkimplversion\":5"));
    }

    @Test
    public void getSyncSavesAFileAtItsPath() throws Throwable {
        File target = new File(folder.getRoot(), "a/b/saved.jar");
        RequestParams params = new RequestParams(host + AppUpgradeServer.JARS + "impl5.jar");
        params.setSaveFilePath(target.getPath());

        File result = x.http().getSync(params, File.class);
        assertEquals(target.getAbsolutePath(), result.getAbsolutePath());
        assertArrayEquals(Files.readAllBytes(jar.toPath()), Files.readAllBytes(result.toPath()));
    }

    @Test
    public void notFoundThrows() throws Throwable {
        try {
            x.http().getSync(new RequestParams(host + AppUpgradeServer.JARS + "missing.jar"), String.class);
            fail("a 404 gave a result");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("404"));
        }
    }

    @Test
    public void asyncGetReportsOnTheMainLooper() throws Exception {
        final List<String> events = new ArrayList<String>();
        x.http().get(new RequestParams(host + AppUpgradeServer.ACTION_TEST_CONNECT), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                events.add("success " + result);
            }

            @Override
            public void onError(Throwable ex) {
                events.add("error " + ex);
            }

            @Override
            public void onCancelled() {
                events.add("cancelled");
            }

            @Override
            public void onFinished() {
                events.add("finished");
            }
        });

        idleUntil(events, "finished");
        assertEquals("[success ok, finished]", events.toString());
    }

    private static class NamedTask extends AbsTask<String> {
        private final String name;

        NamedTask(String name) {
            this.name = name;
        }

        @Override
        protected String doBackground() throws Throwable {
            if (name.equals("failing")) {
                throw new IOException(name);
            }
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    @Test
    public void startTasksReportsEachTaskThenAllFinished() throws Exception {
        final List<String> events = new ArrayList<String>();
        x.task().startTasks(new Callback.GroupCallback<NamedTask>() {
            @Override
            public void onSuccess(NamedTask item) {
                events.add("success " + item);
            }

            @Override
            public void onError(NamedTask item, Throwable ex) {
                events.add("error " + item);
            }

            @Override
            public void onCancelled(NamedTask item) {
                events.add("cancelled " + item);
            }

            @Override
            public void onFinished(NamedTask item) {
                events.add("finished " + item);
            }

            @Override
            public void onAllFinished() {
                events.add("all finished");
            }
        }, new NamedTask("working"), new NamedTask("failing"));

        idleUntil(events, "all finished");
        assertEquals(5, events.size());
        assertTrue(events.toString(), events.contains("success working") && events.contains("finished working"));
        assertTrue(events.toString(), events.contains("error failing") && events.contains("finished failing"));
        assertEquals("all finished", events.get(4));
    }
}
