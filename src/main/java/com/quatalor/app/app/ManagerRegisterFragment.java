/*
 * Manager registration screen. The mobile number entered is normalised by PhoneNumberFormatter
 * and, if valid, sent through subscribeLoader to checkSubscription. The result decides whether a
 * server message is shown, whether an activation code is toasted, and whether the activity moves
 * on to manager activation. A terms link opens WebViewActivity, and the view is bound to the
 * activity's intro view like the other start screens.
 */
package com.quatalor.app.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quatalor.app.old.R;
import com.quatalor.app.data.BackendService;
import com.quatalor.app.exception.AppException;
import com.quatalor.app.exception.ResponseException;
import com.quatalor.app.service.webservice_domain.AbstractWebResult;
import com.quatalor.app.service.webservice_domain.SubscriptionResult_Get;
import com.quatalor.app.util.AsyncTaskRunner;
import com.quatalor.app.util.BaseTask;
import com.quatalor.app.util.DialogHelper;
import com.quatalor.app.util.PhoneNumberFormatter;

import java.util.concurrent.ExecutionException;

public class ManagerRegisterFragment extends BaseFragment {
    private StartActivity activity;

    /**
     * Kept as a field because the task's doWork reads it when it runs. The register click assigns
     * it just before execute.
     */
    private String mobileNumber;

    private AsyncTaskRunner subscribeLoader = new AsyncTaskRunner() {
        @Override
        public BaseTask createTask() {
            return new BaseTask<AbstractWebResult<SubscriptionResult_Get>>(activity, R.string.subscribing, this) {
                @Override
                public AbstractWebResult<SubscriptionResult_Get> doWork() throws ResponseException, AppException, InterruptedException, ExecutionException {
                    return BackendService.getInstance(activity).checkSubscription(mobileNumber);
                }

                @Override
                public void onTaskCancel() {

                }

                @Override
                public void onResult(AbstractWebResult<SubscriptionResult_Get> result) {
                    // A null result or null response does nothing. The server's message dialog is
                    // shown whatever the status, so a failed status shows that message and the
                    // screen stays as it is.
                    if (result != null && result.getResponse() != null) {
                        if (result.getResponse().getMessage() != null) {
                            DialogHelper.getInstance(activity).showNeutralDialog(getFragmentManager(), result.getResponse().getMessage().getTitle(), result.getResponse().getMessage().getText(), true, true, null, null);
                        }
                        if (result.getResponse().getStatus()) {
                            // The activation code is toasted only when both data and code are
                            // present. The activation screen is opened on a true status even
                            // without them.
                            if (result.getData() != null && result.getData().getActivationCode() != null) {
                                DialogHelper.getInstance(activity).makeToast(activity, result.getData().getActivationCode(), Toast.LENGTH_LONG).show();
                            }
                            activity.showManagerActivation();
                        }
                    }
                }
            };
        }
    };

    private void initViews(View view) {
        TextView termsAgreement = (TextView) view.findViewById(R.id.terms_agreement);
        final EditText mobileNumberInput = (EditText) view.findViewById(R.id.mobile_number);
        Button register = (Button) view.findViewById(R.id.register);

        DialogHelper.getInstance(activity).applyTypeface(view, DialogHelper.FontType.IranSansLight);
        register.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));

        termsAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The title and the URL both come from string resources and are passed under the
                // keys ACTIVITY_TITLE and URL_TO_LOAD.
                Intent intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("ACTIVITY_TITLE", getString(R.string.terms_title));
                intent.putExtra("URL_TO_LOAD", getString(R.string.terms_url));
                startActivity(intent);
            }
        });

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String formattedNumber = PhoneNumberFormatter.getInstance().format(mobileNumberInput.getText().toString());
                // An empty string from the formatter marks an invalid number. In that case an
                // error dialog is shown, and neither mobileNumber nor the loader is touched.
                if ("".equals(formattedNumber)) {
                    DialogHelper.getInstance(activity).showNeutralDialogFromResources(getFragmentManager(), -1, R.string.error_mobile_number_format_is_invalid, true, true, -1, null);
                } else {
                    mobileNumber = formattedNumber;
                    subscribeLoader.execute();
                }
            }
        });
        activity.bindIntroView(this, view);
    }

    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Any host other than StartActivity is rejected, because the task and the click handlers
        // call its methods through the cast activity.
        if (getActivity() == null || !(getActivity() instanceof StartActivity)) {
            throw new IllegalStateException(ManagerRegisterFragment.class.getName() + " belong to " + StartActivity.class.getName());
        }
        activity = (StartActivity) getActivity();
        setPullToBackEnabled(false);
        setToolbarVisible(false);
        View view = inflater.inflate(R.layout.fragment_manager_register, container, false);
        initViews(view);
        return view;
    }

    @Override
    public String getFragmentName() {
        return "ManagerRegister";
    }
}
