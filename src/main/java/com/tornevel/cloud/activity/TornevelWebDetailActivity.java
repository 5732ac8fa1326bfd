/*
 * Hosts a web page in a WebView whose URL, title and title-bar visibility come from the launching
 * intent, and exposes an AndroidBridge to that page under the JavaScript name "android". Links to
 * the start page's host or the API base host load inside the WebView, while tel: links and other
 * hosts go to the system. Native results such as picked or photographed images, scanned codes,
 * signature paths and chosen areas reach the page in one of two ways: through the pending
 * file-chooser callback kept in upload, or by calling page functions like setTiaoma, setPath and
 * setArea. The upload field is shared by the chooser callbacks, the pick dialog and
 * onActivityResult, and each of them sets it back to null after answering it.
 */
package com.tornevel.cloud.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryApplication;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.common.RegulatoryApi;
import com.tornevel.cloud.model.AndroidBridge;
import com.tornevel.cloud.model.TornevelAreaInfo;
import com.tornevel.cloud.ui.AreaPopupWindow;
import com.tornevel.cloud.utils.NetWorkUtils;

import java.io.File;
import java.util.UUID;

public class TornevelWebDetailActivity extends TornevelBaseActivity implements TornevelAreaInfo {

	private ImageView add_or_edit;
	private RelativeLayout title_layout;

	private AndroidBridge bridge;

	private WebView webView;
	private String title;
	/**
	 * Updated on in-app navigation and on load errors; onKeyDown checks whether it starts with
	 * "http".
	 */
	private String currPage;// 当前URL
	/**
	 * Pending file-chooser callback from the page. It is answered with a Uri or null and then
	 * cleared, either on dialog cancel or in onActivityResult.
	 */
	private ValueCallback<Uri> upload = null;
	private ProgressBar myProgressBar;
	private ImageView btn_back;
	private TextView title_name;
	private boolean isShowTitle;
	private ImageView searchBtn;

	/**
	 * Request codes that tell camera and gallery results apart in onActivityResult. Scanning uses
	 * 99 and signatures use 333.
	 */
	private static final int TAKEPHOTORESULTCODE = 2;
	private static final int TAKEPICTURERESULTCODE = 1;
	public static final int SIGNATUR_REQUESTE_CODE = 333;
	/**
	 * Target of the latest camera capture; onActivityResult checks that it exists before reporting
	 * it.
	 */
	private File file;
	
	/**
	 * 区域选择
	 */
	private AreaPopupWindow areaPop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_detail);

		RegulatoryApplication app = (RegulatoryApplication) this.getApplication();
		if (app.mLocationClient != null) {
			app.mLocationClient.start();
		}

		currPage = getIntent().getStringExtra("url");
		title = getIntent().getStringExtra("title");
		// Defaults to true when the extra is absent, so the title bar is shown.
		isShowTitle = getIntent().getBooleanExtra("isShowTitle", true);

		initData();

	}

	protected void initData() {

		title_layout = (RelativeLayout) findViewById(R.id.title_layout);

		if (!isShowTitle) {
			title_layout.setVisibility(View.GONE);
		}

		add_or_edit = (ImageView) findViewById(R.id.add_or_edit);

		searchBtn = (ImageView) findViewById(R.id.searchBtn);

		myProgressBar = (ProgressBar) findViewById(R.id.myProgressBar);
		btn_back = (ImageView) findViewById(R.id.btn_back);
		title_name = (TextView) findViewById(R.id.title_name);
		webView = (WebView) findViewById(R.id.web_view);
		title_name.setText(title);

		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		searchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Runs the page's own openSearch function.
				webView.loadUrl("javascript:openSearch()");
			}
		});

		add_or_edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Request code 99 routes the scanner result to the scanning case in
				// onActivityResult.
				startActivityForResult(new Intent(TornevelWebDetailActivity.this, CaptureActivity.class), 99);
			}
		});

		webView.getSettings().setJavaScriptEnabled(true);// 开启js
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);

		// The bridge gets the current user and, below, references to the title bar, title text and
		// both buttons.
		bridge = new AndroidBridge(webView, RegulatoryContext.getInstance().getCurrentUser(), this);
		String key = getIntent().getStringExtra("key");
		String value = getIntent().getStringExtra("value");
		// Only the key "WorkSceneId" is recognised; any other key is ignored.
		if (key != null) {
			if (key.equals("WorkSceneId")) {
				bridge.setWorkSceneId(value);
			}
		}
		bridge.setTitle_layout(title_layout);
		bridge.setTitleTV(title_name);
		bridge.setQrBtn(add_or_edit);
		bridge.setSearchBtn(searchBtn);
		// Registered before loadUrl, so the first page already sees window.android.
		webView.addJavascriptInterface(bridge, "android");
		webView.loadUrl(currPage);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 拨号和其他网站的链接交给系统打开，本页的js接口只给本应用自己的页面
				if (url.startsWith("tel:") || !isOwnPage(url)) {
					// Example: with a start URL on host a.com, a link to a.com/q stays in the
					// WebView, while b.com/q goes to an external app.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} else {
					currPage = url;
					view.loadUrl(url);
				}
				// Always true, so the WebView never loads on its own; in-app URLs are recorded in
				// currPage and then loaded explicitly.
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// After this, currPage starts with "file", so the offline back-key check finishes
				// the activity instead of going back.
				currPage = "file:///android_asset/www/error/error.html";
				view.loadUrl(currPage);
			}

		});

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Hidden at 100 and shown again when the next load reports less.
				if (newProgress == 100) {
					myProgressBar.setVisibility(View.GONE);
				} else {
					if (View.GONE == myProgressBar.getVisibility())
						myProgressBar.setVisibility(View.VISIBLE);
					myProgressBar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}

			// Hidden WebChromeClient callbacks used by the WebView to open a file chooser
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {

				// Each overload stores the callback and shows the same pick dialog.
				upload = uploadMsg;
				ShowPickDialog();

			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {

				upload = uploadMsg;
				ShowPickDialog();

			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {

				openFileChooser(uploadMsg, acceptType);
			}

		});

	}

	/**
	 * 区域选择
	 */
	public void chooseArea(){
		// Created once and reused, so the step code is read only on the first call.
		if(areaPop == null){
			Log.e("mylog","stepcode:"+RegulatoryContext.getInstance().getCurrentUser().getStepCode());
			areaPop = new AreaPopupWindow(this, this,RegulatoryContext.getInstance().getCurrentUser().getStepCode());
		}
		areaPop.showPopupWindow(btn_back);
	}
    
	/**
	 * 销毁时关闭窗口
	 */
	@Override
	protected void onDestroy() {
		// Dismissed first so the popup's window is not left attached to a destroyed activity.
		if (areaPop != null) {
			areaPop.dismiss();
		}
		super.onDestroy();
	}
	
	private void ShowPickDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("选择")
				.setNegativeButton("相册", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(Intent.ACTION_PICK, null);
						intent.setDataAndType(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								"image/*");
						startActivityForResult(intent, TAKEPICTURERESULTCODE);
					}
				})
				.setPositiveButton("拍照",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								
								Intent getImageByCamera = new Intent(
										"android.media.action.IMAGE_CAPTURE");
								// Each capture gets a fresh UUID-named png in the cache directory,
								// and the camera app writes to it via EXTRA_OUTPUT.
								file = new File(RegulatoryContext.getInstance().getFileSysDir("cache"),UUID.randomUUID().toString()+".png");
								getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(file));
								startActivityForResult(getImageByCamera,TAKEPHOTORESULTCODE);
								
							}
						});

		AlertDialog d = dialog.create();
		// Back or an outside touch answers the page with null and clears the callback.
		d.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (upload != null) {
					upload.onReceiveValue(null);
				}
				upload = null;
			}
		});
		d.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		// Gallery result: the returned Uri, or null when no data Intent came back.
		case TAKEPICTURERESULTCODE:
			Uri uri = null;
			if (data != null) {
				uri = data.getData();
				if (upload != null)
					upload.onReceiveValue(uri);
			} else {
				if (upload != null)
					upload.onReceiveValue(null);
			}
			upload = null;
			break;
		case TAKEPHOTORESULTCODE:
			// Camera success is judged by whether the output file exists; the result code and data
			// are not read.
			if (file != null && file.exists()) {
				uri = Uri.fromFile(file);
				if (uri != null) {
					if (upload != null)
						upload.onReceiveValue(uri);
				}
			} else {
				if (upload != null)
					upload.onReceiveValue(null);
			}
			upload = null;
			break;
		case 99:// 扫码
			if (resultCode == RESULT_OK) {//返回条码数据
				String resultStr = data.getStringExtra("RESULT");
				if (!TextUtils.isEmpty(resultStr)) {
					// A stored bridge id is prefixed and then cleared. For example, id "12" and
					// scan "ABC" give "12;ABC".
					if (!TextUtils.isEmpty(bridge.getId())) {
						resultStr = bridge.getId() + ";" + resultStr;
						bridge.setId(null);
					}
					// Escaping keeps quotes in the scan from ending the JS string early.
					webView.loadUrl("javascript:setTiaoma('" + escapeJs(resultStr) + "')");
				}else {
					Toast.makeText(this, "不支持当前一维码或二维码格式!",	Toast.LENGTH_SHORT).show();
				}
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, "扫描取消", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "扫描异常", Toast.LENGTH_SHORT).show();
			}
			break;
			case SIGNATUR_REQUESTE_CODE:
				if(resultCode == RESULT_OK){
					// The signature screen's file path is handed to the page's setPath.
					String path = data.getStringExtra("path");
					webView.loadUrl("javascript:setPath('"+path+"')");
				}
		}
	}

	/**
	 * 与起始页或服务器同一主机的页面
	 */
	private boolean isOwnPage(String url) {
		// Host comparison ignores case. URLs without a host, such as tel: or file:, return false.
		String host = Uri.parse(url).getHost();
		return host != null && (host.equalsIgnoreCase(Uri.parse(getIntent().getStringExtra("url")).getHost())
				|| host.equalsIgnoreCase(Uri.parse(RegulatoryApi.getBaseUrl(this)).getHost()));
	}

	/**
	 * 转义用于单引号JS字符串的内容
	 */
	public static String escapeJs(String s) {
		if (s == null) {
			return null;
		}
		// Backslashes are doubled first so the ones added for quotes are not doubled again. For
		// example, a'b\c becomes a\'b\\c.
		return s.replace("\\", "\\\\").replace("'", "\\'");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With history present, back is consumed as WebView navigation when online.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			if (NetWorkUtils.isConnect(this)) {// 网络是否连接
				webView.goBack();
				return true;
			} else {
				// Offline, history is used only while currPage is an http(s) URL; otherwise the
				// activity finishes.
				if (currPage.startsWith("http")) {// 第一页是否是URL
					webView.goBack();
					return true;
				} else {
					finish();
				}

			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK && !webView.canGoBack()) {
			finish();
		}

		// Reached after finish() or for other keys, letting the base class handle them.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void getAreaInfo(String stepname, String stepcode) {
		// Called by AreaPopupWindow through TornevelAreaInfo; the page receives the code first,
		// then the name.
		webView.loadUrl("javascript:setArea('"+stepcode+"','"+stepname+"')");
	}

}
