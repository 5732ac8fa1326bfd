/*
 * Shows one enterprise's details, certificates and map location, and lets the user toggle its
 * guanzhu flag. initView reads the "id" extra, binds the views and map, then starts the entityView
 * request. Its callback stores the parsed Enterprise in a field and calls refreshUI, which posts
 * to the UI thread to fill the text views, add certificate views and place a marker. The follow
 * button reads and flips that same enterprise field. isLoading keeps a second toggle request from
 * starting while one is pending. The MapView receives this activity's resume, pause and destroy
 * calls.
 */
package com.tornevel.cloud.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.model.Cert;
import com.tornevel.cloud.model.CertTextView;
import com.tornevel.cloud.model.Enterprise;
import com.tornevel.cloud.ui.WinToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class TornevelEnterpriseDetailActivity extends TornevelBaseActivity {
	
	private TextView compNo;
	private TextView compName;
	private TextView compContact;
	private TextView compContactPhone;
	private TextView compMode;
	private TextView compNature;
	private TextView compScope;
	private TextView compAddress;
	private LinearLayout GetCert;
	/**
	 * Map widget from the layout; onResume, onPause and onDestroy below call its matching methods.
	 */
	private MapView mMapView=null;
	private Button guanzhuBtn;
	private ImageView btn_back;
	
	private BaiduMap mBaiduMap;  
    /**
     * Marker icon, loaded once in initView and reused for the marker refreshUI adds.
     */
    private BitmapDescriptor bitmap;  

	/**
	 * True while a guanzhuEntity request is pending. It is cleared in the success path's finally
	 * and in onFailure, so every reply unlocks the button.
	 */
	private boolean isLoading=false;

	/**
	 * Null until entityView returns status "0". After that, a successful toggle changes its
	 * guanzhu value in place.
	 */
	private Enterprise enterprise;
	/**
	 * Value of the "id" extra, sent as the entity key to entityView; the list screen fills it with
	 * getCompNo().
	 */
	private String id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enterprise_detail);
		initView();
	}

	protected void initView() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
		id=getIntent().getStringExtra("id");
		
		compNo = (TextView) findViewById(R.id.compNo);
		compName = (TextView) findViewById(R.id.compName);
		compContact = (TextView) findViewById(R.id.compContact);
		compContactPhone = (TextView) findViewById(R.id.compContactPhone);
		compMode = (TextView) findViewById(R.id.compMode);
		compNature = (TextView) findViewById(R.id.compNature);
		compScope = (TextView) findViewById(R.id.compScope);
		compAddress = (TextView) findViewById(R.id.compAddress);
		GetCert = (LinearLayout) findViewById(R.id.GetCert);
		mMapView = (MapView) findViewById(R.id.bmapView);
		guanzhuBtn = (Button) findViewById(R.id.guanzhuBtn);
		btn_back = (ImageView) findViewById(R.id.btn_back);
		
		// The map handle is kept so refreshUI can later add the overlay and move the camera.
		mBaiduMap = mMapView.getMap();  
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        bitmap = BitmapDescriptorFactory.fromResource(R.drawable.location_icon);  
		
		guanzhuBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ignore taps until the enterprise details have been loaded
				if(!isLoading && enterprise!=null){
					isLoading=true;
					// The request type comes from the current flag: guanzhu 0 sends type 1, any
					// other value sends type 2.
					int type=0;
					if(enterprise.getGuanzhu()==0){
						type=1;
					}else {
						type=2;
					}
					RegulatoryContext.getInstance().getRegulatoryApi().guanzhuEntity(RegulatoryContext.getInstance().getCurrentUser().getToken(),enterprise.getCompNo(), type, new RequestCallBack<Object>(){
						public void onSuccess(ResponseInfo<Object> responseInfo) {
							try {
								// The body is read as JSON and branched on its string statusCode.
								// Codes other than 0, 500 and 3 change nothing and show no toast.
								JSONObject jso = new JSONObject(responseInfo.result.toString() );
								String statusCode=jso.getString("statusCode");
								if(statusCode.equals("0")){
									// The local flag and label flip only after status "0". They
									// use the same label strings refreshUI picks for each flag
									// value, so the button stays consistent with the stored flag.
									if(enterprise.getGuanzhu()==0){
										enterprise.setGuanzhu(1);
										guanzhuBtn.setText("\u53d6\u6d88\u5173\u6ce8");
									}else{
										enterprise.setGuanzhu(0);
										guanzhuBtn.setText("\u70b9\u51fb\u5173\u6ce8");
									}
								}else if(statusCode.equals("500")){
									WinToast.toast(TornevelEnterpriseDetailActivity.this, R.string.system_error);
								}else if(statusCode.equals("3")){
									WinToast.toast(TornevelEnterpriseDetailActivity.this, R.string.token_error);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}finally{
								// Runs even when the body is not valid JSON, so a parse error
								// cannot leave the button locked.
								isLoading=false;
							}
						}
						// A network failure leaves the flag and label as they were and only
						// unlocks the button.
						public void onFailure(HttpException error, String msg) {
							isLoading=false;
						}
					});
				}
			}
		});
		btn_back.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The load is started only after every view and the map are bound, because refreshUI
		// writes to all of them.
		RefreshDataInBackProcess();
	}

	/**
	 * Nothing is requested when RegulatoryContext.getInstance() returns null, so the screen keeps
	 * its layout defaults. Otherwise every reply reaches refreshUI exactly once: through finally
	 * on success, or directly on failure.
	 */
	private void RefreshDataInBackProcess() {
		if(RegulatoryContext.getInstance()!=null){
			RegulatoryContext.getInstance().getRegulatoryApi().entityView(RegulatoryContext.getInstance().getCurrentUser().getToken(),id,new RequestCallBack<Object>(){
				public void onSuccess(ResponseInfo<Object> responseInfo) {
					// flag turns true only when status is "0" and Gson has built the Enterprise.
					// After toasts for 1, 500 or 3, refreshUI therefore fills nothing.
					boolean flag = false;
					try {
						JSONObject jso = new JSONObject(responseInfo.result.toString() );
						String statusCode=jso.getString("statusCode");
						if(statusCode.equals("0")){
							String result=jso.getString("result");
							Gson gson = new Gson();
							enterprise = gson.fromJson(result, Enterprise.class);
							flag = true;
						}else if(statusCode.equals("1")){
							WinToast.toast(TornevelEnterpriseDetailActivity.this, R.string.have_no_data);
						}else if(statusCode.equals("500")){
							WinToast.toast(TornevelEnterpriseDetailActivity.this, R.string.system_error);
						}else if(statusCode.equals("3")){
							WinToast.toast(TornevelEnterpriseDetailActivity.this, R.string.token_error);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}finally{
						refreshUI(flag);
					}
				}
				public void onFailure(HttpException error, String msg) {
					refreshUI(false);
				}
			});
		}
	}
	
	/**
	 * View updates are posted with runOnUiThread so they run on the UI thread whichever thread
	 * calls this. flag is final so the Runnable can capture it.
	 */
	private void refreshUI(final boolean flag) {
		runOnUiThread(new Runnable() {
			public void run() {
				// A false flag or a null enterprise leaves every view as the layout defined it.
				if(flag && enterprise!=null){
					compNo.setText(enterprise.getCompNo());
					compName.setText(enterprise.getCompName());
					compContact.setText(enterprise.getCompContact());
					compContactPhone.setText(enterprise.getCompContactPhone());
					compMode.setText(enterprise.getCompMode());
					compNature.setText(enterprise.getCompNature());
					compScope.setText(enterprise.getCompScope());
					compAddress.setText(enterprise.getCompAddress());
					Cert[] certs=enterprise.getCers();
					// A certificate gets a CertTextView only if both its path and sname are
					// non-empty. Each view gets a 15 px left margin. For example, three certs
					// where one has an empty path give two views.
					if(certs!=null && certs.length>0){
						for(int i = 0;i<certs.length;i++){
							if(!TextUtils.isEmpty(certs[i].getPath()) && !TextUtils.isEmpty(certs[i].getSname())){
								CertTextView certTextView = (CertTextView) LayoutInflater.from(TornevelEnterpriseDetailActivity.this).inflate(R.layout.cert_textview, null);
								certTextView.setCert(certs[i]);
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
								lp.leftMargin = 15;
								GetCert.addView(certTextView,lp);
							}
						}
					}
					// The child count, rather than certs.length, decides here. The placeholder
					// label is therefore also added when certs exist but all were skipped above.
					if(GetCert.getChildCount()==0){
						TextView textView = new TextView(TornevelEnterpriseDetailActivity.this);
						textView.setText("\u65e0\u7d22\u8bc1");
						textView.setTextColor(Color.BLACK);
						// COMPLEX_UNIT_SP makes 16 a scaled size that follows the user's font-size
						// setting.
						textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.leftMargin = 15;
						GetCert.addView(textView,lp);
					}
					// The label is picked from the loaded flag with the same strings the button's
					// success handler uses.
					if(enterprise.getGuanzhu()==0){
						guanzhuBtn.setText("\u70b9\u51fb\u5173\u6ce8");
					}else{
						guanzhuBtn.setText("\u53d6\u6d88\u5173\u6ce8");
					}
					// Both coordinates arrive as strings. The marker is skipped if either one is
					// empty, and a non-numeric value is caught so the rest of the screen still
					// shows.
					if(!TextUtils.isEmpty(enterprise.getLongitude()) && !TextUtils.isEmpty(enterprise.getLatitude())){
						LatLng point;
						try {
							// LatLng takes latitude first, then longitude.
							point = new LatLng(Double.valueOf(enterprise.getLatitude()), Double.valueOf(enterprise.getLongitude()));
							OverlayOptions option = new MarkerOptions().position(point).draggable(false).icon(bitmap);
							mBaiduMap.addOverlay(option);
							// Centers the camera on the new marker at zoom 17; without this the
							// map keeps its initial view.
							MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(point, 17f);
							mBaiduMap.setMapStatus(mapStatusUpdate);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}

	// MapView must receive the activity lifecycle calls itself, or its resources are not
	// paused or released.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
	}

}
