/*
 * Lists the current building's transactions from the backend in a vertical RecyclerView, with
 * pull-to-refresh and a help hint dialog. createContentView starts loadTask at once, and a swipe
 * runs it again. On success, onResult either swaps in a fresh adapter over the received list or
 * shows the empty-state layout. createAdapter maps each transaction onto the generic
 * SelectableAdapter's slots: title, paid date, formatted amount, status text and a colour label.
 * The hint appears on resume while a preference allows it, or on demand from the help menu item.
 */
package com.quatalor.app.app;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalor.app.data.BackendService;
import com.quatalor.app.exception.AppException;
import com.quatalor.app.exception.ResponseException;
import com.quatalor.app.util.AppPreferences;
import com.quatalor.app.util.AsyncTaskRunner;
import com.quatalor.app.util.BaseTask;
import com.quatalor.app.util.DialogHelper;
import com.quatalor.app.old.R;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.service.webservice_domain.AbstractWebResult;
import com.quatalor.app.service.webservice_domain.TransactionStatus;
import com.quatalor.app.service.webservice_domain.TransactionsInfo_Get;
import com.quatalor.app.service.webservice_domain.TransactionsInfo_Web;
import com.quatalor.app.widgets.SelectableAdapter;
import com.quatalor.app.widgets.ThousandsSeparatorWatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class TransactionsListFragment extends BaseFragment {

    private TransactionsActivity activity;

    private Buildings building;
    /**
     * Read lazily by the adapter's data source. It is replaced only when a non-empty list arrives,
     * so an empty result keeps the old data but hides the list.
     */
    private List<TransactionsInfo_Web> transactions;
    private LinearLayout emptyListLayout;
    private RecyclerView transactionsList;
    private SelectableAdapter<TransactionsInfo_Web> listAdapter;
    private SwipeRefreshLayout swipeRefresh;

    @Override
    public int getTitleResId() {
        return R.string.activity_title_transactions;
    }

    @Override
    public String getFragmentName() {
        return "TransactionsList";
    }

    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast is needed for getBuildings and popOrExit, which loadTask calls on the activity.
        if (getActivity() == null || !(getActivity() instanceof TransactionsActivity))
            throw new IllegalStateException(TransactionsListFragment.class.getName() + " belong to " + TransactionsActivity.class.getName());
        activity = (TransactionsActivity) getActivity();

        building = activity.getBuildings(true);

        View rootView = inflater.inflate(R.layout.fragment_transactions_list, container, false);
        initViews(rootView);
        // A fresh fetch starts every time the view is created.
        loadTask.execute();
        return rootView;
    }

    @Override
    public List<MenuItem> getMenuItems() {
        List<MenuItem> menuItems = new ArrayList<>();
        menuItems.add(new MenuItem() {
            @Override public void onClick() {
                // Passing true shows the hint even after the user has turned automatic hints off.
                showHints(true);
            }

            @Override public CharSequence getHint() {
                return getString(R.string.help);
            }

            @Override public CharSequence getIcon() {
                return "\uf1f5";
            }
        });
        return menuItems;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the hint on every resume until the preference is cleared through the dialog.
        showHints(false);
    }

    private void initViews(View rootView) {
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        transactionsList = (RecyclerView) rootView.findViewById(R.id.transactions_list);
        emptyListLayout = (LinearLayout) rootView.findViewById(R.id.empty_list_layout);
        TextView emptyListTitleView = (TextView) rootView.findViewById(R.id.empty_list_title_text_view);

        DialogHelper.getInstance(activity).applyTypeface(rootView, DialogHelper.FontType.IranSansLight);
        emptyListTitleView.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
        DialogHelper.getInstance(activity).setRefreshColors(swipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTask.execute();
            }
        });
        transactionsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
    }

    /**
     * Builds the hint from five string parts and makes parts 2 and 4 bold before showing it in the
     * hint dialog.
     */
    private void showHints(boolean forced) {
        if (forced || AppPreferences.getInstance(activity).isHintTransactions()) {
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
            stringBuilder.append(getString(R.string.hint_transactions_part_1));
            stringBuilder.append(getString(R.string.hint_transactions_part_2));
            // The span start is the current length minus the part just appended, so each setSpan
            // must come right after its own append. For example, with a 10-character part 1 and a
            // 6-character part 2, characters 10 to 16 become bold.
            stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), stringBuilder.length() - getString(R.string.hint_transactions_part_2).length(),
                    stringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            stringBuilder.append(getString(R.string.hint_transactions_part_3));
            stringBuilder.append(getString(R.string.hint_transactions_part_4));
            stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), stringBuilder.length() - getString(R.string.hint_transactions_part_4).length(),
                    stringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            stringBuilder.append(getString(R.string.hint_transactions_part_5));

            DialogHelper.getInstance(activity).showHintDialog(getFragmentManager(), getString(R.string.hints_title), stringBuilder,
                    false, true, null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // When the listener passed last fires, automatic hints are switched off for
                    // later resumes. The help menu item can still force the hint.
                    AppPreferences.getInstance(activity).setHintTransactions(false);
                }
            });
        }
    }

    private AsyncTaskRunner loadTask = new AsyncTaskRunner() {
        @Override
        protected BaseTask createTask() {
            // The BaseTask gets the activity, the get_transactions_list string and this runner
            // itself.
            return new BaseTask<AbstractWebResult<TransactionsInfo_Get>>(activity, R.string.get_transactions_list, loadTask) {
                @Override
                public void onTaskCancel() {
                    // Cancelling the load leaves the screen, because nothing is shown without
                    // data.
                    activity.popOrExit();
                }

                @Override
                public AbstractWebResult<TransactionsInfo_Get> doWork() throws ResponseException, AppException, InterruptedException, ExecutionException {
                    return BackendService.getInstance(activity).fetchTransactions(building);
                }

                @Override
                public void onResult(AbstractWebResult<TransactionsInfo_Get> result) {
                    // A null result or response skips all view updates, but the refresh indicator
                    // below is still stopped.
                    if (result != null && result.getResponse() != null) {
                        if (result.getResponse().getMessage() != null)
                            DialogHelper.getInstance(activity).showNeutralDialog(getFragmentManager(),
                                    result.getResponse().getMessage().getTitle(), result.getResponse().getMessage().getText(), true, true,
                                    null, null);
                        // A failed status or missing data leaves the list and empty-state views
                        // exactly as they were.
                        if (result.getResponse().getStatus() && result.getData() != null) {
                            List<TransactionsInfo_Web> list = result.getData().getTransactionsInfo();
                            if (list != null && list.size() != 0) {
                                // INVISIBLE keeps the hidden view's layout space, so switching
                                // between the list and the empty state does not shift the other
                                // view.
                                emptyListLayout.setVisibility(View.INVISIBLE);
                                transactionsList.setVisibility(View.VISIBLE);
                                transactions = list;
                                // Builds a new adapter on every successful load. swapAdapter with
                                // false keeps the existing view holders instead of removing and
                                // recycling them.
                                listAdapter = createAdapter();
                                transactionsList.swapAdapter(listAdapter, false);
                            } else {
                                emptyListLayout.setVisibility(View.VISIBLE);
                                transactionsList.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                    // Runs in every outcome, so a swipe refresh always ends its spinner.
                    swipeRefresh.setRefreshing(false);
                }
            };
        }
    };

    /**
     * The data source reads the transactions field each time it is queried, so it always reflects
     * the list most recently stored by loadTask.
     */
    private SelectableAdapter<TransactionsInfo_Web> createAdapter() {
        SelectableAdapter.DataSource<TransactionsInfo_Web> dataSource = new SelectableAdapter.DataSource<TransactionsInfo_Web>() {
            @Override public int getCount() {
                // Guards against a null list before the first successful load; getItem itself
                // relies on the count.
                return (transactions == null ? 0 : transactions.size());
            }

            @Override public TransactionsInfo_Web getItem(int position) {
                return transactions.get(position);
            }

            @Override public int getId(TransactionsInfo_Web item) {
                // Items are identified to the adapter by their invoice id.
                return item.getInvoiceId();
            }

            // These click handlers do nothing, and the long-click handler returns false, so list
            // rows are display-only.
            @Override public void onItemClick(TransactionsInfo_Web item) {
            }

            @Override
            public boolean onItemLongClick(TransactionsInfo_Web item) {
                return false;
            }

            @Override public void onActionButtonClick(TransactionsInfo_Web item) {
            }

            @Override public void onAddItemClick() {
            }

            @Override public CharSequence getTitle(TransactionsInfo_Web item) {
                // For example, a unit title with a role gives the unit title, a space, then the
                // role's displaying title. Without a role, the unit title alone is shown.
                return item.getUnitTitle() +
                        (item.getRole() == null ? "" : " " + item.getRole().getDisplayingTitle(activity));
            }

            @Override public CharSequence getActionButtonText(TransactionsInfo_Web item) {
                return null;
            }

            @Override public CharSequence getFlipperPrimaryText(TransactionsInfo_Web item) {
                return item.getPaidAt();
            }

            @Override public CharSequence getFlipperSecondaryText(TransactionsInfo_Web item) {
                return null;
            }

            @Override public CharSequence getSubTitle1(TransactionsInfo_Web item) {
                return null;
            }

            @Override public CharSequence getSubTitle2(TransactionsInfo_Web item) {
                return null;
            }

            @Override public CharSequence getStatus1(TransactionsInfo_Web item) {
                // The amount is passed through formatWithSeparators before being inserted into the
                // formatted_currency pattern.
                return String.format(getString(R.string.formatted_currency), ThousandsSeparatorWatcher.formatWithSeparators(item.getValue()));
            }

            @Override public CharSequence getStatus2Primary(TransactionsInfo_Web item) {
                return item.getStatus().getDisplayingTitle(activity);
            }

            @Override public CharSequence getStatus2Secondary(TransactionsInfo_Web item) {
                return null;
            }

            @Override public CharSequence getStatus3(TransactionsInfo_Web item) {
                return null;
            }

            @Override public Integer getColorLabel(TransactionsInfo_Web item) {
                // WaitingPayment gets yellow and Settle gets green. Every other status returns
                // null, which means no colour label.
                if (item.getStatus().equals(TransactionStatus.WaitingPayment))
                    return getResources().getColor(R.color.yellow);
                else if (item.getStatus().equals(TransactionStatus.Settle))
                    return getResources().getColor(R.color.green);
                return null;
            }

            @Override public Integer getOverlayColor(TransactionsInfo_Web item) {
                return null;
            }
        };
        return new SelectableAdapter<>(activity, dataSource, false);
    }
}
