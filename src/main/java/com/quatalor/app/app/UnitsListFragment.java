/*
 * Shows the units of the building picked in UnitsActivity as a selectable list, and keeps that
 * list in step with add, edit and delete events. createContentView takes the building from the
 * activity and inflates the list, and initViews starts loadUnitsTask, whose result is passed to
 * showUnits. A tap on an item's action button opens the edit screen, and a long press offers edit
 * or delete. A confirmed delete runs deleteUnitTask on the unit held in selectedUnit. UnitEvent
 * messages from the EventBus insert, replace or remove entries in the shared units list and notify
 * the adapter at the matching position.
 */
package com.quatalor.app.app;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalor.app.app.events.UnitEvent;
import com.quatalor.app.data.BackendService;
import com.quatalor.app.exception.AppException;
import com.quatalor.app.exception.ResponseException;
import com.quatalor.app.old.R;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.service.webservice_domain.AbstractWebResult;
import com.quatalor.app.service.webservice_domain.UnitInfo_Get;
import com.quatalor.app.service.webservice_domain.UnitInfo_Web;
import com.quatalor.app.util.AsyncTaskRunner;
import com.quatalor.app.util.BaseTask;
import com.quatalor.app.util.DialogHelper;
import com.quatalor.app.util.ListUtils;
import com.quatalor.app.widgets.SelectableAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UnitsListFragment extends BaseFragment {
    /**
     * Same host as BaseFragment's, typed as UnitsActivity; set in createContentView before
     * initViews starts loading.
     */
    private UnitsActivity activity;
    private Buildings building;
    /**
     * Backing list read by adapterCallbacks and changed in place by onEvent; it is null until the
     * first non-empty load or add.
     */
    private List<UnitInfo_Web> units;
    private SelectableAdapter<UnitInfo_Web> unitsAdapter;
    /**
     * Carries the unit into deleteUnitTask.doWork, which takes no arguments; it is set just before
     * execute and cleared in onResult.
     */
    private UnitInfo_Web selectedUnit;

    private LinearLayout emptyLayout;
    private RecyclerView unitsRecycler;

    /**
     * Loads the building's units. Cancelling the load closes the screen with popOrExit, since
     * there is nothing to show without the list.
     */
    private AsyncTaskRunner loadUnitsTask = new AsyncTaskRunner() {
        @Override
        protected BaseTask createTask() {
            return new BaseTask<AbstractWebResult<UnitInfo_Get>>(activity, R.string.get_units_list, loadUnitsTask) {
                @Override
                public void onTaskCancel() {
                    activity.popOrExit();
                }

                @Override
                public AbstractWebResult<UnitInfo_Get> doWork()
                        throws ResponseException, AppException, InterruptedException, ExecutionException {
                    return BackendService.getInstance(activity)
                            .fetchUnits(building);
                }

                @Override
                public void onResult(AbstractWebResult<UnitInfo_Get> result) {
                    // A server message is shown whatever the status; units are shown only when the
                    // status is true.
                    if (result != null && result.getResponse() != null) {
                        if (result.getResponse().getMessage() != null) {
                            DialogHelper.getInstance(activity).showNeutralDialog(getFragmentManager(), result.getResponse().getMessage().getTitle(),
                                    result.getResponse().getMessage().getText(), true, true, null, null);
                        }

                        if (result.getResponse().getStatus()) {
                            showUnits(result.getData().getUnitsInfo());
                        }
                    }
                }
            };
        }
    };

    @Override
    public String getFragmentName() {
        return "UnitsList";
    }

    /**
     * The confirmation text is formatted with the unit title; only the positive button stores the
     * unit and starts the delete.
     */
    private void confirmDeleteUnit(final UnitInfo_Web unit) {
        DialogHelper.getInstance(activity).showYesNoDialog(getFragmentManager(),
                getString(R.string.delete_unit_confirm_title),
                String.format(getString(R.string.delete_unit_confirm_text), unit.getTitle()),
                true, true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            selectedUnit = unit;
                            deleteUnitTask.execute();
                        }
                    }
                });
    }

    /**
     * Sends the delete for selectedUnit. Cancelling does nothing.
     */
    private AsyncTaskRunner deleteUnitTask = new AsyncTaskRunner() {

        @Override
        protected BaseTask createTask() {
            return new BaseTask<AbstractWebResult>(activity, R.string.deleting_unit, deleteUnitTask) {
                @Override
                public void onTaskCancel() {}

                @Override
                public AbstractWebResult doWork() throws ResponseException, AppException, InterruptedException, ExecutionException {
                    return BackendService.getInstance(activity).deleteUnit(building, selectedUnit);
                }

                @Override
                public void onResult(AbstractWebResult result) {
                    if (result != null && result.getResponse() != null) {
                        if (result.getResponse().getMessage() != null) {
                            DialogHelper.getInstance(activity).showNeutralDialog(getFragmentManager(), result.getResponse().getMessage().getTitle(),
                                    result.getResponse().getMessage().getText(), true, true, null, null);
                        }

                        // On success only a snackbar is shown; this method does not touch units,
                        // and removal from the list happens in onEvent when a Delete UnitEvent
                        // arrives.
                        if (result.getResponse().getStatus()) {
                            DialogHelper.getInstance(activity).makeSnackbar(activity, R.string.unit_deleted_successfully, Snackbar.LENGTH_LONG).show();
                        }
                    }
                    // Cleared whatever the outcome, so a later delete cannot reuse an old unit.
                    selectedUnit = null;
                }
            };
        }
    };

    /**
     * Menu indices follow the order of the unit_menu array: 0 opens the edit screen, 1 asks to
     * delete, and any other index does nothing.
     */
    private void showUnitMenu(final UnitInfo_Web unit) {
        String[] labels = getResources().getStringArray(R.array.unit_menu);

        DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        activity.openEditUnit(unit);
                        break;
                    case 1:
                        confirmDeleteUnit(unit);
                        break;
                }
            }
        };

        DialogHelper.getInstance(activity).showSingleChoiceDialog(getFragmentManager(), true, true, labels, cl);
    }

    /**
     * An empty or null list only switches to the empty layout and leaves units as it was. A
     * non-empty list replaces units and installs a fresh adapter; swapAdapter with false keeps the
     * existing views instead of removing and recycling them.
     */
    private void showUnits(List<UnitInfo_Web> newUnits) {
        if (newUnits == null || newUnits.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
            unitsRecycler.setVisibility(View.INVISIBLE);
        } else {
            units = newUnits;
            unitsAdapter = new SelectableAdapter<>(activity, adapterCallbacks, true);
            emptyLayout.setVisibility(View.INVISIBLE);
            unitsRecycler.setVisibility(View.VISIBLE);
            unitsRecycler.swapAdapter(unitsAdapter, false);
        }
    }

    /**
     * Starts the load at the end, so it runs on each view creation; the callbacks use emptyLayout
     * and unitsRecycler, which are assigned above.
     */
    private void initViews(View parent) {
        unitsRecycler = (RecyclerView) parent.findViewById(R.id.units_list);
        emptyLayout = (LinearLayout) parent.findViewById(R.id.empty_list_layout);
        TextView emptyText = (TextView) parent.findViewById(R.id.empty_list_title_text_view);
        Button addNewUnit = (Button) parent.findViewById(R.id.add_new_unit);

        DialogHelper.getInstance(activity).applyTypeface(parent, DialogHelper.FontType.IranSansLight);

        unitsRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        emptyText.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
        addNewUnit.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IcoMoon));
        addNewUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openAddUnit();
            }
        });

        loadUnitsTask.execute();
    }

    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getActivity() == null || !(getActivity() instanceof UnitsActivity)) {
            throw new IllegalStateException(UnitsListFragment.class.getName() + " belong to " + UnitsActivity.class.getName());
        }

        activity = (UnitsActivity) getActivity();
        building = activity.getBuildings(true);

        View root = inflater.inflate(R.layout.fragment_units_list, container, false);
        initViews(root);
        return root;
    }

    /**
     * Maps a UnitInfo_Web to the adapter's slots. The status slots, subtitle 2, colour label and
     * secondary flipper text return null here.
     */
    SelectableAdapter.DataSource<UnitInfo_Web> adapterCallbacks = new SelectableAdapter.DataSource<UnitInfo_Web>() {
        @Override
        public int getCount() {
            // A null list counts as zero rows; getItem relies on the adapter asking only for
            // positions below this count.
            return (units == null ? 0 : units.size());
        }

        @Override
        public UnitInfo_Web getItem(int position) {
            return units.get(position);
        }

        @Override
        public int getId(UnitInfo_Web item) {
            return item.getId();
        }

        @Override
        public CharSequence getTitle(UnitInfo_Web item) {
            return item.getTitle();
        }

        @Override
        public CharSequence getStatus1(UnitInfo_Web item) {
            return null;
        }

        @Override
        public CharSequence getStatus2Primary(UnitInfo_Web item) {
            return null;
        }

        @Override
        public CharSequence getStatus2Secondary(UnitInfo_Web item) {
            return null;
        }

        @Override
        public CharSequence getStatus3(UnitInfo_Web item) {
            return null;
        }

        @Override
        public CharSequence getSubTitle1(UnitInfo_Web item) {
            return String.format(getString(R.string.display_unit_floor), item.getFloor());
        }

        @Override
        public CharSequence getSubTitle2(UnitInfo_Web item) {
            return null;
        }

        @Override
        public Integer getColorLabel(UnitInfo_Web item) {
            return null;
        }

        @Override
        public Integer getOverlayColor(UnitInfo_Web item) {
            // Empty units get a 5% alpha overlay of black_1; occupied units get null.
            return item.isEmpty() ? DialogHelper.getInstance(activity).withAlpha(getResources().getColor(R.color.black_1), 0.05F) : null;
        }

        @Override
        public CharSequence getActionButtonText(UnitInfo_Web item) {
            // Fixed glyph string used as the action button label; tapping that button opens the
            // edit screen below.
            return "\uf040";
        }

        @Override
        public CharSequence getFlipperPrimaryText(UnitInfo_Web item) {
            // Builds "number label" pieces with each number coloured black_2. For example, 3
            // residents, 120 area and 1 parking give "3 <residents> 120 <area> 1 <parking>", with
            // ", <empty>" added after a comma resource when the unit is empty.
            SpannableStringBuilder spannableResidents = new SpannableStringBuilder(String.valueOf(item.getResidents()));
            spannableResidents.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_2)),
                    0, spannableResidents.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableResidents.append(' ').append(getString(R.string.display_unit_residents)).append(' ');

            SpannableStringBuilder spannableArea = new SpannableStringBuilder(String.valueOf(item.getArea()));
            spannableArea.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_2)),
                    0, spannableArea.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableArea.append(' ').append(getString(R.string.display_unit_area)).append(' ');

            SpannableStringBuilder spannableParking = new SpannableStringBuilder(String.valueOf(item.getParking()));
            spannableParking.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_2)),
                    0, spannableParking.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableParking.append(' ').append(getString(R.string.display_unit_parking));

            return TextUtils.concat(spannableResidents, spannableArea, spannableParking,
                    (item.isEmpty() ? (getString(R.string.comma) + " " + getString(R.string.empty_unit)) : ""));
        }

        @Override
        public CharSequence getFlipperSecondaryText(UnitInfo_Web item) {
            return null;
        }

        @Override
        public void onAddItemClick() {
            activity.openAddUnit();
        }

        @Override
        public void onItemClick(UnitInfo_Web item) {}

        @Override
        public void onActionButtonClick(UnitInfo_Web item) {
            activity.openEditUnit(item);
        }

        @Override
        public boolean onItemLongClick(UnitInfo_Web item) {
            // Returning true consumes the long press after the menu opens.
            showUnitMenu(item);
            return true;
        }
    };

    @Override
    public List<MenuItem> getMenuItems() {
        List<MenuItem> items = new ArrayList<>();

        items.add(new MenuItem() {
            @Override
            public void onClick() {
                activity.openAddUnit();
            }

            @Override
            public CharSequence getHint() {
                return getString(R.string.add_new_unit);
            }

            @Override
            public CharSequence getIcon() {
                return "\uf278";
            }
        });

        return items;
    }

    @Override
    public int getTitleResId() {
        return R.string.activity_title_units_list;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is paired with onDestroy, so events are received for the fragment's whole
        // lifetime, not just while its view exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UnitEvent e) {
        UnitInfo_Web unit = e.getUnit();

        switch (e.getAction()) {
            case Add:
                // With no list yet, showUnits builds a one-item list and a new adapter, because
                // there may be no adapter to notify.
                if (units == null || units.size() == 0) {
                    List<UnitInfo_Web> list = new ArrayList<>();
                    list.add(unit);
                    showUnits(list);
                } else {
                    // keep the list ordered by floor
                    int pos = units.size();
                    // Inserts before the first unit with a higher floor, so equal floors keep
                    // arrival order. For example, floors [1,2,2,4] plus a new unit on floor 2
                    // gives position 3, and a new unit on floor 5 keeps pos at 4 and is appended.
                    for (int i=0; i<units.size(); i++) {
                        if (units.get(i).getFloor() > unit.getFloor()) {
                            pos = i;
                            break;
                        }
                    }

                    units.add(pos, unit);
                    unitsAdapter.notifyItemInserted(pos);
                }
                break;

            case Edit:
                // This pos is declared at switch scope, so the Delete case below assigns it
                // without redeclaring; only a non-negative index is acted on.
                int pos = ListUtils.indexOf(units, unit);
                if (pos >= 0) {
                    units.set(pos, unit);
                    unitsAdapter.notifyItemChanged(pos);
                }
                break;

            case Delete:
                pos = ListUtils.indexOf(units, unit);
                if (pos >= 0) {
                    units.remove(pos);
                    unitsAdapter.notifyItemRemoved(pos);
                    // Removing the last unit passes the now-empty list to showUnits, which
                    // switches to the empty layout.
                    if (units.size() == 0)
                        showUnits(units);
                }
                break;
        }
    }
}
