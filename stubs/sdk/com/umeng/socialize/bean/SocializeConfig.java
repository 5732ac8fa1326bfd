// Stand-in for Umeng social share's SocializeConfig: keeps the platforms offered in the share panel.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {

	SHARE_MEDIA[] platforms = SHARE_MEDIA.values();

	public void setPlatforms(SHARE_MEDIA... platforms) {
		this.platforms = platforms;
	}

	public SHARE_MEDIA[] getPlatforms() {
		return platforms;
	}

	// no SSO login handlers exist here, so there is never one for a request code
	public UMSsoHandler getSsoHandler(int requestCode) {
		return null;
	}
}
