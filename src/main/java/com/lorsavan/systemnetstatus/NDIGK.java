/*
 * Queries a REST service for geodetic stations and keeps the result in listStations for callers to
 * read. goRoundAndRound runs on a background thread and makes two requests. The station ids from
 * the first request form the id list of the second. The newest post of each station then picks its
 * colour. It broadcasts ndigkStationsReceived on success; on any failure it broadcasts
 * anyServerConnectionError and keeps the previous list. fetchStation runs on the caller's thread
 * and replaces the list with one detailed record at most.
 */
package com.lorsavan.systemnetstatus;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Client of the geodetic-station service. goRoundAndRound fetches the stations of a box, each
 * coloured by the monitoring state of its newest post; fetchStation fetches one full record.
 */
public class NDIGK {

    /**
     * This is null after the no-argument constructor, and goRoundAndRound then returns at once.
     * fetchStation does not use it.
     */
    private Context cntx;
    /**
     * Replaced by a new list on each successful goRoundAndRound and on each fetchStation call.
     */
    private List<NDIGK_GeodeticStation> listStations = new ArrayList<>();

    public NDIGK() {
    }

    public NDIGK(Context ctx) {
        cntx = ctx;
    }

    public List<NDIGK_GeodeticStation> getStations() {
        return listStations;
    }

    // Longitudes first, then latitudes, as FragmentDGM calls it. zoom is not needed by the query.
    public void goRoundAndRound(final double lon1, final double lon2, final double lat1, final double lat2, final int zoom) {

        // Without a context no broadcast can be sent, so the call does nothing.
        if (cntx == null) return;
        // internetOk itself broadcasts the connection error when offline
        if (!BasicTools.internetOk(cntx)) return;

        Thread ndigkThread = new Thread(new Runnable() {

            public void run() {

                LocalBroadcastManager bm = LocalBroadcastManager.getInstance(cntx.getApplicationContext());
                List<NDIGK_GeodeticStation> stations = new ArrayList<>();

                try {
                    // Filter in the service's where/between syntax. The box bounds are inserted as
                    // plain decimal text, and only the fields the map needs are requested.
                    String filter = "{\"where\": {" +
                            "\"b\": {\"between\": [" + lat1 + "," + lat2 + "]}," +
                            "\"l\": {\"between\": [" + lon1 + "," + lon2 + "]}" +
                            "}, \"fields\": {\"gid\": true, \"name\": true, \"b\": true, \"l\": true, \"hnorm\": true}}";
                    // The filter is URL-encoded as UTF-8 so its quotes, braces and spaces survive
                    // in the query string. A non-200 reply or malformed JSON throws into the catch
                    // below.
                    JSONArray jsonStations = new JSONArray(getJson("http://stations.example:3034/api/GeodeticStations?filter=" + URLEncoder.encode(filter, "UTF-8")));

                    StringBuilder gids = new StringBuilder();
                    for (int i = 0; i < jsonStations.length(); i++) {
                        NDIGK_GeodeticStation station = new NDIGK_GeodeticStation();
                        // Records that parseMin rejects are dropped and left out of the id list.
                        if (station.parseMin(jsonStations.getJSONObject(i).toString())) {
                            stations.add(station);
                            // Builds a comma-separated id list, for example 1101,1102,1103, for
                            // the inq clause of the second query.
                            if (gids.length() > 0) gids.append(",");
                            gids.append(station.getGid());
                        }
                    }

                    // newest post first, so the first post seen for a station gives its state
                    Map<Integer, String> newestState = new HashMap<>();
                    // With no stations the posts request is skipped, so an empty box costs one
                    // request and ends with an empty list.
                    if (stations.size() > 0) {
                        filter = "{\"where\": {\"stationid\": {\"inq\": [" + gids + "]}}," +
                                " \"order\": \"postdate DESC\"," +
                                " \"fields\": {\"stationid\": true, \"monstate\": true, \"lat\": true, \"lon\": true, \"ellht\": true}}";
                        JSONArray jsonPosts = new JSONArray(getJson("http://stations.example:3034/api/Posts?filter=" + URLEncoder.encode(filter, "UTF-8")));
                        for (int i = 0; i < jsonPosts.length(); i++) {
                            GGAPI_PostSlim post = new GGAPI_PostSlim();
                            post.parse(jsonPosts.getJSONObject(i));
                            // Only the first state seen for a station id is kept. A later, older
                            // post with another state is ignored.
                            if (!newestState.containsKey(post.getStnind())) {
                                newestState.put(post.getStnind(), post.getMonstate());
                            }
                        }
                    }

                    for (NDIGK_GeodeticStation station : stations) {
                        String state = newestState.get(station.getGid());
                        // Grey is kept for stations with no post and for any state other than the
                        // three checked below.
                        String color = Const.grey;
                        if (Const.MONSTATE_NOTFOUND.equals(state)) {
                            color = Const.red;
                        } else if (Const.MONSTATE_FOUND_NOTRTKABLE.equals(state)) {
                            color = Const.yellow;
                        } else if (Const.MONSTATE_FOUND_RTKABLE.equals(state)) {
                            color = Const.green;
                        }
                        station.setColor(color);
                    }

                } catch (Exception e) {
                    // Any failure, whether HTTP, network or parsing, ends here. The method returns
                    // before listStations is assigned, so the old list stays.
                    System.out.println("NDIGK goRoundAndRound: " + e.toString());
                    bm.sendBroadcast(new Intent(Const.anyServerConnectionError));
                    return;
                }

                // Assigned only after every station is coloured, so a reader woken by the
                // broadcast never sees an uncoloured station.
                listStations = stations;
                bm.sendBroadcast(new Intent(Const.ndigkStationsReceived));
            }
        });

        ndigkThread.start();
    }

    // Synchronous: the caller runs it on its own thread. The list stays empty on any failure.
    public void fetchStation(int gid) {

        listStations = new ArrayList<>();

        try {
            NDIGK_GeodeticStation station = new NDIGK_GeodeticStation();
            // The gid goes into the request path. Only a record that parseMax accepts is added to
            // the list.
            if (station.parseMax(getJson("http://stations.example:3034/api/GeodeticStations/" + gid))) {
                listStations.add(station);
            }
        } catch (Exception e) {
            System.out.println("NDIGK fetchStation: " + e.toString());
        }
    }

    /**
     * Performs a GET that asks for JSON and returns the whole body decoded as UTF-8. The connect
     * and read steps each time out after 10 seconds.
     */
    private String getJson(String link) throws IOException {

        HttpURLConnection urlConnection = null;
        InputStream in = null;

        try {
            URL url = new URL(link);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Accept", "application/json");

            int responseCode = urlConnection.getResponseCode();
            // Any status other than 200 becomes an IOException, so callers handle HTTP errors and
            // network failures the same way.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("server error " + responseCode);
            }

            in = urlConnection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Reads in 4096-byte chunks until the end of the stream and writes only the bytes
            // actually read each time.
            while ((read = in.read(buffer, 0, buffer.length)) != -1) {
                bytes.write(buffer, 0, read);
            }
            return new String(bytes.toByteArray(), "UTF-8");

        } finally {
            // Runs on every path, including the thrown status error. A failing close is swallowed
            // so it cannot hide the result or the first exception.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (urlConnection != null) urlConnection.disconnect();
        }
    }
}
