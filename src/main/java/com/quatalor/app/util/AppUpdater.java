/*
 * Decides whether to prompt for an app update and carries the update out. Version numbers are
 * persisted in AppPreferences: checkUpdateWithVersion records the latest and mandatory versions
 * from a caller, while checkUpdate re-evaluates only the stored values. The answer in the dialog
 * either records ignored versions or calls startUpdate. startUpdate first tries the Play Store and
 * otherwise downloads the APK in a background task. That task reads the activity and forceUpdate
 * fields, which startUpdate must set before calling execute.
 */
package com.quatalor.app.util;

import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.quatalor.app.app.BaseDrawerActivity;
import com.quatalor.app.data.BackendService;
import com.quatalor.app.exception.AppException;
import com.quatalor.app.exception.ResponseException;
import com.quatalor.app.old.R;
import com.quatalor.app.service.webservice_domain.APKInfo_Get;
import com.quatalor.app.service.webservice_domain.APKInfo_Web;
import com.quatalor.app.service.webservice_domain.AbstractWebResult;

import java.io.File;
import java.util.concurrent.ExecutionException;

public class AppUpdater {

    /**
     * Created eagerly, so every caller shares the activity and forceUpdate fields below.
     */
    private static AppUpdater instance = new AppUpdater();

    /**
     * Set only by startUpdate just before the download runs; the download task reads both fields
     * when it is created and when it reports back.
     */
    private BaseDrawerActivity activity;
    private boolean forceUpdate;

    private AppUpdater() {
    }

    public static AppUpdater getInstance() {
        return instance;
    }

    /**
     * Mandatory prompt: it cannot be cancelled. Answering no ends the whole process, and answering
     * yes starts a forced update.
     */
    private void showForceUpdateDialog(@NonNull final BaseDrawerActivity activity) {
        DialogHelper.getInstance(activity).showYesNoDialogFromResources(activity.getSupportFragmentManager(),
                R.string.force_update_dialog_title, R.string.force_update_dialog_text, false, false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                System.exit(0);
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                startUpdate(activity, true);
                                break;
                        }
                    }
                });
    }

    /**
     * Optional prompt with yes, no and later. It can be cancelled, in which case no version is
     * recorded.
     */
    private void showOptionalUpdateDialog(@NonNull final BaseDrawerActivity activity) {
        DialogHelper.getInstance(activity).showThreeButtonDialogFromResources(activity.getSupportFragmentManager(),
                R.string.optional_update_dialog_title, R.string.optional_update_dialog_text, true, true,
                R.string.yes, R.string.no, R.string.later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Declining records the current latest version both as permanently ignored
                        // and as temporarily ignored. Both checks then stay quiet until a higher
                        // latest version is stored.
                        AppPreferences.getInstance(activity).setIgnoredVersion(AppPreferences.getInstance(activity).getLatestVersion());
                        AppPreferences.getInstance(activity).setTemporaryIgnoredVersion(AppPreferences.getInstance(activity).getLatestVersion());
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                        // Later records only the temporary ignore. checkUpdateWithVersion respects
                        // it, but checkUpdate compares against the permanent ignore and can still
                        // show the prompt.
                        AppPreferences.getInstance(activity).setTemporaryIgnoredVersion(AppPreferences.getInstance(activity).getLatestVersion());
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        startUpdate(activity, false);
                        break;
                }
            }
        });
    }

    /**
     * AsyncTaskRunner ignores execute while a download is still running, so a second tap does not
     * start a parallel download.
     */
    private AsyncTaskRunner downloadTask = new AsyncTaskRunner() {
        @Override
        public BaseTask createTask() {
            return new BaseTask<File>(activity, R.string.downloading_new_version, downloadTask) {

                @Override
                public void onTaskCancel() {
                    // In a forced update, cancelling the download ends the process, so the app
                    // cannot continue on the outdated version.
                    if (forceUpdate) {
                        System.exit(0);
                    }
                }

                @Override
                public File doWork() throws ResponseException, AppException, InterruptedException, ExecutionException {
                    // Runs on the worker thread. The result is used only when it is non-null,
                    // reports a true status and carries data; otherwise the method returns null
                    // below.
                    AbstractWebResult<APKInfo_Get> result = BackendService.getInstance(activity).fetchApkInfo();
                    if (result != null && result.getResponse().getStatus() && result.getData() != null) {
                        APKInfo_Web apkInfo = result.getData().getAPKInfo();
                        if (apkInfo != null) {

                            // String.valueOf turns a null name into "null", and getName drops any
                            // directory part, so "apk/app-12.apk" becomes "app-12.apk" and the
                            // file always lands directly in the target folder.
                            String fileName = new File(String.valueOf(apkInfo.getFileName())).getName();
                            // Names that would resolve to the folder itself or to its parent are
                            // rejected, and no download happens.
                            if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
                                return null;
                            }

                            final File destFile = new File(
                                    activity.getExternalFilesDir(null).getAbsolutePath()
                                            + File.separator + fileName);

                            // The get call blocks this worker thread until Ion has finished
                            // writing the file, so destFile is complete when it is returned.
                            Ion.with(activity)
                                    .load(apkInfo.getLink())
                                    .progressHandler(new ProgressCallback() {
                                        @Override
                                        public void onProgress(long downloaded, long total) {
                                            // Float division gives the fraction done; 512 of 2048
                                            // bytes reports 0.25.
                                            updateProgress((float) downloaded / total);
                                        }
                                    })
                                    .write(destFile)
                                    .get();
                            return destFile;
                        }
                    }
                    return null;
                }

                @Override
                public void onResult(final File file) {
                    if (file != null) {
                        // The snackbar stays until dismissed, so the install action remains
                        // available after the download.
                        Snackbar snackbar = DialogHelper.getInstance(activity).makeSnackbar(activity, R.string.app_update_downloaded_successfully, Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction(R.string.install_new_version, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The APK MIME type lets the system offer the package installer
                                // for the downloaded file.
                                FileUtils.openFile(activity, activity.getSupportFragmentManager(), file, "application/vnd.android.package-archive");
                            }
                        });
                        snackbar.show();
                    }

                    // In a forced update the check runs again. While the stored mandatory version
                    // still exceeds the installed one, the force dialog reappears, even when the
                    // download failed and returned null.
                    if (forceUpdate) {
                        checkUpdate(activity);
                    }
                }
            };
        }
    };

    /**
     * The Play Store is tried first. Any exception it throws switches to the direct download.
     */
    private void startUpdate(@NonNull BaseDrawerActivity activity, boolean isForce) {
        try {
            PlayStore.openInPlayStore(activity);
        } catch (Exception e) {
            // Fall back to downloading the APK directly
            this.activity = activity;
            this.forceUpdate = isForce;

            // The download starts only when FileUtils reports that external storage is usable.
            if (FileUtils.checkExternalStorage(activity, activity.getSupportFragmentManager())) {
                downloadTask.execute();
            }
        }
    }

    /**
     * A version code of zero or less is treated as no information, and nothing is stored or shown.
     * A forced call raises the stored mandatory version; a non-forced call leaves any earlier
     * mandatory value in place. Example: installed 10, latest 12, not forced, temporary ignore 12:
     * no dialog appears. With temporary ignore 11, the optional dialog appears.
     */
    public void checkUpdateWithVersion(@NonNull BaseDrawerActivity activity, int newestVersionCode, boolean forceUpdate) {

        if (newestVersionCode <= 0) {
            return;
        }

        AppPreferences.getInstance(activity).setLatestVersion(newestVersionCode);

        if (forceUpdate) {
            AppPreferences.getInstance(activity).setMandatoryVersion(newestVersionCode);
        }

        int currentVersion = AppVersion.getVersionCode(activity);

        // The mandatory check comes first, so an optional prompt is never shown while a forced
        // update is due.
        if (AppPreferences.getInstance(activity).getMandatoryVersion() > currentVersion) {
            showForceUpdateDialog(activity);

        } else if (AppPreferences.getInstance(activity).getLatestVersion() > currentVersion
                && AppPreferences.getInstance(activity).getTemporaryIgnoredVersion() < AppPreferences.getInstance(activity).getLatestVersion()) {
            showOptionalUpdateDialog(activity);

        }

    }

    /**
     * Uses only the stored versions and the permanent ignore. Example: installed 10, latest 12,
     * permanent ignore 11: the optional dialog appears even if later was chosen for 12.
     */
    public void checkUpdate(@NonNull final BaseDrawerActivity activity) {
        int currentVersion = AppVersion.getVersionCode(activity);

        if (AppPreferences.getInstance(activity).getMandatoryVersion() > currentVersion) {
            showForceUpdateDialog(activity);

        } else if (AppPreferences.getInstance(activity).getLatestVersion() > currentVersion
                && AppPreferences.getInstance(activity).getIgnoredVersion() < AppPreferences.getInstance(activity).getLatestVersion()) {
            showOptionalUpdateDialog(activity);

        }

    }

}
