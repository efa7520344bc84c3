/*
 * Shows the user's buildings in a selectable list and lets them add, open, delete or leave one.
 * Three AsyncTaskRunner instances each wrap a BaseTask: one loads the list when the views are
 * built, one deletes the building held in pendingDeleteBuilding, and one logs the resident out of
 * the building held in pendingLogoutBuilding. A confirm dialog sets the pending field before
 * running its runner, and the delete and logout result handlers clear it again. The loaded list
 * lives in buildingsList and is read by adapterCallbacks, while BuildingEvent messages from the
 * EventBus edit that same list in place and notify the adapter, so rows change without a reload.
 * The host must be BuildingsActivity.
 */
package com.quatalor.app.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.quatalor.app.service.webservice_domain.AbstractWebResult;
import com.quatalor.app.util.AppPreferences;
import com.quatalor.app.util.AsyncTaskRunner;
import com.quatalor.app.util.BaseTask;
import com.quatalor.app.util.DialogHelper;
import com.quatalor.app.util.ListUtils;
import com.quatalor.app.widgets.SelectableAdapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BuildingsListFragment extends BaseFragment {
	private BuildingsActivity activity;
	private RecyclerView buildingsRecycler;
	private SelectableAdapter<Buildings> buildingsAdapter;
	private LinearLayout emptyListLayout;
	/**
	 * Backing list for adapterCallbacks; it is set only when a non-empty list is shown, so it
	 * stays null until then, which is why the Add event and getCount check for null.
	 */
	private List<Buildings> buildingsList; 
	
	/**
	 * Building picked in the delete confirm dialog, read by deleteLoader's doWork and cleared by
	 * its result or cancel handler.
	 */
	private Buildings pendingDeleteBuilding;
	/**
	 * Building picked in the logout confirm dialog, read by logoutLoader's doWork and cleared in
	 * its onResult.
	 */
	private Buildings pendingLogoutBuilding;

	/**
	 * Loads every building through BackendService off the main thread; cancelling the load pops
	 * this screen or exits through the activity.
	 */
	private AsyncTaskRunner buildingsLoader = new AsyncTaskRunner() {
		@Override
		protected BaseTask createTask() {
			return new BaseTask<List<Buildings>>(activity, R.string.get_buildings_list, buildingsLoader) {

				@Override
				public void onTaskCancel() {
					activity.popOrExit();
				}

				@Override
				public List<Buildings> doWork()
						throws ResponseException, AppException,
						InterruptedException, SQLException,
						ExecutionException {
					return BackendService.getInstance(activity).listBuildings();
					
				}
				
				@Override
				public void onResult(List<Buildings> result) {
					showBuildings(result);
					// Show hint to add new building (if necessary)
					if (AppPreferences.getInstance(activity).isHintAddBuilding() && result != null &&  result.size() == 0){
						DialogHelper.getInstance(activity).
						showHintDialogFromResources(getFragmentManager(), R.string.hints_title, R.string.hint_add_building, false, true, -1, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AppPreferences.getInstance(activity).setHintAddBuilding(false);
							}
						});
					}
				}
			};
		}
	};
	
	private AsyncTaskRunner deleteLoader = new AsyncTaskRunner() {
		@Override
		protected BaseTask createTask() {
			return new BaseTask<AbstractWebResult>(activity, R.string.deleting_building, deleteLoader) {

				@Override
				public void onTaskCancel() {
					pendingDeleteBuilding = null;
				}

				@Override
				public AbstractWebResult doWork()
						throws ResponseException, AppException,
						InterruptedException, SQLException,
						ExecutionException {
					// Reads the pending field set by confirmDelete just before execute was called.
					return BackendService.getInstance(activity).deleteBuilding(pendingDeleteBuilding);
				}
				
				@Override
				public void onResult(AbstractWebResult result) {
					// Cleared before the result is checked, so a null result still leaves no stale
					// building behind. A response message is shown as a dialog whatever the
					// status, and a true status adds a success snackbar; buildingsList is not
					// touched here.
					pendingDeleteBuilding = null;
					if (result != null && result.getResponse().getMessage() != null)
						DialogHelper.getInstance(activity).showNeutralDialog(getFragmentManager(), result.getResponse().getMessage().getTitle(), result.getResponse().getMessage().getText(), true, true, null, null);
					if (result != null && result.getResponse().getStatus())
						DialogHelper.getInstance(activity).makeSnackbar(activity, R.string.building_deleted_successfully, Snackbar.LENGTH_LONG).show();
				}
			};
		}
	}; 
	
	private AsyncTaskRunner logoutLoader = new AsyncTaskRunner() {
		@Override
		protected BaseTask createTask() {
			return new BaseTask<Boolean>(activity, R.string.logout_building_as_resident, logoutLoader) {
				// Shared between doWork and onResult of this task instance; it stays null when the
				// user is still authenticated or the listing throws.
				private List<Buildings> list = null;

				@Override
				public void onTaskCancel() { }

				@Override
				public Boolean doWork()
						throws SQLException {
					BackendService.getInstance(activity).logoutResident(pendingLogoutBuilding);
					// The remaining buildings are listed here, off the main thread, for the restart
					// check in onResult. A failed listing leaves the list null, and no restart.
					if (BackendService.getInstance(activity).isAuthenticated() == false){
						try {
							list = BackendService.getInstance(activity).listBuildings();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Returns true whenever logoutResident does not throw, so onResult's snackbar
					// depends only on that call.
					return true;
				}
				
				@Override
				public void onResult(Boolean result) {
					pendingLogoutBuilding = null;
					if (result != null && result){
						DialogHelper.getInstance(activity).makeSnackbar(activity, R.string.logout_building_as_resident_successfully, Snackbar.LENGTH_LONG).show();
						// Check should kill app or not
						if (BackendService.getInstance(activity).isAuthenticated() == false){
							// Restart only when the user is no longer authenticated and the
							// listing came back empty: logging out of the last building gives size
							// 0 and restarts, while one remaining building or a failed listing
							// (null) keeps the app running.
							if (list != null && list.size() == 0){
								// Posted on the current thread's looper and run after 1000 ms.
								new Handler().postDelayed(new Runnable() {
									
									@Override
									public void run() {
										// finishAffinity closes this activity and those below it
										// in the task; the remove-all-data flag is then set and
										// StartActivity is launched as the root of a new task
										// through makeRestartActivityTask.
										ActivityCompat.finishAffinity(activity);
										AppPreferences.getInstance(activity).setRemoveAllData(true);
										// Lets start again
										Intent intent = Intent.makeRestartActivityTask(new Intent(activity, StartActivity.class).getComponent());
										startActivity(intent);
									}
								}, 1000);
							}
						}
					} 
				}
			};
		}
	}; 	
	
	@Override
	public View createContentView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// Fails fast on any other host, because the callbacks below call popOrExit, openBuilding,
		// showBuildingDetails and onAddBuildingClicked on BuildingsActivity.
		if (getActivity() != null && getActivity() instanceof BuildingsActivity) {
			activity = (BuildingsActivity) getActivity();
		} else {
			throw new IllegalStateException(BuildingsListFragment.class.getName() + " belong to " + BuildingsActivity.class.getName());
		}
		setPullToBackEnabled(false);
		View view = inflater.inflate(R.layout.fragment_buildings_list, container, false);
		initViews(view);
		return view;
	}

	private void initViews(View view){
		buildingsRecycler = (RecyclerView) view.findViewById(R.id.buildings_list);
		emptyListLayout = (LinearLayout) view.findViewById(R.id.empty_list_layout);
		TextView emptyListTitleView = (TextView) view.findViewById(R.id.empty_list_title_text_view);
		Button addNewBuilding = (Button) view.findViewById(R.id.add_new_building);
		DialogHelper.getInstance(activity).applyTypeface(view, DialogHelper.FontType.IranSansLight);
		buildingsRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
		emptyListTitleView.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
		addNewBuilding.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IcoMoon));
		// Same branch as the menu item and onAddItemClick: an authenticated user goes through the
		// activity, otherwise the resident login flow runs.
		addNewBuilding.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (BackendService.getInstance(activity).isAuthenticated()){
					activity.onAddBuildingClicked();
				} else {
					openAddBuilding();
				}
			}
		});
		
		// show list 
		buildingsLoader.execute();
	}	
	
	private void openAddBuilding(){
		// On successful resident login the returned building is opened right away.
		ResidentLoginHelper.login(activity, -1, new ResidentLoginHelper.LoginCallback() {

			@Override
			public void onLoggedIn(Buildings building) {
				activity.openBuilding(building);
			}
		});
	}
	
	/**
	 * Only the positive button stores the building and starts deleteLoader; dismissing or the
	 * negative button changes nothing.
	 */
	private void confirmDelete(final Buildings building){
		DialogHelper.getInstance(activity).showYesNoDialog(getFragmentManager(), getString(R.string.delete_building_confirm_title), 
				String.format(getString(R.string.delete_building_confirm_text), building.getTitle()), true, true, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE){
							pendingDeleteBuilding = building;
							deleteLoader.execute();
						}
					}
				});
	}
	
	/**
	 * Same pattern as confirmDelete: the building's title fills the text, and only the positive
	 * button stores pendingLogoutBuilding and runs logoutLoader.
	 */
	private void confirmLogout(final Buildings building){
		DialogHelper.getInstance(activity).showYesNoDialog(getFragmentManager(), 
                getString(R.string.logout_building_as_resident_confirm_title), 
                String.format(getString(R.string.logout_building_as_resident_confirm_text), building.getTitle()), 
                true, 
                true, 
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE){
                            pendingLogoutBuilding = building;
                            logoutLoader.execute();
                        }
                    }
                });
	}

    /**
     * Long-press menu whose indices must match the order of the string arrays: managers get index
     * 0 for details and 1 for delete, residents get index 0 for logout.
     */
    private void showBuildingMenu(final Buildings building){
		if (building.isManager()){
			String[] items = getResources().getStringArray(R.array.building_manager_menu);
			DialogHelper.getInstance(activity).showSingleChoiceDialog(getFragmentManager(), true, true, items, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						activity.showBuildingDetails(building);
						
						break;
						
					case 1:
						confirmDelete(building);
						break;
					}
				}
			});
		} else {
			String[] items = getResources().getStringArray(R.array.building_resident_menu);
			DialogHelper.getInstance(activity).showSingleChoiceDialog(getFragmentManager(), true, true, items, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0: 
						confirmLogout(building);
						break;
					}
				}
			});
		}
	}
	
	/**
	 * A null or empty input shows the empty layout and leaves buildingsList and the adapter as
	 * they were; otherwise the list is kept by reference and a new adapter is swapped in without
	 * removing and recycling the existing views first.
	 */
	private void showBuildings(List<Buildings> buildings) {
		if (buildings == null || buildings.size() == 0){
			emptyListLayout.setVisibility(View.VISIBLE);
			buildingsRecycler.setVisibility(View.INVISIBLE);
		} else {
			buildingsList = buildings;
			buildingsAdapter = new SelectableAdapter<Buildings>(activity, adapterCallbacks, true);
			emptyListLayout.setVisibility(View.INVISIBLE);
			buildingsRecycler.setVisibility(View.VISIBLE);
			buildingsRecycler.swapAdapter(buildingsAdapter, false);
		}			
	}
	
	@Override
	public String getFragmentName() {
		return "BuildingsList";
	}

	@Override
	public int getTitleResId() {
		return R.string.activity_title_buildings_list;
	}
	
	@Override
	public List<MenuItem> getMenuItems() {
		List<MenuItem> items = new ArrayList<MenuItem>();
		items.add(new MenuItem() {
			
			@Override
			public CharSequence getIcon() {
				return "\uf278";
			}
			
			@Override
			public CharSequence getHint() {
				return getString(R.string.add_new_building);
			}
			
			@Override
			public void onClick() {
				if (BackendService.getInstance(activity).isAuthenticated()){
					activity.onAddBuildingClicked();
				} else {
					openAddBuilding();
				}
			}
		});
		return items;
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 // Registered in onCreate and unregistered in onDestroy, so events arrive for the
		 // fragment's whole life, even while its view is not built.
		 EventBus.getDefault().register(this);
	}
	
	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
	/**
	 * Delivered on the main thread, so the list and the adapter change on the UI thread.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(BuildingEvent event){
		Buildings building = event.getBuilding();
		
		switch (event.getAction()) {
			case Add: {
				// show created items
				if (buildingsList != null && buildingsList.size() != 0){
					// Appends and notifies only the new last position; with 3 buildings, the new
					// one lands at index 3.
					buildingsList.add(building);
					buildingsAdapter.notifyItemInserted(buildingsList.size()-1);
				} else { // otherwise show a new list
					// A never-loaded or empty list goes through showBuildings, which hides the
					// empty layout and builds a new adapter.
					List<Buildings> list = new ArrayList<Buildings>();
					list.add(building);
					showBuildings(list);
				}
				break;
			}
			case Edit: {
				// A building that ListUtils.indexOf does not find gives a negative index and is
				// ignored.
				int index = ListUtils.indexOf(buildingsList, building);
				if (index >= 0){
					buildingsList.set(index, building);
					buildingsAdapter.notifyItemChanged(index);
				}
				break;
			}
			case Delete: {
				int index = ListUtils.indexOf(buildingsList, building);
				if (index >= 0){
					// Removing at the index and then notifying the same index keeps adapter
					// positions in step with the list.
					buildingsList.remove(index);
					buildingsAdapter.notifyItemRemoved(index);
				}
				break;
			}
		}
	}

	/**
	 * Feeds SelectableAdapter from buildingsList; several hooks return null for row parts this
	 * screen does not use, and the click hooks go to the activity or to this fragment's dialogs.
	 */
	SelectableAdapter.DataSource<Buildings> adapterCallbacks = new SelectableAdapter.DataSource<Buildings>(){

		@Override
		public Buildings getItem(int position) {
			return buildingsList.get(position);
		}

		@Override
		public int getCount() {
			if (buildingsList == null) return 0;
			return buildingsList.size();
		}

		@Override
		public CharSequence getTitle(Buildings item) {
			return item.getTitle();
		}

		@Override
		public CharSequence getSubTitle1(Buildings item) {
			// Only residents with a unit get a subtitle, made of the role's display title, a space
			// and the unit title; managers and residents without a unit get null.
			if (item.isManager() == false && item.getResidentUnitId() != null){
				return item.getResidentRole().getDisplayingTitle(activity) + " " + item.getResidentUnitTitle();
			}
			return null;
		}

		@Override
		public CharSequence getSubTitle2(Buildings item) {
			return null;
		}

		@Override
		public CharSequence getFlipperPrimaryText(Buildings item) {
			// The building code is put into the building_code_prefix format string.
			return String.format(BuildingsListFragment.this.getString(R.string.building_code_prefix), item.getCode());
		}

		@Override
		public CharSequence getFlipperSecondaryText(Buildings item) {
			return null;
		}

		@Override
		public Integer getColorLabel(Buildings item) {
			return null;
		}

		@Override
		public Integer getOverlayColor(Buildings item) {
			return null;
		}

		@Override
		public CharSequence getStatus1(Buildings item) {
			return null;
		}

		@Override
		public CharSequence getStatus2Primary(Buildings item) {
			return null;
		}

		@Override
		public CharSequence getStatus2Secondary(Buildings item) {
			return null;
		}

		@Override
		public CharSequence getStatus3(Buildings item) {
			return null;
		}

		@Override
		public void onAddItemClick() {
			if (BackendService.getInstance(activity).isAuthenticated()){
				activity.onAddBuildingClicked();
			} else {
				openAddBuilding();
			}
		}

		@Override
		public CharSequence getActionButtonText(Buildings item) {
			// Managers get one icon glyph and residents another; onActionButtonClick keeps the
			// same split, sending managers to details and residents to the logout confirm.
			if (item.isManager()){
				return "\uf040";
			} else {
				return "\uf014";
			}
		}

		@Override
		public void onActionButtonClick(Buildings item) {
			if (item.isManager()){
				activity.showBuildingDetails(item);
			} else {
				confirmLogout(item);
			}
		}

		@Override
		public void onItemClick(Buildings item) {
			activity.openBuilding(item);
		}

		@Override
		public boolean onItemLongClick(Buildings item) {
			// Returning true marks the long press as handled.
			showBuildingMenu(item);
			return true;
		}

		@Override
		public int getId(Buildings item) {
			// Row id is derived from getId().hashCode(), so getId() must be non-null.
			return item.getId().hashCode();
		}
		
	};

}
