/*
 * Loads the charges of the current building's units in the background and shows them in a
 * pull-to-refresh list. createContentView takes the host ChargesActivity and its building, sets up
 * the views through initViews, then starts loader; each swipe re-runs the same loader. When a
 * result arrives, the task shows any server message, switches between the empty layout and the
 * list, and installs a new adapter from createAdapter. createAdapter maps each unit onto
 * SelectableAdapter's text and colour slots, and which slots are filled depends on whether a
 * landlord or tenant amount is still positive.
 */
package com.quatalor.app.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalor.app.old.R;
import com.quatalor.app.data.BackendService;
import com.quatalor.app.exception.ResponseException;
import com.quatalor.app.exception.AppException;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.service.webservice_domain.AbstractWebResult;
import com.quatalor.app.service.webservice_domain.ChargesInfo_Get;
import com.quatalor.app.service.webservice_domain.ChargesInfo_Web;
import com.quatalor.app.util.AppPreferences;
import com.quatalor.app.util.AsyncTaskRunner;
import com.quatalor.app.util.BaseTask;
import com.quatalor.app.util.DialogHelper;
import com.quatalor.app.widgets.SelectableAdapter;
import com.quatalor.app.widgets.ThousandsSeparatorWatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class ChargesListFragment extends BaseFragment {
	/**
	 * These views are looked up in initViews and are written by loader's onResult, so they are
	 * valid only after createContentView has run.
	 */
	private LinearLayout chargesListParent;
	private TextView announcedTooltip;
	private SwipeRefreshLayout refreshLayout;
	private RecyclerView chargesRecycler;
	private LinearLayout emptyListLayout;

	/**
	 * Supplies the task behind both the first load and every pull-to-refresh; the task is given
	 * this same runner.
	 */
	private AsyncTaskRunner loader = new AsyncTaskRunner() {
		@Override
		protected BaseTask createTask() {
			return new BaseTask<AbstractWebResult<ChargesInfo_Get>>(activity, R.string.get_charges_list, loader) {
				@Override
				public void onTaskCancel() {
					// Cancelling the load leaves nothing to show, so the host screen is popped or
					// the activity exits.
					activity.popOrExit();
				}

				@Override
				public AbstractWebResult<ChargesInfo_Get> doWork() throws ResponseException, AppException, InterruptedException, ExecutionException {
					// Uses the building read in createContentView, so that field must be set
					// before execute is called.
					return BackendService.getInstance(activity).fetchCharges(building);
				}

				@Override
				public void onResult(AbstractWebResult<ChargesInfo_Get> result) {
					// A null result updates no view; it only falls through to stop the refresh
					// spinner below.
					if (result != null) {
						// A server message is shown whatever the status, so a failed response can
						// still explain itself.
						if (result.getResponse().getMessage() != null) {
							DialogHelper.getInstance(activity).showNeutralDialog(getFragmentManager(),
									result.getResponse().getMessage().getTitle(),
									result.getResponse().getMessage().getText(),
									true, true, null, null);
						}

						// Only a successful status with data changes the views; otherwise the
						// previous list stays on screen.
						if (result.getResponse().getStatus() && result.getData() != null) {
							final List<ChargesInfo_Web> chargesInfo = result.getData().getChargesInfo();
							// INVISIBLE rather than GONE keeps the hidden layout's space, so
							// switching between empty and list does not shift the other layout.
							if (chargesInfo == null || chargesInfo.size() == 0) {
								emptyListLayout.setVisibility(View.VISIBLE);
								chargesListParent.setVisibility(View.INVISIBLE);
							} else {
								emptyListLayout.setVisibility(View.INVISIBLE);
								chargesListParent.setVisibility(View.VISIBLE);
								// The tooltip is shown only when the data says the charges are not
								// announced.
								announcedTooltip.setVisibility(result.getData().isAnnounced()? View.GONE: View.VISIBLE);
								// A new adapter is built on every load instead of updating the old
								// one's list; passing false asks RecyclerView not to remove and
								// recycle the current item views first.
								chargesRecycler.swapAdapter(createAdapter(chargesInfo), false);

								// The preference flag is cleared only from this click listener, so
								// the hint appears again on later loads until that callback runs.
								if (AppPreferences.getInstance(activity).isHintCharge()) {
									DialogHelper.getInstance(activity).showHintDialogFromResources(getFragmentManager(), R.string.hints_title,
											R.string.hint_charge, false, true, -1,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialogInterface, int i) {
													AppPreferences.getInstance(activity).setHintCharge(false);
												}
											});
								}
							}
						}
					}
					// Runs for every result, null included, so the swipe spinner always stops.
					refreshLayout.setRefreshing(false);
				}
			};
		}
	};

	/**
	 * The list is captured by the anonymous DataSource, and SelectableAdapter pulls each row's
	 * texts, colours and clicks from it by position.
	 */
	private RecyclerView.Adapter createAdapter(final List<ChargesInfo_Web> chargesInfo) {
		SelectableAdapter.DataSource<ChargesInfo_Web> dataSource = new SelectableAdapter.DataSource<ChargesInfo_Web>() {
			@Override
			public CharSequence getFlipperPrimaryText(ChargesInfo_Web item) {
				// Each number is coloured over its own length before the unit is appended, and
				// SPAN_EXCLUSIVE_EXCLUSIVE stops the span growing over the appended text. For
				// residents 3, area 85 and parking 1, the result is "3 <residents unit> 85 <area
				// unit> 1 <parking unit>" with only 3, 85 and 1 coloured.
				SpannableStringBuilder residentText = new SpannableStringBuilder(String.valueOf(item.getResidents()));
				residentText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_2)), 0, residentText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				residentText.append(' ').append(getString(R.string.display_unit_residents)).append(' ');

				SpannableStringBuilder areaText = new SpannableStringBuilder(String.valueOf(item.getArea()));
				areaText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_2)), 0, areaText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				areaText.append(' ').append(getString(R.string.display_unit_area)).append(' ');

				SpannableStringBuilder parkingText = new SpannableStringBuilder(String.valueOf(item.getParking()));
				parkingText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_2)), 0, parkingText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				parkingText.append(' ').append(getString(R.string.display_unit_parking));

				// TextUtils.concat keeps the colour spans of all three parts.
				return TextUtils.concat(residentText, areaText, parkingText);
			}

			@Override
			public CharSequence getFlipperSecondaryText(ChargesInfo_Web item) {
				return null;
			}

			@Override
			public CharSequence getTitle(ChargesInfo_Web item) {
				return item.getTitle();
			}

			@Override
			public CharSequence getSubTitle1(ChargesInfo_Web item) {
				return String.format(getString(R.string.display_unit_floor), item.getFloor());
			}

			@Override
			public CharSequence getSubTitle2(ChargesInfo_Web item) {
				return item.getOwner();
			}

			@Override
			public CharSequence getStatus2Primary(ChargesInfo_Web item) {
				// Primary, secondary and status1 are filled only while the landlord or tenant long
				// value is above zero; otherwise only status3 is filled. For landlord 0 and tenant
				// 5000, both the landlord line (its value formatted) and the tenant line are
				// shown.
				if (item.getLongValueLandlord() > 0 || item.getLongValueTenant() > 0) {
					return getString(R.string.transaction_assign_landlord) + ": " +
							String.format(getString(R.string.formatted_currency),
									ThousandsSeparatorWatcher.formatWithSeparators(item.getValueLandlord()));
				} else
					return null;
			}

			@Override
			public CharSequence getStatus2Secondary(ChargesInfo_Web item) {
				if (item.getLongValueLandlord() > 0 || item.getLongValueTenant() > 0) {
					return getString(R.string.transaction_assign_tenant) + ": " +
							String.format(getString(R.string.formatted_currency),
									ThousandsSeparatorWatcher.formatWithSeparators(item.getValueTenant()));
				} else
					return null;
			}

			@Override
			public CharSequence getStatus3(ChargesInfo_Web item) {
				// The settled label is the exact opposite case of the three amount slots, so each
				// row shows either amounts or this label.
				if (item.getLongValueLandlord() > 0 || item.getLongValueTenant() > 0) {
					return null;
				} else
					return getString(R.string.be_settled);
			}

			@Override
			public CharSequence getStatus1(ChargesInfo_Web item) {
				if (item.getLongValueLandlord() > 0 || item.getLongValueTenant() > 0) {
					return String.format(getString(R.string.formatted_currency),
							ThousandsSeparatorWatcher.formatWithSeparators(item.getValueOccupant()));
				} else
					return null;
			}

			@Override
			public Integer getColorLabel(ChargesInfo_Web item) {

				// For landlord 0 and tenant 0 the label is green; for landlord 1200 with delay 0
				// it is yellow, and with any delay above 0 it is red.
				if (item.getLongValueLandlord() <= 0 && item.getLongValueTenant() <= 0) {
					return getResources().getColor(R.color.green);
				} else if (item.getDelay() > 0) {
					return getResources().getColor(R.color.red);
				} else {
					return getResources().getColor(R.color.yellow);
				}
			}

			@Override
			public Integer getOverlayColor(ChargesInfo_Web item) {
				// Empty units get a black tint at 0.05 alpha; other rows get null and are not
				// tinted.
				if (item.isEmpty()) {
					return DialogHelper.getInstance(activity).withAlpha(getResources().getColor(R.color.black_1), 0.05f);
				} else
					return null;
			}

			@Override
			public boolean onItemLongClick(ChargesInfo_Web item) {
				// Returning false leaves a long press unconsumed.
				return false;
			}

			@Override
			public void onItemClick(ChargesInfo_Web item) {
				activity.showUnitCharges(item.getId(), item.getTitle());
			}

			@Override
			public void onAddItemClick() {
			}

			@Override
			public CharSequence getActionButtonText(ChargesInfo_Web item) {
				return null;
			}

			@Override
			public void onActionButtonClick(ChargesInfo_Web item) {
			}

			@Override
			public int getCount() {
				// Null-safe so an adapter over a null list reports zero rows.
				return chargesInfo == null ? 0 : chargesInfo.size();
			}

			@Override
			public int getId(ChargesInfo_Web item) {
				return item.getId();
			}

			@Override
			public ChargesInfo_Web getItem(int pos) {
				return chargesInfo.get(pos);
			}
		};

		return new SelectableAdapter<>(activity, dataSource, false);
	}

	/**
	 * Both are set in createContentView before loader first runs; the task reads them when it
	 * runs.
	 */
	private ChargesActivity activity;
	private Buildings building;

	private void initViews(View rootView) {
		chargesListParent = (LinearLayout) rootView.findViewById(R.id.charges_list_parent);
		announcedTooltip = (TextView) rootView.findViewById(R.id.dont_announced_charge_tooltip);
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
		emptyListLayout = (LinearLayout) rootView.findViewById(R.id.empty_list_layout);
		chargesRecycler = (RecyclerView) rootView.findViewById(R.id.charges_list);
		TextView emptyListTextView = (TextView) rootView.findViewById(R.id.empty_list_title_text_view);

		// The light typeface is applied to the whole tree first, so the empty-list title is
		// overridden afterwards with the medium one.
		DialogHelper.getInstance(activity).applyTypeface(rootView, DialogHelper.FontType.IranSansLight);
		DialogHelper.getInstance(activity).setRefreshColors(refreshLayout);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loader.execute();
			}
		});

		chargesRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
		emptyListTextView.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
	}

	@Override
	public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The fragment calls ChargesActivity methods (getBuildings, popOrExit, showUnitCharges),
		// so any other host is rejected at once.
		if (getActivity() == null || !(getActivity() instanceof ChargesActivity))
			throw new IllegalStateException(ChargesListFragment.class.getName() + " belong to " + ChargesActivity.class.getName());

		View rootView;
		this.activity = (ChargesActivity) getActivity();
		building = activity.getBuildings(true);

		rootView = inflater.inflate(R.layout.fragment_charges_list, container, false);
		initViews(rootView);
		// The load starts only after initViews, because onResult writes to the views it looks up.
		loader.execute();
		return rootView;
	}

	@Override
	public List<MenuItem> getMenuItems() {
		final List<MenuItem> menu = new ArrayList<>();
		menu.add(new MenuItem() {
			@Override
			public void onClick() {
				// Opens the print screen with no extras.
				startActivity(new Intent(activity, PrintChargesListActivity.class));
			}

			@Override
			public CharSequence getHint() {
				return getString(R.string.print_charges_menu_item_hint);
			}

			@Override
			public CharSequence getIcon() {
				return "\uE8AD";
			}
		});
		return menu;
	}

	@Override
	public String getFragmentName() {
		return "ChargesList";
	}

	@Override
	public int getTitleResId() {
		return R.string.activity_title_charges;
	}
}
