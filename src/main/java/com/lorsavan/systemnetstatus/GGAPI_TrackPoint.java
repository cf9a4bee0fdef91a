/*
 * Represents one rover track point from the server: position, fix quality, satellite count, time
 * and a speed set later. The constructor parses the time text into epoch milliseconds and a locale
 * display string, with a shift applied for points loaded in XML mode. Three renderers share the
 * same fields: a full HTML page, a KML description wrapped in CDATA, and a plain English line.
 */
package com.lorsavan.systemnetstatus;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

//
// server's replay when asked for trackpoints // lat/lon are always given in degrees.
//[
//    {
//        "segment": 0, //???
//        "username": "...",
//        "mountpoint": "PAR20014",
//        "time": "2016-11-16T21:29:59Z",
//        "lat": 47.483579241,
//        "lon": 47.483579241,
//        "alt": -27.846,
//        "fix": 4,
//        "sat": 11
//    },{...},...]
//

public class GGAPI_TrackPoint {
    int segment;
    String roverUserName, ntripMntp, time;
    double lat, lon, alt;
    int fix, sat;
    /**
     * Epoch milliseconds of the parsed time; it stays 0 when parsing fails.
     */
    long timel;
    /**
     * Speed in metres per second, 0 until setSpeed is called.
     */
    double speedms;
    /**
     * Pattern for space-separated times; the constructor switches it to ISO form when needed.
     */
    String dateFormat = "yyyy-MM-dd HH:mm:ss";

    // rbId (local seachPoints with set XML parsing workaround)
    public GGAPI_TrackPoint() {
    }

    public GGAPI_TrackPoint(int rbId, int seg, String usrn, String mntp, String time, double lat, double lon, double alt, int fix, int sat) {

        segment = seg;
        roverUserName = usrn;
        ntripMntp = mntp;
        this.time = time;
        this.lat = lat;
        this.lon = lon;
        this.alt = alt;
        this.fix = fix;
        this.sat = sat;
        this.speedms = 0;

        // set dateformat according if "T" is present in json
        if ( (this.time.contains("T")) && (this.time.contains("Z")))
            dateFormat = this.time.contains(".") ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'";

        // parse time
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
        // Times are parsed as GMT. With "T" and "Z" present the pattern takes milliseconds when
        // the time has them, e.g. "2016-11-16T21:29:59.000Z" or "2016-11-16T21:29:59Z". Otherwise
        // "yyyy-MM-dd HH:mm:ss" is used.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        // dates are poured parsed and saved in local timezone

        try {
            // timel is taken before any XML shift, so it always holds the instant parsed as GMT.
            Date date = sdf.parse(this.time);
            this.timel = date.getTime();
            this.time = date.toLocaleString();

            // In XML mode the parsed GMT instant is moved by the zone offset, so the displayed
            // clock time matches the text. In a UTC+2 zone, getTimezoneOffset is -120, so
            // "21:29:59" is shown as 21:29:59 rather than 23:29:59.
            if (rbId == R.id.set_rb_XML) {
                date.setTime(date.getTime() + date.getTimezoneOffset() * DateUtils.MINUTE_IN_MILLIS);
                this.time = date.toLocaleString();
            }

        } catch (Exception e){
            System.out.println("Exception: "+e);
            e.printStackTrace();
        }
    }

    public double getLat() { return lat; }
    public double getLon() { return lon; }
    public int getFix() { return fix; }
    public int getSat() { return sat; }
    public int getSegment() {return segment;}
    public long getTimel() { return timel; }

    public void setSpeed(double calcSpeed) {
        this.speedms = calcSpeed;
    }

    public String getDataHTML(Context ctxt) {

        String sol;
        // Fix codes 0, 1, 2, 4 and 5 have labels; 3 and any other value fall back to the not-valid
        // label.
        switch (fix) {
            case 0:
                sol= ctxt.getString(R.string.gg_sol_notvalid);
                break;
            case 1:
                sol = ctxt.getString(R.string.gg_sol_auto);
                break;
            case 2:
                sol = ctxt.getString(R.string.gg_sol_diff);
                break;
            case 4:
                sol = ctxt.getString(R.string.gg_sol_rtkfixed);
                break;
            case 5:
                sol = ctxt.getString(R.string.gg_sol_rtkfloat);
                break;
            default:
                sol = ctxt.getString(R.string.gg_sol_notvalid);
                break;
        }

        String s1 = "";
        // The mountpoint row is left out when the mountpoint is empty.
        if (!ntripMntp.equals("")) {
            s1="<tr><td>" +ctxt.getString(R.string.gg_mountpoint)+ "</td><td>" + TextUtils.htmlEncode(ntripMntp) + "</td></tr>";
        }

        String s4 = "<tr><td>" +ctxt.getString(R.string.gg_time)+ "</td><td>" +TextUtils.htmlEncode(time)+ "</td></tr>";

        String s2;
        // A zero or negative satellite count is shown with the not-valid label instead of the
        // number.
        if (sat <= 0) { s2 = ctxt.getString(R.string.gg_sol_notvalid); }
        else          { s2 = String.valueOf(sat); }
        String s3 =
                "<td>"+ctxt.getString(R.string.gg_satellites)+"</td><td>" +s2 + "</td></tr>"+
                        "<tr><td>"+ctxt.getString(R.string.gg_solution)+"</td>" +
                        "<td>" +sol+ "</td></tr>";

        // Locale.US keeps the decimal point a dot whatever the device locale is.
        DecimalFormat df2 = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        df2.applyPattern("#0.00");
        // The speed is shown twice: 2.5 m/s gives "2.50" and, times 3.6, "9.00" km/h.
        String spe = "<tr><td>"+ctxt.getString(R.string.gg_speed)+"</td>" +
                "<td>" +df2.format(speedms)+ " "+ctxt.getString(R.string.gg_ms)+"&ensp;"+df2.format(speedms*3.6)+" "+ctxt.getString(R.string.gg_kh)+"</td></tr>";

        // The result is a complete HTML document, ready to load as it is into a WebView.
        return
                "<!DOCTYPE html><html><body><font size=\"2\" color=\"grey\"><table id=\"table\" ; style=\"width:100%\">" +
                        s1+ s4+ s3 + spe +
                        "</table></body></html>";
    }


    /**
     * The same rows as getDataHTML, wrapped in CDATA so that a KML reader takes the HTML as text
     * instead of parsing it as XML.
     */
    public String getKMLdescription(Context ctxt) {
        String sol;
        switch (fix) {
            case 0:
                sol= ctxt.getString(R.string.gg_sol_notvalid);
                break;
            case 1:
                sol = ctxt.getString(R.string.gg_sol_auto);
                break;
            case 2:
                sol = ctxt.getString(R.string.gg_sol_diff);
                break;
            case 4:
                sol = ctxt.getString(R.string.gg_sol_rtkfixed);
                break;
            case 5:
                sol = ctxt.getString(R.string.gg_sol_rtkfloat);
                break;
            default:
                sol = ctxt.getString(R.string.gg_sol_notvalid);
                break;
        }

        String s1 = "";
        if (!ntripMntp.equals("")) {
            s1="<tr><td>" +ctxt.getString(R.string.gg_mountpoint)+ "</td><td>" + TextUtils.htmlEncode(ntripMntp) + "</td></tr>";
        }

        String s4 = "<tr><td>" +ctxt.getString(R.string.gg_time)+ "</td><td>" +TextUtils.htmlEncode(time)+ "</td></tr>";

        String s2;
        if (sat <= 0) { s2 = ctxt.getString(R.string.gg_sol_notvalid); }
        else          { s2 = String.valueOf(sat); }
        String s3 =
                "<td>"+ctxt.getString(R.string.gg_satellites)+"</td><td>" +s2 + "</td></tr>"+
                        "<tr><td>"+ctxt.getString(R.string.gg_solution)+"</td>" +
                        "<td>" +sol+ "</td></tr>";

        DecimalFormat df2 = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        df2.applyPattern("#0.00");
        String spe = "<tr><td>"+ctxt.getString(R.string.gg_speed)+"</td>" +
                "<td>" +df2.format(speedms)+ " "+ctxt.getString(R.string.gg_ms)+"&ensp;"+df2.format(speedms*3.6)+" "+ctxt.getString(R.string.gg_kh)+"</td></tr>";

        return
                "<![CDATA[<body><font size=\"2\" color=\"grey\"><table id=\"table\" ; style=\"width:100%\">" +
                        s1+ s4+ s3 + spe +
                        "</table></body>]]>";
    }



    /**
     * The labels are fixed English text, not resources, so this string ignores the device
     * language; the context is not used.
     */
    public String getDataString(Context ctxt) {
        String s1 = "User "+roverUserName;
        String s2 = "Mountpoint "+ntripMntp;
        String s3 = "Track Number"+segment;
        String s4 = "Date "+time;
        String s5 = "Satellites "+sat;
        String s6 = "Solution ";

        switch (fix) { // NMEA GGA fix quality
            case 0: s6+="Fix not valid"; break;
            case 1: s6+="GPS fix"; break;
            case 2: s6+="Differential GPS fix, OmniSTAR VBS"; break;
            case 4: s6+="Real-Time Kinematic, fixed integers"; break;
            case 5: s6+="Real-Time Kinematic, float integers"; break;
            default: s6+="Unknown"; break;
        }
        return s1+" "+s2+" "+s3+" "+s4+" "+s5+" "+s6;
    }


}
