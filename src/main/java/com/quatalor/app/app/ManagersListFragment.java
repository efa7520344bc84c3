/*
 * Shows a building's managers in a RecyclerView and lets the user add, edit or delete them. When
 * the view is created, the hosting ManagersActivity supplies the building, and loadManagersTask
 * fetches the list from BackendService and hands it to showManagers. The managers field is the
 * single data source: adapterCallback reads counts and items from it, and onEvent changes it in
 * place for each ManagerEvent and then tells the adapter the exact position. A delete goes through
 * a confirmation dialog that stores the target in selectedManager before deleteManagerTask runs,
 * because the task reads that field instead of taking an argument.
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

import com.quatalor.app.app.events.ManagerEvent;
import com.quatalor.app.data.BackendService;
import com.quatalor.app.exception.AppException;
import com.quatalor.app.exception.ResponseException;
import com.quatalor.app.old.R;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.service.webservice_domain.AbstractWebResult;
import com.quatalor.app.service.webservice_domain.ManagerInfo_Get;
import com.quatalor.app.service.webservice_domain.ManagerInfo_Web;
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

/**
 * Must be hosted by ManagersActivity; createContentView throws IllegalStateException otherwise,
 * and the dialogs, tasks and callbacks below all dereference activity.
 */
public class ManagersListFragment extends BaseFragment {
    private ManagersActivity activity;

    private RecyclerView recyclerView;
    /**
     * Backing list read by adapterCallback. It stays null until the first non-empty load or Add
     * event, and showManagers replaces it as a whole, so the positions passed to the adapter's
     * notify calls always refer to this list.
     */
    private List<ManagerInfo_Web> managers;
    private SelectableAdapter<ManagerInfo_Web> adapter;
    private Buildings building;
    /**
     * Target of the pending delete. It is set just before deleteManagerTask runs and cleared in
     * that task's onResult.
     */
    private ManagerInfo_Web selectedManager;

    /**
     * Shows an error for a non-editable manager; otherwise asks for confirmation and starts the
     * delete only on a positive answer.
     */
    private void confirmDeleteManager(final ManagerInfo_Web manager) {
        // A manager that cannot be edited cannot be deleted either, so the user gets an error
        // dialog and no confirmation is offered.
        if (!manager.isEditable()) {
            //Not editable, not deletable
            DialogHelper.getInstance(activity).showNeutralDialogFromResources(
                    getFragmentManager(),
                    View.NO_ID,
                    R.string.error_non_editable_manager_cant_edit,
                    true,
                    true,
                    View.NO_ID,
                    null);
            return;
        }
        // The manager's number is formatted into the confirmation text, so the user sees which
        // entry is about to go.
        DialogHelper.getInstance(activity).showYesNoDialog(getFragmentManager(),
                getString(R.string.delete_manager_confirm_title),
                String.format(getString(R.string.delete_manager_confirm_text),
                        manager.getNumber()),
                true,
                true,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button starts the delete. selectedManager must be
                        // assigned before execute, because doWork reads the field when the task
                        // runs.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            selectedManager = manager;
                            deleteManagerTask.execute();
                        }
                    }
                });
    }

    /**
     * Single-choice menu built from the managers_menu string array; the chosen index picks the
     * action.
     */
    private void showManagerMenu(final ManagerInfo_Web manager) {
        String[] items = getResources().getStringArray(R.array.managers_menu);

        DialogHelper.getInstance(activity).showSingleChoiceDialog(getFragmentManager(),
                true,
                true,
                items,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 opens the edit screen and index 1 goes to the delete
                        // confirmation. Any other index does nothing, so the array order must
                        // match these cases.
                        switch (which) {
                            case 0:
                                activity.editManager(manager);
                                return;

                            case 1:
                                confirmDeleteManager(manager);
                                return;
                        }
                    }
                }
        );
    }

    /**
     * Installs a new list and adapter, or hides the list when there is nothing to show.
     */
    private void showManagers(List<ManagerInfo_Web> managerList) {
        // For a null or empty result only the visibility changes; the previous managers and
        // adapter are kept.
        if (managerList == null || managerList.size() == 0) {
            recyclerView.setVisibility(View.INVISIBLE);
            return;
        }
        managers = managerList;
        // The adapter takes its data from adapterCallback, which reads the managers field assigned
        // just above, not the parameter.
        adapter = new SelectableAdapter<ManagerInfo_Web>(activity, adapterCallback, true);
        recyclerView.setVisibility(View.VISIBLE);
        // Swaps in the new adapter; passing false means the views already on screen are not
        // removed and recycled first.
        recyclerView.swapAdapter(adapter, false);
    }

    /**
     * Must run after activity and building are assigned, since it starts the load that uses both.
     */
    private void initViews(View root) {
        recyclerView = (RecyclerView) root.findViewById(R.id.managers_list);

        DialogHelper.getInstance(activity).applyTypeface(root, DialogHelper.FontType.IranSansLight);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // recyclerView has to be found and configured before this, because the task's onResult
        // calls showManagers, which uses it.
        loadManagersTask.execute();
    }

    @Nullable
    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Fails fast when the host is not a ManagersActivity, instead of failing later on a cast
        // inside a callback.
        if (getActivity() == null || !(getActivity() instanceof ManagersActivity))
            throw new IllegalStateException(ManagersListFragment.class.getName() + " belong to " + ManagersActivity.class.getName());

        activity = (ManagersActivity) getActivity();
        // building must be set before initViews, because initViews starts loadManagersTask and
        // doWork reads this field.
        building = activity.getBuildings(true);
        View root = inflater.inflate(R.layout.fragment_managers_list, container, false);

        // Setup the views and load the managers list
        initViews(root);
        return root;
    }

    @Override
    public List<MenuItem> getMenuItems() {
        List<MenuItem> menuItems = new ArrayList<>();

        // Add new manager item
        menuItems.add(new MenuItem() {
            @Override
            public void onClick() {
                activity.showNewManager();
            }

            @Override
            public CharSequence getHint() {
                return getString(R.string.add_new_manager);
            }

            @Override
            public CharSequence getIcon() {
                // The icon is returned as a character string, not a drawable resource id.
                return "\uf278";
            }
        });

        return menuItems;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole lifetime and paired with the unregister in
        // onDestroy, so events keep arriving while the view is recreated.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Delivered on the main thread, so managers and the adapter are only changed on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ManagerEvent event) {
        ManagerInfo_Web manager = event.getManager();
        switch (event.getAction()) {
            case Add:
                // With no list yet, a one-element list is built and showManagers creates the
                // adapter; otherwise the item is appended at the end.
                if (managers == null || managers.size() == 0) {
                    List<ManagerInfo_Web> mgrs = new ArrayList<ManagerInfo_Web>();
                    mgrs.add(manager);
                    showManagers(mgrs);
                } else {
                    managers.add(manager);
                    // The new item's position is the last index: with 3 managers the list grows to
                    // 4 and position 3 is reported as inserted.
                    adapter.notifyItemInserted(managers.size() - 1);
                }
                return;

            case Edit:
                // The event's manager is looked up in the current list, and a negative index means
                // it is not shown, so nothing happens.
                int pos = ListUtils.indexOf(managers, manager);
                if (pos >= 0) {
                    managers.set(pos, manager);
                    adapter.notifyItemChanged(pos);
                }
                return;

            case Delete:
                // Removes the entry and reports its old position. For example, deleting index 1 of
                // 3 shifts the former index 2 up to 1.
                pos = ListUtils.indexOf(managers, manager);
                if (pos >= 0) {
                    managers.remove(pos);
                    adapter.notifyItemRemoved(pos);
                }
                return;
        }
    }

    /**
     * Loads the building's managers. BaseTask gets a reference to this runner, which is why the
     * field refers to itself.
     */
    private AsyncTaskRunner loadManagersTask = new AsyncTaskRunner() {
        @Override
        public BaseTask createTask() {
            return new BaseTask<AbstractWebResult<ManagerInfo_Get>>(activity, R.string.get_managers_list, loadManagersTask) {
                @Override
                public void onTaskCancel() {
                    // Cancelling the initial load leaves the screen, because there is no list to
                    // show without it.
                    activity.popOrExit();
                }

                @Override
                public AbstractWebResult<ManagerInfo_Get> doWork() throws ResponseException, AppException, InterruptedException, ExecutionException {
                    return BackendService.getInstance(activity).fetchManagers(building);
                }

                @Override
                public void onResult(AbstractWebResult<ManagerInfo_Get> result) {
                    // A null result or a result without a response changes nothing.
                    if (result != null && result.getResponse() != null) {
                        if (result.getResponse().getMessage() != null) {
                            // Any server message is shown whether or not the call succeeded.
                            DialogHelper.getInstance(activity).showNeutralDialog(
                                    getFragmentManager(),
                                    result.getResponse().getMessage().getTitle(),
                                    result.getResponse().getMessage().getText(),
                                    true,
                                    true,
                                    null,
                                    null);
                        }
                        // The list is only replaced when the response status is true.
                        if (result.getResponse().getStatus()) {
                            showManagers(result.getData().getManagersInfo());
                        }
                    }
                }
            };
        }
    };

    /**
     * Deletes selectedManager on the server for the current building.
     */
    private AsyncTaskRunner deleteManagerTask = new AsyncTaskRunner() {
        @Override
        public BaseTask createTask() {
            return new BaseTask<AbstractWebResult>(activity, R.string.deleting_manager, deleteManagerTask) {
                @Override
                public AbstractWebResult doWork() throws ResponseException, AppException, InterruptedException, ExecutionException {
                    return BackendService.getInstance(activity).deleteManager(building, selectedManager);
                }

                @Override
                public void onResult(AbstractWebResult result) {
                    if (result != null && result.getResponse() != null) {
                        if (result.getResponse().getMessage() != null) {
                            DialogHelper.getInstance(activity).showNeutralDialog(
                                    getFragmentManager(),
                                    result.getResponse().getMessage().getTitle(),
                                    result.getResponse().getMessage().getText(),
                                    true,
                                    true,
                                    null,
                                    null);
                        }
                        // On success only a snackbar is shown. This task does not touch managers
                        // or the adapter; the list changes only through a Delete ManagerEvent in
                        // onEvent.
                        if (result.getResponse().getStatus()) {
                            DialogHelper.getInstance(activity).makeSnackbar(activity, R.string.manager_deleted_successfully, Snackbar.LENGTH_LONG).show();
                        }
                    }
                    // Cleared whatever the outcome, so a later delete never reuses a stale target.
                    selectedManager = null;
                }

                @Override
                public void onTaskCancel() {

                }
            };
        }
    };

    /**
     * Tells SelectableAdapter what to show for each manager and what to do on clicks. Count and
     * items come from the managers field, and the slots that return null are left unused.
     */
    SelectableAdapter.DataSource<ManagerInfo_Web> adapterCallback = new SelectableAdapter.DataSource<ManagerInfo_Web>() {
        @Override
        public CharSequence getTitle(ManagerInfo_Web data) {
            return data.getNumber();
        }

        @Override
        public CharSequence getSubTitle1(ManagerInfo_Web data) {
            return null;
        }

        @Override
        public CharSequence getSubTitle2(ManagerInfo_Web data) {
            return null;
        }

        @Override
        public CharSequence getFlipperPrimaryText(ManagerInfo_Web data) {
            // The manager's role supplies its own display title, localised through the activity.
            return data.getManagerRole().getDisplayingTitle(activity);
        }

        @Override
        public CharSequence getFlipperSecondaryText(ManagerInfo_Web data) {
            return null;
        }

        @Override
        public CharSequence getStatus1(ManagerInfo_Web data) {
            return null;
        }

        @Override
        public CharSequence getStatus2Primary(ManagerInfo_Web data) {
            return null;
        }

        @Override
        public CharSequence getStatus2Secondary(ManagerInfo_Web data) {
            return null;
        }

        @Override
        public CharSequence getStatus3(ManagerInfo_Web data) {
            return null;
        }

        @Override
        public void onActionButtonClick(ManagerInfo_Web data) {

        }

        @Override
        public CharSequence getActionButtonText(ManagerInfo_Web data) {
            return null;
        }

        @Override
        public Integer getColorLabel(ManagerInfo_Web data) {
            return null;
        }

        @Override
        public Integer getOverlayColor(ManagerInfo_Web data) {
            return null;
        }

        @Override
        public int getCount() {
            // A null list reports zero rows, so an adapter created before any data stays empty.
            return managers == null ? 0 : managers.size();
        }

        @Override
        public int getId(ManagerInfo_Web data) {
            // The manager's id serves as the row id.
            return data.getId();
        }

        @Override
        public ManagerInfo_Web getItem(int position) {
            // Reads straight from the field; the position must be below getCount.
            return managers.get(position);
        }

        @Override
        public void onAddItemClick() {
            activity.showNewManager();
        }

        @Override
        public void onItemClick(final ManagerInfo_Web data) {
            showManagerMenu(data);
        }

        @Override
        public boolean onItemLongClick(final ManagerInfo_Web data) {
            // Same menu as a plain click, and returns true to report the long click as handled.
            showManagerMenu(data);
            return true;
        }
    };

    // region Fragment Methods
    @Override
    public String getFragmentName() {
        // Fixed name this fragment reports through BaseFragment.
        return "ManagersList";
    }

    @Override
    public int getTitleResId() {
        return R.string.activity_title_managers_list;
    }
    // endregion
}
