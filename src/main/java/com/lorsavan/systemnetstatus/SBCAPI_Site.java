/*
 * Holds one reference station as reported by the SBC API; sycToXMLstations, given the matching
 * XMLAPI_Site, adds live tracking data to it. That sync sets the receiving flag, builds an HTML
 * satellite table with an "updated ... ago" line into trktable, and decides whether the station is
 * in the network solution. getDataHTML then wraps the station's code, receiver, antenna and state,
 * plus that table, into a complete HTML page. Callers set distToUser so that compareTo can sort
 * sites nearest first.
 */
package com.lorsavan.systemnetstatus;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The <code>SBCAPI_Site</code> is a class representing the site instance we 
 * received from the SBC api 
 * */
public class SBCAPI_Site implements Comparable<SBCAPI_Site>{
	private int id;
	private String siteServerName;
	private String networkServerHostName;
	
	private String siteName;
	private String siteCode;
	
	private double longitude;
	private double latitude;
	private double height;
	
	private String receiverFirmwareVersion;
	private String receiverType;
	private String receiverSerialNumber;
	
	private String antennaType;
	private String antennaSerialNumber;
	
	private boolean connected;
	private boolean started;
	private boolean receivingData;
	private boolean usedForNetworkProcessing;
	private boolean hideFromUserInterface;
	
	
	/**
	 * Distance from the user, zero until setDistToUser is called; it is the only key compareTo
	 * uses.
	 */
	private double distToUser;
	
	/**
	 * Set only by sycToXMLstations, and only when at least one system tracks a satellite;
	 * otherwise it keeps its previous value, which is false for a new object.
	 */
	private boolean isinnetsolution;
	
	//used to sync with xml_api object
	private boolean xmlsynced;
	/**
	 * HTML fragment built by sycToXMLstations and appended as is by getDataHTML; both
	 * parameterized constructors start it empty, so the page shows no table before a sync.
	 */
	private String trktable;
	private String netfixdata; 
	private String netfixclust;
	
	
	
	public SBCAPI_Site(){
		
	}
	
	public SBCAPI_Site( int id, String siteServerName, String networkServerHostName, String siteCode,
			 double longitude,  double latitude, double height, String receiverFirmwareVersion,
			 String receiverType,  String receiverSerialNumber,  String antennaType, 
			 String antennaSerialNumber,  boolean connected,  boolean started,  
			 boolean receivingData,  boolean usedForNetworkProcessing,  boolean hideFromUserInterface){
	
		this.id = id;
		this.siteServerName = siteServerName;
		this.networkServerHostName = networkServerHostName;
		this.siteCode = siteCode;
		this.longitude = longitude;
		this.latitude = latitude;
		this.height = height;
		this.receiverFirmwareVersion = receiverFirmwareVersion;
		this.receiverType = receiverType;
		this.receiverSerialNumber = receiverSerialNumber;
		this.antennaType = antennaType;
		this.antennaSerialNumber = antennaSerialNumber;
		this.connected = connected;
		this.started = started;
		this.receivingData = receivingData;
		this.usedForNetworkProcessing = usedForNetworkProcessing;
		this.hideFromUserInterface = hideFromUserInterface;
		
		this.distToUser = 0;
		xmlsynced = false;
		
		this.trktable = "";
		this.netfixdata = "";
		this.netfixclust = "";
		
	}
	
	public SBCAPI_Site(String siteCode,String sname ,double longitude,
			double latitude,double height,String receivertype,String antenna){
		this.siteCode = siteCode; 
		this.siteName = sname;
		this.longitude = longitude;
		this.latitude = latitude;
		this.height = height;
		this.receiverType = receivertype;
		this.antennaType = antenna;
		
		this.distToUser = 0;
		xmlsynced = false;
		this.trktable = "";
		this.netfixdata = ""; 
		this.netfixclust = "";
		
	}
	
	public void setDistToUser(double dt){
		this.distToUser = dt;
	}
	
	public boolean isConnected(){
		return this.connected;
	}
	
	public boolean isStarted(){
		return this.started;
	}
	
	public boolean isReceivingData(){
		return this.receivingData;
	}
	
	//WARNING this property will be set only if we run mode that 
	//updates data from both APIs
	public boolean isInNetSolution(){
		return this.isinnetsolution;
	}
	
	
	public boolean isUsedForNetworkProcessing(){
		return this.usedForNetworkProcessing;
	}
	
	public double getDistToUser(){
		return this.distToUser;
	}

	public String getNetworkServerHostName(){
		return this.networkServerHostName;
	}
	
	public String getSiteCode(){
		return this.siteCode;
	}
	
	public double getLongitude(){
		return this.longitude;
	}
	
	public double getLatitude(){
		return this.latitude;
	}
	
	public double getHeight(){
		return this.height;
	}
	
	public boolean isXmlsynced() {
		return xmlsynced;
	}
	
	/**
	 * this is method that fills fields related to xmlapi call 
	 * my be called only if sbcapi object was filled prior
	 * 
	 * @param x the xml object use to fill this object
	 * @param c the context object used to get strings from resource
	 * */
	public void sycToXMLstations( XMLAPI_Site x, Context c){
		// The sync flag and receiving state are set before the early return below, so even a
		// station with no tracked satellites shows as synced with a receiving or not-receiving
		// state.
		xmlsynced = true;
		this.receivingData = x.isReceivingData();
		
		/*we use saved last update info to display last time from re could get any new update of data
		* if last update was over 180 seconds it will be  RED instead of grey*/
		
		String d = x.getDate() + " " + x.getTime();
		Date lastUpdate = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The date and time are read as GMT, so elapsed is the real gap from the current instant
		// whatever the device's time zone is.
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		long elapsed=0;
		
		try {
			lastUpdate = dateFormat.parse(d);
			elapsed = Calendar.getInstance().getTime().getTime() - lastUpdate.getTime();
		} catch (Exception e) {
			//elapsed stays 0 if the update time cannot be parsed
		}
		
		// Entries of sats and strk are matched by index, one per satellite system.
		List<String> sats = new ArrayList<String>(x.getSatSystems());
		List<Integer> strk = new ArrayList<Integer>(x.getSatTracked() );
		List<Integer> sfix = new ArrayList<Integer>(x.getSatClustFixed() );
		List<Integer> satnetfix = new ArrayList<Integer>() ;
		
		// If no system tracks any satellite the method returns here, leaving trktable,
		// isinnetsolution and the update text from any earlier sync unchanged.
		boolean dotables = false;
		for( int i=0 ;i < strk.size() ;i++){
			 if( strk.get(i).intValue() >0 ){
				 dotables = true;
			 }
		}
		if(!dotables){
			return;
		}
		
		// One counter per satellite system, starting at zero, that will hold the highest fixed
		// count seen for that system.
		for( int i = 0 ; i <  sats.size(); i++){
			satnetfix.add(0);
		}
		
		// sfix is read as a flat sequence: a value of 1000 or more is skipped on its own, while a
		// value below 1000 starts a group of sats.size() entries, one per system in order, and
		// each system keeps its maximum. For example, with two systems and sfix [1001, 5, 3, 1002,
		// 7, 2], 1001 is skipped, the group 5, 3 gives [5, 3], 1002 is skipped, and the group 7, 2
		// raises the result to [7, 3].
		int arfinx = 0;
		while ( arfinx < sfix.size()){
			if( sfix.get(arfinx)<1000){
				for( int sys =0 ; sys < sats.size() ; sys++){
					if(sfix.get(arfinx) > satnetfix.get(sys) ){
						satnetfix.set(sys, sfix.get(arfinx));
					}
					arfinx++;
				}
			}else{
				arfinx++;
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<br />").append("<table id=\"table\">");
		sb.append("<tr><td align=\"left\">").append(c.getString(R.string.xml_api_satsys)).append("</td>");
		sb.append("<td align=\"left\">").append(c.getString(R.string.xml_api_tracking)).append("</td>");
		sb.append("<td align=\"left\">").append(c.getString(R.string.xml_api_fixed)).append("</td></tr>");
		for( int i = 0; i <  sats.size();i++){
			int st = strk.get(i);
			int nf = satnetfix.get(i);
			// Systems with no tracked satellites are left out of the table, though they still keep
			// their index in every list.
			if(st > 0){
				sb.append("<tr><td align=\"left\">").append(sats.get(i)).append("</td>");
				sb.append("<td align=\"center\">").append(st).append("</td>");
				sb.append("<td align=\"center\">").append(nf).append("</td></tr>");
			}
		}
		
		sb.append("</table>");
		this.trktable = sb.toString();

		//scan satellites to find out if State is actually in net solution or not 
		//logic is as follows
		// the station is in net solution only if both of the first two systems have at least 4 satellites fixed
		
		if(sats.size() >1){
			int tfixes = 0;
			
			for( int i = 0; i <  2;i++){//check only first 2 available systems , as if next have value its error mostly
				int nf = satnetfix.get(i);
				// Each of the first two systems with at least 4 fixed adds 4, so reaching 8 means
				// both qualify; with the [7, 3] example above the total is 4 and the station is
				// not in the solution.
				if( nf >= 4){
					tfixes+=4;
				}
			}
			if( tfixes>=8){
				this.isinnetsolution = true;
			}else{
				this.isinnetsolution = false;
			}
		}else{
			this.isinnetsolution = false;
		}
		
		// The update line goes after the table; an unparsable time leaves elapsed at 0, which
		// shows only the prefix and suffix text, in grey.
		this.trktable += timeAgo(elapsed, c);
	}
	
	/**
	 * HTML listing of the API fields, separated by br tags; it leaves out the synced data, the
	 * distance and siteName.
	 */
	public String getItAll(){
		String rez = "";
		rez += "<h3>siteCode: "+ siteCode + "</h3>";
		rez += "id                       : " + id + "<br>";
		rez += " siteServerName           : " + siteServerName + "<br>";
		rez += " networkServerHostName    : " + networkServerHostName + "<br>";
		rez += " longitude                : " + longitude + "<br>";
		rez += " latitude                 : " + latitude + "<br>";
		rez += " height                   : " + height + "<br>";
		rez += " receiverFirmwareVersion  : " + receiverFirmwareVersion + "<br>";
		rez += " receiverType             : " + receiverType + "<br>";
		rez += " receiverSerialNumber     : " + receiverSerialNumber + "<br>";
		rez += " antennaType              : " + antennaType + "<br>";
		rez += " antennaSerialNumber      : " + antennaSerialNumber + "<br>";
		rez += " connected                : " + connected + "<br>";
		rez += " started                  : " + started + "<br>";
		rez += " receivingData            : " + receivingData + "<br>";
		rez += " usedForNetworkProcessing : " + usedForNetworkProcessing + "<br>";
		rez += " hideFromUserInterface    : " + hideFromUserInterface ;
		
		return rez;
	}
	
	/**
	 * Builds a full HTML document rather than a fragment: the station rows in a grey table, then
	 * trktable as last built by sycToXMLstations.
	 */
	public String getDataHTML( Context c){
		String rez = "<!DOCTYPE html><html><body>"
				+ "<font size=\"2\" color=\"grey\">"
				+ "<table id=\"table\" ; style=\"width:100%\">";
		
		rez += "<tr><td>" + c.getString(R.string.sbc_sta_code) + "</td><td>" + siteCode + "</td></tr>";
		
		rez += "<tr><td>" + c.getString(R.string.sbc_sta_rx) + "</td><td>" + receiverType + "</td></tr>";
		rez += "<tr><td>" + c.getString(R.string.sbc_sta_ant) + "</td><td>" + antennaType + "</td></tr>";
			
		String statestr = "";
		
		// Before any sync the receiving flag is not shown; the state cell reads unknown, in red.
		if( !xmlsynced){
			statestr = "<td style=\"color:red\">" + c.getString(R.string.sbc_sta_unknown) + "</td>";
		}else{
		
			if (receivingData){
				statestr = "<td style=\"color:green\">" + c.getString(R.string.sbc_sta_receiving) + "</td>";
			}else if(!receivingData){
				statestr =  "<td style=\"color:red\">" + c.getString(R.string.sbc_sta_notreceiving) + "</td>";
			}
		}
		
		rez += "<tr><td>" + c.getString(R.string.sbc_sta_state) + "</td>" + statestr +"</tr>";
				
		rez += "</table>";
		
		rez += trktable;
		
		rez += "</body></html>";
		return rez;
	}
	
	/**
	 * Splits the gap into days, hours, minutes and seconds, each shown only when above zero,
	 * between the prefix and suffix strings. For example, 3,725,000 ms is 3725 seconds, giving 1
	 * hour, 2 minutes and 5 seconds with no days part. The text is red because the total of 3725
	 * seconds, not the seconds remainder, exceeds 180; gaps of 180 seconds or less are grey.
	 */
	private String timeAgo(long millis ,Context c) {
		String rez = "";
		
		long seconds = TimeUnit.MILLISECONDS.toSeconds(millis)  % 60;
		long minutes = TimeUnit.MILLISECONDS.toMinutes(millis)  % 60;
		long hours   = TimeUnit.MILLISECONDS.toHours(millis)    % 24;
		long days    = TimeUnit.MILLISECONDS.toDays(millis) ;
		   
		rez = c.getString(R.string.xml_api_pdated) + " ";
		
		   if ( days > 0 ){
			   rez +=  days +  c.getString(R.string.xml_api_d) +  " ";
		   }
		   if ( hours > 0 ){
			   rez +=  hours + c.getString(R.string.xml_api_h) + " "; 
		   }
		   if ( minutes > 0 ){
			   rez +=  minutes + c.getString(R.string.xml_api_m) + " ";
		   }
		   if ( seconds > 0 ){
			   rez += seconds + c.getString(R.string.xml_api_s) + " ";
		   }
		   
		   rez += c.getString(R.string.xml_api_ago);
		   if (TimeUnit.MILLISECONDS.toSeconds(millis) > 180 ) {
			   rez = "<p style=\"color:red\";>" + rez + "</p>" ;
		   }else{
			   rez = "<p style=\"color:grey\";>" + rez + "</p>" ;
		   }
		   
			return rez;
		}

	/**
	 * Orders by distance, nearest first.
	 */
	@Override
	public int compareTo(SBCAPI_Site another) {
		return Double.compare( this.distToUser, another.distToUser);
	}
	
	
}
