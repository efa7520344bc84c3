package com.quatalor.app.app;

import android.os.Bundle;

/**
 * Shows FinalizingChargeFragment without animation.
 */
public class FinalizingChargeActivity extends BaseDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            addFragment(new FinalizingChargeFragment(), false);
    }
}
