/*
 * Received-notification handler with an empty body, registered by OneSignalHelper, so arrivals
 * trigger nothing in app code.
 */
package com.quatalor.app.notification;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

public class EmptyNotificationHandler implements OneSignal.NotificationReceivedHandler {
		@Override
		public void notificationReceived(OSNotification notification) {
		}
}
