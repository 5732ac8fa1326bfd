package com.tornevel.cloud.model;

public class User {
	private String id;
	private String userName;
	private String userRealName;
	private String portrait;
	private String httppath;
	private String token;
	private String userType;
	private String stepCode;
	private String entityName;
	private String entityId;
	private String entityCode;
	private String entityTel;
	private String entityAddress;
	private String address;
	private String phone;
	private String phoneNumber;
	private String compId;
	private String compName;
	private int compManager;
	private String createTime;
	private String newImages;
	private String guanxi;
	private boolean checked;

	public String getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserRealName() {
		return userRealName;
	}

	public void setUserRealName(String userRealName) {
		this.userRealName = userRealName;
	}

	public String getPortrait() {
		return portrait;
	}

	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}

	public String getHttppath() {
		return httppath;
	}

	public String getToken() {
		return token;
	}

	public String getUserType() {
		return userType;
	}

	public String getStepCode() {
		return stepCode;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getEntityCode() {
		return entityCode;
	}

	public String getEntityTel() {
		return entityTel;
	}

	public String getEntityAddress() {
		return entityAddress;
	}

	public String getAddress() {
		return address;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getCompId() {
		return compId;
	}

	public String getCompName() {
		return compName;
	}

	public int getCompManager() {
		return compManager;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getNewImages() {
		return newImages;
	}

	public String getGuanxi() {
		return guanxi;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
