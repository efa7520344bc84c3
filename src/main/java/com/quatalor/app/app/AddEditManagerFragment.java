/*
 * Shows a form that adds a manager to the host ManagersActivity's building, or edits an existing
 * manager's role. Edit mode starts when createContentView finds a "ManagerInfo" JSON argument,
 * which is parsed into managerInfo. In add mode the mobile number is typed and formatted. In edit
 * mode that field is hidden and the stored number is reused. Both the Save button and the menu
 * item call save(), which checks the number and then runs saveTask. The task picks addManager or
 * updateManager, shows any server message, and leaves the screen only when the server reports
 * success.
 */
package com.quatalor.app.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.quatalor.app.data.BackendService;
import com.quatalor.app.exception.AppException;
import com.quatalor.app.exception.ResponseException;
import com.quatalor.app.old.R;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.service.webservice_domain.AbstractWebResult;
import com.quatalor.app.service.webservice_domain.ManagerInfo_Post;
import com.quatalor.app.service.webservice_domain.ManagerInfo_Web;
import com.quatalor.app.service.webservice_domain.ManagerRole;
import com.quatalor.app.util.AsyncTaskRunner;
import com.quatalor.app.util.BaseTask;
import com.quatalor.app.util.DialogHelper;
import com.quatalor.app.util.DialogHelper.FontType;
import com.quatalor.app.util.PhoneNumberFormatter;
import com.quatalor.app.util.StringUtils;
import com.quatalor.app.widgets.SimpleListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class AddEditManagerFragment extends BaseFragment {

    /**
     * Host activity, cast and stored in createContentView. It supplies the context for helpers and
     * the backend, and popOrExit after a successful save.
     */
    private ManagersActivity activity;

    /**
     * Null in add mode and non-null in edit mode. The save task reads it to choose the id and to
     * choose between updateManager and addManager.
     */
    private ManagerInfo_Web managerInfo;

    private Buildings building;

    private RelativeLayout mobileNumberParent;
    private Spinner roleSpinner;
    private EditText mobileNumber;
    /**
     * The number the task sends. save() fills it in add mode, and applyExistingManager fills it in
     * edit mode.
     */
    private String mobileNumberValue;

    /**
     * Only add mode is checked here. A formatter result of "" counts as invalid: an error dialog
     * is shown and the task is not started. Edit mode goes straight to the task with the stored
     * number.
     */
    private void save() {
        //Validating mobile number
        if (managerInfo == null) {
            String phoneStr = PhoneNumberFormatter.getInstance().format(mobileNumber.getText().toString());
            if ("".equals(phoneStr)) {
                DialogHelper.getInstance(activity).showNeutralDialogFromResources(getFragmentManager(), -1, R.string.error_mobile_number_format_is_invalid, true, true, -1, null);
                return;
            }
            // Kept in a field so the background task uses the formatted number rather than the raw
            // text. In edit mode applyExistingManager sets the stored number.
            mobileNumberValue = phoneStr;
        }

        saveTask.execute();
    }

    /**
     * Runner that builds a fresh BaseTask from createTask. The task reads the spinner,
     * mobileNumberValue, managerInfo and building from this fragment.
     */
    private AsyncTaskRunner saveTask = new AsyncTaskRunner() {

        @Override
        protected BaseTask createTask() {

            return new BaseTask<AbstractWebResult<ManagerInfo_Post>>(activity, R.string.save_manager, saveTask) {

                @Override
                public AbstractWebResult<ManagerInfo_Post> doWork() throws ResponseException, AppException, InterruptedException, ExecutionException {

                    // The cast holds because the spinner's adapter is built only from
                    // ManagerRole.values().
                    ManagerRole role = (ManagerRole) roleSpinner.getSelectedItem();

                    // An id of -1 marks a new manager.
                    ManagerInfo_Web manager = new ManagerInfo_Web(
                            managerInfo != null ? managerInfo.getId() : -1,
                            mobileNumberValue, role);

                    // An existing manager is saved; otherwise one is added.
                    if (managerInfo != null)
                        return BackendService.getInstance(activity).updateManager(building, manager);
                    else
                        return BackendService.getInstance(activity).addManager(building, manager);
                }

                @Override
                public void onResult(AbstractWebResult<ManagerInfo_Post> result) {

                    // A null result shows nothing and keeps the form open.
                    if (result != null) {
                        if (result.getResponse().getMessage() != null)
                            DialogHelper.getInstance(activity).showNeutralDialog(getFragmentManager(), result.getResponse().getMessage().getTitle(),
                                    result.getResponse().getMessage().getText(), true, true, null, null);

                        // When the status is false, only the server message (if any) is shown and
                        // the form stays open for another try.
                        if (result.getResponse().getStatus()) {
                            //All saving was successful
                            DialogHelper.getInstance(activity).makeSnackbar(activity, R.string.manager_info_saved_successfully, Snackbar.LENGTH_LONG).show();
                            activity.popOrExit();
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
     * Runs after initViews, because it needs mobileNumberParent and roleSpinner to exist.
     */
    private void applyExistingManager() {
        //Hide the mobile field
        mobileNumberParent.setVisibility(View.GONE);
        mobileNumberValue = managerInfo.getNumber();

        // Preselects the manager's current role, so saving without a change sends that same role.
        DialogHelper.getInstance(activity).selectSpinnerItem(roleSpinner, managerInfo.getManagerRole());
    }

    private void initViews(View view) {

        mobileNumberParent = (RelativeLayout) view.findViewById(R.id.mobile_number_parent);

        mobileNumber = (EditText) view.findViewById(R.id.mobile_number);

        TextView mobileNumberTooltip = (TextView) view.findViewById(R.id.mobile_number_tooltip);

        roleSpinner = (Spinner) view.findViewById(R.id.manager_role);

        TextView roleCaret = (TextView) view.findViewById(R.id.manager_role_caret);

        TextView roleTooltip = (TextView) view.findViewById(R.id.manager_role_tooltip);

        Button save = (Button) view.findViewById(R.id.save);

        // The general font is applied to the whole tree first. The three icon views below are then
        // switched to the icon font; in the other order the icon font would be overwritten.
        DialogHelper.getInstance(activity).applyTypeface(view, FontType.IranSansLight);

        mobileNumberTooltip.setTypeface(DialogHelper.getInstance(activity).getTypeface(FontType.IcoMoon));
        roleCaret.setTypeface(DialogHelper.getInstance(activity).getTypeface(FontType.IcoMoon));
        roleTooltip.setTypeface(DialogHelper.getInstance(activity).getTypeface(FontType.IcoMoon));

        // Lists every ManagerRole in enum order, labelled with its display title for the current
        // activity.
        roleSpinner.setAdapter(new SimpleListAdapter<ManagerRole>(Arrays.asList(ManagerRole.values())) {
            @Override
            public CharSequence getItemText(ManagerRole managerRole) {
                return managerRole.getDisplayingTitle(activity);
            }
        });

        attachTooltipRes(mobileNumberTooltip, R.string.tooltip_add_manager_mobile_number, false);
        attachTooltipRes(roleTooltip, R.string.tooltip_add_manager_role, false);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // This fragment needs a ManagersActivity host for popOrExit and getBuildings, so any other
        // host fails fast here.
        if (getActivity() == null || !(getActivity() instanceof ManagersActivity))
            throw new IllegalStateException(AddEditManagerFragment.class.getName() + " belong to " + ManagersActivity.class.getName());

        activity = (ManagersActivity) getActivity();

        // Reset on each view creation, so a missing or empty "ManagerInfo" argument always means
        // add mode.
        managerInfo = null;

        // Read before the form is built; the save task sends this building with every add or
        // update.
        building = activity.getBuildings(true);

        Bundle bundle = getArguments();

        if (bundle != null) {
            //Parsing manager info
            String jsonManagerInfo = bundle.getString("ManagerInfo");

            if (!StringUtils.isEmpty(jsonManagerInfo))
                managerInfo = BackendService.getGson().fromJson(jsonManagerInfo, ManagerInfo_Web.class);
        }

        View v = inflater.inflate(R.layout.fragment_add_edit_manager, container, false);

        initViews(v);

        // Edit mode is applied only after initViews has found the views it changes.
        if (managerInfo != null) {
            //Applying the existing values
            applyExistingManager();
        }

        return v;
    }

    @Override
    public int getTitleResId() {

        return R.string.activity_title_add_manager;
    }

    /**
     * A single save action that runs through save(), so it gets the same number check as the
     * button.
     */
    @Override
    public List<MenuItem> getMenuItems() {

        List<MenuItem> menuItems = new ArrayList<>();

        menuItems.add(new MenuItem() {
            @Override
            public void onClick() {

                save();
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
    public String getFragmentName() {
        return "AddEditManager";
    }
}
