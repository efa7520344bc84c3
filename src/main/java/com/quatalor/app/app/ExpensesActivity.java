/*
 * Hosts the expense list, the add/edit expense form and a unit picker for the form. It starts on
 * the form when launched with the AddNewItem flag, as openAddExpense does, and otherwise on the
 * list.
 */
package com.quatalor.app.app;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.quatalor.app.data.BackendService;
import com.quatalor.app.old.R;
import com.quatalor.app.service.webservice_domain.ExpenseInfo_Web;
import com.quatalor.app.util.DialogHelper;

import java.util.List;

public class ExpensesActivity extends BaseDrawerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null)
			return;
		// Opened this way, the form appears without animation since it is the first screen.
		if (getIntent().getBooleanExtra("AddNewItem", false))
			showAddExpenseForm(false);
		else
			addFragment(new ExpensesListFragment(), false);
	}

    public void showNewExpense() {
        showAddExpenseForm(true);
    }

	public void showAddExpenseForm(boolean hasAnim) {
		addFragment(new AddEditExpenseFragment(), hasAnim);
	}

	public void editExpense(ExpenseInfo_Web expenseInfo) {

		// A non-editable expense only gets an error dialog, and no form opens.
		if (!expenseInfo.isEditable()) {
			DialogHelper.getInstance(this).showNeutralDialogFromResources(getSupportFragmentManager(), -1,
					R.string.error_non_editable_expense_cant_edit, true, true, -1, null);
			return;
		}

		Bundle bundle = new Bundle();
		// The expense travels to the form as a Gson JSON string.
		bundle.putString("ExpenseInfo", BackendService.getGson().toJson(expenseInfo));

		AddEditExpenseFragment fragment = new AddEditExpenseFragment();
		fragment.setArguments(bundle);
		addFragment(fragment, true);
	}

	public void showUnitsSelection(@Nullable List<Integer> unitIds, @NonNull UnitsListToSelectForTransactionFragment.UnitSelectionListener listener) {

		UnitsListToSelectForTransactionFragment fragment = new UnitsListToSelectForTransactionFragment();
		// The form's current selection and the listener are set before the fragment is added.
		fragment.setSelectedIds(unitIds);
		fragment.setSelectionListener(listener);
		addFragment(fragment, true);
	}
}
