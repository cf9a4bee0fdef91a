/*
 * Opens MainActivity on the DGM screen and taps stations through the popup broadcast. Each tap
 * opens the DialogPost fragment, which shows the station card and its posts from the stub server.
 * Helpers wait for the dialog, play the page-finished callback that the shadow WebView omits, wait
 * for the user-check broadcast after "new post", and feed a simulated GPS fix to the stake-out
 * page. Publishing is checked end to end: the test queries the stub server's Posts endpoint with a
 * JSON filter and downloads the stored picture. Two tests pause the stub server so the dialog
 * closes while its download is still open.
 */
package com.lorsavan.systemnetstatus;

import static com.lorsavan.systemnetstatus.TestSupport.jsCalls;
import static com.lorsavan.systemnetstatus.TestSupport.send;
import static com.lorsavan.systemnetstatus.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A DGM station's dialog with its posts, a new post, and the stake-out. */
@RunWith(RobolectricTestRunner.class)
public class PostTest extends TestSupport.AppTest {

    /** Taps a station on the DGM map; returns its dialog once it is open, while its download may still run. */
    private static DialogPost openStation(MainActivity activity, int gid) {
        // The popup-open broadcast carries whatistepped 3 and the station id, as text, in content.
        send(new Intent(Const.leafletOnPopUpOpen).putExtra("whatistepped", 3).putExtra("content", String.valueOf(gid)));
        // The dialog is found by its fragment tag once the popup handling has added it.
        waitFor("dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("dialogPost") != null);
        return (DialogPost) activity.getSupportFragmentManager().findFragmentByTag("dialogPost");
    }

    /** Taps a station on the DGM map; returns its dialog once the station and its posts are shown. */
    private static DialogPost tapStation(MainActivity activity, int gid) {
        DialogPost dialog = openStation(activity, gid);
        WebView posts = view(dialog, R.id.dialog_post_vwposts);
        // The posts HTML is loaded with loadDataWithBaseURL only after the download, so its
        // arrival marks the end of the download.
        waitFor("posts", () -> shadowOf(posts).getLastLoadDataWithBaseURL() != null);
        // Page-finished is then played on the posts view, as a real WebView would report it to the
        // dialog.
        pageLoaded(posts);
        return dialog;
    }

    /** Plays the end of a page load, which the shadow WebView does not do by itself. */
    private static void pageLoaded(WebView web) {
        // Calls the client that the code set on the view, then idles the main looper so any work
        // it posted runs.
        shadowOf(web).getWebViewClient().onPageFinished(web, "");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T view(DialogPost dialog, int id) {
        // The caller's target type picks T; a view of another type fails with ClassCastException
        // where the result is assigned.
        return (T) dialog.getView().findViewById(id);
    }

    /** Clicks "new post" and waits until the user check has reported the user's data. */
    private void newPost(DialogPost dialog, String dataAction) {
        // Set from the receiver callback and read by the wait condition.
        AtomicBoolean checked = new AtomicBoolean();
        // Registered before the click so the user-check broadcast cannot be missed; the action
        // differs for Spider and Scout accounts.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checked.set(true);
            }
        }, new IntentFilter(dataAction));
        view(dialog, R.id.dialog_post_btnewpost).performClick();
        waitFor("user check", checked::get);
    }

    /** Opens the stake-out page with its button and plays its load; then the device reports its position. */
    private void stakeOutAt(DialogPost dialog, double lat, double lon) {
        // Permission and an enabled GPS provider come before the click, so the stake-out page can
        // receive location updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        view(dialog, R.id.dialog_post_stake).performClick();
        // The page load is played before the fix is simulated, as in the real order of events.
        pageLoaded(view(dialog, R.id.dialog_post_vwstakeout));
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setAltitude(160.5);
        loc.setAccuracy(3);
        // Hands the fix to the registered listeners; altitude 160.5 later reappears as the post's
        // ellht.
        shadowOf(lm).simulateLocation(loc);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A plain HTTP GET to the stub server, outside the app, that reads what the server stored;
     * try-with-resources closes the stream.
     */
    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void stationTapShowsItsCardAndPosts() {
        DialogPost dialog = tapStation(open(R.id.drawer_dgm), 1101);
        // The station card and the posts list are separate WebViews, and the texts are checked in
        // the HTML each one last loaded.
        String card = shadowOf((WebView) view(dialog, R.id.dialog_post_vwstation)).getLastLoadDataWithBaseURL().data;
        assertTrue(card, card.contains("Київ-1") && card.contains("Парк Шевченка"));
        String posts = shadowOf((WebView) view(dialog, R.id.dialog_post_vwposts)).getLastLoadDataWithBaseURL().data;
        // A post's picture is referenced by a path under postpics/download whose file name starts
        // with the station id.
        assertTrue(posts, posts.contains("фіксоване рішення за 20 с.") && posts.contains("Марку не знайшла")
                && posts.contains("postpics/download/1101_20261002091400_0.png"));
        assertEquals(View.VISIBLE, view(dialog, R.id.dialog_post_cvstation).getVisibility());
        assertEquals(View.VISIBLE, view(dialog, R.id.dialog_post_cvpost).getVisibility());
    }

    @Test
    public void closingTheStationDialogBeforeItsDownloadEndsStillLetsItEnd() throws Exception {
        WebView posts;
        // Pausing the stub server keeps the station download open while the dialog is dismissed;
        // finally resumes it even when an assertion fails.
        TestSupport.pauseStubServer(true);
        try {
            DialogPost dialog = openStation(open(R.id.drawer_dgm), 1101);
            posts = view(dialog, R.id.dialog_post_vwposts);
            dialog.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isAdded());
        } finally {
            TestSupport.pauseStubServer(false);
        }
        // The posts view taken from the dismissed dialog still gets its HTML, so the download
        // finishes without the dialog attached.
        waitFor("posts", () -> shadowOf(posts).getLastLoadDataWithBaseURL() != null);
    }

    @Test
    public void checkedUserPublishesStateTextPictureAndPosition() throws Exception {
        new UserManager(app).add("ivan_petrenko", "ivan2026", "", 0, 0);
        // 1104 is cartometric, so the device position goes into the post; "not visited" leaves its colour grey
        DialogPost dialog = tapStation(open(R.id.drawer_dgm), 1104);
        newPost(dialog, Const.SpiderUserDataReceived);
        // nanoTime makes the text unique, so the server query below finds only this post.
        String text = "Допис " + System.nanoTime();
        ((Spinner) view(dialog, R.id.dialog_post_spmonstate)).setSelection(3);
        ((EditText) view(dialog, R.id.dialog_post_etthesuperpost)).setText(text);
        // a picture picked through the app's FileProvider; the shadow resolver hands over its bytes, since
        // closing a provider's file descriptor needs java.io opened to Robolectric on this JVM
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4×4 PNG whose bytes are compared with the server download at the end.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        File pic = new File(app.getExternalFilesDir(null), "Systemnet/Sent/pic.png");
        pic.getParentFile().mkdirs();
        Files.write(pic.toPath(), png.toByteArray());
        // The authority must match the app's FileProvider declaration, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(app, "com.lorsavan.systemnetstatus.provider", pic);
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // Hands the Uri to the dialog directly, the way a picker result would arrive.
        dialog.onActivityResult(Const.REQUEST_SELECT_IMAGES, Activity.RESULT_OK, new Intent().setData(uri));
        stakeOutAt(dialog, 50.4301, 30.6402);
        // The stake-out page shows the simulated fix as B and L with six decimals.
        assertTrue(jsCalls("stakeout").contains("stakeout('B: 50.430100 L: 30.640200')"));

        view(dialog, R.id.dialog_post_btpost).performClick();
        String published = app.getString(R.string.dialog_post_yourpostispublished);
        // Polls the toast, because publishing waits on the stub server.
        waitFor("published", () -> published.equals(ShadowToast.getTextOfLatestToast()));

        // The filter {"where":{"stationid":1104,"thepost":text}} is URL-encoded into the query.
        String filter = new JSONObject().put("where", new JSONObject().put("stationid", 1104).put("thepost", text)).toString();
        JSONArray posts = new JSONArray(new String(get("http://stations.example:3034/api/Posts?filter=" + URLEncoder.encode(filter, "UTF-8")), "UTF-8"));
        // Exactly one matching post means the upload ran once.
        assertEquals(1, posts.length());
        JSONObject post = posts.getJSONObject(0);
        assertEquals("ivan_petrenko", post.getString("posterusername"));
        assertEquals("notvisited", post.getString("monstate"));
        // The position comes from the device fix, altitude included, since 1104 is cartometric.
        assertEquals("[50.4301,30.6402,160.5]", new JSONArray().put(post.get("lat")).put(post.get("lon")).put(post.get("ellht")).toString());
        assertEquals("from gnssrx", post.getJSONObject("moreprops").getString("bmbl"));
        String name = post.getJSONArray("pictures").getString(0);
        // The picture name is the station id, fourteen digits and picture index 0, with .png.
        assertTrue(name, name.matches("1104_\\d{14}_0\\.png"));
        // The stored picture holds the same bytes as the picked file.
        assertArrayEquals(png.toByteArray(), get("http://media-server.example:3034/api/FileStores/postpics/download/" + name));
    }

    @Test
    public void usersWhoAreNotPostersGetOnlyForNetUsers() {
        UserManager users = new UserManager(app);
        users.add("petro_farm", "petro2026", "", 0, 0);   // Spider without a company
        users.add("taras_n", "taras2026", "", 0, 1);      // Scout with an unverified e-mail
        MainActivity activity = open(R.id.drawer_dgm);
        // checks[user] pairs with the account index: the Spider account reports through one
        // broadcast, the Scout account through the other.
        String[] checks = {Const.SpiderUserDataReceived, Const.ScoutUserDataReceived};
        for (int user = 0; user < 2; user++) {
            // Each round switches the current account before the tap, so the user check runs for
            // that account.
            users.setUserCurrent(user);
            DialogPost dialog = tapStation(activity, 1101);
            newPost(dialog, checks[user]);
            view(dialog, R.id.dialog_post_btpost).performClick();
            assertEquals(app.getString(R.string.gs_onlyforsnetusers), ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, view(dialog, R.id.dialog_post_cvnewpost).getVisibility());
        }
    }

    @Test
    public void stakeOutShowsOffsetsTowardTheMonumentAndPasteNeedsCrosshair() {
        MainActivity activity = open(R.id.drawer_dgm);
        // no crosshair position was picked on the map, so there is nothing to paste
        DialogPost dialog = tapStation(activity, 1104);
        // New post is clicked without waiting for the user check, because only the paste button
        // matters here.
        view(dialog, R.id.dialog_post_btnewpost).performClick();
        assertEquals(View.VISIBLE, view(dialog, R.id.dialog_post_pastecoords).getVisibility());
        view(dialog, R.id.dialog_post_pastecoords).performClick();
        assertEquals(app.getString(R.string.gs_pickcoords), ShadowToast.getTextOfLatestToast());

        // the device about 100 m north and 100 m west of the monument (50.43, 30.64)
        stakeOutAt(tapStation(activity, 1104), 50.4309, 30.6386);
        // The last stakeout call follows the latest fix. Its text gives the directions and metres
        // from the device toward the monument.
        assertEquals("stakeout('Південь 100 м Схід 99 м')", jsCalls("stakeout").get(jsCalls("stakeout").size() - 1));
    }
}
