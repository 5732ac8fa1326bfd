/*
 * Wraps each server call in one method that turns its arguments into form fields and sends them as
 * an asynchronous POST through one xUtils HttpUtils, passing the callback straight to the library.
 * Only getRyToken waits for a server reply itself. Each call rebuilds the address from the saved
 * server setting, so a changed SERVER_URL takes effect on the next request. params fixes the wire
 * format: numbers become decimal strings, nulls are dropped and files become multipart parts. The
 * last three methods make no network call and work on the local tbl_notice table through the
 * shared database helper.
 */
package com.tornevel.cloud.common;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.model.NoticeDetail;

/**
 * 服务器接口：每个方法把参数作为同名表单字段 POST 到 <服务器>/api/<方法名>，文件以 multipart 字段 "file" 上传。
 */
public class RegulatoryApi {
	/** 图片列表末尾的“添加”占位项，不是文件 */
	private static final String ADD_PLACEHOLDER = "http://www.baidu.com";

	/**
	 * Kept only for getBaseUrl, so the server address is read again on each request.
	 */
	private Context context;
	/**
	 * One HttpUtils per instance, and its timeout is fixed when the instance is built.
	 */
	private HttpUtils http;

	public RegulatoryApi(Context context) {
		// Passes 15000 ms, that is 15 seconds, to HttpUtils as its timeout.
		this(context, 15000);
	}

	public RegulatoryApi(Context context, int timeoutMs) {
		this.context = context;
		http = new HttpUtils(timeoutMs);
	}

	/** 服务器地址（无结尾斜杠）：默认设置里的 SERVER_URL，否则 R.string.server_url */
	public static String getBaseUrl(Context context) {
		// The fallback is used only when no SERVER_URL key is stored. A stored value is used as it
		// is, so it must not end in a slash or the request path gets a double slash.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("SERVER_URL", context.getString(R.string.server_url));
	}

	/** namesAndValues: 字段名, 值, ...；null 值不发送，File 与图片路径列表作为 "file" 上传 */
	private RequestParams params(Object... namesAndValues) {
		RequestParams params = new RequestParams();
		// Walks the arguments as name/value pairs, so the array must have an even length; with an
		// odd count the read at i + 1 throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			Object value = namesAndValues[i + 1];
			if (value instanceof File) {
				// The paired name is ignored for files: every File goes up under the multipart
				// field "file", so the "pic" of register2 and the "jpeg" of uploadEntityImage both
				// arrive as "file".
				params.addBodyParameter("file", (File) value);
			} else if (value instanceof List) {
				// Each list entry is treated as a local file path string and sent as its own
				// "file" part, so three paths give three parts with the same field name. The
				// list's own name is never sent.
				for (Object path : (List<?>) value) {
					// Skips the add-image placeholder entry so it is never opened as a file.
					if (!ADD_PLACEHOLDER.equals(path)) {
						params.addBodyParameter("file", new File((String) path));
					}
				}
			} else if (value != null) {
				// Other values pass through String.valueOf: an int pageNo of 2 becomes "2" and a
				// double total of 12.5 becomes "12.5". Null values are left out entirely rather
				// than sent empty.
				params.addBodyParameter((String) namesAndValues[i], String.valueOf(value));
			}
		}
		return params;
	}

	private void post(String method, RequestCallBack<Object> callBack, Object... namesAndValues) {
		// The URL is base + "/api/" + method, so a base ending in /cloud with method "login" gives
		// /cloud/api/login. Returns at once; the callback runs when xUtils gets the reply or an
		// error.
		http.send(HttpRequest.HttpMethod.POST, getBaseUrl(context) + "/api/" + method, params(namesAndValues), callBack);
	}

	// 账号

	public void login(String userName, String password, String verCode, String longitude, String latitude, RequestCallBack<Object> callBack) {
		// Coordinates go as strings here, unlike nearEntityList, which takes doubles; both reach
		// the server as text.
		post("login", callBack, "userName", userName, "password", password, "verCode", verCode, "longitude", longitude, "latitude", latitude);
	}

	/** 同步取融云 token；连接失败返回 null */
	public ResponseStream getRyToken(String token, String userRealName, String portrait) {
		try {
			// Runs on the calling thread and blocks until the reply arrives or the timeout passes,
			// so it must be called off Android's main thread.
			return http.sendSync(HttpRequest.HttpMethod.POST, getBaseUrl(context) + "/api/getRyToken", params("token", token, "userRealName", userRealName, "portrait", portrait));
		} catch (HttpException e) {
			// The caller learns of a failure only from the null return; the exception is just
			// printed.
			e.printStackTrace();
			return null;
		}
	}

	public void register2(String userRealName, String password, String compType, String phone, String compName, String verifyCode, File pic, RequestCallBack<Object> callBack) {
		// A null pic sends the registration with no file part at all.
		post("register2", callBack, "userRealName", userRealName, "password", password, "compType", compType, "phone", phone, "compName", compName, "verifyCode", verifyCode, "pic", pic);
	}

	public void checkCode(String phone, String type, RequestCallBack<Object> callBack) {
		post("checkCode", callBack, "phone", phone, "type", type);
	}

	public void createVeriCode(String phone, String stepCode, RequestCallBack<Object> callBack) {
		post("createVeriCode", callBack, "phone", phone, "stepCode", stepCode);
	}

	public void resetPwd(String phone, String userName, String stepCode, String newPwd, String verifyCode, RequestCallBack<Object> callBack) {
		post("resetPwd", callBack, "phone", phone, "userName", userName, "stepCode", stepCode, "newPwd", newPwd, "verifyCode", verifyCode);
	}

	public void updatePwd(String token, String oldPwd, String newPwd, RequestCallBack<Object> callBack) {
		post("updatePwd", callBack, "token", token, "oldPwd", oldPwd, "newPwd", newPwd);
	}

	public void uploadImage(String token, File file, RequestCallBack<Object> callBack) {
		post("uploadImage", callBack, "token", token, "file", file);
	}

	public void picUpload(String token, File file, RequestCallBack<Object> callBack) {
		post("picUpload", callBack, "token", token, "file", file);
	}

	public void userFeedback(String token, String content, ArrayList<String> imagePaths, RequestCallBack<Object> callBack) {
		// imagePaths may end with the add-image placeholder, which params drops. A null list sends
		// only token and content.
		post("userFeedback", callBack, "token", token, "content", content, "imagePaths", imagePaths);
	}

	public void getZhiDaoList(String token, String keyword, RequestCallBack<Object> callBack) {
		post("getZhiDaoList", callBack, "token", token, "keyword", keyword);
	}

	public void checkVersion(String token, RequestCallBack<Object> callBack) {
		post("checkVersion", callBack, "token", token);
	}

	public void getUserInfo(String token, String userId, RequestCallBack<Object> callBack) {
		post("getUserInfo", callBack, "token", token, "userId", userId);
	}

	public void getUserInfo2(String token, String targetUserName, RequestCallBack<Object> callBack) {
		post("getUserInfo2", callBack, "token", token, "targetUserName", targetUserName);
	}

	// 好友、群组、通讯录

	public void publishMsg(String token, String fromUserId, String toUserId, String extraJson, String content, RequestCallBack<Object> callBack) {
		post("publishMsg", callBack, "token", token, "fromUserId", fromUserId, "toUserId", toUserId, "extraJson", extraJson, "content", content);
	}

	public void addFriends(String token, String friendUserName, String fromId, String extraJson, String content, RequestCallBack<Object> callBack) {
		post("addFriends", callBack, "token", token, "friendUserName", friendUserName, "fromId", fromId, "extraJson", extraJson, "content", content);
	}

	public void delFriends(String token, String friendUserName, RequestCallBack<Object> callBack) {
		post("delFriends", callBack, "token", token, "friendUserName", friendUserName);
	}

	public void getFriends(String token, RequestCallBack<Object> callBack) {
		post("getFriends", callBack, "token", token);
	}

	public void getGroups(String token, RequestCallBack<Object> callBack) {
		post("getGroups", callBack, "token", token);
	}

	public void getGroupInfo(String token, String groupId, RequestCallBack<Object> callBack) {
		post("getGroupInfo", callBack, "token", token, "groupId", groupId);
	}

	public void createGroup(String token, String groupName, RequestCallBack<Object> callBack) {
		post("createGroup", callBack, "token", token, "groupName", groupName);
	}

	public void joinGroupBatch(String token, String userNames, String groupId, String fromId, String extraJson, String content, RequestCallBack<Object> callBack) {
		post("joinGroupBatch", callBack, "token", token, "userNames", userNames, "groupId", groupId, "fromId", fromId, "extraJson", extraJson, "content", content);
	}

	public void quitGroup(String token, String memberUserName, String groupId, RequestCallBack<Object> callBack) {
		post("quitGroup", callBack, "token", token, "memberUserName", memberUserName, "groupId", groupId);
	}

	public void searchUser(String token, String keyword, int pageNo, int pageSize, RequestCallBack<Object> callBack) {
		post("searchUser", callBack, "token", token, "keyword", keyword, "pageNo", pageNo, "pageSize", pageSize);
	}

	public void searchGroup(String token, String keyword, int pageNo, int pageSize, RequestCallBack<Object> callBack) {
		post("searchGroup", callBack, "token", token, "keyword", keyword, "pageNo", pageNo, "pageSize", pageSize);
	}

	public void contactSearch(String token, String keyword, int pageNo, int pageSize, RequestCallBack<Object> callBack) {
		post("contactSearch", callBack, "token", token, "keyword", keyword, "pageNo", pageNo, "pageSize", pageSize);
	}

	public void getContact(String token, String type, String id, String name, RequestCallBack<Object> callBack) {
		post("getContact", callBack, "token", token, "type", type, "id", id, "name", name);
	}

	// 企业用户：客户、商品、订单

	public void addCustomer(String token, int customerType, String code, String name, String manager, String tel, String address, RequestCallBack<Object> callBack) {
		post("addCustomer", callBack, "token", token, "customerType", customerType, "code", code, "name", name, "manager", manager, "tel", tel, "address", address);
	}

	public void GetCustomerList(String token, int type, String keyword, int minid, int pageSize, RequestCallBack<Object> callBack) {
		// Pages by minid together with pageSize, while searchUser and the other search methods
		// pass a page number.
		post("GetCustomerList", callBack, "token", token, "type", type, "keyword", keyword, "minid", minid, "pageSize", pageSize);
	}

	public void addGoodsInfo(String token, String code, String name, ArrayList<String> imagePaths, RequestCallBack<Object> callBack) {
		post("addGoodsInfo", callBack, "token", token, "code", code, "name", name, "imagePaths", imagePaths);
	}

	public void GetAuditedGoodsList(String token, int type, String keyword, int minid, int pageSize, RequestCallBack<Object> callBack) {
		post("GetAuditedGoodsList", callBack, "token", token, "type", type, "keyword", keyword, "minid", minid, "pageSize", pageSize);
	}

	public void getUnauditedGoodsList(String token, String keyword, int pageNo, int pageSize, RequestCallBack<Object> callBack) {
		post("getUnauditedGoodsList", callBack, "token", token, "keyword", keyword, "pageNo", pageNo, "pageSize", pageSize);
	}

	public void GetOrderList(String token, int billtype, String keyword, String yearmonth, int protype, int minid, int pageSize, RequestCallBack<Object> callBack) {
		// yearmonth is passed through as the given text. The int filters billtype and protype are
		// always sent, even when they are zero ("0").
		post("GetOrderList", callBack, "token", token, "billtype", billtype, "keyword", keyword, "yearmonth", yearmonth, "protype", protype, "minid", minid, "pageSize", pageSize);
	}

	public void GetOrderDetail(String token, int id, int type, int protype, RequestCallBack<Object> callBack) {
		post("GetOrderDetail", callBack, "token", token, "id", id, "type", type, "protype", protype);
	}

	public void AddOrder(String token, String custCode, String custName, String custManager, String custTel, String custAddress, double total, String detail, String entityCode, String entityName, String userRealName, String entityTel, String entityAddress, int billtype, int protype, RequestCallBack<Object> callBack) {
		// total is a double sent through String.valueOf, so 12.5 goes as "12.5" and 10 as "10.0".
		// detail is sent as one prebuilt string.
		post("AddOrder", callBack, "token", token, "custCode", custCode, "custName", custName, "custManager", custManager, "custTel", custTel, "custAddress", custAddress, "total", total, "detail", detail, "entityCode", entityCode, "entityName", entityName, "userRealName", userRealName, "entityTel", entityTel, "entityAddress", entityAddress, "billtype", billtype, "protype", protype);
	}

	public void SetOrderState(String token, int id, int protype, RequestCallBack<Object> callBack) {
		post("SetOrderState", callBack, "token", token, "id", id, "protype", protype);
	}

	public void sendMsg(String token, String fromUserName, String to1, String to2, String title, String content, String timeMillis, String type, RequestCallBack<Object> callBack) {
		post("sendMsg", callBack, "token", token, "fromUserName", fromUserName, "to1", to1, "to2", to2, "title", title, "content", content, "timeMillis", timeMillis, "type", type);
	}

	// 企业信息

	public void entityView(String token, String compIdOrId, RequestCallBack<Object> callBack) {
		post("entityView", callBack, "token", token, "compIdOrId", compIdOrId);
	}

	public void editEntity(String token, String compNo, String compName, String contact, String contactPhone, String address, String longitude, String latitude, RequestCallBack<Object> callBack) {
		post("editEntity", callBack, "token", token, "compNo", compNo, "compName", compName, "contact", contact, "contactPhone", contactPhone, "address", address, "longitude", longitude, "latitude", latitude);
	}

	public void uploadEntityImage(String token, String sname, String scnname, File jpeg, RequestCallBack<Object> callBack) {
		// jpeg is sent as the multipart field "file" alongside the sname and scnname fields.
		post("uploadEntityImage", callBack, "token", token, "sname", sname, "scnname", scnname, "jpeg", jpeg);
	}

	public void guanzhuEntity(String token, String compNo, int type, RequestCallBack<Object> callBack) {
		post("guanzhuEntity", callBack, "token", token, "compNo", compNo, "type", type);
	}

	public void entityList(String token, String keyword, int pageNo, int pageSize, RequestCallBack<Object> callBack) {
		post("entityList", callBack, "token", token, "keyword", keyword, "pageNo", pageNo, "pageSize", pageSize);
	}

	public void nearEntityList(String token, int pageNo, int pageSize, double longitude, double latitude, long distanceMetres, RequestCallBack<Object> callBack) {
		// Coordinates are doubles and distanceMetres is a long, each sent as its decimal string;
		// for example 500L goes as "500".
		post("nearEntityList", callBack, "token", token, "pageNo", pageNo, "pageSize", pageSize, "longitude", longitude, "latitude", latitude, "distanceMetres", distanceMetres);
	}

	public void guanzhuEntityList(String token, String keyword, int pageNo, int pageSize, RequestCallBack<Object> callBack) {
		post("guanzhuEntityList", callBack, "token", token, "keyword", keyword, "pageNo", pageNo, "pageSize", pageSize);
	}

	// 工作现场、通知

	public void getWorkSceneList2(String token, long id, int pageSize, int type, String compNo, String compName, String userName, String searchTime, RequestCallBack<Object> callBack) {
		// Null filters such as compNo, compName, userName or searchTime are left out of the form
		// rather than sent empty.
		post("getWorkSceneList2", callBack, "token", token, "id", id, "pageSize", pageSize, "type", type, "compNo", compNo, "compName", compName, "userName", userName, "searchTime", searchTime);
	}

	public void addWorkScene(String token, String userRealName, String portrait, String content, String latitude, String longitude, String address, ArrayList<String> images, String compNo, String compName, RequestCallBack<Object> callBack) {
		// images is expanded into one "file" part per path, with the add-image placeholder
		// dropped.
		post("addWorkScene", callBack, "token", token, "userRealName", userRealName, "portrait", portrait, "content", content, "latitude", latitude, "longitude", longitude, "address", address, "images", images, "compNo", compNo, "compName", compName);
	}

	public void sendNotification(String token, String usertype, String type, String cId, String title, String content, ArrayList<String> images, RequestCallBack<Object> callBack) {
		post("sendNotification", callBack, "token", token, "usertype", usertype, "type", type, "cId", cId, "title", title, "content", content, "images", images);
	}

	// 朋友圈

	public void listFriendGroup(String token, String from, long id, int pageSize, int type, RequestCallBack<Object> callBack) {
		// id is a long sent as its decimal text, so 0L goes as "0".
		post("listFriendGroup", callBack, "token", token, "from", from, "id", id, "pageSize", pageSize, "type", type);
	}

	public void listFriendGroupHome(String token, String from, String userName, long id, int pageSize, int type, RequestCallBack<Object> callBack) {
		post("listFriendGroupHome", callBack, "token", token, "from", from, "userName", userName, "id", id, "pageSize", pageSize, "type", type);
	}

	public void addFriendGroup(String token, String from, String userRealName, String portrait, String visibility, String content, String latitude, String longitude, String address, ArrayList<String> imagePaths, RequestCallBack<Object> callBack) {
		// imagePaths becomes one "file" part per real path. visibility and the other texts go as
		// plain fields, and null ones are dropped.
		post("addFriendGroup", callBack, "token", token, "from", from, "userRealName", userRealName, "portrait", portrait, "visibility", visibility, "content", content, "latitude", latitude, "longitude", longitude, "address", address, "imagePaths", imagePaths);
	}

	public void delFriendGroup(String token, String postId, RequestCallBack<Object> callBack) {
		post("delFriendGroup", callBack, "token", token, "postId", postId);
	}

	public void addComment(String token, String postId, String comment, String userRealName, String portrait, RequestCallBack<Object> callBack) {
		post("addComment", callBack, "token", token, "postId", postId, "comment", comment, "userRealName", userRealName, "portrait", portrait);
	}

	public void zanFriendGroup(String token, String postId, String type, RequestCallBack<Object> callBack) {
		post("zanFriendGroup", callBack, "token", token, "postId", postId, "type", type);
	}

	public void deleteComment(String token, String commentId, RequestCallBack<Object> callBack) {
		post("deleteComment", callBack, "token", token, "commentId", commentId);
	}

	/** 标记已读：把 detail 的 state 写回本地 tbl_notice */
	public void getNoticeDetail(NoticeDetail detail) {
		// Only the state column is written; the row's other columns stay as they are.
		ContentValues cv = new ContentValues();
		cv.put("state", detail.getState());
		// Runs on the calling thread and matches by id, so an id with no row changes nothing, and
		// no count is passed back.
		RegulatoryContext.dbHelper.getWritableDatabase().update("tbl_notice", cv, "id=?", new String[] { detail.getId() });
	}

	/** 从本地 tbl_notice 删除，返回删除的行数，出错返回 -1 */
	public int deleteNotice(NoticeDetail detail) {
		try {
			// Returns the number of rows removed, which is 0 when no row has this id.
			return RegulatoryContext.dbHelper.getWritableDatabase().delete("tbl_notice", "id=?", new String[] { detail.getId() });
		} catch (Exception e) {
			e.printStackTrace();
			// -1 lets the caller tell a database error apart from a delete that matched nothing.
			return -1;
		}
	}

	/** 本地 tbl_notice 中 userName 的第 pageNo 页（新的在前，标题含 keyword）放入 out */
	public boolean getNoticeList(int pageNo, int pageSize, String userName, ArrayList<NoticeDetail> out, String keyword) {
		// Uses the shared helper's readable database; only the cursor is closed here, not the
		// database.
		SQLiteDatabase db = RegulatoryContext.dbHelper.getReadableDatabase();
		Cursor c = null;
		try {
			// The offset is (pageNo - 1) * pageSize, so pages start at 1: pageNo 3 with pageSize
			// 10 skips 20 rows and returns rows 21 to 30, newest time first.
			c = db.rawQuery("select * from tbl_notice where who = ? and title like ? order by time desc limit ? offset ?",
					new String[] { userName, "%" + keyword + "%", String.valueOf(pageSize), String.valueOf((pageNo - 1) * pageSize) });
			// Rows are appended to out, so entries already in it are kept and a second page lands
			// after the first.
			while (c.moveToNext()) {
				NoticeDetail nd = new NoticeDetail();
				// Columns are looked up by name, so the table must have id, sendId, title,
				// content, time and state columns.
				nd.setId(c.getString(c.getColumnIndex("id")));
				nd.setSendId(c.getString(c.getColumnIndex("sendId")));
				nd.setTitle(c.getString(c.getColumnIndex("title")));
				nd.setContent(c.getString(c.getColumnIndex("content")));
				nd.setTime(c.getString(c.getColumnIndex("time")));
				nd.setState(c.getString(c.getColumnIndex("state")));
				out.add(nd);
			}
			// true means the query ran, even when it found no rows and out is unchanged.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// On error, out may already hold the rows read before the failure.
			return false;
		} finally {
			if (c != null) {
				// The cursor is closed whenever it was opened, including when reading it throws.
				c.close();
			}
		}
	}
}
