/*
 * Lets the user pick units of the current building for an expense or income. When the view is
 * created, it reads the building from the host and loads its units through BackendService, and a
 * successful response fills the list. Ids given through setSelectedIds are marked when the units
 * arrive, or at once if they are already loaded. Save only pops the screen; onStop gathers the
 * selected ids from the adapter and passes them to the UnitSelectionListener, as an empty list
 * when nothing is selected or loaded. The host must be ExpensesActivity or IncomesActivity.
 */
package com.quatalor.app.app;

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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.quatalor.app.widgets.SelectableAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class UnitsListToSelectForTransactionFragment extends BaseFragment {

	/**
	 * Expenses or incomes activity, checked in createContentView and used as context for the tasks
	 * and dialogs.
	 */
	private BaseDrawerActivity host;
	private List<UnitInfo_Web> units;
	private Buildings building;
	/**
	 * Ids to preselect; they may arrive before or after the units load.
	 */
	private List<Integer> selectedIds;
	private UnitSelectionListener selectionListener;
	
	private RecyclerView unitsList;
	private SelectableAdapter<UnitInfo_Web> unitsAdapter;
	private LinearLayout emptyListLayout;
	
	/**
	 * Loads the units of building in the background; cancelling pops the screen or exits.
	 */
	private AsyncTaskRunner unitsLoader = new AsyncTaskRunner() {
		@Override
		protected BaseTask createTask() {
			return new BaseTask<AbstractWebResult<UnitInfo_Get>>(host, R.string.get_units_list, unitsLoader) {

				@Override
				public void onTaskCancel() {
					host.popOrExit();
				}

				@Override
				public AbstractWebResult<UnitInfo_Get> doWork()
						throws ResponseException, AppException,
						InterruptedException, ExecutionException {
					return BackendService.getInstance(host).fetchUnits(building);
				}

				@Override
				public void onResult(AbstractWebResult<UnitInfo_Get> result) {
					// A null result does nothing; a response message is shown whatever the status,
					// and only a true status fills the list.
					if (result != null) {
						if (result.getResponse().getMessage() != null){
							DialogHelper.getInstance(host).
							showNeutralDialog(getFragmentManager(), result.getResponse().getMessage().getTitle(), result.getResponse().getMessage().getText(), true, true, null, null);
						}
						
						if (result.getResponse().getStatus()){
							showUnits(result.getData().getUnitsInfo());
						}
					}
				}
			};
		}
	};
	
	private void showUnits(List<UnitInfo_Web> units) {
		// A null or empty list shows the empty layout and keeps any earlier units and adapter.
		if (units == null || units.size() == 0){
			emptyListLayout.setVisibility(View.VISIBLE);
			unitsList.setVisibility(View.INVISIBLE);
		} else {
			this.units = units;
			// The pending selection is applied to the new adapter before it is swapped in, so it
			// shows selected from the start.
			this.unitsAdapter = new SelectableAdapter<UnitInfo_Web>(host, unitsAdapterCallbacks, false, true);
			if (selectedIds != null){
				applySelection();
			}
			emptyListLayout.setVisibility(View.INVISIBLE);
			unitsList.setVisibility(View.VISIBLE);
			unitsList.swapAdapter(unitsAdapter, false);
		}
	}
	
	/**
	 * Apply selection on adapter, highlight passed ids
	 */
	private void applySelection() {
		// Nested scan in which each id picks every unit carrying it: ids [4, 9] against units with
		// ids 3, 4 and 5 select only unit 4, and unknown ids are skipped. The cost is the number
		// of ids times the number of units.
		List<UnitInfo_Web> selected = new ArrayList<UnitInfo_Web>();
		for (Integer id : selectedIds) {
			for (UnitInfo_Web unitWeb : units) {
				if (id.intValue() == unitWeb.getId()){
					selected.add(unitWeb);
				}
			}
		}
		unitsAdapter.selectItems(selected);
	}
	
	private void initViews(View view){
		unitsList = (RecyclerView) view.findViewById(R.id.units_list);
		emptyListLayout = (LinearLayout) view.findViewById(R.id.empty_list_layout);		
		
		TextView emptyListTitleView = (TextView) view.findViewById(R.id.empty_list_title_text_view);
		
		Button save = (Button) view.findViewById(R.id.save);
		DialogHelper.getInstance(host).applyTypeface(view, DialogHelper.FontType.IranSansLight);
		emptyListTitleView.setTypeface(DialogHelper.getInstance(host).getTypeface(DialogHelper.FontType.IranSansMedium));
		unitsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
		
		// Save only leaves the screen; the selection itself is reported from onStop.
		save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				host.popOrExit();
			}
		});

		// show list 
		unitsLoader.execute();
	}
	
	/**
	 * Sets the ids of the units to show as selected
	 */
	public void setSelectedIds(List<Integer> selectedIds) {
		// Before the load finishes, the ids are only stored, and showUnits applies them.
		this.selectedIds = selectedIds;
		if (this.unitsAdapter != null) { // already loaded, just select items
			applySelection();
		}
	}

	/**
	 * Set a callback to receive final selected items 
	 */
	public void setSelectionListener(UnitSelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}


	@Override
	public String getFragmentName() {
		return "UnitsListToSelectForTransactions";
	}

	@Override
	public int getTitleResId() {
		return R.string.activity_title_select_units_for_transaction;
	}

	@Override
	public View createContentView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		if (getActivity() != null && (getActivity() instanceof ExpensesActivity || getActivity() instanceof IncomesActivity)) {
			host = (BaseDrawerActivity) getActivity();
		} else {
			throw new IllegalStateException(UnitsListToSelectForTransactionFragment.class.getName() + " belong to " + ExpensesActivity.class.getName() + " and " + IncomesActivity.class.getName());
		}
		// The building returned here is the one whose units unitsLoader fetches.
		building = host.getBuildings(true);
		View view = inflater.inflate(R.layout.fragment_units_list_to_select_for_transaction, container, false);
		initViews(view);
		return view;
	}
	
	@Override
	public List<MenuItem> getMenuItems() {
		List<MenuItem> items = new ArrayList<BaseFragment.MenuItem>();

		items.add(new MenuItem() {

			@Override
			public CharSequence getIcon() {
				return "\uf26b";
			}

			@Override
			public CharSequence getHint() {
				return getString(R.string.save);
			}

			@Override
			public void onClick() {
				host.popOrExit();
			}
		});
		
		items.add(new MenuItem() {

			@Override
			public CharSequence getIcon() {
				return "\ue065";
			}

			@Override
			public CharSequence getHint() {
				return getString(R.string.toggle_selection);
			}

			@Override
			public void onClick() {
				// Ignored until the units have loaded and an adapter exists.
				if (unitsAdapter != null) {
					unitsAdapter.toggleSelectAll();
				}
			}
		});

		return items;
	}
	
	@Override
	public void onStop() {
		// Runs on every stop, so the listener can be called more than once, and it gets an empty
		// list when there is no adapter or no selection.
		if (selectionListener != null){
			List<Integer> selected = new ArrayList<Integer>(); 
			if (unitsAdapter != null){
				List<UnitInfo_Web> items = unitsAdapter.getSelectedItems();
				if (items != null && items.size() > 0){
					for (UnitInfo_Web web : items) {
						selected.add(web.getId());
					}
				}
			}
			selectionListener.onSelectionConfirmed(selected);
		}
		super.onStop();
	}
	
	/**
	 * Receives the ids of the selected units when the fragment stops.
	 */
	public interface UnitSelectionListener {
		public void onSelectionConfirmed(List<Integer> unitsIds);
	}

	/**
	 * Data source over units; rows only support selection here, so the click, add and action hooks
	 * do nothing.
	 */
	SelectableAdapter.DataSource<UnitInfo_Web> unitsAdapterCallbacks = new SelectableAdapter.DataSource<UnitInfo_Web>() {

		@Override
		public UnitInfo_Web getItem(int position) {
			return units.get(position);
		}

		@Override
		public int getCount() {
			return units == null ? 0 : units.size();
		}

		@Override
		public CharSequence getTitle(UnitInfo_Web item) {
			return item.getTitle();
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
			// Empty units get a black_1 overlay at 0.05 alpha.
			if (item.isEmpty()){
				return DialogHelper.getInstance(host).withAlpha(getResources().getColor(R.color.black_1), 0.05f);
			} else {
				return null;
			}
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
		public CharSequence getFlipperPrimaryText(UnitInfo_Web item) {
			// With 3 residents, area 120 and parking 1, this yields "3 " + residents label + " 120
			// " + area label + " 1 " + parking label, with only the numbers coloured black_2;
			// empty units also get a comma and the empty-unit label.
			SpannableStringBuilder residentsCount = new SpannableStringBuilder(String.valueOf(item.getResidents()));
			// The span runs from 0 to the number's length and is set before the label is appended;
			// being exclusive at both ends, it leaves the label uncoloured.
			residentsCount.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_2)), 0, residentsCount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			residentsCount.append(' ').append(getString(R.string.display_unit_residents)).append(' ');
			
			SpannableStringBuilder area = new SpannableStringBuilder(String.valueOf(item.getArea()));
			area.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_2)), 0, area.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			area.append(' ').append(getString(R.string.display_unit_area)).append(' ');
			
			SpannableStringBuilder parking = new SpannableStringBuilder(String.valueOf(item.getParking()));
			parking.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_2)), 0, parking.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			parking.append(' ').append(getString(R.string.display_unit_parking));
			
			return TextUtils.concat(residentsCount, area, parking, item.isEmpty() ? (getString(R.string.comma) + " " + getString(R.string.empty_unit)) : "");
		}

		@Override
		public CharSequence getFlipperSecondaryText(UnitInfo_Web item) {
			return null;
		}

		@Override
		public void onAddItemClick() {
		}

		@Override
		public CharSequence getActionButtonText(UnitInfo_Web item) {
			return null;
		}

		@Override
		public void onActionButtonClick(UnitInfo_Web item) {
		}

		@Override
		public void onItemClick(UnitInfo_Web item) {
		}

		@Override
		public boolean onItemLongClick(UnitInfo_Web item) {
			return false;
		}

		@Override
		public int getId(UnitInfo_Web item) {
			// The unit id is used directly as the row id and also as the value reported in onStop.
			return item.getId();
		}
	};

}
