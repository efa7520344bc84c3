package com.quatalor.app.notification;

import com.onesignal.f0;
import com.onesignal.m0;

/**
 * Callback with an empty body, registered in OneSignalHelper.initOneSignal.
 */
public class EmptyNotificationHandler implements m0.x {
		@Override
		public void a(f0 notification) {
		}
}
