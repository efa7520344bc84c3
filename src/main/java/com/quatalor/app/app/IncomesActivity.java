/*
 * Hosts the income list, the add/edit income form and a unit picker for the form. It starts on the
 * form when launched with the AddNewItem flag, as openAddIncome does, and otherwise on the list.
 */
package com.quatalor.app.app;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.quatalor.app.data.BackendService;
import com.quatalor.app.old.R;
import com.quatalor.app.service.webservice_domain.IncomeInfo_Web;
import com.quatalor.app.util.DialogHelper;

import java.util.List;

public class IncomesActivity extends BaseDrawerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null)
			return;
		// Opened this way, the form appears without animation as the first screen.
		if (getIntent().getBooleanExtra("AddNewItem", false))
			showAddIncomeForm(false);
		else
			addFragment(new IncomesListFragment(), false);
	}

    public void showNewIncome() {
        showAddIncomeForm(true);
    }

	public void showAddIncomeForm(boolean hasAnim) {
		addFragment(new AddEditIncomeFragment(), hasAnim);
	}

	public void editIncome(IncomeInfo_Web incomeInfo) {

		// A non-editable income only gets an error dialog, and no form opens.
		if (!incomeInfo.isEditable()) {
			DialogHelper.getInstance(this).showNeutralDialogFromResources(getSupportFragmentManager(), -1,
					R.string.error_non_editable_income_cant_edit, true, true, -1, null);
			return;
		}

		Bundle bundle = new Bundle();
		// The income reaches the form as a Gson JSON string in its arguments.
		bundle.putString("IncomeInfo", BackendService.getGson().toJson(incomeInfo));

		AddEditIncomeFragment fragment = new AddEditIncomeFragment();
		fragment.setArguments(bundle);
		addFragment(fragment, true);
	}

	public void showUnitsSelection(@Nullable List<Integer> unitIds, @NonNull UnitsListToSelectForTransactionFragment.UnitSelectionListener listener) {

		UnitsListToSelectForTransactionFragment fragment = new UnitsListToSelectForTransactionFragment();
		// The preselection and the listener are set before the fragment is added.
		fragment.setSelectedIds(unitIds);
		fragment.setSelectionListener(listener);
		addFragment(fragment, true);
	}
}
