/*
 * Holds the station index, monitoring state and coordinates of a post in its short form, filled by
 * parse from a JSON object.
 */
package com.lorsavan.systemnetstatus;

import org.json.JSONObject;

//
// {
//  "stationid": 1307,
//  "monstate": "found_notrtkable",
//  "lat": 0,
//  "lon": 0,
//  "ellht": 0
// }

public class GGAPI_PostSlim {

    public int stnind;
    public String monstate;
    public double lat, lon;
    public double ellh;

    public GGAPI_PostSlim() {
        stnind = 0;
        monstate = "";
        lat=0.;lon=0.;ellh=0.;
    }

    public GGAPI_PostSlim(int s, String m) {
        stnind = s; monstate = m;
    }


    public String getMonstate() {
        return monstate;
    }
    public int getStnind() {return stnind;}


    /**
     * Every key is read with a default (station 0, empty state, zero coordinates), so missing keys
     * leave defaults in place. Null input returns true and keeps the current values.
     */
    public boolean parse(JSONObject pst) {
        if (pst != null) {
            try {
                stnind = pst.optInt("stationid", 0);
                monstate = pst.optString("monstate","");
                lat = pst.optDouble("lat", 0);
                lon = pst.optDouble("lon", 0);
                ellh = pst.optDouble("ellht", 0);

            } catch (final Exception e) {
                System.out.println("EXCEPTION: "+e.toString());
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

}
