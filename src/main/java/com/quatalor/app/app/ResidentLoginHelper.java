/*
 * Logs a resident into a building by its code, keeping its state in static fields. login stores
 * the activity, code and callback, then either runs loginLoader at once or, for a negative code,
 * first asks for the code in a numeric input dialog. loginLoader calls
 * BackendService.loginResident; any server message is shown in a dialog, and a true status
 * dismisses the input dialog, shows a snackbar and passes the building to the callback. Because
 * the fields are static, a second login call replaces the activity, code and callback that a later
 * task reads.
 */
package com.quatalor.app.app;

import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.util.Pair;

import com.quatalor.app.data.BackendService;
import com.quatalor.app.exception.AppException;
import com.quatalor.app.exception.ResponseException;
import com.quatalor.app.old.R;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.service.webservice_domain.AbstractWebResult;
import com.quatalor.app.service.webservice_domain.LoginResident_Post;
import com.quatalor.app.util.AsyncTaskRunner;
import com.quatalor.app.util.BaseTask;
import com.quatalor.app.util.DialogHelper;
import com.quatalor.app.util.StringUtils;
import com.quatalor.app.widgets.dialog.NumericInputDialog;

import java.sql.SQLException;
import java.util.concurrent.ExecutionException;

public class ResidentLoginHelper {

    /**
     * Called only when the response status is true and a building came back.
     */
    public interface LoginCallback {
        void onLoggedIn(Buildings building);
    }

    /**
     * Assigned only in the numeric dialog's onInput, so a successful login can close the input
     * dialog.
     */
    private static DialogInterface dialog;
    private static BaseDrawerActivity activity;
    private static LoginCallback callback;
    private static int buildingCode;

    private static AsyncTaskRunner loginLoader = new AsyncTaskRunner() {
        @Override
        public BaseTask createTask() {
            return new BaseTask<Pair<AbstractWebResult<LoginResident_Post>, Buildings>>(activity, R.string.login_building_as_resident, this) {
                @Override
                public Pair<AbstractWebResult<LoginResident_Post>, Buildings> doWork() throws ResponseException, AppException, InterruptedException, SQLException, ExecutionException {
                    return BackendService.getInstance(activity).loginResident(buildingCode);
                }

                @Override
                public void onResult(Pair<AbstractWebResult<LoginResident_Post>, Buildings> result) {
                    // A null pair or a null web result shows nothing. Any server message is shown
                    // whatever the status, so both failure and success texts reach the user.
                    if (result != null && result.first != null) {
                        if (result.first.getResponse().getMessage() != null) {
                            DialogHelper.getInstance(activity).showNeutralDialog(activity.getSupportFragmentManager(), result.first.getResponse().getMessage().getTitle(), result.first.getResponse().getMessage().getText(), true, true, null, null);
                        }
                        // On failure the input dialog stays open, so the user can correct the code
                        // and submit it again.
                        if (result.first.getResponse().getStatus()) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            DialogHelper.getInstance(activity).makeSnackbar(activity, R.string.logged_in_successfully, Snackbar.LENGTH_SHORT).show();
                            if (callback != null && result.second != null)
                                callback.onLoggedIn(result.second);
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
     * A negative buildingCode means no code is known yet and it must be asked for; zero or more is
     * sent to the backend directly.
     */
    public static void login(@NonNull BaseDrawerActivity activity, int buildingCode, @Nullable LoginCallback callback) {
        ResidentLoginHelper.activity = activity;
        ResidentLoginHelper.buildingCode = buildingCode;
        ResidentLoginHelper.callback = callback;
        if (buildingCode < 0) {
            DialogHelper.getInstance(activity).showNumericInputDialogFromResources(activity.getSupportFragmentManager(), R.string.login_building_as_resident_dialog_title,
                    R.string.login_building_as_resident_dialog_text, false, false, R.string.login_building_as_resident_hint, R.string.login_building_as_resident_button,
                    R.string.cancel, new NumericInputDialog.NumericInputListener() {
                        @Override
                        public void onInput(DialogInterface dialog, String result) {
                            // The typed code replaces the stored negative one before the task
                            // runs, since doWork reads the static field.
                            ResidentLoginHelper.buildingCode = StringUtils.parseInt(result);
                            ResidentLoginHelper.dialog = dialog;
                            ResidentLoginHelper.loginLoader.execute();
                        }
                    });
        } else
            loginLoader.execute();
    }
}
