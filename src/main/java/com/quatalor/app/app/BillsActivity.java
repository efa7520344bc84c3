/*
 * Shows the bills list on first creation; a recreated activity restores its fragments instead.
 */
package com.quatalor.app.app;

import android.os.Bundle;

public class BillsActivity extends BaseDrawerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null)
			addFragment(new BillsListFragment(), false);
	}
}
