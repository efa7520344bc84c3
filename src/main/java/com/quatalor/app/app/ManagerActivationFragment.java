/*
 * Lets a manager enter an activation code inside StartActivity. activateTask sends the code to
 * BackendService, shows any server message and, on success, shows a snackbar and calls
 * activity.retry. A countdown shows the time left until 30 minutes after the last activation
 * request stored in AppPreferences. When more than one request attempt is recorded, a dialog
 * offers to dial the support number. onDestroy cancels the countdown.
 */
package com.quatalor.app.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quatalor.app.data.BackendService;
import com.quatalor.app.exception.AppException;
import com.quatalor.app.exception.ResponseException;
import com.quatalor.app.old.R;
import com.quatalor.app.service.webservice_domain.AbstractWebResult;
import com.quatalor.app.service.webservice_domain.ActivationResult_Get;
import com.quatalor.app.util.AppPreferences;
import com.quatalor.app.util.AsyncTaskRunner;
import com.quatalor.app.util.BaseTask;
import com.quatalor.app.util.DialogHelper;

import java.util.concurrent.ExecutionException;

public class ManagerActivationFragment extends BaseFragment {
    private StartActivity activity;

    private EditText activationCodeField;
    private TextView timerView;
    /**
     * Held so that onDestroy can cancel it. It stays null when startTimer found no time left.
     */
    private CountDownTimer countDownTimer;

    private AsyncTaskRunner activateTask = new AsyncTaskRunner() {
        @Override
        protected BaseTask createTask() {
            return new BaseTask<AbstractWebResult<ActivationResult_Get>>(activity, R.string.activating, activateTask) {

                @Override
                public AbstractWebResult<ActivationResult_Get> doWork() throws ResponseException, AppException, InterruptedException, ExecutionException {
                    // The code is read from the field when doWork runs, not when the button is
                    // clicked.
                    return BackendService.getInstance(activity).activate(activationCodeField.getText().toString());
                }

                @Override
                public void onResult(AbstractWebResult<ActivationResult_Get> result) {
                    // A server message is shown whatever the status, but retry runs only when the
                    // status is true.
                    if (result != null && result.getResponse() != null) {
                        if (result.getResponse().getMessage() != null) {
                            DialogHelper.getInstance(activity).showNeutralDialog(getFragmentManager(), result.getResponse().getMessage().getTitle(), result.getResponse().getMessage().getText(), true, true, null, null);
                        }

                        if (result.getResponse().getStatus()) {
                            DialogHelper.getInstance(activity).makeSnackbar(activity, R.string.logged_in_successfully, Snackbar.LENGTH_SHORT).show();
                            activity.retry();
                        }
                    }
                }

                @Override
                public void onTaskCancel() {

                }
            };
        }
    };

    private void startTimer() {
        // Counts down 30 minutes from the last activation request
        long timerCount = AppPreferences.getInstance(activity).getLastActivationRequestTimeForManager() + 1800000L - System.currentTimeMillis();

        // Once the window has passed, the timer view is hidden and no CountDownTimer is created.
        if (timerCount <= 0) {
            timerView.setVisibility(View.GONE);
        } else {
            countDownTimer = new CountDownTimer(timerCount, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // This shows minutes, then seconds within the minute. For example, 125000 ms
                    // gives 125000 / 60000 = 2 and 125 % 60 = 5, which is shown as 02:05.
                    timerView.setText(String.format("%02d:%02d", millisUntilFinished / 60000, (millisUntilFinished / 1000) % 60));
                }

                @Override
                public void onFinish() {
                    timerView.setVisibility(View.GONE);
                }
            }.start();
        }
    }

    private void cancelTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    private void initViews(View view) {
        activationCodeField = (EditText) view.findViewById(R.id.activation_code);
        timerView = (TextView) view.findViewById(R.id.timer);
        Button activateButton = (Button) view.findViewById(R.id.activate);

        DialogHelper.getInstance(activity).applyTypeface(view, DialogHelper.FontType.IranSansLight);

        activateButton.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));

        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty code is rejected locally, without a request.
                if (activationCodeField.getText().length() == 0) {
                    DialogHelper.getInstance(activity).showNeutralDialogFromResources(getFragmentManager(), -1, R.string.error_activation_code_cant_be_empty, true, true, -1, null);
                } else {
                    activateTask.execute();
                }
            }
        });

        startTimer();

        // This check runs every time the views are built, so the dialog shows again on each
        // recreation while the count stays above 1.
        if (AppPreferences.getInstance(activity).getActivationRequestAttemptCount() > 1) {
            DialogHelper.getInstance(activity).showTwoButtonDialog(
                    getFragmentManager(),
                    getString(R.string.activation_attempt_failed_support_title),
                    String.format(getString(R.string.activation_attempt_failed_support_text),
                            AppPreferences.getInstance(activity).getActivationRequestAttemptCount(),
                            getString(R.string.phone_support_number)
                    ),
                    true,
                    true,
                    getString(R.string.make_call_to_quatalor_support),
                    getString(R.string._return),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // ACTION_DIAL only opens the dialer with the number filled in, so
                                // no call permission is needed.
                                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.phone_support_global_number))));
                            }
                        }
                    }
            );
        }

        activity.bindIntroView(this, view);
    }

    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getActivity() == null || !(getActivity() instanceof StartActivity)) {
            throw new IllegalStateException(ManagerActivationFragment.class.getName() + " belong to " + StartActivity.class.getName());
        } else {
            activity = (StartActivity) getActivity();
        }

        // Going back by pulling and the toolbar are both turned off before the view is inflated.
        setPullToBackEnabled(false);
        setToolbarVisible(false);

        View content = inflater.inflate(R.layout.fragment_manager_activation, container, false);
        initViews(content);
        return content;
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled first so that no further tick or finish callbacks update
        // timerView after the fragment is gone.
        cancelTimer();
        super.onDestroy();
    }

    @Override
    public String getFragmentName() {
        return "ManagerActivation";
    }
}
