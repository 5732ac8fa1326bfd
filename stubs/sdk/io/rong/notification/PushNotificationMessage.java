// Stand-in for RongCloud's PushNotificationMessage: only named by the app's push listener, which nothing registers.
package io.rong.notification;

public class PushNotificationMessage {
}
