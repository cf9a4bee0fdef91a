/*
 * Holds one geodetic station record filled from JSON. parseMin reads a short record with id, name,
 * height and b/l coordinates. parseMax reads the full record. getDataHTML turns a fully parsed
 * record into a styled HTML card, adding optional rows only for fields that are present. Distance
 * to the user is not in the JSON: callers set it with setDistToUser before sorting, and compareTo
 * orders by it. The constructor prepares the CSS block that the card embeds.
 */
package com.lorsavan.systemnetstatus;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NDIGK_GeodeticStation implements Comparable<NDIGK_GeodeticStation> {

    /**
     * Compares with Double.compare, so sorting a list puts the smallest distToUser first. Set
     * distances on all items before sorting, or they compare as 0.
     */
    @Override
    public int compareTo(NDIGK_GeodeticStation other) {
        // Nearest first.
        return Double.compare(this.distToUser, other.distToUser);
    }



    String f_2; //montype
    double mx, my;
    int hmethid; //method height
    int gid;
    String index;
    String metod; // method
    String name;
    String klass; //class of object
    String marka; //type of marking
    double x, y;
    double hnorm;
    String klass_niv;
    double b, l;
    String stan; //condition
    String center_image; //(Monument Diagram)
    String wkb1;
    String description;
    String znak_type;
    String klass_plan;
    String stan_info; //condition
    String type;
    String stan_year;
    boolean enabled;
    String punkt_type;
    double sigheight; //signalling height
    double depth;
    String note;
    String indexgps;



    /**
     * Not read from JSON. It stays 0 until setDistToUser is called.
     */
    private double distToUser;

    public String getMethod() {
        return metod;
    }

    public double getB() {
        return b;
    }

    public double getL() {
        return l;
    }

    public double getHnorm() {
        return hnorm;
    }

    public int getGid() {
        return gid;
    }

    public String getName() {
        return name;
    }

    public double getDistToUser() {
        return distToUser;
    }

    public boolean getIswgs84() {
        return iswgs84;
    }

    public void setDistToUser(double distToUser) {
        this.distToUser = distToUser;
    }
    public void setB(double b) {
        this.b = b;
    }
    public void setL(double l) {
        this.l = l;
    }

    public void setIswgs84(boolean iswgs84) {
        this.iswgs84 = iswgs84;
    }



    public NDIGK_GeodeticStation() {
        // The styles define the stn_header and stn_body classes used by getDataHTML.
        headerSyle = "<style>" +
                ".stn_header {" +
                "    color:" + "grey" +";" +
                "    background-color: #DDDDDD" + "; " +
                "    font-size: 16px; " +
                "    text-align: left; " +
                "    padding-left: 10px; " +
                "    padding-top: 5px; " +
                "    padding-bottom: 5px; " +
                "    border-radius: 3px; " +
                "} " +
                ".stn_body {" +
                "    color:" + "grey" + ";" +
                "    font-size: 17px; " +
                "    text-align: left; " +
                "}" +
                " </style>";
    }

    private String headerSyle;
    /**
     * Stored with surrounding single quotes, so getColor returns the text '#717C7D' including the
     * quotes.
     */
    private String color = "'" + "#717C7D" +"'";
    private boolean iswgs84 = false;

    //parses the short station record from JSON
    public boolean parseMin(String json) {

            // Only gid, name, hnorm, b and l are set. Missing keys give 0 or "". A malformed
            // document fails in the JSONObject constructor before any field is touched, and the
            // method returns false.
            try {
                JSONObject object = new JSONObject(json);
                gid = object.optInt("gid", 0);
                name = object.optString("name", "");
                hnorm = object.optDouble("hnorm", 0);
                b = object.optDouble("b",0);
                l = object.optDouble("l",0);
                // Removes every apostrophe from the name, so "Stan'ko" becomes "Stanko".
                this.name=this.name.replaceAll("'", "");

            } catch (JSONException e) {
                return false;
            }


            return true;
    }

    public String getIndex() {
        return index;
    }

    //parses the full station record from JSON
    public boolean parseMax(String json) {

            // Missing keys give "" or 0, except enabled, which defaults to true, and hmethid,
            // which defaults to 3333. A JSON null comes back from optString as the text "null",
            // which is what getDataHTML tests for.
            try {
                JSONObject object = new JSONObject(json);
                gid = object.optInt("gid", 0);
                index = object.optString("index", "");
                metod = object.optString("metod", "");
                name = object.optString("name", "");
                klass = object.optString("klass", "");
                type = object.optString("type", "");
                marka = object.optString("marka", "");
                x = object.optDouble("x", 0);
                y = object.optDouble("y", 0);
                hnorm = object.optDouble("hnorm", 0);
                klass_niv = object.optString("klass_niv", "");
                b = object.optDouble("b",0);
                l = object.optDouble("l",0);
                stan = object.optString("stan", "");
                center_image = object.optString("center_image", "");
                mx = object.optDouble("mx",0);
                my = object.optDouble("my",0);
                wkb1 = object.optString("wkb1", "");
                description = object.optString("description", "");
                znak_type= object.optString("znak_type", ""); // ext. type
                klass_plan = object.optString("klass_plan", "");
                stan_info= object.optString("stan_info", "");
                stan_year = object.optString("stan_year", "");
                enabled = object.optBoolean("enabled", true); // enabled
                punkt_type = object.optString("punkt_type", "");
                sigheight = object.optDouble("sigheight", 0);
                depth= object.optDouble("depth", 0);
                note = object.optString("note", "");
                indexgps = object.optString("indexgps", "");
                // 3333 matches no case in getDataHTML's height-method switch, so it falls to the
                // default label.
                hmethid = object.optInt("hmethid", 3333);
                f_2 = object.optString("f_2", ""); //montype
            } catch (JSONException e) {
                return false;
            }


        return true;
    }

    //builds the HTML card of the station
    public String getDataHTML( Context cntx ) {
        // Needs a successful parseMax first. The equals calls on klass, f_2, marka and the other
        // text fields would throw NullPointerException on fields that parseMin never sets.
        String myklass = "";
        String montypee = "";
        String monmarking ="";
        String extheight = "";
        String vclass = "";
        String locationdescription = "";
        String methodverticality = "";
        String conditionRows = "";


        // A field holding the text "null" gets no row; any other value, even "", produces one.
        if ( !klass.equals("null") )
            myklass  = "<tr><td>" +  cntx.getString(R.string.gs_hclass) +   "</td><td>"+ TextUtils.htmlEncode(klass) +"</td></tr>" ;




        int i_punkt_type = 0;
        try {
            // Empty or non-numeric text leaves 0. Codes other than 0, 1, 2, 3 and 8 keep the
            // default label, so "2" picks the third label and "5" the first.
            i_punkt_type = Integer.valueOf(punkt_type);
        } catch ( Exception ex) {}

        String s_punkt_type = "невизначена";
        switch(i_punkt_type) {
            case 0 :
                s_punkt_type = "невизначена";
                break;
            case 1 :
                s_punkt_type = "планова" ;
                break;
            case 2 :
                s_punkt_type = "висотна";
                break;
            case 3:
                s_punkt_type = "УПМ ГНСС" ;
                break;
            case 8 :
                s_punkt_type = "ГМСП \"System.NET\"";
                break;
        }

        if ( !f_2.equals("null") )
            montypee  = "<tr><td>" +  cntx.getString(R.string.gs_montype) +   "</td><td>"+ TextUtils.htmlEncode(f_2) + "</td></tr>";

        if ( !marka.equals("null") )
            monmarking  = "<tr><td>" +  cntx.getString(R.string.gs_monmarking) +   "</td><td>"+ TextUtils.htmlEncode(marka) +"</td></tr>" ;

        // Zero or negative heights are left out of the card.
        if ( sigheight>0 )
            extheight  = "<tr><td>" +  cntx.getString(R.string.gs_extht) +   "</td><td>"+ sigheight +"</td></tr>" ;

        // Level class "6" is hidden just like a missing value.
        if ( !klass_niv.equals("null") && !klass_niv.equals("6") )
            vclass  = "<tr><td>" +  cntx.getString(R.string.gs_vclass) +   "</td><td>"+
                    TextUtils.htmlEncode(klass_niv) +"</td></tr>" ;

        if ( !description.equals("null") )
            locationdescription  = "<tr><td  valign=\"top\">" +  cntx.getString(R.string.gs_locationdecription) +   "</td><td>" + TextUtils.htmlEncode(description) +"</td></tr>" ;



        // Codes 2 and 6 map to the same label, and any other code, including parseMax's default
        // 3333, gets the last label.
        switch ( hmethid ) {
            case 1 :
                methodverticality = "геометричне нівелювання";
                break;
            case 2 :
                methodverticality = "GNSS нівелювання";
                break;
            case 3 :
                methodverticality = "геодезичне нівелювання";
                break;
            case 6 :
                methodverticality = "GNSS нівелювання";
                break;
            default :
                methodverticality = "невизначено";
        }

        if ( !stan.equals("null") )
            conditionRows  = "<tr><td  valign=\"top\">" +  cntx.getString(R.string.gs_condition) +   "</td><td>" + TextUtils.htmlEncode(stan)  +"</td></tr>" ;


        // Both condition values use the same caption, and += adds the second row after the first
        // rather than replacing it.
        if ( !stan_info.equals("null") )
            conditionRows  += "<tr><td  valign=\"top\">" +  cntx.getString(R.string.gs_condition) +   "</td><td>" + TextUtils.htmlEncode(stan_info)  +"</td></tr>" ;


        // The file name is HTML-encoded into the image URL, and onerror hides the image if it
        // fails to load.
        String monimage = "<img async=on src=\"http://station-files.example:3034/api/FileStores/montypes/download/"+TextUtils.htmlEncode(center_image)+"\" style=\"width:auto; height:250px; \"alt=\"\"  onerror=\"this.style.display='none'\"/>";

        String xystr = "";
        // The comparison ignores case. For a record whose method equals that label, the x, y, mx
        // and my rows are all left out.
        if ( !metod.equalsIgnoreCase("картометричний метод") )
        xystr = "<tr><td>" + cntx.getString(R.string.gs_x) +   "</td><td>"+ x +"</td></tr><tr><td>" + cntx.getString(R.string.gs_y) + "</td><td>"+ y +
                "</td></tr><tr><td>" + cntx.getString(R.string.gs_mx) +"</td><td>" + mx + "</td></tr>" +
                "<tr><td>" +  cntx.getString(R.string.gs_my) +   "</td><td>"+ my +"</td></tr>";


        // Text fields go through htmlEncode before insertion; numbers are inserted with Java's
        // default double formatting, such as 152.3.
        return "<!DOCTYPE html><html><head>"+headerSyle+"</head><body><h4 class=\"stn_header\">" +// header
                cntx.getString(R.string.gs_stationdata)+"</h4>" +
                "<div class=\"stn_body\">" +
                "<table style=\"width:100%\">" +
                "<tr><td style=\"min-width:100px\">" +
                cntx.getString(R.string.gs_name) + "</td><td>" + TextUtils.htmlEncode(name) + "</td></tr>" +
                "<td>" + cntx.getString(R.string.gs_ind) + "</td><td>"+ TextUtils.htmlEncode(index) + "</td></tr>" +
                "<td>" + cntx.getString(R.string.gs_hv) + "</td><td>" + s_punkt_type + "</td></tr>" +

                myklass + // if not null

                vclass + // if data

                montypee +

                "<tr><td>" +  cntx.getString(R.string.gs_mondepth) +   "</td><td>"+ depth +"</td></tr>" +


                monmarking + // data or nothing

                "<tr><td>" +  cntx.getString(R.string.gs_exttype) +   "</td><td>"+ TextUtils.htmlEncode(znak_type) +"</td></tr>" +

                extheight +  // if it then data

                xystr +

                "<tr><td  valign=\"top\">" +  cntx.getString(R.string.gs_h) +   "</td><td>"+ hnorm +"</td></tr>" +

                locationdescription +

                "<tr><td  valign=\"top\">" +  cntx.getString(R.string.gs_methodv) +   "</td><td>"+  methodverticality  +"</td></tr>" +

                "<tr><td  valign=\"top\">" +  cntx.getString(R.string.gs_methodh) +   "</td><td>"+  TextUtils.htmlEncode(metod)  +"</td></tr>" +


                conditionRows +

                "<tr><td valign=\"top\">" +  cntx.getString(R.string.gs_mondiagram) +   "</td><td valign=\"top\">"+
                monimage +
                "</td></tr>" +
                "</table>" +
                "</div>" +
                "</body></html>";
    }

    /**
     * Prints a few key fields to standard output.
     */
    public void printStation() {
        System.out.println("\n"+"gid   " + gid  + "\n" + "index " +  index  + "\n" + "metod " +  metod  + "\n" + "name  " +  name  + "\n" +
                "klass " +  klass  + "\n" + "b     " +  b  + "\n" + "l     " +  l + "\n" +
                "indexgps " + indexgps );
    }


    public String getColor() {
        return color;

    }

    public void setColor(String color) {
        this.color = color;
    }
}
