/*
 * Holds a date for the scout API as year, month and day strings, and gives it as a concatenated
 * stamp or as epoch milliseconds.
 */
package com.lorsavan.systemnetstatus;

import java.util.Calendar;

//
// date-object for SCOUT api
//  {
//    "outputTimeZone": "Europe/Kiev",
//    "outputDateFormat": "hh:mm:ss dd.MM.yyyy",
//    "year": "2016",
//    "month": "11",
//    "day": "16",
//    "timeGapHours": 0
//  }
//
public class GGAPI_TrackDate {

    private String year;
    private String month;
    private String day;

    public GGAPI_TrackDate() {
    }

    public GGAPI_TrackDate(String y, String m, String d) {
        year = y; month = m; day = d;
    }

    /**
     * Parts are joined as given, with no padding: "2016", "11", "16" gives "20161116", but a month
     * of "5" gives "201651".
     */
    public String getDateStamp() {
        return year+month+day;
    }

    // get mills utilizing Calendar
    public long getMills() {
        // Any part that is null or not numeric makes all three fall back to 1970-01-01. Only year,
        // month and date are set, so the result keeps the current time of day in the default time
        // zone.
        int iy = 0, im = 0, id = 0;

        try {
            iy = Integer.valueOf(year);
            im = Integer.valueOf(month);
            id = Integer.valueOf(day);
        } catch (Exception e) {
            iy = 1970;
            im = 1;
            id = 1;
            e.printStackTrace();
        } finally {
            Calendar dt = Calendar.getInstance();
            dt.set(Calendar.YEAR, iy);
            dt.set(Calendar.MONTH, im-1); // Calendar months are zero indexed
            dt.set(Calendar.DATE, id);
            return dt.getTimeInMillis();
        }
    }
    

}
