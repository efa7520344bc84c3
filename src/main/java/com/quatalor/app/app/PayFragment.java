/*
 * Shows the charge summary for the resident unit of a PayActivity's building, and opens the
 * payment gateway page. createContentView checks the host, reads the building, leaves when there
 * is no unit, and binds the views. Every onResume hides the content, resets the sections to
 * visible and runs paymentTask. On success that task fills in the current charge, fine percent,
 * deadline, belated charge, total fine, wage and payable value. It enables the pay button only
 * when something is payable, shows a hint, and loads a bank logo chosen by the gateway id.
 * Cancelling the fetch leaves the screen.
 */
package com.quatalor.app.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatalor.app.data.BackendService;
import com.quatalor.app.exception.AppException;
import com.quatalor.app.exception.ResponseException;
import com.quatalor.app.old.R;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.service.webservice_domain.AbstractWebResult;
import com.quatalor.app.service.webservice_domain.PayInfo_Get;
import com.quatalor.app.service.webservice_domain.PayInfo_Web;
import com.quatalor.app.util.AppPreferences;
import com.quatalor.app.util.AsyncTaskRunner;
import com.quatalor.app.util.BaseTask;
import com.quatalor.app.util.DialogHelper;
import com.quatalor.app.util.StringUtils;
import com.quatalor.app.widgets.ThousandsSeparatorWatcher;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.concurrent.ExecutionException;

public class PayFragment extends BaseFragment {
    /**
     * The host activity, stored in createContentView. It is the Context for the backend, the
     * dialogs and the preferences, and it is the target of popOrExit.
     */
    private PayActivity activity;
    /**
     * The building read from the host. It is null when the view was never built, and onResume
     * checks this before it touches any view.
     */
    private Buildings building;
    /**
     * The content container. It is hidden on each resume and shown again only after a successful
     * fetch, so old numbers never show while a new load runs.
     */
    private LinearLayout rootLayout;
    private TextView currentChargeTitleView;
    private TextView finePercentView;
    private TextView deadlineView;
    /**
     * Each parent holds one label and value row and is shown or hidden as a whole.
     */
    private LinearLayout currentChargeParent;
    private TextView currentChargeView;
    private TextView currentChargeLabelView;
    private LinearLayout belatedChargeParent;
    private TextView belatedChargeView;
    private LinearLayout totalFineParent;
    private TextView totalFineView;
    private LinearLayout wageParent;
    private TextView wageView;
    private TextView payableValueView;
    private ImageView bankLogoView;
    /**
     * Enabled and given a listener only when the payable value is above zero.
     */
    private Button payButton;
    private AsyncTaskRunner paymentTask = new AsyncTaskRunner() {
        @Override
        protected BaseTask createTask() {
            return new BaseTask<AbstractWebResult<PayInfo_Get>>(activity, R.string.get_pay_info, paymentTask) {
                @Override
                public void onTaskCancel() {
                    // Cancelling the load leaves the screen, since there would be nothing to show.
                    activity.popOrExit();
                }

                @Override
                public AbstractWebResult<PayInfo_Get> doWork() throws ResponseException, AppException, InterruptedException, ExecutionException {
                    // Sends both the building and its resident unit id. The unit id is known to be
                    // non-null here, because onResume does not run the task without it.
                    return BackendService.getInstance(activity).fetchPayments(building, building.getResidentUnitId());
                }

                @Override
                public void onResult(AbstractWebResult<PayInfo_Get> result) {
                    if (result != null) {
                        // A server message is shown whether the status is true or false. The data
                        // below is used only when the status is true.
                        if (result.getResponse().getMessage() != null) {
                            DialogHelper.getInstance(activity).showNeutralDialog(getFragmentManager(), result.getResponse().getMessage().getTitle(), result.getResponse().getMessage().getText(), true, true, null, null);
                        }
                        if (result.getResponse().getStatus() && result.getData() != null) {
                            // The content becomes visible only on this success path, so a failed
                            // fetch keeps it hidden.
                            rootLayout.setVisibility(View.VISIBLE);
                            ///////////////////////////// currentCharge ////////////////////////////////////
                            final PayInfo_Web payInfo = result.getData().getPayInfo();
                            // The charge arrives as a string and is parsed with
                            // StringUtils.toLong. The current charge section appears only when the
                            // parsed value is above zero.
                            if (StringUtils.toLong(payInfo.getCurrentCharge()) > 0) {
                                currentChargeTitleView.setVisibility(View.VISIBLE);
                                currentChargeParent.setVisibility(View.VISIBLE);
                                String currentChargeLabel = getString(R.string.current_charge_label_prefix) + " " + payInfo.getMonth();
                                // The title is the label minus its last character, so a
                                // 10-character label gives a 9-character title. The full label
                                // goes to the row beside the amount.
                                currentChargeTitleView.setText(currentChargeLabel.substring(0, currentChargeLabel.length() - 1));
                                currentChargeLabelView.setText(currentChargeLabel);
                                // The amount gets thousands separators first and is then placed
                                // into the currency template.
                                currentChargeView.setText(String.format(getString(R.string.formatted_currency), ThousandsSeparatorWatcher.formatWithSeparators(payInfo.getCurrentCharge())));
                            } else {
                                currentChargeTitleView.setVisibility(View.GONE);
                                currentChargeParent.setVisibility(View.GONE);
                            }
                            //////////////////////////////// finePercent //////////////////////////////////
                            CharSequence finePercentText = null;
                            // StringUtils.toFloat turns the value into a float, and String.valueOf
                            // prints that float. A server value of "3" becomes "3.0%", and "2.5"
                            // becomes "2.5%". For 0 or below the text stays null, and
                            // setTextAndVisibility receives that null.
                            float finePercent = StringUtils.toFloat(payInfo.getPercentFines());
                            if (finePercent > 0) {
                                SpannableStringBuilder colorfulText = new SpannableStringBuilder(String.valueOf(finePercent) + "%");
                                // Only the number and percent sign are colored, because the span
                                // is set before the postfix is joined on.
                                colorfulText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_1)), 0, colorfulText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                finePercentText = TextUtils.concat(colorfulText, " ", getString(R.string.fine_percent_postfix));
                            }
                            DialogHelper.getInstance(activity).setTextAndVisibility(finePercentView, finePercentText, finePercentView);
                            //////////////////////////////// deadline /////////////////////////////////////
                            CharSequence deadlineText = null;
                            // The deadline uses the same test as the current charge section, so
                            // the two appear together.
                            if (StringUtils.toLong(payInfo.getCurrentCharge()) > 0) {
                                // A deadline of 0 shows the today string with no postfix. A value
                                // of 5 shows 5 with the normal postfix. A value of -3 shows 3 with
                                // the negative postfix, so the sign picks the wording and the
                                // number is always positive.
                                String deadlineDays = payInfo.getDeadline() == 0 ? getString(R.string.today) : String.valueOf(Math.abs(payInfo.getDeadline()));
                                SpannableStringBuilder colorfulText = new SpannableStringBuilder(deadlineDays);
                                colorfulText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_1)), 0, colorfulText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                // Two inserts at index 0 give prefix, space, days. The colored
                                // span stays on the days, because text inserted at an exclusive
                                // start lands before it.
                                colorfulText.insert(0, " ").insert(0, getString(R.string.pay_deadline_prefix));
                                if (payInfo.getDeadline() > 0) {
                                    colorfulText.append(' ').append(getString(R.string.pay_deadline_postfix));
                                } else if (payInfo.getDeadline() < 0) {
                                    colorfulText.append(' ').append(getString(R.string.pay_negative_deadline_postfix));
                                }
                                deadlineText = colorfulText;
                            }
                            DialogHelper.getInstance(activity).setTextAndVisibility(deadlineView, deadlineText, deadlineView);
                            //////////////////////////////// belatedCharge ////////////////////////////////
                            if (StringUtils.toLong(payInfo.getPayableValue()) > 0) {
                                belatedChargeParent.setVisibility(View.VISIBLE);
                                totalFineParent.setVisibility(View.VISIBLE);
                                wageParent.setVisibility(View.VISIBLE);
                                belatedChargeView.setText(String.format(getString(R.string.formatted_currency), ThousandsSeparatorWatcher.formatWithSeparators(payInfo.getBelatedCharge())));
                                totalFineView.setText(String.format(getString(R.string.formatted_currency), ThousandsSeparatorWatcher.formatWithSeparators(payInfo.getTotalFine())));
                                wageView.setText(String.format(getString(R.string.formatted_currency), ThousandsSeparatorWatcher.formatWithSeparators(payInfo.getWage())));
                                payButton.setEnabled(true);
                                // The listener captures payInfo from this result. A later fetch
                                // replaces it with a listener bound to the newer redirect URL.
                                payButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        openRedirectUrl(payInfo.getRedirect());
                                    }
                                });
                            } else {
                                belatedChargeParent.setVisibility(View.GONE);
                                totalFineParent.setVisibility(View.GONE);
                                wageParent.setVisibility(View.GONE);
                                // With nothing payable the button is only disabled. No new
                                // listener is set here.
                                payButton.setEnabled(false);
                            }
                            // The payable value is always written, even when it is zero, so the
                            // total row is never left blank.
                            payableValueView.setText(String.format(getString(R.string.formatted_currency), ThousandsSeparatorWatcher.formatWithSeparators(payInfo.getPayableValue())));
                            ///////////////////////////////////////////////////////////////////////////////
                            if(AppPreferences.getInstance(activity).isHintUnitResidentOnlinePayment()) {
                                DialogHelper.getInstance(activity).showHintDialogFromResources(getFragmentManager(), R.string.hints_title, R.string.hint_resident_online_payment, false, true, -1, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppPreferences.getInstance(activity).setHintUnitResidentOnlinePayment(false);
                                    }
                                });
                            }
                            // bank logo chosen by the payment gateway id
                            PayInfo_Get.IPGInfo ipgInfo = result.getData().getIPG();
                            // Gateway ids 1, 2 and 3 map to bundled logos. Any other id, or a
                            // missing gateway, leaves this null and clears the image.
                            Integer logoRes = null;
                            if (ipgInfo != null) {
                                switch (ipgInfo.getId()) {
                                    case 1:
                                        logoRes = R.drawable.ipg_1;
                                        break;
                                    case 2:
                                        logoRes = R.drawable.ipg_2;
                                        break;
                                    case 3:
                                        logoRes = R.drawable.ipg_3;
                                        break;

                                }
                            }
                            if (logoRes == null) {
                                bankLogoView.setImageDrawable(null);
                            } else {
                                // Picasso loads the bundled drawable scaled to fit inside the
                                // view's bounds, with no placeholder while it loads.
                                RequestCreator request = Picasso.with(getContext()).load(logoRes);
                                request.noPlaceholder();
                                request.fit();
                                request.centerInside();
                                request.into(bankLogoView);
                            }
                        }
                    }
                }
            };
        }
    };

    /**
     * Every exception from the view intent, for example when no installed app can open the URL,
     * becomes a long toast instead of a crash.
     */
    private void openRedirectUrl(String redirectUrl) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl)));
        } catch (Exception e) {
            DialogHelper.getInstance(activity).makeToastFromResource(activity, R.string.error_browser_not_found, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Fails fast for any other host, because the cast and popOrExit need a PayActivity.
        if (getActivity() == null || !(getActivity() instanceof PayActivity)) {
            throw new IllegalStateException(PayFragment.class.getName() + " belong to " + PayActivity.class.getName());
        }
        activity = (PayActivity) getActivity();
        building = activity.getBuildings(true);
        if (building == null) {
            // Returning null builds no views, so the view fields stay unset. The check in onResume
            // skips all work in this case.
            return null;
        }
        // A missing unit leaves the screen, but the view is still built.
        if (building.getResidentUnitId() == null) {
            activity.popOrExit();
        }
        final View rootView = inflater.inflate(R.layout.fragment_pay, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a building (no view) or a unit the screen is being left, so nothing is fetched.
        if (building == null || building.getResidentUnitId() == null) return;
        // The visibility is reset on every resume, so each fetch starts from hidden content with
        // every section visible. onResult then hides what the new data does not need.
        rootLayout.setVisibility(View.GONE);
        currentChargeTitleView.setVisibility(View.VISIBLE);
        currentChargeParent.setVisibility(View.VISIBLE);
        belatedChargeParent.setVisibility(View.VISIBLE);
        totalFineParent.setVisibility(View.VISIBLE);
        wageParent.setVisibility(View.VISIBLE);
        // The fetch runs on every resume, so returning from the gateway page in a browser loads
        // fresh amounts.
        paymentTask.execute();
    }

    @Override
    public int getTitleResId() {
        return R.string.activity_title_pay;
    }

    @Override
    public String getFragmentName() {
        return "Pay";
    }

    /**
     * Binds every view field. This must run before onResume or onResult touch any of them.
     */
    private void initViews(View rootView) {
        rootLayout = (LinearLayout) rootView.findViewById(R.id.root_layout);
        currentChargeTitleView = (TextView) rootView.findViewById(R.id.current_charge_title);
        finePercentView = (TextView) rootView.findViewById(R.id.fine_percent);
        deadlineView = (TextView) rootView.findViewById(R.id.deadline);
        currentChargeParent = (LinearLayout) rootView.findViewById(R.id.current_charge_parent);
        currentChargeView = (TextView) rootView.findViewById(R.id.current_charge);
        currentChargeLabelView = (TextView) rootView.findViewById(R.id.current_charge_label);
        belatedChargeParent = (LinearLayout) rootView.findViewById(R.id.belated_charge_parent);
        belatedChargeView = (TextView) rootView.findViewById(R.id.belated_charge);
        totalFineParent = (LinearLayout) rootView.findViewById(R.id.total_fine_parent);
        totalFineView = (TextView) rootView.findViewById(R.id.total_fine);
        wageParent = (LinearLayout) rootView.findViewById(R.id.wage_parent);
        wageView = (TextView) rootView.findViewById(R.id.wage);
        payableValueView = (TextView) rootView.findViewById(R.id.payable_value);
        bankLogoView = (ImageView) rootView.findViewById(R.id.bank_logo);
        payButton = (Button) rootView.findViewById(R.id.pay);
        // The light typeface goes over the whole tree first. The title and amount views then get
        // the medium typeface through the later calls.
        DialogHelper.getInstance(activity).applyTypeface(rootView, DialogHelper.FontType.IranSansLight);
        currentChargeTitleView.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
        currentChargeView.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
        belatedChargeView.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
        totalFineView.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
        wageView.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
        payableValueView.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
    }
}
