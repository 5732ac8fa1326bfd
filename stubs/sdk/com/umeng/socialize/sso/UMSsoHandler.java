// Stand-in for Umeng social share's UMSsoHandler: the type of a platform SSO login handler.
package com.umeng.socialize.sso;

import android.content.Intent;

public abstract class UMSsoHandler {

	public abstract void authorizeCallBack(int requestCode, int resultCode, Intent data);
}
