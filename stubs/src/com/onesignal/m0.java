package com.onesignal;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Stand-in for the push-notification SDK (the library is not served here; see the README). It
 * carries only the members the app calls, under the names the app calls. Tags are kept in memory,
 * and a test hands a notification to the registered handlers through deliver().
 */
public class m0 {

    public enum z {
        Notification
    }

    /** Called back with the current tags. */
    public interface t {
        void a(JSONObject tags);
    }

    /** Told of a notification that was received. */
    public interface x {
        void a(f0 notification);
    }

    /** Told of a notification that was opened. */
    public interface y {
        void a(d0 result);
    }

    /** Start-up settings; b() registers the handlers. */
    public static class o {
        private y openedHandler;
        private x receivedHandler;

        public o a(z displayOption) {
            return this;
        }

        public o e(boolean unsubscribeWhenNotificationsAreDisabled) {
            return this;
        }

        public o d(y handler) {
            openedHandler = handler;
            return this;
        }

        public o c(x handler) {
            receivedHandler = handler;
            return this;
        }

        public void b() {
            synchronized (m0.class) {
                opened = openedHandler;
                received = receivedHandler;
            }
        }
    }

    private static final JSONObject tags = new JSONObject();
    private static y opened;
    private static x received;

    public static o m1(Context context) {
        return new o();
    }

    /** sendTag */
    public static synchronized void e1(String key, String value) {
        try {
            tags.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    /** sendTags: every key of the object is set, as a string. */
    public static synchronized void f1(JSONObject keyValues) {
        Iterator<String> keys = keyValues.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            e1(key, keyValues.opt(key).toString());
        }
    }

    /** deleteTag */
    public static synchronized void H(String key) {
        tags.remove(key);
    }

    /** getTags: calls back at once with a copy of the current tags. */
    public static void l0(t handler) {
        handler.a(tags());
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
        x receivedHandler;
        y openedHandler;
        synchronized (m0.class) {
            receivedHandler = received;
            openedHandler = opened;
        }
        f0 notification = new f0(data);
        if (receivedHandler != null)
            receivedHandler.a(notification);
        if (openedHandler != null)
            openedHandler.a(new d0(notification));
    }
}
