/*
 * Builds the store link from getPackageName at run time, so it names the package that is running;
 * starting it through the activity needs no new-task flag.
 */
package com.quatalor.app.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class PlayStore {

    /**
     * Opens this app's page in the store app. Throws ActivityNotFoundException when no installed
     * app handles "market://" links; AppUpdater then downloads the APK itself.
     */
    public static void openInPlayStore(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
    }
}
