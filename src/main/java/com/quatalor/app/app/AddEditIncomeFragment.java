/*
 * Shows a form that creates a new income for the current building or edits an existing one, then
 * sends it to the backend. createContentView reads an optional JSON-encoded income from the
 * fragment arguments. If one is present, bindIncome fills the widgets from it; otherwise the form
 * keeps its defaults. The target-units spinner opens a unit picker and, through the shared
 * specificUnits list, decides whether the type row is shown. Both the save button and the save
 * menu item run saveTask, which builds an IncomeInfo_Web from the widgets and calls updateIncome
 * or addIncome depending on whether an income was passed in.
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.rey.material.widget.CheckBox;
import com.quatalor.app.data.BackendService;
import com.quatalor.app.exception.AppException;
import com.quatalor.app.exception.ResponseException;
import com.quatalor.app.util.AsyncTaskRunner;
import com.quatalor.app.util.BaseTask;
import com.quatalor.app.util.DialogHelper;
import com.quatalor.app.util.StringUtils;
import com.quatalor.app.old.R;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.service.webservice_domain.AbstractWebResult;
import com.quatalor.app.service.webservice_domain.IncomeInfo_Post;
import com.quatalor.app.service.webservice_domain.IncomeInfo_Web;
import com.quatalor.app.service.webservice_domain.TargetUnits;
import com.quatalor.app.service.webservice_domain.TransactionAssign;
import com.quatalor.app.service.webservice_domain.TransactionType;
import com.quatalor.app.widgets.SimpleListAdapter;
import com.quatalor.app.widgets.SpinnerEx;
import com.quatalor.app.widgets.ThousandsSeparatorWatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class AddEditIncomeFragment extends BaseFragment {

    /**
     * Assigned in createContentView and read later by the listeners, the menu item and saveTask,
     * so all of them rely on the view having been created first.
     */
    private IncomesActivity activity;

    /**
     * A non-null value means edit mode: its id is sent and updateIncome is called. Null means add
     * mode, which sends id -1 and calls addIncome.
     */
    private IncomeInfo_Web incomeInfo;
    private Buildings building;
    /**
     * Units chosen in the picker, or loaded from the edited income. Null until then, and sent only
     * while the target spinner is on SpecificUnits.
     */
    private List<Integer> specificUnits;
    private EditText titleField;
    private EditText valueField;
    private Spinner assignSpinner;
    private SpinnerEx targetUnitsSpinner;
    /**
     * Wraps the type spinner so updateTypeVisibility can hide the whole row, not just the spinner.
     */
    private FrameLayout typeParent;
    private Spinner typeSpinner;
    /**
     * Checked means the income is not a fixed charge, so saveTask sends the negation of this state
     * as the fixed-charge flag.
     */
    private CheckBox notFixedChargeCheckBox;

    @Override
    public int getTitleResId() {
        return R.string.activity_title_add_income;
    }

    @Override
    public String getFragmentName() {
        return "AddEditIncome";
    }

    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Casting to IncomesActivity is required because building lookup, unit selection and
        // popOrExit are all called on it.
        if (getActivity() == null || !(getActivity() instanceof IncomesActivity))
            throw new IllegalStateException(AddEditIncomeFragment.class.getName() + " belong to " + IncomesActivity.class.getName());
        activity = (IncomesActivity) getActivity();

        // Resets per-view state so a recreated view does not carry over a previous income or unit
        // selection.
        incomeInfo = null;
        building = activity.getBuildings(true);
        specificUnits = null;

        Bundle args = getArguments();
        if (args != null) {
            // Only a non-empty "IncomeInfo" string switches to edit mode. A missing key or an
            // empty string leaves the form in add mode.
            if (!StringUtils.isNullOrEmpty(args.getString("IncomeInfo"))) {
                incomeInfo = BackendService.getGson().fromJson(args.getString("IncomeInfo"), IncomeInfo_Web.class);
            }
        }

        View rootView = inflater.inflate(R.layout.fragment_add_edit_income, container, false);
        initViews(rootView);
        // In edit mode bindIncome installs the target-units listener itself, after it has selected
        // the stored spinner items. In add mode the listener is installed straight away.
        if (incomeInfo != null) {
            bindIncome();
        } else {
            setupTargetUnitsListener();
        }
        return rootView;
    }

    private void setupTargetUnitsListener() {
        targetUnitsSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position maps directly to a TargetUnits constant because initViews builds
                // this adapter from TargetUnits.values() in the same order.
                TargetUnits type = TargetUnits.values()[position];
                if (type.equals(TargetUnits.SpecificUnits)) {
                    // Opens the picker with the current selection preselected. specificUnits is
                    // replaced and visibility recomputed only when the selection is confirmed, so
                    // the previous list stays if confirmation never comes.
                    activity.showUnitsSelection(specificUnits, new UnitsListToSelectForTransactionFragment.UnitSelectionListener() {
                        @Override
                        public void onSelectionConfirmed(List<Integer> items) {
                            specificUnits = items;
                            updateTypeVisibility();
                        }
                    });
                } else {
                    updateTypeVisibility();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * For example, SpecificUnits with [12] hides the type row, while SpecificUnits with [12, 15]
     * or with a null list shows it. Any other target always shows it.
     */
    private void updateTypeVisibility() {
        // Hidden only when exactly one specific unit is targeted
        boolean visible = !(targetUnitsSpinner.getSelectedItem().equals(TargetUnits.SpecificUnits) &&
                specificUnits != null && specificUnits.size() == 1);
        typeParent.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void bindIncome() {
        // In edit mode the screen title becomes the income's own title instead of the add-income
        // title.
        setTitle(incomeInfo.getTitle());
        titleField.setText(incomeInfo.getTitle());
        valueField.setText(incomeInfo.getValue());
        // These selections override the Tenant default that initViews sets for the assign spinner.
        DialogHelper.getInstance(activity).selectSpinnerItem(assignSpinner, incomeInfo.getAssign());
        DialogHelper.getInstance(activity).selectSpinnerItem(targetUnitsSpinner, incomeInfo.getTargetUnits());
        DialogHelper.getInstance(activity).selectSpinnerItem(typeSpinner, incomeInfo.getType());

        // Copied before the listener is installed, so a later switch to SpecificUnits opens the
        // picker with the saved units already selected.
        specificUnits = incomeInfo.getSpecificUnits();

        // The checkbox is set only for fixed-charge buildings, matching initViews, which shows its
        // row only in that case. Otherwise it keeps its initial state.
        if (building.isFixedCharge())
            notFixedChargeCheckBox.setChecked(!incomeInfo.isFixedCharge());

        setupTargetUnitsListener();
        // Called explicitly so the loaded target and unit list decide the type row's visibility
        // right away, without waiting for a selection event.
        updateTypeVisibility();
    }

    private void initViews(View rootView) {
        titleField = (EditText) rootView.findViewById(R.id.title);
        valueField = (EditText) rootView.findViewById(R.id.value);
        assignSpinner = (Spinner) rootView.findViewById(R.id.assign);
        TextView assignCaret = (TextView) rootView.findViewById(R.id.assign_caret);
        targetUnitsSpinner = (SpinnerEx) rootView.findViewById(R.id.target_units);
        TextView targetUnitsCaret = (TextView) rootView.findViewById(R.id.target_units_caret);
        typeParent = (FrameLayout) rootView.findViewById(R.id.type_parent);
        typeSpinner = (Spinner) rootView.findViewById(R.id.type);
        TextView typeCaret = (TextView) rootView.findViewById(R.id.type_caret);
        RelativeLayout notFixedChargeParent = (RelativeLayout) rootView.findViewById(R.id.not_fixed_charge_parent);
        notFixedChargeCheckBox = (CheckBox) rootView.findViewById(R.id.not_fixed_charge_check_box);
        TextView notFixedChargeTextView = (TextView) rootView.findViewById(R.id.not_fixed_charge_text_view);
        Button saveButton = (Button) rootView.findViewById(R.id.save);

        // Applies the light text font to the whole tree first. The three caret views then get the
        // icon font on top of it.
        DialogHelper.getInstance(activity).applyTypeface(rootView, DialogHelper.FontType.IranSansLight);
        assignCaret.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IcoMoon));
        targetUnitsCaret.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IcoMoon));
        typeCaret.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IcoMoon));

        // The watcher is created only for its effect on valueField. The commas it inserts are
        // stripped again in doWork before the value is sent.
        new ThousandsSeparatorWatcher(valueField);
        assignSpinner.setAdapter(new SimpleListAdapter<TransactionAssign>(Arrays.asList(TransactionAssign.values())) {
            @Override
            public CharSequence getItemText(TransactionAssign item) {
                // Each assign option is shown as the "_for" string followed by that option's
                // displaying title.
                return String.format("%s %s", getString(R.string._for),
                        item.getDisplayingTitle(activity));
            }
        });
        // Tenant is the default assignee for a new income. bindIncome replaces it when editing.
        DialogHelper.getInstance(activity).selectSpinnerItem(assignSpinner, TransactionAssign.Tenant);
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
        // Lets a tap on the label text toggle the checkbox as well.
        notFixedChargeTextView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                notFixedChargeCheckBox.toggle();
            }
        });
        if (building.isFixedCharge())
            notFixedChargeParent.setVisibility(View.VISIBLE);
        // The button and the menu item both start the same saveTask runner.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                saveTask.execute();
            }
        });
    }

    @Override
    public List<MenuItem> getMenuItems() {
        List<MenuItem> menuItems = new ArrayList<>();
        menuItems.add(new MenuItem() {
            @Override public void onClick() {
                saveTask.execute();
            }

            @Override public CharSequence getHint() {
                return getString(R.string.save);
            }

            @Override public CharSequence getIcon() {
                return "\uf26b";
            }
        });
        return menuItems;
    }

    private AsyncTaskRunner saveTask = new AsyncTaskRunner() {
        @Override
        protected BaseTask createTask() {
            // The BaseTask gets the activity, the save_income string and this runner itself.
            return new BaseTask<AbstractWebResult<IncomeInfo_Post>>(activity, R.string.save_income, saveTask) {
                @Override
                public void onTaskCancel() {
                }

                @Override
                public AbstractWebResult<IncomeInfo_Post> doWork() throws ResponseException, AppException, InterruptedException, ExecutionException {
                    // The current widget state is read here, at save time. Later edits after the
                    // task starts are not included.
                    TransactionAssign assignValue = (TransactionAssign) assignSpinner.getSelectedItem();
                    TargetUnits targetUnitsValue = (TargetUnits) targetUnitsSpinner.getSelectedItem();
                    TransactionType typeValue = (TransactionType) typeSpinner.getSelectedItem();
                    // For example, "1,250,000" typed into the value field is sent as "1250000".
                    // Units are attached only for the SpecificUnits target, and null is passed for
                    // the final argument.
                    IncomeInfo_Web income = new IncomeInfo_Web(
                            (incomeInfo != null ? incomeInfo.getId() : -1),
                            titleField.getText().toString(),
                            valueField.getText().toString().replace(",", ""),
                            targetUnitsValue,
                            (targetUnitsValue.equals(TargetUnits.SpecificUnits) ? specificUnits : null),
                            typeValue,
                            assignValue,
                            (!notFixedChargeCheckBox.isChecked()),
                            null);
                    if (incomeInfo != null)
                        return BackendService.getInstance(activity).updateIncome(building, income);
                    else
                        return BackendService.getInstance(activity).addIncome(building, income);
                }

                @Override
                public void onResult(AbstractWebResult<IncomeInfo_Post> result) {
                    // A null result changes nothing. A server message is shown whether or not the
                    // save succeeded. Only a true status shows the success snackbar and leaves the
                    // screen; otherwise the form stays open for correction.
                    if (result != null) {
                        if (result.getResponse().getMessage() != null) {
                            DialogHelper.getInstance(activity).showNeutralDialog(getFragmentManager(),
                                    result.getResponse().getMessage().getTitle(), result.getResponse().getMessage().getText(), true, true,
                                    null, null);
                        }
                        if (result.getResponse().getStatus()) {
                            DialogHelper.getInstance(activity).makeSnackbar(activity, R.string.income_info_saved_successfully, Snackbar.LENGTH_LONG).show();
                            activity.popOrExit();
                        }
                    }
                }
            };
        }
    };
}
