package com.tornevel.cloud.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 圈子动态
 */
public class FriendsCircle {

	private long id;
	private String userName;
	private String userRealName;
	private String userPortrait;
	private String content;
	private String picturePath;// 小图相对路径,逗号分隔
	private String time;// 毫秒数
	private String zanUserNames;
	private String zanUserRealNames;
	private List<FriendComment> comments = new ArrayList<FriendComment>();

	public long getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserRealName() {
		return userRealName;
	}

	public String getUserPortrait() {
		return userPortrait;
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

	public String getZanUserNames() {
		return zanUserNames;
	}

	public void setZanUserNames(String zanUserNames) {
		this.zanUserNames = zanUserNames;
	}

	public String getZanUserRealNames() {
		return zanUserRealNames;
	}

	public void setZanUserRealNames(String zanUserRealNames) {
		this.zanUserRealNames = zanUserRealNames;
	}

	public List<FriendComment> getComments() {
		return comments;
	}
}
