/*
 * Exposes native operations to pages shown in a WebView. Each @JavascriptInterface method is
 * called by page script, switches to the UI thread, and then does one of three things: launches
 * another screen, shows or hides a view supplied by the host, or sends data back by loading a
 * "javascript:" URL that calls a page function such as setUser or setCoordinates. The host
 * activity creates the bridge and then wires the optional title, scan and search views and the
 * work scene id through setters; until then the matching view methods do nothing. Images that
 * arrive as base64 are decoded and scaled on a worker thread, cached as PNG files and then opened
 * in the image viewer.
 */
package com.tornevel.cloud.model;

import static com.tornevel.cloud.activity.TornevelWebDetailActivity.escapeJs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornevel.cloud.RegulatoryApplication;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.activity.CaptureActivity;
import com.tornevel.cloud.activity.TornevelBigViewListActivity;
import com.tornevel.cloud.activity.TornevelSendNotificationActivity;
import com.tornevel.cloud.activity.TornevelSignatureActivity;
import com.tornevel.cloud.activity.TornevelWebDetailActivity;
import com.tornevel.cloud.activity.TornevelWorkSceneListActivity;
import com.tornevel.cloud.ui.TornevelLoadingDialog;
import com.tornevel.cloud.ui.WinToast;
import com.tornevel.cloud.utils.ImageUtils;
import com.tornevel.cloud.utils.MD5;
import com.tornevel.cloud.utils.NetWorkUtils;

import java.io.File;

public class AndroidBridge {
	// js对象本地方法
	private User user;
	/**
	 * Every call back into the page goes through this view, as a loadUrl with a javascript: URL
	 * made on the UI thread.
	 */
	private WebView web_view;
	private Activity activity;
	/**
	 * Created once with the host activity and shared by startOn, startOff and showBase64Images, so
	 * a spinner shown by one call can be dismissed by another.
	 */
	private TornevelLoadingDialog mDialog;
	// 扫码id
	private String id;
	// 扫码按钮
	private ImageView qrBtn;
	//搜索按钮
	private ImageView searchBtn;
	// 标题控件
	private TextView titleTV;
	// 标题布局
	private RelativeLayout title_layout;
	// 工作区id
	private String WorkSceneId;

	public AndroidBridge(WebView web_view, User user, Activity activity) {
		this.web_view = web_view;
		this.user = user;
		this.activity = activity;
		mDialog = new TornevelLoadingDialog(activity);
	}

	/**
	 * 选择部门
	 */
	@JavascriptInterface
	public void chooseArea() {
		// Methods annotated with @JavascriptInterface run on a WebView background thread, not the
		// main thread, so every view or activity call in this class is posted through
		// runOnUiThread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Only the detail activity offers chooseArea; from any other host the call is
				// silently ignored.
				if (activity instanceof TornevelWebDetailActivity) {
					TornevelWebDetailActivity detail = (TornevelWebDetailActivity) activity;
					detail.chooseArea();
				}
			}
		});
	}

	/**
	 * 前往工作区
	 */
	@JavascriptInterface
	public void goToWorkScene(final String compNo, final String compName) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Intent intent = new Intent(activity,TornevelWorkSceneListActivity.class);
				intent.putExtra("compNo", compNo);
				intent.putExtra("compName", compName);
				activity.startActivity(intent);
			}
		});

	}

	/**
	 * 前往登录界面
	 */
	@JavascriptInterface
	public void goToLogin(final String result) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Intent intent = new Intent();
				intent.putExtra("data", result);
				// Hands the page's string back to the activity that started this one, under result
				// code 222 and the "data" extra, then finishes so that caller's onActivityResult
				// receives it.
				activity.setResult(222, intent);
				activity.finish();
			}
		});

	}

	/**
	 * 前往签名界面
	 */
	@JavascriptInterface
	public void goToSignature() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Intent intent = new Intent(activity,
						TornevelSignatureActivity.class);
				// The signature result goes to the host activity's onActivityResult under
				// SIGNATUR_REQUESTE_CODE, not to this bridge.
				activity.startActivityForResult(intent, TornevelWebDetailActivity.SIGNATUR_REQUESTE_CODE);
			}
		});

	}

	/**
	 * 内部发送消息
	 */
	@JavascriptInterface
	public void sendMsg(final String type, final String cId,
			final String msgTitle, final String msgContent, final String tips) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Intent intent = new Intent(activity,
						TornevelSendNotificationActivity.class);
				intent.putExtra("type", type);
				intent.putExtra("cId", cId);
				intent.putExtra("msgTitle", msgTitle);
				intent.putExtra("msgContent", msgContent);
				intent.putExtra("tips", tips);
				activity.startActivity(intent);
			}
		});

	}

	/**
	 * 向js存入经纬度
	 */
	@JavascriptInterface
	public void getCoordinates() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				RegulatoryApplication app = (RegulatoryApplication) activity
						.getApplication();
				// Longitude and latitude are read from the application object at call time, so the
				// page gets whatever values the app last stored there.
				web_view.loadUrl("javascript:setCoordinates('"
						+ app.longitude + "','" + app.latitude + "')");
			}
		});

	}

	/**
	 * 向js存入用户信息
	 */
	@JavascriptInterface
	public void getUserinfo() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// The portrait URL is the user's server base path joined directly to the portrait
				// path, with no separator added between them.
				String httpPath = user.getHttppath() + user.getPortrait();
				// Each value passes through escapeJs before it is placed between single quotes, so
				// quotes inside names or paths do not break the generated script.
				web_view.loadUrl("javascript:setUserinfo('" + escapeJs(user.getId())
						+ "','" + escapeJs(user.getUserRealName()) + "','" + escapeJs(httpPath)
						+ "')");
			}
		});

	}

	/**
	 * 向js存入工作区id
	 */
	@JavascriptInterface
	public void getWorkSceneId() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Nothing is sent while the id is null or empty, so the page's setWorkSceneId is
				// only called after the host has passed a value to setWorkSceneId here.
				if (!TextUtils.isEmpty(WorkSceneId)) {
					web_view.loadUrl("javascript:setWorkSceneId('" + WorkSceneId
							+ "')");
				}
			}
		});

	}
	/**
	 * 向js存入用户信息
	 */
	@JavascriptInterface
	public void getUser() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Arguments reach setUser in a fixed order: user name, real name, phone, portrait,
				// token, server path, step code, company id, user type, entity code. The page
				// function must take them in the same order.
				web_view.loadUrl("javascript:setUser('" + escapeJs(user.getUserName()) + "','"
						+ escapeJs(user.getUserRealName()) + "','"
						+ escapeJs(user.getPhoneNumber()) + "','"
						+ escapeJs(user.getPortrait()) + "','"
						+ escapeJs(user.getToken()) + "','"
						+ escapeJs(user.getHttppath()) + "','"
						+ escapeJs(user.getStepCode()) + "','"
						+ escapeJs(user.getCompId())  + "','"
						+ escapeJs(user.getUserType())  + "','"
						+ escapeJs(user.getEntityCode()) +  "')");
			}
		});

	}
	
	/**
	 * js开始转圈
	 */
	@JavascriptInterface
	public void startOn() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				mDialog.show();
			}
		});

	}

	/**
	 * js结束转圈
	 */
	@JavascriptInterface
	public void startOff() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Guarded, so a startOff with no matching startOn, or a repeated one, does
				// nothing.
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
			}
		});

	}

	/**
	 * 开启扫码
	 */
	@JavascriptInterface
	public void turnOnScan(final String id) {
		// The id is stored before the scanner opens, so the host can read it with getId when the
		// scan result comes back under request code 99.
		this.id = id;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Intent intent = new Intent(activity, CaptureActivity.class);
				activity.startActivityForResult(intent, 99);
			}
		});

	}

	/**
	 * 显示扫码图标
	 */
	@JavascriptInterface
	public void showScan() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// The view fields stay null until the host calls the matching setter; before that,
				// these show and hide calls do nothing.
				if (qrBtn != null) {
					qrBtn.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * 隐藏扫码图标
	 */
	@JavascriptInterface
	public void hideScan() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (qrBtn != null) {
					qrBtn.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * 显示搜索按钮图标
	 */
	@JavascriptInterface
	public void showSearchBtn() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (searchBtn != null) {
					searchBtn.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * 隐藏搜索按钮图标
	 */
	@JavascriptInterface
	public void hideSearchBtn() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (searchBtn != null) {
					searchBtn.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * 显示标题
	 */
	@JavascriptInterface
	public void showTitleLayout() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (title_layout != null) {
					title_layout.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * 隐藏标题
	 */
	@JavascriptInterface
	public void hideTitleLayout() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (title_layout != null) {
					title_layout.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * 关闭Activity
	 */
	@JavascriptInterface
	public void closeActivity() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.finish();
			}
		});
	}

	/**
	 * 显示大图
	 */
	@JavascriptInterface
	public void showImages(final String bigImgPath, String text,
			final int clickIndex) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// bigImgPath holds several image paths joined by ";"; for example "a.jpg;b.jpg"
				// gives two entries.
				String[] pics = bigImgPath.split(";");
				Intent intent = new Intent(activity,
						TornevelBigViewListActivity.class);
				// 这个为相对坐标的图片
				intent.putExtra("index", clickIndex - 1);
				intent.putExtra("bigPics", pics);
				// Marks the entries as coming from the page; showBase64Images sends "local" with a
				// cached file path instead.
				intent.putExtra("source", "web");
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * 显示大图
	 */
	@JavascriptInterface
	public void showBase64Images(final String bigImgPath, String text,
			final int clickIndex) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// An empty or null string only shows a toast, and no worker thread is started.
				if (TextUtils.isEmpty(bigImgPath)) {
					WinToast.toast(activity, "图片数据为空");
				}else{
					// Decoding, scaling and writing a large image can be slow, so that work runs
					// on a new thread and only the viewer launch returns to the UI thread.
					Thread thread = new Thread(new Runnable() {
						public void run() {
							// 将base64 转换为bitmap格式,存入缓存目录
							String path = RegulatoryContext
									.getInstance().getFileSysDir("cache")
									+ File.separator
									+ MD5.getMD5String(bigImgPath) + ".png";
							File file = new File(path);
							if (!file.exists()) {
								boolean flag = stringtoPicFile(
										bigImgPath, file);
								// When decoding or saving fails, the thread ends here and the
								// viewer is never opened.
								if (!flag) {
									return;
								}
							}
							activity.runOnUiThread(new Runnable() {
								public void run() {
									// Dismisses any spinner the page started with startOn before
									// the viewer opens.
									if (mDialog != null && mDialog.isShowing()) {
										mDialog.dismiss();
									}
									// The path holds no ";", so the split gives a one-element
									// array containing the cached file.
									String[] pics = path.split(";");
									Intent intent = new Intent(
											activity,
											TornevelBigViewListActivity.class);
									// 这个为相对坐标的图片
									intent.putExtra("index", clickIndex - 1);
									intent.putExtra("bigPics", pics);
									intent.putExtra("source", "local");
									activity.startActivity(intent);
								}
							});
							
						}
					});
					thread.start();
				}
				
			}
		});
	}

	/**
	 * 将String类型的base64放到Bitmap
	 * 
	 * @param string
	 * @return
	 */
	public Bitmap stringtoBitmap(String string) { // 将字符串转换成Bitmap类型
		// Returns null when the string is not valid base64 or not a decodable image; exceptions
		// are printed and swallowed rather than thrown.
		Bitmap bitmap = null;
		try {
			byte[] bitmapArray;
			bitmapArray = Base64.decode(string, Base64.DEFAULT);
			bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0,
					bitmapArray.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 将String类型的base64写入文件
	 * 
	 * @param string
	 * @param file
	 * @return
	 */

	public boolean stringtoPicFile(String string, File file) {
		// Stays false unless compressImage reports success. An undecodable image gives a null
		// bitmap, which throws inside the try and also ends as false.
		boolean flag = false;
		Bitmap bitmap = null;
		try {
			byte[] bitmapArray;
			bitmapArray = Base64.decode(string, Base64.DEFAULT);
			bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0,
					bitmapArray.length);
			int ww = 2048;// 定义目标宽度为2048
			int hh = 2048;// 定义目标高度为2048
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			float be = 1;
			// Only the longer side is capped at 2048, and both sides scale by the same factor. For
			// example, 4000x3000 gives be=0.512 and 2048x1536; 1024x4096 gives be=0.5 and
			// 512x2048; 1500x1000 keeps be=1.
			if (w > h && w > ww) {// 按目标长宽比例缩放
				be = (float) ww / (float) w;
			} else if (w <= h && h > hh) {
				be = (float) hh / (float) h;
			}
			if (be <= 0) {
				be = 1;
			}
			w = (int) (w * be); // 设定缩放后的宽度
			h = (int) (h * be); // 设定缩放后的高度
			// The scaled copy is written to the target file by ImageUtils.compressImage, with 400
			// passed through as given.
			flag = ImageUtils.compressImage(Bitmap.createScaledBitmap(bitmap, w,
					h, true), file, 400); // 保存到本地文件
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * 设置js标题
	 */
	@JavascriptInterface
	public void setTitle(final String titleStr) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (titleTV != null) {
					titleTV.setText(titleStr);
				}
			}
		});
	}

	/**
	 * 检测网络
	 */
	@JavascriptInterface
	public void checkNet() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// When connected, the WebView steps back one history entry; otherwise only a toast
				// appears and the page stays as it is.
				if (!NetWorkUtils.isConnect(activity)) {
					WinToast.toast(activity, "网络连接失败，请检测网络");
				} else {
					web_view.goBack();
				}
			}
		});
	}

	// ---------------------------》 setter/getter <--------------------------------------------//

	public ImageView getQrBtn() {
		return qrBtn;
	}

	public void setQrBtn(ImageView qrBtn) {
		this.qrBtn = qrBtn;
	}

	public TextView getTitleTV() {
		return titleTV;
	}

	public void setTitleTV(TextView titleTV) {
		this.titleTV = titleTV;
	}

	public void setTitle_layout(RelativeLayout title_layout) {
		this.title_layout = title_layout;
	}

	/**
	 * Holds the id from the last turnOnScan or setId call.
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setWorkSceneId(String workSceneId) {
		WorkSceneId = workSceneId;
	}

	public ImageView getSearchBtn() {
		return searchBtn;
	}

	public void setSearchBtn(ImageView searchBtn) {
		this.searchBtn = searchBtn;
	}

}
