/*
 * Shows the charges and fund balances of one unit in a building, loaded from the backend, and lets
 * the user open a charge's bills or mark it as manually settled. createContentView checks the host
 * activity and the "UnitRemoteId" argument, binds the views through initViews, then runs
 * chargesLoader; a swipe refresh runs it again. The loader's onResult stores the lists in
 * unitChargeInfos and unitFundInfos, which both adapter data sources read by index, and it
 * rebuilds the adapters. The settle path goes through a menu and two yes/no dialogs, sets
 * selectedCharge, then runs settleLoader, which updates that one row in place.
 */
package com.quatalor.app.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalor.app.old.R;
import com.quatalor.app.data.BackendService;
import com.quatalor.app.exception.AppException;
import com.quatalor.app.exception.ResponseException;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.service.webservice_domain.AbstractWebResult;
import com.quatalor.app.service.webservice_domain.UnitChargeInfo_Get;
import com.quatalor.app.service.webservice_domain.UnitChargeInfo_Web;
import com.quatalor.app.service.webservice_domain.UnitChargeStatus;
import com.quatalor.app.service.webservice_domain.UnitFundInfo_Web;
import com.quatalor.app.util.AppPreferences;
import com.quatalor.app.util.AsyncTaskRunner;
import com.quatalor.app.util.BaseTask;
import com.quatalor.app.util.DialogHelper;
import com.quatalor.app.util.ListUtils;
import com.quatalor.app.util.StringUtils;
import com.quatalor.app.widgets.SelectableAdapter;
import com.quatalor.app.widgets.ThousandsSeparatorWatcher;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Must be hosted by ChargesActivity and given a non-negative "UnitRemoteId" argument, otherwise
 * createContentView throws IllegalStateException.
 */
public class UnitChargesFragment extends BaseFragment {

    /**
     * Host activity, assigned in createContentView; every dialog, backend call and adapter here
     * uses it, so nothing may run before that method.
     */
    private ChargesActivity chargesActivity;
    /**
     * Building taken from the host, passed to both the fetch and the settle backend calls.
     */
    private Buildings building;
    /**
     * Starts at -1 and is replaced by the argument value; a negative value after reading the
     * arguments makes createContentView throw.
     */
    private int unitRemoteId;
    /**
     * May be null or empty; getTitleText turns that into an empty string.
     */
    private String unitTitle;
    /**
     * Assigned only in confirmSettleFinal, just before settleLoader runs; its doWork and onResult
     * both read it.
     */
    private UnitChargeInfo_Web selectedCharge;
    /**
     * Replaced on each successful load with a non-empty list; the charges data source reads it
     * live, and settleLoader writes single items back into it.
     */
    private List<UnitChargeInfo_Web> unitChargeInfos;
    /**
     * Read by the fund data source; only refreshed when the charges list is non-empty.
     */
    private List<UnitFundInfo_Web> unitFundInfos;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout chargesListParent;
    /**
     * Null until the first load that returns charges; settleLoader's onResult calls
     * notifyItemChanged on it.
     */
    private SelectableAdapter chargesAdapter;
    private SelectableAdapter fundAdapter;
    private RecyclerView chargesRecyclerView;
    private RecyclerView fundRecyclerView;
    private LinearLayout emptyListLayout;
    private TextView fundHeaderView;
    private TextView chargesHeaderView;

    /**
     * Field initializer, so the loader exists before createContentView calls execute; the task
     * also receives the runner itself as its third argument.
     */
    private AsyncTaskRunner chargesLoader = new AsyncTaskRunner() {

        @Override
        protected BaseTask createTask() {
            return new BaseTask<AbstractWebResult<UnitChargeInfo_Get>>(
                    chargesActivity,
                    R.string.get_unit_charges_list,
                    chargesLoader
            ) {
                @Override
                public void onTaskCancel() {
                    // Cancelling the load calls the host's popOrExit, leaving this screen rather
                    // than showing an empty one.
                    chargesActivity.popOrExit();
                }

                @Override
                public AbstractWebResult<UnitChargeInfo_Get> doWork() throws ResponseException, AppException, InterruptedException, ExecutionException {
                    // One call returns both the charges list and the fund list for this building
                    // and unit.
                    return BackendService.getInstance(chargesActivity).fetchUnitCharges(building, unitRemoteId);
                }

                @Override
                public void onResult(AbstractWebResult<UnitChargeInfo_Get> result) {
                    // A null result or null response skips all view updates; only the refresh
                    // spinner is stopped below.
                    if (result != null && result.getResponse() != null) {
                        if (result.getResponse().getMessage() != null) {
                            // The server message is shown whenever present, whether or not the
                            // status is true.
                            DialogHelper.getInstance(chargesActivity).showNeutralDialog(
                                    getFragmentManager(),
                                    result.getResponse().getMessage().getTitle(),
                                    result.getResponse().getMessage().getText(),
                                    true,
                                    true,
                                    null,
                                    null
                            );
                        }
                        // Lists are applied only when the status is true and data is present;
                        // otherwise the previous lists and adapters stay on screen.
                        if (result.getResponse().getStatus() && result.getData() != null) {
                            List<UnitChargeInfo_Web> unitChargesInfo = result.getData().getUnitChargesInfo();
                            // A null or empty charges list shows the empty layout; INVISIBLE keeps
                            // the list parent's space in the layout. The fields and adapters from
                            // an earlier load are not cleared.
                            if (unitChargesInfo == null || unitChargesInfo.size() == 0) {
                                emptyListLayout.setVisibility(View.VISIBLE);
                                chargesListParent.setVisibility(View.INVISIBLE);
                            } else {
                                emptyListLayout.setVisibility(View.INVISIBLE);
                                chargesListParent.setVisibility(View.VISIBLE);

                                // The field is set before the adapter is built, because the data
                                // source's getCount and getItem read it by index.
                                unitChargeInfos = unitChargesInfo;
                                chargesAdapter = createChargesAdapter();
                                // With false, the RecyclerView keeps its existing item views
                                // instead of removing and recycling them first.
                                chargesRecyclerView.swapAdapter(chargesAdapter, false);

                                unitFundInfos = result.getData().getUnitFundInfo();
                                // No funds hides the fund header, the fund list and the charges
                                // header together, so the charges header only appears when a fund
                                // section sits above it.
                                if (unitFundInfos == null || unitFundInfos.size() <= 0) {
                                    fundHeaderView.setVisibility(View.GONE);
                                    fundRecyclerView.setVisibility(View.GONE);
                                    chargesHeaderView.setVisibility(View.GONE);
                                } else {
                                    fundHeaderView.setVisibility(View.VISIBLE);
                                    fundRecyclerView.setVisibility(View.VISIBLE);
                                    chargesHeaderView.setVisibility(View.VISIBLE);

                                    fundAdapter = createFundAdapter();
                                    fundRecyclerView.swapAdapter(fundAdapter, false);
                                }

                                // The hint dialog appears only when the first charge is not
                                // DontAnnounced and the preference flag is still on; its button
                                // clears the flag, so it is not shown on later loads.
                                if (unitChargeInfos != null && unitChargeInfos.size() > 0 && !unitChargeInfos.get(0).getStatus().equals(UnitChargeStatus.DontAnnounced)
                                        && AppPreferences.getInstance(chargesActivity).isHintUnitCharge())
                                    DialogHelper.getInstance(chargesActivity).showHintDialogFromResources(
                                            getFragmentManager(),
                                            R.string.hints_title,
                                            R.string.hint_unit_charge,
                                            false,
                                            true,
                                            -1,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    AppPreferences.getInstance(chargesActivity).setHintUnitCharge(false);
                                                }
                                            }
                                    );
                            }
                        }
                    }
                    // Runs for every result, including null or failed ones, so the swipe spinner
                    // always stops.
                    refreshLayout.setRefreshing(false);
                }
            };
        }
    };
    /**
     * Builds the charges adapter; its data source reads unitChargeInfos at bind time, so writing
     * into the list and notifying a position updates a row without a new adapter.
     */
    private SelectableAdapter<UnitChargeInfo_Web> createChargesAdapter() {
        SelectableAdapter.DataSource<UnitChargeInfo_Web> dataSource = new SelectableAdapter.DataSource<UnitChargeInfo_Web>() {
            @Override
            public CharSequence getFlipperPrimaryText(UnitChargeInfo_Web model) {
                // DontAnnounced shows nothing; DontPaid shows the delay when it is positive, else
                // the deadline when it is zero or more, else nothing; any other status is treated
                // as paid, showing the delay if positive or a fixed settled-without-delay text.
                if (model.getStatus().equals(UnitChargeStatus.DontAnnounced))
                    return null;

                else if(model.getStatus().equals(UnitChargeStatus.DontPaid)) {
                    if(model.getDelay() > 0)
                        return buildDelayText(model);

                    else if(model.getDeadline() >= 0)
                        return buildDeadlineText(model);

                    else
                        return null;

                } else /*status is payed*/ {
                    if(model.getDelay() > 0)
                        return buildDelayText(model);

                    else
                        return getString(R.string.be_settled_without_delay);
                }
            }

            // Deadline 3 gives prefix, space, "3" in black_2, space, postfix; deadline 0 gives
            // prefix, space, and the colored today text with no postfix.
            private CharSequence buildDeadlineText(UnitChargeInfo_Web model) {
                String deadlineCount = (model.getDeadline() == 0 ? getString(R.string.today) : String.valueOf(model.getDeadline()));
                SpannableStringBuilder daysCountText = new SpannableStringBuilder(deadlineCount);
                // The span covers only the count; with SPAN_EXCLUSIVE_EXCLUSIVE, text inserted at
                // its start is not colored, so the prefix added next stays uncolored.
                daysCountText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_2)), 0, daysCountText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Both inserts go at index 0, so the space is pushed right by the prefix, giving
                // prefix, space, count.
                daysCountText.insert(0, " ").insert(0, getString(R.string.pay_deadline_prefix));
                if(model.getDeadline() != 0)
                    daysCountText.append(' ').append(getString(R.string.pay_deadline_postfix));
                return daysCountText;
            }

            // Colors the delay count and appends the postfix; a positive fine adds its separated,
            // colored amount and the currency. For example, delay 5 and fine "20000" yield the
            // count, postfix, then the formatted fine and currency.
            private CharSequence buildDelayText(UnitChargeInfo_Web model) {
                SpannableStringBuilder daysCountText = new SpannableStringBuilder(String.valueOf(model.getDelay()));
                daysCountText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_2)), 0, daysCountText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                daysCountText.append(' ').append(getString(R.string.delay_in_settle_postfix)).append(' ');

                //add fine text, if any
                SpannableStringBuilder fineText = new SpannableStringBuilder();
                // The fine is a string, converted to a long for the check; zero or less leaves
                // fineText empty.
                if (StringUtils.toLong(model.getFine()) > 0) {
                    fineText = new SpannableStringBuilder(
                            ThousandsSeparatorWatcher.formatWithSeparators(model.getFine())
                    );
                    fineText.setSpan(
                            new ForegroundColorSpan(getResources().getColor(R.color.black_2)),
                            0,
                            fineText.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                    fineText.append(' ').append(getString(R.string.currency));
                } else {
                    daysCountText.delete(daysCountText.length() - 2, daysCountText.length());
                }
                // concat keeps the spans of both parts in the returned text.
                return TextUtils.concat(daysCountText, fineText);
            }

            @Override
            public CharSequence getTitle(UnitChargeInfo_Web model) {
                return model.getTitle();
            }

            @Override
            public CharSequence getSubTitle1(UnitChargeInfo_Web model) {
                return null;
            }

            @Override
            public CharSequence getSubTitle2(UnitChargeInfo_Web model) {
                return null;
            }

            @Override
            public CharSequence getFlipperSecondaryText(UnitChargeInfo_Web model) {
                return null;
            }

            @Override
            public void onActionButtonClick(UnitChargeInfo_Web model) {/*do nothing*/}

            @Override
            public void onItemClick(UnitChargeInfo_Web model) {
                // Tap and long press both open the same charge menu.
                showChargeMenu(model);
            }

            @Override
            public boolean onItemLongClick(UnitChargeInfo_Web model) {
                // showChargeMenu always returns true, so the long press is reported as handled.
                return showChargeMenu(model);
            }

            @Override
            public void onAddItemClick() { /* nothing */ }

            @Override
            public int getCount() {
                // A null list counts as zero rows, which covers the time before the first
                // successful load.
                return unitChargeInfos == null ? 0 : unitChargeInfos.size();
            }

            @Override
            public int getId(UnitChargeInfo_Web object) {
                return object.getId();
            }

            @Override
            public UnitChargeInfo_Web getItem(int index) {
                // Reads the field directly, so it reflects whatever list the last load or settle
                // left there.
                return unitChargeInfos.get(index);
            }

            @Override
            public Integer getColorLabel(UnitChargeInfo_Web model) {
                // DontAnnounced has no label; DontPaid is red only when the fine converts to a
                // positive long; every other status gets green.
                if (model.getStatus().equals(UnitChargeStatus.DontAnnounced))
                    return null;
                else if(model.getStatus().equals(UnitChargeStatus.DontPaid)) {
                    if (StringUtils.toLong(model.getFine()) > 0)
                        return getResources().getColor(R.color.red);
                    else
                        return null;

                } else
                    return getResources().getColor(R.color.green);
            }

            @Override
            public Integer getOverlayColor(UnitChargeInfo_Web model) {
                // Unannounced charges are shaded with black_1 at 0.05 alpha; other rows get no
                // overlay.
                if (model.getStatus().equals(UnitChargeStatus.DontAnnounced))
                    return DialogHelper.getInstance(chargesActivity).withAlpha(getResources().getColor(R.color.black_1), 0.05f);
                else
                    return null;
            }

            @Override
            public CharSequence getStatus1(UnitChargeInfo_Web model) {
                // The value string gets thousands separators and is placed in the
                // formatted_currency pattern; a null value leaves the field empty.
                return model.getValue() != null ?
                        String.format(
                                getString(R.string.formatted_currency),
                                ThousandsSeparatorWatcher.formatWithSeparators(model.getValue())
                        ) :
                        null;
            }

            @Override
            public CharSequence getStatus2Primary(UnitChargeInfo_Web model) {
                // The status enum supplies its own display text from the activity's context.
                return model.getStatus().getDisplayingTitle(chargesActivity);
            }

            @Override
            public CharSequence getStatus2Secondary(UnitChargeInfo_Web model) {
                return null;
            }

            @Override
            public CharSequence getStatus3(UnitChargeInfo_Web model) {
                return null;
            }

            @Override
            public CharSequence getActionButtonText(UnitChargeInfo_Web model) {
                return null;
            }
        };

        return new SelectableAdapter<>(chargesActivity, dataSource, false);
    }
    /**
     * Builds the fund adapter over unitFundInfos; its rows ignore taps and long presses, and its
     * colors and status follow the sign of the value.
     */
    private SelectableAdapter<UnitFundInfo_Web> createFundAdapter() {
        SelectableAdapter.DataSource<UnitFundInfo_Web> dataSource = new SelectableAdapter.DataSource<UnitFundInfo_Web>() {
            @Override
            public CharSequence getFlipperPrimaryText(UnitFundInfo_Web model) {
                // The row's flipper text is the display title of the fund's assign value.
                return model.getAssign().getDisplayingTitle(chargesActivity);
            }

            @Override
            public CharSequence getTitle(UnitFundInfo_Web model) {
                return model.getTitle();
            }

            @Override
            public CharSequence getSubTitle1(UnitFundInfo_Web model) {
                return null;
            }

            @Override
            public CharSequence getSubTitle2(UnitFundInfo_Web model) {
                return null;
            }

            @Override
            public CharSequence getFlipperSecondaryText(UnitFundInfo_Web model) {
                return null;
            }

            @Override
            public void onActionButtonClick(UnitFundInfo_Web model) {/*do nothing*/}

            @Override
            public void onItemClick(UnitFundInfo_Web model) {

            }

            @Override
            public boolean onItemLongClick(UnitFundInfo_Web model) {
                // Returning false reports the long press as not handled.
                return false;
            }

            @Override
            public void onAddItemClick() { /* nothing */ }

            @Override
            public int getCount() {
                // A null fund list counts as zero rows.
                return unitFundInfos == null ? 0 : unitFundInfos.size();
            }

            @Override
            public int getId(UnitFundInfo_Web object) {
                return object.getId();
            }

            @Override
            public UnitFundInfo_Web getItem(int index) {
                return unitFundInfos.get(index);
            }

            @Override
            public Integer getColorLabel(UnitFundInfo_Web model) {
                // A positive value is green, a negative one red, and zero gets no label.
                if (model.getValueLong() > 0)
                    return getResources().getColor(R.color.green);
                else if (model.getValueLong() < 0)
                    return getResources().getColor(R.color.red);
                else
                    return null;
            }

            @Override
            public CharSequence getStatus1(UnitFundInfo_Web model) {
                // Same formatting as the charges value: separators inside formatted_currency,
                // nothing when the value is null.
                return model.getValue() != null ?
                        String.format(
                                getString(R.string.formatted_currency),
                                ThousandsSeparatorWatcher.formatWithSeparators(model.getValue())
                        ) :
                        null;
            }

            @Override
            public CharSequence getStatus2Primary(UnitFundInfo_Web model) {
                // The sign of the value picks creditor for positive and debtor for negative; zero
                // shows nothing.
                if (model.getValueLong() > 0)
                    return getString(R.string.creditor);
                else if (model.getValueLong() < 0)
                    return getString(R.string.debtor);
                else
                    return null;
            }

            @Override
            public CharSequence getStatus2Secondary(UnitFundInfo_Web model) {
                return null;
            }

            @Override
            public CharSequence getStatus3(UnitFundInfo_Web model) {
                return null;
            }

            @Override
            public CharSequence getActionButtonText(UnitFundInfo_Web model) {
                return null;
            }

            @Override
            public Integer getOverlayColor(UnitFundInfo_Web model) {
                return null;
            }
        };

        return new SelectableAdapter<>(chargesActivity, dataSource, false);
    }

    /**
     * Sends the manual settle for selectedCharge. onTaskCancel is empty, and the refresh layout is
     * not touched.
     */
    private AsyncTaskRunner settleLoader = new AsyncTaskRunner() {

        @Override
        protected BaseTask createTask() {
            return new BaseTask<AbstractWebResult>(
                    chargesActivity,
                    R.string.save_settle,
                    settleLoader
            ) {
                @Override
                public void onTaskCancel() {
                }

                @Override
                public AbstractWebResult doWork() throws ResponseException, AppException, InterruptedException, ExecutionException {
                    // selectedCharge is read when the task runs, so it must be assigned before
                    // execute, as confirmSettleFinal does.
                    return BackendService.getInstance(chargesActivity).settleUnitCharge(
                            building,
                            unitRemoteId,
                            selectedCharge.getId()
                    );
                }

                @Override
                public void onResult(AbstractWebResult result) {
                    // A null result or response does nothing, and a server message is shown
                    // whenever present, as in chargesLoader.
                    if (result != null && result.getResponse() != null) {
                        if (result.getResponse().getMessage() != null) {
                            DialogHelper.getInstance(chargesActivity).showNeutralDialog(
                                    getFragmentManager(),
                                    result.getResponse().getMessage().getTitle(),
                                    result.getResponse().getMessage().getText(),
                                    true,
                                    true,
                                    null,
                                    null
                            );
                        }
                        if (result.getResponse().getStatus()) {
                            // Only the matching row is marked settled, written back and redrawn;
                            // when the charge isn't found, no row changes, yet the success
                            // snackbar still shows.
                            int itemToUpdatePosition = ListUtils.indexOf(unitChargeInfos, selectedCharge);
                            if (itemToUpdatePosition >= 0) {
                                selectedCharge.setManuallySettled();
                                unitChargeInfos.set(itemToUpdatePosition, selectedCharge);
                                chargesAdapter.notifyItemChanged(itemToUpdatePosition);
                            }
                            DialogHelper.getInstance(chargesActivity).makeSnackbar(
                                    chargesActivity,
                                    R.string.charge_manually_settled_successfully,
                                    Snackbar.LENGTH_LONG
                            ).show();
                        }
                    }
                }
            };
        }
    };

    /**
     * First of two confirmations; only the positive button moves on to the second, any other
     * button ends the flow.
     */
    private void confirmManualSettle(final UnitChargeInfo_Web charge) {
        DialogHelper.getInstance(chargesActivity).showYesNoDialogFromResources(
                getFragmentManager(),
                R.string.manual_settle_confirm_title,
                R.string.manual_settle_confirm_text_1,
                true,
                true,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which==DialogInterface.BUTTON_POSITIVE) {
                            confirmSettleFinal(charge);
                        }
                    }
                }
        );
    }

    /**
     * Second confirmation; on the positive button it stores the charge in selectedCharge and only
     * then starts settleLoader, which reads that field.
     */
    private void confirmSettleFinal(final UnitChargeInfo_Web charge) {
        DialogHelper.getInstance(chargesActivity).showYesNoDialogFromResources(
                getFragmentManager(),
                R.string.manual_settle_confirm_title,
                R.string.manual_settle_confirm_text_2,
                true,
                true,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which==DialogInterface.BUTTON_POSITIVE) {
                            // Assigned here, before execute, because doWork reads selectedCharge.
                            selectedCharge = charge;
                            settleLoader.execute();
                        }
                    }
                }
        );
    }
    /**
     * DontPaid charges get the unpaid menu array and every other status gets the paid one; the
     * chosen item is dispatched by index.
     */
    private boolean showChargeMenu(final UnitChargeInfo_Web charge) {
        int menuId = charge.getStatus().equals(UnitChargeStatus.DontPaid) ? R.array.unit_charge_dont_paid_menu : R.array.unit_charge_paid_menu;
        String[] menuItems = getResources().getStringArray(menuId);
        DialogHelper.getInstance(chargesActivity).showSingleChoiceDialog(getFragmentManager(), true, true, menuItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        // Item 0 opens the bills screen with the unit id, the charge's role id,
                        // the unit title and the charge index as extras.
                        Intent intent = new Intent(chargesActivity, BillsActivity.class);
                        intent.putExtra("UnitRemoteId", unitRemoteId);
                        intent.putExtra("RoleId", charge.getRoleId());
                        intent.putExtra("UnitTitle", unitTitle);
                        intent.putExtra("BillIndex", charge.getChargeIndex());
                        startActivity(intent);
                        break;
                    }
                    case 1: {
                        // Item 1 starts the two-step manual settle; any other index does nothing.
                        confirmManualSettle(charge);
                        break;
                    }
                }
            }
        });

        return true;
    }


    /**
     * Binds views by id, sets both lists to vertical linear layouts, and makes a swipe rerun
     * chargesLoader; must run before any load, since onResult writes to these fields.
     */
    private void initViews(View rootView) {
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);

        chargesListParent = (LinearLayout) rootView.findViewById(R.id.unit_charges_list_parent);
        fundHeaderView = (TextView) rootView.findViewById(R.id.list_header_fund_info);
        fundRecyclerView = (RecyclerView) rootView.findViewById(R.id.unit_fund_info);
        chargesHeaderView = (TextView) rootView.findViewById(R.id.list_header_charges);
        chargesRecyclerView = (RecyclerView) rootView.findViewById(R.id.unit_charges_list);

        emptyListLayout = (LinearLayout) rootView.findViewById(R.id.empty_list_layout);
        TextView emptyListTitleTextView = (TextView) rootView.findViewById(R.id.empty_list_title_text_view);

        // The light typeface is applied to the whole view tree first, so the medium typeface set
        // on the empty-list title at the end overrides it for that view.
        DialogHelper.getInstance(chargesActivity).applyTypeface(rootView, DialogHelper.FontType.IranSansLight);

        DialogHelper.getInstance(chargesActivity).setRefreshColors(refreshLayout);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh reloads everything; onResult turns the spinner off when it finishes.
                chargesLoader.execute();
            }
        });

        fundRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        chargesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        emptyListTitleTextView.setTypeface(DialogHelper.getInstance(chargesActivity).getTypeface(DialogHelper.FontType.IranSansMedium));
    }

    @Nullable
    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A null activity or one of another type fails at once, since every later step needs
        // ChargesActivity.
        if (getActivity() == null || !(getActivity() instanceof ChargesActivity))
            throw new IllegalStateException(UnitChargesFragment.class.getName() + " belong to " + ChargesActivity.class.getName());

        chargesActivity = (ChargesActivity) getActivity();
        building = chargesActivity.getBuildings(true);
        unitRemoteId = -1;
        unitTitle = null;

        // Missing arguments and a missing or negative "UnitRemoteId" both throw; a missing key
        // reads as -1, which fails the check below.
        Bundle args = getArguments();
        if (args == null)
            throw new IllegalStateException("Remote unit id should be set to using " + UnitChargesFragment.class.getName());
        unitRemoteId = args.getInt("UnitRemoteId", -1);
        if (unitRemoteId < 0)
            throw new IllegalStateException("Remote unit id should be set to using " + UnitChargesFragment.class.getName());
        // The title is optional and may stay null.
        unitTitle = args.getString("UnitTitle");

        // Views must be bound before the first load, because onResult writes to them.
        View rootView = inflater.inflate(R.layout.fragment_unit_charges_list, container, false);
        initViews(rootView);

        // The first load starts only after initViews, so onResult always finds its views bound.
        chargesLoader.execute();

        return rootView;
    }

    @Override
    public CharSequence getTitleText() {
        // A null or empty title is replaced by an empty string, stored back into the field, so the
        // formatted title never contains "null".
        if (StringUtils.isEmpty(unitTitle))
            unitTitle = "";
        return String.format(getString(R.string.activity_title_unit_charges), unitTitle);
    }

    @Override
    public String getFragmentName() {
        // Fixed name for this screen, independent of the unit shown.
        return "UnitChargesList";
    }

}
