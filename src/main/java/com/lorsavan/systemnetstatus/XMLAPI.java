/*
 * Downloads two status documents over HTTP and turns them into lists of site and network objects.
 * Each document is a JSON object whose string field holds XML. fetchXMLStations and
 * fetchXMLNetwork read the response body into a byte list and then call the matching parser. The
 * parser rebuilds a String, pulls out the "stnstatus" or "netstatus" field, parses that XML with
 * DOM and refills listStations or listNetwork. Station parsing writes into shared scratch fields
 * (satellite lists, status flags, date, time) through helper methods, and then hands them to each
 * XMLAPI_Site. So each helper must run before the setParams call that reads it, and one instance
 * can only run one parse at a time.
 */
package com.lorsavan.systemnetstatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLAPI {
    /**
     * Scratch fields written by getStatus and read right after by setParams2 for the current Site
     * element; between sites they keep the previous site's values.
     */
    private boolean isStarted;
    private boolean isConnected;
    private String date;
    private String time;
    private String stationname = "";

    /**
     * Scratch lists refilled by getTracking for one Site at a time; XMLAPI_Site.setParams1 copies
     * them, so clearing them for the next site leaves earlier sites unchanged.
     */
    private List<String> satSystems = new ArrayList<String>();
    private List<Integer> satTracked = new ArrayList<Integer>();

    /**
     * Raw response bodies, one boxed Byte per received byte, filled by the fetch methods and read
     * by the matching parser.
     */
    private List<Byte> listXMLStations = new ArrayList<Byte>();
    private List<Byte> listXMLNetwork = new ArrayList<Byte>();

    /**
     * Results of the last parse; the getters return these same list objects, so callers see them
     * cleared and refilled on each parse.
     */
    private List<XMLAPI_Site> listStations = new ArrayList<XMLAPI_Site>();
    private List<XMLAPI_Network> listNetwork = new ArrayList<XMLAPI_Network>();

    public List<XMLAPI_Site> getListStations() {
        return listStations;
    }
    public List<XMLAPI_Network> getListNetwork() {
        return listNetwork;
    }


    // Stations data parser
    public boolean parseXMLsiteStatus(){
        // Cleared first, so a parse that fails partway leaves only the sites added before the
        // failure; returns false when the body lacks a string "stnstatus" field or when the XML or
        // a value inside it cannot be read.
        listStations.clear();

        // byte to String
        byte[] bytes = new byte[listXMLStations.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = listXMLStations.get(i);
        }
        // Decodes with the platform default charset.
        String json = new String(bytes);

        // JSON parse:
        String stationsXML;
        try {
            JSONObject obj = new JSONObject(json);
            // getString throws when the key is missing or its value is not a string; that is
            // caught below and the method returns false.
            stationsXML = obj.getString("stnstatus");
        } catch (Exception ex) {
            return false;
        }

        // XML parse:
        try {
            DocumentBuilderFactory dbFactory
                    = DocumentBuilderFactory.newInstance();
            // keep external entities out of the parsed document
            try {
                // Both calls share one try, so if the first feature is rejected the second is
                // never attempted.
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException pce) {
                // feature not supported by this parser
            }
            // Leaves entity reference nodes in the DOM instead of replacing them with their text.
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder
                    = dbFactory.newDocumentBuilder();

            Document doc = dBuilder.parse(new InputSource(new StringReader(stationsXML)));
            // Matches Site elements at any depth, in document order.
            NodeList nodeList = doc.getElementsByTagName("Site");

            for (int i = 0; i < nodeList.getLength(); i++) {
                XMLAPI_Site site = new XMLAPI_Site();
                Element element = (Element) nodeList.item(i);

                // getAttribute returns an empty string when Name is absent, so such a site gets an
                // empty code.
                stationname = element.getAttribute("Name");
                NodeList nodeTracking = element.getElementsByTagName("Tracking");
                // Only the first Tracking element is read; without one, setParams1 is never called
                // for this site.
                if(nodeTracking.getLength() > 0) {
                    satSystems.clear();
                    satTracked.clear();
                    // Example: SatelliteSystem Name="GPS" with Count Value="9", then
                    // Name="GLONASS" with Count Value="0", gives satSystems [GPS, GLONASS] and
                    // satTracked [9, 0].
                    NodeList nodeSatSyst = ((Element) nodeTracking.item(0)).getElementsByTagName("SatelliteSystem");

                    for (int ss = 0; ss < nodeSatSyst.getLength(); ss++) {
                        getTracking(nodeSatSyst.item(ss));
                    }
                    site.setParams1(stationname, satSystems, satTracked);
                }

                NodeList nodeStatus = element.getElementsByTagName("Status");
                if(nodeStatus.getLength() > 0) {
                    // getStatus must run before setParams2, since setParams2 reads the scratch
                    // fields that getStatus has just written; only the first Status element is
                    // used.
                    getStatus(nodeStatus.item(0));
                    site.setParams2(isConnected, isStarted, date, time);
                }

                // The site is added even when it has neither Tracking nor Status.
                listStations.add(site);
            }
            return true;
        } catch (Exception ex) {
            System.out.println("EXCEPTION_parseXMLsiteStatus(): " + ex.toString());
            return false;
        } catch (Throwable ex) {
            return true;
        }
    }

    /**
     * Reads the first Count child's Value attribute as an Integer. A missing Count gives a
     * NullPointerException and non-numeric text gives a NumberFormatException; both reach the
     * caller's catch, which returns false.
     */
    private void getTracking(Node node) {
        Element element = (Element) node;
        Element eTracking = (Element) element.getElementsByTagName("Count").item(0);
        String name = element.getAttribute("Name");
        Integer tracked = Integer.valueOf(eTracking.getAttribute("Value"));

        satSystems.add(name);
        satTracked.add(tracked);
    }

    /**
     * Expects Connected, Started and LastChange children and reads the first of each; if one is
     * missing, item(0) is null and the NullPointerException ends the parse with false.
     */
    private void getStatus(Node node) {
        Element element = (Element) node;

        NodeList nodeConn = element.getElementsByTagName("Connected");
        NodeList nodeStart = element.getElementsByTagName("Started");
        NodeList nodeLastChange = element.getElementsByTagName("LastChange");

        Element eConn = (Element) nodeConn.item(0);
        Element eStart = (Element) nodeStart.item(0);
        Element eLastChange = (Element) nodeLastChange.item(0);

        // Boolean.valueOf gives true only for "true" in any letter case; an absent attribute reads
        // as "" and so gives false.
        this.isConnected = Boolean.valueOf(eConn.getAttribute("Value"));
        this.isStarted = Boolean.valueOf(eStart.getAttribute("Value"));
        this.date = eLastChange.getAttribute("Date");
        this.time = eLastChange.getAttribute("Time");
    }


    public boolean fetchXMLStations() {
        boolean result = false;
        HttpURLConnection urlConnection = null;
        InputStream is = null;

        try {
            URL url = new URL("http://status-server.example:3034/api/Stations/xmlstnstat");
            urlConnection = (HttpURLConnection) url.openConnection();
            // Connect and read each time out after 10 seconds; the resulting IOException is logged
            // and the method returns false.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();
            // Cleared only after a response code arrives, so if connecting throws, the previous
            // body stays in the list.
            listXMLStations.clear();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = urlConnection.getInputStream();

                byte[] buffer = new byte[4096];
                int bytesReadd;

                // Copies only bytesReadd bytes per chunk, so bytes left in the buffer from an
                // earlier, larger read are never added.
                while((bytesReadd = is.read(buffer, 0, buffer.length)) != -1) {
                    for(int i=0;i<bytesReadd;i++)
                        listXMLStations.add(buffer[i]);
                }

                // Replaces listStations with the stations from the body just read.
                parseXMLsiteStatus();

                // if success -> return true
                result = true;
            } else {
                System.out.println("XML API ERR1: " + urlConnection.getResponseMessage());
            }

        } catch (IOException ex) {
            System.out.println("XML API EXC1: " + ex.toString());
        } catch (Exception ex) {
            System.out.println("XML API EXC2: " + ex.toString());
        } finally {
            // Runs on every path; on a non-200 response the stream was never opened and only the
            // connection is closed.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {}
            }
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return result;
    }


    // Network data parser
    public boolean parseXMLnetwork(){
        // Same flow as parseXMLsiteStatus, but it reads the "netstatus" field and builds a
        // Cluster, System, Site tree.
        listNetwork.clear();

        // byte to String
        byte[] bytes = new byte[listXMLNetwork.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = listXMLNetwork.get(i);
        }
        String json = new String(bytes);

        // JSON parse:
        String networkXML;
        try {
            JSONObject obj = new JSONObject(json);
            networkXML = obj.getString("netstatus");
        } catch (Exception ex) {
            return false;
        }

        // XML parse:
        try {
            DocumentBuilderFactory dbFactory
                    = DocumentBuilderFactory.newInstance();
            // keep external entities out of the parsed document
            try {
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException pce) {
                // feature not supported by this parser
            }
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder
                    = dbFactory.newDocumentBuilder();

            Document doc = dBuilder.parse(new InputSource(new StringReader(networkXML)));
            // Each Cluster element becomes one XMLAPI_Network in document order.
            NodeList nodeList = doc.getElementsByTagName("Cluster");

            for (int i = 0; i < nodeList.getLength(); i++) {

                // cluster
                Element elCluster = (Element) nodeList.item(i);
                // A cluster is named by its position, so the third Cluster is named "2".
                String cluster = String.valueOf(i);
                // Finds System elements at any depth under this cluster.
                NodeList nodeSystem = elCluster.getElementsByTagName("System");

                // system
                List<XMLNetworkSystem> listNetworkSystem = new ArrayList<XMLNetworkSystem>();
                for (int sys = 0; sys < nodeSystem.getLength(); sys++) {
                    Element elSystem = (Element) nodeSystem.item(sys);
                    String system = elSystem.getAttribute("Name");
                    // Finds Site elements at any depth under this system.
                    NodeList nodeSite = elSystem.getElementsByTagName("Site");

                    // site
                    List<XMLNetworkSite> listNetworkSite = new ArrayList<XMLNetworkSite>();
                    for(int site = 0; site < nodeSite.getLength(); site++) {
                        Element elSite = (Element) nodeSite.item(site);
                        String siteCode = elSite.getAttribute("Name");
                        String siteFixed = elSite.getAttribute("fixed");

                        // fixed must be integer text; an absent attribute reads as "" and throws
                        // NumberFormatException, so the method returns false and keeps the
                        // clusters already added.
                        listNetworkSite.add(new XMLNetworkSite(siteCode, Integer.valueOf(siteFixed)));
                    }
                    listNetworkSystem.add(new XMLNetworkSystem(system, listNetworkSite));
                }
                // XMLAPI_Network copies listNetworkSystem, so the fresh list built for each
                // cluster is not shared.
                listNetwork.add(new XMLAPI_Network(cluster, listNetworkSystem));
            }
            return true;
        } catch (Exception ex) {
            System.out.println("EXCEPTION_parseXMLsiteStatus(): " + ex.toString());
            return false;
        } catch (Throwable ex) {
            return true;
        }
    }

    public boolean fetchXMLNetwork() {
        boolean result = false;
        HttpURLConnection urlConnection = null;
        InputStream is = null;

        try {
            URL url = new URL("http://status-server.example:3034/api/Network/xmlnetstat");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();
            listXMLNetwork.clear();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = urlConnection.getInputStream();

                byte[] buffer = new byte[4096];
                int bytesReadd;

                while((bytesReadd = is.read(buffer, 0, buffer.length)) != -1) {
                    for(int i=0;i<bytesReadd;i++)
                        listXMLNetwork.add(buffer[i]);
                }

                parseXMLnetwork();

                // if success -> return true
                result = true;
            } else {
                System.out.println("XML API ERR2: " + urlConnection.getResponseMessage());
            }

        } catch (IOException ex) {
            System.out.println("XML API EXC3: " + ex.toString());
        } catch (Exception ex) {
            System.out.println("XML API EXC4: " + ex.toString());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {}
            }
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return result;
    }

    /**
     * Non-static inner class, so each instance needs an enclosing XMLAPI, as inside
     * parseXMLnetwork; it holds a site's name and fixed count from the network XML.
     */
    public class XMLNetworkSite {
        public String name;
        public int fixed;
        public int tracked;

        public XMLNetworkSite() {}

        public XMLNetworkSite(String name, int fixed) {
            this.name = name;
            this.fixed = fixed;
        }

    }

    /**
     * One system's name and its sites; the constructor copies the given site list.
     */
    public class XMLNetworkSystem {
        public String system;
        public List<XMLNetworkSite> listSites;

        public XMLNetworkSystem() {}

        public XMLNetworkSystem(String system, List<XMLNetworkSite> listSites) {
            this.system = system;
            this.listSites = new ArrayList<XMLNetworkSite>(listSites);
        }
    }

    /**
     * Prints getData for each station from the last parse.
     */
    public void showAll() {
        for (int i = 0; i < listStations.size(); i++) {
            System.out.println(listStations.get(i).getData());
        }
    }

}
