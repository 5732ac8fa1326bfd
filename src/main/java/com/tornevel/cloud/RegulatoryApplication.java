/*
 * Sets up the app's SDKs according to the process it runs in, and keeps the device's latest
 * location for other screens to read. The main process sets up the map SDK, a single-shot location
 * client, the messaging SDK with its event and context helpers, a custom message type, a push
 * notification callback and a default crash handler. Two other named processes each get only the
 * one SDK they need. The location client is created here but not started: callers start it and
 * then read longitude, latitude and address, which MyLocationListener fills in.
 */
package com.tornevel.cloud;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.baidu.mapapi.SDKInitializer;
import com.tornevel.cloud.model.NoticeNotificationMessage;
import com.tencent.android.tpush.XGNotifaction;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.XGPushNotifactionCallback;

import io.rong.imkit.RongIM;

import java.util.List;

public class RegulatoryApplication extends Application{
	public static final int coordinatesType = 1;
	public double longitude = 0.0; // 经度
	public double latitude = 0.0; // 纬度
	public String address; // 详细位置
	/**
	 * locType holds the last reported fix type even when that fix was rejected, while the
	 * coordinates keep their earlier values.
	 */
	public long locType = 0; // 定位状态
	public LocationClient mLocationClient;
	public MyLocationListener mMyLocationListener;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// The later branches put the literal on the left of equals, so a null name from
		// getCurProcessName matches neither branch and that process gets no SDK setup.
		boolean isMainProcess = isMainProcess();
		if (isMainProcess) {
			SDKInitializer.initialize(this);
			//初始化定位
			startLocationMethod();
			
			RongIM.init(this);
			RongCloudEvent.init(this);
			RegulatoryContext.init(this);
			// A failed registration is only printed, so the rest of startup still runs.
			try {
				RongIM.registerMessageType(NoticeNotificationMessage.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			//信鸽通知回调
			XGPushManager.setNotifactionCallback(new XGPushNotifactionCallback() {
			// Logs each push notification and then calls doNotify so it is still displayed.
			@Override
			public void handleNotify(XGNotifaction xgNotifaction) {
				Log.i("test", "处理信鸽通知："+xgNotifaction);
				//获取标签、内容、自定义内容
			    String title = xgNotifaction.getTitle();
				String content = xgNotifaction.getContent();
			    String customContent = xgNotifaction.getCustomContent();
			    //弹出通知
				xgNotifaction.doNotify();
				}
			});
			
			//捕获系统异常
			Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this));
			
		}
		else if("com.tornevel.cloud:remote".equals(getCurProcessName(getApplicationContext()))) {
			SDKInitializer.initialize(this);
			
		}else if ("io.rong.push".equals(getCurProcessName(getApplicationContext()))) {
			RongIM.init(this);
		}
		
	}

	//初始化定位方法
	public void startLocationMethod(){
		// Builds the client and registers the listener but never calls start; an activity must
		// start it, and with scan span 0 each start yields one fix.
		mLocationClient = new LocationClient(getApplicationContext());
		mMyLocationListener = new MyLocationListener();
		LocationClientOption option = new LocationClientOption();
        option.setProdName("shianyun");//设置产品线名称
        option.setOpenGps(true);// 打开gps
        
        option.setLocationMode(LocationMode.Hight_Accuracy);// 设置高精度模式
        option.setCoorType("bd09ll"); // 设置坐标类型
        option.setScanSpan(0);// 设置单次定位
        option.setIsNeedAddress(true);// 返回位置信息
        option.setNeedDeviceDirect(false); // 不返回手机方向信息 
        mLocationClient.setLocOption(option);
        mLocationClient.registerLocationListener(mMyLocationListener);
	}
	//停用定位方法
	public void stopLocationMethod(){
		// Setting the client to null makes a second call a no-op, and it stops onTerminate from
		// touching a client that was never created.
		if (mLocationClient != null) {  
            mLocationClient.unRegisterLocationListener(mMyLocationListener); // 注销掉监听  
            mLocationClient.stop(); // 停止定位服务  
            mLocationClient = null;
        }
	}
	
    
    
    @Override  
    public void onTerminate() {
    	super.onTerminate();
    	boolean isMainProcess = "com.tornevel.cloud".equals(getCurProcessName(getApplicationContext()));
    	if (isMainProcess){
    		stopLocationMethod();
    	}
    }  
    
    //获取当前进程名称
    public static String getCurProcessName(Context context) {
        // Scans the running processes for this pid and returns null when none matches.
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        for (RunningAppProcessInfo appProcess : activityManager
                .getRunningAppProcesses()) {

            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;

    }
    //判断是否为主进程的方法
	public boolean isMainProcess(){
		ActivityManager am  = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
		List<RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		String mainProcessName = getPackageName();
		int myPid = android.os.Process.myPid();
		for (RunningAppProcessInfo info : processInfos){
			// True only when an entry has this pid and its name equals the package name; a process
			// such as ":remote" shares the pid test but fails the name test.
			if (info.pid == myPid&&mainProcessName.equals(info.processName)){
				return true;
			}
		}
		return false;
	}
    
    /**
     * 获取位置信息
     */
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				locType = location.getLocType();
				// Only GPS and network fixes update the coordinates and address. Other types,
				// failures included, leave the previous values, which start at 0.0 and null.
				if (locType == BDLocation.TypeGpsLocation
						|| locType == BDLocation.TypeNetWorkLocation) {
						longitude = location.getLongitude();
						latitude = location.getLatitude();
						address = location.getAddrStr();
				}
			}
		}
	}
}
