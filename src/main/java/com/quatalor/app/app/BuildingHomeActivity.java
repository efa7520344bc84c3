/*
 * Chooses the home screen for the current building and offers static helpers that start the other
 * building screens. loadHomeFragment runs only on first creation. It picks one of three fragments
 * from the building's manager flag and its resident unit. The open helpers pass their inputs as
 * intent extras, which the target activities read in onCreate. resetAndOpenBuildings instead
 * clears the current building and restarts the task at the buildings list.
 */
package com.quatalor.app.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.quatalor.app.data.BackendService;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.service.webservice_domain.ResidentRole;

public class BuildingHomeActivity extends BaseDrawerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null)
			loadHomeFragment();
	}

	public void loadHomeFragment() {

		// When no building comes back, no fragment is added and the screen stays empty.
		Buildings selectedBuilding = getBuildings(true);
		if (selectedBuilding == null)
			return;

		if (selectedBuilding.isManager())
			addFragment(new ManagerBuildingHomeFragment(), false);
		else {
			// A resident with no unit chosen yet is sent to unit selection first.
			if (selectedBuilding.getResidentUnitId() == null)
				addFragment(new UnitsListToSelectByResidentsFragment(), false);
			else
				addFragment(new ResidentBuildingHomeFragment(), false);
		}
	}

	public static void resetAndOpenBuildings(@NonNull Activity activity) {
		BackendService.getInstance(activity).setCurrentBuilding(null);
		// finishAffinity closes this activity and those below it in the task.
		// makeRestartActivityTask then starts the buildings list as root of a fresh task, so Back
		// cannot return to a building screen.
		ActivityCompat.finishAffinity(activity);
		activity.startActivity(Intent.makeRestartActivityTask(
				new Intent(activity, BuildingsActivity.class).getComponent()));
	}

	public static void openUnits(@NonNull Context context) {
        context.startActivity(new Intent(context, UnitsActivity.class));
    }

    public static void openPay(@NonNull Context context) {
        context.startActivity(new Intent(context, PayActivity.class));
    }

    public static void openMessages(@NonNull Context context) {
        context.startActivity(new Intent(context, MessagesActivity.class));
    }

    public static void openCharges(@NonNull Context context) {
        context.startActivity(new Intent(context, ChargesActivity.class));
    }

	public static void openFinalizingCharge(@NonNull Context context) {
		context.startActivity(new Intent(context, FinalizingChargeActivity.class));
	}

    public static void openBills(@NonNull Context context, ResidentRole residentRole,
                                 int residentUnitId, String unitTitle) {
        Intent intent = new Intent(context, BillsActivity.class);
        intent.putExtra("UnitRemoteId", residentUnitId);
        intent.putExtra("UnitTitle", unitTitle);
        // The role's string form must be a decimal integer, or parseInt throws
        // NumberFormatException before the activity starts.
        intent.putExtra("RoleId", Integer.parseInt(residentRole.toString()));
        context.startActivity(intent);
    }

    public static void openAddIncome(@NonNull Context context) {
		Intent intent = new Intent(context, IncomesActivity.class);
		// IncomesActivity reads this flag in onCreate and opens its add form directly instead of
		// the list.
		intent.putExtra("AddNewItem", true);
	    context.startActivity(intent);
    }

    public static void openAddExpense(@NonNull Context context) {
		Intent intent = new Intent(context, ExpensesActivity.class);
		intent.putExtra("AddNewItem", true);
	    context.startActivity(intent);
    }

	public void openExpensesScreen() {
		startActivity(new Intent(this, ExpensesActivity.class));
	}

	public void openIncomesScreen() {
		startActivity(new Intent(this, IncomesActivity.class));
	}
}
