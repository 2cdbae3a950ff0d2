/*
 * Holds one check in/out entry in memory, filled by TimbratureDataSource from a database row
 * through setId and setTimbratura. The online field holds the string "yes" or "no" rather than a
 * boolean. replacedTimb links a new entry to the earlier one that was deleted as its
 * near-duplicate.
 */
package com.lannevel;

public class Timbratura 
{
	  private long uid;
	  private String name;
	  private String action;
	  private String date;
	  private String time;
	  private String gps;
	  private String nfc;
	  private String group_name;
	  
	  
	  /**
	   * Stays null unless createTimbratura, with auto delete on, removed the previous entry;
	   * callers can check it to learn which entry was replaced.
	   */
	  private Timbratura replacedTimb = null;
	  
	  public long getId() 
	  {
	    return uid;
	  }
	  public String getName() 
	  {
		return name;
	  }
	  public String getAction()
	  {
		  return action;
	  }
	  public String getDate()
	  {
		  return date;
	  }
	  public String getTime()
	  {
		  return time;
	  }
	  public String getGps()
	  {
		  return gps;
	  }
	  public String getNfc()
	  {
		  return nfc;
	  }
	  
	  public String getGroupName() {
		return group_name;
	  }
	  
	  public String getCustomName() {
		  return custom_name;
	  }
	  public String getCustomField1() {
		  return custom_field1;
	  }
	  
	  public String getOnline() {
		  return online;
	  }
	  
	  public Timbratura getReplacedTimb() {
		  return replacedTimb;
	  }
	  
	  public void setId(int id) 
	  {
	    this.uid = id;
	  }
 
	  private String custom_name, custom_field1, online;
	  
	  public String[] getTimbratura() {
		  return new String[0];
	  }
	  
	  /**
	   * Can only mark the entry as uploaded; this class has no setter back to "no".
	   */
	  public void setOnline() {
		  this.online = "yes";
	  }
	  public void setCustomName(String cname) {
		  this.custom_name = cname;
	  }
	  public void setCustomField1(String cfield) {
		  this.custom_field1 = cfield;
	  }
	  public void setAction(String act){
		  this.action = act;
	  }
	  
	  public void setTimbratura(String n, String a, String d, String t, String g, String nf, String gn, String cn, String cf, String ol)
	  {
		  name = n;
		  action = a;
	      date = d;
	      time = t;
	      gps = g;
	      nfc = nf;
	      group_name = gn;
	      custom_name = cn;
	      custom_field1 = cf;
	      online = ol;
	  }
	  
	  public void setReplacedTimb(Timbratura t) {		  
		  replacedTimb = t;
	  }
}
