/*
 * String constants: four message-type values for friend requests, friend responses and group
 * joins. For each of three built-in conversations (verification, notices and news) there is an id,
 * a display name and a portrait URL.
 */
package com.tornevel.cloud.utils;

public class ConverstationConstant {
	public static final String NEWFRIEND_REQUEST = "Request";
	public static final String NEWFRIEND_REJECtRESPONSE = "RejectResponse";
	public static final String NEWFRIEND_ACCEPTRESPONSE = "AcceptResponse";
	public static final String NEWGROUP_JOIN = "JoinGroup";
	
	/**
	 * Each built-in conversation is described by three constants that share a prefix: _ID, _NAME
	 * and _PORTRAITURI.
	 */
	public static final String CONTACTNOTIFICATION_ID = "yanzhengxiaoxi";
	public static final String CONTACTNOTIFICATION_NAME = "验证消息";
	public static final String CONTACTNOTIFICATION_PORTRAITURI = "http://www.cloudapp.example/CloudSystem/CloudMapWap/images/notice.png";
	
	public static final String NOTICENOTIFICATION_ID = "tongzhigonggao";
	public static final String NOTICENOTIFICATION_NAME = "通知";
	public static final String NOTICENOTIFICATION_PORTRAITURI = "http://www.cloudapp.example/CloudSystem/CloudMapWap/images/notification.png";
	
	public static final String NEWSNOTIFICATION_ID = "shiyaoxinwen";
	public static final String NEWSNOTIFICATION_NAME = "食药新闻";
	public static final String NEWSNOTIFICATION_PORTRAITURI = "http://www.cloudapp.example/CloudSystem/CloudMapWap/images/news.png";
}
