/*
 * Shows network station status on a Leaflet map running in a WebView, driving the page with
 * javascript: URLs and reacting to local broadcasts. onCreateView builds the WebView, its
 * JavaScript bridge and the SBCAPI client, and onResume registers one receiver for every action
 * filter, then loads leaflet.html. On LEAFLET_READY the receiver loads the saved map layer and
 * view and sends TB_SYNC to itself, which clears the markers and starts a station fetch. When
 * station status arrives, coloured markers are drawn. A map click or REQUEST_POS gives a point
 * from which drawDists measures the distance to every station and draws lines to the nearest four.
 * onPause unregisters the receiver and stops location updates.
 */
package com.lorsavan.systemnetstatus;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class FragmentNetworkStatus extends Fragment {

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Each action string below equals the string of one IntentFilter field; the receiver routes by
     * comparing the action to these constants, so the two must stay identical.
     */
    private static final String LEAFLET_READY = "com.lorsavan.systemnetstatus.LEAFLET_READY";
    private static final String LEAFLET_ONMAPCLICK = "com.lorsavan.systemnetstatus.LEAFLET_ONMAPCLICK";
    private static final String SBCAPI_STATIONSSTATUSRECEIVED = "com.lorsavan.systemnetstatus.SBCAPI_STATIONSSTATUSRECEIVED";
    private static final String SPIDER_I_DO_EXIST_IN = "com.lorsavan.systemnetstatus.SPIDER_I_DO_EXIST_IN";
    private static final String TB_SYNC = "com.lorsavan.systemnetstatus.TB_SYNC";
    private static final String REQUEST_POS = "com.lorsavan.systemnetstatus.REQUEST_POS";
    private static final String TB_ZOOM_OUT = "com.lorsavan.systemnetstatus.TB_ZOOM_OUT";
    private static final String LEAFLET_CHANGELAYER = "com.lorsavan.systemnetstatus.LEAFLET_CHANGELAYER";
    private static final String LEAFLET_BOUNDSCHANGE = "com.lorsavan.systemnetstatus.LEAFLET_BOUNDSCHANGE";

    // radians to degrees
    private static final double TO_DEGREES = 57.29577951308232;

    private String mParam1;
    private String mParam2;

    private FrameLayout maphost;
    private WebView mapwebv;
    private WebViewClientLeaflet webviewclient;

    private SBCAPI sbcAPI;

    /**
     * All filters are registered with the same receiver in onResume, and a single
     * unregisterReceiver call in onPause removes every one of them.
     */
    private IntentFilter fchangebounds = new IntentFilter("com.lorsavan.systemnetstatus.LEAFLET_BOUNDSCHANGE");
    private IntentFilter fleafletReady = new IntentFilter("com.lorsavan.systemnetstatus.LEAFLET_READY");
    private IntentFilter fleafletProceesMapItemTap = new IntentFilter("com.lorsavan.systemnetstatus.LEAFLET_PROCESSMAPITEMTAP");
    private IntentFilter fleafletOnMapClick = new IntentFilter("com.lorsavan.systemnetstatus.LEAFLET_ONMAPCLICK");
    private IntentFilter fsbcStationReceived = new IntentFilter("com.lorsavan.systemnetstatus.SBCAPI_STATIONSSTATUSRECEIVED");
    private IntentFilter fsbcConnect = new IntentFilter("com.lorsavan.systemnetstatus.TB_SYNC");
    private IntentFilter frequestPos = new IntentFilter("com.lorsavan.systemnetstatus.REQUEST_POS");
    private IntentFilter fzoomout = new IntentFilter("com.lorsavan.systemnetstatus.TB_ZOOM_OUT");

    private IntentFilter fidoexist = new IntentFilter("com.lorsavan.systemnetstatus.SPIDER_I_DO_EXIST_IN");
    private IntentFilter fchangelayer = new IntentFilter("com.lorsavan.systemnetstatus.LEAFLET_CHANGELAYER");

    /**
     * Stays null until onCreateView runs, which is why onPause and getPosFromDevice check it
     * before use.
     */
    private LocationManager locationManager = null;

    /**
     * Each colour keeps its single quotes, so it can be spliced directly into a JavaScript call as
     * a string literal, e.g. addMarker(..., '#00AB84').
     */
    private String green = "'#00AB84'";
    private String yellow = "'#FFD100'";
    private String brick = "'#F06400'";
    private String red = "'#F93822'";
    private String blue = "'#008BCD'";
    private String grey = "'#717C7D'";

    /**
     * Index of the layer picked in the map dialog; it is saved to Settings, and loadMap reads the
     * map type back from there rather than from this field.
     */
    private int selecteitem;

    /**
     * Controls whether stations outside the net solution are drawn yellow; onResume resets it, and
     * only a SPIDER_I_DO_EXIST_IN broadcast sets it again.
     */
    private boolean userIsAdmin = false;

    /**
     * Every action is tested by its own if block, so one intent runs at most the one branch whose
     * constant matches.
     */
    private BroadcastReceiver aLocalBroadcastRx = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (LEAFLET_READY.equals(action)) {
                // Map calls in this branch assume leaflet.html has finished loading, which is why
                // they are made here rather than in onResume.
                mapwebv.loadUrl("javascript:jsIntitRTKPortInfoBar()");
                panToLastPlace();
                loadMap();

                // This receiver is registered for TB_SYNC, so sending it here comes back into the
                // TB_SYNC branch below and starts the first station fetch.
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("com.lorsavan.systemnetstatus.TB_SYNC"));

                if (sbcAPI.isUserAdmin()) {
                    sbcAPI.checkUser(Const.REPORT_TOSNACKBAR);
                }
            }

            if (LEAFLET_ONMAPCLICK.equals(action)) {
                String resultlatlng = intent.getStringExtra("latlon");
                // 777.0 lies outside any valid latitude or longitude, so it marks a failed parse;
                // a null extra or a string without brackets or a comma throws and leaves both
                // values at 777.0.
                double lonn = 777.0, latt = 777.0;
                try {
                    // Takes the text between "(" and "," as latitude and between "," and ")" as
                    // longitude; for "LatLng(50.45, 30.52)" this gives "50.45" and " 30.52", and
                    // the spaces are stripped below.
                    String latlat = resultlatlng.substring(resultlatlng.indexOf("(") + 1, resultlatlng.indexOf(","));
                    String lonlon = resultlatlng.substring(resultlatlng.indexOf(",") + 1, resultlatlng.indexOf(")"));

                    latlat = latlat.replaceAll("\\s+","");
                    lonlon = lonlon.replaceAll("\\s+","");

                    latt = Double.valueOf(latlat);
                    lonn = Double.valueOf(lonlon);
                }
                catch (Exception e) {}
                // Both values must have parsed; if latitude parsed but longitude failed, longitude
                // is still 777.0 and nothing is drawn.
                if (latt != 777.0 && lonn != 777.0) {
                    drawDists(latt, lonn);
                }
            }

            if (SBCAPI_STATIONSSTATUSRECEIVED.equals(action)) {

                // Removes the previous markers first so that repeated status broadcasts do not
                // stack duplicates.
                mapwebv.loadUrl("javascript:clearAllStations()");

                for (int i = 0; i < sbcAPI.getListStations().size(); i++) {

                    // The result is grey when the station is not synced, yellow when it is outside
                    // the net solution and userIsAdmin is set, and green otherwise.
                    String thecolor = grey;

                    if (!sbcAPI.getListStations().get(i).isXmlsynced()) {
                        thecolor = grey;
                    } else if (!sbcAPI.getListStations().get(i).isInNetSolution() && userIsAdmin) {
                        thecolor = yellow;
                    } else if (sbcAPI.getListStations().get(i).isReceivingData()) {
                        thecolor = green;
                    }
                    // This check runs last, so a synced station that is not receiving data is red,
                    // whatever the checks above chose.
                    if (sbcAPI.getListStations().get(i).isXmlsynced() && !sbcAPI.getListStations().get(i).isReceivingData()) {
                        thecolor = red;
                    }

                    // Builds the addMarker arguments: the escaped popup HTML in single quotes,
                    // then the station position converted from radians (e.g. 0.8727 × 57.2958 ≈
                    // 50.0 degrees), then the quoted colour.
                    String pop =
                        "'" + jsStringContent(sbcAPI.getListStations().get(i).getDataHTML(getActivity().getApplicationContext())) + "',"
                            + (sbcAPI.getListStations().get(i).getLatitude() * TO_DEGREES) + "," + (sbcAPI.getListStations().get(i).getLongitude() * TO_DEGREES) + "," + thecolor;

                    mapwebv.loadUrl("javascript:addMarker(" + pop + ")");
                }
            }

            if (SPIDER_I_DO_EXIST_IN.equals(action)) {
                // Takes the admin state from SBCAPI at the moment this broadcast arrives; markers
                // already drawn keep their colours until the next status broadcast.
                userIsAdmin = sbcAPI.isUserAdmin();
            }

            if (TB_SYNC.equals(action)) {
                // Posts a "connecting" text on the JUST_ANY_MESSAGE action for whatever component
                // shows messages.
                Intent intentsbcsync = new Intent("com.lorsavan.systemnetstatus.JUST_ANY_MESSAGE");
                intentsbcsync.putExtra("amesage", context.getString(R.string.sbc_connecting));
                LocalBroadcastManager.getInstance(context).sendBroadcast(intentsbcsync);

                mapwebv.loadUrl("javascript:clearAllStations()");
                // Markers are cleared and the client reset before fetching, so the stations shown
                // always come from the latest fetch; the result returns as
                // SBCAPI_STATIONSSTATUSRECEIVED.
                sbcAPI.reset();

                sbcAPI.fetchStations();
            }

            if (REQUEST_POS.equals(action)) {
                getPosFromDevice(true);
            }

            if (TB_ZOOM_OUT.equals(action)) {
                panToUA();
            }

            if (LEAFLET_CHANGELAYER.equals(action)) {
                final AlertDialog.Builder builderchmap = new AlertDialog.Builder(getActivity());
                builderchmap.setTitle(R.string.trk_selmap_title);
                // The order of this array must match the switch in loadMap, because the tapped
                // index is stored as the map type: 0 OSM, 1 Esri topo, 2 Esri aerial, 3 Google
                // aerial.
                final String[] thelayers = {
                    getString(R.string.map_osm),
                    getString(R.string.map_esriTopo),
                    getString(R.string.map_esriAerial),
                    getString(R.string.map_google_aerial)
                };
                builderchmap.setItems(thelayers, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // stores the chosen map type
                        selecteitem = item;
                        // Saves the choice before calling loadMap, which reads the map type back
                        // from Settings.
                        Settings settings = new Settings(getActivity().getApplicationContext());
                        settings.saveNetworkStatusMapType(selecteitem);

                        loadMap();
                    }
                });
                AlertDialog alertchmap = builderchmap.create();
                alertchmap.show();
            }

            if (LEAFLET_BOUNDSCHANGE.equals(action)) {
                String boundschangecoords = intent.getStringExtra("leaf_bnds_change");
                // A missing extra is stored as "none", the same value panToLastPlace treats as no
                // saved view.
                if (boundschangecoords == null) boundschangecoords = "none";
                Settings settings = new Settings(getActivity().getApplicationContext());
                settings.saveNetworkStatusBounds(boundschangecoords);
            }
        }
    };

    public FragmentNetworkStatus() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FragmentNetworkStatus.
     */
    public static FragmentNetworkStatus newInstance(String param1, String param2) {
        FragmentNetworkStatus fragment = new FragmentNetworkStatus();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are present only when the fragment was built through newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_network_status, container, false);


        maphost = v.findViewById(R.id.mapViewContainerNetworkStatus);

        // The map layout is inflated without a parent and added to the host container, which makes
        // the WebView a descendant of v and lets the next lookup find it.
        final View lMapView = inflater.inflate(R.layout.mapweb, null);

        maphost.addView(lMapView);

        mapwebv = v.findViewById(R.id.mapwebview);

        mapwebv.getSettings().setJavaScriptEnabled(true);

        webviewclient = new WebViewClientLeaflet(getActivity().getApplicationContext());
        mapwebv.setWebViewClient(webviewclient);
        // JavaScript in the page reaches this bridge under the name "Android".
        mapwebv.addJavascriptInterface(new JavaScriptInterfaceLeaflet(getActivity().getApplicationContext()), "Android");

        // One SBCAPI instance holds the station list that the receiver, drawDists and the marker
        // code all read and change.
        sbcAPI = new SBCAPI(getActivity().getApplicationContext());

        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Admin status is not kept across pauses; it is cleared here and set again by
        // SPIDER_I_DO_EXIST_IN.
        userIsAdmin = false;

        // Receivers are registered before the page load below, so broadcasts the page triggers
        // while loading are not missed.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(aLocalBroadcastRx, fchangebounds);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(aLocalBroadcastRx, fleafletOnMapClick);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(aLocalBroadcastRx, fleafletProceesMapItemTap);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(aLocalBroadcastRx, fleafletReady);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(aLocalBroadcastRx, fsbcStationReceived);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(aLocalBroadcastRx, fsbcConnect);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(aLocalBroadcastRx, frequestPos);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(aLocalBroadcastRx, fzoomout);

        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(aLocalBroadcastRx, fidoexist);

        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(aLocalBroadcastRx, fchangelayer);

        // Reloads the page on every resume, which restarts the LEAFLET_READY sequence and a fresh
        // station fetch.
        mapwebv.loadUrl("file:///android_asset/leaflet.html");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the GPS and network updates that getPosFromDevice requested.
        if(locationManager != null){
            locationManager.removeUpdates(locationListener);
        }
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(aLocalBroadcastRx);
    }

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

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private void loadMap() {
        Settings settings = new Settings(getActivity().getApplicationContext());
        int mapType = settings.getNetworkStatusMapType();

        String mapprovider = "'osm'";

        // Any value outside 0 to 3, such as a setting never saved, falls back to OSM.
        switch (mapType) {
            case 0:
                mapprovider = "'osm'";
                break;
            case 1:
                mapprovider = "'esri.topo'";
                break;
            case 2:
                mapprovider = "'esri.imagery'";
                break;
            case 3:
                mapprovider = "'googlemaps'";
                break;
            default:
                mapprovider = "'osm'";
        }
        mapwebv.loadUrl("javascript:jsLoadMap(" + mapprovider + ")");
    }

    private void getPosFromDevice(boolean requestgps) {
        // Without fine location permission the method does nothing at all.
        boolean hasPermitted = PermitCheck.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, getActivity());

        if (hasPermitted) {
            boolean gps_enabled = false;

            // gps_enabled stays false when there is no manager or the provider check throws, which
            // leads to the "enable GNSS" message below.
            if(locationManager != null && locationListener!=null) {
                try{
                    gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch (Exception e){}
            }

            if (!gps_enabled && hasPermitted) {
                Intent intent = new Intent("com.lorsavan.systemnetstatus.JUST_ANY_MESSAGE");
                intent.putExtra("amesage",getActivity().getApplicationContext().getString(R.string.gen_enablegnss));
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
            }
            else if (gps_enabled){
                // register for location updates
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                // Requests updates from both providers with zero time and zero distance limits;
                // the listener ignores them, and the position comes from getLastKnownLocation
                // below.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);

                // Prefers the last GPS fix and falls back to the network provider only when none
                // is stored.
                Location lLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                if (lLocation ==  null) {
                    lLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }

                if (lLocation == null) {
                    Intent intent = new Intent("com.lorsavan.systemnetstatus.JUST_ANY_MESSAGE");
                    intent.putExtra("amesage",getActivity().getApplicationContext().getString(R.string.gen_nocoordinates));
                    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
                    return;
                }

                double lat = lLocation.getLatitude();
                double lon = lLocation.getLongitude();

                // A fix at exactly 0,0 is handled the same as no fix and only sends the "no
                // coordinates" message.
                if (lat == 0 && lon == 0) {
                    Intent intent = new Intent("com.lorsavan.systemnetstatus.JUST_ANY_MESSAGE");
                    intent.putExtra("amesage",getActivity().getApplicationContext().getString(R.string.gen_nocoordinates));
                    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
                    return;
                }

                // A valid fix goes through the same path as a map click.
                drawDists(lat, lon);
            }
        }
    }

    private void drawDists(double lat, double lon) {

        // With no stations loaded yet, clicks and position requests draw nothing.
        if (sbcAPI.getListStations().size() > 0) {

            nativeGeodesyMethods geodesy = new nativeGeodesyMethods();

            for (int i = 0; i < sbcAPI.getListStations().size(); i++) {
                // Station coordinates are stored in radians and converted to degrees before the
                // call; the distance comes back as text.
                String disti = geodesy.reverseEllipsoidProblem(lat, lon, sbcAPI.getListStations().get(i).getLatitude() * TO_DEGREES, sbcAPI.getListStations().get(i).getLongitude() * TO_DEGREES);
                Double distiDouble = 0.0;
                try {
                    distiDouble = Double.valueOf(disti);
                } catch (NumberFormatException ex) {
                    // keep 0.0 when the distance can't be parsed
                }
                // An unparseable distance is stored as 0.0.
                sbcAPI.getListStations().get(i).setDistToUser(distiDouble);
            }

            // The loops below treat the first entries after this sort as the nearest stations.
            sbcAPI.sortListStations();

            for (int i = 0; i < sbcAPI.getListStations().size(); i++) {
                // Divides by 1000 so the stored distance matches the km label added when
                // formatting; e.g. 12345.0 becomes 12.345.
                sbcAPI.getListStations().get(i).setDistToUser(sbcAPI.getListStations().get(i).getDistToUser() / 1000);
            }

            Statistics latstat = new Statistics();
            Statistics lonstat = new Statistics();

            latstat.add(lat + 0.0);
            lonstat.add(lon + 0.0);

            // At most four lines are drawn; with two stations nearestCount is 2.
            int nearestCount = 4;
            if (sbcAPI.getListStations().size() < 4) nearestCount = sbcAPI.getListStations().size();

            for (int i = 0; i < nearestCount; i++) {
                double stationlat = sbcAPI.getListStations().get(i).getLatitude() * TO_DEGREES;
                double stationlon = sbcAPI.getListStations().get(i).getLongitude() * TO_DEGREES;
                latstat.add(stationlat + 0.0);
                lonstat.add(stationlon + 0.0);
            }

            // The bounds are collected from the user point plus the nearest stations, so the view
            // contains every line drawn below.
            mapwebv.loadUrl("javascript:panTo(" + latstat.min + "," + latstat.max + "," + lonstat.min + "," + lonstat.max + ")");
            // Old lines are cleared after panning and before drawing, so each click replaces the
            // previous set.
            mapwebv.loadUrl("javascript:clearDistLines()");

            for (int i = 0; i < nearestCount; i++) {
                double stationlat = sbcAPI.getListStations().get(i).getLatitude() * TO_DEGREES;
                double stationlon = sbcAPI.getListStations().get(i).getLongitude() * TO_DEGREES;

                double distdouble = sbcAPI.getListStations().get(i).getDistToUser();
                // Locale.US keeps a dot as the decimal separator; with "#0.0", 12.345 becomes
                // "12.3" and 0.04 becomes "0.0".
                DecimalFormat formatter = (DecimalFormat)NumberFormat.getNumberInstance(Locale.US);
                formatter.applyPattern("#0.0");
                String distformatted = formatter.format(distdouble) + "&nbsp" + getActivity().getString(R.string.gen_km);

                String thecolor = "'#6666ff'";

                // Colour shows rank: nearest green, then yellow, brick and red; since nearestCount
                // is at most 4, the default case is never reached.
                switch (i) {
                    case 0:
                        thecolor = green;
                        break;
                    case 1:
                        thecolor = yellow;
                        break;
                    case 2:
                        thecolor = brick;
                        break;
                    case 3:
                        thecolor = red;
                        break;
                    default:
                        thecolor = "'#6666ff'";
                }
                mapwebv.loadUrl("javascript:drawDistLine('" + distformatted + "'," + lat + "," + lon + "," + stationlat + "," + stationlon + "," + thecolor + ")");
            }
        }
    }

    private void panToLastPlace() {

        Settings settings = new Settings(getActivity().getApplicationContext());

        // "none" means no bounds were saved; any other value is passed unchanged to panTo, so it
        // must already be the comma-separated argument list.
        if (settings.getNetworkStatusBounds().equals("none")) {
            panToUA();
        } else {
            mapwebv.loadUrl("javascript:panTo(" + settings.getNetworkStatusBounds() + ")");
        }
    }

    // pans the map to the fixed default overview area
    private void panToUA() {

        Statistics latstat = new Statistics();
        Statistics lonstat = new Statistics();

        // Fixed box from 47.3 to 49.3 latitude and 25.0 to 37.3 longitude, used when no view was
        // saved and for TB_ZOOM_OUT.
        latstat.add(49.3);
        latstat.add(47.3);
        lonstat.add(25.0);
        lonstat.add(37.3);

        mapwebv.loadUrl("javascript:panTo(" + latstat.min + "," + latstat.max + "," + lonstat.min + "," + lonstat.max + ")");
    }

    private void loadSpiderStations() {

    }

    // encodes text for use inside a single-quoted JavaScript string literal of a javascript: URL
    private static String jsStringContent(String s) {
        // String.valueOf turns null into the text "null", so a missing popup still gives a valid
        // literal.
        String src = String.valueOf(s);
        StringBuilder sb = new StringBuilder(src.length() + 16);
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            // Quotes and backslashes would end the literal, "%" would be percent-decoded in a
            // javascript: URL, and control characters and U+2028/U+2029 would break the line, so
            // all of these are escaped.
            if (c == '\'' || c == '"' || c == '\\' || c == '%' || c == '<' || c == '>'
                    || c < 0x20 || c == 0x7f || c == 0x2028 || c == 0x2029) {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Requesting updates needs a listener, but this one does nothing with updates.
     */
    LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            //not needed for getting position
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };
}
