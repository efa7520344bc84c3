/*
 * Shows the printable charges list on first creation only; a recreated activity restores it from
 * saved state.
 */
package com.quatalor.app.app;

import android.os.Bundle;

public class PrintChargesListActivity extends BaseDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null)
            addFragment(new PrintChargesListFragment(), false);
    }
}
