package com.lorsavan.systemnetstatus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 16: MainActivity shows the app's messages as snackbar or toast, with the grant and enable-GNSS actions. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    @Before
    public void open() throws Exception {
        TestSupport.resetStatics();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the snackbar's action, checks its label, and lets the snackbar go. */
    private void clickAction(int label) {
        Button action = a.findViewById(R.id.snackbar_action);
        assertEquals(app.getString(label), action.getText().toString());
        action.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("", NetworkStatusTest.snackbar(a));
    }

    @Test
    public void grantAndEnableGnssMessagesOpenTheirSettings() {
        // the position action without the location permission asks for it
        shadowOf(a).clickMenuItem(R.id.menugetpos);
        idle();
        assertEquals(app.getString(R.string.gen_grantallpermissions), NetworkStatusTest.snackbar(a));
        clickAction(R.string.gen_grantbutton);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());

        NetworkStatusTest.send(app, new Intent(Const.justAnyMessage).putExtra("amesage", app.getString(R.string.gen_enablegnss)));
        idle();
        clickAction(R.string.gen_enablegps);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void connectionStatusGoesToSnackbarToastOrNowhereByReportType() {
        NetworkStatusTest.send(app, new Intent(Const.sbcConnectionStatus).putExtra("status", "тост").putExtra("reporttype", Const.REPORT_TOTOAST));
        NetworkStatusTest.send(app, new Intent(Const.sbcConnectionStatus).putExtra("status", "тихо").putExtra("reporttype", Const.REPORT_SILENT));
        idle();
        assertEquals("тост", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("", NetworkStatusTest.snackbar(a));

        NetworkStatusTest.send(app, new Intent(Const.sbcConnectionStatus).putExtra("status", "снекбар").putExtra("reporttype", Const.REPORT_TOSNACKBAR));
        idle();
        assertEquals("снекбар", NetworkStatusTest.snackbar(a));
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
