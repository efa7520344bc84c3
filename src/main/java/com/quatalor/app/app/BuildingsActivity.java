/*
 * Hosts the building list and the building form, and stores the chosen building before opening its
 * home screen. The add menu leads either to the form or to resident login. Both routes into a
 * building call setCurrentBuilding and then start BuildingHomeActivity.
 */
package com.quatalor.app.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.quatalor.app.data.BackendService;
import com.quatalor.app.old.R;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.util.DialogHelper;

public class BuildingsActivity extends BaseDrawerActivity {

	public void showAddBuildingForm(boolean hasAnim) {
		addFragment(new BuildingFormFragment(), hasAnim);
	}

	public void showBuildingDetails(Buildings selectedBuilding) {
		Bundle bundle = new Bundle();
		// Only the building's info string is passed; the same form with no arguments serves as the
		// add form.
		bundle.putString("BuildingInfo", selectedBuilding.getInfo());
		BuildingFormFragment fragment = new BuildingFormFragment();
		fragment.setArguments(bundle);
		addFragment(fragment, true);
	}

	public void openBuilding(Buildings building) {
		BackendService.getInstance(this).setCurrentBuilding(building);
		startActivity(new Intent(this, BuildingHomeActivity.class));
	}

	public void onAddBuildingClicked() {
		showAddBuildingMenu(true);
	}

	public void showAddBuildingMenu(final boolean hasAnim) {

		String[] items = getResources().getStringArray(R.array.add_new_building_menu);

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Index 0 is the first entry of the menu array and index 1 the second; any other
				// index does nothing.
				switch (which) {
					case 0:
						showAddBuildingForm(hasAnim);
						break;

					case 1:

						// On success the logged-in building becomes current and its home screen
						// opens, as in openBuilding.
						ResidentLoginHelper.login(BuildingsActivity.this, -1, new ResidentLoginHelper.LoginCallback() {
							@Override
							public void onLoggedIn(Buildings building) {
								BackendService.getInstance(BuildingsActivity.this).setCurrentBuilding(building);
								startActivity(new Intent(BuildingsActivity.this, BuildingHomeActivity.class));
							}
						});
						break;
				}
			}
		};

		DialogHelper.getInstance(this).showSingleChoiceDialog(getSupportFragmentManager(), true, true, items, clickListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The current building is cleared on every creation, recreation included, so this list
		// always starts with no building chosen.
		BackendService.getInstance(this).setCurrentBuilding(null);

		super.onCreate(savedInstanceState);

		// A recreated activity keeps its restored fragments. "AddNewItem" true skips the list and
		// opens the building form directly.
		if (savedInstanceState != null)
			return;
		if (getIntent().getBooleanExtra("AddNewItem", false))
			showAddBuildingForm(false);
		else
			addFragment(new BuildingsListFragment(),false);
	}
}
