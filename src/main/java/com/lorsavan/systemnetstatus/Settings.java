/*
 * Reads and writes the app's private SharedPreferences file, which holds the tracking mode and,
 * for each of three map screens, a map type and saved bounds. The Context constructor loads every
 * value once into fields that the getters return. The save methods write straight to storage with
 * commit and do not update those fields, so new values are seen only by a Settings object created
 * afterwards.
 */
package com.lorsavan.systemnetstatus;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The <code>Settings</code> utility class used to store in application
 * preferences . 
 * */
public class Settings {
	private Context c;
	/**
	 * Name of the preferences file; every read and write in the class uses this name with private
	 * mode.
	 */
	private String spname = "com.lorsavan.systemnetstatus.APP_SETTINGS"; 
			
	private int tracktype;
	private int tracksMaptype;
	private String tracksBounds;
	
	private int networkStatusMaptype; //the network status map view type
	private String networkBounds;
	
	private int dgmMaptype; //dgm map view type
	private String dgmBounds;
	
	
	/**
	 * The save methods need the Context set by the other constructor; this one only sets the track
	 * type, and it uses the XML option rather than the realtime default used when loading.
	 */
	public Settings(){
		tracktype = R.id.set_rb_XML;
	}
	
	public Settings(Context xc){
		this.c = xc;
		SharedPreferences settings = c.getSharedPreferences(this.spname, Context.MODE_PRIVATE);
		
		this.tracktype = settings.getInt("set_logtype", R.id.set_rb_REALTIME);
		
		this.tracksMaptype = settings.getInt("set_maptype_tracks", 0);
		this.networkStatusMaptype = settings.getInt("set_maptype_netstat", 0);
		this.dgmMaptype = settings.getInt("set_maptype_dgm", 0);
		
		// Missing bounds read as the text "none", the same value the save methods store for null,
		// so callers can test one marker for no saved bounds.
		this.tracksBounds = settings.getString("set_bounds_tracks", "none");
		this.networkBounds = settings.getString("set_bounds_netstat", "none");
		this.dgmBounds = settings.getString("set_bounds_dgm", "none");
	}
	
	public void saveTrackType(int tt){
		SharedPreferences settings = c.getSharedPreferences(this.spname, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = settings.edit();
		ed.putInt("set_logtype", tt);
		// commit writes synchronously, and its success result is ignored.
		ed.commit();
	}
	
	public int getTrackType(){
		return this.tracktype;
	}
	
	public void saveTracksMapType( int mt){
		SharedPreferences settings = c.getSharedPreferences(this.spname, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = settings.edit();
		ed.putInt("set_maptype_tracks", mt);
		ed.commit();
	}
	
	public void saveTracksBounds( String bnds){
		SharedPreferences settings = c.getSharedPreferences(this.spname, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = settings.edit();
		
		if( bnds == null){
			bnds = "none";
		}
		
		ed.putString("set_bounds_tracks", bnds);
		ed.commit();
	}
	
	public void saveNetworkStatusMapType( int mt){
		SharedPreferences settings = c.getSharedPreferences(this.spname, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = settings.edit();
		ed.putInt("set_maptype_netstat", mt);
		ed.commit();
	}
	
	public void saveNetworkStatusBounds( String bnds){
		SharedPreferences settings = c.getSharedPreferences(this.spname, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = settings.edit();
		
		if( bnds == null){
			bnds = "none";
		}
		
		ed.putString("set_bounds_netstat", bnds);
		ed.commit();
	}
	
	public void saveDGMmapType( int mt){
		SharedPreferences settings = c.getSharedPreferences(this.spname, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = settings.edit();
		ed.putInt("set_maptype_dgm", mt);
		ed.commit();
	}
	
	public void saveDGMbounds( String bnds){
		SharedPreferences settings = c.getSharedPreferences(this.spname, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = settings.edit();
		
		if( bnds == null){
			bnds = "none";
		}
		
		ed.putString("set_bounds_dgm", bnds);
		ed.commit();
	}
	
	public int getDGMmapType(){
		return this.dgmMaptype;
	}
	
	public String getDGMbounds(){
		return this.dgmBounds;
	}
	
	public int getTracksMapType(){
		return this.tracksMaptype;
	}
	
	public String getTracksBounds(){
		return this.tracksBounds;
	}

	public int getNetworkStatusMapType() {
		return this.networkStatusMaptype;
	}

	public String getNetworkStatusBounds() {
		return this.networkBounds;
	}

}
