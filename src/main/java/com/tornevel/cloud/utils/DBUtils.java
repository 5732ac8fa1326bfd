/*
 * Static helpers over the app's SQLite tables: saved logins, per-user message records, friend
 * notices and friend lists. Most methods open the database through RegulatoryContext.dbHelper, and
 * three use the DBHelper passed in. Query methods close their cursor in finally. When there are no
 * rows or an exception occurs they return null for lists, or 0, "" or false, and exceptions are
 * printed rather than rethrown.
 */
package com.tornevel.cloud.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.database.DBHelper;
import com.tornevel.cloud.model.FriendNotice;
import com.tornevel.cloud.model.LoginUser;
import com.tornevel.cloud.model.RongIMMessage_1;
import com.tornevel.cloud.model.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DBUtils {

	/**
	 * 查询数据表记录数量
	 * 
	 * @param tabName
	 *            表名
	 * @param helper
	 *            DBHelper
	 * @return
	 */
	public static int searchTableCount(String tabName, DBHelper helper) {
		int countNum = 0;
		Cursor cursor = null;
		SQLiteDatabase db = helper.getWritableDatabase();
		String sql = "select count(*) from " + tabName;
		cursor = db.rawQuery(sql, null);
		// count(*) yields one row. If the cursor cannot move to it, the result stays 0.
		if (cursor != null && cursor.moveToFirst()) {
			countNum = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return countNum;
	}

	/**
	 * 清空数据表记录
	 * 
	 * @param tabName
	 *            表名
	 * @param helper
	 *            DBHelper
	 */

	public static void cleanTable(String tabName, DBHelper helper) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// A null where clause deletes every row. The database is then closed.
		db.delete(tabName, null, null);
		db.close();
	}

	/**
	 * Upsert keyed on username. It scans saved logins newest first and takes the _id of the first
	 * matching row. A match is updated with the new password, userinfo and time, keeping its
	 * input_username. With no match, a fresh row with all five columns is inserted.
	 */
	public static void saveUser(String input_username, String username,
			String password, String userinfo) {
		Cursor cursor = null;
		SQLiteDatabase db = RegulatoryContext.dbHelper
				.getWritableDatabase();
		try {
			String sql = "select * from tbl_login_user order by createtime desc";
			cursor = db.rawQuery(sql, null);
			// This format sorts as text in time order, which the "order by createtime desc"
			// queries depend on.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			ContentValues cv = new ContentValues();
			// An empty table skips the scan and goes straight to insert.
			if (cursor.getCount() > 0) {
				int index = -1;
				while (cursor.moveToNext()) {
					String usernameT = cursor.getString(cursor
							.getColumnIndex("username"));
					if (username.equals(usernameT)) {
						index = cursor.getInt(cursor.getColumnIndex("_id"));
						break;
					}
				}
				if (index > -1) {
					cv.put("username", username);
					cv.put("password", password);
					cv.put("userinfo", userinfo);
					cv.put("createtime", sdf.format(new Date()));
					// Refreshing createtime moves this user to the top of getLoginUserList's
					// order.
					db.update("tbl_login_user", cv, " _id = ?",
							new String[] { String.valueOf(index) });
				} else {
					cv.put("input_username", input_username);
					cv.put("username", username);
					cv.put("password", password);
					cv.put("userinfo", userinfo);
					cv.put("createtime", sdf.format(new Date()));
					db.insert("tbl_login_user", null, cv);
				}

			} else {
				cv.put("input_username", input_username);
				cv.put("username", username);
				cv.put("password", password);
				cv.put("userinfo", userinfo);
				cv.put("createtime", sdf.format(new Date()));
				db.insert("tbl_login_user", null, cv);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	/**
	 * Returns saved logins newest first, or null rather than an empty list when the table is empty
	 * or the query fails.
	 */
	public static ArrayList<LoginUser> getLoginUserList() {

		Cursor cursor = null;
		SQLiteDatabase db = RegulatoryContext.dbHelper
				.getWritableDatabase();
		try {
			String sql = "select * from tbl_login_user order by createtime desc";
			cursor = db.rawQuery(sql, null);

			if (cursor.getCount() > 0) {
				ArrayList<LoginUser> data = new ArrayList<LoginUser>();
				Gson gson = new Gson();
				while (cursor.moveToNext()) {
					LoginUser user = new LoginUser();
					user.setInput_username(cursor.getString(cursor
							.getColumnIndex("input_username")));
					user.setUsername(cursor.getString(cursor
							.getColumnIndex("username")));
					user.setPassword(cursor.getString(cursor
							.getColumnIndex("password")));
					user.setId(cursor.getString(cursor.getColumnIndex("_id")));
					// Portrait comes from the stored userinfo JSON. If parsing fails or yields
					// null, the portrait stays unset but the user is still added.
					try {
						User myuser = gson.fromJson(cursor.getString(cursor
								.getColumnIndex("userinfo")), User.class);
						if (myuser != null) {
							user.setPortrait(myuser.getPortrait());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					data.add(user);
				}
				return data;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * 删除已经登录过的用户
	 * 
	 * @param id
	 * @return
	 */
	public static int deleteLoginUser(String id) {
		SQLiteDatabase db = RegulatoryContext.dbHelper
				.getWritableDatabase();
		// Returns the number of rows deleted, 0 when no row has that id.
		return db.delete("tbl_login_user", "_id = ?", new String[] { id });
	}

	public static int deleteLoginUserByUserName(String username) {
		SQLiteDatabase db = RegulatoryContext.dbHelper
				.getWritableDatabase();
		return db.delete("tbl_login_user", "username = ?",
				new String[] { username });
	}

	/**
	 * 获取RongIM的未读消息数量
	 * 
	 * @param who
	 *            自己的id
	 * @param helper
	 * @return
	 */
	public static int countRongIMMessage_1(String who, DBHelper helper) {
		int countNum = 0;
		Cursor cursor = null;
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			// State '0' marks unread rows. updateRongIMMessage_1 sets them to '1'.
			String sql = "select count(*) from tbl_rong_im_1 where state = '0' and who = ?";
			cursor = db.rawQuery(sql, new String[] { String.valueOf(who) });
			if (cursor != null && cursor.moveToFirst()) {
				countNum = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return countNum;
	}

	/**
	 * 获取RongIM最新一条未读消息的头像
	 * 
	 * @param who
	 *            自己的id
	 * @param helper
	 * @return
	 */
	public static String getLatestOfRongIMMessage_1(String who, DBHelper helper) {
		String portrait = "";
		Cursor cursor = null;
		SQLiteDatabase db = RegulatoryContext.dbHelper
				.getReadableDatabase();
		try {
			String sql = "select * from tbl_rong_im_1 where state = '0' and who = ? order by time desc";
			cursor = db.rawQuery(sql, new String[] { String.valueOf(who) });
			if (cursor.getCount() > 0) {
				// The loop breaks after the first row, so with time descending this is the newest
				// unread portrait. If there are none, it returns "".
				while (cursor.moveToNext()) {
					portrait = cursor.getString(cursor.getColumnIndex("portrait"));
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return portrait;
	}

	/**
	 * 将指定用户的未读消息状态置为已读
	 * 
	 * @param who
	 */
	public static void updateRongIMMessage_1(String who) {
		SQLiteDatabase db = RegulatoryContext.dbHelper
				.getReadableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("state", "1");
		String where = "who=?";
		String[] whereclause = { who };
		// Every row for this user is set to state 1, already-read rows included. Afterwards
		// countRongIMMessage_1 returns 0 for them.
		db.update("tbl_rong_im_1", cv, where, whereclause);
	}

	/**
	 * 获取指定用户的圈子动态消息(含已读)
	 * 
	 * @param who
	 *            自己的用户名
	 * @return
	 */
	public static ArrayList<RongIMMessage_1> getRongIMMessage_1List(String who) {
		Cursor cursor = null;
		SQLiteDatabase db = RegulatoryContext.dbHelper
				.getReadableDatabase();
		try {
			String sql = "select * from tbl_rong_im_1 where who = ? order by time desc";
			cursor = db.rawQuery(sql, new String[] { String.valueOf(who) });

			// Read and unread rows are both returned, newest first. The result is null when there
			// are none.
			if (cursor.getCount() > 0) {
				ArrayList<RongIMMessage_1> data = new ArrayList<RongIMMessage_1>();
				while (cursor.moveToNext()) {
					RongIMMessage_1 msg = new RongIMMessage_1();
					msg.setType(cursor.getString(cursor.getColumnIndex("type")));
					msg.setUserRealName(cursor.getString(cursor
							.getColumnIndex("userRealName")));
					msg.setTime(cursor.getString(cursor.getColumnIndex("time")));
					msg.setPortrait(cursor.getString(cursor
							.getColumnIndex("portrait")));
					msg.setComment(cursor.getString(cursor
							.getColumnIndex("comment")));
					data.add(msg);
				}
				return data;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * 获取所有的好友通知消息
	 * 
	 * @param who
	 *            ,谁要看通知
	 * @return
	 */
	public static ArrayList<FriendNotice> getFriendNoticeList(String who) {
		Cursor cursor = null;
		SQLiteDatabase db = RegulatoryContext.dbHelper
				.getWritableDatabase();
		try {
			String sql = "select * from tbl_friend_notice where who = ? order by createtime desc";
			cursor = db.rawQuery(sql, new String[] { String.valueOf(who) });

			// Returns null, not an empty list, when this user has no notices.
			if (cursor.getCount() > 0) {
				ArrayList<FriendNotice> data = new ArrayList<FriendNotice>();
				while (cursor.moveToNext()) {
					FriendNotice fn = new FriendNotice();
					fn.set_id(cursor.getString(cursor.getColumnIndex("_id")));
					fn.setContent(cursor.getString(cursor
							.getColumnIndex("content")));
					fn.setCreatetime(cursor.getString(cursor
							.getColumnIndex("createtime")));
					fn.setFlag(cursor.getString(cursor.getColumnIndex("flag")));
					fn.setPortrait(cursor.getString(cursor
							.getColumnIndex("portrait")));
					fn.setState(cursor.getString(cursor.getColumnIndex("state")));
					fn.setUserName(cursor.getString(cursor
							.getColumnIndex("userName")));
					fn.setUserRealName(cursor.getString(cursor
							.getColumnIndex("userRealName")));
					fn.setWho(cursor.getString(cursor.getColumnIndex("who")));
					data.add(fn);
				}
				return data;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * 接受请求，更新好友通知状态
	 * 
	 * @param _id
	 * @return
	 */
	public static int acceptNewFriend(String _id) {
		SQLiteDatabase db = RegulatoryContext.dbHelper
				.getWritableDatabase();
		ContentValues cv = new ContentValues();
		// Flag "2" records an accepted request; rejectNewFriend writes "1". Both return the number
		// of rows updated, 0 for an unknown _id.
		cv.put("flag", "2");
		return db.update("tbl_friend_notice", cv, " _id = ?",
				new String[] { _id });
	}

	/**
	 * 拒绝请求，更新好友通知状态
	 * 
	 * @param _id
	 * @return
	 */
	public static int rejectNewFriend(String _id) {
		SQLiteDatabase db = RegulatoryContext.dbHelper
				.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("flag", "1");
		return db.update("tbl_friend_notice", cv, " _id = ?",
				new String[] { _id });
	}

	/**
	 * 检查指定用户是否已是好友
	 * 
	 * @param who
	 * @param friendUserName
	 */
	public static boolean checkIsMyFriend(String who, String friendUserName) {
		Cursor cursor = null;
		SQLiteDatabase db = RegulatoryContext.dbHelper
				.getReadableDatabase();
		try {
			String sql = "select * from tbl_friends where username = ? and who = ?";
			cursor = db.rawQuery(sql, new String[] {
					String.valueOf(friendUserName), String.valueOf(who) });
			// Returning inside try still runs the finally block, so the cursor is closed on every
			// path.
			int count = cursor.getCount();
			if (count > 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}
}
