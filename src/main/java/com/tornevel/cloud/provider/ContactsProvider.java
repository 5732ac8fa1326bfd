package com.tornevel.cloud.provider;

import io.rong.imkit.RongContext;
import io.rong.imkit.widget.provider.InputProvider;

/**
 * 会话扩展功能：联系人（无按钮）。
 */
public class ContactsProvider extends InputProvider.ExtendProvider {

	public ContactsProvider(RongContext context) {
		super(context);
	}
}
