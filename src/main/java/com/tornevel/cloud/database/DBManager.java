/*
 * Lazily creates one shared greenDAO session over userinfos.db and hands the same session to every
 * caller.
 */
package com.tornevel.cloud.database;

import android.content.Context;

/**
 * Holds the one greenDAO session of the user-info database.
 */
public class DBManager {
	private static DBManager instance;
	private final DaoSession daoSession;

	private DBManager(Context context) {
		// Passes the application context so the long-lived helper does not keep an activity alive;
		// the database is opened writable on first use.
		DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(context.getApplicationContext(), "userinfos.db");
		daoSession = new DaoMaster(helper.getWritableDatabase()).newSession();
	}

	public static synchronized DBManager getInstance(Context context) {
		if (instance == null) {
			instance = new DBManager(context);
		}
		return instance;
	}

	public DaoSession getDaoSession() {
		return daoSession;
	}
}
