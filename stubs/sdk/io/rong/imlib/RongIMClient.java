// Stand-in for RongCloud IMLib's RongIMClient: connects with the token the server stand-in issued (POST /api/rongConnect),
// polls /api/rongPoll about every 300 ms and hands each message to the receive listener on the main thread,
// sends through /api/rongSend and keeps each user's conversations in memory (across reconnects).
package io.rong.imlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import io.rong.imkit.RongContext;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ContactNotificationMessage;
import io.rong.message.ImageMessage;
import io.rong.message.InformationNotificationMessage;
import io.rong.message.LocationMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;
import io.rong.notification.PushNotificationMessage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class RongIMClient {

	/**
	 * The SDK's ErrorCode has many values, but this stub has only one, which it reports only when
	 * the connect request itself fails.
	 */
	public enum ErrorCode {
		RC_NET_UNAVAILABLE
	}

	public static abstract class ResultCallback<T> {
		public abstract void onSuccess(T t);

		public abstract void onError(ErrorCode errorCode);
	}

	public static abstract class ConnectCallback extends ResultCallback<String> {
		public abstract void onTokenIncorrect();
	}

	public interface OnReceiveMessageListener {
		boolean onReceived(Message message, int left);
	}

	public interface OnReceivePushMessageListener {
		boolean onReceivePushMessage(PushNotificationMessage pushNotificationMessage);
	}

	public interface ConnectionStatusListener {
		/**
		 * Only two states exist here, while the SDK's enum also has states such as CONNECTING and
		 * KICKED_OFFLINE_BY_OTHER_CLIENT, which this stub never reports.
		 */
		enum ConnectionStatus {
			CONNECTED("连接成功"), DISCONNECTED("断开连接");

			private final String message;

			ConnectionStatus(String message) {
				this.message = message;
			}

			public String getMessage() {
				return message;
			}
		}

		void onChanged(ConnectionStatus connectionStatus);
	}

	private static final Map<String, Class<? extends MessageContent>> types = new HashMap<>();
	private static final Handler main = new Handler(Looper.getMainLooper());
	private static final Set<Runnable> observers = new LinkedHashSet<>();
	private static RongIMClient current;
	private static volatile int connects;
	/** user id → that user's conversations by target id (kept from init on, across reconnects) */
	private static Map<String, Map<String, Conversation>> histories;
	private static OnReceiveMessageListener receiveMessageListener;
	private static ConnectionStatusListener connectionStatusListener;
	/** target id of the conversation on screen (what arrives in it is read), or null */
	private static String shownTargetId;

	static {
		for (Class<?> c : new Class<?>[]{TextMessage.class, ImageMessage.class, VoiceMessage.class, LocationMessage.class,
				RichContentMessage.class, InformationNotificationMessage.class, ContactNotificationMessage.class}) {
			registerMessageType(c.asSubclass(MessageContent.class));
		}
	}

	private final String token;
	private final String userId;
	private volatile boolean connected = true;
	private final Map<String, Conversation> conversations;
	/** sends this connection's messages one at a time, in the order they were sent */
	private final ExecutorService sender = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	private RongIMClient(String token, String userId) {
		this.token = token;
		this.userId = userId;
		if (!histories.containsKey(userId)) {
			histories.put(userId, new LinkedHashMap<String, Conversation>());
		}
		conversations = histories.get(userId);
	}

	/** Starts the SDK afresh for this process: no connection, no conversations. */
	public static void init(Context context) {
		if (current != null) {
			current.connected = false;
			current = null;
		}
		// The SDK keeps conversations and messages in local storage across process restarts, but
		// this stub holds them only in memory, so each init drops them all.
		histories = new HashMap<>();
		shownTargetId = null;
	}

	public static void registerMessageType(Class<? extends MessageContent> type) {
		types.put(type.getAnnotation(MessageTag.class).value(), type);
	}

	public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
		receiveMessageListener = listener;
	}

	public static void setConnectionStatusListener(ConnectionStatusListener listener) {
		connectionStatusListener = listener;
	}

	/** The connected client, or null while not connected. */
	public static RongIMClient getInstance() {
		return current;
	}

	/** Runs the observer on the main thread whenever a conversation or a user/group name changes (for the chat screens). */
	public static void addObserver(Runnable observer) {
		observers.add(observer);
	}

	public static void removeObserver(Runnable observer) {
		observers.remove(observer);
	}

	/** Called by the chat screen as it shows (target id) and leaves (null) a conversation. */
	public static void setShownConversation(String targetId) {
		shownTargetId = targetId;
	}

	public static void notifyObservers() {
		main.post(new Runnable() {
			@Override
			public void run() {
				for (Runnable r : new ArrayList<>(observers)) {
					r.run();
				}
			}
		});
	}

	/** A later connect call supersedes an earlier one that has not finished yet (its callback is not called). */
	public static synchronized void connect(final String token, final ConnectCallback callback) {
		// Unlike the SDK, which connects to RongCloud's own service, this stub POSTs the token to
		// /api/rongConnect on the server named by the SERVER_URL preference or the server_url
		// resource, and any statusCode other than "0" counts as a wrong token.
		final int n = ++connects;
		new Thread() {
			@Override
			public void run() {
				try {
					final JSONObject o = post("rongConnect", "token", token);
					main.post(new Runnable() {
						@Override
						public void run() {
							if (n != connects) {
								return;
							}
							if (!"0".equals(o.optString("statusCode"))) {
								callback.onTokenIncorrect();
								return;
							}
							if (current != null) {
								current.disconnect();
							}
							current = new RongIMClient(token, o.optString("result"));
							current.poll();
							changed(ConnectionStatusListener.ConnectionStatus.CONNECTED);
							callback.onSuccess(current.userId);
						}
					});
				} catch (final Exception e) {
					main.post(new Runnable() {
						@Override
						public void run() {
							callback.onError(ErrorCode.RC_NET_UNAVAILABLE);
						}
					});
				}
			}
		}.start();
	}

	/** Ends the current connection and drops any connect still under way. */
	public static synchronized void disconnectCurrent() {
		connects++;
		if (current != null) {
			current.disconnect();
		}
	}

	public void disconnect() {
		connected = false;
		if (current == this) {
			current = null;
			changed(ConnectionStatusListener.ConnectionStatus.DISCONNECTED);
		}
	}

	private static void changed(ConnectionStatusListener.ConnectionStatus status) {
		if (connectionStatusListener != null) {
			connectionStatusListener.onChanged(status);
		}
	}

	public String getCurrentUserId() {
		return userId;
	}

	/** The conversations of this connection, most recent first. */
	public List<Conversation> getConversationList() {
		List<Conversation> list = new ArrayList<>(conversations.values());
		java.util.Collections.reverse(list);
		return list;
	}

	public Conversation getConversation(String targetId) {
		return conversations.get(targetId);
	}

	public void clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
		Conversation c = conversations.get(targetId);
		if (c != null) {
			c.setUnreadMessageCount(0);
			notifyObservers();
		}
		callback.onSuccess(c != null);
	}

	/** Adds the message to its conversation (moving it to the top) and tells the observers. */
	private void add(Message m, int unread) {
		Conversation c = conversations.remove(m.getTargetId());
		if (c == null) {
			c = new Conversation(m.getConversationType(), m.getTargetId());
		}
		conversations.put(m.getTargetId(), c);
		c.getMessages().add(m);
		c.setUnreadMessageCount(m.getTargetId().equals(shownTargetId) ? 0 : c.getUnreadMessageCount() + unread);
		notifyObservers();
	}

	/** Stores the outgoing message, POSTs it to /api/rongSend and then runs done on the main thread with its state set. */
	public void sendMessage(final Message message, final Runnable done) {
		message.setSenderUserId(userId);
		message.setSentStatus(Message.SentStatus.SENDING);
		add(message, 0);
		sender.execute(new Runnable() {
			@Override
			public void run() {
				boolean ok;
				try {
					MessageContent c = message.getContent();
					// Sending is an HTTP POST of the encoded content to /api/rongSend rather than
					// through the SDK's own connection; a statusCode other than "0" or any
					// exception marks the message FAILED.
					ok = "0".equals(post("rongSend", "token", token, "targetId", message.getTargetId(),
							"conversationType", message.getConversationType().name(),
							"objectName", c.getClass().getAnnotation(MessageTag.class).value(),
							"content", new String(c.encode(), "UTF-8")).optString("statusCode"));
				} catch (Exception e) {
					ok = false;
				}
				message.setSentStatus(ok ? Message.SentStatus.SENT : Message.SentStatus.FAILED);
				main.post(done);
				notifyObservers();
			}
		});
	}

	private void poll() {
		// The SDK has messages pushed to it over its own long-lived connection, but this stub
		// polls /api/rongPoll with a 300 ms pause between requests, so incoming messages arrive at
		// least that late.
		Thread t = new Thread() {
			@Override
			public void run() {
				while (connected) {
					try {
						JSONArray list = post("rongPoll", "token", token).optJSONArray("result");
						for (int i = 0; list != null && i < list.length(); i++) {
							receive(list.getJSONObject(i), list.length() - i - 1);
						}
						Thread.sleep(300);
					} catch (Exception e) {
						try {
							Thread.sleep(300);
						} catch (InterruptedException ie) {
							return;
						}
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private void receive(JSONObject o, final int left) throws Exception {
		Class<? extends MessageContent> type = types.get(o.getString("objectName"));
		if (type == null) {
			return;
		}
		final Message m = Message.obtain(o.getString("targetId"), Conversation.ConversationType.valueOf(o.getString("conversationType")),
				type.getConstructor(byte[].class).newInstance(o.getString("content").getBytes("UTF-8")));
		m.setSenderUserId(o.getString("senderUserId"));
		m.setSentTime(o.optLong("sentTime", m.getSentTime()));
		main.post(new Runnable() {
			@Override
			public void run() {
				if (current == null || !current.userId.equals(userId)) {
					return;
				}
				add(m, 1);
				if (receiveMessageListener != null) {
					receiveMessageListener.onReceived(m, left);
				}
			}
		});
	}

	private static JSONObject post(String api, String... fields) throws Exception {
		Context context = RongContext.getInstance();
		String base = PreferenceManager.getDefaultSharedPreferences(context).getString("SERVER_URL", null);
		if (base == null || base.length() == 0) {
			base = context.getString(context.getResources().getIdentifier("server_url", "string", context.getPackageName()));
		}
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(base + "/api/" + api).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0; ) {
				buf.write(b, 0, n);
			}
			return new JSONObject(buf.toString("UTF-8"));
		} finally {
			conn.disconnect();
		}
	}
}
