/*
 * Shows a Leaflet map page from app assets in a WebView and drives it by calling JavaScript
 * functions through loadUrl, while the page and other components report back through local
 * broadcasts handled by one receiver. When the ready broadcast arrives, the saved view and saved
 * layer are restored. Each bounds change is saved and, depending on the rounded zoom, starts a
 * station request through NDIGK. The stations-received broadcast then makes the fragment fetch the
 * list and add one marker per station. A map click, or a device fix followed by the next station
 * list, computes distances from that point to every station, sorts them, and draws lines to the
 * nearest seven. The receiver is registered in onResume and removed in onPause, and onResume also
 * reloads the page.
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
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Fragment hosting a Leaflet map (leaflet.html) in a WebView.
 * When the map bounds change, the stations inside them are requested through NDIGK
 * and drawn on the map. Clicking the map or requesting the device position draws
 * distance lines to the nearest stations.
 */
public class FragmentDGM extends Fragment {

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public static final String SP_NAME = "FragmentDGMsP";

    /**
     * Position of the last usable device fix. It is read by the stations-received branch only
     * while zoomToLocation is set, so distance lines from the fix are drawn once stations have
     * loaded.
     */
    private double currentLat, currentLon;
    private int selecteitem;

    private FrameLayout maphost;
    private WebView mapwebv;
    /**
     * Page scripts reach this object as the global Android. Its crosshair coordinates are read and
     * then invalidated each time a station dialog opens.
     */
    private JavaScriptInterfaceLeaflet JSI;
    private SBCAPI sbcAPI;

    /**
     * Each filter matches one action string, and all of them are registered on the same receiver.
     * The receiver tells them apart by comparing getAction with the same literal strings, so a
     * renamed action must be changed in both places.
     */
    private IntentFilter fleafletReady = new IntentFilter("com.lorsavan.systemnetstatus.LEAFLET_READY");
    private IntentFilter fleafletPopUpOpen = new IntentFilter("com.lorsavan.systemnetstatus.LEAFLET_PROCESSMAPITEMTAP");
    private IntentFilter fleafletOnMapClick = new IntentFilter("com.lorsavan.systemnetstatus.LEAFLET_ONMAPCLICK");
    private IntentFilter fndigkStationsReceived = new IntentFilter("com.lorsavan.systemnetstatus.NDIGKAPI_STATIONSRECEIVED");
    private IntentFilter fsbcConnect = new IntentFilter("com.lorsavan.systemnetstatus.TB_SYNC");
    private IntentFilter frequestPos = new IntentFilter("com.lorsavan.systemnetstatus.REQUEST_POS");
    private IntentFilter fzoomout = new IntentFilter("com.lorsavan.systemnetstatus.TB_ZOOM_OUT");
    private IntentFilter fidoexist = new IntentFilter("com.lorsavan.systemnetstatus.SPIDER_I_DO_EXIST_IN");
    private IntentFilter fchangelayer = new IntentFilter("com.lorsavan.systemnetstatus.LEAFLET_CHANGELAYER");
    private IntentFilter fchangebounds = new IntentFilter("com.lorsavan.systemnetstatus.LEAFLET_BOUNDSCHANGE");
    private IntentFilter fanyserverconnerr = new IntentFilter("com.lorsavan.systemnetstatus.ANY_SERVER_CONNECTION_ERROR");

    /**
     * Null until the first station list is received, then replaced by each received list.
     * drawDists sorts it in place, so afterwards its order is by distance to the last point, not
     * the order in which it was delivered.
     */
    private List<NDIGK_GeodeticStation> stations = null;

    private WebViewClientLeaflet webviewclient;

    // COLORS
    private String green = "'#00AB84'";
    /**
     * Like green, these values carry their own single quotes so they can be pasted straight into
     * JavaScript calls. Green, yellow, brick and red color the four nearest distance lines in that
     * order.
     */
    private String yellow = "'#FFD100'";
    private String brick = "'#F06400'";
    private String red = "'#F93822'";

    private String blue = "'#008BCD'";
    private String grey = "'#717C7D'";

    private double[] currZ10bounds = new double[4];
    /**
     * Layout is [min lat, max lat, min lon, max lon], as filled in the LEAFLET_BOUNDSCHANGE branch.
     */
    private double[] lastZ10bounts = new double[4];

    // half spans of the box set up at zoom level 11
    private double halfBspanZ10 = 0.13528923420890848;
    /**
     * These are only defaults until the first zoom-11 view. Each time the rounded zoom is exactly
     * 11, both spans are overwritten with half of that view's latitude and longitude extent, and
     * every later box at zoom 11 or above reuses them.
     */
    private double halfLspanZ10 = 0.141448974609375;

    private LocationManager locationManager = null;
    /**
     * Starts as a no-argument instance. Each station request replaces it with one built from the
     * activity, and the stations-received branch reads getStations from whichever instance is
     * current.
     */
    private NDIGK ndigk = new NDIGK();

    private int counter = 1200;
    /**
     * Set when a device fix pans the map, and cleared on resume and when the next station list
     * arrives; that branch consumes it to draw distances from the fix.
     */
    private boolean zoomToLocation = false;

    private String mParam1;
    private String mParam2;

    public FragmentDGM() {
        //lets add the 4 zeroes for the bounds
        for (int i = 0; i < 4; i++){
            currZ10bounds[i] = 0.0;
            lastZ10bounts[i] = 0.0;
        }

        counter = 1200;
        zoomToLocation = false;

    }

    private static String jsStringLiteral(String value) {
        StringBuilder sb = new StringBuilder("'");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == ' ' || c == '.' || c == '-' || c == '_') {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        return sb.append('\'').toString();
    }

    /**
     * With every entry zero, the containment test in the bounds branch needs lat1 > 0 and lat2 < 0
     * at once, which fails whenever lat1 <= lat2. So the next bounds at zoom 11 or above always
     * builds a new box and requests stations.
     */
    private void resetCurrentBounds(){
        for (int i = 0; i < 4; i++){
            currZ10bounds[i] = 0.0;
            lastZ10bounts[i] = 0.0;
        }


    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FragmentDGM.
     */
    public static FragmentDGM newInstance(String param1, String param2) {
        FragmentDGM fragment = new FragmentDGM();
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_dgm, container, false);

        //container for mapwebv
        maphost = v.findViewById(R.id.mapViewContainerDGM);

        // Inflate and set the layout for the map <webview>
        View mapwebview = inflater.inflate(R.layout.mapweb,null);
        // The WebView layout is inflated with a null root and then added to the host frame, so the
        // inflate itself applies no parent layout params.
        maphost.addView(mapwebview);

        mapwebv = mapwebview.findViewById(R.id.mapwebview);
        // JavaScript must be on before any page loads, because every map action here is a
        // javascript: URL and the page calls back through the Android interface.
        mapwebv.getSettings().setJavaScriptEnabled(true);

        //Client & interface for web ...all the `Android` + `JavaScript` from leaflet
        webviewclient = new WebViewClientLeaflet(getActivity().getApplicationContext());
        mapwebv.setWebViewClient(webviewclient);
        JSI = new JavaScriptInterfaceLeaflet(getActivity().getApplicationContext());
        mapwebv.addJavascriptInterface(JSI, "Android");

        sbcAPI = new SBCAPI(getActivity().getApplicationContext());

        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        return v;
    }






    @Override
    public void onResume() {
        super.onResume();

        //listen to local broadcasts
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(localradio, fleafletOnMapClick);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(localradio, fleafletPopUpOpen);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(localradio, fleafletReady);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(localradio, fndigkStationsReceived);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(localradio, fsbcConnect);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(localradio, frequestPos);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(localradio, fzoomout);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(localradio, fidoexist);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(localradio, fchangelayer);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(localradio, fchangebounds);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(localradio, fanyserverconnerr);


        // Reloading the page on every resume starts it with empty JavaScript state. Markers, layer
        // and view are rebuilt only through the LEAFLET_READY branch and the broadcasts that
        // follow.
        mapwebv.loadUrl("file:///android_asset/leaflet.html");

        // Drops any distance draw still pending from an earlier position request.
        zoomToLocation = false;

    }

    @Override
    public void onPause(){
        super.onPause();
        if (locationManager != null) {
            // Removes both the GPS and network updates requested in getPosFromDevice, since both
            // used this same listener.
            locationManager.removeUpdates(locationListener);
        }
        //stop listening to local broadcasts
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(localradio);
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

    private void loadMap(){
        // The value carries its own single quotes and becomes a JavaScript string argument. For
        // example, a stored index of 1 yields jsLoadMap('esri.topo').
        String whichLink = "'osm'";
        Settings settings = new Settings(getActivity().getApplicationContext());
        int whichIx = settings.getDGMmapType();
        // Indices must match the LEAFLET_CHANGELAYER dialog items (osm, topo, aerial, Google).
        // Any other value keeps 'osm'.
        switch (whichIx) {
            case 0:
                whichLink = "'osm'";
                break;

            case 1:
                whichLink = "'esri.topo'";
                break;

            case 2:
                whichLink = "'esri.imagery'";
                break;

            case 3:
                whichLink = "'googlemaps'";
                break;
        }

        mapwebv.loadUrl("javascript:jsLoadMap(" + whichLink + ")");
    }


    private void panToLastPlace() {

        Settings settings = new Settings(getActivity().getApplicationContext());
        // Whatever text was saved from the last bounds broadcast is inserted unchanged as the
        // argument list of panTo.
        String coords = settings.getDGMbounds();
        // "none" is also stored when a bounds broadcast has no extra (see LEAFLET_BOUNDSCHANGE).
        if (coords.equals("none")) {
            //no bounds saved yet..so default to UA
            panToUA();
        } else {

            mapwebv.loadUrl("javascript:panTo(" + coords + ")");
        }

    }

    private void panToUA() {
        // Two latitudes and two longitudes are added so that min and max span the default box.
        // panTo then receives lats.min, lats.max, lons.min and lons.max in that order, whatever
        // order the values were added in.
        Statistics lats = new Statistics();
        Statistics lons = new Statistics();
        lats.add(49.3);
        lats.add(47.3);
        lons.add(25.0);
        lons.add(37.3);
        mapwebv.loadUrl("javascript:panTo("+ lats.min + "," + lats.max + "," + lons.min + "," + lons.max + ")");

    }

    /**
     * Computes each station's ellipsoidal distance from (lat, lon) with the native reverse
     * problem, then sorts the shared list ascending and converts distances to km. It can pan to
     * fit the point plus up to seven nearest stations, then redraws one labelled line per nearest
     * station. Nothing happens when stations is null or empty. Both callers here pass pan as
     * false, so the view is left as it is.
     */
    private void drawDists(double lat, double lon, boolean pan){

        int nr = 0;
        int stopLimit = 7;

        if (stations != null) {
            nr = stations.size();
            if (nr > 0) {
                nativeGeodesyMethods ngms = new nativeGeodesyMethods();
                // distance from the given position to every station
                for (int i = 0; i < nr; i++) {
                    // The distance comes back as text. A value that doesn't parse leaves the
                    // distance at 0.0.
                    String distStr =
                            ngms.reverseEllipsoidProblem(lat, lon, stations.get(i).getB(), stations.get(i).getL());
                    double dist = 0.0;
                    try {
                        dist = Double.valueOf(distStr);
                    } catch (NumberFormatException e) {
                        // keep 0.0
                    }

                    stations.get(i).setDistToUser(dist);
                }

                //this sort gives the `nearest 7` in terms of dist user
                Collections.sort(stations); // Resort List: ascending order (nearest 7...)

                //convert dist m->km
                for (int i = 0; i < nr; i++) {
                    // Conversion happens after sorting, so the ordering uses metres. For example,
                    // 12345.0 m becomes 12.345 km, which the pattern below shows as 12.3.
                    stations.get(i).setDistToUser(stations.get(i).getDistToUser() / 1000.0);
                }


                //zoom the map
                Statistics lats = new Statistics();
                Statistics lons = new Statistics();
                // The point itself is added so a fitted view would cover it as well as the
                // stations.
                lats.add(lat + 0.0);
                lons.add(lon + 0.0);

                // (re)Draw lines and numbers
                //get number of stations max is 7
                if (stations.size() < 7) {
                    stopLimit = stations.size();
                }

                for (int i = 0; i < stopLimit; i++) {

                    double b = stations.get(i).getB();
                    double l = stations.get(i).getL();
                    lats.add(b + 0.0);
                    lons.add(l + 0.0);

                }
                if(pan) {
                    mapwebv.loadUrl("javascript:panTo(" + lats.min + "," + lats.max + "," + lons.min + "," + lons.max + ")");
                }
                // Old lines are cleared first, so lines from a previous point don't stay on the
                // map.
                mapwebv.loadUrl("javascript:clearDistLines()");
                for (int i = 0; i < stopLimit; i++) {

                    double b = stations.get(i).getB();
                    double l = stations.get(i).getL();
                    double dList = stations.get(i).getDistToUser();

                    // A US-locale formatter always uses a dot as the decimal separator, matching
                    // the dots in the numeric arguments.
                    DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
                    df.applyPattern("#0.0");
                    String dToUser = df.format(dList) + "&nbsp" + getActivity().getString(R.string.gen_km);
                    String color = "'#6666ff'";//BLUE
                    // Ranks 0 to 3 take green, yellow, brick and red; ranks 4 to 6 keep the blue
                    // default.
                    switch (i) {
                        case 0:
                            color = green;
                            break;
                        case 1:
                            color = yellow;
                            break;
                        case 2:
                            color = brick;
                            break;
                        case 3:
                            color = red;
                            break;
                    }

                    mapwebv.loadUrl("javascript:drawDistLine(" + "'" + dToUser + "'" + "," + lat + "," + lon + "," + b + "," + l + "," + color + ")");

                }
            }
        }

    }

    /**
     * Needs fine-location permission and an enabled GPS provider. With permission but GPS off, it
     * broadcasts a message asking to enable GNSS; without permission it does nothing. With GPS on,
     * it starts updates from GPS and network and takes the last known fix, trying GPS first and
     * then network. On a usable fix it pans the map and sets zoomToLocation, so the next station
     * list draws distances from that fix.
     */
    private void getPosFromDevice(boolean panZoomMap){
        boolean haspermit = PermitCheck.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,getActivity());

        //location setUP
        boolean isGPSenabled = false;
        if(haspermit) {
            if (locationManager != null && locationListener != null) {
                try {
                    // Any exception from the provider check is swallowed, and GPS is then treated
                    // as off.
                    isGPSenabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch (Exception ex) {
                }
            }
        }
        if(!isGPSenabled) {
            if(haspermit) {
                String astr = getActivity().getApplicationContext().getString(R.string.gen_enablegnss);
                Intent intent = new Intent("com.lorsavan.systemnetstatus.JUST_ANY_MESSAGE");
                intent.putExtra("amesage", astr);
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
            }
        }
        else
        {
            double lat = 0.0;
            double lon = 0.0;

            // Request location updates
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);

            String astr;
            Location loc = null;

            loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if (loc == null) { //try cellnet
                loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            if (loc != null) {
                lat = loc.getLatitude();
                lon = loc.getLongitude();
                // A fix of exactly 0.0, 0.0 is treated as having no coordinates and reported the
                // same way as a missing fix.
                if ((lat == 0.0) && (lon == 0.0)) {

                    astr = getActivity().getApplicationContext().getString(R.string.gen_nocoordinates);
                    Intent intent = new Intent("com.lorsavan.systemnetstatus.JUST_ANY_MESSAGE");
                    intent.putExtra("amesage", astr);
                    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
                } else {
                    //PanZoomMap
                    mapwebv.loadUrl("javascript:jsPanTo(" + lat + "," + lon + ")");

                    zoomToLocation = true;
                    currentLat = lat;
                    currentLon = lon;

                }
            } else {
                astr = getActivity().getApplicationContext().getString(R.string.gen_nocoordinates);
                Intent intent = new Intent("com.lorsavan.systemnetstatus.JUST_ANY_MESSAGE");
                intent.putExtra("amesage", astr);
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
            }
        }
    }
    /**
     * Callback interface for interaction events of this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Its callbacks do nothing. The same object is passed to requestLocationUpdates and to
     * removeUpdates in onPause.
     */
    LocationListener locationListener = new LocationListener() {


        @Override
        public void onLocationChanged(Location location) {


        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };
    //****** ************************** LISTENER *********************************** +++++
    private BroadcastReceiver localradio = new BroadcastReceiver() {
        // Each action is checked with an independent if rather than else-if. An intent carries
        // only one action, so at most one branch matches.
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // The info bar and running-coordinate display are set up first; then the saved view is
            // restored and the saved layer loaded.
            if("com.lorsavan.systemnetstatus.LEAFLET_READY".equals(action)) {
                mapwebv.loadUrl("javascript:jsIntitDGMInfoBar()");
                mapwebv.loadUrl("javascript:jsInitDGMRunningCoords()");
                panToLastPlace();

                loadMap();

            }

            if("com.lorsavan.systemnetstatus.LEAFLET_ONMAPCLICK".equals(action)) {
                //getCoord of click and draw the distance lines

                double thelat, thelon;
                // 777.0 lies outside any valid latitude or longitude, so it marks a failed parse.
                // Both values must have been replaced before any distances are drawn.
                thelat = 777.0;
                thelon = 777.0;

                // The latitude is the text between the first opening parenthesis and the first
                // comma, and the longitude is the text between that comma and the first closing
                // parenthesis, with whitespace removed. For (50.1, 30.5) this gives 50.1 and 30.5.
                // A missing extra or a missing delimiter throws, and the exception is swallowed.
                String bandl = intent.getStringExtra("latlon");


                try {
                    String blat_string = bandl.substring(bandl.indexOf("(") + 1, bandl.indexOf(","));
                    String llon_string = bandl.substring(bandl.indexOf(",") + 1, bandl.indexOf(")"));

                    blat_string = blat_string.replaceAll("\\s+","");
                    llon_string = llon_string.replaceAll("\\s+","");

                    thelat = Double.valueOf(blat_string);
                    thelon = Double.valueOf(llon_string);
                }
                catch(Exception e){
                    // unparsable position, nothing is drawn
                }

                if((thelat != 777.0) && (thelon != 777.0)) {
                    drawDists(thelat,thelon,false);
                }

            }


            if("com.lorsavan.systemnetstatus.NDIGKAPI_STATIONSRECEIVED".equals(action)) {

                int nr = 0;
                mapwebv.loadUrl("javascript:jsSpinOff()");




                // This is the list held by the NDIGK instance from the latest request; the re-sent
                // broadcast from the bounds branch reads the same instance again.
                stations = ndigk.getStations();
                nr = stations.size();


                // All markers are cleared and re-added from the full list, so a repeated broadcast
                // doesn't duplicate markers.
                mapwebv.loadUrl("javascript:clearDGMStations()");

                //directly stations is fed to the map...A station object has its own colors (member).
                for(int i = 0; i < nr; i++){
                    String insertStr = "";
                    // Name and id go through jsStringLiteral to become quoted, escaped literals.
                    // Coordinates are inserted as Java's default double text.
                    insertStr += jsStringLiteral(String.valueOf(stations.get(i).getName()))+",";
                    insertStr += jsStringLiteral(String.valueOf(stations.get(i).getGid()))+",";
                    insertStr += stations.get(i).getB()+",";
                    insertStr += stations.get(i).getL()+",";
                    insertStr += stations.get(i).getColor(); //seems to need no single quotes at this point.
                    mapwebv.loadUrl("javascript:addDGMstation("+insertStr+")");
                }


                // Consumes the pending device fix exactly once, so later station lists don't
                // redraw lines from it.
                if(zoomToLocation) {
                    zoomToLocation = false;
                    drawDists(currentLat,currentLon,false);
                }

            }

            // Clears the cached box so that the next bounds at zoom 11 or above request stations
            // again. It then restores the saved view and layer, as the ready branch does.
            if("com.lorsavan.systemnetstatus.TB_SYNC".equals(action)) {
                resetCurrentBounds();
                panToLastPlace();
                loadMap();

            }

            if("com.lorsavan.systemnetstatus.SPIDER_I_DO_EXIST_IN".equals(action)) {
                // nothing to do for this action
            }

            if("com.lorsavan.systemnetstatus.REQUEST_POS".equals(action)) {
                    getPosFromDevice(true);
            }

            if("com.lorsavan.systemnetstatus.TB_ZOOM_OUT".equals(action)) {
                // nothing to do for this action
            }

            // Item order is osm, Esri topo, Esri aerial, Google, matching the indices loadMap
            // turns into layer names. The chosen index is saved before loadMap reads it back from
            // settings.
            if("com.lorsavan.systemnetstatus.LEAFLET_CHANGELAYER".equals(action)) {
                //dialog to chose between maps

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.trk_selmap_title);

                String[] layerNames = {getString(R.string.map_osm),getString(R.string.map_esriTopo),getString(R.string.map_esriAerial),getString(R.string.map_google_aerial)};


                builder.setItems(layerNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        selecteitem = which;
                        Settings settings = new Settings(getActivity().getApplicationContext());
                        settings.saveDGMmapType(selecteitem);
                        loadMap();

                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();

            }

            if("com.lorsavan.systemnetstatus.LEAFLET_BOUNDSCHANGE".equals(action)) {

                // The bounds text is saved before it is checked, so "none" or malformed text is
                // stored too and later passed to panTo. A valid value is parsed below as lat1,
                // lat2, lon1, lon2, zoom.
                String bandz = intent.getStringExtra("leaf_bnds_change");
                if(bandz == null)bandz = "none";

                //save the bounds of the map to the preferences
                Settings settings = new Settings(getActivity().getApplicationContext());
                settings.saveDGMbounds(bandz);

                List<String> parts = Arrays.asList(bandz.split(","));
                // Only the part count is checked. Any other count is logged, and nothing is
                // requested or cached. With five parts, non-numeric text makes Double.valueOf
                // throw.
                if(parts.size() != 5){
                    System.out.println("BUGHUNT "+"bandz.size() "+parts.size());
                }
                else{
                    double lat1 = Double.valueOf(parts.get(0));
                    double lat2 = Double.valueOf(parts.get(1));
                    double lon1 = Double.valueOf(parts.get(2));
                    double lon2 = Double.valueOf(parts.get(3));
                    Double zz = Double.valueOf(parts.get(4));
                    // The zoom is rounded; for example, 10.6 becomes 11 and 10.4 becomes 10.
                    int z = (int)Math.round(zz);


                    // Below 11, every bounds change requests the visible area directly, with no
                    // box caching. goRoundAndRound takes the longitudes first, then the latitudes.
                    if(z < 11) { //when BELOW a town, we request stations

                        mapwebv.loadUrl("javascript:jsSpinOn()");
                        ndigk = new NDIGK(getActivity());
                        ndigk.goRoundAndRound(lon1,lon2,lat1,lat2,z);
                    }

                    // Example: at zoom 11 with lat1 50.0 and lat2 50.3, halfBspanZ10 becomes 0.15.
                    // The next box is built with that half-height around its centre.
                    if(z == 11){
                        //sets up a `box` of the size of the screen
                        //every time zoom level 11 is hit
                        halfBspanZ10 = (lat2-lat1)/2.0;
                        halfLspanZ10 = (lon2-lon1)/2.0;
                    }

                    // At 11 and above, stations are requested for a cached box rather than for the
                    // view. If the view lies strictly inside the box, the cached list is redrawn
                    // by re-sending the received broadcast. Otherwise a new box with the stored
                    // half spans is centred on the view and requested.
                    if(z >= 11){
                        //inside the last box the stations are already loaded, so do not call ndigk

                        if(lat1 > lastZ10bounts[0] && lat2 < lastZ10bounts[1] && lon1 > lastZ10bounts[2] && lon2 < lastZ10bounts[3]){

                            if(stations != null) {
                                if (stations.size() > 0) {//force NDIGKAPI_STATIONSRECEIVED
                                    // Re-sending makes this receiver run the stations branch again
                                    // with the current list. That clears and re-adds the markers
                                    // and draws any pending fix distances.
                                    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("com.lorsavan.systemnetstatus.NDIGKAPI_STATIONSRECEIVED"));
                                }
                            }
                        }
                        else{
                            //new box centered on the current view
                            double cLAT = lat1+(lat2-lat1)/2.0;
                            double cLON = lon1+(lon2-lon1)/2.0;

                            lastZ10bounts[0] = cLAT-halfBspanZ10;
                            lastZ10bounts[1] = cLAT+halfBspanZ10;
                            lastZ10bounts[2] = cLON-halfLspanZ10;
                            lastZ10bounts[3] = cLON+halfLspanZ10;


                            mapwebv.loadUrl("javascript:jsSpinOn()");
                            ndigk = new NDIGK(getActivity());
                            ndigk.goRoundAndRound(lastZ10bounts[2],lastZ10bounts[3],lastZ10bounts[0],lastZ10bounts[1],z);

                        }
                    }

                }

            }

            // Only the spinner is turned off. lastZ10bounts was already set before the request, so
            // the same box isn't requested again while the view stays inside it.
            if ("com.lorsavan.systemnetstatus.ANY_SERVER_CONNECTION_ERROR".equals(action)) {
                if(mapwebv != null) {
                    mapwebv.loadUrl("javascript:jsSpinOff()");
                }
            }

            if("com.lorsavan.systemnetstatus.LEAFLET_PROCESSMAPITEMTAP".equals(action)){

                // Only a tap of kind 3 that carries content opens the dialog; any other kind, or
                // missing content, is ignored.
                int stepped = intent.getIntExtra("whatistepped",0);

                String station =  intent.getStringExtra("content");

                if((station != null) && (stepped == 3)) {

                    // DialogFragment.show() will take care of adding the fragment
                    // in a transaction.  We also want to remove any currently showing
                    // dialog, so make our own transaction and take care of that here.
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Fragment prev = getFragmentManager().findFragmentByTag("dialogPost");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);

                    // Create and show the dialog.

                    DialogPost  newFragment = new DialogPost();
                    Bundle args = new Bundle();
                    args.putString("stnid", station);
                    // The crosshair coordinates are read before they are invalidated, so each set
                    // is handed to one dialog only.
                    args.putDouble("bcrosshair", JSI.getBcrosshair()); //cross hair COORDS
                    args.putDouble("lcrosshair", JSI.getLcrosshair());
                    JSI.invalidateCrossHairCoords();

                    newFragment.setArguments(args); //pass it along to the Dialog Fragment

                    newFragment.show(ft, "dialogPost");


                }

            }
        }
    };



}
