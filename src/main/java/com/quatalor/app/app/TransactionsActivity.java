/*
 * Drawer screen showing TransactionsListFragment, added only on first creation because a restored
 * instance gets its fragment back.
 */
package com.quatalor.app.app;

import android.os.Bundle;

public class TransactionsActivity extends BaseDrawerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            addFragment(new TransactionsListFragment(), false);
    }
}
