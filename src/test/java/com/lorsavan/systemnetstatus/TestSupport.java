package com.lorsavan.systemnetstatus;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test helpers: the stub server of stubs/, waiting for the app's threads, the WebViews' javascript: calls,
 * broadcasts and the snackbar, and AppTest, the base of the tests that open MainActivity.
 */
public final class TestSupport {
    private static Process stub;

    private TestSupport() {}

    /** Starts the stub server, resets the statics before each test and closes MainActivity after it. */
    public abstract static class AppTest {
        protected final Application app = RuntimeEnvironment.getApplication();
        protected ActivityController<MainActivity> controller;

        @BeforeClass
        public static void server() throws Exception {
            startStubServer();
        }

        @Before
        public void reset() throws Exception {
            resetStatics();
        }

        /** A resumed screen would keep its receivers in the process-wide LocalBroadcastManager. */
        @After
        public void close() {
            if (controller != null) controller.pause().stop().destroy();
            controller = null;
        }

        /** Opens MainActivity on the screen it restores by itself. */
        protected MainActivity open() {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            return controller.get();
        }

        /** Opens MainActivity on the given drawer screen. */
        protected MainActivity open(int drawerItem) {
            app.getSharedPreferences(MainActivity.SPNAME, 0).edit().putInt("lastFragment", drawerItem).commit();
            return open();
        }
    }

    /** Starts stubs/server.py once for this JVM unless a server already answers on its ports. */
    public static synchronized void startStubServer() throws Exception {
        if (answers()) return;
        stub = new ProcessBuilder("python3", "stubs/server.py")
                .redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        for (int i = 0; i < 100 && !answers(); i++) Thread.sleep(100);
        if (!answers()) fail("stub server did not start, see target/stub-server.log");
    }

    /** Stops (true) or lets go on (false) the stub server that the tests started; meanwhile the app's requests wait. */
    public static void pauseStubServer(boolean pause) throws Exception {
        assertNotNull("the tests did not start the stub server", stub);
        new ProcessBuilder("kill", pause ? "-STOP" : "-CONT", String.valueOf(stub.pid())).start().waitFor();
    }

    private static boolean answers() {
        try (Socket s = new Socket("127.0.0.1", 3034); Socket t = new Socket("127.0.0.1", 61395)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs the main looper until the condition holds, while the app's threads work; fails after 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** javascript: calls made so far on any WebView whose name starts with the given prefix. */
    public static List<String> jsCalls(String prefix) {
        List<String> res = new ArrayList<>();
        synchronized (RecordingWebView.urls) {
            for (String u : RecordingWebView.urls)
                if (u.startsWith("javascript:" + prefix)) res.add(u.substring("javascript:".length()));
        }
        return res;
    }

    /** Sends the intent through the app's LocalBroadcastManager. */
    public static void send(Intent intent) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
    }

    /** The text of the activity's snackbar, "" when none is shown. */
    public static String snackbar(MainActivity a) {
        TextView t = a.findViewById(R.id.snackbar_text);
        return t == null ? "" : t.getText().toString();
    }

    /**
     * Call before each test: androidx keeps LocalBroadcastManager's instance (with its receivers) and
     * FileProvider's roots in statics made with an earlier test's application.
     */
    public static void resetStatics() throws Exception {
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        clearJsCalls();
    }

    public static void clearJsCalls() {
        RecordingWebView.urls.clear();
    }

    /** Keeps every URL that a WebView loads; set for all tests in robolectric.properties. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> urls = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }
    }
}
