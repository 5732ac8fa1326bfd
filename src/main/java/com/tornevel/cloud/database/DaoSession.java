/*
 * Holds the UserInfos DAO for one session, and each session gets its own copy of the DAO
 * configuration.
 */
package com.tornevel.cloud.database;

import java.util.Map;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

	private final UserInfosDao userInfosDao;

	public DaoSession(SQLiteDatabase db, IdentityScopeType type,
			Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
		super(db);
		// Cloning keeps this session's identity scope separate from other sessions built from the
		// same DaoMaster map.
		DaoConfig userInfosDaoConfig = daoConfigMap.get(UserInfosDao.class).clone();
		userInfosDaoConfig.initIdentityScope(type);
		userInfosDao = new UserInfosDao(userInfosDaoConfig, this);
		registerDao(UserInfos.class, userInfosDao);
	}

	public UserInfosDao getUserInfosDao() {
		return userInfosDao;
	}
}
