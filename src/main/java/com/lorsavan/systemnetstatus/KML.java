package com.lorsavan.systemnetstatus;

/**
 * Builds the pieces of the tracks export as KML 2.2 text: the header with one style per fix colour,
 * placemarks, line strings and the footer. The colours are the map's (Const.colorKML*), chosen by
 * the NMEA GGA fix code as FragmentTracking colours its markers.
 */
public class KML {

    public String getHeader() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n"
                + style("red", Const.colorKMLRed) + style("brick", Const.colorKMLBrick)
                + style("green", Const.colorKMLGreen) + style("yellow", Const.colorKMLYellow);
    }

    public String writePoint(String name, double lat, double lon, double alt, String description, int fix) {
        return "<Placemark><name>" + name + "</name><description>" + description + "</description>"
                + "<styleUrl>#" + styleOf(fix) + "</styleUrl><Point><coordinates>"
                + lon + "," + lat + "," + alt + "</coordinates></Point></Placemark>\n";
    }

    public String startLineString(int fix) {
        return "<Placemark><styleUrl>#" + styleOf(fix) + "</styleUrl><LineString><tessellate>1</tessellate><coordinates>\n";
    }

    public String writeLineString(double lat, double lon) {
        return lon + "," + lat + ",0\n";
    }

    public String stopLineString() {
        return "</coordinates></LineString></Placemark>\n";
    }

    public String getFooter() {
        return "</Document>\n</kml>\n";
    }

    private String style(String id, String color) {
        return "<Style id=\"" + id + "\"><IconStyle><color>" + color + "</color></IconStyle>"
                + "<LineStyle><color>" + color + "</color><width>3</width></LineStyle></Style>\n";
    }

    // 2 differential, 4 RTK fixed, 5 RTK float; no fix, 1, 3 and unknown codes are red.
    private String styleOf(int fix) {
        switch (fix) {
            case 2:
                return "brick";
            case 4:
                return "green";
            case 5:
                return "yellow";
            default:
                return "red";
        }
    }
}
