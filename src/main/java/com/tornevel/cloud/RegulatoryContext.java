/*
 * Holds app-wide state for a chat client built on RongIM: the logged-in user restored from shared
 * preferences, the server API, a SQLite helper and a UserInfos DAO. User and group lookups read
 * local tables first (tbl_friends, tbl_stranger, tbl_group, tbl_stranger_group). When nothing is
 * found, they return a placeholder named "未知" and start an asynchronous server fetch. That fetch
 * writes the stranger tables and refreshes the RongIM cache, so a later lookup finds the data
 * locally. refreshFriendList and refreshGroupList replace the current user's rows from the server.
 * init must run before anything else, and every server call and URL build needs a non-null current
 * user.
 */
package com.tornevel.cloud;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.tornevel.cloud.activity.SOSOLocationActivity;
import com.tornevel.cloud.common.RegulatoryApi;
import com.tornevel.cloud.database.DBHelper;
import com.tornevel.cloud.database.DBManager;
import com.tornevel.cloud.database.UserInfos;
import com.tornevel.cloud.database.UserInfosDao;
import com.tornevel.cloud.model.MyGroup;
import com.tornevel.cloud.model.User;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton reached through getInstance; the static dbHelper is shared with the static list
 * readers below.
 */
public class RegulatoryContext {
	/**
	 * Set by the private constructor itself and by init, so getInstance returns the instance that
	 * init built.
	 */
	private static RegulatoryContext mDemoContext;
	/**
	 * Static so getSystemGroupList and getSystemFriends can query without an instance; null until
	 * init runs.
	 */
	public static DBHelper dbHelper;
	/**
	 * Null when no user was saved under "LONGIN_USER"; methods that build portrait URLs or send a
	 * token dereference it.
	 */
	private User currentUser;
	private SharedPreferences mPreferences;
	private RegulatoryApi api;
	public Context mContext;
	private ArrayList<UserInfo> mUserInfos = new ArrayList<>();
	/**
	 * 本地资源目录
	 */
	private String mResourceDir;


	/**
	 * DAO over UserInfos rows that pair a user id with a status string; used by the status and
	 * lookup methods near the end.
	 */
	private UserInfosDao mUserInfosDao;

	/**
	 * LocationCallback 上下文 , 用于地理位置
	 */
	private RongIM.LocationProvider.LocationCallback mLastLocationCallback;

	/**
	 * Supplied from outside through setGroupMap; while null, getGroupNameById returns null.
	 */
	private HashMap<String, Group> groupMap;
	/**
	 * Leaves every field null; reached only through getInstance when init has not run.
	 */
	private RegulatoryContext() {
	}
	/**
	 * Preferences and the database helper must be ready before the saved user is read and the DAO
	 * is fetched below.
	 */
	private RegulatoryContext(Context context) {
		mContext = context;
		mDemoContext = this;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		api = new RegulatoryApi(context);

		// Routes RongIM location requests to the inner LocationProvider, which opens
		// SOSOLocationActivity.
		RongIM.setLocationProvider(new LocationProvider());

		// Opens the database file "tbl"-table store named tornevel.db3 at schema version 5;
		// creation and upgrades are left to DBHelper.
		dbHelper = new DBHelper(mContext, "tornevel.db3", null, 5);
		// Because mDemoContext already holds this object, rc is this instance, and its preferences
		// were set above.
		RegulatoryContext rc = RegulatoryContext.getInstance();
		// The saved user is Gson JSON; the empty default means no user is restored and currentUser
		// stays null.
		String userStr = rc.getSharedPreferences().getString(
				"LONGIN_USER", "");
		Gson gson = new Gson();
		if(!TextUtils.isEmpty(userStr)){
			currentUser = gson.fromJson(userStr, User.class);
		}
		mUserInfosDao = DBManager.getInstance(mContext).getDaoSession().getUserInfosDao();
	}
	
	/**
	 * If init has not run, this creates a bare instance whose context, preferences, API, DAO and
	 * dbHelper are all null.
	 */
	public static RegulatoryContext getInstance(){
		if(mDemoContext == null){
			mDemoContext = new RegulatoryContext();
		}
		return mDemoContext;
	}

	/**
	 * Each call builds a fresh instance, a new DBHelper and a new API object, and replaces the
	 * previous singleton.
	 */
	public static void init(Context context) {
		mDemoContext = new RegulatoryContext(context);
	}
	public RegulatoryApi getRegulatoryApi(){
		return api;
	}
	public User getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(User currentUser) {
		this.currentUser = currentUser;
	}
	
	public SharedPreferences getSharedPreferences(){
		return mPreferences;
	}
	
	public void setSharedPreferences(SharedPreferences sharedPreferences){
		mPreferences = sharedPreferences;
	}

	public ArrayList<UserInfo> fromSystemFriendsToRyUserInfos(ArrayList<User> friends){
		ArrayList<UserInfo> ryUserInfos = null;
		if(friends==null) return ryUserInfos;

		ryUserInfos = new ArrayList<>();
		for(User sysFriend:friends){
			UserInfo usr = new UserInfo(String.valueOf(sysFriend.getUserName()), sysFriend.getUserRealName(), Uri.parse(this.currentUser.getHttppath()+sysFriend.getPortrait()));
			ryUserInfos.add(usr);
		}
		return ryUserInfos;
	}
	/**
	 * Resolution order: the logged-in user, then the four fixed system ids, then a local friend
	 * row, then a local stranger row. If none matches, the result is a placeholder and a server
	 * refresh is started.
	 */
	public UserInfo getUserInfoById(String userId){
		UserInfo userReturn = null;
		// With no current user, the own-user match, the database lookup and the server refresh are
		// skipped; the fixed system ids still resolve.
		if(this.currentUser != null && userId.equals(this.currentUser.getUserName())){
			userReturn = new UserInfo(userId, this.currentUser.getUserRealName(), Uri.parse(this.currentUser.getHttppath() + this.currentUser.getPortrait()));
		} else if (userId.equals("KEFU1455704436841")) {
			userReturn = new UserInfo(userId, "在线专家",null);
		} else if (userId.equals("yanzhengxiaoxi")) {
			userReturn = new UserInfo("yanzhengxiaoxi", "验证消息",Uri.parse("http://appserver.example/images/notice.png"));
		} else if (userId.equals("shiyaoxinwen")) {
			userReturn = new UserInfo("shiyaoxinwen", "食药新闻",Uri.parse("http://appserver.example/images/news.png"));
		} else if (userId.equals("tongzhigonggao")) {
			userReturn = new UserInfo("tongzhigonggao", "通知",Uri.parse("http://appserver.example/images/notification.png"));
		} else if (this.currentUser != null) {
			//从本地数据库读取
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor c = null;
			try {
				String sql = "select * from tbl_friends where who = ? and username = ?";
				c = db.rawQuery(sql, new String[]{this.currentUser.getUserName(), userId});
				if (c != null && c.getCount() > 0) {
					// If several rows match, the loop keeps the last one.
					while (c.moveToNext()) {
						userReturn = new UserInfo(userId, c.getString(c.getColumnIndex("userrealname")), Uri.parse(this.currentUser.getHttppath() + c.getString(c.getColumnIndex("portrait"))));
					}
				}else{
					// Stranger rows are not keyed by owner, so they are shared by every account
					// that has used this database.
					sql = "select * from tbl_stranger where username = ?";
					c = db.rawQuery(sql, new String[]{userId});
					if(c != null && c.getCount() > 0){
						while (c.moveToNext()) {
							userReturn = new UserInfo(userId, c.getString(c.getColumnIndex("userrealname")), Uri.parse(this.currentUser.getHttppath() + c.getString(c.getColumnIndex("portrait"))));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		//如果还是为空，直接从服务器读取，并存入本地数据库
		if(userReturn==null) {
			// The caller gets the "未知" placeholder immediately. refreshUserInfo later stores the
			// real data and pushes it into the RongIM cache, so the next lookup resolves locally.
			userReturn = new UserInfo(userId, "未知", null);
			if(this.currentUser != null){
				refreshUserInfo(userId);
			}
		}
		return userReturn;
	}


	/**
	 获取本地资源文件目录（mResourceDir）
	 **/
	public String getFileSysDir(String dirPath){
		File dir;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			dir = Environment.getExternalStorageDirectory();
		}else{
			dir = mContext.getFilesDir();
		}
		File appDir =new File(dir,"EatMedicineHui");
		File resourceFile=new File(appDir,dirPath);

		if(!resourceFile.exists()){
			// The mkdirs result is not checked, so the returned path can name a directory that
			// does not exist.
			resourceFile.mkdirs();
			mResourceDir = resourceFile.getAbsolutePath();
		}else{
			mResourceDir = resourceFile.getAbsolutePath();
		}
		return mResourceDir;
	}

	
	/**
	 * Returns an empty list when the owner has no rows or the query throws. Icons are the raw
	 * stored values, without the httppath prefix that getGroupById adds.
	 */
	public static ArrayList<MyGroup> getSystemGroupList(String who){
		ArrayList<MyGroup> myGroups = new ArrayList<>();
		 //从本地数据库读取
		SQLiteDatabase db = dbHelper.getReadableDatabase(); 
		Cursor c = null;
        try {
        	String sql = "select * from tbl_group where who = ?";
            c = db.rawQuery(sql, new String[]{who});
            if(c.getCount()>0){
            	while(c.moveToNext()){
            		MyGroup group = new MyGroup();
            		group.setId(c.getString(c.getColumnIndex("id")));
            		group.setGroupName(c.getString(c.getColumnIndex("groupname")));
            		group.setGroupIcon(c.getString(c.getColumnIndex("groupicon")));
            		myGroups.add(group);
            	}
            }
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return myGroups;
	}

	/**
	 * Returns the owner's friends as bare User objects with only name, real name and raw portrait
	 * set; returns an empty list when there are none or an error occurs.
	 */
	public static ArrayList<User> getSystemFriends(String who){
		ArrayList<User> myFriends = new ArrayList<>();
		 //从本地数据库读取
		SQLiteDatabase db = dbHelper.getReadableDatabase(); 
		Cursor c = null;
        try {
        	String sql = "select * from tbl_friends where who = ?";
            c = db.rawQuery(sql, new String[]{who});
            if(c.getCount()>0){
            	while(c.moveToNext()){
            		User myUser = new User();
            		myUser.setUserName(c.getString(c.getColumnIndex("username")));
            		myUser.setUserRealName(c.getString(c.getColumnIndex("userrealname")));
            		myUser.setPortrait(c.getString(c.getColumnIndex("portrait")));
            		myFriends.add(myUser);
            	}
            }
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return myFriends;
	}
	
	/**
	 * Returns the current user's friends as RongIM UserInfo objects with full portrait URLs. A
	 * null current user throws inside the try and yields an empty list.
	 */
	public ArrayList<UserInfo> getFriend(){
		ArrayList<UserInfo> friends = new ArrayList<>();
		//从本地数据库读取
		SQLiteDatabase db = dbHelper.getReadableDatabase(); 
		Cursor c = null;
        try {
        	String sql = "select * from tbl_friends where who = ?";
            c = db.rawQuery(sql, new String[]{this.currentUser.getUserName()});
            if(c.getCount()>0){
            	while(c.moveToNext()){
            		UserInfo ry = new UserInfo(c.getString(c.getColumnIndex("username")), c.getString(c.getColumnIndex("userrealname")), Uri.parse(this.currentUser.getHttppath() + c.getString(c.getColumnIndex("portrait"))));
            		friends.add(ry);
            	}
            }
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return friends;
	}
	
	/**
	 * Local lookup order is the user's own tbl_group rows first, then tbl_stranger_group. With no
	 * current user, the local lookup and the server refresh are skipped entirely.
	 */
	public Group getGroupById(String groupId){
		Group groupReturn = null;

		//先从本地数据库读取
		if(this.currentUser != null){
			SQLiteDatabase db = dbHelper.getReadableDatabase(); 
			Cursor c = null;
	        try {
	        	String sql = "select * from tbl_group where who = ? and id = ?";
	            c = db.rawQuery(sql, new String[]{this.currentUser.getUserName(), groupId});
	            if(c!=null && c.getCount()>0){
	            	while(c.moveToNext()){
	            		// As with users, the last matching row wins if several are returned.
	            		groupReturn = new Group(groupId, c.getString(c.getColumnIndex("groupname")), Uri.parse(this.currentUser.getHttppath() + c.getString(c.getColumnIndex("groupicon"))));
	            	}
	            }else{
	            	// Stranger groups are looked up by id alone, with no owner column.
	            	sql = "select * from tbl_stranger_group where id = ?";
	            	c = db.rawQuery(sql, new String[]{groupId});
	            	if(c!=null && c.getCount()>0){
		            	while(c.moveToNext()){
		            		groupReturn = new Group(groupId, c.getString(c.getColumnIndex("groupname")), Uri.parse(this.currentUser.getHttppath() + c.getString(c.getColumnIndex("groupicon"))));
		            	}
		            }
	            }
	        } catch (Exception e) {
	        	e.printStackTrace();
	        } finally {
	            if (c != null) {
	                c.close();
	            }
	        }
		}
		if(groupReturn==null){
			//如果本地数据库没有读取到，则直接从服务器读取
			groupReturn = new Group(groupId, "未知", null);
			if(this.currentUser != null){
				refreshGroupInfo(groupId);
			}
		}
		return groupReturn;
	}
	
	/**
	 * Fetches one group with the current user's token. On statusCode "0" and an object result, it
	 * inserts the group into tbl_stranger_group and refreshes the RongIM group cache. A failed
	 * request, another status or a non-object result leaves everything unchanged.
	 */
	public void refreshGroupInfo(String groupId){
		RegulatoryContext rc = RegulatoryContext.getInstance();
		rc.getRegulatoryApi().getGroupInfo(rc.getCurrentUser().getToken(), groupId, new RequestCallBack<Object>() {
			
			@Override
			public void onSuccess(ResponseInfo<Object> response) {
				try {
					JSONObject json = new JSONObject(response.result.toString());
					// A missing statusCode or result key throws a JSONException, which the outer
					// catch prints.
					if(json.getString("statusCode").equals("0")){
						String result = json.getString("result");
						Gson gson = new Gson();
						JsonParser parser = new JsonParser();
						// The "result" field holds JSON text, so it is parsed a second time before
						// Gson maps it.
						JsonElement el = parser.parse(result);
						if (el.isJsonObject()) {
							SQLiteDatabase db = dbHelper.getWritableDatabase();
							db.beginTransaction();
							try {
								MyGroup mgroup = gson.fromJson(el, MyGroup.class);
								//存储所有陌生人群信息
				            	ContentValues cv = new ContentValues();
				            	// The id stored is the requested groupId, not any id inside the
				            	// response.
				            	cv.put("id", groupId);
				                cv.put("groupname", mgroup.getGroupName());
				                cv.put("createtime", mgroup.getCreateTime());
				                cv.put("username", mgroup.getUserName());
				                cv.put("groupicon", mgroup.getGroupIcon());
				                db.insert("tbl_stranger_group", null, cv);

								Group group = new Group(groupId, mgroup.getGroupName(), Uri.parse(RegulatoryContext.getInstance().getCurrentUser().getHttppath() + mgroup.getGroupIcon()));
								if(RongIM.getInstance()!=null){
									RongIM.getInstance().refreshGroupInfoCache(group);
								}
								// Reached only if the insert and the cache refresh both succeeded;
								// otherwise endTransaction rolls the insert back.
								db.setTransactionSuccessful(); 
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								db.endTransaction(); 
							}								
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				
			}
		});
	}
	
	/**
	 * Same flow as refreshGroupInfo for one user: it stores the user's real name and portrait in
	 * tbl_stranger under the requested id and updates the RongIM user cache.
	 */
	public void refreshUserInfo(String userId){
		RegulatoryContext rc = RegulatoryContext.getInstance();
		rc.getRegulatoryApi().getUserInfo(rc.getCurrentUser().getToken(), userId, new RequestCallBack<Object>() {
			
			@Override
			public void onSuccess(ResponseInfo<Object> response) {
				try {
					JSONObject json = new JSONObject(response.result.toString());
					if(json.getString("statusCode").equals("0")){
						String result = json.getString("result");
						Gson gson = new Gson();
						JsonParser parser = new JsonParser();
						JsonElement el = parser.parse(result);
						if (el.isJsonObject()) {
							SQLiteDatabase db = dbHelper.getWritableDatabase();
							db.beginTransaction();
							try {
								User muser = gson.fromJson(el, User.class);
								//存储陌生人信息
				            	ContentValues cv = new ContentValues();
				                cv.put("username", userId);
				                cv.put("userrealname", muser.getUserRealName());
				                cv.put("portrait", muser.getPortrait());
				                db.insert("tbl_stranger", null, cv);

								UserInfo userInfo = new UserInfo(userId, muser.getUserRealName(), Uri.parse(RegulatoryContext.getInstance().getCurrentUser().getHttppath() + muser.getPortrait()));
								RongIM.getInstance().refreshUserInfoCache(userInfo);
								// Commits only after the RongIM cache update returns; an exception
								// from either step rolls back the tbl_stranger insert.
								db.setTransactionSuccessful();
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								db.endTransaction(); 
							}								
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
			
			}
		});
	}
	
	/**
	 * Replaces the current user's tbl_friends rows with the server's array. If the server returns
	 * three friends, exactly those three rows remain; an empty array removes them all. Each
	 * friend's RongIM cache entry is refreshed too.
	 */
	public void refreshFriendList(){
		RegulatoryContext rc = RegulatoryContext.getInstance();
		rc.getRegulatoryApi().getFriends(rc.getCurrentUser().getToken(), new RequestCallBack<Object>() {
			
			@Override
			public void onSuccess(ResponseInfo<Object> response) {
				try {
					JSONObject json = new JSONObject(response.result.toString());
					String statusCode = json.getString("statusCode");
					if(statusCode.equals("0")){
						String result = json.getString("result");
						Gson gson = new Gson();
						JsonParser parser = new JsonParser();
						JsonElement el = parser.parse(result);
						if (el.isJsonArray()) {
							Iterator<JsonElement> it = el.getAsJsonArray().iterator();
							SQLiteDatabase db = dbHelper.getWritableDatabase();
							db.beginTransaction();
							// The delete and all inserts share one transaction, so an exception
							// for any element restores the previous friend list.
							try {
								//先删除自己的所有好友信息
								db.delete("tbl_friends", "who=?", new String[]{RegulatoryContext.getInstance().getCurrentUser().getUserName()});
								//再根据服务器传回的好友列表更新数据库
								while(it.hasNext()){
									JsonElement e = it.next();
									User muser = gson.fromJson(e, User.class);
									//更新数据库
									ContentValues cv = new ContentValues();
									cv.put("username", muser.getUserName());
									cv.put("userrealname", muser.getUserRealName());
									cv.put("portrait", muser.getPortrait());
									cv.put("who", RegulatoryContext.getInstance().getCurrentUser().getUserName());
									db.insert("tbl_friends", null, cv);
									//更新融云缓存中的用户信息
									UserInfo userInfo = new UserInfo(muser.getUserName(), muser.getUserRealName(), Uri.parse(RegulatoryContext.getInstance().getCurrentUser().getHttppath() + muser.getPortrait()));
									if(RongIM.getInstance()!=null){
										RongIM.getInstance().refreshUserInfoCache(userInfo);
									}
								}		
								db.setTransactionSuccessful(); 
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								db.endTransaction(); 
							}								
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
			
			}
		});
	}
	
	
	/**
	 * Replaces the current user's tbl_group rows with the server's group array, using the same
	 * delete-then-insert transaction. Unlike the friend refresh, it does not touch the RongIM
	 * cache.
	 */
	public void refreshGroupList(){

		RegulatoryContext rc = RegulatoryContext.getInstance();
		rc.getRegulatoryApi().getGroups(rc.getCurrentUser().getToken(), new RequestCallBack<Object>() {
			
			@Override
			public void onSuccess(ResponseInfo<Object> response) {
				try {
					JSONObject json = new JSONObject(response.result.toString());
					if(json.getString("statusCode").equals("0")){
						String result = json.getString("result");
						Gson gson = new Gson();
						JsonParser parser = new JsonParser();
						JsonElement el = parser.parse(result);
						if (el.isJsonArray()) {
							Iterator<JsonElement> it = el.getAsJsonArray().iterator();
							SQLiteDatabase db = dbHelper.getWritableDatabase();
							db.beginTransaction();
							try {
								//先删除自己的群组
								db.delete("tbl_group", "who=?", new String[]{RegulatoryContext.getInstance().getCurrentUser().getUserName()});
								//再根据服务器传回的群列表保存到数据库
								while(it.hasNext()){
									JsonElement e = it.next();
									MyGroup group = gson.fromJson(e, MyGroup.class);
									//更新数据库
									ContentValues cv = new ContentValues();
					            	cv.put("id", group.getId());
					                cv.put("groupname", group.getGroupName());
					                cv.put("createtime", group.getCreateTime());
					                cv.put("username", group.getUserName());
					                cv.put("groupicon", group.getGroupIcon());
					                cv.put("who", RegulatoryContext.getInstance().getCurrentUser().getUserName());
									// Each row carries the owner in "who", which is how
									// getSystemGroupList and getGroupById filter groups per
									// account.
									db.insert("tbl_group", null, cv);
								}	
								db.setTransactionSuccessful(); 
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								db.endTransaction(); 
							}								
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
							}
		});
	}
	
	/**
	 * Holds the callback that LocationProvider stored, so the location screen can report its
	 * result back to RongIM.
	 */
	public RongIM.LocationProvider.LocationCallback getLastLocationCallback() {
		return mLastLocationCallback;
	}

	public void setLastLocationCallback(RongIM.LocationProvider.LocationCallback lastLocationCallback) {
		mLastLocationCallback = lastLocationCallback;
	}

	/**
	 * delete all stored user infos
	 */
	public void deleteUserInfos() {
		mUserInfosDao.deleteAll();
	}

	/**
	 * update the user's status
	 */
	public void updateUserInfos(String targetid, String status) {

		UserInfos userInfos = mUserInfosDao.queryBuilder().where(UserInfosDao.Properties.Userid.eq(targetid)).unique();
		userInfos.setStatus(status);
		userInfos.setUsername(userInfos.getUsername());
		userInfos.setPortrait(userInfos.getPortrait());
		userInfos.setUserid(userInfos.getUserid());
		mUserInfosDao.update(userInfos);
	}

	/**
	 * The portrait is stored as String.valueOf of the Uri, so a null Uri is saved as the text
	 * "null".
	 */
	public void insertOrReplaceUserInfo(UserInfo info, String status) {
		UserInfos userInfos = new UserInfos();
		userInfos.setStatus(status);
		userInfos.setUsername(info.getName());
		userInfos.setPortrait(String.valueOf(info.getPortraitUri()));
		userInfos.setUserid(info.getUserId());
		mUserInfosDao.insertOrReplace(userInfos);
	}

	public void insertOrReplaceUserInfoList(ArrayList<UserInfo> user,String status){

		ArrayList<UserInfos> userInfos = new ArrayList<>();

	}

	/**
	 * 查询此userid 是否是好友
	 */
	public boolean searcheUserInfosById(String userId) {

		UserInfos userInfos = mUserInfosDao.queryBuilder().where(UserInfosDao.Properties.Userid.eq(userId)).unique();

		if (userInfos == null) {
			return false;
		}

		if (userInfos.getStatus().equals("1") || userInfos.getStatus().equals("3") || userInfos.getStatus().equals("5")) {
			return true;
		}

		return false;
	}

	/**
	 * Looks up each id in turn and adds a UserInfo only for rows with a non-null key. The result
	 * keeps input order and has at most userIds.length entries.
	 */
	public ArrayList<UserInfo> getUserInfoList(String[] userIds) {
		List<UserInfo> infoList = new ArrayList<>();
		List<UserInfos> infosList = new ArrayList<>();

		for (int i = 0; i < userIds.length; i++) {
			UserInfos userInfos = mUserInfosDao.queryBuilder().where(UserInfosDao.Properties.Userid.eq(userIds[i])).unique();
			infosList.add(userInfos);
			if (mUserInfosDao.getKey(infosList.get(i)) != null) {
				UserInfo info = new UserInfo(infosList.get(i).getUserid(), infosList.get(i).getUsername(), Uri.parse(infosList.get(i).getPortrait()));
				infoList.add(info);
			}
		}
		if (infosList == null) {
			infoList = null;
		} else {
			infoList = (ArrayList) infoList;
		}
		return (ArrayList<UserInfo>) infoList;
	}


	/**
	 * Stores RongIM's callback on the singleton, then opens the location screen.
	 * FLAG_ACTIVITY_NEW_TASK is required because the supplied context need not be an Activity.
	 */
	class LocationProvider implements RongIM.LocationProvider {

		@Override
		public void onStartLocation(Context context, LocationCallback locationCallback) {
			RegulatoryContext.getInstance().setLastLocationCallback(locationCallback);
			Intent intent = new Intent(context, SOSOLocationActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * 获取群组名称
	 */
	public String getGroupNameById(String groupid) {
		String groupName = null;
		Group groupReturn = null;
		if (TextUtils.isEmpty(groupid) || groupMap == null) {
			return groupName;
		}
		if (groupMap.containsKey(groupid)) {
			groupReturn = groupMap.get(groupid);
		} else {
			return groupName;
		}
		if (groupReturn != null) {
			groupName = groupReturn.getName();
		}
		return groupName;
	}

	/**
	 * 设置群组列表
	 */
	public void setGroupMap(HashMap<String, Group> groupM) {
		// Keeps the caller's map itself, so later changes the caller makes to it are seen by
		// getGroupNameById.
		groupMap = groupM;
	}

	/**
	 * 获取群组列表
	 */
	public HashMap<String, Group> getGroupMap() {
		return groupMap;
	}

}
