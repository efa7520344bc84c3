/*
 * Shows the support contacts and lets the user send a support message for the current building.
 * initViews builds three clickable texts: a note whose middle part opens the FAQ page in
 * WebViewActivity, a phone number that opens the dialer, and an email address that opens a mail
 * app chooser. The send button opens a two-input dialog. Its onSubmit stores the dialog and the
 * entered texts in fields, and sendTask reads those fields when it runs, so they must be set
 * before execute. The dialog is dismissed only when the server reports a true status.
 */
package com.quatalor.app.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quatalor.app.data.BackendService;
import com.quatalor.app.exception.AppException;
import com.quatalor.app.exception.ResponseException;
import com.quatalor.app.old.R;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.service.webservice_domain.AbstractWebResult;
import com.quatalor.app.util.BaseTask;
import com.quatalor.app.util.AsyncTaskRunner;
import com.quatalor.app.util.DialogHelper;
import com.quatalor.app.widgets.dialog.TwoInputDialog;

import java.util.concurrent.ExecutionException;

public class SupportFragment extends BaseFragment {
	/**
	 * May be null, and doWork allows for that when picking the unit id.
	 */
	private Buildings building;
	private SupportActivity activity;
	/**
	 * These are set together by onSubmit just before sendTask runs. The task reads them from here
	 * instead of taking parameters.
	 */
	private DialogInterface ticketDialog;
	private String ticketTitle;
	private String ticketText;
	private String ticketContact;
	
	private AsyncTaskRunner sendTask = new AsyncTaskRunner() {
		@Override
		public BaseTask createTask() {
			return new BaseTask<AbstractWebResult>(activity, R.string.sending_ticket, this) {
				@Override
				public AbstractWebResult doWork() throws ResponseException, AppException, InterruptedException, ExecutionException {
					// The building may be null, and a manager building has no resident unit id; both
					// cases send 0 as the contact endpoint's unit.
					int unitId = building != null && building.getResidentUnitId() != null ? building.getResidentUnitId() : 0;
					return BackendService.getInstance(activity).sendTicket(building, unitId, ticketTitle, ticketText, ticketContact);
				}

				@Override
				public void onTaskCancel() {
				}
	
				// Any server message is shown. On a false status the dialog stays open with the
				// user's input so they can send again.
				@Override
				public void onResult(AbstractWebResult result) {
					if (result != null
							&& result.getResponse() != null) {
						if (result.getResponse().getMessage() != null)
							DialogHelper.getInstance(activity).showNeutralDialog(getFragmentManager(), result.getResponse().getMessage().getTitle(), result.getResponse().getMessage().getText(), true, true, null, null);
						if (result.getResponse().getStatus()) {
							ticketDialog.dismiss();
						}
					}
				}
			};
		}
	};

	private void showTicketDialog() {
		// The listener below gets the dialog handle along with the title, text and contact the
		// user entered.
		DialogHelper.getInstance(activity).showTwoInputDialogFromResources(
				getFragmentManager(),
				R.string.support_dialog_title,
				R.string.support_dialog_text,
				false,
				false,
				R.string.support_dialog_title_edit_hint,
				R.string.support_dialog_text_edit_hint,
				true,
				R.string.support_dialog_button_text,
				R.string._return,
				new TwoInputDialog.TwoInputListener() {
					@Override
					public void onSubmit(DialogInterface dialog, String ticketTitle, String ticketText, String contact) {
						// Keeps the handle so onResult can dismiss the dialog after a successful
						// send.
						ticketDialog = dialog;
						SupportFragment.this.ticketTitle = ticketTitle;
						SupportFragment.this.ticketText = ticketText;
						ticketContact = contact;
						sendTask.execute();
					}
				});
	}

	private void initViews(View view) {
		TextView supportNote = (TextView) view.findViewById(R.id.support_note);
		TextView phoneSupportLabel = (TextView) view.findViewById(R.id.phone_support_label);
		TextView phoneSupport = (TextView) view.findViewById(R.id.phone_support);
		TextView emailSupportLabel = (TextView) view.findViewById(R.id.email_support_label);
		TextView emailSupport = (TextView) view.findViewById(R.id.email_support);
		Button sendTicket = (Button) view.findViewById(R.id.send_ticket);

		DialogHelper.getInstance(activity).applyTypeface(view, DialogHelper.FontType.IranSansLight);
		phoneSupportLabel.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
		emailSupportLabel.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
		sendTicket.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));

		// The span is set on part 2 while it is the whole text. Because it is exclusive at both
		// ends, text later inserted at its start or appended at its end stays outside it. Example:
		// parts "Read", "the FAQ", " first" give "Read the FAQ first" with only "the FAQ"
		// clickable.
		SpannableStringBuilder supportNoteSb = new SpannableStringBuilder(getString(R.string.support_note_part_2));
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, WebViewActivity.class);
				intent.putExtra("ACTIVITY_TITLE", getString(R.string.faq_title));
				intent.putExtra("URL_TO_LOAD", getString(R.string.faq_url));
				startActivity(intent);
			}
		};
		supportNoteSb.setSpan(clickableSpan, 0, supportNoteSb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// " " is inserted at 0 first and then part 1 in front of it, giving part 1, a space, then
		// part 2.
		supportNoteSb.insert(0, " ").insert(0, getString(R.string.support_note_part_1));
		supportNoteSb.append(getString(R.string.support_note_part_3));
		supportNote.setText(supportNoteSb);
		// Without LinkMovementMethod the TextView passes no taps to its ClickableSpan.
		supportNote.setMovementMethod(LinkMovementMethod.getInstance());


		SpannableStringBuilder phoneSupportSb = new SpannableStringBuilder(getString(R.string.phone_support_number));
		clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_DIAL);
				// The dialed number comes from a different resource than the displayed text, so
				// the two can differ in format.
				intent.setData(Uri.parse("tel:" + getString(R.string.phone_support_global_number)));
				startActivity(intent);
			}
		};
		phoneSupportSb.setSpan(clickableSpan, 0, phoneSupportSb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		phoneSupport.setText(phoneSupportSb);
		phoneSupport.setMovementMethod(LinkMovementMethod.getInstance());

		SpannableStringBuilder emailSupportSb = new SpannableStringBuilder(getString(R.string.email_support_email));
		clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("mailto:" + getString(R.string.email_support_email)));
				// The chooser lets the user pick the mail app each time instead of opening a
				// default one.
				startActivity(Intent.createChooser(intent, getString(R.string.email_app_chooser_title)));
			}
		};
		emailSupportSb.setSpan(clickableSpan, 0, emailSupportSb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		emailSupport.setText(emailSupportSb);
		emailSupport.setMovementMethod(LinkMovementMethod.getInstance());

		sendTicket.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showTicketDialog();
			}
		});
	}

	@Override
	public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Throws when hosted elsewhere, because getBuildings is taken from SupportActivity.
		if (getActivity() != null && getActivity() instanceof SupportActivity) {
			activity = (SupportActivity) getActivity();
		} else {
			throw new IllegalStateException(SupportFragment.class.getName() + " belong to " + SupportActivity.class.getName());
		}
		// The result may be null, and doWork then sends a unit id of 0.
		building = activity.getBuildings(false);
		View view = inflater.inflate(R.layout.fragment_support, container, false);
		initViews(view);
		return view;
	}

	@Override
	public int getTitleResId() {
		return R.string.activity_title_support;
	}

	@Override
	public String getFragmentName() {
		return "Support";
	}
}
