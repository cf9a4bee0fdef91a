/*
 * Drives the tracking screen of MainActivity against the stub server. Each test stores a track
 * type or a day range, triggers a toolbar action through the menu, and then waits on two
 * recordings: the progress and message texts caught by a local broadcast receiver, and the
 * javascript: calls the map's WebView received. Setup stores an account and the range of days 15
 * to 17 before the activity opens, so the screen finds them on its first start. The share tests
 * parse the KML file behind the chooser intent, and one of them swaps hand-built points into the
 * fragment by reflection to check how the points are split into lines.
 */
package com.lorsavan.systemnetstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The tracks of ivan_petrenko (stub, 2026-12-15..17, 18 points) on the tracking screen of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest extends TestSupport.AppTest {
    /**
     * Filled by the receiver and read by waitFor conditions. The stream in
     * endBeforeStartAndEmptyRangesAreReported locks it explicitly, because iterating a
     * synchronized list requires holding its lock.
     */
    private final List<String> said = Collections.synchronizedList(new ArrayList<>()); // progress texts and messages
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // Progress broadcasts carry their text under pb_text and messages under amesage. An
            // intent with neither adds null, which is why the stream filter below checks for null.
            said.add(i.hasExtra("pb_text") ? i.getStringExtra("pb_text") : i.getStringExtra("amesage"));
        }
    };
    private MainActivity activity;

    @Before
    public void openTracking() {
        new UserManager(app).add("ivan_petrenko", "ivan2026", "", 0, 0);
        // Every sync in a test that opens no range dialog fetches these three days.
        storeRange(15, 17);
        IntentFilter f = new IntentFilter("com.lorsavan.systemnetstatus.PROGRESS_BAR_UPDATE");
        f.addAction("com.lorsavan.systemnetstatus.JUST_ANY_MESSAGE");
        // Registered before open() so that broadcasts sent during the screen's first start are
        // collected too.
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, f);
        activity = open(R.id.drawer_tracking);
    }

    @After
    public void unregister() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
    }

    /** Start (00:00) or end (23:59:59.999) of a day of December 2026, local time. */
    private static long day(int d, boolean end) {
        Calendar c = Calendar.getInstance();
        // clear() drops every field of the current time, leaving only the fields set below; the
        // result is local time, because getInstance uses the default zone.
        c.clear();
        c.set(2026, Calendar.DECEMBER, d, end ? 23 : 0, end ? 59 : 0, end ? 59 : 0);
        c.set(Calendar.MILLISECOND, end ? 999 : 0);
        return c.getTimeInMillis();
    }

    private void storeRange(int first, int last) {
        app.getSharedPreferences(FragmentTracking.SP_NAME, 0).edit()
                .putLong("longsdate", day(first, false)).putLong("longedate", day(last, true)).commit();
    }

    private String received(int n) {
        // For example, received(18) is the received text, a space, 18, a space and the points
        // text. Waits compare it with equals, so the spacing must match the app's message exactly.
        return app.getString(R.string.gg_received) + " " + n + " " + app.getString(R.string.gg_points);
    }

    private void menu(int id) {
        // Both recordings are cleared before the click, so that waits and counts see only this
        // action's outcome and not the previous sync's.
        said.clear();
        TestSupport.clearJsCalls();
        shadowOf(activity).clickMenuItem(id);
    }

    /** After a toolbar action: waits until n points are reported and handed to the map, and gives the map's rows. */
    private String[] mapped(int n) {
        // Both conditions are needed because the count message and the map's JS call arrive
        // separately.
        TestSupport.waitFor(n + " points on the map",
                () -> said.contains(received(n)) && !TestSupport.jsCalls("loadClusteringMarkers()").isEmpty());
        WebView web = activity.findViewById(R.id.mapwebview);
        JavaScriptInterfaceLeaflet js = (JavaScriptInterfaceLeaflet) shadowOf(web).getJavascriptInterface("Android");
        // The map pulls its data from the Android JS interface as one string with rows separated
        // by "**"; inside a row, fields are split on "++", and field 1 holds the latitude the
        // tests compare.
        String[] rows = js.jsGetStringFromJava().split("\\*\\*");
        assertEquals(n, rows.length);
        // Exactly one pan per action, counting only calls since menu() cleared them.
        assertEquals(1, TestSupport.jsCalls("panTo(").size());
        return rows;
    }

    private DialogFragment dialog(int menuId, String tag) {
        menu(menuId);
        // The dialog is shown through a fragment transaction, which commits on the main looper, so
        // it is waited for rather than looked up right after the click.
        TestSupport.waitFor(tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The share action with the write permission granted: the KML file it wrote, checking the chooser it started. */
    private Document shared() throws Exception {
        // Granted before the click so the action writes the file instead of asking for the
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(R.id.menucalstart);
        Intent[] started = new Intent[1];
        // The one-element array carries the intent out of the lambda. getNextStartedActivity
        // removes each intent it returns, so the intent is kept at the moment it is taken.
        TestSupport.waitFor("chooser", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Cutting off the file name leaves the provider's authority and the sent root; the name
        // itself is checked against a pattern below.
        assertEquals("content://com.lorsavan.systemnetstatus.provider/sent/", uri.toString().replace(uri.getLastPathSegment(), ""));
        // The file is read straight from Systemnet/Sent under the app's external files directory,
        // by the name the URI gives.
        File kml = new File(app.getExternalFilesDir(null), "Systemnet/Sent/" + uri.getLastPathSegment());
        assertTrue(kml.getName(), kml.getName().matches("ivan_petrenko_\\d{8}_\\d{6}\\.kml"));
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(kml);
    }

    @Test
    public void syncFetchesTheStoredRangeForEachTrackTypeWithSpeedsOntoTheMap() {
        // realtime: newest first; NMEA: oldest first; XML: reversed, with the mount point
        int[] types = {R.id.set_rb_REALTIME, R.id.set_rb_NMEA, R.id.set_rb_XML};
        // Realtime and XML share the first latitude because both end with the newest point first.
        String[] firstLat = {"50.4080000", "50.4432000", "50.4080000"};
        for (int t = 0; t < types.length; t++) {
            new Settings(app).saveTrackType(types[t]);
            menu(R.id.menusync);
            String[] rows = mapped(18);
            assertEquals(firstLat[t], rows[0].split("\\+\\+")[1]);
            // Whichever order the type delivers, the first row shows a nonzero speed and the last
            // of the 18 rows shows 0.00.
            assertFalse(rows[0], rows[0].contains("<td>0.00 "));
            assertTrue(rows[17], rows[17].contains("<td>0.00 "));
            assertEquals(types[t] == R.id.set_rb_XML, rows[0].contains("KIEV_RTCM32"));
        }
        // Only the last sync's calls remain, because menu() clears them before each action, so
        // this checks the XML run's pan.
        assertEquals("panTo(50.261,50.4711,28.6634,30.6393)", TestSupport.jsCalls("panTo(").get(0));
    }

    @Test
    public void dialogsStoreTheTrackTypeAndTheRangeAndFetchAgain() {
        RadioGroup group = dialog(R.id.menusettings, "dialogTrackType").getDialog().findViewById(R.id.dialog_tracktype_group);
        assertEquals(R.id.set_rb_REALTIME, group.getCheckedRadioButtonId());
        // The click alone stores the type and fetches again; mapped() is called without another
        // menu action.
        group.findViewById(R.id.set_rb_NMEA).performClick();
        assertEquals(R.id.set_rb_NMEA, new Settings(app).getTrackType());
        assertEquals("50.4432000", mapped(18)[0].split("\\+\\+")[1]);

        DialogFragment range = dialog(R.id.menucalend, "dialogDateRange");
        DatePicker start = range.getDialog().findViewById(R.id.dialog_daterange_start);
        DatePicker end = range.getDialog().findViewById(R.id.dialog_daterange_end);
        // The pickers open on the stored range of days 15 to 17.
        assertEquals(Arrays.asList(15, 17), Arrays.asList(start.getDayOfMonth(), end.getDayOfMonth()));
        start.updateDate(2026, Calendar.DECEMBER, 16);
        end.updateDate(2026, Calendar.DECEMBER, 16);
        range.getDialog().findViewById(R.id.dialog_daterange_ok).performClick();
        SharedPreferences sp = app.getSharedPreferences(FragmentTracking.SP_NAME, 0);
        // The pickers give only dates, yet the stored bounds are the start and the end of the
        // 16th, the same values day() computes.
        assertEquals(day(16, false), sp.getLong("longsdate", 0));
        assertEquals(day(16, true), sp.getLong("longedate", 0));
        // Only 7 of the stub's 18 points fall on the 16th.
        mapped(7);
    }

    @Test
    public void endBeforeStartAndEmptyRangesAreReported() {
        storeRange(17, 15);
        menu(R.id.menusync);
        String endless = app.getString(R.string.gg_endlessthanstart);
        TestSupport.waitFor("end before start", () -> said.contains(endless));

        // Days 1 to 3 hold no stub points.
        storeRange(1, 3);
        for (int type : new int[]{R.id.set_rb_NMEA, R.id.set_rb_XML}) {
            new Settings(app).saveTrackType(type);
            menu(R.id.menusync);
            String tail = app.getString(R.string.gg_nodataavailable) + (type == R.id.set_rb_NMEA ? " (NMEA)" : " (XML)");
            TestSupport.waitFor(tail, () -> {
                synchronized (said) {
                    // Only the start and the end of the message are checked; its middle is not
                    // compared.
                    return said.stream().anyMatch(s -> s != null && s.startsWith(app.getString(R.string.gg_from)) && s.endsWith(tail));
                }
            });
        }
        // Only calls since the last menu() remain, so this checks that the final empty XML fetch
        // drew nothing.
        assertTrue(TestSupport.jsCalls("loadClusteringMarkers()").isEmpty());
    }

    @Test
    public void shareWritesEveryPointToKmlAndOffersItThroughTheFileProvider() throws Exception {
        menu(R.id.menusync);
        mapped(18);
        Document kml = shared();
        // Each fetched point becomes one Point element.
        assertEquals(18, kml.getElementsByTagName("Point").getLength());
    }

    @Test
    public void kmlStartsANewLineStringOnAFixChangeOrAGapOverSixtySeconds() throws Exception {
        // seconds from the first point and fix; lon 30 + index names the point
        double[] secs = {0, 10, 20, 30, 40, 100.9, 162, 170, 180};
        int[] fix = {4, 4, 4, 5, 5, 5, 5, 5, 5};
        List<GGAPI_TrackPoint> pts = new ArrayList<>();
        for (int k = 0; k < secs.length; k++) {
            // Worked example: 100.9 s gives 100900 ms and the time 08:01:40.900Z.
            long ms = (long) (secs[k] * 1000);
            String time = String.format("2026-12-15T08:%02d:%02d.%03dZ", ms / 60000, ms / 1000 % 60, ms % 1000);
            // The longitude 30 + k lets the parse below recover each point's index.
            pts.add(new GGAPI_TrackPoint(R.id.set_rb_NMEA, 0, "ivan_petrenko", "", time, 50, 30 + k, 180, fix[k], 12));
        }
        // The fragment's fetched points are replaced with these by reflection, so the share writes
        // this exact list without a fetch.
        Field tracks = FragmentTracking.class.getDeclaredField("tracks");
        tracks.setAccessible(true);
        Object fragment = activity.getSupportFragmentManager().findFragmentById(R.id.drawer_contentframe);
        tracks.set(fragment, pts);

        NodeList lines = shared().getElementsByTagName("LineString");
        int[] line = new int[secs.length];
        Arrays.fill(line, -1);
        List<String> styles = new ArrayList<>();
        for (int i = 0; i < lines.getLength(); i++) {
            Element ls = (Element) lines.item(i);
            // The style is read from the element holding the LineString.
            styles.add(((Element) ls.getParentNode()).getElementsByTagName("styleUrl").item(0).getTextContent());
            for (String c : ls.getElementsByTagName("coordinates").item(0).getTextContent().trim().split("\\s+")) {
                // For example, a coordinate of 33.0,50.0 gives index 33 - 30 = 3; the int cast
                // drops the fraction.
                int k = (int) Double.parseDouble(c.split(",")[0]) - 30;
                // Each point must appear in exactly one line.
                assertEquals("point " + k + " drawn once", -1, line[k]);
                line[k] = i;
            }
        }
        // Three lines: green for the fix-4 run, then yellow for both fix-5 runs that the time gap
        // separates.
        assertEquals(Arrays.asList("#green", "#yellow", "#yellow"), styles);
        assertEquals(0, line[0]);
        assertEquals(line[0], line[1]);
        assertEquals(line[1], line[2]);
        assertNotEquals(line[2], line[3]); // fix 4 -> 5
        assertEquals(line[3], line[4]);
        // 100.9 - 40 = 60.9 s still joins the line.
        assertEquals(line[4], line[5]); // 60.9 s counts as 60
        // 162 - 100.9 = 61.1 s starts a new one.
        assertNotEquals(line[5], line[6]); // 61.1 s
        assertEquals(line[6], line[7]);
        assertEquals(line[7], line[8]);
        assertEquals(lines.getLength() - 1, line[8]);

        // two points with one fix: one line string holding both
        tracks.set(fragment, new ArrayList<>(pts.subList(0, 2)));
        lines = shared().getElementsByTagName("LineString");
        // The two points share fix 4 and are 10 s apart, so no split occurs.
        assertEquals(1, lines.getLength());
        assertEquals(2, ((Element) lines.item(0)).getElementsByTagName("coordinates").item(0).getTextContent().trim().split("\\s+").length);
    }
}
