/*
 * Drawer screen showing WebViewFragment, replacing it on every creation, restored state included.
 */
package com.quatalor.app.app;

import android.os.Bundle;

public class WebViewActivity extends BaseDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        replaceFragment(new WebViewFragment());
    }
}
