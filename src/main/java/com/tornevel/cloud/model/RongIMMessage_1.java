package com.tornevel.cloud.model;

/**
 * 圈子动态消息(评论、删除评论、赞),对应本地表 tbl_rong_im_1
 */
public class RongIMMessage_1 {

	private String type;// 5:评论 6:删除评论 7:赞
	private String commentId;
	private String userName;
	private String userRealName;
	private String time;
	private String portrait;
	private String comment;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCommentId() {
		return commentId;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserRealName() {
		return userRealName;
	}

	public void setUserRealName(String userRealName) {
		this.userRealName = userRealName;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getPortrait() {
		return portrait;
	}

	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
