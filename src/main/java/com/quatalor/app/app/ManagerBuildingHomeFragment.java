/*
 * Shows a building manager a summary of the building held by the hosting BuildingHomeActivity: its
 * code, debt, debtor and settled unit counts and last update time, plus buttons that hand off to
 * the activity's screens. When the content view is created, buildingLoader fetches the overview
 * with loadManagerOverview. Each onResume asks refreshLoader to fetch it again with
 * refreshManagerBuilding, and both results are drawn by showInfo. The flags loading, refreshing
 * and refreshPending keep the two loaders in order, so a resume that arrives during the first load
 * is held back and started from the load's onResult. The fragment stays registered on the default
 * EventBus from onCreate to onDestroy, so an Edit event for this building renames the title.
 */
package com.quatalor.app.app;

import android.content.DialogInterface;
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

import com.quatalor.app.old.R;
import com.quatalor.app.app.events.BuildingEvent;
import com.quatalor.app.data.BackendService;
import com.quatalor.app.exception.AppException;
import com.quatalor.app.exception.ResponseException;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.service.db_domain.ManagerBuildingOverallInfo;
import com.quatalor.app.util.AppPreferences;
import com.quatalor.app.util.AsyncTaskRunner;
import com.quatalor.app.util.BaseTask;
import com.quatalor.app.util.DialogHelper;
import com.quatalor.app.widgets.ThousandsSeparatorWatcher;

import java.sql.SQLException;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import date.format.persian.PersianDateFormatter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ManagerBuildingHomeFragment extends BaseFragment {
    private BuildingHomeActivity activity;
    private Buildings building;

    private TextView buildingCode;
    private TextView debtView;
    private TextView debtorUnitsView;
    private TextView settledUnitsView;
    private TextView lastUpdateView;
    private LinearLayout infoSection;

    /**
     * loading is true from createContentView until the first load returns or is cancelled.
     * refreshing is set inside the refresh task's doWork and cleared in its onResult.
     * refreshPending records an onResume that happened while loading was still true.
     */
    private boolean loading, refreshing, refreshPending;

    /**
     * Started once from each createContentView. doWork reads the building field, so building must
     * be assigned before execute is called.
     */
    private AsyncTaskRunner buildingLoader = new AsyncTaskRunner() {
        @Override
        protected BaseTask createTask() {
            return new BaseTask<ManagerBuildingOverallInfo>(activity, R.string.loading_building, this) {
                @Override
                public ManagerBuildingOverallInfo doWork() throws SQLException {
                    return BackendService.getInstance(activity).loadManagerOverview(building);
                }

                @Override
                public void onTaskCancel() {
                    // Clears loading so that later onResume calls start a refresh directly. A
                    // refresh deferred during this load is not started here; the next onResume
                    // starts one, because loading is then false.
                    loading = false;
                }

                @Override
                public void onResult(ManagerBuildingOverallInfo result) {
                    showInfo(result);
                    loading = false;
                    // Starts the refresh that onResume held back. For example, createContentView
                    // sets loading to true and starts the load, and the first onResume right after
                    // it only sets refreshPending. When the load returns, its result is shown,
                    // loading is cleared, and only then does refreshLoader run, so the two fetches
                    // never overlap.
                    if (refreshPending) {
                        refreshPending = false;
                        refreshLoader.execute();
                    }
                }
            };
        }
    };

    private AsyncTaskRunner refreshLoader = new AsyncTaskRunner() {
        @Override
        protected BaseTask createTask() {
            // Its result also goes through showInfo, replacing whatever the earlier load or
            // refresh put on screen.
            return new BaseTask<ManagerBuildingOverallInfo>(activity, -1, this, false) {
                @Override
                public ManagerBuildingOverallInfo doWork() throws ResponseException, AppException, InterruptedException, SQLException, ExecutionException {
                    // refreshing becomes true only once doWork actually runs, and it is cleared
                    // only in onResult. onResume skips execute while the flag is true.
                    refreshing = true;
                    return BackendService.getInstance(activity).refreshManagerBuilding(building);
                }

                @Override
                public void onTaskCancel() {

                }

                @Override
                public void onResult(ManagerBuildingOverallInfo result) {
                    showInfo(result);
                    refreshing = false;
                }
            };
        }
    };

    /**
     * A null overview leaves every view unchanged, including the visibility of infoSection. Debt
     * is formatted with thousands separators inside the formatted_currency string, and both unit
     * counts use formatted_unit. The last update time is formatted as a Persian date in the fa-IR
     * locale.
     */
    private void showInfo(ManagerBuildingOverallInfo info) {
        if (info != null) {
            infoSection.setVisibility(View.VISIBLE);
            buildingCode.setText(String.valueOf(building.getCode()));
            debtView.setText(String.format(getString(R.string.formatted_currency), ThousandsSeparatorWatcher.formatWithSeparators(info.getDebt())));
            debtorUnitsView.setText(String.format(getString(R.string.formatted_unit), info.getDebtorUnits()));
            settledUnitsView.setText(String.format(getString(R.string.formatted_unit), info.getSettledUnits()));
            String formattedDate = new PersianDateFormatter(new Locale("fa", "IR")).format(info.getLastUpdate());
            SpannableStringBuilder ssb = new SpannableStringBuilder(formattedDate);
            // The span covers positions 0 to the date's length of its own builder. After concat
            // places the label and a space in front, only the date part is drawn in blue_8.
            ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue_8)), 0, ssb.length(), 0);
            lastUpdateView.setText(TextUtils.concat(getString(R.string.last_update_time), " ", ssb));
        }
    }

    private void initViews(View view) {
        infoSection = (LinearLayout) view.findViewById(R.id.info_section_parent);
        buildingCode = (TextView) view.findViewById(R.id.building_code);
        debtView = (TextView) view.findViewById(R.id.debt);
        debtorUnitsView = (TextView) view.findViewById(R.id.debater_units);
        settledUnitsView = (TextView) view.findViewById(R.id.settled_units);
        lastUpdateView = (TextView) view.findViewById(R.id.last_update_time);

        TextView expensesIcon = (TextView) view.findViewById(R.id.expenses_icon);
        TextView expensesLabel = (TextView) view.findViewById(R.id.expenses_label);
        Button expenses = (Button) view.findViewById(R.id.expenses);

        TextView incomesIcon = (TextView) view.findViewById(R.id.incomes_icon);
        TextView incomesLabel = (TextView) view.findViewById(R.id.incomes_label);
        Button incomes = (Button) view.findViewById(R.id.incomes);

        TextView finalizingChargeIcon = (TextView) view.findViewById(R.id.finalizing_charge_icon);
        TextView finalizingChargeLabel = (TextView) view.findViewById(R.id.finalizing_charge_label);
        Button finalizingCharge = (Button) view.findViewById(R.id.finalizing_charge);

        TextView billingIcon = (TextView) view.findViewById(R.id.billing_icon);
        TextView billingLabel = (TextView) view.findViewById(R.id.billing_label);
        Button billing = (Button) view.findViewById(R.id.billing);

        TextView noticeBoardIcon = (TextView) view.findViewById(R.id.notice_board_icon);
        TextView noticeBoardLabel = (TextView) view.findViewById(R.id.notice_board_label);
        Button noticeBoard = (Button) view.findViewById(R.id.notice_board);

        TextView unitsIcon = (TextView) view.findViewById(R.id.units_icon);
        TextView unitsLabel = (TextView) view.findViewById(R.id.units_label);
        Button units = (Button) view.findViewById(R.id.units);

        Button exitBuilding = (Button) view.findViewById(R.id.exit_building);

        // The light typeface is applied to the whole inflated tree first. The calls after it set
        // the Medium face on the value views and labels, and the IcoMoon face on the icon
        // TextViews.
        DialogHelper.getInstance(activity).applyTypeface(view, DialogHelper.FontType.IranSansLight);
        buildingCode.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
        debtView.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
        debtorUnitsView.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
        settledUnitsView.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));

        expensesIcon.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IcoMoon));
        expensesLabel.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));

        incomesIcon.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IcoMoon));
        incomesLabel.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));

        finalizingChargeIcon.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IcoMoon));
        finalizingChargeLabel.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));

        billingIcon.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IcoMoon));
        billingLabel.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));

        noticeBoardIcon.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IcoMoon));
        noticeBoardLabel.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));

        unitsIcon.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IcoMoon));
        unitsLabel.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));

        // Expenses and incomes call instance methods on the activity. The other buttons, including
        // exit, call static BuildingHomeActivity methods and pass it the activity.
        expenses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.openExpensesScreen();
            }
        });
        incomes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.openIncomesScreen();
            }
        });
        finalizingCharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BuildingHomeActivity.openFinalizingCharge(activity);
            }
        });
        billing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BuildingHomeActivity.openCharges(activity);
            }
        });
        noticeBoard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BuildingHomeActivity.openMessages(activity);
            }
        });
        units.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BuildingHomeActivity.openUnits(activity);
            }
        });
        exitBuilding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BuildingHomeActivity.resetAndOpenBuildings(activity);
            }
        });
    }

    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Any other host is rejected at once, because the loaders, the building lookup and every
        // click handler rely on the cast activity.
        if (getActivity() == null || !(getActivity() instanceof BuildingHomeActivity)) {
            throw new IllegalStateException(ManagerBuildingHomeFragment.class.getName() + " belong to " + BuildingHomeActivity.class.getName());
        }
        activity = (BuildingHomeActivity) getActivity();
        setPullToBackEnabled(false);
        // Assigned before the view is built and the loader starts, because showInfo, getTitleText
        // and both tasks read building.
        building = activity.getBuildings(true);
        View view = inflater.inflate(R.layout.fragment_manager_building_home, container, false);
        initViews(view);
        // The flags are reset on every view creation, so a recreated view starts a fresh load with
        // no stale pending refresh. loading is set before execute so that the onResume following
        // creation defers its refresh.
        loading = true;
        refreshing = false;
        refreshPending = false;
        buildingLoader.execute();
        return view;
    }

    @Override
    public CharSequence getTitleText() {
        // Reads building, which is assigned only in createContentView, so this must not be called
        // before the view exists.
        return building.getTitle();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here and unregistering in onDestroy keeps the subscription for the
        // fragment's whole life, not only while its view exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BuildingEvent event) {
        Buildings newBuilding = event.getBuilding();
        // Events are matched by building id with equals. Only an Edit action changes anything
        // here, by setting the title from the event's building. Other actions, and events for
        // other buildings, are ignored.
        if (newBuilding.getId().equals(building.getId())) {
            // this building is affected
            switch (event.getAction()) {
                case Edit:
                    setTitle(newBuilding.getTitle());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume after view creation, loading is true, so the refresh is only marked
        // pending. On a later resume, such as returning from the expenses screen, loading is false
        // and a refresh starts now, unless one is already running.
        if (loading) {
            refreshPending = true;
        } else {
            if (!refreshing)
                refreshLoader.execute();
        }

        // At most one hint is shown per resume, and the add-units hint takes precedence. Each flag
        // is cleared only in its dialog's click listener, so the same hint reappears on every
        // resume until the user clicks it. The expenses and incomes hint can appear only after
        // that.
        if (AppPreferences.getInstance(activity).isHintAddUnits()) {
            DialogHelper.getInstance(activity).showHintDialogFromResources(getFragmentManager(), R.string.hints_title, R.string.hint_add_units, false, true, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    AppPreferences.getInstance(activity).setHintAddUnits(false);
                }
            });
        } else if (AppPreferences.getInstance(activity).isHintAddExpensesIncomes()) {
            DialogHelper.getInstance(activity).showHintDialogFromResources(getFragmentManager(), R.string.hints_title, R.string.hint_add_expenses_incomes, false, true, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    AppPreferences.getInstance(activity).setHintAddExpensesIncomes(false);
                }
            });
        }
    }

    @Override
    public String getFragmentName() {
        return "ManagerBuildingHome";
    }
}
