/*
 * Fetches station and user account data as JSON over HTTP and announces results through local
 * broadcast intents. fetchStations and fetchUserData each run one GET on a new thread and collect
 * the reply into a byte list field. They then hand it to parseStations or parseUsers, which fill
 * the public lists and User that screens read through the getters and getAllUserData.
 * parseStations also pulls station and network data through XMLAPI and merges cluster numbers into
 * the matching sites. checkUser, isUsernameUsed and isEmailUsed check accounts: the first reports
 * by broadcast, while the other two block the caller and return 0, 1 or 2. Most methods need the
 * Context given to the constructor, and connstat holds the last status text written by the
 * background threads.
 */
package com.lorsavan.systemnetstatus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SBCAPI {

    /**
     * Name of the private SharedPreferences file that fetchStations opens to read the value under
     * key SBCAPI_TOKEN, with NOTFOUND when the key is absent.
     */
    public static final String spSBCAPI = "LeicaSBCAPIsharedPreferences";

    /**
     * Used for preferences, string resources and the broadcast manager. It stays null with the
     * no-argument constructor, and then fetchStations and checkUser return at once.
     */
    private Context cntx;
    /**
     * Raw reply bytes, one boxed Byte each, appended by a fetch thread in reads of up to 4096
     * bytes and turned back into a byte array by the matching parse method.
     */
    private List<Byte> listJsonStations = new ArrayList<>();
    private List<Byte> listJsonUsers = new ArrayList<>();
    private List<Byte> listJsonSubscribtions = new ArrayList<>();
    private List<Byte> listJsonArticles = new ArrayList<>();

    /**
     * Sites kept by the last parseStations run. The same list object is cleared and refilled on
     * each successful parse, then updated in place from the XML data.
     */
    public List<SBCAPI_Site> listSBCsites = new ArrayList<>();
    public SBCAPI_User User = new SBCAPI_User();
    /**
     * Parallel to listArticles: parseUsers adds one entry to each list per subscription, so index
     * i of both lists belongs to the same subscription, and getAllUserData relies on that.
     */
    public List<SBCAPI_Subscribtion> listSubscribtions = new ArrayList<>();
    public List<SBCAPI_Article> listArticles = new ArrayList<>();

    private int trytok;
    /**
     * Last status text; the fetchStations and checkUser threads write it just before they
     * broadcast it.
     */
    private String connstat;
    /**
     * Number of sites kept by the last parseStations run, put into the success message of
     * fetchStations.
     */
    private int stanum;

    public SBCAPI() {
    }

    /**
     * Every later network and parse method works through this context, and the background threads
     * use it too.
     */
    public SBCAPI(Context ctx) {
        cntx = ctx;
        trytok = 0;
        connstat = "";
        stanum = 0;

        listJsonStations.clear();
        listJsonUsers.clear();
        listJsonSubscribtions.clear();
        listArticles.clear();
        listSBCsites.clear();
        listSubscribtions.clear();
        listArticles.clear();
    }

    /**
     * Empties counters, status text, buffers and parsed lists so the next fetch starts from
     * nothing; User keeps its current value.
     */
    public void reset(){
        trytok = 0;
        connstat = "";
        stanum = 0;

        listJsonStations.clear();
        listJsonUsers.clear();
        listJsonSubscribtions.clear();
        listArticles.clear();
        listSBCsites.clear();
        listSubscribtions.clear();
        listArticles.clear();
    }


    /**
     * parseUsers replaces User with a new instance, so a reference taken earlier keeps the old
     * data.
     */
    public SBCAPI_User getUser() {
        return User;
    }

    /**
     * Returns the live list, so later parses and sortListStations change what the caller already
     * holds.
     */
    public List<SBCAPI_Site> getListStations() {
        return listSBCsites;
    }

    /**
     * Sorts in place by the natural order that SBCAPI_Site defines.
     */
    public void sortListStations() {
        Collections.sort(listSBCsites);
    }

    /**
     * Turns the bytes in listJsonUsers into User plus the subscription and article lists. The body
     * must hold a data object with an extraproperties object and a subscriptions array, because
     * getJSONObject and getJSONArray throw when a key is missing, while optString gives an empty
     * string instead. On any failure the exception is printed and rethrown, so the buffer is not
     * cleared and no broadcast goes out, though fields set before the fault may already be
     * replaced.
     */
    private void parseUsers() throws JSONException {

        String userName;
        String firstName;
        String lastName;
        String userEmail;
        String companyName;
        String status;
        String privileges;
        String mobilePhone;

        String GnssReceiverType = "";
        String Telephone = "";
        String City = "";
        String Info = "";
        String EDRPO = "";
        String IPN = "";
        String AgEqName = "";

        int cnt = listJsonUsers.size();
        byte[] bArray = new byte[cnt];

        for (int i = 0; i < cnt; i++){
            bArray[i] = listJsonUsers.get(i).byteValue();
        }

        // Decoded with the platform default charset, which is UTF-8 on Android, so the non-Latin
        // extra property keys below match only when the server also sends UTF-8.
        String json = new String(bArray);
        try {
            JSONObject tmproot = new JSONObject(json);
            JSONObject root = tmproot.getJSONObject("data");

            userName = root.optString("username");
            firstName = root.optString("firstname");
            lastName = root.optString("lastname");
            userEmail = root.optString("emailaddress");
            companyName = root.optString("companyname");
            status = root.optString("status");
            privileges = root.optString("privileges");
            mobilePhone = root.optString("mobilephone");

            //Extraprops
            JSONObject ExtraProps = root.getJSONObject("extraproperties");

            //GnssReceiverType
            GnssReceiverType = ExtraProps.optString("Тип GPS-приймача","");

            //Telephone
            Telephone = ExtraProps.optString("Телефон","");

            //CityName
            City = ExtraProps.optString("Місто","");

            //Info
            Info = ExtraProps.optString("Додаткова інформація","");

            //EDRPOU
            EDRPO = ExtraProps.optString("Код єдрпоу","");

            //IPN
            IPN = ExtraProps.optString("Код ІПН","");

            //AgEqName
            AgEqName = ExtraProps.optString("Назва с/г техніки","");

            // Argument order must follow the SBCAPI_User constructor exactly, since most arguments
            // are Strings and a swap would still compile; the zeros fill numeric fields this reply
            // does not supply.
            User = new SBCAPI_User(0, userName, firstName, lastName, userEmail, companyName, status, privileges, 0, 0, GnssReceiverType, mobilePhone, City, Info, EDRPO, IPN,AgEqName);

            // subscriptions //
            JSONArray all_subscriptions = root.getJSONArray("subscriptions");
            int subs_count = all_subscriptions.length();

            // Both lists are cleared together before the loop, so they stay the same length even
            // when the subscriptions array is empty.
            listSubscribtions.clear();
            listArticles.clear();

            for (int subnum = 0; subnum < subs_count; subnum++) {
                JSONObject subscription = all_subscriptions.getJSONObject(subnum);
                int articleId = subscription.optInt("articleId",0);
                String subscrStatus = subscription.optString("Status");
                String startDate = subscription.optString("startdate");
                // Keeps the text before the first T, so a value shaped like YYYY-MM-DDThh:mm:ss
                // becomes YYYY-MM-DD; a value without T stays whole, and a missing one stays
                // empty.
                String startDateYYYYMMDD = startDate.split("T")[0];
                String expDate = subscription.optString("expirydate");
                String expDateYYYYMMDD = expDate.split("T")[0];
                String orderNum = subscription.optString("ordernumber");
                // A missing limit or remaining value counts as 0.
                int dlimit = subscription.optInt("limit",0);
                int dremaining = subscription.optInt("remaining",0);

                listSubscribtions.add(new SBCAPI_Subscribtion(articleId,subscrStatus,startDateYYYYMMDD,expDateYYYYMMDD,orderNum,dlimit,dremaining));

                String name = subscription.optString("name","");
                String descr = subscription.optString("description","");

                listArticles.add(new SBCAPI_Article(name,descr));
            }

            // Sent only after every subscription has parsed; the extra what is always 1 here.
            Intent intent = new Intent("com.lorsavan.systemnetstatus.SPIDER_USER_DATA_RECEIVED");
            intent.putExtra("what", 1);
            LocalBroadcastManager.getInstance(cntx.getApplicationContext()).sendBroadcast(intent);

        } catch (Exception e) {
            System.out.println("E: " + e.toString());
            throw e;
        }

        listJsonUsers.clear();
    }

    /**
     * Rebuilds listSBCsites from the stations JSON, keeping only the visible sites of one network
     * server, then enriches them from XMLAPI and broadcasts SBCAPI_STATIONSSTATUSRECEIVED. A JSON
     * fault propagates to fetchStations, which skips the XML step and this broadcast. A fault
     * inside the XML step is swallowed, so the broadcast still goes out with the JSON data alone.
     */
    private void parseStations() throws JSONException {

        int cnt = listJsonStations.size();
        byte[] bArray = new byte[cnt];

        for (int i = 0; i < cnt; i++){
            bArray[i] = listJsonStations.get(i).byteValue();
        }

        String json = new String(bArray);
        try {
            JSONObject rootObject = new JSONObject(json);

            // The sites array is required; a body without it throws before the list is cleared, so
            // the previous sites survive.
            JSONArray all_stations = rootObject.getJSONArray("sites");
            int stn_count = all_stations.length();
            listSBCsites.clear();

            for (int stnum = 0; stnum < stn_count; stnum++) {

                JSONObject station = all_stations.getJSONObject(stnum);

                String SiteCode = station.optString("SiteCode");
                String SiteName = station.optString("SiteName");
                // optDouble gives NaN for a missing or non-numeric value, and that NaN is stored
                // in the site as is.
                double lon = station.optDouble("SiteLongitude");
                double lat = station.optDouble("SiteLatitude");
                double siteHeight = station.optDouble("SiteHeight");
                String ReceiverType = station.optString("ReceiverType");
                String AntennaType = station.optString("AntennaType");
                String SiteServerName = station.optString("SiteServerName");
                String NetworkServerHostName = station.optString("NetworkServerHostName");
                boolean hide = station.optBoolean("HideFromUserInterface");

                // all SBC stations

                if ( (NetworkServerHostName.equals("107SBCNWSRV")) && (!hide) ) {
                    // A site is kept only when its NetworkServerHostName equals that exact text
                    // and HideFromUserInterface is false or missing.
                    listSBCsites.add(new SBCAPI_Site(SiteCode, SiteName, lon, lat, siteHeight, ReceiverType, AntennaType));
                }
            }

            listJsonStations.clear();

        } catch (JSONException e) {
            throw e;
        }

        //
        // preparing data for STATUS activity list of SBC sites
        //

        stanum = listSBCsites.size();

        try {
            // The XMLAPI fetches run on this same background thread. The merge runs only when the
            // station fetch succeeds, and the cluster step also needs the network fetch to
            // succeed.
            XMLAPI xmlapi = new XMLAPI();

            if (xmlapi.fetchXMLStations()) {

                // Copied into a new list for the loops below; the site objects inside are still
                // the ones xmlapi returned.
                List<XMLAPI_Site> xml_list_stations = new ArrayList<>(xmlapi.getListStations());

                // Getting numbers of NTRIP clusters and adding them to stations
                if (xmlapi.fetchXMLNetwork()) {

                    List<XMLAPI_Network> xml_list_network = new ArrayList<>(xmlapi.getListNetwork());

                    // adding network Id to satellite network caster ID
                    for (int i = 0; i < xml_list_network.size(); i++) {

                        // adding 1000 to the network index to make it unique

                        for (int j = 0; j < xml_list_stations.size(); j++) {
                            // Every XML station gets each network index plus 1000, whether or not
                            // it belongs to that network. For example, with two networks every
                            // station gets 1000 and 1001.
                            xml_list_stations.get(j).addSatClustFixed(1000 + i);
                        }

                        // Walks the systems of network i and their sites. When a site name matches
                        // a station code (ignoring case), that site's fixed number is added once
                        // for each satellite system of the station whose name equals this system's
                        // name, again ignoring case. For example, site ABC in system GPS with
                        // fixed 5 adds 5 to station abc when abc lists gps.
                        for (int j = 0; j < xml_list_network.get(i).listSystems.size(); j++) {

                            for (int k = 0; k < xml_list_network.get(i).listSystems.get(j).listSites.size(); k++) {

                                String name = xml_list_network.get(i).listSystems.get(j).listSites.get(k).name;
                                int fixed = xml_list_network.get(i).listSystems.get(j).listSites.get(k).fixed;

                                // now find name in a stations list

                                for (int m = 0; m < xml_list_stations.size(); m++) {

                                    if (xml_list_stations.get(m).getSiteCode().equalsIgnoreCase(name)) {

                                        List<String> lst = xml_list_stations.get(m).getSatSystems();
                                        for (int zz = 0; zz < lst.size(); zz++) {

                                            if (xml_list_network.get(i).listSystems.get(j).system.equalsIgnoreCase(lst.get(zz))) {
                                                //now we have to add fixed cluster to a satellite
                                                xml_list_stations.get(m).addSatClustFixed(fixed);
                                            }

                                        } // for all sats in station

                                    }
                                }

                            } // for all sites in clust

                        } // for all sys in clust

                    } // for all clusts in subscr

                }


                // Iterate through stations and update local SBC stations list

                for (int i = 0; i < listSBCsites.size(); i++) {

                    // Matches by site code, ignoring case; a local site matched by several XML
                    // stations is synced once per match, in list order.
                    for (int j = 0; j < xml_list_stations.size(); j++) {

                        if (listSBCsites.get(i).getSiteCode().equalsIgnoreCase(xml_list_stations.get(j).getSiteCode())){

                            // Copies status data from the XML station into the local site, passing
                            // the context along.
                            listSBCsites.get(i).sycToXMLstations(xml_list_stations.get(j), cntx);

                        }

                    }

                }

            }
        } catch (Exception e) {
        }


        // Sent whether the XML step ran, failed or was skipped, so listeners see whatever
        // listSBCsites now holds.
        Intent intent = new Intent("com.lorsavan.systemnetstatus.SBCAPI_STATIONSSTATUSRECEIVED");
        LocalBroadcastManager.getInstance(cntx.getApplicationContext()).sendBroadcast(intent);

    }

    /**
     * Returns at once without a context or internet. Otherwise it starts a thread that GETs the
     * stations list and parses it, then always broadcasts one SBCAPI_CONNETIONSTATUS intent
     * carrying connstat for the snackbar, on failure as well.
     */
    public void fetchStations() {

        if (cntx == null) return;
        if (!  BasicTools.internetOk(cntx) ) return;

        Thread sbcTServer = new Thread(new Runnable() {

            public void run() {

                String baseUrl = "http://sbc-api.example:3034/api/Spiders/getStations";

                int responceCode=0;

                URL url = null;
                HttpURLConnection urlConnection = null;
                InputStream in = null;

                    try {
                        SharedPreferences sp = cntx.getSharedPreferences(spSBCAPI, Context.MODE_PRIVATE);
                        // retrieve token from storage
                        String token = sp.getString("SBCAPI_TOKEN", "NOTFOUND");

                        url = new URL(baseUrl);
                        urlConnection = (HttpURLConnection)url.openConnection();

                        // set the connection timeout to 10 seconds and the read timeout to 10 seconds
                        urlConnection.setConnectTimeout(10000);
                        urlConnection.setReadTimeout(10000);
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setRequestProperty("Accept", "application/json");

                        //getting the response data
                        try {
                            // When reading the code throws, the status message decides: OK counts
                            // as 200 and anything else as 401. If getResponseMessage throws too,
                            // the outer catch sets the connection error text.
                            responceCode = urlConnection.getResponseCode();
                        } catch (Exception e) {
                            if (urlConnection.getResponseMessage().equals("OK")) {
                                responceCode = HttpURLConnection.HTTP_OK;
                            } else {
                                responceCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                            }
                        }

                        // Cleared before reading so bytes from an earlier call cannot prefix this
                        // body; on a non-200 reply the buffer just stays empty.
                        listJsonStations.clear();

                        if (responceCode == HttpURLConnection.HTTP_OK) {

                            in = urlConnection.getInputStream();

                            int count = 4096;
                            byte[] bArray = new byte[count];

                            int read = count;

                            // read returns -1 at end of stream and may return fewer than 4096
                            // bytes, so only the first read bytes of each chunk are copied.
                            while ((read = in.read(bArray, 0, count)) != -1) {

                                // copy the whole response to the buffer list

                                for (int i = 0; i < read; i++) {

                                    listJsonStations.add(bArray[i]);
                                }
                            }

                            // Parses on this thread; a JSON fault lands in the generic catch and
                            // replaces the success message with the connection error text.
                            parseStations();

                            // With 12 sites kept, the message is the synchronised text, a space,
                            // 12, a space, then the stations text.
                            connstat = cntx.getString(R.string.syncronised_satus_of) + " " + stanum + " " + cntx.getString(R.string.sbc_stations);

                        } else {

                            // The numeric code is appended after a space, for example the server
                            // error text followed by 500.
                            connstat = cntx.getString(R.string.sbc_server_error) + " " + responceCode;

                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        connstat = cntx.getString(R.string.sbc_abnormal_conn_err);
                    } catch (Exception e) {
                        e.printStackTrace();
                        connstat = cntx.getString(R.string.sbc_abnormal_conn_err);

                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                //Do nothing?...
                            }
                        }

                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }

                        // Placed in finally so exactly one status intent goes out per run, after
                        // the stream and connection are closed.
                        Intent intent = new Intent("com.lorsavan.systemnetstatus.SBCAPI_CONNETIONSTATUS");
                        intent.putExtra("reporttype", Const.REPORT_TOSNACKBAR);
                        intent.putExtra("status", connstat);
                        LocalBroadcastManager.getInstance(cntx.getApplicationContext()).sendBroadcast(intent);

                    }
            } //run
        });

        sbcTServer.start();

    } // fetchStations

    /**
     * Starts a thread that GETs the current user's account data, parses it and broadcasts one
     * SBCAPI_CONNETIONSTATUS intent with the given reporttype. The done flag records that the
     * success intent was sent, so finally sends the error intent only when it was not. Unlike
     * fetchStations, this method has no null-context check.
     */
    public void fetchUserData(final int reporttype) {

        if (! BasicTools.internetOk(cntx) ) return;

        Thread userTserver = new Thread(new Runnable() {

            public void run() {

                Intent intent;

                String userstr = "";
                String usrToCheck = "";
                boolean done = false;

                String baseUrl = "http://sbc-api.example:3034/api/Spiders/getUserInfo?username=";

                int responceCode=0;

                URL url = null;
                HttpURLConnection urlConnection = null;
                InputStream in = null;

                try {

                    UserManager um = new UserManager(cntx);
                    usrToCheck = um.getUsernameOfCurrentUser();

                    // String.valueOf turns a null username into the text null rather than
                    // throwing, and the result is URL-encoded.
                    url = new URL(baseUrl + URLEncoder.encode(String.valueOf(usrToCheck), "UTF-8"));
                    urlConnection = (HttpURLConnection)url.openConnection();

                    // set the connection timeout to 10 seconds and the read timeout to 10 seconds
                    urlConnection.setConnectTimeout(10000);
                    urlConnection.setReadTimeout(10000);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("Accept", "application/json");

                        //getting the response data
                        try {
                            // Same fallback as fetchStations, except that a non-OK message maps to
                            // 400.
                            responceCode = urlConnection.getResponseCode();
                        } catch (Exception e) {
                            if (urlConnection.getResponseMessage().equals("OK")) {
                                responceCode = HttpURLConnection.HTTP_OK;
                            } else {
                                responceCode = HttpURLConnection.HTTP_BAD_REQUEST;
                            }
                        }

                    if (responceCode == HttpURLConnection.HTTP_OK) {

                        in = urlConnection.getInputStream();

                        int count = 4096;
                        byte[] bArray = new byte[count];

                        int read = count;

                        // Cleared only on a 200 reply, just before filling; parseUsers clears it
                        // again after a successful parse.
                        listJsonUsers.clear();

                        // copying received response to the buffer list
                        while ((read = in.read(bArray, 0, count)) != -1) {
                            for (int i = 0; i < read; i++) {
                                listJsonUsers.add(bArray[i]);
                            }
                        }

                        // A parse fault skips the success intent and leaves done false, so finally
                        // reports the connection error text.
                        parseUsers();

                        // formatting a status message
                        userstr = cntx.getString(R.string.sbc_rx_gotalluserdata);

                        // sending intent with the status
                        intent = new Intent("com.lorsavan.systemnetstatus.SBCAPI_CONNETIONSTATUS");
                        intent.putExtra("reporttype", reporttype);
                        intent.putExtra("status", userstr);
                        LocalBroadcastManager.getInstance(cntx.getApplicationContext()).sendBroadcast(intent);

                        // status already sent, so it will not be sent below
                        done = true;

                    }
                    else
                    {
                        // A 404 reply, for example, gives the server error text, a space and 404,
                        // which finally sends.
                        userstr = cntx.getString(R.string.sbc_server_error) + " "+ responceCode;
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    userstr = cntx.getString(R.string.sbc_abnormal_conn_err);
                    System.out.println("EXC_1" + e.toString());

                } catch (Exception e) {
                    e.printStackTrace();
                    userstr = cntx.getString(R.string.sbc_abnormal_conn_err);
                    System.out.println("EXC_2" + e.toString());

                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }

                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }

                    // True after any failure path, so the caller always gets exactly one status
                    // intent.
                    if (!done) {

                        //simply sending error status
                        intent = new Intent("com.lorsavan.systemnetstatus.SBCAPI_CONNETIONSTATUS");
                        intent.putExtra("status", userstr);
                        intent.putExtra("reporttype", reporttype);

                        LocalBroadcastManager.getInstance(cntx.getApplicationContext()).sendBroadcast(intent);

                    }


                }

            } //run
        }); //thread

        userTserver.start();

    } // fetchUserData

    /**
     * Builds an HTML page from the user table rows, followed by each subscription's rows and then
     * its article's rows. Strings come from the cntx parameter, not the field. listArticles must
     * be at least as long as listSubscribtions, which parseUsers keeps by adding to both lists in
     * step.
     */
    public String getAllUserData(Context cntx){

        String s = "<!DOCTYPE html>" +
                "<html>" +
                "<head>" +
                "<meta charset=\"utf-8\"/>" +
                "<style type=\"text/css\">" +
                    ".stn_header { " +
                    "   color:grey; " +
                    "   background-color: #e5e7e9; " +
                    "   font-size: 16px;  " +
                    "   text-align: left;  " +
                    "   padding-left: 10px;  " +
                    "   padding-top: 5px;  " +
                    "   padding-bottom: 5px;  " +
                    "   border-radius: 3px } " +
                "</style>" +
                "</head>" +
                "<body>";
                s = s + "<h4 class=\"stn_header\">"+cntx.getString(R.string.sbc_registration_gnssorgua) +"</h4>";
                s = s + "<font size=\"3\" color=\"grey\">";
                s = s + "<table style=\"width:100%\">";

                s = s + User.getDataHTML(cntx);

                String sub = "";

                // subscriptions & articles
                for (int i = 0; i < listSubscribtions.size(); i++) {
                    sub = sub + listSubscribtions.get(i).getDataHTML(cntx);
                    sub = sub + listArticles.get(i).getDataHTML(cntx);
                }

                s = s + sub;
                s = s + "</table>"+"</body>"+"</html>";

        return  s;
    }

    /**
     * True only when the stored username equals one of three fixed names, compared
     * case-sensitively; the name is read afresh through UserManager, not taken from User.
     */
    public boolean isUserAdmin(){
        UserManager um = new UserManager(cntx);
        String usrToCheck = um.getUsernameOfCurrentUser();

        return ((usrToCheck.equals("admin_user1")) || (usrToCheck.equals("Admin")) ||(usrToCheck.equals("admin_user2")));
    }

    /**
     * Joins four User fields with colons, so name u, first f, last l and company c give u:f:l:c; a
     * colon inside a field is not escaped.
     */
    public String getUserForDGMpost(){
        return User.userName+":"+User.firstName+":"+User.lastName+":"+User.companyName;

    }

    /**
     * Checks the stored username and password against the server on a new thread. On success it
     * broadcasts SPIDER_I_DO_EXIST_IN with no extras; otherwise it broadcasts one
     * SBCAPI_CONNETIONSTATUS intent with connstat and the given reporttype. The finally block runs
     * before each early return, so the stream and connection are closed first.
     */
    public void checkUser(final int reporttype) {

        if (cntx == null) return;
        if (!  BasicTools.internetOk(cntx) ) return;

        Thread registerCheckThread = new Thread(new Runnable() {

            public void run() {

                // system broadcast manager
                final LocalBroadcastManager bm = LocalBroadcastManager.getInstance(cntx.getApplicationContext());

                // The query key is user:pass with its colon percent-encoded. The value is the
                // username, a literal colon, then the password, each URL-encoded, so user a b with
                // password x is sent as a+b:x.
                String baseUrl = "http://sbc-api.example:3034/api/Spiders/isUserIn?user%3Apass=";

                int responceCode=0;

                URL url = null;
                HttpURLConnection urlConnection = null;
                InputStream in = null;
                boolean userIn = false;

                try {

                    // getting username and password
                    UserManager um = new UserManager(cntx);
                    String uname = um.getUsernameOfCurrentUser();
                    String upass = um.getPasswordOfCurrentUser();

                    url = new URL(baseUrl + URLEncoder.encode(String.valueOf(uname), "UTF-8") + ":" + URLEncoder.encode(String.valueOf(upass), "UTF-8"));
                    urlConnection = (HttpURLConnection)url.openConnection();

                    // set the connection timeout to 10 seconds and the read timeout to 10 seconds
                    urlConnection.setConnectTimeout(10000);
                    urlConnection.setReadTimeout(10000);

                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");

                    //getting the response data
                    try {
                        // Fallback when getResponseCode fails; a non-OK message maps to 400.
                        responceCode = urlConnection.getResponseCode();
                    } catch (Exception e) {
                        if (urlConnection.getResponseMessage().equals("OK") ) {
                            responceCode = HttpURLConnection.HTTP_OK;
                        } else {
                            responceCode = HttpURLConnection.HTTP_BAD_REQUEST;
                        }
                    }

                    if (responceCode == HttpURLConnection.HTTP_OK) {

                        //reading response byte by byte stream
                        int count = 4096;
                        int read = count;
                        byte[] bArray = new byte[count];
                        List<Byte> listJson = new ArrayList<>();

                        in = urlConnection.getInputStream();

                        while ((read = in.read(bArray, 0, count)) != -1) {

                            // copy the whole response to the buffer list
                            for (int i = 0; i < read; i++) {
                                listJson.add(bArray[i]);

                            } // for
                        } // while
                        // converting list to byte array
                        byte[] bArr = new byte[listJson.size()];
                        for (int i = 0; i < bArr.length; ++i) bArr[i] = listJson.get(i);
                        String json = new String(bArr);

                        JSONObject rootObject = new JSONObject(json);
                        // A missing isuserin key counts as false.
                        userIn = rootObject.optBoolean("isuserin", false);

                    } // if
                    else {

                        // userIn stays false on every non-200 reply, so the branch after finally
                        // overwrites these per-code messages with the wrong-name-or-password text
                        // before broadcasting.
                        if (responceCode == HttpURLConnection.HTTP_FORBIDDEN) {
                            connstat = cntx.getString(R.string.sbc_loginfailed);
                        }

                        else if (responceCode == HttpURLConnection.HTTP_BAD_REQUEST){
                            connstat = cntx.getString(R.string.sbc_wrong_uname_or_pass);

                        }

                        else if (responceCode == HttpURLConnection.HTTP_UNAUTHORIZED) {

                            connstat = cntx.getString(R.string.sbc_wrong_uname_or_pass);

                        } // if

                        else {
                            connstat = cntx.getString(R.string.sbc_server_error) + responceCode;
                        }
                    } // else


                } catch (IOException e) {
                    // An I/O fault reports the connection error text and stops this run.
                    System.out.println("EXCP1: ");
                    e.printStackTrace();
                    connstat = cntx.getString(R.string.sbc_abnormal_conn_err);

                    new Intent("com.lorsavan.systemnetstatus.SPIDER_I_DO_EXIST_IN");

                    // simply sending error status
                    Intent intent = new Intent("com.lorsavan.systemnetstatus.SBCAPI_CONNETIONSTATUS");
                    intent.putExtra("status", connstat);
                    intent.putExtra("reporttype", reporttype);

                    bm.sendBroadcast(intent);

                    return;

                } catch (Exception e) {
                    System.out.println("EXCP2: ");
                    e.printStackTrace();
                    // Any other fault, such as a malformed JSON body, ends up reporting the
                    // wrong-name-or-password text, which replaces the connection error text set
                    // just before.
                    connstat = cntx.getString(R.string.sbc_abnormal_conn_err);

                    new Intent("com.lorsavan.systemnetstatus.SPIDER_I_DO_EXIST_IN");
                    connstat = cntx.getString(R.string.sbc_wrong_uname_or_pass);

                    // simply sending error status
                    Intent intent = new Intent("com.lorsavan.systemnetstatus.SBCAPI_CONNETIONSTATUS");
                    intent.putExtra("status", connstat);
                    intent.putExtra("reporttype", reporttype);

                    bm.sendBroadcast(intent);

                    return;

                } finally {

                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {

                        }

                    }
                    if (urlConnection != null) urlConnection.disconnect();


                }

                // now checking resp code, make intent on status
                Intent intent = new Intent("com.lorsavan.systemnetstatus.SPIDER_I_DO_EXIST_IN");

                // if user is found in DB?
                if ( !userIn ) {

                    // Reached for a 200 reply whose isuserin is false or missing, and for every
                    // non-200 reply.
                    connstat = cntx.getString(R.string.sbc_wrong_uname_or_pass);

                    // simply sending error status
                    intent = new Intent("com.lorsavan.systemnetstatus.SBCAPI_CONNETIONSTATUS");
                    intent.putExtra("status", connstat);
                    intent.putExtra("reporttype", reporttype);

                    bm.sendBroadcast(intent);

                    return;
                }

                // Only a 200 reply with isuserin true gets here.
                bm.sendBroadcast(intent);

            } //run
        });

        registerCheckThread.start();

    } //checkUser

    /**
     * Asks the server whether the given credentials exist, blocking the calling thread for up to
     * the connect and read timeouts. On the Android main thread the network call throws and this
     * returns 0. Returns 1 when isuserin is true, 2 when it is false or missing, and 0 when there
     * is no internet, the reply is not 200, or any exception occurs.
     */
    public int isUsernameUsed(final String username, final String password){

        if (!  BasicTools.internetOk(cntx) ) return 0;

        String baseUrl = "http://sbc-api.example:3034/api/Spiders/isUserIn?user%3Apass=";

        int responceCode=0;

        URL url = null;
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        boolean userIn = false;
        boolean err = true;

        try {

            // Same query form as checkUser: encoded username, a literal colon, then the encoded
            // password.
            url = new URL(baseUrl + URLEncoder.encode(String.valueOf(username), "UTF-8") + ":" + URLEncoder.encode(String.valueOf(password), "UTF-8"));
            urlConnection = (HttpURLConnection)url.openConnection();

            // set the connection timeout to 10 seconds and the read timeout to 10 seconds and method
            // request content header and accept

            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);

            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");

            //getting the response data
            try {
                responceCode = urlConnection.getResponseCode();
            } catch (Exception e) {
                if (urlConnection.getResponseMessage().equals("OK") ) {
                    responceCode = HttpURLConnection.HTTP_OK;
                } else {
                    responceCode = HttpURLConnection.HTTP_BAD_REQUEST;
                }
            }

            if (responceCode == HttpURLConnection.HTTP_OK) {

                //reading response byte by byte stream
                int count = 4096;
                int read = count;

                byte[] bArray = new byte[count];
                List<Byte> listJson = new ArrayList<>();

                in = urlConnection.getInputStream();

                while ((read = in.read(bArray, 0, count)) != -1) {

                    // copy the whole response to the buffer list
                    for (int i = 0; i < read; i++) {listJson.add(bArray[i]);}

                } // while

                // converting list to byte array

                byte[] bArr = new byte[listJson.size()];
                for (int i = 0; i < bArr.length; ++i) bArr[i] = listJson.get(i);
                String json = new String(bArr);

                JSONObject rootObject = new JSONObject(json);
                userIn = rootObject.optBoolean("isuserin", false);

                err = false;

                if ( userIn ) return 1;

                if ( !userIn && !err) return 2;

            } // if

        } catch (IOException e) {
            System.out.println("dialog reg ex");
            e.printStackTrace();

        } catch (Exception e) {

            System.out.println("dialog reg ex");
            e.printStackTrace();

        } finally {

            // finally also runs before the returns inside try, so the stream and connection are
            // closed on every path.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }

            }
            if (urlConnection != null) urlConnection.disconnect();

        }

        return 0;

    } //isUsernameUsed

    /**
     * Same contract as isUsernameUsed, but for an email address read from the isemailin key: 1
     * when taken, 2 when free or the key is missing, and 0 on no internet, a non-200 reply or any
     * exception; it blocks the caller.
     */
    public int isEmailUsed(final String email){

        if (!  BasicTools.internetOk(cntx) ) return 0;

        String baseUrl = "http://sbc-api.example:3034/api/Spiders/isEmailIn?email=";

        int responceCode=0;

        URL url = null;
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        boolean emailIn = false;
        boolean err = true;

        try {

            // URLEncoder sends a plus sign in the address as %2B and the at sign as %40.
            url = new URL(baseUrl + URLEncoder.encode(String.valueOf(email), "UTF-8"));
            urlConnection = (HttpURLConnection)url.openConnection();

            // set the connection timeout to 10 seconds and the read timeout to 10 seconds and method
            // request content header and accept

            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);

            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");

            //getting the response data
            try {
                responceCode = urlConnection.getResponseCode();
            } catch (Exception e) {
                // A non-OK message maps to 400, which is not 200, so the method falls through to
                // return 0.
                if (urlConnection.getResponseMessage().equals("OK") ) {
                    responceCode = HttpURLConnection.HTTP_OK;
                } else {
                    responceCode = HttpURLConnection.HTTP_BAD_REQUEST;
                }
            }

            if (responceCode == HttpURLConnection.HTTP_OK) {

                //reading response byte by byte stream
                int count = 4096;
                int read = count;

                byte[] bArray = new byte[count];
                List<Byte> listJson = new ArrayList<>();

                in = urlConnection.getInputStream();

                while ((read = in.read(bArray, 0, count)) != -1) {

                    // copy the whole response to the buffer list
                    for (int i = 0; i < read; i++) {listJson.add(bArray[i]);}

                } // while

               // converting list to byte array

                byte[] bArr = new byte[listJson.size()];
                for (int i = 0; i < bArr.length; ++i) bArr[i] = listJson.get(i);
                String json = new String(bArr);

                JSONObject rootObject = new JSONObject(json);
                emailIn = rootObject.optBoolean("isemailin", false);

                err = false;

                if ( emailIn ) return 1;

                if ( !emailIn && !err) return 2;

            } // if

        } catch (IOException e) {
            System.out.println("dialog reg ex");
            e.printStackTrace();

        } catch (Exception e) {

            System.out.println("dialog reg ex");
            e.printStackTrace();

        } finally {

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }

            }
            if (urlConnection != null) urlConnection.disconnect();

        }

        return 0;

    } //isEmailUsed

} //class
