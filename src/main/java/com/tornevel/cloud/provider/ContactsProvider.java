package com.tornevel.cloud.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;

/**
 * 会话扩展功能：从手机通讯录选择联系人，把姓名和号码作为文字消息发送。
 */
public class ContactsProvider extends InputProvider.ExtendProvider {
	private static final int REQUEST_CHOOSE_CONTACT = 1004;

	public ContactsProvider(RongContext context) {
		super(context);
	}

	@Override
	public CharSequence obtainPluginTitle(Context context) {
		return "联系人";
	}

	@Override
	public void onPluginClick(View view) {
		startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), REQUEST_CHOOSE_CONTACT);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CHOOSE_CONTACT && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			Cursor cursor = getContext().getContentResolver().query(data.getData(), new String[]{
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					Conversation conversation = getCurrentConversation();
					RongIM.getInstance().sendMessage(conversation.getConversationType(), conversation.getTargetId(),
							TextMessage.obtain(cursor.getString(0) + " " + cursor.getString(1)));
				}
				cursor.close();
			}
		}
	}
}
