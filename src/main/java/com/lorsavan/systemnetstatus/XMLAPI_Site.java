/*
 * Holds one station's status: its code, tracked satellite counts per system, connection and start
 * flags, and last-change date and time. setParams1 fills the Tracking part and setParams2 the
 * Status part, and each is called separately. setParams1 also creates empty cluster lists and
 * derives isReceivingData. The getters return the internal lists themselves.
 */
package com.lorsavan.systemnetstatus;

import java.util.ArrayList;
import java.util.List;

public class XMLAPI_Site {
    private String siteCode;
    private boolean isConnected;
    private boolean isStarted;
    private String date;
    private String time;

    private List<String> satSystems;
    private List<Integer> satTracked;
    /**
     * Created empty by setParams1 and then appended to through addSatClustFixed and
     * addSatClustTracked, so setParams1 has to run first.
     */
    private List<Integer> satClustTracked;
    private List<Integer> satClustFixed;

    private boolean isReceivingData;

    public String getSiteCode() {
        return siteCode;
    }
    public boolean isStarted() {
        return isStarted;
    }
    public boolean isConnected() {
        return isConnected;
    }

    public void setParams1(String siteCode, List<String> satSystems, List<Integer> satTracked) {
        this.siteCode = siteCode;
        // Copies are taken so the caller can clear and reuse its scratch lists for the next site.
        this.satSystems = new ArrayList<String>(satSystems);
        this.satTracked = new ArrayList<Integer>(satTracked);

        satClustFixed = new ArrayList<Integer>();
        satClustTracked = new ArrayList<Integer>();

        // Example: satTracked [0, 5] gives true, while [0, 0] or an empty list gives false.
        isReceivingData = false;
        for (int i = 0; i < satTracked.size(); i++)
            if (satTracked.get(i) > 0) // satellites > 0 -> site receiving data
                isReceivingData = true;
    }
    public void setParams2(boolean isConnected, boolean isStarted, String date, String time) {
        this.isConnected = isConnected;
        this.isStarted = isStarted;
        this.date = date;
        this.time = time;
    }

    public boolean isReceivingData() {
        return isReceivingData;
    }

    public String getData() {
        String systemsText = "";
        String trackedText = "";
        for(int i = 0; i < satSystems.size(); i++)
            systemsText += satSystems.get(i) + " | ";
        for(int i = 0; i < satTracked.size(); i++)
            trackedText += String.valueOf(satTracked.get(i)) + " | ";

        // Example: systems [GPS, GLONASS] with counts [9, 0] print as "GPS | GLONASS | " and "9 |
        // 0 | " on separate lines.
        return "siteCode: " + siteCode
                    +"\n"+systemsText
                    +"\n"+trackedText
                +"\nisConnected: " + isConnected
                +"\nisStarted: " + isStarted
                +"\ndate: " + date
                +"\ntime: " + time;
    }

    public void addSatClustFixed(int fixd) {
        satClustFixed.add(fixd);
    }
    public void addSatClustTracked(int tracked) {
        satClustTracked.add(tracked);
    }

    public List<Integer> getSatClustFixed() {
        return satClustFixed;
    }
    public List<Integer> getSatClustTracked() {
        return satClustTracked;
    }
    public List<String> getSatSystems() {
        return satSystems;
    }
    public List<Integer> getSatTracked() {
        return satTracked;
    }
    public String getDate() {
        return date;
    }
    public String getTime() {
        return time;
    }

    /**
     * Prints the fixed counts on one line, each followed by " | ", with no trailing newline.
     */
    public void showFixed() {
        for (int i = 0; i < satClustFixed.size(); i++) {
            System.out.print(String.valueOf(satClustFixed.get(i)) + " | ");
        }
    }
}
