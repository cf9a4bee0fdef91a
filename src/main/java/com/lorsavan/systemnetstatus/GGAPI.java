/*
 * Fetches GNSS track points for the current user from a remote JSON-over-HTTP service and reports
 * progress and results through local broadcasts. start reads a day range from shared preferences,
 * builds one GGAPI_TrackDate per day, then dispatches on the configured track type to the NMEA,
 * realtime or XML loader. Each loader does its network work on a new background thread, copies the
 * response body into a shared List<Byte> buffer, and parses the JSON into listTracks, which
 * getListTracks copies out. The volatile allstop flag is shared by the caller and the worker
 * threads: any I/O or parse failure sets it, and so does stopAllProcessing, which ends read loops
 * and later requests; only start clears it. For NMEA and XML, a separate public dates call can
 * first ask the server which days have data and then chain into the same per-day track loader.
 */
package com.lorsavan.systemnetstatus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GGAPI {

    /**
     * Cancel flag read by the worker threads after every 4096-byte chunk and before every per-day
     * request; volatile so a write from the UI thread or another worker is seen by the running
     * loop.
     */
    public volatile boolean allstop = false;

    /**
     * Raw bytes of the dates-list response, reused as the body buffer for the realtime connections
     * response; cleared before each read and after a successful parse.
     */
    private List<Byte> listDatesJson = new ArrayList<>();
    /**
     * Raw bytes of a single day's log response, cleared before each per-day request, so it never
     * holds more than one day.
     */
    private List<Byte> listJsonTrackLogs = new ArrayList<>();
    /**
     * Latest status text, built just before it is broadcast; later branches may overwrite an
     * earlier server-error text before anyone sees it.
     */
    private String connstat = "";

    private String uname = ""; //my username

    /**
     * Sent twice with every request, as the access_token query parameter and as the X-SBC-Auth
     * header.
     */
    private String sggtoken = "YOUR_ACCESS_TOKEN";
    /**
     * Range bounds in epoch milliseconds taken from preferences; per-day dates outside this
     * inclusive range are skipped by the track loaders.
     */
    private long longsdate, longedate;
    /**
     * The range bounds formatted as yyyyMMdd, used only to build the no-data messages.
     */
    private String strsdate, stredate;

    /**
     * Index stamped on each point: it grows by one per element of a day's "data" array and keeps
     * counting across days, so points from different log objects carry different numbers; reset to
     * 0 by start, and realtime points use -1 instead.
     */
    private int trackno = 0;
    /**
     * 1 when the start date is after the end date, otherwise 0; start stops before any network
     * work when it is 1.
     */
    private int errcode;
    /**
     * A latitude or longitude exactly equal to this value makes the parsers drop the point, the
     * same as a zero coordinate.
     */
    private double weirdnumber = -57.29577951308232;
    /**
     * Supplies preferences, strings, the connectivity service and the broadcast manager; the
     * no-argument constructor leaves it unset until start assigns it.
     */
    private Context cntx;

    /**
     * Candidate days to download: filled per day of the range by start, and replaced by the
     * server's list when a dates call parses successfully.
     */
    public List<GGAPI_TrackDate> listTrackDates = new ArrayList<>();
    /**
     * All points gathered in the current run; the NMEA and XML parsers append across days, while
     * the realtime parser clears it first.
     */
    public List<GGAPI_TrackPoint> listTracks = new ArrayList<>();

    /**
     * Leaves cntx unset, so start must run before any fetch, broadcast or internetOk call.
     */
    public GGAPI() {
    }

    public GGAPI(Context incntx) {
        cntx = incntx;
    }

    /**
     * Only raises the flag; a read in progress ends after its current chunk, and the day loops
     * stop because the next fetchNMEAtrack or fetchXMLtrack returns false.
     */
    public void stopAllProcessing() {
        allstop = true;
    }

    public boolean isAllstop() {
        return allstop;
    }

    /**
     * Resets all buffers and results, reads and validates the range, builds the day list and
     * dispatches; it returns as soon as the loader's thread is started, and results arrive later
     * as broadcasts.
     */
    public void start(Context incntx) {
        cntx = incntx;
        listDatesJson.clear();
        listJsonTrackLogs.clear();
        listTrackDates.clear();
        listTracks.clear();
        allstop = false;

        // Missing keys give 0, so with no saved range both bounds are the epoch start and the day
        // loop adds exactly one date.
        SharedPreferences sharedpreferences = cntx.getSharedPreferences("FragmentTrackingSP", Context.MODE_PRIVATE);
        longsdate = sharedpreferences.getLong("longsdate", 0);
        longedate = sharedpreferences.getLong("longedate", 0);
        // Strict yyyyMMdd pattern in the device's default zone, the same format the per-day URLs
        // and kyivTime expect.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        sdf.setLenient(false);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(longsdate);
        sdf.setCalendar(c);
        strsdate = sdf.format(c.getTime());
        c.setTimeInMillis(longedate);
        sdf.setCalendar(c);
        stredate = sdf.format(c.getTime());

        // Equal bounds are allowed and yield one day.
        if (longsdate > longedate) {
            errcode = 1;//time error
        } else {
            errcode = 0;
        }
        // Username placed as the rover parameter in every request URL.
        uname = new UserManager(cntx).getUsernameOfCurrentUser();
        trackno = 0;

        // Reports the reversed range through the general message broadcast and returns without
        // touching the network.
        if (errcode == 1) {
            Intent intent = new Intent("com.lorsavan.systemnetstatus.JUST_ANY_MESSAGE");
            intent.putExtra("amesage", cntx.getString(R.string.gg_endlessthanstart));
            LocalBroadcastManager.getInstance(cntx).sendBroadcast(intent);
            return;
        }
        //-------------------------------------------
        int settypetoload = new Settings(cntx).getTrackType();

        Calendar c1 = Calendar.getInstance();

        listTrackDates.clear();
        // one entry per day of the selected range
        for (long i = longsdate; i <= longedate; i += DateUtils.DAY_IN_MILLIS) {
            c1.setTimeInMillis(i);
            sdf.setCalendar(c1);
            String dt = sdf.format(c1.getTime());
            // The formatted yyyyMMdd text is split at 4 and 6 into year, month and day strings.
            listTrackDates.add(new GGAPI_TrackDate(dt.substring(0, 4), dt.substring(4, 6), dt.substring(6)));
        }
        //--------------------------------------------
        progressBarUpdate(0, cntx.getString(R.string.gen_start_fetchparse), false, 7);

        // NMEA and XML go straight to the per-day loaders with the locally built days, so start
        // never asks the server for its date list.
        switch (settypetoload) {
            case R.id.set_rb_NMEA:
                fetchNMEAallTracks();
                break;
            case R.id.set_rb_REALTIME:
                fetchRTtracks();
                break;
            case R.id.set_rb_XML:
                fetchXMLallTracks();
                break;
        }
    }

    //-------------------------------------------------------------------------NMEA
    public void fetchNMEAdates() {//Fetch dates when user has smth to upload ONLY
        if (!internetOk() || allstop) {
            return;
        }

        new Thread(new Runnable() {
            public void run() {
                String urlllink = "http://gnss-server.example:61395/api/Gps/list?rover=" + uname + "&access_token=" + sggtoken;
                boolean ok = true;
                InputStream inputStream = null;
                HttpURLConnection urlConnection = null;

                try {
                    URL url = new URL(urlllink);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // The same timeout constant bounds both connecting and each blocking read.
                    urlConnection.setConnectTimeout(Const.ggRT_NMEAwainigTime);
                    urlConnection.setReadTimeout(Const.ggRT_NMEAwainigTime);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("X-SBC-Auth", sggtoken);
                    urlConnection.connect();
                    //-----------------------------------------------
                    int serverResponse = urlConnection.getResponseCode();//HTTP_NO_CONTENT==204
                    // Cleared before the body is read so bytes from an earlier response never mix
                    // into this one.
                    listDatesJson.clear();
                    //------------------------------------------------------
                    if (serverResponse == HttpURLConnection.HTTP_OK) {//If all went ok. YEY!
                        inputStream = urlConnection.getInputStream();
                        byte[] buf = new byte[4096];

                        int n = 0;
                        // Each read returns up to 4096 bytes, copied one Byte at a time; a stop
                        // request ends the loop after the current chunk, and the !allstop check
                        // below then skips parsing the partial body.
                        while (true) {
                            n = inputStream.read(buf, 0, buf.length);
                            if (n == -1 || allstop) break;
                            for (int j = 0; j < n; j++) listDatesJson.add(buf[j]);
                        }

                        if (listDatesJson.size() > 0 && !allstop) {
                            parseNMEAdates();
                        }
                    } else {
                        connstat = cntx.getString(R.string.sbc_server_error) + " " + serverResponse;
                    }

                } catch (IOException e) {
                    // Both catch blocks raise allstop, so every later request in this instance is
                    // refused until start runs again.
                    e.printStackTrace();
                    System.out.println("fetchNMEAdates() exc 1: " + e.toString());
                    allstop = true;
                    ok = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("fetchNMEAdates() exc 2: " + e.toString());
                    allstop = true;
                    ok = false;
                } finally {
                    // Closes the stream and disconnects on every path; a failure while closing is
                    // ignored.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
                // start has already filled listTrackDates with the range days, so the no-data
                // message appears only when a parse emptied the list, for example a "data" array
                // with no complete entry; a failure shows the generic connection error. Both hide
                // the bar after 7.
                if (!ok || listTrackDates.size() < 1) {
                    if (!ok) {
                        connstat = cntx.getString(R.string.sbc_abnormal_conn_err);
                    } else {
                        connstat = cntx.getString(R.string.gg_from) + " " + kyivTime(strsdate) + " " + cntx.getString(R.string.gg_to) + " " + kyivTime(stredate) + " " + cntx.getString(R.string.gg_nodataavailable) + " (NMEA)";
                    }
                    progressBarUpdate(0, connstat, true, 7);
                }
            }
        }).start();//----------------------------------
    }

    /**
     * Decodes the bytes with the platform's default charset and expects an object whose "data"
     * array holds year, month and day fields. A JSONException is swallowed, so the list is left
     * either untouched or partly rebuilt and no loader starts.
     */
    private void parseNMEAdates() {
        byte[] b = new byte[listDatesJson.size()];
        for (int i = 0; i < b.length; i++) b[i] = listDatesJson.get(i);
        String result = new String(b);

        String year = "";
        String month = "";
        String day = "";

        try {
            JSONObject json = new JSONObject(result);
            JSONArray joarray = json.getJSONArray("data");

            int arsize = joarray.length();
            // Replaces the range days with the server's days; fetchNMEAallTracks later keeps only
            // those inside the range.
            listTrackDates.clear();

            for (int i = 0; i < arsize; i++) {
                JSONObject jobj = joarray.getJSONObject(i);
                // Entries with a missing or null part are skipped rather than failing the whole
                // list.
                if (jobj.isNull("year") || jobj.isNull("month") || jobj.isNull("day")) continue;
                year = jobj.getString("year");
                month = jobj.getString("month");
                day = jobj.getString("day");
                listTrackDates.add(new GGAPI_TrackDate(year, month, day));
            }
            listDatesJson.clear();
            // Chains the per-day download only when at least one complete date was found.
            if (listTrackDates.size() > 0) fetchNMEAallTracks();
        } catch (JSONException e) {
        }
    }

    /**
     * Runs one worker thread that downloads the in-range days one after another through
     * fetchNMEAtrack and then reports either success or no data.
     */
    private void fetchNMEAallTracks() {
        new Thread(new Runnable() {
            public void run() {
                String dt = "";

                // Both counters start at 1, so the divisor is one more than the number of days;
                // with three in-range days the bar shows 25, 50 and 75 before each request and 100
                // on success.
                int pbperc = 1, pointsCount = 1;

                for (int i = 0; i < listTrackDates.size(); i++) {
                    long dmillis = listTrackDates.get(i).getMills();
                    // Inclusive millisecond comparison against the preference bounds; days outside
                    // the range are neither counted nor fetched.
                    if (dmillis >= longsdate && dmillis <= longedate) pointsCount++;
                }
                boolean ok = true, atloadcycle = false;

                for (int i = 0; i < listTrackDates.size(); i++) {
                    dt = listTrackDates.get(i).getDateStamp();
                    long dmillis = listTrackDates.get(i).getMills();
                    if (dmillis >= longsdate && dmillis <= longedate) {
                        progressBarUpdate(pbperc * 100 / pointsCount, cntx.getString(R.string.gg_receiving) + " " + kyivTime(dt), false, 3);
                        atloadcycle = true;
                        ok = fetchNMEAtrack(dt);
                        // The first failed day ends the loop; fetchNMEAtrack has already broadcast
                        // its own error text.
                        if (!ok) break;
                        pbperc++;
                    }
                }
                // Requests that produced no points count as no data.
                if (listTracks.size() < 1) atloadcycle = false;

                // A failure after some points were gathered sends nothing more here; a failure
                // with no points still falls into the no-data message, which follows the failure
                // message.
                if (!atloadcycle || !ok) {
                    if (!atloadcycle) {
                        connstat = cntx.getString(R.string.gg_from) + " " + kyivTime(strsdate) + " " + cntx.getString(R.string.gg_to) + " " + kyivTime(stredate) + " " + cntx.getString(R.string.gg_nodataavailable) + " (NMEA)";
                        progressBarUpdate(0, connstat, true, 7);
                    }
                } else {
                    // Success sends the point count twice: in PROCESSING_INTERNET_END under
                    // "whatmsg", then as a 100 percent progress update.
                    connstat = cntx.getString(R.string.gg_received) + " " + listTracks.size() + " " + cntx.getString(R.string.gg_points);
                    Intent intent = new Intent("com.lorsavan.systemnetstatus.PROCESSING_INTERNET_END");
                    intent.putExtra("whatmsg", connstat);
                    LocalBroadcastManager.getInstance(cntx.getApplicationContext()).sendBroadcast(intent);
                    progressBarUpdate(100, connstat, false, 3);
                }
            }
        }).start();
    }

    /**
     * Runs synchronously on the calling worker thread. It returns false when offline, already
     * stopped, or on any exception, including a JSONException thrown by parseNMEAtrack. A non-200
     * answer still returns true and adds no points.
     */
    private boolean fetchNMEAtrack(String srydt) {
        if (!internetOk() || allstop) return false;

        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;
        String urlllink = "http://gnss-server.example:61395/api/Gps/logs?rover=" + uname + "&date=" + srydt + "&access_token=" + sggtoken;
        boolean ok = true;

        try {
            URL url = new URL(urlllink);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(Const.ggRT_NMEAwainigTime);
            urlConnection.setReadTimeout(Const.ggRT_NMEAwainigTime);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("X-SBC-Auth", sggtoken);
            urlConnection.connect();
            //-----------------------------------------------
            int serverResponse = urlConnection.getResponseCode();//HTTP_NO_CONTENT==204
            // Per-day buffer is emptied so each parse sees only this day's body.
            listJsonTrackLogs.clear();
            //------------------------------------------------------
            if (serverResponse == HttpURLConnection.HTTP_OK) {//It all went ok. YEY!
                inputStream = urlConnection.getInputStream();
                byte[] buf = new byte[4096];
                int n = 0;
                while (true) {
                    n = inputStream.read(buf, 0, buf.length);
                    if (n == -1 || allstop) break;
                    for (int j = 0; j < n; j++) listJsonTrackLogs.add(buf[j]);
                }
                // Appends this day's points to listTracks; a body cut short by a stop request is
                // not parsed.
                if (!allstop) parseNMEAtrack();
            } else {
                connstat = cntx.getString(R.string.sbc_server_error) + " " + serverResponse;
            }

        } catch (IOException e) {
            System.out.println("fetchNMEAtrack e1 " + e.toString());
            e.printStackTrace();
            ok = false;
            allstop = true;
        } catch (Exception e) {
            System.out.println("fetchNMEAtrack e2 " + e.toString());
            e.printStackTrace();
            ok = false;
            allstop = true;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // Only failures are reported here, with the day passed through kyivTime, hiding the bar
        // after 7.
        if (!ok) {
            if (!ok) {
                connstat = cntx.getString(R.string.gg_serverreadingerror) + " " + kyivTime(srydt) + " " + cntx.getString(R.string.gg_ignoringall);
            } else {
                connstat = "Abnormal error: no track log for this date " + srydt;
            }
            progressBarUpdate(0, connstat, true, 7);
        }
        return ok;
    }

    /**
     * Expects {"data":[{RoverUserName, Connections:[...]}]}; a missing RoverUserName or
     * Connections, or a body that is not that object, throws, and the exception is rethrown so the
     * caller marks the day as failed. Points are appended, never replacing earlier days.
     */
    private void parseNMEAtrack() throws JSONException {
        byte[] b = new byte[listJsonTrackLogs.size()];
        int settypetoload = new Settings(cntx).getTrackType();

        for (int i = 0; i < b.length; i++) b[i] = listJsonTrackLogs.get(i);
        String result = new String(b);
        try {
            JSONObject json = new JSONObject(result);
            JSONArray joarray = json.getJSONArray("data");

            int arsize = joarray.length();

            for (int i = 0; i < arsize; i++) {
                JSONObject jobj = joarray.getJSONObject(i);

                String RoverUserName = jobj.getString("RoverUserName");

                JSONArray Connections = jobj.getJSONArray("Connections");
                int arsize2 = Connections.length();

                for (int j = 0; j < arsize2; j++) {
                    JSONObject jobj2 = Connections.getJSONObject(j);

                    // Time, Lat, Lon, Fix and Sat are required per point; Alt is optional.
                    if (jobj2.isNull("Time") || jobj2.isNull("Lat") || jobj2.isNull("Lon") || jobj2.isNull("Fix") || jobj2.isNull("Sat"))
                        continue;

                    String Time = jobj2.getString("Time");
                    double Lat = jobj2.getDouble("Lat");
                    double Lon = jobj2.getDouble("Lon");
                    // Used whenever Alt is missing or null.
                    double Alt = 150;//default altitude
                    if (!jobj2.isNull("Alt")) Alt = jobj2.getDouble("Alt");
                    int Fix = jobj2.getInt("Fix");
                    int Sat = jobj2.getInt("Sat");

                    // Zero or weirdnumber in either coordinate drops just this point.
                    if (Lat == weirdnumber || Lon == weirdnumber || Lat == 0 || Lon == 0)
                        continue;//ignore problem tracklines
                    // NMEA logs carry no mountpoint, so an empty string is stored in its place.
                    listTracks.add(new GGAPI_TrackPoint(settypetoload, trackno, RoverUserName, "", Time, Lat, Lon, Alt, Fix, Sat));
                }
                // Counted once per data element, even when every one of its points was dropped.
                trackno++;
            }
        } catch (JSONException e) {
            System.out.println("fetchNMEAtrack e1: ");
            e.printStackTrace();
            throw e;
        }
    }

    //-------------------------------------------------------------------------RT
    public void fetchRTtracks() {

        if (!internetOk() || allstop) return;

        new Thread(new Runnable() {
            public void run() {

                String urlllink = "http://gnss-server.example:61395/api/Connections/byRoverName/" + uname + "?limit=1000&skip=0&access_token=" + sggtoken;
                boolean ok = true;
                InputStream inputStream = null;
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(urlllink);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(Const.ggRT_NMEAwainigTime);
                    urlConnection.setReadTimeout(Const.ggRT_NMEAwainigTime);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("X-SBC-Auth", sggtoken);
                    urlConnection.connect();
                    //-----------------------------------------------
                    int serverResponse = urlConnection.getResponseCode();//HTTP_NO_CONTENT==204
                    listDatesJson.clear();
                    //----------------------------------------------------------------
                    if (serverResponse == HttpURLConnection.HTTP_OK) {//If all went ok. YEY!
                        inputStream = urlConnection.getInputStream();
                        byte[] buf = new byte[4096];
                        int n = 0;
                        while (true) {
                            n = inputStream.read(buf, 0, buf.length);
                            if (n == -1 || allstop) break;
                            for (int j = 0; j < n; j++) listDatesJson.add(buf[j]);
                        }
                        // An empty body skips parsing and leads to the no-rover message below.
                        if (listDatesJson.size() > 0 && !allstop) parseRTtracks();
                    } else {
                        connstat = cntx.getString(R.string.sbc_server_error) + " " + serverResponse;
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    System.out.println("fetchRTtracks() e1: ");
                    e.printStackTrace();
                    ok = false;
                    allstop = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("fetchRTtracks() e2: ");
                    e.printStackTrace();
                    ok = false;
                    allstop = true;
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }

                // Success is judged by whether any points were parsed, so a non-200 answer ends in
                // the no-rover text, which overwrites the server-error text; that message is shown
                // for 5.
                if (!ok || listTracks.size() < 1) {
                    if (!ok) {
                        connstat = cntx.getString(R.string.sbc_abnormal_conn_err);
                    } else {
                        connstat = cntx.getString(R.string.gg_no_rover_connected);
                    }
                    progressBarUpdate(0, connstat, true, 5);
                } else {
                    connstat = cntx.getString(R.string.gg_received) + " " + listTracks.size() + " " + cntx.getString(R.string.gg_points);
                    progressBarUpdate(100, connstat, false, 3);
                    Intent intent = new Intent("com.lorsavan.systemnetstatus.PROCESSING_INTERNET_END");
                    intent.putExtra("whatmsg", connstat);
                    LocalBroadcastManager.getInstance(cntx.getApplicationContext()).sendBroadcast(intent);

                }
            }
        }).start();//----------------------------------
    }

    /**
     * Expects a top-level JSON array of flat objects with lowercase keys. It clears listTracks
     * first, so each call replaces the points instead of adding to them. A JSONException is
     * printed and swallowed, which leaves listTracks holding whatever was added before the error
     * and leaves the buffer uncleared.
     */
    private void parseRTtracks() {
        String Time;//one trackpoint
        double Lat;
        double Lon;
        double Alt;
        int Fix;
        int Sat;
        String RoverUserName;

        byte[] b = new byte[listDatesJson.size()];
        int settypetoload = new Settings(cntx).getTrackType();

        for (int i = 0; i < b.length; i++) b[i] = listDatesJson.get(i);
        String result = new String(b);

        try {
            JSONArray joarray = new JSONArray(result);

            int arsize = joarray.length();
            listTracks.clear();
            for (int i = 0; i < arsize; i++) {
                JSONObject jobj = joarray.getJSONObject(i);

                // All seven fields are required here, height included; an object missing any of
                // them is skipped.
                if (jobj.isNull("time") || jobj.isNull("latitude") || jobj.isNull("longitude") || jobj.isNull("height") || jobj.isNull("positionfix") || jobj.isNull("satellitesused") || jobj.isNull("roverusername"))
                    continue;

                Time = jobj.getString("time");
                Lat = jobj.getDouble("latitude");
                Lon = jobj.getDouble("longitude");
                Alt = jobj.getDouble("height");
                Fix = jobj.getInt("positionfix");
                Sat = jobj.getInt("satellitesused");
                RoverUserName = jobj.getString("roverusername");

                if (Lat == weirdnumber || Lon == weirdnumber || Lat == 0 || Lon == 0)
                    continue;//ignore problem tracklines
                // Realtime points are not grouped into tracks, so -1 is stored as the track
                // number.
                listTracks.add(new GGAPI_TrackPoint(settypetoload, -1, RoverUserName, "", Time, Lat, Lon, Alt, Fix, Sat));
            }
            listDatesJson.clear();
        } catch (JSONException e) {
            System.out.println("_EXCEPTION: ");
            e.printStackTrace();
        }
    }


    //-------------------------------------------------------------------------XML
    public void fetchXMLdates() {//Fetch dates when user has smth to upload ONLY

        if (!internetOk() || allstop) return;

        new Thread(new Runnable() {
            public void run() {
                String urlllink = "http://gnss-server.example:61395/api/Tracks/list?rover=" + uname + "&access_token=" + sggtoken;
                boolean ok = true;
                InputStream inputStream = null;
                HttpURLConnection urlConnection = null;

                try {
                    URL url = new URL(urlllink);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(Const.ggXMLwainigTime);
                    urlConnection.setReadTimeout(Const.ggXMLwainigTime);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("X-SBC-Auth", sggtoken);
                    urlConnection.connect();
                    //-----------------------------------------------
                    int serverResponse = urlConnection.getResponseCode();//HTTP_NO_CONTENT==204
                    // The status message is read and discarded.
                    urlConnection.getResponseMessage();
                    //----------------------------------------------------------------
                    listDatesJson.clear();
                    if (serverResponse == HttpURLConnection.HTTP_OK) {//If all went ok. YEY!
                        inputStream = urlConnection.getInputStream();
                        byte[] buf = new byte[4096];
                        int n = 0;
                        while (true) {
                            n = inputStream.read(buf, 0, buf.length);
                            if (n == -1 || allstop) break;
                            for (int i = 0; i < n; i++) listDatesJson.add(buf[i]);
                        }
                        if (listDatesJson.size() > 0 && !allstop) parseXMLdates();
                    } else {
                        // getResponseCode returns the code already received; it does not send a
                        // new request.
                        connstat = cntx.getString(R.string.sbc_server_error) + " " + urlConnection.getResponseCode();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    System.out.println("fetchXMLdates() e1: " + e.toString());
                    allstop = true;
                    ok = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("fetchXMLdates() e2: " + e.toString());
                    allstop = true;
                    ok = false;
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }

                // As in the NMEA variant, the no-data text appears only when the dates list ended
                // up empty.
                if (!ok || listTrackDates.size() < 1) {
                    if (!ok) {
                        connstat = cntx.getString(R.string.sbc_abnormal_conn_err);
                    } else {
                        connstat = cntx.getString(R.string.gg_from) + " " + kyivTime(strsdate) + " " + cntx.getString(R.string.gg_to) + " " + kyivTime(stredate) + " " + cntx.getString(R.string.gg_nodataavailable) + " (XML)";
                    }
                    progressBarUpdate(0, connstat, true, 7);
                }
            }
        }).start();//----------------------------------
    }

    /**
     * Same parsing as parseNMEAdates, including the default charset, skipping of incomplete
     * entries and the swallowed JSONException; it chains into fetchXMLallTracks instead.
     */
    private void parseXMLdates() {
        byte[] b = new byte[listDatesJson.size()];
        for (int i = 0; i < b.length; i++) b[i] = listDatesJson.get(i);
        String result = new String(b);
        String year = "";
        String month = "";
        String day = "";
        try {
            JSONObject json = new JSONObject(result);
            JSONArray joarray = json.getJSONArray("data");

            int arsize = joarray.length();
            listTrackDates.clear();

            for (int i = 0; i < arsize; i++) {
                JSONObject jobj = joarray.getJSONObject(i);
                if (jobj.isNull("year") || jobj.isNull("month") || jobj.isNull("day")) continue;
                year = jobj.getString("year");
                month = jobj.getString("month");
                day = jobj.getString("day");
                listTrackDates.add(new GGAPI_TrackDate(year, month, day));
            }
            listDatesJson.clear();
            if (listTrackDates.size() > 0) fetchXMLallTracks();
        } catch (JSONException e) {
        }
    }

    /**
     * Same shape as the NMEA log with two differences: each data element must carry NtripMntp,
     * which is stored on every point, and Alt is required per point, with no default.
     */
    private void parseXMLtrack() throws JSONException {
        byte[] b = new byte[listJsonTrackLogs.size()];
        int settypetoload = new Settings(cntx).getTrackType();

        for (int i = 0; i < b.length; i++) b[i] = listJsonTrackLogs.get(i);
        String result = new String(b);
        try {
            JSONObject json = new JSONObject(result);
            JSONArray joarray = json.getJSONArray("data");
            int arsize = joarray.length();

            for (int i = 0; i < arsize; i++) {
                JSONObject jobj = joarray.getJSONObject(i);
                String RoverUserName = jobj.getString("RoverUserName");
                String NtripMntp = jobj.getString("NtripMntp");
                JSONArray Connections = jobj.getJSONArray("Connections");
                int arsize2 = Connections.length();

                for (int j = 0; j < arsize2; j++) {
                    JSONObject jobj2 = Connections.getJSONObject(j);

                    if (jobj2.isNull("Time") || jobj2.isNull("Lat") || jobj2.isNull("Lon") || jobj2.isNull("Alt") || jobj2.isNull("Fix") || jobj2.isNull("Sat"))
                        continue;

                    String Time = jobj2.getString("Time");
                    double Lat = jobj2.getDouble("Lat");
                    double Lon = jobj2.getDouble("Lon");
                    double Alt = jobj2.getDouble("Alt");
                    int Fix = jobj2.getInt("Fix");
                    int Sat = jobj2.getInt("Sat");

                    if (Lat == weirdnumber || Lon == weirdnumber || Lat == 0 || Lon == 0)
                        continue;//ignore problem tracklines
                    listTracks.add(new GGAPI_TrackPoint(settypetoload, trackno, RoverUserName, NtripMntp, Time, Lat, Lon, Alt, Fix, Sat));
                }
                trackno++;
            }

        } catch (JSONException e) {
            System.out.println("parseXMLtrack(): e");
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Same two-pass progress and sequential download as fetchNMEAallTracks. Here ok starts false,
     * but with no in-range day atloadcycle also stays false, so the no-data branch is taken either
     * way.
     */
    private void fetchXMLallTracks() {
        new Thread(new Runnable() {
            public void run() {
                String dt = "";

                int pbperc = 1, pointsCount = 1;
                for (int i = 0; i < listTrackDates.size(); i++) {
                    long dmillis = listTrackDates.get(i).getMills();
                    if (dmillis >= longsdate && dmillis <= longedate) pointsCount++;
                }
                boolean ok = false, atloadcycle = false;

                for (int i = 0; i < listTrackDates.size(); i++) {
                    dt = listTrackDates.get(i).getDateStamp();
                    long dmillis = listTrackDates.get(i).getMills();
                    if (dmillis >= longsdate && dmillis <= longedate) {
                        // Integer percent: pbperc * 100 / pointsCount, for example 2 * 100 / 4 =
                        // 50 before the second of three days.
                        progressBarUpdate(pbperc * 100 / pointsCount, cntx.getString(R.string.gg_receiving) + " " + kyivTime(dt), false, 3);
                        atloadcycle = true;
                        ok = fetchXMLtrack(dt);
                        if (!ok) break;
                        pbperc++;
                    }
                }
                if (listTracks.size() < 1) atloadcycle = false;

                if (!atloadcycle || !ok) {
                    if (!atloadcycle) {
                        connstat = cntx.getString(R.string.gg_from) + " " + kyivTime(strsdate) + " " + cntx.getString(R.string.gg_to) + " " + kyivTime(stredate) + " " + cntx.getString(R.string.gg_nodataavailable) + " (XML)";
                        progressBarUpdate(0, connstat, true, 7);
                    }
                } else {
                    connstat = cntx.getString(R.string.gg_received) + " " + listTracks.size() + " " + cntx.getString(R.string.gg_points);
                    progressBarUpdate(100, connstat, false, 3);
                    Intent intent = new Intent("com.lorsavan.systemnetstatus.PROCESSING_INTERNET_END");
                    intent.putExtra("whatmsg", connstat);
                    LocalBroadcastManager.getInstance(cntx.getApplicationContext()).sendBroadcast(intent);
                }
            }
        }).start();
    }

    /**
     * Synchronous per-day XML fetch with the same return rules as fetchNMEAtrack: false when
     * offline, stopped or on any exception, true otherwise.
     */
    private boolean fetchXMLtrack(String srydt) {
        if (!internetOk() || allstop) return false;

        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;
        String urlllink = "http://gnss-server.example:61395/api/Tracks/logs?rover=" + uname + "&date=" + srydt + "&access_token=" + sggtoken;
        boolean ok = true;

        try {
            URL url = new URL(urlllink);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(Const.ggXMLwainigTime);
            urlConnection.setReadTimeout(Const.ggXMLwainigTime);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("X-SBC-Auth", sggtoken);
            urlConnection.connect();
            //-----------------------------------------------
            int serverResponse = urlConnection.getResponseCode();//HTTP_NO_CONTENT==204
            //------------------------------------------------------
            listJsonTrackLogs.clear();
            if (serverResponse == HttpURLConnection.HTTP_OK) {//It all went ok. YEY!
                inputStream = urlConnection.getInputStream();
                byte[] buf = new byte[4096];
                int n = 0;

                while (true) {
                    n = inputStream.read(buf, 0, buf.length);
                    if (n == -1 || allstop) break;
                    for (int j = 0; j < n; j++) listJsonTrackLogs.add(buf[j]);
                }
                // Logs the size of the day's body before parsing.
                System.out.println("fetchfetchXMLtrackXMLtrack " + listJsonTrackLogs.size());
                if (!allstop) parseXMLtrack();
            } else {
                connstat = cntx.getString(R.string.sbc_server_error) + " " + serverResponse;
            }
        } catch (IOException e) {
            e.printStackTrace();
            ok = false;
            allstop = true;
        } catch (Exception e) {
            e.printStackTrace();
            ok = false;
            allstop = true;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Only failures broadcast here, naming the day and hiding the bar after 7.
        if (!ok) {
            if (!ok) {
                connstat = cntx.getString(R.string.gg_serverreadingerror) + " " + kyivTime(srydt) + " " + cntx.getString(R.string.gg_ignoringall);
            } else {
                connstat = "Abnormal error: no track log for this date " + srydt;
            }
            progressBarUpdate(0, connstat, true, 7);
        }
        return ok;
    }

    /**
     * True only when there is an active network that reports connected; otherwise it broadcasts
     * the no-internet message, which repeats once for every blocked request.
     */
    public boolean internetOk() {
        ConnectivityManager cm = (ConnectivityManager) cntx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean cool = (netInfo != null && cm != null && netInfo.isConnected());

        if (!cool) {
            Intent intent = new Intent("com.lorsavan.systemnetstatus.JUST_ANY_MESSAGE");
            intent.putExtra("amesage", cntx.getString(R.string.no_internet));
            LocalBroadcastManager.getInstance(cntx.getApplicationContext()).sendBroadcast(intent);
        }
        return cool;
    }

    /**
     * A new ArrayList holding the same point objects, so adding to or removing from the result
     * leaves listTracks unchanged.
     */
    public List<GGAPI_TrackPoint> getListTracks() {
        return new ArrayList<>(listTracks);
    }

    /**
     * Every status update goes out as a PROGRESS_BAR_UPDATE broadcast with text, percent, hide
     * flag and display time in the extras; the callers here pass 3, 5 or 7 as the time.
     */
    private void progressBarUpdate(int newProgress, String newText, boolean isHide, int showtime) {
        Intent intent = new Intent("com.lorsavan.systemnetstatus.PROGRESS_BAR_UPDATE");
        intent.putExtra("pb_text", newText);
        intent.putExtra("pb_progress", newProgress);
        intent.putExtra("pb_hide", isHide);
        intent.putExtra("pb_showtime", showtime);
        LocalBroadcastManager.getInstance(cntx.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Parses a yyyyMMdd stamp as midnight GMT, formats it with Date.toLocaleString, and keeps the
     * text up to two characters before the first ':'. For text shaped like "<date> 2:00:00 AM",
     * that cut removes the space and the hour, leaving "<date>". Any failure, including text with
     * no colon where indexOf returns -1, yields "Unknown Date".
     */
    private String kyivTime(String strdat) {
        SimpleDateFormat parser = new SimpleDateFormat("yyyyMMdd", Locale.US);
        parser.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dateText = "Unknown Date";

        try {
            String loc = parser.parse(strdat).toLocaleString();
            dateText = loc.substring(0, loc.indexOf(":") - 2);
        } catch (Exception e) {
        }

        return dateText;
    }
}
