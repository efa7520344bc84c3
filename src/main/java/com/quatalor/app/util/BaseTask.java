/*
 * Runs a unit of work off the main thread and turns its outcome into UI: onPreExecute shows a
 * progress dialog, doInBackground calls doWork and captures any exception instead of letting it
 * escape, and onPostExecute dismisses the dialog and either hands the result to onResult or shows
 * an error chosen by the exception's type or its direct cause. Retry buttons ask the
 * AsyncTaskRunner callback to execute again, and cancel paths call onTaskCancel. When showDialog
 * is false, none of the dialog or error handling runs and onResult gets the result directly, which
 * is null after a failure.
 */
package com.quatalor.app.util;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.quatalor.app.app.BaseActivity;
import com.quatalor.app.app.BaseDrawerActivity;
import com.quatalor.app.app.StartActivity;
import com.quatalor.app.exception.AppException;
import com.quatalor.app.exception.ResponseException;
import com.quatalor.app.old.R;
import com.quatalor.app.service.webservice_domain.AbstractWebResult;
import com.quatalor.app.widgets.dialog.ProgressDialog;

import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public abstract class BaseTask<Result> extends AsyncTask<Object, Void, Result> {

    private int messageResId;
    private AsyncTaskRunner callback;
    /**
     * Set by doInBackground when doWork throws; onPostExecute tests it before looking at the
     * result.
     */
    private Exception exception = null;
    /**
     * May be null only when showDialog is false.
     */
    private BaseActivity activity;
    private ProgressDialog progressDialog;
    private boolean showDialog;

    /**
     * Shows the progress dialog by default, so baseActivity must not be null.
     */
    public BaseTask(final BaseActivity baseActivity, int messageResId, AsyncTaskRunner callback) {
        this(baseActivity, messageResId, callback, true);
    }

    /**
     * Rejects a missing activity up front when a dialog is requested, since onPreExecute and every
     * error path need it.
     */
    public BaseTask(final BaseActivity baseActivity, int messageResId, AsyncTaskRunner callback, boolean showDialog) {
        if (showDialog && baseActivity == null)
            throw new IllegalArgumentException("BaseActivity param required when showDialog is true");
        this.activity = baseActivity;
        this.messageResId = messageResId;
        this.callback = callback;
        this.showDialog = showDialog;
    }

    /**
     * Runs on the background thread; anything it throws is caught in doInBackground rather than
     * propagated.
     */
    public abstract Result doWork() throws ResponseException, AppException, InterruptedException, SQLException, ExecutionException;

    @Override
    protected Result doInBackground(Object... params) {
        try {
            return doWork();
        } catch (Exception e) {
            exception = e;
            e.printStackTrace();
            // A null result with exception set is treated as failure, while a null result returned
            // by doWork alone still reaches onResult.
            return null;
        }
    }

    public abstract void onTaskCancel();

    public abstract void onResult(Result result);

    /**
     * Usable only when showDialog is true, because progressDialog is created in onPreExecute only
     * in that case.
     */
    public void updateProgress(float progress) {
        progressDialog.updateProgress(progress);
    }

    @Override
    protected void onPostExecute(final Result result) {
        // For a hidden activity the activity is flagged for recreation and the outcome is
        // discarded: the progress dialog is not dismissed here and neither onResult nor
        // onTaskCancel runs.
        if (activity != null && !activity.isVisible()) {
            activity.markRecreateNeeded();
            return;
        }

        if (showDialog) {
            try {
                // Dismissal failures are swallowed so the outcome is still delivered.
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (exception == null) {

                    if (result != null) {
                        // Web results carry update information; activity must be a
                        // BaseDrawerActivity here, otherwise the cast throws, the outer catch
                        // prints it and onResult is skipped.
                        if (result instanceof AbstractWebResult) {
                            AbstractWebResult abstractWebResult = (AbstractWebResult) result;
                            AppUpdater.getInstance().checkUpdateWithVersion((BaseDrawerActivity) activity,
                                    abstractWebResult.getUpdateVersionCode(),
                                    abstractWebResult.isUpdateMandatory());
                        }
                    }

                    onResult(result);


                } else if (exception instanceof AppException || (exception.getCause() != null && (exception.getCause() instanceof AppException))) {
                    // An AppException, direct or as the direct cause, is handled as an invalid
                    // token: after the toast every activity in the task is finished, the
                    // remove-all-data flag is set, and StartActivity is launched; onResult is not
                    // called.
                    DialogHelper.getInstance(activity).makeToastFromResource(activity, R.string.token_invalid_message, Toast.LENGTH_LONG).show();

                    ActivityCompat.finishAffinity(activity);

                    AppPreferences.getInstance(activity).setRemoveAllData(true);

                    // makeRestartActivityTask clears the existing task and starts StartActivity as
                    // its root.
                    Intent intent = Intent.makeRestartActivityTask(new Intent(activity, StartActivity.class).getComponent());
                    activity.startActivity(intent);


                } else if (exception instanceof ResponseException || (exception.getCause() != null && (exception.getCause() instanceof ResponseException))) {
                    // Taken from the exception itself or its direct cause; a ResponseException
                    // nested deeper falls through to the general branch.
                    ResponseException responseException = (exception instanceof ResponseException) ?
                            (ResponseException) exception :
                            (ResponseException) exception.getCause();

                    // Title and text come from the server response's message; retry asks the
                    // callback to run the work again, since an AsyncTask instance can execute only
                    // once.
                    DialogHelper.getInstance(activity).showNeutralDialogWithCancel(activity.getSupportFragmentManager(),
                            responseException.getResponse().getMessage().getTitle(),
                            responseException.getResponse().getMessage().getText(),
                            true, true, activity.getString(R.string.retry), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callback.execute();
                                }
                            }, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    onTaskCancel();
                                }
                            });

                } else if (exception instanceof UnknownHostException || (exception.getCause() != null && (exception.getCause() instanceof UnknownHostException))) {
                    // Unknown host and timeout get the same three-button dialog: positive retries
                    // through the callback, neutral clears the session before cancelling, and
                    // negative or dismissing only cancels.
                    DialogHelper.getInstance(activity).showThreeButtonDialogWithCancel(activity.getSupportFragmentManager(),
                            activity.getString(R.string.connection_error_title),
                            activity.getString(R.string.connection_error_content),
                            true, true,
                            activity.getString(R.string.retry),
                            activity.getString(R.string.cancel),
                            activity.getString(R.string.settings),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            callback.execute();
                                            break;
                                        case DialogInterface.BUTTON_NEUTRAL:
                                            SessionHelper.clearSession(activity);
                                            onTaskCancel();
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            onTaskCancel();
                                            break;
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    onTaskCancel();
                                }
                            });
                } else if (exception instanceof TimeoutException || (exception.getCause() != null && (exception.getCause() instanceof TimeoutException))) {
                    // Identical handling to the unknown-host branch.
                    DialogHelper.getInstance(activity).showThreeButtonDialogWithCancel(activity.getSupportFragmentManager(),
                            activity.getString(R.string.connection_error_title),
                            activity.getString(R.string.connection_error_content),
                            true, true,
                            activity.getString(R.string.retry),
                            activity.getString(R.string.cancel),
                            activity.getString(R.string.settings),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            callback.execute();
                                            break;
                                        case DialogInterface.BUTTON_NEUTRAL:
                                            SessionHelper.clearSession(activity);
                                            onTaskCancel();
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            onTaskCancel();
                                            break;
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    onTaskCancel();
                                }
                            });
                } else {
                    // Fallback for any other exception: the text joins the general error string,
                    // the exception message and, on a new line, the cause's message; a null
                    // message is printed as "null".
                    DialogHelper.getInstance(activity).showNeutralDialogWithCancel(activity.getSupportFragmentManager(), null,
                            activity.getString(R.string.general_error) +
                                    exception.getMessage() +
                                    (exception.getCause() != null ? "\n" + exception.getCause().getMessage() : ""),
                            true, true, activity.getString(R.string.retry), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callback.execute();
                                }
                            }, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    onTaskCancel();
                                }
                            });
                }
            } catch (Exception e) {
                // Any failure while building or showing these dialogs is only printed, so the task
                // then ends without further feedback.
                e.printStackTrace();
            }
        } else {
            // Without dialogs, errors are not reported here: onResult receives null after a
            // failure and must handle it.
            onResult(result);
        }
    }

    @Override
    protected void onPreExecute() {
        if (showDialog) {
            // Created before show is attempted, so updateProgress and the dismiss call have a
            // dialog object even if show throws.
            progressDialog = ProgressDialog.newInstance(activity.getString(messageResId), false);
            try {
                // show can throw, for example once the activity's state has been saved; the error
                // is printed and the task still runs.
                progressDialog.show(activity.getSupportFragmentManager(), "ProgressDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
