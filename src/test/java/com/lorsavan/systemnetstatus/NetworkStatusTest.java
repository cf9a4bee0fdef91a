/*
 * Drives MainActivity's network status map through local broadcasts and menu clicks while a stub
 * server answers its sync, and checks the JavaScript calls recorded for the map page. synced()
 * stores an optional account, opens the activity, clears the recorded calls, sends the map-ready
 * broadcast and waits for the sync snackbar. markers() and lines() turn the recorded addMarker and
 * drawDistLine calls into text that assertions can compare. The last two tests skip the activity.
 * They build one SBCAPI_Site merged with an XMLAPI_Site status to check the net-solution rule, the
 * receiving state and the status age.
 */
package com.lorsavan.systemnetstatus;

import static com.lorsavan.systemnetstatus.TestSupport.send;
import static com.lorsavan.systemnetstatus.TestSupport.snackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The network status map with the stub server, driven through MainActivity and its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class NetworkStatusTest extends TestSupport.AppTest {
    /**
     * Each colour is written the way it appears as the last argument of the recorded calls, quotes
     * included, so parsed call text compares to it directly.
     */
    private static final String GREEN = "'#00AB84'", YELLOW = "'#FFD100'", BRICK = "'#F06400'", RED = "'#F93822'", GREY = "'#717C7D'";

    /** MainActivity on network status (with the account, if any), its page ready and the first sync reported. */
    private MainActivity synced(String user, String pass) {
        // The account is stored before the activity opens; with null the map syncs with no
        // account.
        if (user != null) new UserManager(app).add(user, pass, "", 0, 0);
        MainActivity a = open();
        // Drops calls recorded while opening, so the checks start from the map-ready broadcast.
        TestSupport.clearJsCalls();
        send(new Intent(Const.leafletReady));
        // The sync counts as done once the snackbar reports ten stations, the same number of
        // addMarker calls the tests expect.
        String done = app.getString(R.string.syncronised_satus_of) + " 10 " + app.getString(R.string.sbc_stations);
        // Polls the snackbar, because the sync's reply comes from the stub server rather than from
        // one idle of the looper.
        TestSupport.waitFor("sync", () -> snackbar(a).equals(done));
        return a;
    }

    /** Colour of each station's marker, by the site code in its popup. */
    private static Map<String, String> markers() {
        Map<String, String> res = new TreeMap<>();
        for (String call : TestSupport.jsCalls("addMarker(")) {
            String code = call.replaceAll(".*\\\\u003ctd\\\\u003e([A-Z]{4})\\\\u003c/td\\\\u003e.*", "$1");
            // The colour is the text from after the last comma-quote to just before the closing
            // parenthesis, so "...,'#00AB84')" gives "'#00AB84'". A second marker with the same
            // code is joined with " and " instead of overwriting, so a duplicate shows up as a
            // mismatch.
            res.merge(code, call.substring(call.lastIndexOf(",'") + 1, call.length() - 1), (x, y) -> x + " and " + y);
        }
        return res;
    }

    /** Each distance line as "label from>station latitude colour". */
    private static List<String> lines() {
        List<String> res = new ArrayList<>();
        for (String call : TestSupport.jsCalls("drawDistLine(")) {
            // Strips the call name and the closing parenthesis and splits on commas, so a label
            // must hold no comma. Fields 0 to 3 and 5 give the label, the from point, the station
            // latitude and the colour.
            String[] p = call.substring("drawDistLine(".length(), call.length() - 1).split(",");
            // The latitude is reformatted in Locale.US with three decimals, so 50.45 reads
            // "50.450" with a dot whatever the default locale.
            res.add(p[0] + " " + p[1] + "," + p[2] + ">" + String.format(Locale.US, "%.3f", Double.valueOf(p[3])) + " " + p[5]);
        }
        return res;
    }

    /**
     * Expected colours for the ten shown stations: seven GREEN, KHAR RED, POLT GREY, and ODES in
     * the given colour, the one that differs between a user and an admin.
     */
    private static Map<String, String> colours(String odes) {
        Map<String, String> m = new TreeMap<>();
        for (String code : new String[] {"CHRN", "DNIP", "KIEV", "LVIV", "SUMY", "VINN", "ZHYT"}) m.put(code, GREEN);
        m.put("KHAR", RED);
        m.put("POLT", GREY);
        m.put("ODES", odes);
        return m;
    }

    @Test
    public void readySyncsAndDrawsOneColouredMarkerPerShownStation() {
        synced("ivan_petrenko", "ivan2026");
        // UZHH (hidden) and MKLV (other server) are left out; ODES is out of the net solution but green for a user
        assertEquals(colours(GREEN), markers());
        // The first three calls after map-ready set up the info bar, pan to the overview bounds
        // and load the stored layer, which is 'osm' while no choice is stored.
        assertEquals(Arrays.asList("jsIntitRTKPortInfoBar()", "panTo(47.3,49.3,25.0,37.3)", "jsLoadMap('osm')"),
                TestSupport.jsCalls("").subList(0, 3));
    }

    @Test
    public void adminSeesStationsOutOfTheNetSolutionInYellow() {
        // A one-element array lets the anonymous receiver set a flag that the wait lambda reads,
        // since captured locals must be effectively final.
        boolean[] admin = {false};
        BroadcastReceiver checked = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                admin[0] = true;
            }
        };
        // Registered before synced() opens the activity, so the admin-check broadcast cannot
        // arrive before anyone listens.
        LocalBroadcastManager.getInstance(app).registerReceiver(checked, new IntentFilter(Const.SpiderIdoExistIn));
        MainActivity a = synced("admin_user1", "admin2026");
        TestSupport.waitFor("admin check", () -> admin[0]);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(checked);
        // Markers from the first sync are dropped and a second sync is started from the menu after
        // the admin check. The ten addMarker calls awaited then come only from a sync run for a
        // known admin.
        TestSupport.clearJsCalls();
        shadowOf(a).clickMenuItem(R.id.menusync);
        TestSupport.waitFor("markers", () -> TestSupport.jsCalls("addMarker(").size() == 10);
        assertEquals(colours(YELLOW), markers());
    }

    @Test
    public void withoutNetworkTheSyncSaysNoInternet() {
        // With no active network info the app finds no connection, so map-ready ends in the
        // no-internet snackbar and draws no marker.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity a = open();
        TestSupport.clearJsCalls();
        send(new Intent(Const.leafletReady));
        TestSupport.waitFor("message", () -> snackbar(a).equals(app.getString(R.string.no_internet)));
        assertTrue(TestSupport.jsCalls("addMarker(").isEmpty());
    }

    @Test
    public void mapClickAndDevicePositionDrawLinesToTheFourNearest() {
        MainActivity a = synced(null, null);
        // The click position arrives in Leaflet's "LatLng(lat, lon)" text form.
        send(new Intent(Const.leafletOnMapClick).putExtra("latlon", "LatLng(50.45, 30.52)"));
        // Runs the work that the broadcast posted to the main looper before the calls are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The four nearest stations come in rising distance, and here the line colours follow that
        // rank: GREEN, YELLOW, BRICK, RED.
        assertEquals(Arrays.asList("'0.2&nbspкм' 50.45,30.52>50.450 " + GREEN, "'128.5&nbspкм' 50.45,30.52>51.498 " + YELLOW,
                "'134.2&nbspкм' 50.45,30.52>50.255 " + BRICK, "'200.2&nbspкм' 50.45,30.52>49.233 " + RED), lines());

        TestSupport.clearJsCalls();
        // Permission is granted but the GPS provider is off, so the position item only asks to
        // enable GNSS and draws no line.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(a).clickMenuItem(R.id.menugetpos);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.gen_enablegnss), snackbar(a));
        assertTrue(lines().isEmpty());

        // The last known position lies on a station, so the nearest line reads 0.0 km and is
        // GREEN.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(49.84);
        here.setLongitude(24.03);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        shadowOf(a).clickMenuItem(R.id.menugetpos);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, lines().size());
        assertEquals("'0.0&nbspкм' 49.84,24.03>49.840 " + GREEN, lines().get(0));

        // distances (in metres when sorted) under half a metre apart keep their order too
        SBCAPI api = new SBCAPI(app);
        for (double d : new double[] {10.4, 10.0, 10.8}) {
            // Each code carries its distance, for example "S10.4", so the joined codes show the
            // order sortListStations leaves. The sites are added as 10.4, 10.0, 10.8.
            SBCAPI_Site s = new SBCAPI_Site("S" + d, "", 0, 0, 0, "", "");
            s.setDistToUser(d);
            api.getListStations().add(s);
        }
        api.sortListStations();
        assertEquals("S10.0 S10.4 S10.8", api.getListStations().stream().map(SBCAPI_Site::getSiteCode).collect(Collectors.joining(" ")));
    }

    @Test
    public void layerChoiceAndViewAreStoredAndZoomOutShowsTheOverview() {
        MainActivity a = synced(null, null);
        // The change-layer broadcast opens a chooser. Clicking item 1 stores layer 1 and loads
        // 'esri.topo' after the earlier 'osm'.
        send(new Intent(Const.leafletChangeLayer));
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals(1, new Settings(app).getNetworkStatusMapType());
        assertEquals(Arrays.asList("jsLoadMap('osm')", "jsLoadMap('esri.topo')"), TestSupport.jsCalls("jsLoadMap"));

        TestSupport.clearJsCalls();
        // Reports four bounds and zoom 9. The next map-ready must pan to this stored view and load
        // the stored layer, not the overview and 'osm'.
        send(new Intent(Const.leafletBoundsChange).putExtra("leaf_bnds_change", "50.1,50.9,30.1,31.0,9"));
        send(new Intent(Const.leafletReady));
        // Waiting for the markers lets the ready handling, sync included, finish before the calls
        // are read.
        TestSupport.waitFor("markers", () -> TestSupport.jsCalls("addMarker(").size() == 10);
        assertEquals(Arrays.asList("panTo(50.1,50.9,30.1,31.0,9)"), TestSupport.jsCalls("panTo"));
        assertEquals(Arrays.asList("jsLoadMap('esri.topo')"), TestSupport.jsCalls("jsLoadMap"));

        shadowOf(a).clickMenuItem(R.id.menuzoomext);
        shadowOf(Looper.getMainLooper()).idle();
        // The calls were not cleared, so index 0 is the stored-view pan and index 1 is the
        // zoom-out pan, which uses the same overview bounds as at start.
        assertEquals("panTo(47.3,49.3,25.0,37.3)", TestSupport.jsCalls("panTo").get(1));
    }

    /** A SBC site merged with an XML status of the given systems, tracked counts, age and fixes per cluster. */
    private SBCAPI_Site merged(List<String> systems, List<Integer> tracked, int ageSeconds, int... fixes) {
        // setParams1 takes the site code, then the systems and their tracked counts, matched by
        // position.
        XMLAPI_Site x = new XMLAPI_Site();
        x.setParams1("TEST", systems, tracked);
        // The status time is written as GMT text, so its age comes out as ageSeconds whatever the
        // JVM zone; 1000L keeps the product a long.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        String[] when = f.format(new Date(System.currentTimeMillis() - ageSeconds * 1000L)).split(" ");
        // Date and time go in as separate strings, split at the space of the format.
        x.setParams2(true, true, when[0], when[1]);
        // The fixes form a flat list: a cluster id followed by one fixed count per system, for
        // example 1000, 3, 7 for two systems.
        for (int fx : fixes) x.addSatClustFixed(fx);
        SBCAPI_Site s = new SBCAPI_Site("TEST", "Тест", 0.5, 0.88, 100, "RX", "ANT");
        // The SBC site takes over the XML status here, and the tests read the outcome only through
        // this site.
        s.sycToXMLstations(x, app);
        return s;
    }

    @Test
    public void netSolutionNeedsFourFixedInEachOfTheFirstTwoSystemsBestOverClusters() {
        List<String> two = Arrays.asList("GPS", "GLONASS");
        // cluster 1000 gives GPS 3, GLONASS 7; cluster 1001 gives GPS 6, GLONASS 2: best is 6 and 7
        assertTrue(merged(two, Arrays.asList(9, 8), 15, 1000, 3, 7, 1001, 6, 2).isInNetSolution());
        // Cluster 1000 gives GPS 8 but GLONASS only 2, below four, so the site is not in the net
        // solution.
        assertFalse(merged(two, Arrays.asList(9, 6), 15, 1000, 8, 2).isInNetSolution());
        // a third system does not count
        assertFalse(merged(Arrays.asList("GPS", "GLONASS", "Galileo"), Arrays.asList(9, 6, 7), 15, 1000, 8, 3, 9).isInNetSolution());
        // A single system has no second system to reach four fixed.
        assertFalse(merged(Arrays.asList("GPS"), Arrays.asList(9), 15, 1000, 9).isInNetSolution());
    }

    @Test
    public void mergeSetsReceivingStateAndTheAgeOfTheStatus() {
        List<String> two = Arrays.asList("GPS", "GLONASS");
        SBCAPI_Site fresh = merged(two, Arrays.asList(9, 8), 15, 1000, 8, 7);
        // A status 15 seconds old with satellites tracked is synced and receiving, and its age
        // paragraph is grey.
        assertTrue(fresh.isXmlsynced() && fresh.isReceivingData());
        assertTrue(fresh.getDataHTML(app).contains("<p style=\"color:grey\";>"));
        // The same status 600 seconds old gets a red age paragraph.
        assertTrue(merged(two, Arrays.asList(9, 8), 600, 1000, 8, 7).getDataHTML(app).contains("<p style=\"color:red\";>"));
        // nothing tracked: not receiving, and neither satellite table nor age
        SBCAPI_Site silent = merged(two, Arrays.asList(0, 0), 5400, 1000, 8, 7);
        // The site is still synced with nothing tracked, and the 8 and 7 fixed do not put it in
        // the net solution without tracking.
        assertTrue(silent.isXmlsynced());
        assertFalse(silent.isReceivingData() || silent.isInNetSolution());
        assertFalse(silent.getDataHTML(app).contains("<p style"));
        assertTrue(silent.getDataHTML(app).contains(app.getString(R.string.sbc_sta_notreceiving)));
    }
}
