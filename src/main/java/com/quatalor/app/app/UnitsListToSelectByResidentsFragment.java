/*
 * Lists a building's units so a resident can pick one and log in to it. initViews starts the unit
 * load, and showUnits fills the list through one shared data source. Tapping a unit stores it,
 * opens a single-choice dialog of resident roles, and then opens a confirmation dialog that names
 * the unit's tenant or landlord when known. A yes answer runs loginLoader with the stored unit and
 * role, and on success the activity loads its home fragment. selectedUnit and residentRole are
 * shared between the dialogs and the login task, and both must be set before it runs.
 */
package com.quatalor.app.app;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

import com.quatalor.app.data.BackendService;
import com.quatalor.app.exception.AppException;
import com.quatalor.app.exception.ResponseException;
import com.quatalor.app.old.R;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.service.webservice_domain.AbstractWebResult;
import com.quatalor.app.service.webservice_domain.LoginUnitResident_Post;
import com.quatalor.app.service.webservice_domain.ResidentRole;
import com.quatalor.app.service.webservice_domain.UnitInfo_Get;
import com.quatalor.app.service.webservice_domain.UnitInfo_Web;
import com.quatalor.app.util.AsyncTaskRunner;
import com.quatalor.app.util.BaseTask;
import com.quatalor.app.util.DialogHelper;
import com.quatalor.app.util.StringUtils;
import com.quatalor.app.widgets.SelectableAdapter;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class UnitsListToSelectByResidentsFragment extends BaseFragment {

    private BuildingHomeActivity activity;
    private Buildings building;
    private LinearLayout unitsListParent;
    private RecyclerView unitsList;
    private LinearLayout emptyListLayout;

    /**
     * Set by showUnits just before the adapter is swapped; unitsListCallbacks reads it for every
     * row.
     */
    private List<UnitInfo_Web> units;
    /**
     * Set when a unit is tapped, before the role dialog opens; the login task reads it.
     */
    private UnitInfo_Web selectedUnit;
    /**
     * Set from the role dialog's choice, before the confirmation dialog opens.
     */
    private ResidentRole residentRole;

    /**
     * Started once from initViews, so it runs each time the view is created.
     */
    private AsyncTaskRunner unitsListLoader = new AsyncTaskRunner() {
        @Override
        protected BaseTask createTask() {
            return new BaseTask<AbstractWebResult<UnitInfo_Get>>(activity,
                    R.string.get_units_list, this) {
                @Override
                public AbstractWebResult<UnitInfo_Get> doWork() throws
                        ResponseException, AppException, InterruptedException,
                        ExecutionException {
                    return BackendService.getInstance(activity).fetchUnits(building);
                }

                @Override
                public void onResult(AbstractWebResult<UnitInfo_Get> result) {
                    // Any server message is shown first; the list is refreshed only when the
                    // status is true, so a false status leaves the rows as they were.
                    if (result != null) {
                        if (result.getResponse().getMessage() != null) {
                            DialogHelper.getInstance(activity).showNeutralDialog(getFragmentManager(),
                                    result.getResponse().getMessage().getTitle(), result.getResponse().getMessage().getText(),
                                    true, true, null, null);
                        }
                        if (result.getResponse().getStatus()) {
                            showUnits(result.getData());
                        }
                    }
                }

                @Override
                public void onTaskCancel() {
                }
            };
        }
    };
    /**
     * Runs only after a yes in the confirmation dialog, by which point a unit and a role have been
     * chosen.
     */
    private AsyncTaskRunner loginLoader = new AsyncTaskRunner() {
        @Override
        protected BaseTask createTask() {
            return new BaseTask<AbstractWebResult<LoginUnitResident_Post>>(activity,
                    R.string.login_unit_as_resident, this) {
                @Override
                public AbstractWebResult<LoginUnitResident_Post> doWork() throws
                        ResponseException, AppException, InterruptedException,
                        SQLException, ExecutionException {
                    // Sends the chosen unit's id and title with the chosen role.
                    return BackendService.getInstance(activity).loginResidentUnit(building,
                            selectedUnit.getId(), selectedUnit.getTitle(), residentRole);
                }

                @Override
                public void onResult(AbstractWebResult<LoginUnitResident_Post> result) {
                    if (result != null && result.getResponse() != null) {
                        if (result.getResponse().getMessage() != null) {
                            DialogHelper.getInstance(activity).showNeutralDialog(getFragmentManager(),
                                    result.getResponse().getMessage().getTitle(), result.getResponse().getMessage().getText(),
                                    true, true, null, null);
                        }
                        // On success the host activity replaces this screen with its home
                        // fragment.
                        if (result.getResponse().getStatus()) {
                            activity.loadHomeFragment();
                        }
                    }
                }

                @Override
                public void onTaskCancel() {
                }
            };
        }
    };

    /**
     * One data source shared across every adapter swap; it reads the units field each time, so new
     * rows appear only after showUnits changes units and swaps in a new adapter.
     */
    private SelectableAdapter.DataSource<UnitInfo_Web> unitsListCallbacks = new SelectableAdapter.DataSource<UnitInfo_Web>() {
        @Override
        public int getCount() {
            // A null list gives zero rows, so getItem is never reached before units are loaded.
            return units == null ? 0 : units.size();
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
        public void onItemClick(UnitInfo_Web item) {
            // A tap starts the role and confirmation chain.
            onUnitSelected(item);
        }

        @Override
        public boolean onItemLongClick(UnitInfo_Web item) {
            return false;
        }

        @Override
        public void onActionButtonClick(UnitInfo_Web item) {

        }

        @Override
        public void onAddItemClick() {

        }

        @Override
        public CharSequence getTitle(UnitInfo_Web item) {
            return item.getTitle();
        }

        @Override
        public CharSequence getSubTitle1(UnitInfo_Web item) {
            // The floor is inserted into a format string.
            return String.format(getString(R.string.display_unit_floor), item.getFloor());
        }

        @Override
        public CharSequence getSubTitle2(UnitInfo_Web item) {
            return null;
        }

        @Override
        public CharSequence getFlipperPrimaryText(UnitInfo_Web item) {
            // Builds one line from three numbers, each followed by its label; the colour span is
            // set before the label is appended, so only the digits are coloured. For example, 3
            // residents, area 120 and 1 parking show as "3 residents 120 area 1 parking", with 3,
            // 120 and 1 in the black_2 colour.
            SpannableStringBuilder residents = new SpannableStringBuilder(String.valueOf(item.getResidents()));
            residents.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_2)), 0,
                    residents.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            residents.append(' ').append(getString(R.string.display_unit_residents)).append(' ');
            SpannableStringBuilder area = new SpannableStringBuilder(String.valueOf(item.getArea()));
            area.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_2)), 0,
                    area.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            area.append(' ').append(getString(R.string.display_unit_area)).append(' ');
            SpannableStringBuilder parking = new SpannableStringBuilder(String.valueOf(item.getParking()));
            parking.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_2)), 0,
                    parking.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            parking.append(' ').append(getString(R.string.display_unit_parking));
            return TextUtils.concat(residents, area, parking);
        }

        @Override
        public CharSequence getFlipperSecondaryText(UnitInfo_Web item) {
            return null;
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
        public CharSequence getActionButtonText(UnitInfo_Web item) {
            return null;
        }

        @Override
        public Integer getOverlayColor(UnitInfo_Web item) {
            return null;
        }

        @Override
        public Integer getColorLabel(UnitInfo_Web item) {
            return null;
        }
    };

    /**
     * The unit is stored before the dialog opens, because later steps read it from the field.
     */
    private void onUnitSelected(UnitInfo_Web item) {
        selectedUnit = item;
        showResidentRoleDialog();
    }

    private void showResidentRoleDialog() {
        // One option per ResidentRole constant, in declaration order, so the dialog's index maps
        // straight back with roles[which].
        final ResidentRole[] roles = ResidentRole.values();
        String[] roleTitles = new String[roles.length];
        String areTitle = getString(R.string._are);
        for (int index = 0; index < roles.length; index++) {
            // Each option is the role's display title, a space, and the _are string.
            roleTitles[index] = roles[index].getDisplayingTitle(activity) + ' ' + areTitle;
        }
        DialogHelper.getInstance(activity).showSingleChoiceDialog(getFragmentManager(), true,
                true, roleTitles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        residentRole = roles[which];
                        showUnitConfirmDialog();
                    }
                });
    }

    private void showUnitConfirmDialog() {
        // Starts from a default text naming the unit; Tenant and Occupant switch to the tenant's
        // name and Landlord switches to the landlord's name, but only when that name is not empty.
        // Any other role keeps the default.
        String description = String.format(getString(R.string.unit_selection_confirm_dialog_default_text),
                selectedUnit.getTitle());
        switch (residentRole) {
            case Tenant:
            case Occupant:
                if (!StringUtils.isEmpty(selectedUnit.getTenantName())) {
                    description = String.format(getString(R.string.unit_selection_confirm_dialog_tenant_text),
                            selectedUnit.getTenantName());
                }
                break;
            case Landlord:
                if (!StringUtils.isEmpty(selectedUnit.getLandlordName())) {
                    description = String.format(getString(R.string.unit_selection_confirm_dialog_landlord_text),
                            selectedUnit.getLandlordName());
                }
                break;
        }
        DialogHelper.getInstance(activity).showYesNoDialog(getFragmentManager(),
                getString(R.string.unit_selection_confirm_dialog_title), description,
                true, true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button starts the login; any other button just closes
                        // the dialog.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            loginLoader.execute();
                        }
                    }
                });
    }

    private void showUnits(UnitInfo_Get data) {
        // Null data, a null list or an empty list shows the empty layout; units is not reassigned
        // in that case.
        if (data == null || data.getUnitsInfo() == null || data.getUnitsInfo().size() == 0) {
            emptyListLayout.setVisibility(View.VISIBLE);
            unitsListParent.setVisibility(View.INVISIBLE);
        } else {
            emptyListLayout.setVisibility(View.INVISIBLE);
            unitsListParent.setVisibility(View.VISIBLE);
            units = data.getUnitsInfo();
            // A new adapter is built on each load around the same data source.
            unitsList.swapAdapter(new SelectableAdapter<>(activity, unitsListCallbacks,
                    false), false);
        }
    }

    /**
     * Binds the views, applies fonts, and starts the unit load; it needs activity and building set
     * first, because the load task uses both.
     */
    private void initViews(View rootView) {
        unitsListParent = (LinearLayout) rootView.findViewById(R.id.units_list_parent);
        unitsList = (RecyclerView) rootView.findViewById(R.id.units_list);
        emptyListLayout = (LinearLayout) rootView.findViewById(R.id.empty_list_layout);
        TextView emptyListTitleTextView = (TextView) rootView.findViewById(R.id.empty_list_title_text_view);

        DialogHelper.getInstance(activity).applyTypeface(rootView, DialogHelper.FontType.IranSansLight);
        emptyListTitleTextView.setTypeface(DialogHelper.getInstance(activity).getTypeface(
                DialogHelper.FontType.IranSansMedium));

        unitsList.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false));

        unitsListLoader.execute();
    }

    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The fragment works only inside BuildingHomeActivity; any other host throws at view
        // creation.
        if (getActivity() == null || (! (getActivity() instanceof BuildingHomeActivity))) {
            throw new IllegalStateException(UnitsListToSelectByResidentsFragment.class.getName() + " belong to " + BuildingHomeActivity.class.getName());
        }
        activity = (BuildingHomeActivity) getActivity();
        building = activity.getBuildings(true);
        View view = inflater.inflate(R.layout.fragment_units_list_to_select_by_residents, container, false);
        initViews(view);
        return view;
    }

    @Override
    public CharSequence getTitleText() {
        // The screen title is the building's title.
        return building.getTitle();
    }

    @Override
    public String getFragmentName() {
        return "UnitsListToSelectByResidents";
    }
}
