/*
 * Shows a resident's summary of the building held by the host activity: unit title, debt, current
 * charge and its deadline, belated months, fine, total charge and last update time. On view
 * creation buildingLoader reads the overview through BackendService.loadResidentOverview, and each
 * resume runs refreshLoader, which calls refreshResidentBuilding. Both loaders hand their result
 * to showInfo. The loading, refreshing and refreshPending flags keep the two in order: a resume
 * during the first load only sets refreshPending, and buildingLoader starts the refresh after it
 * has shown its own data. The fragment also listens on the default EventBus so an edit of its
 * building updates the title.
 */
package com.quatalor.app.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalor.app.app.events.BuildingEvent;
import com.quatalor.app.data.BackendService;
import com.quatalor.app.exception.AppException;
import com.quatalor.app.exception.ResponseException;
import com.quatalor.app.old.R;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.service.db_domain.ResidentBuildingOverallInfo;
import com.quatalor.app.util.AsyncTaskRunner;
import com.quatalor.app.util.BaseTask;
import com.quatalor.app.util.DialogHelper;
import com.quatalor.app.util.StringUtils;
import com.quatalor.app.widgets.ThousandsSeparatorWatcher;

import java.sql.SQLException;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import date.format.persian.PersianDateFormatter;

/**
 * Must be hosted by BuildingHomeActivity, and the building it shows must have a resident unit;
 * createContentView throws IllegalStateException otherwise.
 */
public class ResidentBuildingHomeFragment extends BaseFragment {
    /**
     * Set in createContentView and used as the context for tasks, backend calls, DialogHelper and
     * navigation.
     */
    private BuildingHomeActivity activity;

    /**
     * Read from the host in createContentView; getTitleText, onEvent and showInfo all read it
     * afterwards.
     */
    private Buildings building;
    /**
     * True from view creation until the first load returns a result or is cancelled. Only
     * buildingLoader clears it, and while it is set onResume queues the refresh instead of starting it.
     */
    private boolean loading;
    /**
     * Set at the start of the refresh task's doWork and cleared in its onResult; while it is true,
     * onResume does not start another refresh.
     */
    private boolean refreshing;
    /**
     * Set only by onResume while loading is true, and read and cleared once in buildingLoader's
     * onResult.
     */
    private boolean refreshPending;

    private LinearLayout infoSection;
    private TextView unitTitle;
    private TextView debtText;
    private LinearLayout currentChargeParent;
    private TextView currentCharge;
    private TextView currentChargeLabel;
    private LinearLayout deadlineParent;
    private TextView deadline;
    private LinearLayout belatedMonthsParent;
    private TextView belatedMonths;
    private LinearLayout fineParent;
    private TextView fineText;
    private TextView totalCharge;
    private TextView lastUpdateTime;

    /**
     * First load, shown with the loading_building message; its task reads the resident overview
     * for the current building.
     */
    private AsyncTaskRunner buildingLoader = new AsyncTaskRunner() {
        @Override
        protected BaseTask createTask() {
            return new BaseTask<ResidentBuildingOverallInfo>(activity, R.string.loading_building, this) {
                @Override
                public ResidentBuildingOverallInfo doWork() throws SQLException {
                    return BackendService.getInstance(activity).loadResidentOverview(building);
                }

                @Override
                public void onResult(ResidentBuildingOverallInfo result) {
                    showInfo(result);
                    // loading is cleared before refreshPending is checked, so a later onResume
                    // starts refreshes itself instead of queueing them.
                    loading = false;
                    if (refreshPending) {
                        refreshPending = false;
                        // The deferred refresh runs only after the loaded data is on screen, so
                        // the two tasks never fill the views at the same time.
                        refreshLoader.execute();
                    }
                }

                @Override
                public void onTaskCancel() {
                    // A cancelled load still clears loading, so the next onResume can start a
                    // refresh directly.
                    loading = false;
                }
            };
        }
    };

    /**
     * Refresh task, built with -1 in place of a message resource and an extra false argument,
     * unlike buildingLoader.
     */
    private AsyncTaskRunner refreshLoader = new AsyncTaskRunner() {
        @Override
        protected BaseTask createTask() {
            return new BaseTask<ResidentBuildingOverallInfo>(activity, -1, this, false) {
                @Override
                public ResidentBuildingOverallInfo doWork() throws ResponseException, AppException, InterruptedException, SQLException, ExecutionException {
                    // The flag is raised before the backend call, so a resume during the call sees
                    // a refresh already in progress.
                    refreshing = true;
                    return BackendService.getInstance(activity).refreshResidentBuilding(building);
                }

                @Override
                public void onResult(ResidentBuildingOverallInfo result) {
                    showInfo(result);
                    refreshing = false;
                }

                @Override
                public void onTaskCancel() {
                }
            };
        }
    };

    /**
     * A null result leaves every view unchanged. Amounts arrive as strings: parseLong decides
     * which rows are visible, and the shown text is the original string with thousands separators
     * inside the formatted_currency pattern.
     */
    private void showInfo(ResidentBuildingOverallInfo buildingOverallInfo) {
        if (buildingOverallInfo != null) {
            infoSection.setVisibility(View.VISIBLE);
            // Text is the role's display title, a space, then the unit title.
            unitTitle.setText(building.getResidentRole().getDisplayingTitle(activity) + " " + building.getResidentUnitTitle());
            debtText.setText(String.format(getString(R.string.formatted_currency),
                    ThousandsSeparatorWatcher.formatWithSeparators(buildingOverallInfo.getDebt())));
            // The charge and deadline rows appear only for a positive current charge; zero or a
            // value parseLong reads as zero hides both rows.
            if (StringUtils.parseLong(buildingOverallInfo.getCurrentCharge()) > 0) {
                currentChargeParent.setVisibility(View.VISIBLE);
                deadlineParent.setVisibility(View.VISIBLE);
                currentChargeLabel.setText(getString(R.string.current_charge_label_prefix) + " " + buildingOverallInfo.getMonth());
                currentCharge.setText(String.format(getString(R.string.formatted_currency),
                        ThousandsSeparatorWatcher.formatWithSeparators(buildingOverallInfo.getCurrentCharge())));
                // Deadline 0 shows the today string; 5 shows "5" plus pay_deadline_postfix; -3
                // shows "3" plus pay_negative_deadline_postfix, the sign carried by the postfix.
                if (buildingOverallInfo.getDeadline() == 0) {
                    deadline.setText(R.string.today);
                } else if (buildingOverallInfo.getDeadline() > 0) {
                    deadline.setText(buildingOverallInfo.getDeadline() + " " + getString(R.string.pay_deadline_postfix));
                } else if (buildingOverallInfo.getDeadline() < 0) {
                    deadline.setText(Math.abs(buildingOverallInfo.getDeadline()) + " " + getString(R.string.pay_negative_deadline_postfix));
                }
            } else {
                currentChargeParent.setVisibility(View.GONE);
                deadlineParent.setVisibility(View.GONE);
            }
            // Text is null when there are no belated months and the formatted_month string with
            // the count otherwise; the fine below follows the same pattern for a positive total
            // fine.
            DialogHelper.getInstance(activity).setTextAndVisibility(belatedMonths, (buildingOverallInfo.getBelatedMonths() > 0) ? String.format(getString(R.string.formatted_month), buildingOverallInfo.getBelatedMonths()) : null, belatedMonthsParent);
            DialogHelper.getInstance(activity).setTextAndVisibility(fineText, (StringUtils.parseLong(buildingOverallInfo.getTotalFine()) > 0) ? String.format(getString(R.string.formatted_currency),
                    ThousandsSeparatorWatcher.formatWithSeparators(buildingOverallInfo.getTotalFine())) : null, fineParent);
            totalCharge.setText(String.format(getString(R.string.formatted_currency),
                    ThousandsSeparatorWatcher.formatWithSeparators(buildingOverallInfo.getTotalCharge())));
            // The last update is formatted with a fa-IR PersianDateFormatter, coloured blue_8 over
            // its whole length, and placed after the last_update_time label and a space.
            PersianDateFormatter dateFormatter = new PersianDateFormatter(new Locale("fa", "IR"));
            String time = dateFormatter.format(buildingOverallInfo.getLastUpdate());
            SpannableStringBuilder updateTime = new SpannableStringBuilder(time);
            updateTime.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue_8)), 0, updateTime.length(), 0);
            lastUpdateTime.setText(TextUtils.concat(getString(R.string.last_update_time), " ", updateTime));
        }
    }

    /**
     * Every view creation resets the three flags and starts a fresh first load.
     */
    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getActivity() != null && getActivity() instanceof BuildingHomeActivity) {
            activity = (BuildingHomeActivity) getActivity();
        } else {
            // Thrown when the host is missing or is not a BuildingHomeActivity.
            throw new IllegalStateException(ResidentBuildingHomeFragment.class.getName() + " belong to " + BuildingHomeActivity.class.getName());
        }
        setPullToBackEnabled(false);

        building = activity.getBuildings(true);
        if (building.getResidentUnitId() == null)
            throw new IllegalStateException("Unit should be available to using " + ResidentBuildingHomeFragment.class.getName());

        View fragmentView = inflater.inflate(R.layout.fragment_resident_building_home, container, false);
        initViews(fragmentView);
        // Flags are set before execute so that an onResume arriving during the load sees loading
        // as true.
        loading = true;
        refreshing = false;
        refreshPending = false;
        buildingLoader.execute();
        return fragmentView;
    }

    /**
     * Light typeface is applied to the whole tree first; the later setTypeface calls then override
     * values and labels with the medium face and icons with IcoMoon. Reversing this order would
     * let the light face overwrite them.
     */
    private void initViews(View fragmentView) {
        infoSection = fragmentView.findViewById(R.id.info_section_parent);
        unitTitle = fragmentView.findViewById(R.id.unit_title);
        debtText = fragmentView.findViewById(R.id.debt);
        currentChargeParent = fragmentView.findViewById(R.id.current_charge_parent);
        currentCharge = fragmentView.findViewById(R.id.current_charge);
        currentChargeLabel = fragmentView.findViewById(R.id.current_charge_label);
        deadlineParent = fragmentView.findViewById(R.id.deadline_parent);
        deadline = fragmentView.findViewById(R.id.deadline);
        belatedMonthsParent = fragmentView.findViewById(R.id.belated_months_parent);
        belatedMonths = fragmentView.findViewById(R.id.belated_months);
        fineParent = fragmentView.findViewById(R.id.fine_parent);
        fineText = fragmentView.findViewById(R.id.fine);
        totalCharge = fragmentView.findViewById(R.id.total_charge);
        lastUpdateTime = fragmentView.findViewById(R.id.last_update_time);
        TextView payIcon = fragmentView.findViewById(R.id.pay_icon);
        TextView payLabel = fragmentView.findViewById(R.id.pay_label);
        Button payButton = fragmentView.findViewById(R.id.pay);
        TextView billsIcon = fragmentView.findViewById(R.id.bills_icon);
        TextView billsLabel = fragmentView.findViewById(R.id.bills_label);
        Button billsButton = fragmentView.findViewById(R.id.bills);
        TextView noticeBoardIcon = fragmentView.findViewById(R.id.notice_board_icon);
        TextView noticeBoardLabel = fragmentView.findViewById(R.id.notice_board_label);
        Button noticeBoardButton = fragmentView.findViewById(R.id.notice_board);
        Button exitBuildingButton = fragmentView.findViewById(R.id.exit_building);
        DialogHelper.getInstance(activity).applyTypeface(fragmentView, DialogHelper.FontType.IranSansLight);
        unitTitle.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
        debtText.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
        currentCharge.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
        deadline.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
        belatedMonths.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
        fineText.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
        totalCharge.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
        payIcon.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IcoMoon));
        payLabel.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
        billsIcon.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IcoMoon));
        billsLabel.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
        noticeBoardIcon.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IcoMoon));
        noticeBoardLabel.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BuildingHomeActivity.openPay(activity);
            }
        });

        billsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bills opens with the resident's role, unit id and unit title taken from the
                // current building.
                BuildingHomeActivity.openBills(activity, building.getResidentRole(), building.getResidentUnitId(), building.getResidentUnitTitle());
            }
        });

        noticeBoardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BuildingHomeActivity.openMessages(activity);
            }
        });

        exitBuildingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves this building through the host's reset-and-open-buildings navigation.
                BuildingHomeActivity.resetAndOpenBuildings(activity);
            }
        });
    }

    @Override
    public CharSequence getTitleText() {
        // Reads building, so it depends on createContentView having run.
        return building.getTitle();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so events are received for the fragment's
        // whole life, not just while its view exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Delivered on the main thread. Only Edit events whose building id equals this building's id
     * change anything, and they only update the title; other actions are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BuildingEvent event) {
        Buildings eventBuilding = event.getBuilding();
        if (eventBuilding.getId().equals(building.getId())) {
            switch (event.getAction()) {
                case Edit:
                    setTitle(eventBuilding.getTitle());
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        // Outside the first load, a resume starts a backend refresh unless one is already running.
        super.onResume();
        // while the first load is running, the refresh is deferred until it finishes
        if (loading)
            refreshPending = true;
        else if (!refreshing)
            refreshLoader.execute();
    }

    @Override
    public String getFragmentName() {
        return "ResidentBuildingHome";
    }
}
