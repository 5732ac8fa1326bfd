package com.tornevel.cloud.photo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.util.ArrayList;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.model.Conversation;
import io.rong.message.ImageMessage;

/**
 * 会话扩展功能：从相册选择图片（ChoosePictureActivity）并逐张发送。
 */
public class PhotoCollectionsProvider extends InputProvider.ExtendProvider {
	private static final int REQUEST_CHOOSE_IMAGE = 1003;

	public PhotoCollectionsProvider(RongContext context) {
		super(context);
	}

	@Override
	public CharSequence obtainPluginTitle(Context context) {
		return "图片";
	}

	@Override
	public void onPluginClick(View view) {
		startActivityForResult(new Intent(view.getContext(), ChoosePictureActivity.class), REQUEST_CHOOSE_IMAGE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CHOOSE_IMAGE && data != null) {
			ArrayList<String> list = data.getStringArrayListExtra("data");
			Conversation conversation = getCurrentConversation();
			for (int i = 0; list != null && i < list.size(); i++) {
				Uri uri = Uri.fromFile(new File(list.get(i)));
				RongIM.getInstance().sendMessage(conversation.getConversationType(), conversation.getTargetId(), ImageMessage.obtain(uri, uri));
			}
		}
	}
}
