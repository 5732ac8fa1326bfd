package com.tornevel.cloud.model;

public class LoginUser {
	private String id;
	private String input_username;
	private String username;
	private String password;
	private String portrait;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setInput_username(String input_username) {
		this.input_username = input_username;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPortrait() {
		return portrait;
	}

	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}
}
