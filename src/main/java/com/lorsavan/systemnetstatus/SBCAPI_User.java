/*
 * Holds one user account from the SBC API. The no-arg constructor sets every string field to
 * empty, which getDataHTML relies on when it compares fields with the empty string to decide which
 * optional rows to show. getItAll lists the fields as plain text. getDataHTML returns table rows
 * to embed in a larger HTML table, mapping the numeric status code to a localized word and
 * encoding values taken from the account.
 */
package com.lorsavan.systemnetstatus;

import android.content.Context;
import android.text.TextUtils;

/**
 * The <code>SBCAPI_User</code> is a class that represents user accounts instance we might get from  
 * SBC api 
 * */
public class SBCAPI_User {
	int id;
	String userName;
	String firstName;
	String lastName;
	String email;
	String companyName;
	String status;
	String privileges;
	int dealerId;
	int salesOrganizationId;
	String usrTypeGPSrx;
	String usrPhone;
	String City;
	String ExtraInfo;
	String codeEDPOPU;
	String codeIPN;
	String agEqName; 
	
	public SBCAPI_User(){
		this.id = 0;
		this.userName = "";
		this.firstName = "";
		this.lastName = "";
		this.email = "";
		this.companyName = "";
		this.status = "";
		this.privileges = "";
		this.dealerId = 0;
		this.salesOrganizationId = 0;
		
		this.usrTypeGPSrx = "";
		this.usrPhone= "";
		
		this.City = "";
		this.ExtraInfo ="";
		this.codeEDPOPU= "";
		this.codeIPN= "";
		
		this.agEqName = "";
		
	}
	
	/**
	 * Takes the fields in the order the class declares them; strings passed here should be
	 * non-null, since getDataHTML calls equals or equalsIgnoreCase on status, companyName,
	 * usrPhone, usrTypeGPSrx and agEqName.
	 */
	public SBCAPI_User(	int id	,
			 String userName, String firstName, String lastName,
			 String email, String companyName,
			 String status, String privileges, int dealerId,
			int salesOrganizationId,
			String usrType, String phone, String city, String extra,
			String edpopu, String ipn, String aginfo){
		this.id = id;
		this.userName = userName;
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.companyName = companyName;
		this.status = status;
		this.privileges = privileges;
		this.dealerId = dealerId;
		this.salesOrganizationId = salesOrganizationId;


		this.usrTypeGPSrx = usrType;
		this.usrPhone= phone;
		this.City = city;
		this.ExtraInfo =extra;
		this.codeEDPOPU= edpopu;
		this.codeIPN= ipn;
		this.agEqName = aginfo;
		
		
	}
	
	/**
	 * Plain-text dump with one line per field; agEqName is not included.
	 */
	public String getItAll(){
		String rez = "";
				
		rez = " id                   : " + String.valueOf(this.id) + "\n";
		rez += "userName            : " + this.userName + "\n";
		rez += "firstName           : " + this.firstName + "\n";
		rez += "lastName            : " + this.lastName + "\n";
		rez += "email               : " + this.email + "\n";
		rez += "companyName         : " + this.companyName + "\n";
		rez += "status              : " + this.status + "\n";
		rez += "privileges          : " + this.privileges + "\n";
		rez += "dealerId            : " + String.valueOf(this.dealerId) + "\n";
		rez += "salesOrganizationId : " + String.valueOf(this.salesOrganizationId) + "\n";
		
		rez += "usrTypeGPSrx           : " + this.usrTypeGPSrx + "\n";
		rez += "usrPhone               : " + this.usrPhone + "\n";
		rez += "City                : " + this.City + "\n";
		rez += "ExtraInfo           : " + this.ExtraInfo + "\n";
		rez += "codeEDPOPU          : " + this.codeEDPOPU + "\n";
		rez += "codeIPN             : " + this.codeIPN ;
		
		return rez;
	}
	
	public String getDataHTML( Context c){
		String rez = "";

		String sstate = c.getString(R.string.sbc_stateunknown);
		// Status codes 1 to 4 map to active, suspended, pending and inactive; anything else,
		// including the empty default, shows the unknown state.
		if( this.status.equalsIgnoreCase("1")){
			sstate = c.getString(R.string.sbc_usr_active);
		}else if( this.status.equalsIgnoreCase("2")){
			sstate = c.getString(R.string.sbc_usr_suspended);
		}else if( this.status.equalsIgnoreCase("3")){
			sstate = c.getString(R.string.sbc_usr_pending);
		}else if( this.status.equalsIgnoreCase("4")){
			sstate = c.getString(R.string.sbc_usr_inactive);
		}

		// Account values go through TextUtils.htmlEncode so that characters such as < and & cannot
		// break the table markup, while the localized labels and status text are inserted as they
		// are.
		rez += "<tr><td>" + c.getString(R.string.sbc_firstname) + "</td><td>" + TextUtils.htmlEncode(this.firstName) + "</td></tr>";

		rez += "<tr><td>" + c.getString(R.string.sbc_lastname) + "</td><td>" + TextUtils.htmlEncode(this.lastName) + "</td></tr>";

		rez += "<tr><td>" + c.getString(R.string.sbc_suserstate) + "</td><td>" + sstate  + "</td></tr>";

		rez += "<tr><td>" + c.getString(R.string.sbc_email) + "</td><td>" + TextUtils.htmlEncode(this.email) + "</td></tr>";

		// The company and phone rows appear only when their value is non-empty.
		if( !this.companyName.equals("")){
			rez += "<tr><td>" + c.getString(R.string.sbc_company)+ "</td><td>" + TextUtils.htmlEncode(this.companyName) + "</td></tr>";
		}

		if( !this.usrPhone.equals("")){
			rez += "<tr><td>" + c.getString(R.string.sbc_phone)+ "</td><td>" + TextUtils.htmlEncode(this.usrPhone) + "</td></tr>";
		}

		//receiver row takes precedence over the agricultural equipment row
		if( !this.usrTypeGPSrx.equals("")){
			// The labels of these two rows are fixed strings in the code, not resources looked up
			// through the Context, so they do not change with the device language.
			rez += "<tr><td>Приймач</td><td>" + TextUtils.htmlEncode(this.usrTypeGPSrx) + "</td></tr>";
		}else if( !this.agEqName.equals("")){
			rez += "<tr><td>Назва с/г техніки</td><td>" + TextUtils.htmlEncode(this.agEqName) + "</td></tr>";
		}
		
		
		return rez;
	}
	
	public void parseMax(String fromMAXapi){
		
	}
}
