/*
 * Shows the bills of one unit for one charge period at a time, fetched from the backend by a
 * zero-based period index, with previous and next buttons that step through the periods.
 * createContentView checks the host activity, reads the unit id, role id, title and starting index
 * from the launching intent, builds the views, then starts billsLoader. Each load reads
 * currentBillIndex, fills one list with bill lines and one with totals through SelectableAdapter
 * data sources, and enables the buttons for the new index. The button handlers and the task's
 * cancel handler share currentBillIndex and previousBillIndex. Views must exist before any load
 * starts, because the result handler writes straight into them.
 */
package com.quatalor.app.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quatalor.app.data.BackendService;
import com.quatalor.app.exception.AppException;
import com.quatalor.app.exception.ResponseException;
import com.quatalor.app.old.R;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.service.webservice_domain.AbstractWebResult;
import com.quatalor.app.service.webservice_domain.UnitBillInfo_Get;
import com.quatalor.app.service.webservice_domain.UnitBillInfo_Web;
import com.quatalor.app.util.AsyncTaskRunner;
import com.quatalor.app.util.BaseTask;
import com.quatalor.app.util.DialogHelper;
import com.quatalor.app.util.StringUtils;
import com.quatalor.app.widgets.SelectableAdapter;
import com.quatalor.app.widgets.ThousandsSeparatorWatcher;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class BillsListFragment extends BaseFragment {

    /**
     * Host activity, cast in createContentView; it serves as the context for backend calls,
     * dialogs, fonts and adapters, so it must be set before initViews or any load.
     */
    private BillsActivity activity;
    private Buildings building;

    private Button previousButton;
    private TextView chargeTitleView;
    private TextView chargeDateView;
    private Button nextButton;

    private ScrollView billsListParent;
    private RecyclerView billsList;
    private RecyclerView totalList;
    private LinearLayout emptyListLayout;

    /**
     * Read from the launching intent in createContentView; -1 marks a value that was not supplied,
     * and a missing unit id stops the screen with an exception.
     */
    private int unitRemoteId;
    private int roleId;
    private String unitTitle;

    /**
     * Zero-based period index sent to the backend; the 0 to totalCharges-1 range is kept only by
     * enabling and disabling the buttons in onResult.
     */
    private int currentBillIndex;
    // index to fall back to when loading the bill at currentBillIndex fails
    private int previousBillIndex;

    /**
     * Each execute builds a fresh task through createTask, so the task reads whatever
     * currentBillIndex holds when its work runs.
     */
    private AsyncTaskRunner billsLoader = new AsyncTaskRunner() {
        @Override
        protected BaseTask createTask() {
            return new BaseTask<AbstractWebResult<UnitBillInfo_Get>>(activity,
                    R.string.get_bills_list, this) {

                // Both indexes are equal only on the first load, so a failed first load closes the
                // screen. After a button press they differ by one. For example, pressing next at
                // index 2 sets previous 2 and current 3, and a failure puts current back to 2.
                // The buttons still match index 2 because they were last set for it.
                @Override
                public void onTaskCancel() {
                    // go back to the previous index; if there is none, close the screen
                    if (currentBillIndex == previousBillIndex) {
                        activity.popOrExit();
                    } else {
                        currentBillIndex = previousBillIndex;
                    }
                }

                @Override
                public AbstractWebResult<UnitBillInfo_Get> doWork() throws ResponseException, AppException, InterruptedException, ExecutionException {
                    // Uses the index the click handler or createContentView set just before
                    // execute.
                    return BackendService.getInstance(activity).fetchUnitBill(building, unitRemoteId, roleId, currentBillIndex);
                }

                @Override
                public void onResult(AbstractWebResult<UnitBillInfo_Get> result) {
                    // With a null result or response nothing on screen changes, so the previous
                    // bills and button states stay visible.
                    if (result != null && result.getResponse() != null) {
                        // A server message is shown whether or not the request succeeded.
                        if (result.getResponse().getMessage() != null) {
                            DialogHelper.getInstance(activity).showNeutralDialog(getFragmentManager(),
                                    result.getResponse().getMessage().getTitle(), result.getResponse().getMessage().getText(),
                                    true, true, null, null);
                        }
                        // Views are updated only when the status is true and data is present.
                        if (result.getResponse().getStatus() && result.getData() != null) {
                            List<UnitBillInfo_Web> bills = result.getData().getBills();
                            // Only a null list shows the empty layout; a non-null empty list still
                            // shows the list parent, with zero rows.
                            if (bills == null) {
                                emptyListLayout.setVisibility(View.VISIBLE);
                                billsListParent.setVisibility(View.INVISIBLE);
                            } else {
                                emptyListLayout.setVisibility(View.INVISIBLE);
                                billsListParent.setVisibility(View.VISIBLE);
                                billsList.swapAdapter(createBillsAdapter(bills), false);
                                // A null total still gives a working adapter, since its getCount
                                // returns 0 for null.
                                totalList.swapAdapter(createTotalsAdapter(result.getData().getTotal()), false);
                            }
                            // Total number of charge periods; it sets the upper bound for the next
                            // button.
                            int totalCharges = result.getData().getInfo().getTotalCharges();
                            chargeTitleView.setText(result.getData().getCharge().getTitle());
                            chargeDateView.setText(result.getData().getCharge().getDate());
                            // With totalCharges 5, index 0 disables previous, and index 4 disables
                            // next because 4 + 1 < 5 is false.
                            previousButton.setEnabled(currentBillIndex > 0);
                            nextButton.setEnabled(currentBillIndex + 1 < totalCharges);
                        }
                    }
                }

            };
        }
    };

    /**
     * Wraps the bill list in a data source that SelectableAdapter queries for row count, ids and
     * texts; the click callbacks do nothing, so the rows are display-only.
     */
    private RecyclerView.Adapter createBillsAdapter(final List<UnitBillInfo_Web> data) {
        final SelectableAdapter.DataSource<UnitBillInfo_Web> dataSource = new SelectableAdapter.DataSource<UnitBillInfo_Web>() {
            @Override
            public int getCount() {
                // A null list gives zero rows, so getItem is never asked for a row.
                return data == null ? 0 : data.size();
            }

            @Override
            public UnitBillInfo_Web getItem(int position) {
                return data.get(position);
            }

            @Override
            public int getId(UnitBillInfo_Web item) {
                return item.getId();
            }

            @Override
            public void onItemClick(UnitBillInfo_Web item) {
                // nothing to do by clicking on item
            }

            @Override
            public boolean onItemLongClick(UnitBillInfo_Web item) {
                return false;
            }

            @Override
            public void onActionButtonClick(UnitBillInfo_Web item) {

            }

            @Override
            public void onAddItemClick() {

            }

            @Override
            public CharSequence getTitle(UnitBillInfo_Web item) {
                return item.getTitle();
            }

            @Override
            public CharSequence getSubTitle1(UnitBillInfo_Web item) {
                return null;
            }

            @Override
            public CharSequence getSubTitle2(UnitBillInfo_Web item) {
                return null;
            }

            @Override
            public CharSequence getFlipperPrimaryText(UnitBillInfo_Web item) {
                // The flipper's main text is the short display title of the bill's type.
                return item.getType().getDisplayingShortTitle(activity);
            }

            @Override
            public CharSequence getFlipperSecondaryText(UnitBillInfo_Web item) {
                // Only charges that are not fixed get a label. It reads as income or expense
                // depending on isIncome, which matches the green and red color label.
                if (! item.isFixedCharge()) {
                    return getString(item.isIncome() ? R.string.bills_list_income_not_fixed_charge :
                        R.string.bills_list_expense_not_fixed_charge);
                } else {
                    return null;
                }
            }

            @Override
            public CharSequence getStatus1(UnitBillInfo_Web item) {
                // The value is given digit grouping, then placed into the currency format string.
                String valueCurrency = getString(R.string.formatted_currency);
                String value = ThousandsSeparatorWatcher.formatWithSeparators(item.getValue());
                return String.format(valueCurrency, value);
            }

            @Override
            public CharSequence getStatus2Primary(UnitBillInfo_Web item) {
                // Same formatting as the value, but the wording of the surrounding string depends
                // on income versus expense.
                String totalValue = ThousandsSeparatorWatcher.formatWithSeparators(item.getTotalValue());
                return String.format(getString(item.isIncome() ? R.string.formatted_total_value_income :
                    R.string.formatted_total_value_expense), totalValue);
            }

            @Override
            public CharSequence getStatus2Secondary(UnitBillInfo_Web item) {
                return null;
            }

            @Override
            public CharSequence getStatus3(UnitBillInfo_Web item) {
                return null;
            }

            @Override
            public CharSequence getActionButtonText(UnitBillInfo_Web item) {
                return null;
            }

            @Override
            public Integer getOverlayColor(UnitBillInfo_Web item) {
                return null;
            }

            @Override
            public Integer getColorLabel(UnitBillInfo_Web item) {
                // Income rows get the green label and all other rows the red one.
                if (item.isIncome()) {
                    //income
                    return getResources().getColor(R.color.green);
                }
                //expense
                return getResources().getColor(R.color.red);
            }
        };
        return new SelectableAdapter<>(activity, dataSource,false);
    }

    /**
     * Rows are the key strings from total.getItemsList(); the amount for each row is looked up by
     * that key with getItemByName.
     */
    private RecyclerView.Adapter createTotalsAdapter(final UnitBillInfo_Get.Total total) {
        final SelectableAdapter.DataSource<String> dataSource = new SelectableAdapter.DataSource<String>() {
            @Override
            public int getCount() {
                // A null total gives zero rows, so the other callbacks never touch total when it
                // is null.
                return total == null ? 0 : total.getItemsList().size();
            }

            @Override
            public String getItem(int position) {
                return total.getItemsList().get(position);
            }

            @Override
            public int getId(String item) {
                // Every total row reports the same id, 0.
                return 0;
            }

            @Override
            public void onItemClick(String item) {
                // nothing to do by clicking on item
            }

            @Override
            public boolean onItemLongClick(String item) {
                return false;
            }

            @Override
            public void onActionButtonClick(String item) {

            }

            @Override
            public void onAddItemClick() {

            }

            @Override
            public CharSequence getTitle(String item) {
                // Known keys map to their label strings; any other key gets a null title.
                switch (item) {
                    case "bills":
                        return getString(R.string.bills_list_total_bill);
                    case "charge":
                        return getString(R.string.bills_list_total_charge);
                    case "balance":
                        return getString(R.string.bills_list_total_balance);
                }
                return null;
            }

            @Override
            public CharSequence getSubTitle1(String item) {
                return null;
            }

            @Override
            public CharSequence getSubTitle2(String item) {
                return null;
            }

            @Override
            public CharSequence getFlipperPrimaryText(String item) {
                return null;
            }

            @Override
            public CharSequence getFlipperSecondaryText(String item) {
                return null;
            }

            @Override
            public CharSequence getStatus1(String item) {
                String valueCurrency = getString(R.string.formatted_currency);
                // Amount for this key, formatted the same way as a bill value.
                String value = ThousandsSeparatorWatcher.formatWithSeparators(total.getItemByName(item));
                return String.format(valueCurrency, value);
            }

            @Override
            public CharSequence getStatus2Primary(String item) {
                // Each key has its own second status line: "bills" gets a fixed description,
                // "charge" gets none, and "balance" gets text only when nonzero.
                switch (item) {
                    case "bills":
                        return getString(R.string.bills_list_total_bill_description);

                    case "balance":
                        // The balance sign picks the wording; for example, a value that converts
                        // to -200 gives the remove text, and 0 gives no line.
                        long value = StringUtils.toLong(total.getItemByName(item));
                        if (value > 0) {
                            return getString(R.string.bills_list_total_balance_add);
                        } else if (value < 0) {
                            return getString(R.string.bills_list_total_balance_remove);
                        }
                        break;

                }
                return null;
            }

            @Override
            public CharSequence getStatus2Secondary(String item) {
                return null;
            }

            @Override
            public CharSequence getStatus3(String item) {
                return null;
            }

            @Override
            public CharSequence getActionButtonText(String item) {
                return null;
            }

            @Override
            public Integer getOverlayColor(String item) {
                return null;
            }

            @Override
            public Integer getColorLabel(String item) {
                return null;
            }
        };
        return new SelectableAdapter<>(activity, dataSource,false);
    }

    /**
     * Binds the layout's views, sets fonts and layout managers, and wires the buttons; it relies
     * on activity and building being set first.
     */
    private void initViews(View rootView) {
        previousButton = (Button) rootView.findViewById(R.id.previous);
        chargeTitleView = (TextView) rootView.findViewById(R.id.charge_title);
        chargeDateView = (TextView) rootView.findViewById(R.id.charge_date);
        nextButton = (Button) rootView.findViewById(R.id.next);

        billsListParent = (ScrollView) rootView.findViewById(R.id.bills_list_parent);
        billsList = (RecyclerView) rootView.findViewById(R.id.bills_list);
        totalList = (RecyclerView) rootView.findViewById(R.id.total_list);
        emptyListLayout = (LinearLayout) rootView.findViewById(R.id.empty_list_layout);
        TextView emptyListTitleTextView = (TextView) rootView.findViewById(R.id.empty_list_title_text_view);
        TextView emptyListTextTextView = (TextView) rootView.findViewById(R.id.empty_list_text_text_view);

        // A light font is applied to the whole view tree first; the calls below then override it
        // for the buttons and titles.
        DialogHelper.getInstance(activity).applyTypeface(rootView, DialogHelper.FontType.IranSansLight);
        previousButton.setTypeface(DialogHelper.getInstance(activity).getTypeface(
                DialogHelper.FontType.IcoMoon));
        chargeTitleView.setTypeface(DialogHelper.getInstance(activity).getTypeface(
                DialogHelper.FontType.IranSansMedium));
        nextButton.setTypeface(DialogHelper.getInstance(activity).getTypeface(
                DialogHelper.FontType.IcoMoon));
        emptyListTitleTextView.setTypeface(DialogHelper.getInstance(activity).getTypeface(
                DialogHelper.FontType.IranSansMedium));

        billsList.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false));
        totalList.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false));

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The old index is saved before the step so onTaskCancel can restore it; for
                // example, at index 3 previous becomes 3 and current becomes 2.
                previousBillIndex = currentBillIndex;
                currentBillIndex--;
                billsLoader.execute();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as the previous button, but stepping up.
                previousBillIndex = currentBillIndex;
                currentBillIndex++;
                billsLoader.execute();
            }
        });

        // Empty-list text depends on whether the building reports a manager role.
        emptyListTextTextView.setText(building.isManager() ? R.string.bills_list_is_empty_text_manager
            :R.string.bills_list_is_empty_text_resident);
    }

    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The fragment works only inside BillsActivity; any other host throws at view creation.
        if (getActivity() == null || (! (getActivity() instanceof BillsActivity))) {
            throw new IllegalStateException(BillsListFragment.class.getName() + " belong to " + BillsActivity.class.getName());
        }
        activity = (BillsActivity) getActivity();
        building = activity.getBuildings(true);
        // Cleared before reading the intent so the values set on an earlier view creation never
        // carry over.
        unitRemoteId = -1;
        roleId = -1;
        unitTitle = null;
        Intent intent = activity.getIntent();
        // The assignment and the check happen together, so a missing extra or a negative value
        // throws.
        if (intent == null || (unitRemoteId =
                intent.getIntExtra("UnitRemoteId", -1)) < 0) {
            throw new IllegalStateException("Remote unit id should be set to using " + BillsListFragment.class.getName());
        }
        // RoleId defaults to -1 and goes to fetchUnitBill without a check.
        roleId = intent.getIntExtra("RoleId", -1);
        unitTitle = intent.getStringExtra("UnitTitle");
        View view = inflater.inflate(R.layout.fragment_bills_list, container, false);
        initViews(view);

        // A missing BillIndex starts at period 0.
        currentBillIndex = activity.getIntent() == null ? 0
                : activity.getIntent().getIntExtra("BillIndex", 0);
        previousBillIndex = currentBillIndex;
        // Started only after initViews, because the result handler writes into the views it binds.
        billsLoader.execute();

        return view;
    }

    @Override
    public CharSequence getTitleText() {
        // A null or empty title becomes "", so the formatted title never shows "null".
        if (StringUtils.isEmpty(unitTitle)) {
            unitTitle = "";
        }
        return String.format(getString(R.string.activity_title_bills), unitTitle);
    }

    @Override
    public String getFragmentName() {
        return "BillsList";
    }
}
