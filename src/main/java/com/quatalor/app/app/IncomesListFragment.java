/*
 * Shows the incomes of one building in a list and keeps that list in step with later changes. The
 * view setup starts loadIncomesTask, which fetches the incomes from BackendService. setIncomes
 * then either shows the empty layout or installs a new SelectableAdapter whose rows are drawn by
 * incomeAdapterCallbacks. A row tap opens a menu that edits the income through the activity or
 * asks before running deleteIncomeTask, and selectedIncome carries the chosen income into that
 * task. Add, Delete and Edit IncomeEvents from EventBus change the list in place and notify the
 * adapter. The fragment is registered for these events from onCreate to onDestroy.
 */
package com.quatalor.app.app;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalor.app.app.events.IncomeEvent;
import com.quatalor.app.data.BackendService;
import com.quatalor.app.exception.AppException;
import com.quatalor.app.exception.ResponseException;
import com.quatalor.app.old.R;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.service.webservice_domain.AbstractWebResult;
import com.quatalor.app.service.webservice_domain.IncomeInfo_Get;
import com.quatalor.app.service.webservice_domain.IncomeInfo_Web;
import com.quatalor.app.util.AsyncTaskRunner;
import com.quatalor.app.util.BaseTask;
import com.quatalor.app.util.DialogHelper;
import com.quatalor.app.util.ListUtils;
import com.quatalor.app.widgets.SelectableAdapter;
import com.quatalor.app.widgets.ThousandsSeparatorWatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IncomesListFragment extends BaseFragment {
    /**
     * Backs the adapter and is read live by incomeAdapterCallbacks. Only setIncomes assigns it,
     * and only with a non-empty list, so it stays null until the first non-empty load. After that,
     * onEvent changes it in place.
     */
    private List<IncomeInfo_Web> incomes;
    private Buildings building;
    /**
     * A new adapter is built on each non-empty setIncomes call. onEvent calls its notify methods
     * only when incomes is non-empty, which is the case in which setIncomes has already created
     * it.
     */
    private SelectableAdapter<IncomeInfo_Web> incomesAdapter;
    private IncomesActivity activity;

    /**
     * Passes the income from the confirm dialog to deleteIncomeTask.doWork, because the task
     * runner takes no arguments. onResult sets it back to null.
     */
    private IncomeInfo_Web selectedIncome;

    private RecyclerView incomesList;
    private LinearLayout emptyListLayout;

    private void confirmDeleteIncome(final IncomeInfo_Web income) {
        // A non-editable income gets an error dialog in place of the confirmation, and no request
        // is sent.
        if (!income.isEditable()) {
            DialogHelper.getInstance(activity).showNeutralDialogFromResources(getFragmentManager(), -1, R.string.error_non_editable_income_cant_edit, true, true, -1, null);
        } else {
            DialogHelper.getInstance(activity).showYesNoDialog(getFragmentManager(), getString(R.string.delete_income_confirm_title), String.format(getString(R.string.delete_income_confirm_text), income.getTitle()), true, true, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // This must be set before execute, because doWork reads the field rather
                        // than taking a parameter.
                        selectedIncome = income;
                        deleteIncomeTask.execute();
                    }
                }
            });
        }
    }

    private void showIncomeMenu(final IncomeInfo_Web income) {
        String[] items = getResources().getStringArray(R.array.income_menu);
        DialogHelper.getInstance(activity).showSingleChoiceDialog(getFragmentManager(), true, true, items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The positions of R.array.income_menu map to actions by index: 0 edits and 1
                // deletes. Any other index does nothing.
                switch (which) {
                    case 0:
                        activity.editIncome(income);
                        break;

                    case 1:
                        confirmDeleteIncome(income);
                        break;
                }
            }
        });
    }

    /**
     * The adapter asks this object for each row's texts and click handling. It reads the incomes
     * field on every call, so the in-place changes made in onEvent show once the adapter is
     * notified.
     */
    SelectableAdapter.DataSource<IncomeInfo_Web> incomeAdapterCallbacks = new SelectableAdapter.DataSource<IncomeInfo_Web>() {
        @Override
        public IncomeInfo_Web getItem(int position) {
            return incomes.get(position);
        }

        @Override
        public int getCount() {
            // A null list gives zero rows, so getItem is not reached before the first load.
            return incomes == null ? 0 : incomes.size();
        }

        @Override
        public int getId(IncomeInfo_Web item) {
            return item.getId();
        }

        @Override
        public CharSequence getTitle(IncomeInfo_Web item) {
            return item.getTitle();
        }

        @Override
        public CharSequence getSubTitle1(IncomeInfo_Web item) {
            return null;
        }

        @Override
        public CharSequence getSubTitle2(IncomeInfo_Web item) {
            return null;
        }

        @Override
        public Integer getColorLabel(IncomeInfo_Web item) {
            return null;
        }

        @Override
        public Integer getOverlayColor(IncomeInfo_Web item) {
            return null;
        }

        @Override
        public CharSequence getStatus1(IncomeInfo_Web item) {
            // The value gets thousands separators and is then placed into the currency format
            // string. For example, 1500000 becomes the separated form 1,500,000 inside that
            // template.
            return String.format(getString(R.string.formatted_currency), ThousandsSeparatorWatcher.formatWithSeparators(item.getValue()));
        }

        @Override
        public CharSequence getStatus2Primary(IncomeInfo_Web item) {
            return String.format("%s %s", getString(R.string._for), item.getAssign().getDisplayingTitle(activity));
        }

        @Override
        public CharSequence getStatus2Secondary(IncomeInfo_Web item) {
            return item.getType().getDisplayingShortTitle(activity);
        }

        @Override
        public CharSequence getStatus3(IncomeInfo_Web item) {
            return null;
        }

        @Override
        public CharSequence getActionButtonText(IncomeInfo_Web item) {
            return null;
        }

        @Override
        public CharSequence getFlipperPrimaryText(IncomeInfo_Web item) {
            return item.getTimestamp();
        }

        @Override
        public CharSequence getFlipperSecondaryText(IncomeInfo_Web item) {
            return null;
        }

        @Override
        public void onAddItemClick() {
            activity.showNewIncome();
        }

        @Override
        public void onItemClick(IncomeInfo_Web item) {
            showIncomeMenu(item);
        }

        // Returning true consumes the long click, so only the menu opens.
        @Override
        public boolean onItemLongClick(IncomeInfo_Web item) {
            showIncomeMenu(item);
            return true;
        }

        @Override
        public void onActionButtonClick(IncomeInfo_Web item) {

        }
    };

    private void setIncomes(List<IncomeInfo_Web> incomes) {
        // When the list is null or empty, only the empty layout is shown. The incomes field and
        // the adapter keep whatever they held before.
        if (incomes == null || incomes.size() == 0) {
            emptyListLayout.setVisibility(View.VISIBLE);
            incomesList.setVisibility(View.INVISIBLE);
        } else {
            this.incomes = incomes;
            // Each replacement list gets a fresh adapter. Passing false to swapAdapter lets
            // RecyclerView keep the existing item views for reuse by the new adapter.
            incomesAdapter = new SelectableAdapter<IncomeInfo_Web>(activity, incomeAdapterCallbacks, true);
            emptyListLayout.setVisibility(View.INVISIBLE);
            incomesList.setVisibility(View.VISIBLE);
            incomesList.swapAdapter(incomesAdapter, false);
        }
    }

    private AsyncTaskRunner loadIncomesTask = new AsyncTaskRunner() {
        @Override
        public BaseTask createTask() {
            // The runner passes itself to BaseTask. The field is already assigned by the time
            // createTask runs, so the reference is not null.
            return new BaseTask<AbstractWebResult<IncomeInfo_Get>>(activity, R.string.get_incomes_list, IncomesListFragment.this.loadIncomesTask) {
                @Override
                public void onTaskCancel() {
                    // Cancelling the load leaves the screen, since there would be no list to show.
                    activity.popOrExit();
                }

                @Override
                public AbstractWebResult<IncomeInfo_Get> doWork() throws ResponseException, AppException, InterruptedException, ExecutionException {
                    return BackendService.getInstance(activity).fetchIncomes(building);
                }

                @Override
                public void onResult(AbstractWebResult<IncomeInfo_Get> result) {
                    // A message from the server is shown whatever the status. The list is replaced
                    // only when the status is true, and a null result or response is ignored.
                    if (result != null && result.getResponse() != null) {
                        if (result.getResponse().getMessage() != null) {
                            DialogHelper.getInstance(activity).showNeutralDialog(getFragmentManager(), result.getResponse().getMessage().getTitle(), result.getResponse().getMessage().getText(), true, true, null, null);
                        }

                        if (result.getResponse().getStatus()) {
                            setIncomes(result.getData().getIncomesInfo());
                        }
                    }
                }
            };
        }
    };


    /**
     * Sends the delete request for selectedIncome. Its onResult never touches incomes, so the row
     * is removed only through the Delete branch of onEvent.
     */
    private AsyncTaskRunner deleteIncomeTask = new AsyncTaskRunner() {
        @Override
        public BaseTask createTask() {
            return new BaseTask<AbstractWebResult>(activity, R.string.deleting_income, IncomesListFragment.this.deleteIncomeTask) {
                @Override
                public void onTaskCancel() {

                }

                @Override
                public AbstractWebResult doWork() throws ResponseException, AppException, InterruptedException, ExecutionException {
                    return BackendService.getInstance(activity).deleteIncome(building, selectedIncome);
                }

                @Override
                public void onResult(AbstractWebResult result) {
                    if (result != null && result.getResponse() != null) {
                        if (result.getResponse().getMessage() != null) {
                            DialogHelper.getInstance(activity).showNeutralDialog(getFragmentManager(), result.getResponse().getMessage().getTitle(), result.getResponse().getMessage().getText(), true, true, null, null);
                        }

                        if (result.getResponse().getStatus()) {
                            DialogHelper.getInstance(activity).makeSnackbar(activity, R.string.income_deleted_successfully, Snackbar.LENGTH_LONG).show();
                        }
                    }

                    // This is cleared after every result, including a null one, so a stale income
                    // is never reused.
                    selectedIncome = null;
                }
            };
        }
    };

    private void initViews(View view) {
        incomesList = (RecyclerView) view.findViewById(R.id.incomes_list);
        incomesList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        emptyListLayout = (LinearLayout) view.findViewById(R.id.empty_list_layout);
        TextView emptyTitle = (TextView) view.findViewById(R.id.empty_list_title_text_view);
        Button addNewIncomeButton = (Button) view.findViewById(R.id.add_new_income);

        // The light font is applied to the whole view tree, and the two setTypeface calls below
        // then override it for the title and the button.
        DialogHelper.getInstance(activity).applyTypeface(view, DialogHelper.FontType.IranSansLight);

        emptyTitle.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
        // The button's label is a glyph drawn by the icon font.
        addNewIncomeButton.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IcoMoon));
        addNewIncomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showNewIncome();
            }
        });

        // The load starts only after incomesList and emptyListLayout are assigned above, because
        // setIncomes uses both of them.
        loadIncomesTask.execute();
    }

    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getActivity() == null || !(getActivity() instanceof IncomesActivity)) {
            throw new IllegalStateException(IncomesListFragment.class.getName() + " belong to " + IncomesActivity.class.getName());
        } else {
            activity = (IncomesActivity) getActivity();
        }

        // This is fetched before initViews, since the load task started there passes building to
        // fetchIncomes.
        building = activity.getBuildings(true);

        View content = inflater.inflate(R.layout.fragment_incomes_list, container, false);
        initViews(content);
        return content;
    }

    @Override
    public List<MenuItem> getMenuItems() {
        List<MenuItem> menuItems = new ArrayList<>();

        // The toolbar gets one action with an icon-font glyph, and it opens the new-income form
        // just like the add button and onAddItemClick.
        menuItems.add(new MenuItem() {
            @Override
            public CharSequence getIcon() {
                // Glyph from the icon font
                return "\uf278";
            }

            @Override
            public void onClick() {
                activity.showNewIncome();
            }

            @Override
            public CharSequence getHint() {
                return getString(R.string.add_new_income);
            }
        });

        return menuItems;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registering here and unregistering in onDestroy keeps the registration balanced, because
        // EventBus throws if the same subscriber registers twice.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * ThreadMode.MAIN makes the list and adapter changes run on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IncomeEvent event) {
        IncomeInfo_Web income = event.getIncome();
        int index;

        switch (event.getAction()) {
            case Add:
                // When the list is null or empty, a one-item list goes through setIncomes, which
                // creates the adapter and shows the list. Otherwise the income is appended and its
                // position is notified; with 3 items, it is inserted at index 3.
                if (incomes == null || incomes.size() == 0) {
                    List<IncomeInfo_Web> list = new ArrayList<>();
                    list.add(income);
                    setIncomes(list);
                } else {
                    incomes.add(income);
                    incomesAdapter.notifyItemInserted(incomes.size() - 1);
                }
                break;

            case Delete:
                // A negative index means the income is not in the list, and the event is then
                // ignored.
                index = ListUtils.indexOf(incomes, income);
                if (index >= 0) {
                    incomes.remove(index);
                    incomesAdapter.notifyItemRemoved(index);
                    // Once the last row is removed, setIncomes switches to the empty layout. The
                    // field keeps the empty list, so the next Add takes the one-item branch.
                    if (incomes.size() == 0)
                        setIncomes(incomes);
                }
                break;

            case Edit:
                index = ListUtils.indexOf(incomes, income);
                if (index >= 0) {
                    // Replacing the income at its index keeps the row's position.
                    incomes.set(index, income);
                    incomesAdapter.notifyItemChanged(index);
                }
                break;
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.activity_title_incomes_list;
    }

    @Override
    public String getFragmentName() {
        return "IncomesList";
    }
}
