/*
 * Robolectric tests of how MainActivity turns the app's messages into snackbars and toasts. Each
 * test opens the activity, then clicks a menu item or sends a local broadcast. It idles the main
 * looper so the handler runs, and then reads the snackbar text, the toast record or the next
 * started activity. Snackbar actions are clicked to check which settings screen each one opens.
 */
package com.lorsavan.systemnetstatus;

import static com.lorsavan.systemnetstatus.TestSupport.send;
import static com.lorsavan.systemnetstatus.TestSupport.snackbar;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** MainActivity shows the app's messages as snackbar or toast, with the grant and enable-GNSS actions. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends TestSupport.AppTest {
    private MainActivity a;

    @Before
    public void openMain() {
        a = open();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the snackbar's action, checks its label, and lets the snackbar go. */
    private void clickAction(int label) {
        Button action = a.findViewById(R.id.snackbar_action);
        assertEquals(app.getString(label), action.getText().toString());
        action.performClick();
        // Five seconds of looper time let the snackbar's dismissal finish, after which no snackbar
        // text remains.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("", snackbar(a));
    }

    @Test
    public void grantAndEnableGnssMessagesOpenTheirSettings() {
        // the position action without the location permission asks for it
        shadowOf(a).clickMenuItem(R.id.menugetpos);
        idle();
        assertEquals(app.getString(R.string.gen_grantallpermissions), snackbar(a));
        clickAction(R.string.gen_grantbutton);
        // The grant action opens this app's details page in system settings, which it names by a
        // package URI.
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());

        // A plain message whose text is the enable-GNSS string gets an action that opens location
        // settings.
        send(new Intent(Const.justAnyMessage).putExtra("amesage", app.getString(R.string.gen_enablegnss)));
        idle();
        clickAction(R.string.gen_enablegps);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void connectionStatusGoesToSnackbarToastOrNowhereByReportType() {
        send(new Intent(Const.sbcConnectionStatus).putExtra("status", "тост").putExtra("reporttype", Const.REPORT_TOTOAST));
        // A silent report shows nothing, so after both sends there is exactly one toast and no
        // snackbar.
        send(new Intent(Const.sbcConnectionStatus).putExtra("status", "тихо").putExtra("reporttype", Const.REPORT_SILENT));
        idle();
        assertEquals("тост", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("", snackbar(a));

        // A snackbar report adds no toast, so the count stays at 1.
        send(new Intent(Const.sbcConnectionStatus).putExtra("status", "снекбар").putExtra("reporttype", Const.REPORT_TOSNACKBAR));
        idle();
        assertEquals("снекбар", snackbar(a));
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
