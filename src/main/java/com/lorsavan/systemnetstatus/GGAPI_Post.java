/*
 * Holds one post from the scout service and turns it into an HTML fragment for display. parse
 * fills the fields from a JSON object, and getHTMLpost then builds a header, an optional status
 * table, the escaped post text and the picture markup. getHTMLpost relies on parse having set
 * postdate, monstate and the names first.
 */
package com.lorsavan.systemnetstatus;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//
// {
//  "posterusername": "...",
//  "posterfirstname": "...",
//  "posterlastname": "...",
//  "postdate": "2021-09-07T19:31:11.434Z",
//  "thepost": "post on scout",
//  "pictures": ["0000000009475_postpic.jpg"],
//  "lat": 0,
//  "lon": 0,
//  "ellht": 0,
//  "stationid": -1,
//  "monstate": "found_notrtkable",
//  "id": 484
// }
//

public class GGAPI_Post {
    private String posterusername, posterfirstname, posterlastname, thepost;
    private String postdate;
    private List<String> pictures = new ArrayList<String>();
    /**
     * Coordinates default to 0, and a zero latitude or longitude is read as unassigned when the
     * HTML is built.
     */
    public double lat=0., lon=0., ellh=0.;
    private int stationid;
    private String monstate;
    private int id;
    private String rsvd2;

    public GGAPI_Post() {  }


    /**
     * Null input returns true and changes nothing. Optional keys get defaults, but a missing or
     * non-array "pictures" throws; that yields false, with the fields read before it already set
     * and the later ones left unset. Each call appends to pictures rather than replacing the list.
     */
    public boolean parse(JSONObject pst) {
        if (pst != null) {
            try {
                posterusername = pst.optString("posterusername", "");
                posterfirstname = pst.optString("posterfirstname", "");
                posterlastname = pst.optString("posterlastname", "");
                thepost = pst.optString("thepost", "");

                lat = pst.optDouble("lat", 0);
                lon = pst.optDouble("lon", 0);
                ellh = pst.optDouble("ellht", 0);

                // When the first and last names match ignoring case, for example "Ann" and "ann",
                // the last name is cleared so the name is shown once.
                if (posterfirstname.equalsIgnoreCase(posterlastname))
                   posterlastname = "";

                JSONArray pics = pst.getJSONArray("pictures");
                for (int i = 0, size = pics.length(); i < size; i++) {
                    pictures.add(pics.getString(i));
                }

                stationid = pst.optInt("stationid", -1);
                monstate = pst.optString("monstate", "");
                postdate = pst.optString("postdate", "");
                id = pst.optInt("id", -1);

            } catch (final Exception e) {
                return false;
            }
        }
        return true;
    }


    public String getHTMLpost(Context ctxt, boolean uPptCompression) {

        // postdate must contain a 'T'; only the part before it is kept, so "2020-05-01T10:00:00Z"
        // shows as "2020-05-01".
        String post_date = TextUtils.htmlEncode(postdate.substring(0, postdate.indexOf("T")));
        String mon_state = "";
        String post_pictures = "";

        // The status table is built only for a non-empty monstate. An unrecognised value still
        // yields a row, with an empty label and no colour.
        if (!monstate.equals("")) {

            mon_state="";
            String ms = "";
            String mscode="";

            if (monstate.equals("notfound")) {
                ms = ctxt.getString(R.string.gs_monstate_notfound);
                mscode = "'#F93822'";
            } else if (monstate.equals("found_notrtkable")) {
                ms = ctxt.getString(R.string.gs_monstate_found_notrtkable);
                mscode = "'#E6BC00'";
            } else if (monstate.equals("found_rtkable")) {
                ms = ctxt.getString(R.string.gs_monstate_found_rtkable);
                mscode = "'#00AB84'";
            }

            // The single quotes are stripped before the value goes inside style="color:...", so
            // "'#00AB84'" becomes "#00AB84".
            mscode = mscode.replace("'", "");
            mon_state += "<tr style=\""+"color:"+mscode+"\"><td>"+ctxt.getString(R.string.gs_mark)+"</td><td>"+ms+"</td></tr>";
            // The coordinates row is added only when latitude and longitude are both non-zero.
            if ((lat != 0.) && (lon != 0.)) {
                mon_state += "<tr style=\"" + "color:'#717C7D'\"><td>" + ctxt.getString(R.string.gs_coords) + "</td><td>" + ctxt.getString(R.string.gs_assignedby) + "</td></tr>";
            }
            mon_state = "<table>"+mon_state+"</table>";
        }

        // add pictures container divs and respective attributse

        if (!uPptCompression) {

            // Pictures are numbered from 1 for display. The uncompressed form uses lazy img tags
            // that keep the URL in data-src.
            for (int i = 0; i < pictures.size(); i++) {
                int j = i + 1;
                post_pictures += "<p>" + ctxt.getString(R.string.gs_pic) + "&nbsp;" + j + "</p>";
                post_pictures += "<img class=\"lazy\" data-src=\"http://media-server.example:3034/api/FileStores/postpics/download/" + TextUtils.htmlEncode(pictures.get(i)) + "\">";
            }
        }else {
            for (int i = 0; i < pictures.size(); i++) {
                int j = i + 1;
                // The compressed form uses a custom loader div whose data-uid matches the id of
                // the placeholder div after it; post 484's second picture gives "484_2" for both,
                // which is how the loader finds its progress area.
                post_pictures += "<div class=\"lazy\" data-loader=\"exifAwareLoader\" data-pathtofile=\"http://media-server.example:3034/api/FileStores/postpics/download/" + TextUtils.htmlEncode(pictures.get(i)) + "\" " +
                        "data-uid = \"" + id          + "_" + j + "\"></div>";
                post_pictures += "<div id=" + id + "_" + j + "> <br> <p class=\"fav-color\">" + ctxt.getString(R.string.gs_pic) + "&nbsp;" + j + "</p> <div class=\"progbar\"></div></div>";
            }
        }

        // Poster names and post text are HTML-escaped here; the labels from resources and the
        // status table are inserted as they are.
        return "<h4 class=\"post_header\">#"+id+"&nbsp "+"&nbsp"+post_date+"&nbsp "+"&nbsp"+TextUtils.htmlEncode(posterfirstname)+" "+TextUtils.htmlEncode(posterlastname)+"</h4><div class=\"post_body\">"+
                mon_state+
                "<p>"+TextUtils.htmlEncode(thepost)+ "</p> "+post_pictures +
                "</div>";

    }

    public String getMonstate() { return monstate;}

}
