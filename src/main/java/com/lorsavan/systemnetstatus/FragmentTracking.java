/*
 * Shows tracked positions on a Leaflet map inside a WebView and exports them as a shareable KML
 * file. Local broadcasts drive all of it. onResume registers one receiver for every action and
 * reloads the map page, and the receiver dispatches on the action string to fetch tracks through
 * GGAPI, build a row string for the JavaScript interface, pan or change map layers, open dialogs,
 * or write the KML file. Long work runs on plain threads that report progress by broadcasting
 * PROGRESS_BAR_UPDATE, and it stops once onPause or onLowMemory clears the volatile doheavywork
 * flag. onCreateView must run before onResume, because it creates the WebView and JavaScript
 * interface that the receiver and onResume use.
 */
package com.lorsavan.systemnetstatus;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/* Displays tracks on a leaflet map */


public class FragmentTracking extends Fragment {
    /**
     * Bundle keys written by newInstance and read back in onCreate; both methods must use the same
     * strings or the arguments are lost.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    // Saving access to leaflet map
    private FrameLayout maphost;
    /**
     * Every map command is sent as a javascript: URL loaded into this WebView, so the functions
     * named in those URLs must exist in leaflet.html.
     */
    private WebView mapwebv;
    private WebViewClientLeaflet webviewclient;
    /**
     * Exposed to the page under the name "Android". The processing thread hands it the finished
     * row string, and the LEAFLET_READY branch asks it whether points are already held so a
     * reloaded page can be filled again.
     */
    private JavaScriptInterfaceLeaflet jsinterfaceLeaflet;
    /**
     * Index picked in the layer dialog; the dialog lists the names in the same order as the cases
     * 0 to 3 that loadMap maps to layer keys.
     */
    private int selecteitem;

    // reusable progress bar
    private CardView reusableProgressBarContainer;
    private ProgressBar reusableProgressBar;
    private TextView reusableProgressBarText;

    // For saving and restoring data between sessions
    private SharedPreferences sp = null;
    /**
     * Preferences file that holds the longsdate and longedate range written in onCreateView.
     */
    public static final String SP_NAME = "FragmentTrackingSP";

    // my intent filters
    private IntentFilter fleafletReady = new IntentFilter("com.lorsavan.systemnetstatus.LEAFLET_READY");
    private IntentFilter ftbStartDate = new IntentFilter("com.lorsavan.systemnetstatus.TB_SELECT_START_DATE");
    private IntentFilter ftbEndDate = new IntentFilter("com.lorsavan.systemnetstatus.TB_SELECT_END_DATE");
    private IntentFilter fprocInternetEnd = new IntentFilter("com.lorsavan.systemnetstatus.PROCESSING_INTERNET_END");
    private IntentFilter fsync = new IntentFilter("com.lorsavan.systemnetstatus.TB_SYNC");
    private IntentFilter fzoomout = new IntentFilter("com.lorsavan.systemnetstatus.TB_ZOOM_OUT");
    private IntentFilter fprogressBarUpdate = new IntentFilter("com.lorsavan.systemnetstatus.PROGRESS_BAR_UPDATE");
    private IntentFilter fprogressBarHide = new IntentFilter("com.lorsavan.systemnetstatus.PROGRESS_BAR_HIDE");
    private IntentFilter faddTrackToMap = new IntentFilter("com.lorsavan.systemnetstatus.ADD_TRACK_TO_MAP");
    private IntentFilter fidoexist = new IntentFilter("com.lorsavan.systemnetstatus.SPIDER_I_DO_EXIST_IN");
    private IntentFilter fchangelayer = new IntentFilter("com.lorsavan.systemnetstatus.LEAFLET_CHANGELAYER");
    private IntentFilter fboundschange = new IntentFilter("com.lorsavan.systemnetstatus.LEAFLET_BOUNDSCHANGE");
    private IntentFilter fsettings = new IntentFilter("com.lorsavan.systemnetstatus.TB_SETTINGS");

    // my api to grab/process data
    private GGAPI ggapi = new GGAPI();
    /**
     * Running latitude and longitude bounds of the last processed track list, used for panTo. They
     * are reset on each PROCESSING_INTERNET_END and refilled by the worker thread; if min and max
     * are zero for both, the zoom-out branch treats that as having no data.
     */
    private Statistics statlatlogs = new Statistics();
    private Statistics statlonlogs = new Statistics();

    // stop processing in onPause
    private volatile boolean doheavywork = false;

    // the tracks
    private List<GGAPI_TrackPoint> tracks = null;
    /**
     * Cached point count, set before the list may be reversed. It is the denominator of every
     * progress percentage and the point count that loadDataIntoMap tests.
     */
    private long lsz = 0;


    public FragmentTracking() {
        // Required empty public constructor
    }


    /**
     * Builds the fragment with its two string arguments in a Bundle, so the framework can restore
     * them when it recreates the fragment.
     */
    public static FragmentTracking newInstance(String param1, String param2) {
        FragmentTracking fragment = new FragmentTracking();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }


    /**
     * A single receiver serves every registered action. The branches are separate ifs rather than
     * else-ifs, but each compares against a different action string, so only one runs per intent.
     */
    private BroadcastReceiver aLocalBroadcastRx = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Pans to the saved bounds first and then loads tiles. If the interface still holds
            // points from an earlier load, the page reload in onResume would otherwise leave the
            // map empty, so the data is pushed again.
            if ("com.lorsavan.systemnetstatus.LEAFLET_READY".equals(action)) {
                panToLastPlace();
                loadMap(); // load the tiles
                // if there is available data, then pass it to jscript for display/markers, etc.
                if (jsinterfaceLeaflet.pointsavailable()) {
                    Intent anymsg =
                            new Intent(
                                    "com.lorsavan.systemnetstatus.JUST_ANY_MESSAGE");
                    anymsg.putExtra(
                            "amesage",
                            getActivity().getApplicationContext()
                                    .getString(R.string.gg_processingdoneloading));
                    LocalBroadcastManager.getInstance(
                            getActivity().getApplicationContext()).sendBroadcast(
                            anymsg);

                    loadDataIntoMap();
                }

            } // end if leafletReady


            // This branch writes all current tracks to a KML file and offers it for sharing. It
            // stops early with a message when there are no tracks, when storage permission is
            // missing, or when no output folder is available.
            if ("com.lorsavan.systemnetstatus.TB_SELECT_START_DATE".equals(action)) {
                // clicked start date, but only if we have tracks in set; otherwise, why bother
                boolean hasTracks = (tracks != null);
                // Covers both a null list, before anything was fetched, and an empty result.
                if (hasTracks) if (tracks.size() < 1) hasTracks = false;
                // we dont have any tracks, show a msg and halt processing
                if (!hasTracks) {

                    Intent anymsg =
                            new Intent(
                                    "com.lorsavan.systemnetstatus.JUST_ANY_MESSAGE");
                    anymsg.putExtra(
                            "amesage",
                            getActivity().getApplicationContext()
                                    .getString(R.string.trk_notracks));
                    LocalBroadcastManager.getInstance(
                            getActivity().getApplicationContext()).sendBroadcast(
                            anymsg);
                    return;
                } // end msg; done.


                // Returns without any message when the permission check fails; what PermitCheck
                // does besides answering is not handled here.
                boolean canwriteToStorage = PermitCheck.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getActivity());
                if (!canwriteToStorage) {
                    return;
                }


                // check if we have rights to save to folder
                final FolderCheck fchk =
                        new FolderCheck();
                fchk.verify(getActivity().getApplicationContext());
                // FolderCheck reports "none" when it has no folder; the user then sees the
                // trk_notracks message and nothing is written.
                if (fchk.getTheSentFolder().equals("none")) {

                    Intent anymsg =
                            new Intent(
                                    "com.lorsavan.systemnetstatus.JUST_ANY_MESSAGE");
                    anymsg.putExtra(
                            "amesage",
                            getActivity().getApplicationContext()
                                    .getString(R.string.trk_notracks));
                    LocalBroadcastManager.getInstance(
                            getActivity().getApplicationContext()).sendBroadcast(
                            anymsg);
                    return;
                } // end not found send folder


                // starts worker thread to share to kml file
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If the fragment was paused before the thread ran, nothing is written
                            // and no share chooser appears.
                            if (doheavywork) {
                                String kmlfile = "";

                                // get user name prefix for file
                                kmlfile =
                                        new UserManager(
                                                context)
                                                .getUsernameOfCurrentUser();

                                Calendar ca = Calendar.getInstance();
                                SimpleDateFormat sdf =
                                        new SimpleDateFormat(
                                                "yyyyMMdd_HHmmss", Locale.US);
                                // The name is the current user name, an underscore, a
                                // yyyyMMdd_HHmmss timestamp in US locale, and ".kml", so exports
                                // made in different seconds do not collide.
                                kmlfile += "_" + sdf.format(ca.getTimeInMillis()) + ".kml";


                                // create the file
                                final File file =
                                        new File(
                                                fchk.getTheSentFolder()
                                                        + File.separator + kmlfile);

                                // get stream
                                OutputStream os =
                                        new FileOutputStream(file, false);

                                // create kml object
                                KML kml = new KML();

                                int howmanytrks = tracks.size();

                                // write header for kml
                                os.write(kml.getHeader().getBytes());
                                String kmlString;

                                // write the points first
                                GGAPI_TrackPoint p;
                                // First pass writes one point element per track, named by its list
                                // index, with the point's KML description and getFix value. A
                                // pause breaks the loop, but the file is still closed and offered.
                                for (int k = 0; k < tracks.size(); k++) {
                                    p = tracks.get(k);

                                    if (!doheavywork) {
                                        break;
                                    }

                                    // write points
                                    kmlString =
                                            kml.writePoint(
                                                    Integer.toString(k),
                                                    p.getLat(),
                                                    p.getLon(),
                                                    0,
                                                    p.getKMLdescription(getActivity()),
                                                    p.getFix());
                                    os.write(kmlString.getBytes());
                                    // Reports every 100 points, never at index 0. Example: k = 300
                                    // with lsz = 1200 gives 300 * 100 / 1200 = 25 percent.
                                    if (((k % 100) == 0) && (k > 0)) {
                                        long percent = k * 100 / lsz;

                                        progressBarUpdate(
                                                percent,
                                                getActivity().getString(R.string.trk_share_cpocessingfile) + " " + kmlfile,
                                                false);
                                    }


                                }

                                // start writting the lines
                                if (howmanytrks > 1) {
                                    os.write(kml.startLineString(tracks.get(0).getFix()).getBytes());


                                    int p1, p2;
                                    GGAPI_TrackPoint p1b;
                                    p1 = 0;

                                    // go through each line
                                    while (p1 < howmanytrks) {

                                        if (!doheavywork) {
                                            break;
                                        }

                                        // p2 is the next index and becomes p1 at the end of the
                                        // loop; p3 is the previous index, compared only from the
                                        // second point on.
                                        p2 = p1 + 1;
                                        int p3 = p1 - 1;
                                        if (p3 > -1) {
                                            // Starts a new line segment when the getFix value
                                            // changes or when more than 60 whole seconds separate
                                            // this point from the previous one. Example: timel
                                            // 10000 and 75000 ms give 65 s, so the old segment is
                                            // closed and a new one opened before this point is
                                            // written.
                                            if ((tracks.get(p1).getFix() != tracks.get(p3).getFix()) || // switched gps
                                                    (timeDiff(tracks.get(p1).timel, tracks.get(p3).timel) > 60))  // seconds
                                            {
                                                kmlString =
                                                        kml.stopLineString();
                                                os.write(kmlString.getBytes());

                                                // The reopened line string takes its fix type from
                                                // the following point, or at the last point from
                                                // that point itself.
                                                kmlString =
                                                        kml.startLineString(tracks.get(p2 < howmanytrks ? p2 : p1).getFix());
                                                os.write(kmlString.getBytes());
                                            }
                                        }

                                        // write the line point
                                        p1b = tracks.get(p1);
                                        kmlString =
                                                kml.writeLineString(
                                                        p1b.getLat(),
                                                        p1b.getLon());
                                        os.write(kmlString.getBytes());

                                        // do some work
                                        if (((p1 % 100) == 0) && (p1 > 0)) {
                                            long percent = p1 * 100 / lsz;
                                            progressBarUpdate(
                                                    percent,
                                                    getActivity().getString(R.string.trk_share_cpocessingfile) + " " + kmlfile,
                                                    false);
                                        }

                                        // go to the next line
                                        p1 = p2;

                                    } //  end while

                                    // Closes the segment left open by startLineString or by the
                                    // last break.
                                    os.write(kml.stopLineString().getBytes());
                                }

                                // write kml footer
                                os.write(kml.getFooter().getBytes());

                                // close off the stream
                                os.flush();
                                os.close();

                                // Sets 100 percent and asks for the bar to hide; the receiver
                                // hides it after its default delay.
                                progressBarUpdate(
                                        100,
                                        getActivity().getString(R.string.trk_share_done),
                                        true);


                                // Show list of apps that can share the file
                                final Intent emailIntent =
                                        new Intent(Intent.ACTION_SEND);
                                emailIntent.setType("text/plain");
                                emailIntent.putExtra(
                                        Intent.EXTRA_SUBJECT,
                                        getActivity().getString(R.string.trk_share_subjectprefix)
                                                + " "
                                                + kmlfile);
                                emailIntent.putExtra(
                                        Intent.EXTRA_TEXT,
                                        getActivity().getString(R.string.trk_share_footer));
                                emailIntent
                                        .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.lorsavan.systemnetstatus.provider", file)); // tie the filename to the actual file
                                // shows list of apps
                                startActivity(Intent.createChooser(
                                        emailIntent,
                                        getActivity().getString(R.string.trk_share_sharevia)
                                                + " "
                                                + kmlfile + " ?"));


                            } // end if (doheavywork)
                        } // end try
                        catch (IOException e) {
                            progressBarUpdate(0, e.getLocalizedMessage(), true);
                        }

                    } // end run for async thread
                }).start(); // done with ansyc thread

            } // end if start date


            // Opens the date range dialog. An existing dialog with the same tag is removed in the
            // same transaction, so only one is shown at a time.
            if ("com.lorsavan.systemnetstatus.TB_SELECT_END_DATE".equals(action)) {

                // here we show the date tracks are displayed
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("dialogDateRange");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // Create and show the dialog.
                DialogDateRange newFragment = new DialogDateRange();
                newFragment.show(ft, "dialogDateRange");

            } // end if trkTbEndDate


            // Map markers and lines are cleared and a new fetch starts; the result comes back as
            // PROCESSING_INTERNET_END.
            if ("com.lorsavan.systemnetstatus.SPIDER_I_DO_EXIST_IN".equals(action)) {

                // go get the data
                fetchTracks();


            } // end if trkSpiderIdoEXISTIN

            // if the user clicked the sync button
            if ("com.lorsavan.systemnetstatus.TB_SYNC".equals(action)) {
                // Sync checks the user through SBCAPI, which reports its outcome to the snackbar.
                new SBCAPI(getActivity().getApplicationContext()).checkUser(Const.REPORT_TOSNACKBAR);
            } // end if trkTbSync


            //**********************************************
            //**********************************************
            if ("com.lorsavan.systemnetstatus.PROGRESS_BAR_UPDATE".equals(action)) {
                if (reusableProgressBarContainer != null) {
                    reusableProgressBarContainer.setVisibility(View.VISIBLE); // in case the user switched fragments and came back
                }
                int pbpercent = intent.getIntExtra("pb_progress", 0);
                String pbtext = intent.getStringExtra("pb_text");
                boolean pbhide = intent.getBooleanExtra("pb_hide", false);
                final int showtime = intent.getIntExtra("pb_showtime", 3);

                // The views exist only after onCreateView, so an update arriving earlier is
                // ignored instead of failing.
                if (reusableProgressBar != null && reusableProgressBarText != null) {
                    reusableProgressBar.setProgress(pbpercent);
                    reusableProgressBarText.setText(pbtext);
                }

                // user wants to hide it
                if (pbhide) {

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            LocalBroadcastManager bm =
                                    LocalBroadcastManager.getInstance(getActivity()
                                            .getApplicationContext());
                            Intent hidpb =
                                    new Intent(
                                            "com.lorsavan.systemnetstatus.PROGRESS_BAR_HIDE");

                            try {
                                Thread.sleep(showtime * 1000);
                            } catch (Exception e) {
                            }
                            bm.sendBroadcast(hidpb);
                        }
                    }).start();


                }
            } // end if trkProgressBarUpdate
            //**********************************************
            //**********************************************

            // if processing of data is done from web api and creating jsArray, let's draw on map
            if ("com.lorsavan.systemnetstatus.PROCESSING_INTERNET_END".equals(action)) {

                final Context cnt = getActivity().getApplicationContext();

                // get the array and data
                tracks = ggapi.getListTracks();

                // Taken before the optional reverse, which changes only the order, so the count
                // stays valid.
                lsz = tracks.size();

                // check settings and reorder if needed
                Settings set = new Settings(cnt);
                // Only the XML track type is reversed, and the reverse works in place on the list
                // that tracks refers to.
                if (set.getTrackType() == R.id.set_rb_XML) {
                    // XML tracks are shown in reverse order
                    Collections.reverse(tracks);
                }


                // Bounds are cleared here, on the main thread, before the worker adds this list's
                // coordinates, so old bounds never mix with new ones.
                statlatlogs.reset();
                statlonlogs.reset();

                // The worker makes one pass over all points. It sets each point's speed, widens
                // the lat/lon bounds, appends a marker row, and reports progress every 1000
                // points.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        LocalBroadcastManager bm =
                                LocalBroadcastManager.getInstance(getActivity()
                                        .getApplicationContext());

                        Intent addmrk =
                                new Intent(
                                        "com.lorsavan.systemnetstatus.ADD_TRACK_TO_MAP");
                        StringBuilder sbb = new StringBuilder();
                        nativeGeodesyMethods gm = new nativeGeodesyMethods();
                        GGAPI_TrackPoint p1;
                        double lat1, lon1;

                        double kdelta, delta;

                        // The US locale and fixed pattern always give a dot separator, a leading
                        // zero and seven decimals, so 0.5 becomes "0.5000000" whatever the device
                        // locale.
                        DecimalFormat ndf = (DecimalFormat) NumberFormat
                                .getNumberInstance(Locale.US);
                        ndf.applyPattern("#0.0000000"); // to make sure .5 is 0.5 and not .5
                        for (int k = 0; k < lsz; k++) {
                            if (!doheavywork) break;


                            lat1 = tracks.get(k).getLat();
                            lon1 = tracks.get(k).getLon();
                            statlatlogs.add(lat1);
                            statlonlogs.add(lon1);

                            // speed from the distance and the time to the next point
                            if (k < (lsz - 1)) {
                                kdelta =
                                        gm.inverseQuick(
                                                lat1,
                                                lon1,
                                                tracks.get(k + 1).getLat(),
                                                tracks.get(k + 1).getLon());
                                delta =
                                        Math.abs(tracks.get(k).getTimel() / 1000.0
                                                - tracks.get(k + 1).getTimel() / 1000.0);
                                // A zero time difference would divide by zero, and distances of
                                // 0.1 or less count as standing still, so both give speed 0.
                                if (delta <= 0 || kdelta <= 0.1d) // zero time or no movement
                                    tracks.get(k).setSpeed(0);
                                else tracks.get(k).setSpeed(kdelta / delta);
                            }


                            p1 = tracks.get(k);

                            // get color for the fix type
                            // Each marker's colour follows its own point's fix type.
                            String spcolor = getColor(p1.getFix());

                            // fields separated by ++, rows by ** -- quick to display on map
                            String onerow =
                                    p1.getDataHTML(cnt) + "++"
                                            + ndf.format(lat1) + "++"
                                            + ndf.format(lon1) + "++"
                                            + spcolor;
                            sbb.append(onerow + "**");

                            // progress bar
                            if (((k % 1000) == 0) && (k > 0)) {
                                long percent = k * 100 / lsz;

                                progressBarUpdate(percent,
                                        cnt.getString(R.string.gg_processing1) + " " + k + " " + cnt.getString(R.string.gg_processing2) + " " + lsz, false);
                            }

                        } // end for


                        // If the loop stopped because of a pause, nothing is sent to the page and
                        // no progress message is shown.
                        if (doheavywork) {

                            // With rows, the string goes to the JavaScript interface. With none,
                            // the user is told to try another date.
                            if (sbb.length() > 0) {
                                progressBarUpdate(100, cnt.getString(R.string.gg_processingdoneloading), true);
                                jsinterfaceLeaflet.setStringInJavaScript(sbb.toString());
                                sbb.delete(0, sbb.length() - 1);


                            } else {

                                progressBarUpdate(100, cnt.getString(R.string.gg_tryotherdate), true);

                            }

                            // ADD_TRACK_TO_MAP comes back to this receiver, so the map calls in
                            // loadDataIntoMap run on the main thread and not on this worker.
                            bm.sendBroadcast(addmrk); // might not do much if data is invalid or nothing is
                        }
                        return;
                    }
                }).start();


            } // end if trkProcInternetEnd

            // if clicked trkTbSettings
            if ("com.lorsavan.systemnetstatus.TB_SETTINGS".equals(action)) {

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("dialogTrackType");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // Create and show the dialog.
                DialogTrackType newFragment = new DialogTrackType();
                newFragment.show(ft, "dialogTrackType");


            } // end if trkTbSettings


            // if clicked
            if ("com.lorsavan.systemnetstatus.TB_ZOOM_OUT".equals(action)) {

                // All-zero bounds mean nothing was processed since the last reset, so the default
                // bounds are used. Otherwise panTo gets minimum latitude, maximum latitude,
                // minimum longitude and maximum longitude, in that order.
                if (statlatlogs.min == 0 && statlatlogs.max == 0 && statlonlogs.min == 0 && statlonlogs.max == 0) {
                    panToUA();
                } else {
                    mapwebv.loadUrl("javascript:panTo("
                            + statlatlogs.min
                            + ","
                            + statlatlogs.max
                            + ","
                            + statlonlogs.min
                            + ","
                            + statlonlogs.max + ")");
                }

            } // end if trkTbZoomOut


            // hide the progress bar
            if ("com.lorsavan.systemnetstatus.PROGRESS_BAR_HIDE".equals(action)) {
                if (reusableProgressBarContainer != null) {
                    reusableProgressBarContainer.setVisibility(View.GONE);
                }

            } // end if trkProgressBarHide


            // if we happen to add a track to the map
            if ("com.lorsavan.systemnetstatus.ADD_TRACK_TO_MAP".equals(action)) {
                loadDataIntoMap();
            }

            // if we happen to change layer on map
            if ("com.lorsavan.systemnetstatus.LEAFLET_CHANGELAYER".equals(action)) {


                // lets give them a choice on what maplayer to change too
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.trk_selmap_title);


                // Set up the input of map names
                String[] myarray = new String[]{
                        getString(R.string.map_osm)
                        , getString(R.string.map_esriTopo)
                        , getString(R.string.map_esriAerial)
                        , getString(R.string.map_google_aerial)};


                builder.setItems(myarray, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice is saved before loadMap runs, because loadMap reads the layer
                        // from Settings rather than from this index.
                        selecteitem = which;

                        // save and repaint map with new layer
                        Settings set =
                                new Settings(getActivity()
                                        .getApplicationContext());
                        set.saveTracksMapType(selecteitem);

                        loadMap();

                    }
                }
                );


                AlertDialog alert = builder.create();
                alert.getListView();
                alert.show();


            } // end if trkMapChangeMapLayer


            // save the map bounds when they change
            if ("com.lorsavan.systemnetstatus.LEAFLET_BOUNDSCHANGE".equals(action)) {
                String strbounds;
                strbounds = intent.getStringExtra("leaf_bnds_change");
                if (strbounds == null) strbounds = "none";

                Settings set =
                        new Settings(getActivity()
                                .getApplicationContext());
                set.saveTracksBounds(strbounds);


            } // end if trkBoundsChange


        } // end on reveive
    };


    /**
     * Registers the receiver for every action, reloads the map page, then enables heavy work and
     * hides any leftover progress bar. The page load is asynchronous, so the map is filled later
     * through the LEAFLET_READY branch.
     */
    @Override
    public void onResume() {

        super.onResume();

        //register for receiving app notifications regarding this fragment
        LocalBroadcastManager.getInstance(this.getActivity().getApplicationContext()).registerReceiver(
                aLocalBroadcastRx, fleafletReady);

        LocalBroadcastManager.getInstance(this.getActivity().getApplicationContext()).registerReceiver(
                aLocalBroadcastRx, ftbStartDate);

        LocalBroadcastManager.getInstance(this.getActivity().getApplicationContext()).registerReceiver(
                aLocalBroadcastRx, ftbEndDate);

        LocalBroadcastManager.getInstance(this.getActivity().getApplicationContext()).registerReceiver(
                aLocalBroadcastRx, fprocInternetEnd);

        LocalBroadcastManager.getInstance(this.getActivity().getApplicationContext()).registerReceiver(
                aLocalBroadcastRx, fsync);

        LocalBroadcastManager.getInstance(this.getActivity().getApplicationContext()).registerReceiver(
                aLocalBroadcastRx, fzoomout);

        LocalBroadcastManager.getInstance(this.getActivity().getApplicationContext()).registerReceiver(
                aLocalBroadcastRx, fprogressBarUpdate);

        LocalBroadcastManager.getInstance(this.getActivity().getApplicationContext()).registerReceiver(
                aLocalBroadcastRx, fprogressBarHide);


        LocalBroadcastManager.getInstance(this.getActivity().getApplicationContext()).registerReceiver(
                aLocalBroadcastRx, faddTrackToMap);


        LocalBroadcastManager.getInstance(this.getActivity().getApplicationContext()).registerReceiver(
                aLocalBroadcastRx, fidoexist);

        LocalBroadcastManager.getInstance(this.getActivity().getApplicationContext()).registerReceiver(
                aLocalBroadcastRx, fchangelayer);

        LocalBroadcastManager.getInstance(this.getActivity().getApplicationContext()).registerReceiver(
                aLocalBroadcastRx, fboundschange);

        LocalBroadcastManager.getInstance(this.getActivity().getApplicationContext()).registerReceiver(
                aLocalBroadcastRx, fsettings);

        mapwebv.loadUrl("file:///android_asset/leaflet.html");

        // Set after registration so threads started by the broadcasts handled from now on are
        // allowed to run.
        doheavywork = true;

        // make sure progress bar is off
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(
                new Intent(
                        "com.lorsavan.systemnetstatus.PROGRESS_BAR_HIDE"));

    } // end onResume


    /**
     * A single unregister removes the receiver from all its filters. Clearing doheavywork stops
     * the KML and processing loops at their next check, and GGAPI is told to stop too.
     */
    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this.getActivity().getApplicationContext()).unregisterReceiver(
                aLocalBroadcastRx);

        doheavywork = false;
        ggapi.stopAllProcessing();

    } // end onPause


    /**
     * Builds the layout, starts the progress bar hidden at 0 of 100, creates the WebView with
     * JavaScript and the "Android" interface, and makes sure a default date range is stored.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v =
                inflater.inflate(R.layout.fragment_tracking, container, false);


        // map container
        maphost = v.findViewById(R.id.mapViewContainerTracking);

        // progress bar
        reusableProgressBarContainer = v.findViewById(R.id.reusableProgressBarContainer);
        reusableProgressBar = v.findViewById(R.id.reusableProgressBar);
        reusableProgressBar.setMax(100); // percent
        reusableProgressBar.setProgress(0);
        reusableProgressBarText = v.findViewById(R.id.reusableProgressBarText);
        reusableProgressBarContainer.setVisibility(View.GONE); // make sure it is off

        // create and save a webview for leaflet map
        View vv = inflater.inflate(R.layout.mapweb, null);
        maphost.addView(vv);
        // The WebView is found from the fragment root because the map layout was just added into
        // maphost inside that root.
        mapwebv = v.findViewById(R.id.mapwebview);
        mapwebv.getSettings().setJavaScriptEnabled(true); // enable JS
        webviewclient = new WebViewClientLeaflet(getActivity().getApplicationContext());
        mapwebv.setWebViewClient(webviewclient);
        jsinterfaceLeaflet = new JavaScriptInterfaceLeaflet(getActivity().getApplicationContext());
        // A JavaScript interface is visible to pages loaded after it is added, so it must be in
        // place before onResume loads leaflet.html.
        mapwebv.addJavascriptInterface(jsinterfaceLeaflet, "Android"); // before I loaded html document

        // default date range for the tracks
        sp = getActivity().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

        // The default range starts at today's 00:00:00 minus Const.trkPerionMS and ends today at
        // 23:59:59.999. Stored values take precedence, and both are written back so the keys exist
        // for later readers.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0); // ! clear would not reset the hour of day !
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        long longsdate = sp.getLong("longsdate", cal.getTimeInMillis() - Const.trkPerionMS); // subtracting btwn start and end date
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        long longedate = sp.getLong("longedate", cal.getTimeInMillis());

        SharedPreferences.Editor edit = sp.edit();
        edit.putLong("longsdate", longsdate);
        edit.putLong("longedate", longedate);
        // commit writes synchronously, so the range is stored before the view is returned.
        edit.commit();

        return v;

    } // end onCreateView


    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Stops all running loops and tells the user through a message broadcast; unlike onPause, it
     * neither unregisters the receiver nor stops GGAPI.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        doheavywork = false;


        Intent anymsg = new Intent(
                "com.lorsavan.systemnetstatus.JUST_ANY_MESSAGE");
        anymsg.putExtra(
                "amesage",
                getActivity().getApplicationContext().getString(R.string.gen_lowmem));
        LocalBroadcastManager.getInstance(
                getActivity().getApplicationContext()).sendBroadcast(
                anymsg);

    } // end onLowMemory


    /**
     * Interaction callback for activities that contain this fragment.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }


    /**
     * Always sets up clustered markers. Only for the realtime track type with points does it also
     * draw the path and the head marker. It then pans to the default bounds, to the first point,
     * or to the bounds of all points.
     */
    private void loadDataIntoMap() {

        Context cnt = getActivity().getApplicationContext();

        // tell map where to put points aggregated
        loadClusteringMarkers();

        // only if we have something do we show something
        Settings settracks = new Settings(cnt);
        int mytrktype = settracks.getTrackType();
        if (mytrktype == R.id.set_rb_REALTIME && lsz > 0) {
            loadRoverPath();
            loadHeadMarker();
        }


        // pan to UA if no points, or 'something' around first point
        if (lsz < 1) {
            // pan to UA if no points
            panToUA();
        } else if (mytrktype == R.id.set_rb_REALTIME && lsz > 1) {
            mapwebv.loadUrl("javascript:panTo("
                    + (tracks.get(0).lat - 0.001) + ","
                    + (tracks.get(0).lat + 0.001) + ","
                    + (tracks.get(0).lon - 0.001) + ","
                    + (tracks.get(0).lon + 0.001) + ")");
        } else {
            mapwebv.loadUrl("javascript:panTo("
                    + statlatlogs.min
                    + ","
                    + statlatlogs.max
                    + ","
                    + statlonlogs.min
                    + ","
                    + statlonlogs.max + ")");

        }

    } // end loadDataIntoMaps


    /**
     * Clears stations and path first, so an empty result leaves no old markers behind. The
     * PROCESSING_INTERNET_END branch later reads the fetched list from this same ggapi instance.
     */
    private void fetchTracks() {

        // remove all other entries; especially if there zero points
        mapwebv.loadUrl("javascript:clearAllStations()");

        // clear all lines on map; might not get replaced if we start and need to refresh
        mapwebv.loadUrl("javascript:clearRoverPath()");


        // go get the tracks
        ggapi.start(getActivity());

    } // end fetchTracks


    /**
     * Turns the saved map type index 0 to 3 into a quoted layer key for jsLoadMap; any other index
     * keeps 'osm'.
     */
    private void loadMap() {
        // which type of maps to use
        String maptype = "'osm'";
        Settings sett =
                new Settings(getActivity().getApplicationContext());
        switch (sett.getTracksMapType()) {
            case 0:
                maptype = "'osm'";
                break;
            case 1:
                maptype = "'esri.topo'";
                break;
            case 2:
                maptype = "'esri.imagery'";
                break;
            case 3:
                maptype = "'googlemaps'";
                break;


        }
        mapwebv.loadUrl("javascript:jsLoadMap(" + maptype + ")");


    } // end loadMap


    /**
     * Local Statistics objects shadow the fields, so the fixed default bounds never change the
     * stored track bounds used by zoom-out. Adding two values per axis gives each a min and a max.
     */
    private void panToUA() {
        // default view bounds
        Statistics statlatlogs = new Statistics();
        Statistics statlonlogs = new Statistics();
        statlatlogs.add(49.3);
        statlatlogs.add(47.3);
        statlonlogs.add(25.0);
        statlonlogs.add(37.3);

        mapwebv.loadUrl("javascript:panTo("
                + statlatlogs.min + ","
                + statlatlogs.max + ","
                + statlonlogs.min + ","
                + statlonlogs.max + ")");

    } // end panToUA


    /**
     * Saved bounds are passed straight into panTo as its argument list. "none", stored when the
     * page sent no bounds, falls back to the default view.
     */
    private void panToLastPlace() {
        Settings sett =
                new Settings(getActivity().getApplicationContext());
        if (sett.getTracksBounds().equals("none"))
            panToUA();
        else
            mapwebv.loadUrl("javascript:panTo(" + sett.getTracksBounds() + ")");

    }


    // get color when calling addmarker allows you to display color of marker for points
    private String getColor(int fix) {
        String ret = "#F93822";

        switch (fix) {
            case 0:
                ret = "#F93822";
                break; // no fix
            case 1:
                ret = "#F93822";
                break; // no fix
            case 2:
                ret = "#FE5000";
                break; // 2d
            case 4:
                ret = "#00AB84";
                break; // fix
            case 5:
                ret = "#FF8200";
                break; // float
            default:
                ret = "#F93822";
                break; // red, for error
        }

        return ret;
    }


    // add head marker
    private void loadHeadMarker() {

        mapwebv.post(new Runnable() {
                         @Override
                         public void run() {
                             mapwebv.loadUrl("javascript:addHeadMarker()");
                         }
                     }
        );

    } // end loadHeadMarker


    // realtime data use
    private void loadRoverPath() {

        mapwebv.post(new Runnable() {
                         @Override
                         public void run() {
                             mapwebv.loadUrl("javascript:drawRoverPathUsingJSdata()");
                         }
                     }
        );

    } // end loadRoverPath


    /**
     * Queued with post like the path and head marker, so loadDataIntoMap issues these calls in a
     * fixed order.
     */
    private void loadClusteringMarkers() {

        mapwebv.post(new Runnable() {
                         @Override
                         public void run() {

                             mapwebv.loadUrl("javascript:loadClusteringMarkers()");

                         }
                     }
        );


    } // end loadClusteringMarkers


    /**
     * Sends PROGRESS_BAR_UPDATE, so worker threads can update the bar without touching views. The
     * percent is cast to int, and no pb_showtime is set, so a hide request waits the receiver's
     * default 3 seconds.
     */
    private void progressBarUpdate(long percent, String text, boolean hide) {
        Intent pbupdate =
                new Intent(
                        "com.lorsavan.systemnetstatus.PROGRESS_BAR_UPDATE");
        pbupdate.putExtra("pb_text", text);
        pbupdate.putExtra("pb_progress", (int) percent);
        pbupdate.putExtra("pb_hide", hide);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(
                pbupdate);
    }

    // returns diff in seconds
    private int timeDiff(long l1, long l2) {
        double delta = (l2 - l1) / 1000.0d; // make sure 0.0000 has decimals
        return (int) Math.abs(delta);
    }


} // end class
