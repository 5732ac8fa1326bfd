/*
 * Defines the app's local SQLite schema through SQLiteOpenHelper. The framework calls onCreate on
 * a new database, and onUpgrade or onDowngrade when the stored version differs from the one passed
 * to the constructor. All three paths use the same CREATE strings, so a table is always rebuilt
 * with its current column list. Schema changes here drop and recreate tables rather than alter
 * them, so the rows in each affected table are not kept.
 */
package com.tornevel.cloud.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	/**
	 * Only tbl_login_user and tbl_friend_notice declare a primary key. The other tables have no
	 * key or constraint, so they accept duplicate rows. The who column is on the friends, group,
	 * notice, rong_im and friend_notice tables, but not on the stranger, news or login user
	 * tables.
	 */
	private String friendsSql = "create table tbl_friends (id TEXT, username TEXT, userrealname TEXT, password TEXT,address TEXT, phonenumber TEXT, birthday TEXT, sex TEXT, createtime TEXT, updatetime TEXT, portrait TEXT, rytoken TEXT,token TEXT,who TEXT)";
	private String strangerSql = "create table tbl_stranger (id TEXT, username TEXT, userrealname TEXT, password TEXT,address TEXT, phonenumber TEXT, birthday TEXT, sex TEXT, createtime TEXT, updatetime TEXT, portrait TEXT, rytoken TEXT,token TEXT)";
	private String groupSql = "create table tbl_group ( id TEXT, groupname TEXT, createtime TEXT, username TEXT, groupicon TEXT, who TEXT )";
	private String strangerGroupSql = "create table tbl_stranger_group ( id TEXT, groupname TEXT, createtime TEXT, username TEXT, groupicon TEXT  )";
	private String noticeSql = "create table tbl_notice ( id TEXT, sendId TEXT, title TEXT, content TEXT, time timestamp, type TEXT, state TEXT, who TEXT )";
	private String newsSql = "create table tbl_news ( id char(100), title TEXT, imgurl TEXT, httpurl TEXT, type char(50) )";

	private String version2Sql = "create table tbl_rong_im_1 (id char(100), type char(50), commentId char(50), userName TEXT, userRealName TEXT, time timestamp, portrait TEXT, comment TEXT, state TEXT, who TEXT)";

	private String loginuserSql = "create table tbl_login_user (_id INTEGER PRIMARY KEY ,input_username TEXT, username TEXT, password TEXT, userinfo TEXT, createtime timestamp)";

	private String friendnoticeSql = "create table tbl_friend_notice (_id INTEGER PRIMARY KEY ,userName TEXT, userRealName TEXT, portrait TEXT, content TEXT, state TEXT, flag TEXT, who TEXT, createtime timestamp)";

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(friendsSql);
		db.execSQL(strangerSql);
		db.execSQL(groupSql);
		db.execSQL(strangerGroupSql);
		db.execSQL(noticeSql);
		db.execSQL(newsSql);
		db.execSQL(version2Sql);
		db.execSQL(loginuserSql);
		db.execSQL(friendnoticeSql);
	}

	/**
	 * Declared synchronized so that concurrent callers on the same helper instance open the
	 * database one at a time.
	 */
	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		return super.getReadableDatabase();
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		return super.getWritableDatabase();
	}

	/**
	 * The loop runs once for each version step after oldVersion. A jump from 2 to 5 applies cases
	 * 3, 4 and 5 in that order, so tbl_login_user is dropped and recreated twice in one run. Steps
	 * above 5 match no case and change nothing.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// apply each schema step between the old and the new version
		for (int i = oldVersion + 1; i <= newVersion; i++) {
			switch (i) {
			case 2:
				db.execSQL("DROP TABLE IF EXISTS tbl_rong_im_1;");
				db.execSQL(version2Sql);
				break;
			case 3:
				db.execSQL("DROP TABLE IF EXISTS tbl_login_user;");
				db.execSQL(loginuserSql);
				break;
			case 4:
				db.execSQL("DROP TABLE IF EXISTS tbl_friend_notice;");
				db.execSQL(friendnoticeSql);
				break;
			case 5:
				db.execSQL("DROP TABLE IF EXISTS tbl_login_user;");
				db.execSQL(loginuserSql);
				break;
			}

		}
	}

	/**
	 * Any move to a lower version drops all nine tables and recreates them from the current
	 * strings. Every locally stored row is lost, whatever the two version numbers are.
	 */
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS tbl_friend_notice;");
		db.execSQL("DROP TABLE IF EXISTS tbl_login_user;");
		db.execSQL("DROP TABLE IF EXISTS tbl_rong_im_1;");
		db.execSQL("DROP TABLE IF EXISTS tbl_friends;");
		db.execSQL("DROP TABLE IF EXISTS tbl_stranger;");
		db.execSQL("DROP TABLE IF EXISTS tbl_group;");
		db.execSQL("DROP TABLE IF EXISTS tbl_stranger_group;");
		db.execSQL("DROP TABLE IF EXISTS tbl_notice;");
		db.execSQL("DROP TABLE IF EXISTS tbl_news;");
		db.execSQL(friendsSql);
		db.execSQL(strangerSql);
		db.execSQL(groupSql);
		db.execSQL(strangerGroupSql);
		db.execSQL(noticeSql);
		db.execSQL(newsSql);
		db.execSQL(version2Sql);
		db.execSQL(loginuserSql);
		db.execSQL(friendnoticeSql);
	}
}
