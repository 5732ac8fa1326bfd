package com.tornevel.cloud.model;

public class ZhiDao {
	private String type;
	private String title;
	private String content;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}
}
