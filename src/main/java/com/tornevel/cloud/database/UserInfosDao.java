/*
 * Maps UserInfos objects to and from USER_INFOS rows for greenDAO. Properties fixes each column's
 * position, and bindValues and readEntity follow the same order: userid, username, portrait,
 * status. The string userid is the primary key, so the SQLite row id is never written back after
 * an insert.
 */
package com.tornevel.cloud.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * greenDAO DAO of table USER_INFOS, keyed by userid.
 */
public class UserInfosDao extends AbstractDao<UserInfos, String> {

	public static final String TABLENAME = "USER_INFOS";

	public static class Properties {
		/**
		 * The ordinal in each Property must match the binding and cursor positions below; changing
		 * one without the others mixes up the columns.
		 */
		public final static Property Userid = new Property(0, String.class, "userid", true, "USERID");
		public final static Property Username = new Property(1, String.class, "username", false, "USERNAME");
		public final static Property Portrait = new Property(2, String.class, "portrait", false, "PORTRAIT");
		public final static Property Status = new Property(3, String.class, "status", false, "STATUS");
	}

	public UserInfosDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		// With ifNotExists false, creation fails if the table already exists.
		db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "")
				+ "'USER_INFOS' ('USERID' TEXT PRIMARY KEY NOT NULL ,'USERNAME' TEXT,'PORTRAIT' TEXT,'STATUS' TEXT);");
	}

	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'USER_INFOS'");
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, UserInfos entity) {
		// Clearing first matters because the statement is reused: a null field is skipped below
		// and must bind as NULL, not keep the previous entity's value.
		stmt.clearBindings();
		String[] values = { entity.getUserid(), entity.getUsername(), entity.getPortrait(), entity.getStatus() };
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null) {
				// SQLite parameters are 1-based, so array slot 0 (userid) binds to parameter 1.
				stmt.bindString(i + 1, values[i]);
			}
		}
	}

	@Override
	protected String readKey(Cursor cursor, int offset) {
		return cursor.isNull(offset) ? null : cursor.getString(offset);
	}

	@Override
	protected UserInfos readEntity(Cursor cursor, int offset) {
		UserInfos entity = new UserInfos();
		readEntity(cursor, entity, offset);
		return entity;
	}

	@Override
	protected void readEntity(Cursor cursor, UserInfos entity, int offset) {
		// offset is where this entity's columns start in the cursor, which can be past 0 when the
		// query selects other columns first.
		entity.setUserid(cursor.isNull(offset) ? null : cursor.getString(offset));
		entity.setUsername(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setPortrait(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		entity.setStatus(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
	}

	@Override
	protected String updateKeyAfterInsert(UserInfos entity, long rowId) {
		return entity.getUserid();
	}

	@Override
	public String getKey(UserInfos entity) {
		return entity == null ? null : entity.getUserid();
	}

	@Override
	protected boolean isEntityUpdateable() {
		return true;
	}
}
