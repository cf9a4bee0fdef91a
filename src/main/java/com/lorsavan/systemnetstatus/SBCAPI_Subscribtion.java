/*
 * Holds one user subscription from the SBC API. The full constructor also works out how much of
 * the subscription period has passed, as a percentage kept in prog. getDataHTML renders the
 * subscription as table rows with that percentage and a progress bar.
 */
package com.lorsavan.systemnetstatus;

import android.content.Context;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The <code>SBCAPI_Subscribtion</code> is a class that represents user subscription instance we might get from  
 * SBC api 
 * */
public class SBCAPI_Subscribtion {
	int artiId;
	String actStatus;
	String artStartDate;
	String artExpiryDate;
	String artidstr;
	int artlimit;
	int artremaining;
	String[] artRegions;
	
	/**
	 * Percentage of the period elapsed, from 0 to 100; stays 0 when the dates cannot be parsed or
	 * when the no-arg constructor is used.
	 */
	private long prog;
	
	public int getArtiId() {
		return this.artiId;
	}

	SBCAPI_Subscribtion(){
		// A null status marks an empty subscription, for which getItAll and getDataHTML return
		// empty strings.
		this.actStatus = null; 
		this.prog = 0;
	}
	
	SBCAPI_Subscribtion(int artiId,String actStatus,String artStartDate,String artExpiryDate,String artidstr,
			int artlimit,int artremaining){
		this.prog = 0;
		this.artiId = artiId;
		this.actStatus = actStatus;
		this.artStartDate = artStartDate;
		this.artExpiryDate = artExpiryDate;
		this.artidstr = artidstr;
		this.artlimit = artlimit;
		this.artremaining = artremaining;
		
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date firstDate = sdf.parse(this.artStartDate);
			Date secondDate = sdf.parse(this.artExpiryDate);
			Date current = Calendar.getInstance().getTime();
			 
			long q = 100 ;
			long sday = firstDate.getTime(); 
			long lastday = secondDate.getTime() ;
			long elaps = current.getTime() - sday ;
			long full =  lastday-sday;
			
			// Elapsed time is divided by the full period after multiplying by 100, using integer
			// division; for a 30-day period 15 days in, q is 50. If either span is zero or
			// negative, q keeps its starting 100, so a subscription that has not started yet also
			// reads 100.
			if( elaps > 0 && full > 0 ){
				q =  (elaps * 100) / full ;
			}
			
			// Clamping covers a current time past the expiry date.
			if(q > 100) q = 100;
			if(q < 0) q = 0;
			
			
			this.prog = q;
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	public String getItAll(){
		String rezvar  = "";
		if( actStatus == null){
			return rezvar;
		}
		
		rezvar += "artiId : " + artiId + "\n";
		rezvar += "actStatus : " + actStatus + "\n";
		rezvar += "artStartDate : " + artStartDate + "\n";
		rezvar += "artExpiryDate : " + artExpiryDate + "\n";
		rezvar += "artidstr : " + artidstr + "\n";
		rezvar += "artlimit : " + artlimit + "\n";
		rezvar += "artremaining : " + artremaining;
		return rezvar;
	}
	
	public String getDataHTML( Context c){
		String rez = "";
		if(  actStatus == null ){
			return rez;
		}
		
		String sstate = c.getString(R.string.sbc_stateunknown);
		// Statuses "1" and "4" are numeric codes and "Exceeded" is text; any other value shows the
		// unknown state.
		if( actStatus.equalsIgnoreCase("1")){
			sstate = c.getString(R.string.sbc_art_active);
		}else if( actStatus.equalsIgnoreCase("4")){
			sstate = c.getString(R.string.sbc_art_expired);
		}else if( actStatus.equalsIgnoreCase("Exceeded")){
			sstate = c.getString(R.string.sbc_art_exceeded);
		}
		rez += "<tr><td style=\"border-bottom: thin solid\" ></td><td style=\"border-bottom: thin solid\" ></td></tr>";
		rez += "<tr><td>" + c.getString(R.string.sbc_subscription) + "</td><td>" + TextUtils.htmlEncode(artidstr)  + "</td></tr>";
		rez += "<tr><td>" + c.getString(R.string.sbc_suserstate) + "</td><td>" + sstate  + "</td></tr>";
		rez += "<tr><td>" + c.getString(R.string.sbc_substart) + "</td><td>" + TextUtils.htmlEncode(artStartDate) + "</td></tr>";
		rez += "<tr><td>" + c.getString(R.string.sbc_subend) + "</td><td>" + TextUtils.htmlEncode(artExpiryDate) + "</td></tr>";
		rez += "<tr><td>" + c.getString(R.string.sbc_user_consumed) + "</td><td>" + 
				this.prog + "% <progress value=\"" + this.prog
				+ "\" max=\"100\"/>" + "</td></tr>";
		return rez;
	}
	
}
