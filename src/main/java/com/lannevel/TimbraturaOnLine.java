/*
 * Copies a Timbratura into a StackMob model: the constructor takes each field across and exposes
 * it as a public field.
 */
package com.lannevel;

import com.stackmob.sdk.model.StackMobModel;

public class TimbraturaOnLine extends StackMobModel {	
	public String name;
	public String action;
	public String date;
	public String time;
	public String gps;
	public String nfc;
	public String group_name;
	public String  custom_name;
	public String custom_field1;
	public String online;
	
	public TimbraturaOnLine(Timbratura t) {
		super(TimbraturaOnLine.class);
		
		name = t.getName();
		action = t.getAction();
		date = t.getDate();
		time = t.getTime();
		gps = t.getGps();
		nfc = t.getNfc();
		group_name = t.getGroupName();
		custom_name = t.getCustomName();
		custom_field1 = t.getCustomField1();
		// The source entry's online value is not copied; the online copy is set to "yes" here.
		online = "yes";
	}
	
	public void setAction(String action) {
		this.action = action;
	}
	
	public void setCustomName(String cname) {
		this.custom_name = cname;
	}
	public void setCustomField1(String cfield) {
		this.custom_field1 = cfield;
	}
	
}
