/*
 * Lists the expenses of the current building and lets the user add, edit or delete them.
 * createContentView takes the host ExpensesActivity and its building, and initViews sets up the
 * views and starts loader, whose result goes to showExpenses. showExpenses stores the list in
 * expenses and builds an adapter over itemCallbacks, which reads that field each time it is asked.
 * Tapping a row opens a menu that either hands the expense to the activity for editing or confirms
 * and runs deleteLoader, with selectedExpense carrying the choice between them. ExpenseEvent
 * messages received from EventBus between onCreate and onDestroy patch the stored list in place
 * and notify the adapter.
 */
package com.quatalor.app.app;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatalor.app.old.R;
import com.quatalor.app.app.events.ExpenseEvent;
import com.quatalor.app.data.BackendService;
import com.quatalor.app.exception.ResponseException;
import com.quatalor.app.exception.AppException;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.service.webservice_domain.AbstractWebResult;
import com.quatalor.app.service.webservice_domain.ExpenseInfo_Get;
import com.quatalor.app.service.webservice_domain.ExpenseInfo_Web;
import com.quatalor.app.util.AsyncTaskRunner;
import com.quatalor.app.util.BaseTask;
import com.quatalor.app.util.DialogHelper;
import com.quatalor.app.util.ListUtils;
import com.quatalor.app.widgets.SelectableAdapter;
import com.quatalor.app.widgets.ThousandsSeparatorWatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ExpensesListFragment extends BaseFragment {

	private RecyclerView expensesRecycler;
	private LinearLayout emptyListLayout;

	private ExpensesActivity activity;
	private Buildings building;
	/**
	 * The list itemCallbacks reads; it is replaced only by a non-empty showExpenses call and
	 * otherwise changed in place by onEvent.
	 */
	private List<ExpenseInfo_Web> expenses;
	/**
	 * Null until a non-empty list has been shown once.
	 */
	private SelectableAdapter<ExpenseInfo_Web> adapter;
	/**
	 * Set only when a delete is confirmed, read by deleteLoader's doWork, and cleared on cancel
	 * and after every result.
	 */
	private ExpenseInfo_Web selectedExpense;

	private AsyncTaskRunner loader = new AsyncTaskRunner() {
		@Override
		protected BaseTask createTask() {
			return new BaseTask<AbstractWebResult<ExpenseInfo_Get>>(activity, R.string.get_expenses_list, loader) {
				@Override
				public void onTaskCancel() {
					activity.popOrExit();
				}

				@Override
				public AbstractWebResult<ExpenseInfo_Get> doWork() throws ResponseException, AppException, InterruptedException, ExecutionException {
					return BackendService.getInstance(activity).fetchExpenses(building);
				}

				@Override
				public void onResult(AbstractWebResult<ExpenseInfo_Get> result) {
					// The response is checked before use, so a missing response shows nothing and
					// changes no view.
					if (result != null && result.getResponse() != null) {
						if (result.getResponse().getMessage() != null) {
							DialogHelper.getInstance(activity).showNeutralDialog(getFragmentManager(),
									result.getResponse().getMessage().getTitle(),
									result.getResponse().getMessage().getText(),
									true, true, null, null);
						}
						if (result.getResponse().getStatus()) {
							// showExpenses copes with a null or empty list itself.
							showExpenses(result.getData().getExpensesInfo());
						}
					}
				}
			};
		}
	};

	private AsyncTaskRunner deleteLoader = new AsyncTaskRunner() {
		@Override
		protected BaseTask createTask() {
			return new BaseTask<AbstractWebResult>(activity, R.string.deleting_expense, deleteLoader) {
				@Override
				public void onTaskCancel() {
					selectedExpense = null;
				}

				@Override
				public AbstractWebResult doWork() throws ResponseException, AppException, InterruptedException, ExecutionException {
					// Reads the shared selectedExpense, so execute must follow its assignment, as
					// confirmDelete does.
					return BackendService.getInstance(activity).deleteExpense(building, selectedExpense);
				}

				@Override
				public void onResult(AbstractWebResult result) {
					if (result != null && result.getResponse() != null) {
						if (result.getResponse().getMessage() != null) {
							DialogHelper.getInstance(activity).showNeutralDialog(getFragmentManager(),
									result.getResponse().getMessage().getTitle(),
									result.getResponse().getMessage().getText(),
									true, true, null, null);
						}
						// Only a toast is shown here; rows are removed in onEvent when a Delete
						// ExpenseEvent arrives.
						if (result.getResponse().getStatus()) {
							DialogHelper.getInstance(activity).makeToastFromResource(activity, R.string.expense_deleted_successfully, Toast.LENGTH_SHORT).show();
						}
					}
					// Cleared whatever the outcome, so a later delete cannot reuse this expense.
					selectedExpense = null;
				}
			};
		}
	};

	private void confirmDelete(final ExpenseInfo_Web expense) {
		// Non-editable expenses get an error dialog with no title (-1) and never reach the
		// confirmation.
		if (!expense.isEditable()) {
			DialogHelper.getInstance(activity).showNeutralDialogFromResources(
					getFragmentManager(),
					-1,
					R.string.error_non_editable_expense_cant_edit,
					true, true, -1, null);
		} else {
			DialogHelper.getInstance(activity).showYesNoDialog(getFragmentManager(),
					getString(R.string.delete_expense_confirm_title),
					String.format(getString(R.string.delete_expense_confirm_text), expense.getTitle()),
					true, true, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the positive button starts the delete; other buttons leave
							// selectedExpense untouched.
							if (which == DialogInterface.BUTTON_POSITIVE) {
								selectedExpense = expense;
								deleteLoader.execute();
							}
						}
					});
		}
	}

	private void showItemMenu(final ExpenseInfo_Web expense) {
		String[] items = getResources().getStringArray(R.array.expense_menu);
		DialogHelper.getInstance(activity).showSingleChoiceDialog(getFragmentManager(),
				true, true, items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Positions must match the order of the expense_menu array: 0 edits, 1
						// deletes, and any other index does nothing.
						switch (which) {
							case 0:
								activity.editExpense(expense);
								break;
							case 1:
								confirmDelete(expense);
								break;
						}
					}
				});
	}

	private void showExpenses(List<ExpenseInfo_Web> expenses) {
		// On empty input only the visibility changes; the field and adapter keep their last
		// values, which lets onEvent pass in its emptied list.
		if (expenses == null || expenses.size() == 0) {
			emptyListLayout.setVisibility(View.VISIBLE);
			expensesRecycler.setVisibility(View.INVISIBLE);
		} else {
			// Must be assigned before the adapter is built, because itemCallbacks reads this
			// field.
			this.expenses = expenses;
			adapter = new SelectableAdapter<>(activity, itemCallbacks, true);
			emptyListLayout.setVisibility(View.INVISIBLE);
			expensesRecycler.setVisibility(View.VISIBLE);
			expensesRecycler.swapAdapter(adapter, false);
		}
	}

	private void initViews(View rootView) {
		expensesRecycler = (RecyclerView) rootView.findViewById(R.id.expenses_list);
		emptyListLayout = (LinearLayout) rootView.findViewById(R.id.empty_list_layout);
		TextView emptyTextView = (TextView) rootView.findViewById(R.id.empty_list_title_text_view);
		Button addButton = (Button) rootView.findViewById(R.id.add_new_expense);

		DialogHelper.getInstance(activity).applyTypeface(rootView, DialogHelper.FontType.IranSansLight);

		expensesRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
		emptyTextView.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));

		// The add button text is drawn with the icon typeface, so it must differ from the light
		// one set just above.
		addButton.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IcoMoon));
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.showNewExpense();
			}
		});
		// Each new content view triggers a fresh fetch from here.
		loader.execute();
	}

	/**
	 * A field initializer reading expenses at call time, so it follows whichever list showExpenses
	 * stored last.
	 */
	SelectableAdapter.DataSource<ExpenseInfo_Web> itemCallbacks = new SelectableAdapter.DataSource<ExpenseInfo_Web>() {
		@Override
		public int getCount() {
			return expenses == null ? 0 : expenses.size();
		}

		@Override
		public int getId(ExpenseInfo_Web item) {
			return item.getId();
		}

		@Override
		public ExpenseInfo_Web getItem(int position) {
			return expenses.get(position);
		}

		@Override
		public CharSequence getFlipperPrimaryText(ExpenseInfo_Web item) {
			return item.getTimestamp();
		}

		@Override
		public CharSequence getFlipperSecondaryText(ExpenseInfo_Web item) {
			return null;
		}

		@Override
		public CharSequence getTitle(ExpenseInfo_Web item) {
			return item.getTitle();
		}

		@Override
		public CharSequence getSubTitle1(ExpenseInfo_Web item) {
			return null;
		}

		@Override
		public CharSequence getSubTitle2(ExpenseInfo_Web item) {
			return null;
		}

		@Override
		public CharSequence getStatus1(ExpenseInfo_Web item) {
			return String.format(getString(R.string.formatted_currency),
					ThousandsSeparatorWatcher.formatWithSeparators(item.getValue()));
		}

		@Override
		public CharSequence getStatus2Primary(ExpenseInfo_Web item) {
			// Reads as the "for" word followed by the assignee's display title.
			return String.format("%s %s", getString(R.string._for), item.getAssign().getDisplayingTitle(activity));
		}

		@Override
		public CharSequence getStatus2Secondary(ExpenseInfo_Web item) {
			return item.getType().getDisplayingShortTitle(activity);
		}

		@Override
		public CharSequence getStatus3(ExpenseInfo_Web item) {
			return null;
		}

		@Override
		public CharSequence getActionButtonText(ExpenseInfo_Web item) {
			return null;
		}

		@Override
		public void onActionButtonClick(ExpenseInfo_Web item) {

		}

		@Override
		public void onAddItemClick() {
			// Same action as the add button and the menu item.
			activity.showNewExpense();
		}

		@Override
		public Integer getColorLabel(ExpenseInfo_Web item) {
			return null;
		}

		@Override
		public Integer getOverlayColor(ExpenseInfo_Web item) {
			return null;
		}

		@Override
		public boolean onItemLongClick(ExpenseInfo_Web item) {
			// Returns true to consume the long press; taps and long presses open the same menu.
			showItemMenu(item);
			return true;
		}

		@Override
		public void onItemClick(ExpenseInfo_Web item) {
			showItemMenu(item);
		}
	};

	@Override
	public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		if (getActivity() == null || !(getActivity() instanceof ExpensesActivity))
			throw new IllegalStateException(ExpensesListFragment.class.getName() + " belong to " + ExpensesActivity.class.getName());

		View rootView;
		this.activity = (ExpensesActivity) getActivity();
		building = activity.getBuildings(true);

		rootView = inflater.inflate(R.layout.fragment_expenses_list, container, false);
		initViews(rootView);
		return rootView;
	}

	@Override
	public List<MenuItem> getMenuItems() {
		final List<MenuItem> menu = new ArrayList<>();
		menu.add(new MenuItem() {
			@Override
			public void onClick() {
				activity.showNewExpense();
			}

			@Override
			public CharSequence getHint() {
				return getString(R.string.add_new_expense);
			}

			@Override
			public CharSequence getIcon() {
				return "\uF278";
			}
		});
		return menu;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration is paired with the unregister in onDestroy, so events arrive for the
		// fragment's whole lifetime.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * ThreadMode.MAIN delivers events on the main thread, so the handler may touch the adapter
	 * directly.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ExpenseEvent event) {
		ExpenseInfo_Web expense = event.getExpense();
		int index;
		switch (event.getAction()) {
			case Add:
				// With no rows, showExpenses builds a one-item list and the adapter and switches
				// layouts; otherwise the item is appended, so with 3 rows it lands at index 3 and
				// notifyItemInserted(3) is sent.
				if (expenses == null || expenses.size() == 0) {
					List<ExpenseInfo_Web> list = new ArrayList<>();
					list.add(expense);
					showExpenses(list);
				} else {
					expenses.add(expense);
					adapter.notifyItemInserted(expenses.size() - 1);
				}
				break;
			case Edit:
				index = ListUtils.indexOf(expenses, expense);
				// A negative index means the expense is not in the list, and the event is ignored.
				if (index >= 0) {
					expenses.set(index, expense);
					adapter.notifyItemChanged(index);
				}
				break;
			case Delete:
				index = ListUtils.indexOf(expenses, expense);
				if (index >= 0) {
					// Removed before notifying so the adapter's count already matches; deleting
					// the last of one row leaves size 0 and showExpenses switches to the empty
					// layout.
					expenses.remove(index);
					adapter.notifyItemRemoved(index);
					if (expenses.size() == 0)
						showExpenses(expenses);
				}
				break;
		}
	}

	@Override
	public String getFragmentName() {
		return "ExpensesList";
	}

	@Override
	public int getTitleResId() {
		return R.string.activity_title_expenses_list;
	}
}
