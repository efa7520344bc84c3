/*
 * Runs the launch screen. It shows StartFragment, loads the building list in the background and
 * then picks where the app goes next. onCreate calls initStartScreen, which starts loadTask and a
 * polling checkRunnable on postHandler. The task fills nextIntent and sets ready. The runnable,
 * first run after 2 s and then every 200 ms, waits for ready. It then either starts nextIntent and
 * finishes, or shows the activation or manager-or-resident selection fragment. retry resets the
 * activation state and restarts both, and onDestroy removes every pending callback.
 */
package com.quatalor.app.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatalor.app.data.BackendService;
import com.quatalor.app.notification.OneSignalHelper;
import com.quatalor.app.old.R;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.util.AppPreferences;
import com.quatalor.app.util.AppUpdater;
import com.quatalor.app.util.AsyncTaskRunner;
import com.quatalor.app.util.BaseTask;
import com.quatalor.app.util.DialogHelper;
import com.quatalor.app.util.SessionHelper;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

public class StartActivity extends BaseDrawerActivity {

    /**
     * Shared between initStartScreen, retry and onDestroy; it owns the polling runnable and the
     * delayed intro launch.
     */
    private Handler postHandler;
    /**
     * Written by loadTask and read by checkRunnable; null means no destination was chosen and the
     * start fragments should be shown.
     */
    private Intent nextIntent;
    /**
     * Set true only by a successful loadTask; checkRunnable keeps reposting itself while it is
     * false.
     */
    private boolean ready;
    private Runnable checkRunnable;

    private AsyncTaskRunner loadTask = new AsyncTaskRunner() {
        @Override
        protected BaseTask createTask() {
            // Builds the launch task for each run; it is passed -1 and false, unlike the labelled
            // tasks in the fragments.
            return new BaseTask<Boolean>(StartActivity.this, -1, loadTask, false) {
                @Override
                public void onTaskCancel() {
                    // Finishes the launch activity; the error dialog's cancel, settings and
                    // dismiss paths all end here.
                    finish();
                }

                @Override
                public Boolean doWork() {
                    // Any exception while listing buildings or syncing their tags returns false,
                    // leaving nextIntent untouched and leading to the connection error dialog.
                    List<Buildings> buildings;
                    try {
                        buildings = BackendService.getInstance(StartActivity.this).listBuildings();
                        OneSignalHelper.syncBuildingTags(buildings);
                    } catch (Exception e) {
                        return false;
                    }
                    // When the remove-all-data flag is set, the cache is cleared and no
                    // destination is chosen, so the start fragments follow.
                    if (AppPreferences.getInstance(StartActivity.this).isRemoveAllData()) {
                        BackendService.getInstance(StartActivity.this).clearCache();
                    } else if (BackendService.getInstance(StartActivity.this).isAuthenticated()) {
                        Buildings b = getBuildings(false);
                        if (b != null && b.isManager())
                            nextIntent = new Intent(StartActivity.this, BuildingHomeActivity.class);
                        else
                            nextIntent = new Intent(StartActivity.this, BuildingsActivity.class);
                    } else if (buildings != null) {
                        if (buildings.size() == 1) {
                            BackendService.getInstance(StartActivity.this).setCurrentBuilding(buildings.get(0));
                            nextIntent = new Intent(StartActivity.this, BuildingHomeActivity.class);
                        } else if (buildings.size() > 1) {
                            nextIntent = new Intent(StartActivity.this, BuildingsActivity.class);
                        }
                    }
                    // Success does not mean a destination was found; a null nextIntent still leads
                    // to the selection screens.
                    return true;
                }

                @Override
                public void onResult(Boolean result) {
                    // The result is only recorded here; the next poll of checkRunnable acts on it
                    // within about 200 ms.
                    if (result) {
                        ready = true;
                    } else {
                        DialogHelper.getInstance(StartActivity.this).showThreeButtonDialogWithCancel(getSupportFragmentManager(), getString(R.string.connection_error_title), getString(R.string.connection_error_content), true, true,
                                getString(R.string.retry), getString(R.string.cancel), getString(R.string.settings), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Retry only reruns loadTask, because ready stayed false
                                        // and checkRunnable is still polling. The settings button
                                        // clears the session and then finishes, like cancel.
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                loadTask.execute();
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                onTaskCancel();
                                                break;
                                            case DialogInterface.BUTTON_NEUTRAL:
                                                SessionHelper.clearSession(StartActivity.this);
                                                onTaskCancel();
                                                break;
                                        }
                                    }
                                }, new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        onTaskCancel();
                                    }
                                });
                    }
                }
            };
        }
    };

    /**
     * Read by checkRunnable on each poll.
     */
    private boolean isReady() {
        return ready;
    }

    /**
     * Starts IntroActivity on top of this one without finishing it.
     */
    private void openIntro() {
        startActivity(new Intent(this, IntroActivity.class));
    }

    /**
     * Must run once before retry or onDestroy, since it creates postHandler and checkRunnable.
     */
    private void initStartScreen() {

        // Added with false, the same flag showManagerActivation uses.
        addFragment(new StartFragment(), false);
        postHandler = new Handler();
        nextIntent = null;
        ready = false;
        checkRunnable = new Runnable() {
            @Override
            public void run() {
                if (isReady()) {
                    // When the activity is not visible, it marks itself for recreation and stops
                    // polling, because the runnable is not reposted on this path.
                    if (!isVisible()) {
                        markRecreateNeeded();
                    } else {
                        // After retry the stored time is -1, so -1 + 1800000 is long past and the
                        // selection fragment is shown instead of activation.
                        if (nextIntent == null) {
                            // Activation requested within the last 30 minutes
                            if (AppPreferences.getInstance(StartActivity.this).getLastActivationRequestTimeForManager() + 1800000L > System.currentTimeMillis()) {
                                addFragment(new ManagerActivationFragment(), false);
                            } else {
                                addFragment(new ManagerOrResidentSelectionFragment(), false);
                            }
                            // The intro opens 1 s later only if the activity is still visible
                            // then; otherwise no update check runs on this pass either.
                            if (AppPreferences.getInstance(StartActivity.this).isShowIntroPage()) {
                                postHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isVisible())
                                            openIntro();
                                    }
                                }, 1000);
                            } else {
                                AppUpdater.getInstance().checkUpdate(StartActivity.this);
                            }
                        } else {
                            // Marks the launch so the next activity can tell it came from here;
                            // finishing afterwards keeps this screen off the back stack.
                            nextIntent.putExtra("InitiatedByStartActivity", true);
                            StartActivity.this.startActivity(nextIntent);
                            StartActivity.this.finish();
                        }
                    }
                } else {
                    // Not ready yet: check again in 200 ms, and keep doing so until loadTask
                    // succeeds.
                    postHandler.postDelayed(checkRunnable, 200);
                }
            }
        };
        // The first check waits 2 s, so the start screen stays at least that long even when
        // loading finishes sooner.
        postHandler.postDelayed(checkRunnable, 2000);
        loadTask.execute();

    }

    /**
     * Zeroes the attempt count and sets the last request time to -1, which ends the 30-minute
     * activation window. It then clears ready and restarts polling after 1 s alongside a new load.
     */
    public void retry() {
        AppPreferences.getInstance(this).setActivationRequestAttemptCount(0);
        AppPreferences.getInstance(this).setLastActivationRequestTimeForManager(-1);
        ready = false;
        postHandler.postDelayed(checkRunnable, 1000L);
        loadTask.execute();
    }

    /**
     * Fills the shared branding views of the given fragment's layout; the help button is hidden on
     * StartFragment and opens the intro everywhere else.
     */
    public void bindIntroView(@NonNull BaseFragment fragment, @NonNull View view) {
        ImageView background = view.findViewById(R.id.activity_start_background);
        TextView logoTitle = view.findViewById(R.id.logo_title);
        TextView logoDesc = view.findViewById(R.id.logo_description);
        Button help = view.findViewById(R.id.help);
        // Show the small preview first, then load the full background once it is in place
        RequestCreator previewRequest = Picasso.with(this).load(R.drawable.activity_start_background_preview);
        previewRequest.fit();
        previewRequest.centerCrop();
        // The full-size background is requested only after the preview has loaded. noPlaceholder
        // keeps the preview visible until the full image replaces it.
        previewRequest.into(background, new Callback.EmptyCallback() {
            @Override
            public void onSuccess() {
                RequestCreator fullRequest = Picasso.with(StartActivity.this).load(R.drawable.activity_start_background);
                fullRequest.noPlaceholder();
                fullRequest.fit();
                fullRequest.centerCrop();
                fullRequest.into(background);
            }
        });
        logoTitle.setTypeface(DialogHelper.getInstance(this).getTypeface(DialogHelper.FontType.IranSansMedium));
        logoDesc.setTypeface(DialogHelper.getInstance(this).getTypeface(DialogHelper.FontType.IranSansLight));
        help.setTypeface(DialogHelper.getInstance(this).getTypeface(DialogHelper.FontType.IcoMoon));
        if (fragment instanceof StartFragment) {
            help.setVisibility(View.GONE);
        } else {
            help.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openIntro();
                }
            });
        }
    }

    public void showResidentLogin() {
        replaceFragment(new ResidentLoginFragment());
    }

    public void showManagerRegister() {
        replaceFragment(new ManagerRegisterFragment());
    }

    /**
     * Counts one more activation attempt and records its time, which starts the 30-minute window
     * checked in checkRunnable. It then clears the back stack so the activation fragment is the
     * only one shown.
     */
    public void showManagerActivation() {
        AppPreferences.getInstance(this).setActivationRequestAttemptCount(AppPreferences.getInstance(this).getActivationRequestAttemptCount() + 1);
        AppPreferences.getInstance(this).setLastActivationRequestTimeForManager(System.currentTimeMillis());
        clearBackStack();
        addFragment(new ManagerActivationFragment(), false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setStatusBarColor exists only from Lollipop, so older devices keep the default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(getResources().getColor(R.color.start_activity_status_bar_color));
        super.onCreate(savedInstanceState);
        // The launch screen hides the navigation drawer its base class provides.
        setDrawerEnabled(false);
        initStartScreen();
        // Incremented on every onCreate, so a recreated activity counts as another run.
        AppPreferences.getInstance(this).setAppRunningCounter(AppPreferences.getInstance(this).getAppRunningCounter() + 1);
    }

    @Override
    protected void onDestroy() {
        // Polling and the delayed intro end with the activity, however it finishes.
        postHandler.removeCallbacksAndMessages(null);
        // Called after postHandler has been cleared, which stops checkRunnable from starting an
        // activity on a destroyed screen.
        super.onDestroy();
    }
}
