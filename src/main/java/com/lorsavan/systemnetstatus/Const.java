/*
 * Shared constants: integer status and mode codes, timeouts, server endpoints, colour strings, and
 * the action strings that local broadcast senders and receivers must agree on. Some fields are not
 * final, so they work as process-wide mutable settings that any class can change for every reader.
 */
package com.lorsavan.systemnetstatus;

public class Const {
    /**
     * Connection codes sit together in the 20s, with 20 for no network and 21 and 22 for the two
     * error kinds; callers compare on these exact values.
     */
    public static final int CONECT_ERR_ABNORMAL = 21;
    public static final int CONECT_ERR_USERCREDS = 22;
    public static final int CONECT_NONET = 20;
    public static final int REQUEST_SELECT_IMAGES = 565;

    /**
     * Every action string is prefixed with the application id, keeping it apart from other apps'
     * actions; sender and receiver match on the exact text, so editing a value breaks that
     * pairing.
     */
    public static final String LocManStarted = "com.lorsavan.systemnetstatus.LOC_MAN_STARTED";
    public static final String LocManStopped = "com.lorsavan.systemnetstatus.LOC_MAN_STOPPED";
    public static final String LocManOrRTKposition = "com.lorsavan.systemnetstatus.LOC_MAN_POSITION";

    public static final String LocManGNSSstat = "com.lorsavan.systemnetstatus.LOC_MAN_GNSSSTAT";
    public static final String LocManGNSSoff = "com.lorsavan.systemnetstatus.LOC_MAN_GNSSOFF";

    public static final String SpiderUserDataReceived = "com.lorsavan.systemnetstatus.SPIDER_USER_DATA_RECEIVED";
    public static final String SpiderIdoExistIn = "com.lorsavan.systemnetstatus.SPIDER_I_DO_EXIST_IN";
    public static final String ScoutUserDataReceived = "com.lorsavan.systemnetstatus.SCOUT_USER_DATA_RECEIVED";
    public static final String ScoutIdoExistIn = "com.lorsavan.systemnetstatus.SCOUT_I_DO_EXIST_IN";

    public static final String postSendingStatus = "com.lorsavan.systemnetstatus.POST_SENDING_STATUS";
    public static final String progressBarUpdate = "com.lorsavan.systemnetstatus.PROGRESS_BAR_UPDATE";
    public static final String progressBarHide = "com.lorsavan.systemnetstatus.PROGRESS_BAR_HIDE";
    public static final String justAnyMessage = "com.lorsavan.systemnetstatus.JUST_ANY_MESSAGE";

    public static final String startFetchParse = "com.lorsavan.systemnetstatus.PROCESSING_INTERNET_START";
    public static final String endFetchParse = "com.lorsavan.systemnetstatus.PROCESSING_INTERNET_END";

    /**
     * Not final and starts false; one value is shared by all code in the process.
     */
    public static boolean LocationManagerServiceIsRunning = false;
    public static final int REPORT_SILENT=0;
    public static final int REPORT_TOSNACKBAR=1;
    public static final int REPORT_TOTOAST=2;
    /**
     * 60000 ms is one minute; the XML wait below, 90000 ms, is a minute and a half.
     */
    public static final int ggRT_NMEAwainigTime=60000;//timeout interval for NMEA RT data from ggServer, ms
    public static final int ggXMLwainigTime=90000;//timeout interval for XML data from ggServer, ms
    public static final String ggShelsAPIurl="http://gnss-server.example:61395/api";
    public static final String ggXmlAPIurl="http://gnss-server.example:3034";
    public static final String sbcAPIurl="http://gnss-server.example:8100";
    /**
     * The version begins with a slash, so sbcAPIurl plus sbcAPIver gives the port followed by
     * /v7.0 with no separator to add.
     */
    public static final String sbcAPIver="/v7.0";
    public static final String sbcNetServName="107SBCNWSRV";
    /**
     * KML colours use alpha-blue-green-red hex order, so ff2238f9 is opaque #F93822, the same red
     * as the marker colour below.
     */
    public static String colorKMLRed="ff2238f9";
    public static String colorKMLYellow="ff0082ff";
    public static String colorKMLGreen="ff84ab00";
    public static String colorKMLBrick="ff0050fe";
    //marker colors as quoted hex strings
    public static final String red="'#F93822'";
    public static final String yellow="'#E6BC00'";
    public static final String brick="'#F06400'";
    public static final String blue="'#008BCD'";
    public static final String green="'#00AB84'";
    public static final String grey="'#717C7D'";
    public static final double outofanyplannet=91;
    public static final String postsLoaded = "com.lorsavan.systemnetstatus.POSTS_LOADED";
    public static final String ndigkStationsReceived = "com.lorsavan.systemnetstatus.NDIGKAPI_STATIONSRECEIVED";
    public static final String sbcStationsReceived = "com.lorsavan.systemnetstatus.SBCAPI_STATIONSSTATUSRECEIVED";
    /**
     * BasicTools.internetOk sends both of these when no network is connected, the first with the
     * no-internet text under the extra key status.
     */
    public static final String sbcConnectionStatus = "com.lorsavan.systemnetstatus.SBCAPI_CONNETIONSTATUS";
    public static final String anyServerConnectionError = "com.lorsavan.systemnetstatus.ANY_SERVER_CONNECTION_ERROR";
    public static final String tbCopy = "com.lorsavan.systemnetstatus.TB_COPY";
    public static final String tbSync = "com.lorsavan.systemnetstatus.TB_SYNC";
    /**
     * Receivers match on the string, so tbShare carries the select-start-date action and
     * tbCalendar the select-end-date action.
     */
    public static final String tbShare = "com.lorsavan.systemnetstatus.TB_SELECT_START_DATE";
    public static final String tbCalendar = "com.lorsavan.systemnetstatus.TB_SELECT_END_DATE";
    public static final String tbZoomOout = "com.lorsavan.systemnetstatus.TB_ZOOM_OUT";
    public static final String tbSettings = "com.lorsavan.systemnetstatus.TB_SETTINGS";
    public static final String leafletOnPopUpOpen = "com.lorsavan.systemnetstatus.LEAFLET_PROCESSMAPITEMTAP";
    public static final String leafletOnMapClick = "com.lorsavan.systemnetstatus.LEAFLET_ONMAPCLICK";
    public static final String leafletReady = "com.lorsavan.systemnetstatus.LEAFLET_READY";
    public static final String leafletBoundsChange = "com.lorsavan.systemnetstatus.LEAFLET_BOUNDSCHANGE";
    public static final String leafletChangeLayer = "com.lorsavan.systemnetstatus.LEAFLET_CHANGELAYER";
    public static final String gpsPosStaus = "com.lorsavan.systemnetstatus.GPS_POS_STATUS";
    public static final String requestPos = "com.lorsavan.systemnetstatus.REQUEST_POS";
    public static final String stakeoutLoaded = "com.lorsavan.systemnetstatus.STAKEOUT_LOADED";
    public static final String MONSTATE_NOTVISITED = "notvisited";
    public static final String MONSTATE_NOTFOUND ="notfound";
    public static final String MONSTATE_FOUND_NOTRTKABLE="found_notrtkable";
    public static final String MONSTATE_FOUND_RTKABLE="found_rtkable";
    /**
     * 259200000 ms is 3 × 24 × 3600 × 1000; not final, so it can change at run time.
     */
    public static long trkPerionMS=259200000;//3 days
    public static final String addTrackToMap = "com.lorsavan.systemnetstatus.ADD_TRACK_TO_MAP";

}
