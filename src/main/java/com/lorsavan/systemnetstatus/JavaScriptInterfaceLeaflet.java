/*
 * Connects a Leaflet map page shown in a WebView to the app. The page calls the
 * @JavascriptInterface methods, and most of them turn map events into local broadcasts with fixed
 * action names and extra keys. A receiver elsewhere in the app must use the same names. The
 * map-centre coordinates are kept here: leafletGetCenterCoords stores them, getBcrosshair and
 * getLcrosshair read them, and invalidateCrossHairCoords resets them. A string set with
 * setStringInJavaScript is read back by the page through jsGetStringFromJava. The geodesy methods
 * build table rows from nativeGeodesyMethods results.
 */
package com.lorsavan.systemnetstatus;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

//custom class for methods that can be called from javascript
public class JavaScriptInterfaceLeaflet {
    private double outofthisplannet;
    private double bcrosshair;
    private double lcrosshair;
    private String mystr;


    /**
     * True only when the shared string is non-null and non-empty. setStringInJavaScript can store
     * null, so the null check comes first.
     */
    public boolean pointsavailable() {
        if ( mystr == null ) return false;
        if (mystr.length() > 0) return true;
        return false;
    }
    /**
     * The shared string starts empty, so pointsavailable stays false until the app hands over a
     * string.
     */
    public JavaScriptInterfaceLeaflet(Context c) {
        mContext = c;
        mystr = "";
        outofthisplannet = Const.outofanyplannet;

        // These are the same starting values that invalidateCrossHairCoords restores, so the two
        // places must change together.
        bcrosshair = Const.outofanyplannet;
        lcrosshair = 182;

    }

    Context mContext;
    //<editor-fold desc="Methods that can be called from JS ">
    @JavascriptInterface
    public void jsPopupOpen( int whatistepped, String jaddr) {
        //forward the tapped map item to the app
        Intent intent = new Intent("com.lorsavan.systemnetstatus.LEAFLET_PROCESSMAPITEMTAP");
        // The receiver reads these extras by the keys "whatistepped" and "content".
        // LocalBroadcastManager keeps the broadcast inside this app's process.
        intent.putExtra("whatistepped", whatistepped );
        intent.putExtra("content", jaddr );
        LocalBroadcastManager.getInstance(mContext.getApplicationContext()).sendBroadcast(intent);

    }


    @JavascriptInterface
    public void jsChangeLayer() {

        // Carries no extras; the action name is the whole message.
        Intent intent = new Intent("com.lorsavan.systemnetstatus.LEAFLET_CHANGELAYER");

        LocalBroadcastManager.getInstance(mContext.getApplicationContext()).sendBroadcast(intent);

    }


    @JavascriptInterface
    public void jsOnMapClick( String b_l) {

        Intent intent = new Intent("com.lorsavan.systemnetstatus.LEAFLET_ONMAPCLICK");
        // The coordinate text from the page is passed on unparsed under "latlon".
        intent.putExtra("latlon", b_l );
        LocalBroadcastManager.getInstance(mContext.getApplicationContext()).sendBroadcast(intent);

    }



    @JavascriptInterface
    public void leafletGetCenterCoords(String bc_lc ){
        // Expects "b:l". For example, "50.45:30.52" stores b=50.45 and l=30.52, and parts after
        // the second are ignored. With no colon, nothing changes and no toast appears. A
        // non-numeric part throws NumberFormatException from Double.valueOf.
        String[] arrwt = bc_lc.split(":");
        if ( arrwt.length > 1) {
            bcrosshair = Double.valueOf(arrwt[0]);
            lcrosshair = Double.valueOf(arrwt[1]);
            Toast toastallcoordslocateme = null;

            toastallcoordslocateme = Toast.makeText(mContext, mContext.getString(R.string.gs_coordscopied2),
                    Toast.LENGTH_LONG);
            toastallcoordslocateme.setGravity(Gravity.CENTER, 0, 0);
            toastallcoordslocateme.show();
        }
    }



    @JavascriptInterface
    public void jsMapOnContextMenu(String latlon) {
        double lat = 44;
        double lon = 22;
        // The pattern matches an optional sign, digits and an optional fraction. For "48.5, 35.1"
        // the first match gives 48.5. The rest, ", 35.1", gives 35.1. The defaults 44 and 22 stay
        // when no number is found.
        String regex = "[-+]?[0-9]*\\.?[0-9]+";
        Pattern p = Pattern.compile(regex);
        //first latitude
        Matcher m = p.matcher(latlon);
        if (m.find() ) {
            lat = Double.valueOf(latlon.substring(m.start(), m.end()));
            // Cuts the text after the first number so that a new matcher finds the second number
            // from the start.
            latlon = latlon.substring(m.end());
            m = p.matcher(latlon);
            if (m.find() ) {
                lon = Double.valueOf(latlon.substring(m.start(), m.end()));
            }
        }

    }


    @JavascriptInterface
    public String jsGetStringFromJava() {
        return  mystr;
    }

    /**
     * Called on the app side; the page then pulls the value through jsGetStringFromJava.
     */
    public void setStringInJavaScript(String mystrstatin) {
        mystr = mystrstatin;
    }


    @JavascriptInterface
    public void jsOnBoundsChange(String bounds) {
        Intent intent = new Intent("com.lorsavan.systemnetstatus.LEAFLET_BOUNDSCHANGE");
        // The bounds text is forwarded as-is under the key "leaf_bnds_change".
        intent.putExtra("leaf_bnds_change", bounds );
        LocalBroadcastManager.getInstance(mContext.getApplicationContext()).sendBroadcast(intent);
    }



    @JavascriptInterface
    public String jsGetMSK ( double b, double l ) {
        // Returns HTML table rows, not a complete table. If getMSK gives a positive zone, the zone
        // is printed as two digits and the code is zone+20000, so 5 gives "MSK05" and 20005.
        // Otherwise "??" and "200??" are shown. The city row is added only for getCitySK results 1
        // and 2.
        nativeGeodesyMethods geodesyMethods = new nativeGeodesyMethods();
        int msk = geodesyMethods.getMSK( b, l );
        int sknm  = geodesyMethods.getCitySK( b, l );
        String sknmst = "";
        String msknmst = "";
        String mskcode = "";
        int msknm = 0;
        switch (sknm) {
            case 1 :
                sknmst = "<tr><td>СК Харків</td><td>20063</td></tr>";
                break;
            case 2 :
                sknmst = "<tr><td>СК Кременчук</td><td>2200</td></tr>";
                break;
        }
        if (msk > 0) {
            msknmst =String.format("%02d", msk);
            msknm = msk+ 20000;
            mskcode = msknm +"";
        } else {
            mskcode = "200??";
            msknmst = "??";
        }

        return "<tr><td> MSK" + msknmst+ "</td><td>" + mskcode + "</td></tr>"+ sknmst;
    }

    @JavascriptInterface
    public double jsL0UCS2K ( double b, double l ) {
        // Returns the getL0onUCS2K result unchanged to the page.
        return new nativeGeodesyMethods().getL0onUCS2K(b, l );

    }

    //</editor-fold>


    public double getBcrosshair() {
        return bcrosshair;
    }
    public double getLcrosshair() {
        return lcrosshair;
    }

    /**
     * Call this after the stored centre has been used, so the getters return the starting values
     * again.
     */
    public void invalidateCrossHairCoords() {
        bcrosshair = Const.outofanyplannet;
        lcrosshair = 182;
    }
}
