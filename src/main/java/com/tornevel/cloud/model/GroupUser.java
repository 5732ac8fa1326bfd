package com.tornevel.cloud.model;

import java.io.Serializable;

public class GroupUser implements Serializable {
	private String userName;
	private String userRealName;
	private String portrait;
	private String phoneNumber;

	public String getUserName() {
		return userName;
	}

	public String getUserRealName() {
		return userRealName;
	}

	public String getPortrait() {
		return portrait;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}
}
