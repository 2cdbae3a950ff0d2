/*
 * Group record built on the StackMob SDK model base class, holding a name, a creation date and a
 * password.
 */
package com.lannevel;

import com.stackmob.sdk.model.StackMobModel;

import java.util.Date;

public class Group extends StackMobModel {
	private String name;
	private Date creationDate;
	private String password;

	public Group(String newname, Date createDate,String psw){
			super(Group.class);
			this.name=newname;
			this.creationDate=createDate;
			this.password=psw;
	}
	
	public String getPassword() {
		return password;
	}

}
