package com.tornevel.cloud.model;

import java.io.Serializable;
import java.util.ArrayList;

public class MyGroup implements Serializable {
	private String id;
	private String groupName;
	private String groupIcon;
	private String createTime;
	private String userName;
	private ArrayList<GroupUser> groupUsers;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupIcon() {
		return groupIcon;
	}

	public void setGroupIcon(String groupIcon) {
		this.groupIcon = groupIcon;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getUserName() {
		return userName;
	}

	public ArrayList<GroupUser> getGroupUsers() {
		return groupUsers;
	}
}
