/*
 * Connects the RongCloud IM SDK to the app through one process-wide instance that implements the
 * SDK's listener and provider interfaces. Creating the instance registers it as user and group
 * info provider, location provider and click handler for conversations and the conversation list.
 * The caller must then run setOtherListener on it to add the receive, send and connection
 * listeners and the input extensions. Incoming messages are routed by content type, and text by
 * sender id: payloads are written to local SQLite tables or SharedPreferences tagged with the
 * current user, broadcasts tell open screens to refresh, and some notices raise a system
 * notification. The click handlers open app screens for the cases they recognise and otherwise
 * return false to leave them to the SDK.
 */
package com.tornevel.cloud;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.tornevel.cloud.activity.TornevelFriendDetailActivity;
import com.tornevel.cloud.activity.TornevelFriendNoticeListActivity;
import com.tornevel.cloud.activity.TornevelNoticeListActivity;
import com.tornevel.cloud.activity.TornevelWebDetailActivity;
import com.tornevel.cloud.activity.PhotoActivity;
import com.tornevel.cloud.activity.SOSOLocationActivity;
import com.tornevel.cloud.database.UserInfosDao;
import com.tornevel.cloud.message.DeAgreedFriendRequestMessage;
import com.tornevel.cloud.model.NoticeDetail;
import com.tornevel.cloud.model.NoticeNotificationMessage;
import com.tornevel.cloud.model.RongIMMessage_1;
import com.tornevel.cloud.model.User;
import com.tornevel.cloud.photo.PhotoCollectionsProvider;
import com.tornevel.cloud.provider.ContactsProvider;
import com.tornevel.cloud.ui.WinToast;
import com.tornevel.cloud.utils.LogUtils;
import com.sea_monster.network.AbstractHttpRequest;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.RongIMClientWrapper;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.widget.provider.CameraInputProvider;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imkit.widget.provider.LocationInputProvider;
import io.rong.imkit.widget.provider.VoIPInputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ContactNotificationMessage;
import io.rong.message.ImageMessage;
import io.rong.message.InformationNotificationMessage;
import io.rong.message.LocationMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;
import io.rong.notification.PushNotificationMessage;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 融云SDK事件监听处理。
 * <p/>
 * 该类包含的监听事件有：
 * 1、消息接收器：OnReceiveMessageListener。
 * 2、发出消息接收器：OnSendMessageListener。
 * 3、用户信息提供者：UserInfoProvider。
 * 4、群组信息提供者：GroupInfoProvider。
 * 5、会话界面操作的监听器：ConversationBehaviorListener。
 * 6、连接状态监听器，以获取连接相关状态：ConnectionStatusListener。
 * 7、地理位置提供者：LocationProvider。
 * 8、push 消息监听器：OnReceivePushMessageListener。
 * 9、会话列表界面操作的监听器：ConversationListBehaviorListener。
 */
public final class RongCloudEvent implements
        RongIMClient.OnReceiveMessageListener,
        RongIM.OnSendMessageListener,
        RongIM.UserInfoProvider,
        RongIM.GroupInfoProvider,
        RongIM.ConversationBehaviorListener,
        RongIMClient.ConnectionStatusListener,
        RongIM.LocationProvider,
        RongIMClient.OnReceivePushMessageListener,
        RongIM.ConversationListBehaviorListener {



    /**
     * Context from the first init call, kept for the life of the singleton; used for string
     * resources, broadcasts and building notifications.
     */
    private Context mContext;
    private static final String TAG = RongCloudEvent.class.getSimpleName();

    /**
     * Null until init runs; getInstance returns this field as it is, so callers before init get
     * null.
     */
    private static RongCloudEvent mRongCloudInstance;

    /**
     * Fetched in the constructor; both notification paths post with the fixed id 999, so a new
     * notification replaces the one already shown rather than stacking.
     */
    private NotificationManager mNotificationManager;

    private UserInfosDao mUserInfosDao;

    private AbstractHttpRequest<User> getUserInfoByUserIdHttpRequest;

    /**
     * 初始化。
     *
     * @param context 上下文。
     */
    public static void init(Context context) {

        // The unlocked check skips synchronization once the instance exists; the second check
        // inside the lock stops two threads racing past the first check from each creating one. A
        // later init with a different context is ignored and the first context stays.
        if (mRongCloudInstance == null) {

            synchronized (RongCloudEvent.class) {

                if (mRongCloudInstance == null) {
                    mRongCloudInstance = new RongCloudEvent(context);
                }
            }
        }
    }

    /**
     * 构造方法。
     *
     * @param context 上下文。
     */
    private RongCloudEvent(Context context) {
        mContext = context;
        // Registers this object with the SDK before the constructor returns, so the providers and
        // click handlers are active as soon as init finishes.
        initDefaultListener();

        // Only sendNotice and the type "8" branch of onReceived read this manager.
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * RongIM.init(this) 后直接可注册的Listener。
     */
    private void initDefaultListener() {
        RongIM.setUserInfoProvider(this, true);//设置用户信息提供者。
        RongIM.setGroupInfoProvider(this, true);//设置群组信息提供者。
        RongIM.setConversationBehaviorListener(this);//设置会话界面操作的监听器。

        RongIM.setLocationProvider(this); //设置地理位置提供者

        RongIM.setConversationListBehaviorListener(this);//设置会话列表界面操作的监听器。
    }


    /**
     * 设置消息收发、连接状态的监听器及扩展功能。
     */
    public void setOtherListener() {
        // Nothing else registers these three listeners, so onReceived, onSent and onChanged stay
        // silent until this method is called on the instance.
        RongIM.setOnReceiveMessageListener(this);//设置接收消息的监听器。
        RongIM.getInstance().setSendMessageListener(this);//设置发出消息的监听器。
        RongIMClientWrapper.setConnectionStatusListener(this);//设置连接状态监听器。


        //扩展功能自定义
        InputProvider.ExtendProvider[] provider = {
                new PhotoCollectionsProvider(RongContext.getInstance()),//图片
                new CameraInputProvider(RongContext.getInstance()),//相机
                new LocationInputProvider(RongContext.getInstance()),//地理位置
                new VoIPInputProvider(RongContext.getInstance()),//语音电话
                new ContactsProvider(RongContext.getInstance())//联系人
        };

        // Only these four conversation types get the custom extension set; this method changes no
        // other type.
        RongIM.resetInputExtensionProvider(Conversation.ConversationType.PRIVATE, provider);
        RongIM.resetInputExtensionProvider(Conversation.ConversationType.DISCUSSION, provider);
        RongIM.resetInputExtensionProvider(Conversation.ConversationType.GROUP, provider);
        RongIM.resetInputExtensionProvider(Conversation.ConversationType.CUSTOMER_SERVICE, provider);
    }


    /**
     * Every push is answered with true and nothing else is done with it here.
     */
    @Override
    public boolean onReceivePushMessage(PushNotificationMessage pushNotificationMessage) {
        return true;
    }

    /**
     * 获取应用的 Icon。
     *
     * @return Bitmap。
     */
    private Bitmap getAppIcon() {
        BitmapDrawable bitmapDrawable = (BitmapDrawable) RongContext.getInstance().getApplicationInfo().loadIcon(RongContext.getInstance().getPackageManager());

        return bitmapDrawable.getBitmap();
    }

    /**
     * Returns null until init has run.
     */
    public static RongCloudEvent getInstance() {
        return mRongCloudInstance;
    }

    /**
     * 接收到消息的监听器。
     *
     * @param message 接收到的消息的实体信息。
     * @param left    剩余消息数量
     * @return
     */
    @Override
    public boolean onReceived(Message message, int left) {
        // The instanceof chain is checked top to bottom and the first match wins; every branch
        // ends at the same return false.
        MessageContent messageContent = message.getContent();
        // Text is acted on only when it comes from one of three fixed sender ids; text from any
        // other sender matches none of them and is dropped.
        if (messageContent instanceof TextMessage) {
            // 处理好友添加邀请
            if ("yanzhengxiaoxi".equals(message.getSenderUserId())) {
                // 验证消息
                TextMessage tm = (TextMessage) messageContent;
                // The payload lives in the message's extra as JSON; a null or empty extra skips
                // the message with nothing stored.
                String extra = tm.getExtra();
                if (!TextUtils.isEmpty(extra)) {
                    try {
                        JSONObject obj = new JSONObject(extra);
                        // A missing userName, userRealName or state key throws JSONException
                        // before the insert, so the whole row is lost; portrait is optional and
                        // left out when absent or JSON null.
                        SQLiteDatabase db = RegulatoryContext.dbHelper.getWritableDatabase();
                        ContentValues cv = new ContentValues();
                        cv.put("userName", obj.getString("userName"));
                        cv.put("userRealName", obj.getString("userRealName"));
                        if (!obj.isNull("portrait")) {
                            cv.put("portrait", obj.getString("portrait"));
                        }
                        // Request/AcceptResponse/RejectResponse
                        // JoinGroup
                        cv.put("state", obj.getString("state"));
                        // The state string picks the localized content line; an unrecognised state
                        // still gets a row, with state stored but no content column.
                        if ("Request".equals(obj.getString("state"))) {
                            cv.put("content", mContext.getString(R.string.activity_add_friend_and_group_4));
                        } else if ("AcceptResponse".equals(obj.getString("state"))) {
                            cv.put("content", mContext.getString(R.string.activity_add_friend_and_group_6));
                            // On acceptance the shared context reloads the friend list and a
                            // broadcast tells any open screen to refresh.
                            RegulatoryContext.getInstance().refreshFriendList();
                            Intent in = new Intent();
                            in.setAction("action_refresh_friend_list");
                            mContext.sendBroadcast(in);
                        } else if ("RejectResponse".equals(obj.getString("state"))) {
                            cv.put("content", mContext.getString(R.string.activity_add_friend_and_group_5));
                        } else if ("JoinGroup".equals(obj.getString("state"))) {
                            // Precondition: the text begins with the sender's real name, which is
                            // cut off by length. Example: userRealName "U1" and text "U1 joined G"
                            // store " joined G"; text shorter than the name throws
                            // StringIndexOutOfBoundsException, which this catch does not handle.
                            cv.put("content", tm.getContent().substring(obj.getString("userRealName").length()));
                            RegulatoryContext.getInstance().refreshGroupList();
                            Intent in = new Intent();
                            in.setAction("action_refresh_group_list");
                            mContext.sendBroadcast(in);
                        }
                        // Sent time comes from the server message; "who" tags the row with the
                        // signed-in user's name, so getCurrentUser must not be null here.
                        cv.put("createtime", message.getSentTime());
                        cv.put("who", RegulatoryContext.getInstance().getCurrentUser().getUserName());
                        db.insert("tbl_friend_notice", null, cv);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if ("tongzhigonggao".equals(message.getSenderUserId())) {
                TextMessage tm = (TextMessage) messageContent;
                String extra = tm.getExtra();
                if (!TextUtils.isEmpty(extra)) {
                    try {
                        JSONObject obj = new JSONObject(extra);
                        SQLiteDatabase db = RegulatoryContext.dbHelper.getWritableDatabase();
                        ContentValues cv = new ContentValues();
                        // The payload has no id of its own, so a random UUID becomes the row key
                        // and is also saved as latest_notice_id below.
                        String id = UUID.randomUUID().toString();
                        NoticeDetail nd = new NoticeDetail();
                        nd.setId(id);
                        nd.setTitle(obj.getString("title"));
                        nd.setContent(obj.getString("content"));
                        nd.setSendId(message.getSenderUserId());
                        nd.setTime(obj.getString("time"));
                        cv.put("title", nd.getTitle());
                        cv.put("content", nd.getContent());
                        cv.put("sendId", nd.getSendId());
                        cv.put("time", nd.getTime());
                        cv.put("id", nd.getId());
                        // New notice rows start with state 0.
                        cv.put("state", 0);
                        cv.put("who", RegulatoryContext.getInstance().getCurrentUser().getUserName());
                        db.insert("tbl_notice", null, cv);
                        SharedPreferences.Editor editor = RegulatoryContext.getInstance().getSharedPreferences().edit();
                        // commit writes synchronously; the id is saved whether or not the insert
                        // above succeeded.
                        editor.putString("latest_notice_id", nd.getId()).commit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if ("shiyaoxinwen".equals(message.getSenderUserId())) {
                TextMessage tm = (TextMessage) messageContent;
                String extra = tm.getExtra();
                if (!TextUtils.isEmpty(extra)) {
                    // The raw extra string is stored unparsed and overwrites whatever
                    // latest_news_detail held before.
                    SharedPreferences.Editor editor = RegulatoryContext.getInstance().getSharedPreferences().edit();
                    editor.putString("latest_news_detail", extra).commit();
                }
            }
        } else if (messageContent instanceof ImageMessage) {
            // Image, voice, rich content and information messages are only logged; nothing is
            // stored.
            ImageMessage imageMessage = (ImageMessage) messageContent;
            Log.d(TAG, "onReceived-ImageMessage:" + imageMessage.getRemoteUri());
        } else if (messageContent instanceof VoiceMessage) {
            VoiceMessage voiceMessage = (VoiceMessage) messageContent;
            Log.d(TAG, "onReceived-voiceMessage:" + voiceMessage.getUri().toString());
        } else if (messageContent instanceof RichContentMessage) {
            RichContentMessage richContentMessage = (RichContentMessage) messageContent;
            Log.d(TAG, "onReceived-RichContentMessage:" + richContentMessage.getContent());
        } else if (messageContent instanceof InformationNotificationMessage) {
            InformationNotificationMessage informationNotificationMessage = (InformationNotificationMessage) messageContent;
            Log.d(TAG, "onReceived-informationNotificationMessage:" + informationNotificationMessage.getMessage());
        } else if (messageContent instanceof DeAgreedFriendRequestMessage) {
            DeAgreedFriendRequestMessage deAgreedFriendRequestMessage = (DeAgreedFriendRequestMessage) messageContent;
            Log.d(TAG, "onReceived-deAgreedFriendRequestMessage:" + deAgreedFriendRequestMessage.getMessage());
            // The message body is not used; only a broadcast goes out.
            receiveAgreeSuccess(deAgreedFriendRequestMessage);
        } else if (messageContent instanceof ContactNotificationMessage) {
            ContactNotificationMessage contactContentMessage = (ContactNotificationMessage) messageContent;
            Log.d(TAG, "onReceived-ContactNotificationMessage:getExtra;" + contactContentMessage.getExtra());
            // The whole message is attached to the broadcast, which relies on SDK message content
            // being Parcelable; has_message is set to true every time.
            Intent in = new Intent();
            in.setAction("action_demo_receive_message");
            in.putExtra("rongCloud", contactContentMessage);
            in.putExtra("has_message", true);
            mContext.sendBroadcast(in);

        } else if (messageContent instanceof NoticeNotificationMessage) {
            // Here the content itself is JSON carrying a "type" key, and the catch below is for
            // Exception, so any parse, index or number error in these branches is printed and the
            // message is dropped.
            String content = ((NoticeNotificationMessage) messageContent).getContent();
            if (!TextUtils.isEmpty(content)) {
                try {
                    JSONObject obj = new JSONObject(content);
                    String type = obj.getString("type");
                    Gson gson = new Gson();
                    // Type "1" stores a notice like the text branch above, but notifies only when
                    // insert returns a row id rather than -1, and does not touch latest_notice_id.
                    if ("1".equals(type)) {
                        //通知公告
                        SQLiteDatabase db = RegulatoryContext.dbHelper.getWritableDatabase();
                        ContentValues cv = new ContentValues();
                        String id = UUID.randomUUID().toString();
                        NoticeDetail nd = new NoticeDetail();
                        nd.setId(id);
                        nd.setTitle(obj.getString("title"));
                        nd.setContent(obj.getString("content"));
                        nd.setSendId(message.getSenderUserId());
                        nd.setTime(obj.getString("time"));
                        cv.put("title", nd.getTitle());
                        cv.put("content", nd.getContent());
                        cv.put("sendId", nd.getSendId());
                        cv.put("time", nd.getTime());
                        cv.put("id", nd.getId());
                        cv.put("state", 0);
                        cv.put("who", RegulatoryContext.getInstance().getCurrentUser().getUserName());
                        long i = db.insert("tbl_notice", null, cv);
                        if (i != -1) { //本地化成功，弹出notification
                            sendNotice(nd);
                        }
                    } else if ("5".equals(type) || "6".equals(type) || "7".equals(type)) {
                        // Types "5", "6" and "7" share one table; Gson maps the whole content JSON
                        // onto the model, and keys missing from it arrive as null columns. The
                        // broadcast goes out whatever the insert returned.
                        RongIMMessage_1 detail = gson.fromJson(content, RongIMMessage_1.class);
                        SQLiteDatabase db = RegulatoryContext.dbHelper.getWritableDatabase();
                        ContentValues cv = new ContentValues();
                        String id = UUID.randomUUID().toString();
                        cv.put("type", detail.getType());
                        cv.put("commentId", detail.getCommentId());
                        cv.put("userName", detail.getUserName());
                        cv.put("userRealName", detail.getUserRealName());
                        cv.put("time", detail.getTime());
                        cv.put("portrait", detail.getPortrait());
                        cv.put("comment", detail.getComment());
                        cv.put("id", id);
                        cv.put("state", 0);
                        cv.put("who", RegulatoryContext.getInstance().getCurrentUser().getUserName());
                        db.insert("tbl_rong_im_1", null, cv);
                        Intent in = new Intent();
                        in.setAction("action_receive_rong_message_1");
                        mContext.sendBroadcast(in);
                    } else if ("8".equals(type)) {
                        //通过Intent跳转的通知
                        String data = obj.getString("content");
                        if (!TextUtils.isEmpty(data)) {
                            // Without a "/" here, or a "?" at the split below, an
                            // ArrayIndexOutOfBoundsException is caught by the outer catch and no
                            // notification is shown.
                            String className = data.split("/")[1].split("\\?")[0];
                            int icon = R.drawable.logo;
                            CharSequence tickerText = "您有一条通知!";
                            long when = System.currentTimeMillis();
                            Notification.Builder builder = new Notification.Builder(mContext);
                            builder.setDefaults(Notification.DEFAULT_ALL);
                            builder.setTicker(tickerText);
                            builder.setContentTitle(obj.getString("title"));
                            builder.setAutoCancel(true);
                            builder.setWhen(when);
                            builder.setSmallIcon(icon);
                            Intent intent = new Intent();
                            intent.setClassName(mContext, className);
                            // Each "k=v" pair becomes an extra. Example: "id=7&billtype=2&name=n"
                            // gives Integer id 7, Integer billtype 2 and String name "n"; "k=" or
                            // a pair without "=" splits to one part and is skipped, and in "a=b=c"
                            // only "b" is kept.
                            String[] paras = data.split("/")[1].split("\\?")[1].split("&");
                            for (int i = 0; i < paras.length; i++) {
                                if (!TextUtils.isEmpty(paras[i])) {
                                    String[] s = paras[i].split("=");
                                    if (s != null && s.length > 1) {
                                        if ("id".equals(s[0])) {
                                            // id and billtype must be numeric; otherwise
                                            // NumberFormatException reaches the outer catch and
                                            // the notification is not posted.
                                            intent.putExtra(s[0], Integer.valueOf(s[1]));
                                        } else if ("billtype".equals(s[0])) {
                                            intent.putExtra(s[0], Integer.valueOf(s[1]));
                                        } else {
                                            intent.putExtra(s[0], s[1]);
                                        }
                                    }
                                }
                            }
                            // The PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT;
                            // extras do not take part in matching, so a later notification for the
                            // same target class replaces the extras of the earlier pending intent.
                            PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            builder.setContentIntent(contentIntent);
                            mNotificationManager.notify(999, builder.build());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.d(TAG, "onReceived-其他消息，自己来判断处理");
        }
        return false;
    }

    public void startActivity() {
    }


    /**
     * Builds a notification whose tap opens the web detail screen for the notice; called from
     * onReceived only when the notice row was stored.
     */
    public void sendNotice(NoticeDetail detail) {
        int icon = R.drawable.logo;
        CharSequence tickerText = "您有一条通知!";
        long when = System.currentTimeMillis();
        Notification.Builder builder = new Notification.Builder(mContext);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setTicker(tickerText);
        builder.setContentTitle(detail.getTitle());
        builder.setAutoCancel(true);
        builder.setWhen(when);
        builder.setSmallIcon(icon);
        Intent notificationIntent = new Intent(mContext, TornevelWebDetailActivity.class);

        notificationIntent.putExtra("title", "通知");
        String url = detail.getContent();
        // The notice content is taken as a URL; anything not starting with "http", which also
        // covers "https", is treated as a path on the portal, and the token is added with "&" on
        // the assumption that the path already has a query. Example: "a/b?id=3" becomes the portal
        // base plus "a/b?id=3&token=" and the current user's token.
        if (!url.startsWith("http")) {
            url = "https://www.portal.example/" + detail.getContent();
            url += "&token=" + RegulatoryContext.getInstance().getCurrentUser().getToken();
        }
        notificationIntent.putExtra("url", url);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        mNotificationManager.notify(999, builder.build());
    }


    /**
     * 接收到服务器的好友请求同意消息时，发送广播接收请求同意的信息
     *
     * @param deAgreedFriendRequestMessage 好友请求同意的实体信息。
     */
    private void receiveAgreeSuccess(DeAgreedFriendRequestMessage deAgreedFriendRequestMessage) {
        // The message argument is not read; receivers get only the action and the AGREE_REQUEST
        // flag set to true.
        Intent in = new Intent();
        in.setAction("action_demo_agree_request");
        in.putExtra("AGREE_REQUEST", true);
        mContext.sendBroadcast(in);
    }


    /**
     * 发出消息的监听器。
     *
     * @param message 发出的消息的实体。
     * @return 发出消息的实体。
     */
    @Override
    public Message onSend(Message message) {
        // Passes every outgoing message through unchanged.
        return message;
    }


    /**
     * 消息发送后的监听器。
     *
     * @param message
     * @param sentMessageErrorCode
     * @return
     */
    @Override
    public boolean onSent(Message message, RongIM.SentMessageErrorCode sentMessageErrorCode) {
        //消息被黑名单过滤
        if (message.getSentStatus() == Message.SentStatus.FAILED) {
            // Of the failure codes, only blacklist rejection gives the user feedback; the other
            // listed codes and any unlisted one do nothing, and logging below runs for both sent
            // and failed messages.
            if (sentMessageErrorCode == RongIM.SentMessageErrorCode.NOT_IN_CHATROOM) {
                //不在聊天室
            } else if (sentMessageErrorCode == RongIM.SentMessageErrorCode.NOT_IN_DISCUSSION) {
                //不在讨论组
            } else if (sentMessageErrorCode == RongIM.SentMessageErrorCode.NOT_IN_GROUP) {
                //不在群组
            } else if (sentMessageErrorCode == RongIM.SentMessageErrorCode.REJECTED_BY_BLACKLIST) {
                WinToast.toast(mContext, "你在对方的黑名单中");
            }
        }

        MessageContent messageContent = message.getContent();
        if (messageContent instanceof TextMessage) {// 文本消息
            TextMessage textMessage = (TextMessage) messageContent;
            Log.d(TAG, "onSent-TextMessage:" + textMessage.getContent());
        } else if (messageContent instanceof ImageMessage) {// 图片消息
            ImageMessage imageMessage = (ImageMessage) messageContent;
            Log.d(TAG, "onSent-ImageMessage:" + imageMessage.getRemoteUri());
        } else if (messageContent instanceof VoiceMessage) {// 语音消息
            VoiceMessage voiceMessage = (VoiceMessage) messageContent;
            Log.d(TAG, "onSent-voiceMessage:" + voiceMessage.getUri().toString());
        } else if (messageContent instanceof RichContentMessage) {// 图文消息
            RichContentMessage richContentMessage = (RichContentMessage) messageContent;
            Log.d(TAG, "onSent-RichContentMessage:" + richContentMessage.getContent());
        } else {
            Log.d(TAG, "onSent-其他消息，自己来判断处理");
        }
        // Returns false for every sent message.
        return false;
    }

    /**
     * 获取融云用户信息的监听器。
     *
     * @param userId 用户Id。
     * @return 用户信息。
     */
    @Override
    public UserInfo getUserInfo(String userId) {
        // Delegates to the shared context's lookup by id; this class keeps no cache of its own.
        return RegulatoryContext.getInstance().getUserInfoById(userId);
    }

    /**
     * 获取群组信息的监听器。
     *
     * @param groupId 群组Id.
     * @return 群组信息。
     */
    @Override
    public Group getGroupInfo(String groupId) {
        return RegulatoryContext.getInstance().getGroupById(groupId);
    }

    /**
     * 用户头像点击的事件。
     *
     * @param context          应用上下文。
     * @param conversationType 会话类型。
     * @param user             被点击的用户的信息。
     * @return 如果开发者需要自己处理当被点击时，则返回true，否则返回false由融云SDK处理。
     */
    @Override
    public boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo user) {
        Log.e(TAG, "----onUserPortraitClick");
        LogUtils.e("mylog", "onUserPortraitClick:" + conversationType);
        // With a null user nothing opens, yet true is still returned, so the SDK's default
        // portrait handling never runs from this screen.
        if (user != null) {
            Intent intent = new Intent(context, TornevelFriendDetailActivity.class);
            intent.putExtra("targetId", user.getUserId());
            context.startActivity(intent);
        }

        return true;
    }


    /**
     * 用户头像长按的事件。
     *
     * @param context          应用上下文。
     * @param conversationType 会话类型。
     * @param userInfo         被长按的用户的信息。
     * @return 如果开发者需要自己处理当被长按时，则返回true，否则返回false由融云SDK处理。
     */
    @Override
    public boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo) {
        Log.e(TAG, "----onUserPortraitLongClick");
        // Consumes every long press on a portrait without doing anything.
        return true;
    }

    /**
     * 消息点击的事件。
     *
     * @param context 应用上下文。
     * @param view    触发点击的View。
     * @param message 被点击的消息的实体信息。
     * @return 如果用户自己处理了点击后的逻辑处理，则返回true, 否则返回false, false走融云默认处理方式。
     */
    @Override
    public boolean onMessageClick(Context context, View view, Message message) {
        Log.e(TAG, "----onMessageClick");

        // Location messages are checked first and the whole content object goes to the map screen
        // as the "location" extra.
        if (message.getContent() instanceof LocationMessage) {
            Intent intent = new Intent(context, SOSOLocationActivity.class);
            intent.putExtra("location", message.getContent());
            context.startActivity(intent);
            return true;
        }

        if (message.getContent() instanceof RichContentMessage) {
            RichContentMessage mRichContentMessage = (RichContentMessage) message.getContent();
            // Rich content is only logged and falls through to return false, leaving the click to
            // the SDK.
            Log.d("Begavior", "extra:" + mRichContentMessage.getExtra());

        } else if (message.getContent() instanceof ImageMessage) {
            ImageMessage imageMessage = (ImageMessage) message.getContent();
            Intent intent = new Intent(context, PhotoActivity.class);

            // The local URI is preferred when present so an image already on the device opens from
            // there; otherwise the remote URI is used, and the thumbnail is added only when it
            // exists.
            if (imageMessage.getLocalUri() == null) {
                intent.putExtra("photo", imageMessage.getRemoteUri());
            } else {
                intent.putExtra("photo", imageMessage.getLocalUri());
            }

            if (imageMessage.getThumUri() != null) {
                intent.putExtra("thumbnail", imageMessage.getThumUri());
            }
            context.startActivity(intent);

            return true;
        }

        return false;
    }

    /**
     * 消息长按的事件。
     *
     * @param context 应用上下文。
     * @param view    触发点击的View。
     * @param message 被点击的消息的实体信息。
     * @return 如果用户自己处理了点击后的逻辑处理，则返回true, 否则返回false, false走融云默认处理方式。
     */
    @Override
    public boolean onMessageLongClick(Context context, View view, Message message) {
        Log.e(TAG, "----onMessageLongClick");
        return false;
    }

    /**
     * 连接状态监听器，以获取连接相关状态
     *
     * @param connectionStatus 网络状态。
     */
    @Override
    public void onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus) {
        // Logs each new connection status.
        Log.d(TAG, "onChanged:" + connectionStatus);
        connectionStatus.getMessage().equals(RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED.getMessage());
    }

    /**
     * 地理位置提供者监听器
     *
     * @param context  应用上下文
     * @param callback 回调
     */
    @Override
    public void onStartLocation(Context context, RongIM.LocationProvider.LocationCallback callback) {
        // The callback is kept in the shared context, the only link between this call and the
        // location screen; a second call replaces the stored callback.
        RegulatoryContext.getInstance().setLastLocationCallback(callback);
        context.startActivity(new Intent(context, SOSOLocationActivity.class));
    }

    /**
     * 当点击会话后执行。
     *
     * @param context          上下文。
     * @param view             触发点击的View。
     * @param uiConversation   会话条目。
     * @return 如果用户自己处理了点击后的逻辑处理，则返回true, 否则返回false, false走融云默认处理方式。
     */

    @Override
    public boolean onConversationClick(Context context, View view, UIConversation uiConversation) {
        boolean retValue = false;
        MessageContent content = uiConversation.getMessageContent();
        // Each of the three fixed sender ids clears unread status for the private conversation
        // with that id, starts its own screen and returns true; any other conversation returns
        // false and the SDK opens it as usual.
        if ("yanzhengxiaoxi".equals(uiConversation.getConversationSenderId())) {
            RongIMClient client = RongIM.getInstance().getRongIMClient();
            // The clear runs asynchronously with empty callbacks, so its result is ignored and the
            // screen starts without waiting for it.
            client.clearMessagesUnreadStatus(Conversation.ConversationType.PRIVATE, uiConversation.getConversationSenderId(), new RongIMClient.ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean aBoolean) {

                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {

                }
            });
            Intent intent = new Intent(context, TornevelFriendNoticeListActivity.class);
            context.startActivity(intent);
            retValue = true;
        } else if ("shiyaoxinwen".equals(uiConversation.getConversationSenderId())) {
            RongIMClient client = RongIM.getInstance().getRongIMClient();
            client.clearMessagesUnreadStatus(Conversation.ConversationType.PRIVATE, uiConversation.getConversationSenderId(), new RongIMClient.ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean aBoolean) {

                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {

                }
            });
            Intent intent = new Intent(context, TornevelWebDetailActivity.class);
            intent.putExtra("title", "新闻");
            // A fresh random UUID is appended as the query, so each open loads a different URL.
            intent.putExtra("url", "https://www.portal.example/wap/?" + UUID.randomUUID().toString());
            context.startActivity(intent);
            retValue = true;
        } else if ("tongzhigonggao".equals(uiConversation.getConversationSenderId())) {
            RongIMClient client = RongIM.getInstance().getRongIMClient();
            client.clearMessagesUnreadStatus(Conversation.ConversationType.PRIVATE, uiConversation.getConversationSenderId(), new RongIMClient.ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean aBoolean) {

                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {

                }
            });
            Intent intent = new Intent(context, TornevelNoticeListActivity.class);
            context.startActivity(intent);
            retValue = true;
        }
        return retValue;
    }

    /**
     * 当长按会话后执行。
     *
     * @param context          上下文。
     * @param view             触发点击的View。
     * @param uiConversation   长按时的会话条目。
     * @return 如果用户自己处理了点击后的逻辑处理，则返回 true, 否则返回 false, false 走融云默认处理方式。
     */
    @Override
    public boolean onConversationLongClick(Context context, View view, UIConversation uiConversation) {
        // This and the remaining handlers return false, leaving long presses, link clicks and
        // conversation portrait events to the SDK's defaults.
        return false;
    }

    /**
     * 当点击链接消息时执行。
     *
     * @param context 上下文。
     * @param s       url。
     * @return 如果用户自己处理了点击后的逻辑处理，则返回true， 否则返回false, false 走融云默认处理方式。
     */
    @Override
    public boolean onMessageLinkClick(Context context, String s) {
        return false;
    }


    @Override
    public boolean onConversationPortraitClick(Context context, Conversation.ConversationType conversationType, String s) {
        return false;
    }


    @Override
    public boolean onConversationPortraitLongClick(Context context, Conversation.ConversationType conversationType, String s) {
        return false;
    }
}
