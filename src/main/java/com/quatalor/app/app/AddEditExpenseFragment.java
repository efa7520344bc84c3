/*
 * Shows a form for adding a new expense or editing an existing one for the current building, and
 * saves it through BackendService on a background task. createContentView finds the hosting
 * ExpensesActivity and building, decodes any expense passed as JSON in the "ExpenseInfo" argument,
 * and wires the views in initViews. It then either fills the form from that expense or only
 * installs the target-units listener. The save button and the menu item both run saveTask, which
 * reads the widgets' current state into an ExpenseInfo_Web and calls updateExpense when an expense
 * was loaded, or addExpense otherwise. specificUnits is shared state: it is filled from the loaded
 * expense or from the units selection screen, sent only for the SpecificUnits target, and read to
 * decide whether the type row is shown.
 */
package com.quatalor.app.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.rey.material.widget.CheckBox;
import com.quatalor.app.data.BackendService;
import com.quatalor.app.exception.AppException;
import com.quatalor.app.exception.ResponseException;
import com.quatalor.app.old.R;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.service.webservice_domain.AbstractWebResult;
import com.quatalor.app.service.webservice_domain.ExpenseInfo_Post;
import com.quatalor.app.service.webservice_domain.ExpenseInfo_Web;
import com.quatalor.app.service.webservice_domain.TargetUnits;
import com.quatalor.app.service.webservice_domain.TransactionAssign;
import com.quatalor.app.service.webservice_domain.TransactionType;
import com.quatalor.app.util.AsyncTaskRunner;
import com.quatalor.app.util.BaseTask;
import com.quatalor.app.util.DialogHelper;
import com.quatalor.app.util.StringUtils;
import com.quatalor.app.widgets.SimpleListAdapter;
import com.quatalor.app.widgets.SpinnerEx;
import com.quatalor.app.widgets.ThousandsSeparatorWatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class AddEditExpenseFragment extends BaseFragment {
	private Buildings building;
	private ExpensesActivity activity;
	private ExpenseInfo_Web expenseInfo;
	/**
	 * Unit ids chosen for the SpecificUnits target. It stays null until a loaded expense supplies
	 * them or the units selection screen confirms a choice.
	 */
	private List<Integer> specificUnits;
	
	private EditText titleInput;
	private EditText valueInput;
	private Spinner assignSpinner;
	private SpinnerEx targetUnitsSpinner; // We need custom spinner since it needs to have a method called on re-selecting item already selected 
	private FrameLayout typeParent;
	private Spinner typeSpinner;
	private CheckBox notFixedChargeCheckBox;
	private CheckBox useFundCheckBox;
	
	/**
	 * A new BaseTask is built on each execute, so every save reads the widgets as they stand at
	 * that moment.
	 */
	private AsyncTaskRunner saveTask = new AsyncTaskRunner() {
		@Override
		public BaseTask createTask() {
			return new BaseTask<AbstractWebResult<ExpenseInfo_Post>>(activity, R.string.save_expense, this) {
				@Override
				public AbstractWebResult<ExpenseInfo_Post> doWork() throws ResponseException, AppException, InterruptedException, ExecutionException {
					// These casts hold because initViews builds each spinner's adapter from its
					// enum's values() and nothing else.
					TransactionAssign assign = (TransactionAssign)assignSpinner.getSelectedItem();
					TargetUnits targetUnits = (TargetUnits)targetUnitsSpinner.getSelectedItem();
					TransactionType transactionType = (TransactionType)typeSpinner.getSelectedItem();
					// The value loses its thousands separators, so "1,250,000" is sent as
					// "1250000". specificUnits is sent only for the SpecificUnits target and null
					// otherwise. The fixed-charge flag is the inverse of the "not fixed charge"
					// box.
					ExpenseInfo_Web expense = new ExpenseInfo_Web(
							expenseInfo != null ? expenseInfo.getId() : -1, // -1 means new
							titleInput.getText().toString(),
							valueInput.getText().toString().replace(",", ""),
							targetUnits,
							(targetUnits.equals(TargetUnits.SpecificUnits) ? specificUnits : null),
							transactionType,
							assign,
							!notFixedChargeCheckBox.isChecked(),
							useFundCheckBox.isChecked(),
							null);
					// Same test as the id above: a loaded expense means update, otherwise add.
					if (expenseInfo != null)
						return BackendService.getInstance(activity).updateExpense(building, expense);
					else
						return BackendService.getInstance(activity).addExpense(building, expense);
				}

				// Cancelling has nothing to undo, because the task only reads the fields.
				@Override
				public void onTaskCancel() {
				}
	
				@Override
				public void onResult(AbstractWebResult<ExpenseInfo_Post> result) {
					// A server message is shown whatever the status; the snackbar and
					// popOrExit run only on a true status.
					if (result != null && result.getResponse() != null) {
						if (result.getResponse().getMessage() != null)
							DialogHelper.getInstance(activity).showNeutralDialog(getFragmentManager(), result.getResponse().getMessage().getTitle(), result.getResponse().getMessage().getText(), true, true, null, null);
						if (result.getResponse().getStatus()) {
							DialogHelper.getInstance(activity).makeSnackbar(activity, R.string.expense_info_saved_successfully, Snackbar.LENGTH_LONG).show();
							// The form closes only on success. With a false status it stays open
							// so the user can correct it and save again.
							activity.popOrExit();
						}
					}
				}
			};
		}
	};

	/**
	 * Because the listener also fires when the current item is picked again, choosing
	 * SpecificUnits a second time reopens the units picker.
	 */
	private void setupUnitsListener() {
		targetUnitsSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// The position matches TargetUnits.values() only because the adapter lists them in
				// that order.
				if (TargetUnits.values()[position].equals(TargetUnits.SpecificUnits)) {
					// The picker gets the current specificUnits so it starts from the earlier
					// choice. The list is replaced only in onSelectionConfirmed, so leaving the
					// picker without confirming keeps the old list.
					activity.showUnitsSelection(specificUnits, new UnitsListToSelectForTransactionFragment.UnitSelectionListener() {
						@Override
						public void onSelectionConfirmed(List<Integer> units) {
							specificUnits = units;
							// Recomputed after confirmation because the number of chosen units
							// decides whether the type row shows.
							updateTypeVisibility();
						}
					});
				} else
					updateTypeVisibility();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
	}

	// The type is hidden only when exactly one specific unit is selected
	private void updateTypeVisibility() {
		// Example: SpecificUnits with units [12] hides the type row. SpecificUnits with [12, 15],
		// or with a null list, or any other target, shows it.
		boolean hide = targetUnitsSpinner.getSelectedItem().equals(TargetUnits.SpecificUnits);
		if (hide)
			hide &= (specificUnits != null && specificUnits.size() == 1);
		typeParent.setVisibility(hide ? View.GONE : View.VISIBLE);
	}

	/**
	 * Requires expenseInfo and building to be set and initViews to have run, since it writes
	 * straight into the views.
	 */
	private void fillFieldsFromExpense() {
		// In edit mode the screen title becomes the expense title instead of the title from
		// getTitleResId.
		setTitle(expenseInfo.getTitle());
		titleInput.setText(expenseInfo.getTitle());
		valueInput.setText(expenseInfo.getValue());
		DialogHelper.getInstance(activity).selectSpinnerItem(assignSpinner, expenseInfo.getAssign());
		DialogHelper.getInstance(activity).selectSpinnerItem(targetUnitsSpinner, expenseInfo.getTargetUnits());
		DialogHelper.getInstance(activity).selectSpinnerItem(typeSpinner, expenseInfo.getType());
		// Assigned before updateTypeVisibility below, so the type row reflects the saved unit
		// count.
		specificUnits = expenseInfo.getSpecificUnits();
		// The fund checkboxes are restored only for fixed-charge (fund) buildings. Otherwise they keep
		// their layout defaults.
		if (building.isFixedCharge()) {
			notFixedChargeCheckBox.setChecked(!expenseInfo.isFixedCharge());
			useFundCheckBox.setChecked(expenseInfo.isUseFund());
		}
		// Installed only after the saved items are selected in the spinners above.
		setupUnitsListener();
		updateTypeVisibility();
	}
	
	private void initViews(View view) {
		titleInput = (EditText) view.findViewById(R.id.title);
		TextView titleTooltip = (TextView) view.findViewById(R.id.title_tooltip);
		valueInput = (EditText) view.findViewById(R.id.value);
		assignSpinner = (Spinner) view.findViewById(R.id.assign);
		TextView assignCaret = (TextView) view.findViewById(R.id.assign_caret);
		targetUnitsSpinner = (SpinnerEx) view.findViewById(R.id.target_units);
		TextView targetUnitsCaret = (TextView) view.findViewById(R.id.target_units_caret);
		typeParent = (FrameLayout) view.findViewById(R.id.type_parent);
		typeSpinner = (Spinner) view.findViewById(R.id.type);
		TextView typeCaret = (TextView) view.findViewById(R.id.type_caret);
		RelativeLayout notFixedChargeParent = (RelativeLayout) view.findViewById(R.id.not_fixed_charge_parent);
		notFixedChargeCheckBox = (CheckBox) view.findViewById(R.id.not_fixed_charge_check_box);
		TextView notFixedChargeTextView = (TextView) view.findViewById(R.id.not_fixed_charge_text_view);
		useFundCheckBox = (CheckBox) view.findViewById(R.id.use_fund_check_box);
		TextView useFundTextView = (TextView) view.findViewById(R.id.use_fund_text_view);
		Button save = (Button) view.findViewById(R.id.save);

		// A base typeface is applied to the whole view tree first. The glyph views below then
		// override it with the icon font.
		DialogHelper.getInstance(activity).applyTypeface(view, DialogHelper.FontType.IranSansLight);
		titleTooltip.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IcoMoon));
		assignCaret.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IcoMoon));
		targetUnitsCaret.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IcoMoon));
		typeCaret.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IcoMoon));
		
		attachTooltipRes(titleTooltip, R.string.tooltip_expense_title, false);
		// Created only for its effect on valueInput, so the reference is not kept. Any commas in
		// the value are removed again in doWork.
		new ThousandsSeparatorWatcher(valueInput);
		assignSpinner.setAdapter(new SimpleListAdapter<TransactionAssign>(Arrays.asList(TransactionAssign.values())) {
			@Override
			public CharSequence getItemText(TransactionAssign item) {
				return String.format("%s %s", getString(R.string._for), item.getDisplayingTitle(activity));
			}
		});
		// New expenses default to Tenant. In edit mode fillFieldsFromExpense runs after this and
		// overrides it.
		DialogHelper.getInstance(activity).selectSpinnerItem(assignSpinner, TransactionAssign.Tenant);
		// Keep this adapter in TargetUnits.values() order, because setupUnitsListener maps
		// positions through values().
		targetUnitsSpinner.setAdapter(new SimpleListAdapter<TargetUnits>(Arrays.asList(TargetUnits.values())) {
			@Override
			public CharSequence getItemText(TargetUnits item) {
				return item.getDisplayingTitle(activity);
			}
		});
		typeSpinner.setAdapter(new SimpleListAdapter<TransactionType>(Arrays.asList(TransactionType.values())) {
			@Override
			public CharSequence getItemText(TransactionType item) {
				return item.getDisplayingTitle(activity);
			}
		});
		// Tapping the label toggles the box, so the whole row responds to taps.
		notFixedChargeTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				notFixedChargeCheckBox.toggle();
			}
		});
		// Same as above, for the use-fund row.
		useFundTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				useFundCheckBox.toggle();
			}
		});
		// The "not fixed charge" row is shown only for fixed-charge (fund) buildings; otherwise it keeps
		// its layout visibility.
		if (building.isFixedCharge()) {
			notFixedChargeParent.setVisibility(View.VISIBLE);
		}
		notFixedChargeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
			}
		});
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveTask.execute();
			}
		});
	}

	@Override
	public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Throws when hosted by any other activity, because everything below depends on
		// ExpensesActivity methods.
		if (getActivity() != null && getActivity() instanceof ExpensesActivity) {
			activity = (ExpensesActivity) getActivity();
		} else {
			throw new IllegalStateException(AddEditExpenseFragment.class.getName() + " belong to " + ExpensesActivity.class.getName());
		}
		// The fields are reset each time the view is created, so a re-created view does not keep
		// an expense or unit list from an earlier one.
		expenseInfo = null;
		building = activity.getBuildings(true);
		specificUnits = null;
		Bundle args = getArguments();
		if (args != null) {
			String expenseInfoString = args.getString("ExpenseInfo");
			// A missing or empty argument leaves expenseInfo null, which means add mode throughout
			// the fragment.
			if (!StringUtils.isEmpty(expenseInfoString)) {
				expenseInfo = BackendService.getGson().fromJson(expenseInfoString, ExpenseInfo_Web.class);
			}
		}
		View view = inflater.inflate(R.layout.fragment_add_edit_expense, container, false);
		initViews(view);
		// Both branches end up installing the units listener. The edit branch does so inside
		// fillFieldsFromExpense, after the saved selections are applied.
		if (expenseInfo != null)
			fillFieldsFromExpense();
		else
			setupUnitsListener();
		return view;
	}

	@Override
	public List<MenuItem> getMenuItems() {
		List<MenuItem> menuItems = new ArrayList<>();
		// The only menu item, and it saves exactly as the save button does.
		menuItems.add(new MenuItem() {
			@Override
			public void onClick() {
				saveTask.execute();
			}

			@Override
			public CharSequence getHint() {
				return getString(R.string.save);
			}

			@Override
			public CharSequence getIcon() {
				return "\uf26b";
			}
		});
		return menuItems;
	}

	@Override
	public int getTitleResId() {
		// In edit mode fillFieldsFromExpense replaces this title with the expense title.
		return R.string.activity_title_add_expense;
	}

	@Override
	public String getFragmentName() {
		return "AddEditExpense";
	}
}
