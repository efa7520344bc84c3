package com.onesignal;

/**
 * Stand-in for the push-notification SDK's opened-notification result (see m0 and the README):
 * a is the notification that was opened.
 */
public class d0 {

    public f0 a;

    public d0(f0 notification) {
        a = notification;
    }
}
