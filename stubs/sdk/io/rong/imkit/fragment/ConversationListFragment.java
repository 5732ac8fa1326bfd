// Stand-in for RongCloud IMKit's ConversationListFragment: lists the connection's conversations (name, unread count, last
// message); a tap goes to the app's ConversationListBehaviorListener, else opens the conversation.
package io.rong.imkit.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIConversation;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

public class ConversationListFragment extends Fragment implements Runnable, AdapterView.OnItemClickListener {
	private final List<Conversation> conversations = new ArrayList<>();
	private ArrayAdapter<String> adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = new ListView(getActivity());
		list.setId(android.R.id.list);
		adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		return list;
	}

	@Override
	public void onResume() {
		super.onResume();
		RongIMClient.addObserver(this);
		run();
	}

	@Override
	public void onPause() {
		RongIMClient.removeObserver(this);
		super.onPause();
	}

	@Override
	public void run() {
		conversations.clear();
		adapter.clear();
		if (RongIMClient.getInstance() == null) {
			return;
		}
		RongContext rc = RongContext.getInstance();
		for (Conversation c : RongIMClient.getInstance().getConversationList()) {
			conversations.add(c);
			int unread = c.getUnreadMessageCount();
			adapter.add(rc.getConversationTitle(c.getConversationType(), c.getTargetId()) + (unread > 0 ? " (" + unread + ")" : "")
					+ "\n" + ConversationFragment.summary(c.getLatestMessage()));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Conversation c = conversations.get(position);
		RongIM.ConversationListBehaviorListener l = RongContext.getInstance().getConversationListBehaviorListener();
		if (l == null || !l.onConversationClick(getActivity(), view, new UIConversation(c))) {
			RongIM.getInstance().startConversation(getActivity(), c.getConversationType(), c.getTargetId(),
					RongContext.getInstance().getConversationTitle(c.getConversationType(), c.getTargetId()));
		}
	}
}
