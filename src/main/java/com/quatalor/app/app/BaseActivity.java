/*
 * visible is true only between onResume and onPause. markRecreateNeeded stores a request, and the
 * next onResume acts on it by calling recreate() after super.onResume has run.
 */
package com.quatalor.app.app;

import android.support.v7.app.AppCompatActivity;

/**
 * Knows whether it is shown, so a task that ends while it is hidden can have it recreated when it
 * comes back instead of touching its views.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private boolean visible;
    private boolean recreateNeeded;

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        if (recreateNeeded) {
            // Cleared before recreate() so the stored request is acted on only once.
            recreateNeeded = false;
            recreate();
        }
    }

    @Override
    protected void onPause() {
        visible = false;
        super.onPause();
    }

    public boolean isVisible() {
        return visible;
    }

    public void markRecreateNeeded() {
        recreateNeeded = true;
    }
}
