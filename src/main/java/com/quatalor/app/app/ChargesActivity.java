/*
 * Shows the charges list, then swaps in one unit's charges when asked.
 */
package com.quatalor.app.app;

import android.os.Bundle;

public class ChargesActivity extends BaseDrawerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null)
			addFragment(new ChargesListFragment(), false);
	}

    public void showUnitCharges(int unitId, String unitTitle) {
        Bundle bundle = new Bundle();
        bundle.putInt("UnitRemoteId", unitId);
        bundle.putString("UnitTitle", unitTitle);

        UnitChargesFragment chargesFragment = new UnitChargesFragment();
        chargesFragment.setArguments(bundle);
        // Replaces rather than adds, passing the unit id and title under the same keys openBills
        // uses as extras.
        replaceFragment(chargesFragment);
    }

}
