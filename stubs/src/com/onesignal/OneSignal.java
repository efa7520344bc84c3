/*
 * init() only stores the two handlers here, without the device registration the SDK starts.
 */
package com.onesignal;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Stand-in for the push-notification SDK (the library is not served here; see the README). It
 * carries only the members the app calls. Tags are kept in memory, and a test hands a
 * notification to the registered handlers through deliver().
 */
public class OneSignal {

    public enum OSInFocusDisplayOption {
        Notification
    }

    /** Called back with the current tags. */
    public interface GetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    /** Told of a notification that was received. */
    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    /** Told of a notification that was opened. */
    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    /** Start-up settings; init() registers the handlers. */
    public static class Builder {
        private NotificationOpenedHandler openedHandler;
        private NotificationReceivedHandler receivedHandler;

        /**
         * The display option is ignored; in the SDK it decides how a notification arriving in the
         * foreground is shown.
         */
        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            receivedHandler = handler;
            return this;
        }

        public void init() {
            synchronized (OneSignal.class) {
                opened = openedHandler;
                received = receivedHandler;
            }
        }
    }

    private static final JSONObject tags = new JSONObject();
    private static NotificationOpenedHandler opened;
    private static NotificationReceivedHandler received;

    /**
     * The context is ignored here.
     */
    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static synchronized void sendTag(String key, String value) {
        try {
            tags.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    /** Every key of the object is set, as a string. */
    public static synchronized void sendTags(JSONObject keyValues) {
        Iterator<String> keys = keyValues.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            sendTag(key, keyValues.opt(key).toString());
        }
    }

    public static synchronized void deleteTag(String key) {
        tags.remove(key);
    }

    /** Calls back at once with a copy of the current tags. */
    public static void getTags(GetTagsHandler handler) {
        handler.tagsAvailable(tags());
    }

    /** A copy of the current tags. */
    public static synchronized JSONObject tags() {
        try {
            return new JSONObject(tags.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands a notification with this data to the registered received and opened handlers. */
    public static void deliver(JSONObject data) {
        NotificationReceivedHandler receivedHandler;
        NotificationOpenedHandler openedHandler;
        synchronized (OneSignal.class) {
            receivedHandler = received;
            openedHandler = opened;
        }
        OSNotification notification = new OSNotification(new OSNotificationPayload(data));
        if (receivedHandler != null)
            receivedHandler.notificationReceived(notification);
        if (openedHandler != null)
            openedHandler.notificationOpened(new OSNotificationOpenResult(notification));
    }
}
