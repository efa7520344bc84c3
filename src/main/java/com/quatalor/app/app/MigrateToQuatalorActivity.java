/*
 * Adds the migration fragment only on first creation; on recreation the saved fragment state
 * brings it back.
 */
package com.quatalor.app.app;

import android.os.Bundle;

/**
 * Shows MigrateToQuatalorFragment without animation.
 */
public class MigrateToQuatalorActivity extends BaseDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (savedInstanceState == null)
            addFragment(new MigrateToQuatalorFragment(), false);
    }
}
