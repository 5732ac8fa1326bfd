package com.tornevel.cloud.model;

/**
 * 工作现场记录
 */
public class WorkScene {
	private long id;
	private String userName;
	private String userRealName;
	private String portrait;
	private String content;
	private String picturePath;// 小图相对路径,逗号分隔
	private String time;// 毫秒数
	private String address;
	private String compNo;
	private String compName;

	public long getId() {
		return id;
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

	public String getContent() {
		return content;
	}

	public String getPicturePath() {
		return picturePath;
	}

	public String getTime() {
		return time;
	}

	public String getAddress() {
		return address;
	}

	public String getCompNo() {
		return compNo;
	}

	public String getCompName() {
		return compName;
	}
}
