/*
 * Registers the SHARE_MEDIA platforms WEIXIN, WEIXIN_CIRCLE, QQ and QZONE in the given share
 * controller's config.
 */
package com.tornevel.cloud.utils;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

public class ShareUtils {

	/**
	 * 初始化分享：登记应用支持的分享平台
	 */
	public static void initShare(UMSocialService controller, Activity activity) {
		controller.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE);
	}
}
