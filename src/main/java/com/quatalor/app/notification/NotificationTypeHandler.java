/*
 * Reacts to a tapped notification by reading its type and, for a finished calculation, posting a
 * refresh event on the default EventBus.
 */
package com.quatalor.app.notification;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.quatalor.app.app.events.RefreshEvent;

import org.json.JSONObject;

/**
 * Maps the "type" field of the opened notification's data to a NotificationType and acts on it.
 */
public class NotificationTypeHandler implements OneSignal.NotificationOpenedHandler {

		@Override
		public void notificationOpened(OSNotificationOpenResult result) {
			try {
				JSONObject data = result.notification.payload.additionalData;
				if (data == null)
					return;

				// getString throws JSONException when the key is absent, and the catch below
				// swallows it, so a missing type does nothing.
				String strType = data.getString("type");
				if (strType == null)
					return;

				NotificationType type = NotificationType.fromValue(strType);
				// An unknown type gives null, and switching on null throws NullPointerException,
				// which the catch also swallows.
				handleType(type);
			}
			catch (Exception ignored) {}
		}

		private void handleType(NotificationType type) {

			switch (type) {
				case CalculateFinished:
					org.greenrobot.eventbus.EventBus.getDefault().post(new RefreshEvent());
					break;
			}
		}
}
