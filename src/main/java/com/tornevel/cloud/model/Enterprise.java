package com.tornevel.cloud.model;

import java.io.Serializable;

/**
 * 企业信息
 */
public class Enterprise implements Serializable {
	private static final long serialVersionUID = 1L;
	private String compNo;
	private String compName;
	private String compAddress;
	private String compContact;
	private String compContactPhone;
	private String compMode;
	private String compNature;
	private String compScope;
	private String longitude;
	private String latitude;
	private int userCount;
	private Cert[] cers;
	/** 0 未关注 */
	private int guanzhu;

	public String getCompNo() {
		return compNo;
	}

	public String getCompName() {
		return compName;
	}

	public String getCompAddress() {
		return compAddress;
	}

	public String getCompContact() {
		return compContact;
	}

	public String getCompContactPhone() {
		return compContactPhone;
	}

	public String getCompMode() {
		return compMode;
	}

	public String getCompNature() {
		return compNature;
	}

	public String getCompScope() {
		return compScope;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public int getUserCount() {
		return userCount;
	}

	public Cert[] getCers() {
		return cers;
	}

	public int getGuanzhu() {
		return guanzhu;
	}

	public void setGuanzhu(int guanzhu) {
		this.guanzhu = guanzhu;
	}
}
