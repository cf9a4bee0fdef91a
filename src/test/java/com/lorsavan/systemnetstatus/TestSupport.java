package com.lorsavan.systemnetstatus;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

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

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Test helpers: the stub server of stubs/, waiting for the app's threads, and the WebViews' javascript: calls. */
public final class TestSupport {
    private static Process stub;

    private TestSupport() {}

    /** Starts stubs/server.py once for this JVM unless a server already answers on its ports. */
    public static synchronized void startStubServer() throws Exception {
        if (answers()) return;
        stub = new ProcessBuilder("python3", "stubs/server.py")
                .redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        for (int i = 0; i < 100 && !answers(); i++) Thread.sleep(100);
        if (!answers()) fail("stub server did not start, see target/stub-server.log");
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
