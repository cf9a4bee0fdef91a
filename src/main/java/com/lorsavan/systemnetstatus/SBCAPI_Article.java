/*
 * Holds one article record from the SBC API, filled either field by field through the no-arg
 * constructor or with just a name and description. getItAll gives a plain-text dump with one "key
 * : value" line per field. getDataHTML gives two table rows meant to be placed inside a larger
 * HTML table.
 */
package com.lorsavan.systemnetstatus;

import android.content.Context;
import android.text.TextUtils;

/**
 * The <code>SBCAPI_Article</code> is a class representing an article instance we might get from
 * SBC api
 * */
public class SBCAPI_Article {
	int id;
	String status;
	String lifetime;
	String name;
	String number;
	
	String description;
	
	boolean autoSubscription;
	boolean quotaOverRun;
	int quotaLimit;
	String restrictionType;
	int regionsPerSubscription;
	String pricing;
	String[] regions;
	
	
	SBCAPI_Article(){}
	
	SBCAPI_Article(String name,String description){
		this.name = name;
		this.description = description;
	}
	
	public String getItAll(){
		String rez = "";
		rez += "id : " + id + "\n";
		rez += "status : " + status + "\n";
		rez += "lifetime : " + lifetime + "\n";
		rez += "name : " + name + "\n";
		rez += "number : " + number + "\n";
		rez += "description : " + description + "\n";
		rez += "autoSubscription  : " + autoSubscription + "\n";
		rez += "quotaOverRun : " + quotaOverRun + "\n";
		rez += "quotaLimit : " + quotaLimit + "\n";
		rez += "restrictionType : " + restrictionType + "\n";
		rez += "regionsPerSubscription : " + regionsPerSubscription + "\n";
		rez += "pricing : " + pricing;
		return rez;
	}
	
	public String getDataHTML( Context c){
		String rez = "";
		// A missing name means the article was never filled, so no rows are produced and the
		// caller's table gets nothing from this article.
		if( name == null){return rez;}
		rez += "<tr><td>" + c.getString(R.string.sbc_subname) + "</td><td>" + TextUtils.htmlEncode(name) + "</td></tr>";
		rez += "<tr><td>" + c.getString(R.string.sbc_subdesc) + "</td><td>" + TextUtils.htmlEncode(description) + "</td></tr>";
		return rez;
	}

	public int getId() {
		return this.id;
	}
	
	

}
