package com.tornevel.cloud.model;

import java.io.Serializable;

/**
 * 客户（供应商/购买方）
 */
public class Customer implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private String code;
	private String name;
	private String manager;
	private String tel;
	private String address;

	public int getId() {
		return id;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getManager() {
		return manager;
	}

	public String getTel() {
		return tel;
	}

	public String getAddress() {
		return address;
	}
}
