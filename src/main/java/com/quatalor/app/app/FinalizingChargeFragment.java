/*
 * Shows a building's charge-finalizing screen. It fetches calculation info from the backend and
 * uses the last calculation's status to choose which totals, form fields and buttons stay visible.
 * The calculate, remove and announce actions each pass through a confirmation dialog and then run
 * a backend task whose result message is shown; on success the screen reloads. The tasks share
 * fields set along the way: building once at view creation, lastCalculateInfo, fixedCharge and
 * hasBill from each fetch, and insertBill from the calculate prompt. createContentView must set
 * activity and building and bind the views before the first fetch starts, and a RefreshEvent
 * closes neutral dialogs and reloads.
 */
package com.quatalor.app.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rey.material.widget.CheckBox;
import com.quatalor.app.app.events.RefreshEvent;
import com.quatalor.app.data.BackendService;
import com.quatalor.app.exception.AppException;
import com.quatalor.app.exception.ResponseException;
import com.quatalor.app.old.R;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.service.webservice_domain.AbstractWebResult;
import com.quatalor.app.service.webservice_domain.CalculateStatus;
import com.quatalor.app.service.webservice_domain.ChargeCalculationInfo_Get;
import com.quatalor.app.util.AsyncTaskRunner;
import com.quatalor.app.util.BaseTask;
import com.quatalor.app.util.DialogHelper;
import com.quatalor.app.util.StringUtils;
import com.quatalor.app.widgets.ThousandsSeparatorWatcher;
import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import java.util.concurrent.ExecutionException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FinalizingChargeFragment extends BaseFragment {

    /**
     * These views are bound once in initViews. The fetch result only ever hides views, and reload
     * makes every one of them visible again before fetching.
     */
    private LinearLayout rootLayout;
    private FrameLayout monthNameParent;
    private TextView monthName;
    private TextView totalExpensesLabel;
    private TextView totalExpenses;
    private TextView totalIncomesLabel;
    private TextView totalIncomes;
    private TextView totalValueLabel;
    private TextView totalValue;
    private FrameLayout residentsPaymentRestrictionsParent;
    private FloatLabeledEditText chargeTitleParent;
    private EditText chargeTitle;
    private RelativeLayout percentFinesParent;
    private EditText percentFines;
    private RelativeLayout deadlineParent;
    private EditText deadline;
    private RelativeLayout sendSmsParent;
    private CheckBox sendSmsCheckBox;
    private TextView sendSmsTooltip;
    private TextView sendSmsTextView;
    private FrameLayout finalizingStatusTitleParent;
    private TextView finalizingStatus;
    private LinearLayout buttonsParent;
    private Button calculateChargeButton;
    private Button viewChargesButton;
    private Button announceChargeButton;
    private Button removeChargeButton;

    /**
     * Read once in createContentView and passed to every backend call here: fetch, calculate,
     * delete and announce.
     */
    private Buildings building;
    /**
     * The host activity, cast in createContentView; a host of any other type throws there. Every
     * DialogHelper and BackendService call is given this activity, so it must be assigned before
     * initViews runs.
     */
    private FinalizingChargeActivity activity;

    /**
     * Overwritten by each fetch result, and false when the result has no data. Together with
     * hasBill it decides whether showCalculateConfirm asks about inserting a bill.
     */
    private boolean fixedCharge;
    /**
     * Defaults to true when the fetch has no data, so "fixedCharge && !hasBill" is false and no
     * insert-bill prompt appears.
     */
    private boolean hasBill;
    /**
     * Taken from the latest fetch and null when there is no data or no previous calculation. Its
     * status picks the layout, and the delete and announce requests send it back to the backend.
     */
    private ChargeCalculationInfo_Get.LastCalculateInfo lastCalculateInfo;
    /**
     * Sent with the calculate request. It is set by the insert-bill prompt, and false when no prompt
     * is shown.
     */
    private boolean insertBill = false;

    private void initViews(View view) {
        rootLayout = (LinearLayout) view.findViewById(R.id.root_layout);
        monthNameParent = (FrameLayout) view.findViewById(R.id.month_name_parent);
        monthName = (TextView) view.findViewById(R.id.month_name);
        totalExpensesLabel = (TextView) view.findViewById(R.id.total_expenses_label);
        totalExpenses = (TextView) view.findViewById(R.id.total_expenses);
        totalIncomesLabel = (TextView) view.findViewById(R.id.total_incomes_label);
        totalIncomes = (TextView) view.findViewById(R.id.total_incomes);
        totalValueLabel = (TextView) view.findViewById(R.id.total_value_label);
        totalValue = (TextView) view.findViewById(R.id.total_value);
        residentsPaymentRestrictionsParent = (FrameLayout) view.findViewById(R.id.residents_payment_restrictions_parent);
        // Several views, such as this one, are kept only as locals because they are styled here
        // and never touched again.
        TextView residentsPaymentRestrictions = (TextView) view.findViewById(R.id.residents_payment_restrictions);
        chargeTitleParent = (FloatLabeledEditText) view.findViewById(R.id.charge_title_parent);
        chargeTitle = (EditText) view.findViewById(R.id.charge_title);
        percentFinesParent = (RelativeLayout) view.findViewById(R.id.percent_fines_parent);
        percentFines = (EditText) view.findViewById(R.id.percent_fines);
        TextView percentFinesTooltip = (TextView) view.findViewById(R.id.percent_fines_tooltip);
        deadlineParent = (RelativeLayout) view.findViewById(R.id.deadline_parent);
        deadline = (EditText) view.findViewById(R.id.deadline);
        TextView deadlineTooltip = (TextView) view.findViewById(R.id.deadline_tooltip);
        sendSmsParent = (RelativeLayout) view.findViewById(R.id.send_sms_parent);
        sendSmsCheckBox = (CheckBox) view.findViewById(R.id.send_sms_check_box);
        sendSmsTooltip = (TextView) view.findViewById(R.id.send_sms_tooltip);
        sendSmsTextView = (TextView) view.findViewById(R.id.send_sms_text_view);
        finalizingStatusTitleParent = (FrameLayout) view.findViewById(R.id.finalizing_status_title_parent);
        TextView finalizingStatusTitle = (TextView) view.findViewById(R.id.finalizing_status_title);
        finalizingStatus = (TextView) view.findViewById(R.id.finalizing_status);
        buttonsParent = (LinearLayout) view.findViewById(R.id.buttons_parent);
        calculateChargeButton = (Button) view.findViewById(R.id.calculate_charge);
        viewChargesButton = (Button) view.findViewById(R.id.view_charges_info);
        announceChargeButton = (Button) view.findViewById(R.id.announce_charge);
        removeChargeButton = (Button) view.findViewById(R.id.remove_calculated_charge);

        // The light typeface goes on the whole view tree first, and the calls after it override
        // single views with Medium or IcoMoon. Moving this call below them would undo those
        // overrides.
        DialogHelper.getInstance(activity).applyTypeface(view, DialogHelper.FontType.IranSansLight);
        monthName.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
        totalExpensesLabel.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
        totalIncomesLabel.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
        totalValueLabel.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
        residentsPaymentRestrictions.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
        // The three tooltip views use the IcoMoon typeface rather than a text face.
        percentFinesTooltip.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IcoMoon));
        deadlineTooltip.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IcoMoon));
        sendSmsTooltip.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IcoMoon));
        finalizingStatusTitle.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
        calculateChargeButton.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
        viewChargesButton.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
        announceChargeButton.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
        removeChargeButton.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));

        // The fine and deadline tooltips get fixed string resources here. The SMS tooltip is
        // attached later with text from the fetch result, since only that status shows it.
        attachTooltipRes(percentFinesTooltip, R.string.tooltip_charge_payment_fine, false);
        attachTooltipRes(deadlineTooltip, R.string.tooltip_charge_payment_deadline, false);

        calculateChargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCalculateConfirm();
            }
        });
        viewChargesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the "BuildingInfo" extra (the building's String id) of this activity's
                // intent, or null when it is absent.
                startActivity(new Intent(activity, ChargesActivity.class).putExtra("BuildingInfo", activity.getIntent().getStringExtra("BuildingInfo")));
            }
        });
        announceChargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndAnnounce();
            }
        });
        removeChargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRemoveConfirm();
            }
        });
    }

    /**
     * Checks the deadline first and the fine percent second, and shows at most one error dialog.
     * For example, deadline "10000" fails on the first check (10000 > 9999), while "9999" with
     * fines "150" fails on the second (150 > 100). Only input that passes both checks reaches the
     * announce confirmation.
     */
    private void validateAndAnnounce() {
        if (StringUtils.parseLong(deadline.getText().toString()) > 9999) {
            DialogHelper.getInstance(activity).showNeutralDialogFromResources(getFragmentManager(), -1, R.string.finalizing_charge_error_deadline_max_four_digit, true, true, -1, null);
        } else if (StringUtils.parsePercent(percentFines.getText().toString()) > 100) {
            DialogHelper.getInstance(activity).showNeutralDialogFromResources(getFragmentManager(), -1, R.string.finalizing_charge_error_percent_fines_max_hundred, true, true, -1, null);
        } else {
            showAnnounceConfirm();
        }
    }

    /**
     * Loads the screen's data. Its runner is started from createContentView, from reload and from
     * RefreshEvent, and createTask hands the runner itself to the BaseTask.
     */
    private AsyncTaskRunner fetchInfoTask = new AsyncTaskRunner() {
        @Override
        protected BaseTask createTask() {
            return new BaseTask<AbstractWebResult<ChargeCalculationInfo_Get>>(activity, R.string.get_finalizing_info, fetchInfoTask) {
                @Override
                public AbstractWebResult<ChargeCalculationInfo_Get> doWork() throws ResponseException, AppException, InterruptedException, ExecutionException {
                    return BackendService.getInstance(activity).fetchChargeCalculation(building);
                }

                @Override
                public void onResult(AbstractWebResult<ChargeCalculationInfo_Get> result) {
                    if (result != null) {
                        if (result.getResponse().getMessage() != null) {
                            DialogHelper.getInstance(activity).showNeutralDialog(getFragmentManager(),
                                    result.getResponse().getMessage().getTitle(),
                                    result.getResponse().getMessage().getText(),
                                    true, true, null, null);
                        }

                        // With no body, the status title and text are hidden. reload makes them
                        // visible again before the next fetch.
                        if ((result.getResponse().getBody() != null)) {
                            finalizingStatus.setText(result.getResponse().getBody().getText());
                        } else {
                            finalizingStatusTitleParent.setVisibility(View.GONE);
                            finalizingStatus.setVisibility(View.GONE);
                        }

                        // Both flags are reset before being read from the data, so values from an
                        // earlier fetch never survive a result without data.
                        fixedCharge = false;
                        hasBill = true;
                        if (result.getData() != null) {
                            fixedCharge = result.getData().isFixedCharge();
                            hasBill = result.getData().isHasBill();
                        }

                        // Totals are filled only when data exists and there is no previous
                        // calculation. In every other case, including a null data object, the
                        // month and all three total rows are hidden.
                        lastCalculateInfo = (result.getData() != null) ? result.getData().getLastCalculateInfo() : null;
                        if ((result.getData() != null) && (lastCalculateInfo == null)) {
                            ChargeCalculationInfo_Get calculationInfo = result.getData();
                            monthName.setText(R.string.month_name);
                            // Each total is grouped with thousands separators and then placed into
                            // the currency format string. For example, a total of 1500000 is shown
                            // as 1,500,000 inside that format.
                            totalExpenses.setText(String.format(getString(R.string.formatted_currency), ThousandsSeparatorWatcher.formatWithSeparators(calculationInfo.getTotalExpenses())));
                            totalIncomes.setText(String.format(getString(R.string.formatted_currency), ThousandsSeparatorWatcher.formatWithSeparators(calculationInfo.getTotalIncomes())));
                            totalValue.setText(String.format(getString(R.string.formatted_currency), ThousandsSeparatorWatcher.formatWithSeparators(calculationInfo.getTotalValue())));
                        } else {
                            monthNameParent.setVisibility(View.GONE);
                            totalExpensesLabel.setVisibility(View.GONE);
                            totalExpenses.setVisibility(View.GONE);
                            totalIncomesLabel.setVisibility(View.GONE);
                            totalIncomes.setVisibility(View.GONE);
                            totalValueLabel.setVisibility(View.GONE);
                            totalValue.setVisibility(View.GONE);
                        }

                        // Without a previous calculation the charge counts as not calculated
                        if (lastCalculateInfo != null) {
                            // NotCalculated keeps only the calculate button.
                            // CalculatedNotAnnounced keeps the announce form with the view,
                            // announce and remove buttons. CalculatedAndAnnounced and the two
                            // in-progress states hide the form and the whole buttons row.
                            switch (lastCalculateInfo.getStatus()) {
                                case NotCalculated: {
                                    residentsPaymentRestrictionsParent.setVisibility(View.GONE);
                                    chargeTitleParent.setVisibility(View.GONE);
                                    percentFinesParent.setVisibility(View.GONE);
                                    deadlineParent.setVisibility(View.GONE);
                                    sendSmsParent.setVisibility(View.GONE);
                                    viewChargesButton.setVisibility(View.GONE);
                                    announceChargeButton.setVisibility(View.GONE);
                                    removeChargeButton.setVisibility(View.GONE);
                                    break;
                                }
                                case CalculatedNotAnnounced: {
                                    calculateChargeButton.setVisibility(View.GONE);
                                    // The SMS checkbox is enabled only when the data allows SMS,
                                    // and tapping its label then toggles it. Otherwise the label
                                    // listener is cleared, so a listener left from an earlier
                                    // fetch cannot toggle a disabled box.
                                    if (result.getData().canSendSMS()) {
                                        sendSmsCheckBox.setEnabled(true);
                                        sendSmsTextView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                sendSmsCheckBox.toggle();
                                            }
                                        });
                                    } else {
                                        sendSmsCheckBox.setEnabled(false);
                                        sendSmsTextView.setOnClickListener(null);
                                    }
                                    attachTooltip(sendSmsTooltip, result.getData().getSendSMSTip(), false);
                                    // The title comes pre-filled from the server only in this
                                    // state, which is the only one where the title field stays
                                    // visible.
                                    chargeTitle.setText(result.getData().getTitle());
                                    break;
                                }
                                case CalculatedAndAnnounced: {
                                    residentsPaymentRestrictionsParent.setVisibility(View.GONE);
                                    chargeTitleParent.setVisibility(View.GONE);
                                    percentFinesParent.setVisibility(View.GONE);
                                    deadlineParent.setVisibility(View.GONE);
                                    sendSmsParent.setVisibility(View.GONE);
                                    // Hiding buttonsParent already hides every button in it. The
                                    // separate button calls match the per-button hiding used in
                                    // the other cases.
                                    buttonsParent.setVisibility(View.GONE);
                                    calculateChargeButton.setVisibility(View.GONE);
                                    viewChargesButton.setVisibility(View.GONE);
                                    announceChargeButton.setVisibility(View.GONE);
                                    removeChargeButton.setVisibility(View.GONE);
                                    break;
                                }
                                case InCalculatingQueue:
                                case Calculating: {
                                    residentsPaymentRestrictionsParent.setVisibility(View.GONE);
                                    chargeTitleParent.setVisibility(View.GONE);
                                    percentFinesParent.setVisibility(View.GONE);
                                    deadlineParent.setVisibility(View.GONE);
                                    sendSmsParent.setVisibility(View.GONE);
                                    buttonsParent.setVisibility(View.GONE);
                                    calculateChargeButton.setVisibility(View.GONE);
                                    viewChargesButton.setVisibility(View.GONE);
                                    announceChargeButton.setVisibility(View.GONE);
                                    removeChargeButton.setVisibility(View.GONE);
                                    break;
                                }
                            }
                        } else {
                            // This matches the NotCalculated case, so a building with data but no
                            // last calculation can only be calculated.
                            residentsPaymentRestrictionsParent.setVisibility(View.GONE);
                            chargeTitleParent.setVisibility(View.GONE);
                            percentFinesParent.setVisibility(View.GONE);
                            deadlineParent.setVisibility(View.GONE);
                            sendSmsParent.setVisibility(View.GONE);
                            viewChargesButton.setVisibility(View.GONE);
                            announceChargeButton.setVisibility(View.GONE);
                            removeChargeButton.setVisibility(View.GONE);
                        }

                        // The root becomes visible only after every visibility above is set, so
                        // the user never sees a half-configured layout.
                        rootLayout.setVisibility(View.VISIBLE);
                        // Puts the title's cursor at the start, including when the title was just
                        // filled from the server.
                        chargeTitle.setSelection(0);
                    }
                }

                @Override
                public void onTaskCancel() {
                    // Cancelling the load leaves the screen, because without data it has nothing
                    // to show. Cancelling any of the three action tasks leaves the screen as it
                    // is.
                    activity.popOrExit();
                }
            };
        }
    };

    /**
     * Sends a calculation request. It reads insertBill when the work runs, so showCalculateConfirm
     * sets that field before every execute.
     */
    private AsyncTaskRunner calculateTask = new AsyncTaskRunner() {
        @Override
        protected BaseTask createTask() {
            return new BaseTask<AbstractWebResult>(activity, R.string.request_charge_calculation, calculateTask) {
                @Override
                public AbstractWebResult doWork() throws ResponseException, AppException, InterruptedException, ExecutionException {
                    return BackendService.getInstance(activity).requestChargeCalculation(building, insertBill);
                }

                @Override
                public void onResult(AbstractWebResult result) {
                    // A null result or response is ignored. Otherwise any server message is shown,
                    // and a true status reloads the screen so it reflects the new calculation
                    // state.
                    if (result != null && result.getResponse() != null) {
                        if (result.getResponse().getMessage() != null) {
                            DialogHelper.getInstance(activity).showNeutralDialog(getFragmentManager(),
                                    result.getResponse().getMessage().getTitle(),
                                    result.getResponse().getMessage().getText(),
                                    true, true, null, null);
                        }
                        if (result.getResponse().getStatus()) {
                            reload();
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
     * Deletes the calculation named by lastCalculateInfo from the latest fetch. The remove button
     * is visible only in the CalculatedNotAnnounced state, where that value is non-null.
     */
    private AsyncTaskRunner removeTask = new AsyncTaskRunner() {
        @Override
        protected BaseTask createTask() {
            return new BaseTask<AbstractWebResult>(activity, R.string.delete_calculated_charge, removeTask) {
                @Override
                public AbstractWebResult doWork() throws ResponseException, AppException, InterruptedException, ExecutionException {
                    // The request takes lastCalculateInfo as it stands when the work runs, so it
                    // names the calculation from the latest fetch.
                    return BackendService.getInstance(activity).deleteChargeCalculation(building, lastCalculateInfo);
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
                        if (result.getResponse().getStatus()) {
                            reload();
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
     * Announces the calculated charge using values read from the form when the work runs. The
     * title is taken as typed, the fine and deadline are parsed the same way as in
     * validateAndAnnounce and the confirm text, and the SMS flag comes from the checkbox.
     */
    private AsyncTaskRunner announceTask = new AsyncTaskRunner() {
        @Override
        protected BaseTask createTask() {
            return new BaseTask<AbstractWebResult>(activity, R.string.announce_calculated_charge, announceTask) {
                @Override
                public AbstractWebResult doWork() throws ResponseException, AppException, InterruptedException, ExecutionException {
                    return BackendService.getInstance(activity).announceCharges(building, lastCalculateInfo,
                            chargeTitle.getText().toString(),
                            StringUtils.parsePercent(percentFines.getText().toString()),
                            StringUtils.parseDays(deadline.getText().toString()),
                            sendSmsCheckBox.isChecked());
                }

                @Override
                public void onResult(AbstractWebResult result) {
                    // Handled the same way as calculate and remove: the message is shown and the
                    // screen reloads only on a true status.
                    if (result != null && result.getResponse() != null) {
                        if (result.getResponse().getMessage() != null) {
                            DialogHelper.getInstance(activity).showNeutralDialog(getFragmentManager(),
                                    result.getResponse().getMessage().getTitle(),
                                    result.getResponse().getMessage().getText(),
                                    true, true, null, null);
                        }
                        if (result.getResponse().getStatus()) {
                            reload();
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
     * Restores every view that the fetch result may hide, then fetches again. Without this reset,
     * views hidden under the previous status would stay hidden after the status changed. The root
     * is set INVISIBLE rather than GONE, so it keeps its space in the layout while loading.
     */
    private void reload() {
        rootLayout.setVisibility(View.INVISIBLE);
        monthNameParent.setVisibility(View.VISIBLE);
        totalExpensesLabel.setVisibility(View.VISIBLE);
        totalExpenses.setVisibility(View.VISIBLE);
        totalIncomesLabel.setVisibility(View.VISIBLE);
        totalIncomes.setVisibility(View.VISIBLE);
        totalValueLabel.setVisibility(View.VISIBLE);
        totalValue.setVisibility(View.VISIBLE);
        residentsPaymentRestrictionsParent.setVisibility(View.VISIBLE);
        chargeTitleParent.setVisibility(View.VISIBLE);
        percentFinesParent.setVisibility(View.VISIBLE);
        deadlineParent.setVisibility(View.VISIBLE);
        sendSmsParent.setVisibility(View.VISIBLE);
        finalizingStatusTitleParent.setVisibility(View.VISIBLE);
        finalizingStatus.setVisibility(View.VISIBLE);
        buttonsParent.setVisibility(View.VISIBLE);
        calculateChargeButton.setVisibility(View.VISIBLE);
        viewChargesButton.setVisibility(View.VISIBLE);
        announceChargeButton.setVisibility(View.VISIBLE);
        removeChargeButton.setVisibility(View.VISIBLE);
        // The fetch result makes the root visible again, but only when the result is non-null.
        fetchInfoTask.execute();
    }

    private void showAnnounceConfirm() {
        // The day count decides the wording. For example, "5" gives the formatted day string with
        // 5, while "0" or any value up to 0 gives the "today" string. The fine percent is parsed
        // again for the same message.
        int deadlineDays = StringUtils.parseDays(deadline.getText().toString());
        String deadlineText = deadlineDays > 0 ? String.format(getString(R.string.formatted_day), deadlineDays) : getString(R.string.today);
        String message = String.format(getString(R.string.announce_calculated_charge_deadline_and_fine_confirm_text),
                deadlineText, StringUtils.parsePercent(percentFines.getText().toString()));

        DialogHelper.getInstance(activity).showYesNoDialog(getFragmentManager(),
                getString(R.string.calculate_and_announce_charge_confirms_title),
                message, true, true,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button starts the announce; any other button just
                        // closes the dialog.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            announceTask.execute();
                        }
                    }
                });
    }

    /**
     * Removal also needs an explicit positive answer before removeTask runs.
     */
    private void showRemoveConfirm() {
        DialogHelper.getInstance(activity).showYesNoDialogFromResources(getFragmentManager(), R.string.calculate_and_announce_charge_confirms_title, R.string.remove_calculated_charge_confirm_text, true, true, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    removeTask.execute();
                }
            }
        });
    }

    /**
     * The first dialog has three buttons: continue (positive) goes on toward calculating, return
     * (negative) does nothing, and the units-list button (neutral) opens UnitsActivity without
     * calculating.
     */
    private void showCalculateConfirm() {
        DialogHelper.getInstance(activity).showThreeButtonDialogFromResources(getFragmentManager(), R.string.calculate_and_announce_charge_confirms_title, R.string.calculate_charge_units_change_confirm_text, true, true, R.string._continue, R.string._return, R.string.go_to_units_list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEUTRAL: {
                        startActivity(new Intent(activity, UnitsActivity.class));
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // A fixed charge without a bill asks whether a bill should be inserted
                        if (fixedCharge && !hasBill) {
                            // In this second dialog, yes sends insertBill true and no sends false.
                            // Cancel (neutral) returns before execute, so no calculation is
                            // requested.
                            DialogHelper.getInstance(activity).showThreeButtonDialogFromResources(getFragmentManager(), R.string.calculate_and_announce_charge_confirms_title, R.string.calculate_charge_insert_bill_confirm_text, true, true, R.string.yes, R.string.no, R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE: {
                                            insertBill = true;
                                            break;
                                        }
                                        case DialogInterface.BUTTON_NEGATIVE: {
                                            insertBill = false;
                                            break;
                                        }
                                        case DialogInterface.BUTTON_NEUTRAL: {
                                            return;
                                        }
                                    }
                                    // Reached after yes or no. insertBill has just been set, so
                                    // calculateTask reads the chosen value.
                                    calculateTask.execute();
                                }
                            });
                        } else {
                            // Reset here so that a yes from an earlier prompt is not sent along
                            // with a charge that no longer asks about a bill.
                            insertBill = false;
                            calculateTask.execute();
                        }
                        break;
                    }
                }
            }
        });
    }

    // ------------------------------------------------- Base Lifecycle -------------------------------------------------

    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The fragment only works inside FinalizingChargeActivity, because it needs that
        // activity's getBuildings and popOrExit. Any other host, or no host at all, throws
        // IllegalStateException.
        if ((getActivity() == null) || !(getActivity() instanceof FinalizingChargeActivity)) {
            throw new IllegalStateException(FinalizingChargeFragment.class.getName() + " belong to " + FinalizingChargeActivity.class.getName());
        }
        activity = (FinalizingChargeActivity) getActivity();
        building = activity.getBuildings(true);
        // Inflated without attaching to the container, since the view is returned to the caller.
        View view = inflater.inflate(R.layout.fragment_finalizing_charge, container, false);
        // Views are bound before the first fetch starts, because the fetch result writes to them.
        initViews(view);
        fetchInfoTask.execute();
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so RefreshEvents reach this
        // fragment for its whole lifetime, including times when it has no view.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy keeps this pair balanced with the registration in
        // onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public int getTitleResId() {
        return R.string.activity_title_finalizing_charge;
    }

    @Override
    public String getFragmentName() {
        // A fixed name string that does not depend on any state.
        return "FinalizingCharge";
    }

    // ------------------------------------------------- Events Listener -------------------------------------------------

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RefreshEvent event) {
        // A refresh first dismisses any visible dialog tagged "NeutralDialog", such as a server
        // message from an earlier result. It then reloads, so a new message from the next fetch is
        // not shown next to a stale one.
        for (Fragment fragment : getFragmentManager().getFragments()) {
            if ((fragment != null) && (fragment instanceof DialogFragment)) {
                DialogFragment dialogFragment = (DialogFragment) fragment;
                if (dialogFragment.isVisible() && "NeutralDialog".equals(dialogFragment.getTag())) {
                    dialogFragment.dismiss();
                }
            }
        }
        // The full reload resets all visibilities and refetches, exactly as a successful
        // calculate, remove or announce does.
        reload();
    }
}
