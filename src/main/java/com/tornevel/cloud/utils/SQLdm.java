/*
 * Opens one process-wide SQLite region database and, on first use, fills its region table from
 * assets/region.csv. openDatabase reuses the static handle while it is open and otherwise reopens
 * the file under a class lock. Only after reopening does it check the version. importRegions
 * creates the table, inserts the rows and sets version 1, all in one transaction.
 */
package com.tornevel.cloud.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 省市县区域数据库：首次打开时由assets/region.csv（区域编码,名称,上级编码,排序）建成region表。
 */
public class SQLdm {
	private static final String DB_NAME = "region.db";
	private static SQLiteDatabase database;

	public SQLiteDatabase openDatabase(Context context) {
		synchronized (SQLdm.class) {
			if (database == null || !database.isOpen()) {
				File file = context.getDatabasePath(DB_NAME);
				file.getParentFile().mkdirs();
				database = SQLiteDatabase.openOrCreateDatabase(file, null);
				// SQLite starts a new file at version 0, so 0 means no import has committed yet.
				if (database.getVersion() == 0) {
					importRegions(context, database);
				}
			}
			return database;
		}
	}

	private static void importRegions(Context context, SQLiteDatabase db) {
		db.beginTransaction();
		try {
			db.execSQL("create table region (id INTEGER PRIMARY KEY, stepcode TEXT, stepname TEXT, parentstepcode TEXT, paixu TEXT)");
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("region.csv"), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// Each line needs at least four comma-separated fields; a shorter line throws,
					// the transaction is not marked successful, and both the table and the version
					// roll back, so the next open retries the import.
					String[] cols = line.split(",");
					ContentValues cv = new ContentValues();
					cv.put("stepcode", cols[0]);
					cv.put("stepname", cols[1]);
					cv.put("parentstepcode", cols[2]);
					cv.put("paixu", cols[3]);
					db.insert("region", null, cv);
				}
			} finally {
				reader.close();
			}
			db.setVersion(1);
			db.setTransactionSuccessful();
		} catch (IOException e) {
			throw new IllegalStateException("region.csv", e);
		} finally {
			db.endTransaction();
		}
	}
}
