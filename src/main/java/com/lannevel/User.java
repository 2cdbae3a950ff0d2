/*
 * Backend user model for the online store that adds an email and a group id to the username and
 * password passed to StackMobUser. The copy constructor copies only email and group.
 */
package com.lannevel;

import com.stackmob.sdk.model.StackMobUser;

public class User extends StackMobUser {
	private String email;
	/**
	 * The group starts empty rather than null until it is set.
	 */
	private String group_id = "";
	
	public User (String username, String password){
		super(User.class, username, password);
	}
	
	public User (User u){
		super(User.class);
		this.email = u.email;
		this.group_id = u.group_id;
	}
	
	public void setEmail (String mail){
		this.email = mail;
	}
	
	public void setGroup (String groupid){
		this.group_id = groupid;
	}
	
	public String getEmail (){
		return this.email;
	}
	
	public String getGroup (){
		return this.group_id;
	}

}
