// Stand-in for the chat cloud (the RongCloud service) that the io.rong stand-in talks to: connect with a chat token,
// send to a user or to every other member of a group, and poll the messages queued for the connected user.
package com.tornevel.server;

import java.util.Collections;
import java.util.List;

public class ChatCloud {
	private final Store store;

	public ChatCloud(Store store) {
		this.store = store;
	}

	/** token → {"statusCode":"0","result":chat user id} or "1" for an unknown token */
	public String rongConnect(Req req) {
		Account a = store.byRongToken(req.param("token"));
		return a == null ? store.reply("1", null) : store.reply("0", a.userName);
	}

	/** token, targetId, conversationType, objectName, content (JSON) */
	public String rongSend(Req req) {
		Account a = store.byRongToken(req.param("token"));
		if (a == null) {
			return store.reply("1", null);
		}
		String type = req.param("conversationType");
		String targetId = req.param("targetId");
		boolean group = "GROUP".equals(type);
		List<String> to = group ? store.groupMemberIds(targetId) : Collections.singletonList(targetId);
		for (String id : to) {
			if (!id.equals(a.userName)) {
				store.deliver(a.userName, id, type, group ? targetId : a.userName, req.param("objectName"), req.param("content"));
			}
		}
		return store.reply("0", null);
	}

	/** token → {"statusCode":"0","result":[messages queued since the last poll]} */
	public String rongPoll(Req req) {
		Account a = store.byRongToken(req.param("token"));
		return a == null ? store.reply("1", null) : store.reply("0", store.take(a.userName));
	}
}
