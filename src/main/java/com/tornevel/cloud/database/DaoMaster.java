/*
 * Binds greenDAO to a SQLite database at schema version 1 with one registered DAO, UserInfosDao,
 * and builds sessions from it. Its OpenHelper creates the table on first open.
 */
package com.tornevel.cloud.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
	public static final int SCHEMA_VERSION = 1;

	public DaoMaster(SQLiteDatabase db) {
		super(db, SCHEMA_VERSION);
		registerDaoClass(UserInfosDao.class);
	}

	@Override
	public DaoSession newSession() {
		// Default sessions use a session-wide identity scope, so loading the same key twice in one
		// session gives back the same object.
		return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
	}

	@Override
	public DaoSession newSession(IdentityScopeType type) {
		return new DaoSession(db, type, daoConfigMap);
	}

	public static class OpenHelper extends SQLiteOpenHelper {

		public OpenHelper(Context context, String name) {
			super(context, name, null, SCHEMA_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			UserInfosDao.createTable(db, false);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops USER_INFOS and recreates it empty, so stored rows do not
			// survive an upgrade.
			UserInfosDao.dropTable(db, true);
			onCreate(db);
		}
	}
}
