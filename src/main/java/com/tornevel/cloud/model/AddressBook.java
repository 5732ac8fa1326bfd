package com.tornevel.cloud.model;

import java.util.ArrayList;

public class AddressBook {
	private String id;
	private String name;
	private String type = "1";
	private int personNum;
	private String userName;
	private String userRealName;
	private String portrait;
	private String userMobile;
	private ArrayList<AddressBook> bookList;
	private boolean clickSeparate;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public int getPersonNum() {
		return personNum;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserRealName() {
		return userRealName;
	}

	public String getPortrait() {
		return portrait;
	}

	public String getUserMobile() {
		return userMobile;
	}

	public ArrayList<AddressBook> getBookList() {
		return bookList;
	}

	public boolean isClickSeparate() {
		return clickSeparate;
	}

	public void setClickSeparate(boolean clickSeparate) {
		this.clickSeparate = clickSeparate;
	}

	public void add(AddressBook item) {
		if (bookList == null) {
			bookList = new ArrayList<AddressBook>();
		}
		bookList.add(item);
	}
}
