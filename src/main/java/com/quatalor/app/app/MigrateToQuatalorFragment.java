/*
 * Lets the user of a MigrateToQuatalorActivity download a printable guide image for the current
 * building, and share the app download link together with the building code. createContentView
 * checks the host activity, stores it and its building in fields, and then wires the two buttons
 * in initViews. The guide button first checks external storage and then runs migrationGuideTask.
 * That task writes the image into the app's external files directory with Ion, and its result
 * handler offers to view, share or save the file. The share button builds a plain-text ACTION_SEND
 * intent and shows a chooser. Both actions read the building field, so they depend on
 * createContentView having run first.
 */
package com.quatalor.app.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.quatalor.app.old.R;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.util.AsyncTaskRunner;
import com.quatalor.app.util.BaseTask;
import com.quatalor.app.util.DialogHelper;
import com.quatalor.app.util.FileUtils;

import java.io.File;
import java.util.concurrent.ExecutionException;

/**
 * Screen for getting a printable migration guide image and sharing the building's download link
 * and code. Only a MigrateToQuatalorActivity can host it, because both actions need the building
 * it supplies.
 */
public class MigrateToQuatalorFragment extends BaseFragment {
    /**
     * The host activity, stored in createContentView. It is the Context for the task, the dialogs,
     * the storage check and the file helpers.
     */
    private MigrateToQuatalorActivity activity;
    /**
     * The building taken from the host activity. Its code names the saved image, fills the
     * download URL and goes into the shared text.
     */
    private Buildings building;
    /**
     * The runner's createTask runs only when execute() is called, so activity and building are
     * set by then.
     */
    private AsyncTaskRunner migrationGuideTask = new AsyncTaskRunner() {
        @Override
        public BaseTask createTask() {
            // The task receives the activity, the progress message resource and this runner. Its
            // File result passes from doWork to onResult.
            return new BaseTask<File>(activity, R.string.downloading_printable_migration_guide, migrationGuideTask) {
                @Override
                public File doWork() throws InterruptedException, ExecutionException {
                    // The name depends only on the building code, so a repeat download for the
                    // same building targets the same path.
                    File dir = activity.getExternalFilesDir(null);
                    final File file = new File(dir.getAbsolutePath() + File.separator + "PrintableMigrationGuide_" + building.getCode() + ".jpg");
                    // The URL resource is a path under the API base URL (as BuildingWebApi sets it),
                    // formatted with the building code.
                    String url = System.getProperty("api.base.url", "https://api.service.example/v1/") + String.format(getString(R.string.printable_migration_guide_url), building.getCode());
                    // get() blocks the background thread until Ion has written the whole body to
                    // the file. A failed request surfaces through the Future as an
                    // ExecutionException thrown out of doWork.
                    Ion.with(activity)
                            .load(url)
                            .progressHandler(new ProgressCallback() {
                                @Override
                                public void onProgress(long downloaded, long total) {
                                    // Reports progress as a fraction of bytes, so 250 of 1000
                                    // bytes gives 0.25.
                                    updateProgress((float) downloaded / total);
                                }
                            })
                            .write(file)
                            .get();
                    return file;
                }

                @Override
                public void onResult(final File result) {
                    // A null result shows nothing, so the user gets no success dialog.
                    if (result != null) {
                        // The three button labels, in order, belong to the positive, negative and
                        // neutral buttons, which the switch below maps to view, share and save to
                        // downloads.
                        DialogHelper.getInstance(activity).showThreeButtonDialogFromResourcesWithButtonsBackground(getFragmentManager(), -1, R.string.printable_migration_guide_downloaded_successfully, true, false, R.string.view, R.string.share, R.string.save_to_downloads,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // The file is opened as a generic image type, so any
                                                // image viewer can take it.
                                                FileUtils.openFile(activity, getFragmentManager(), result, "image/*");
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                FileUtils.shareFile(activity, getFragmentManager(), result, "image/*");
                                                break;
                                            case DialogInterface.BUTTON_NEUTRAL:
                                                // Saving is given the fragment itself rather than
                                                // the activity.
                                                FileUtils.saveToDownloads(MigrateToQuatalorFragment.this, result);
                                                break;
                                        }
                                    }
                                }, R.drawable.buttons_background);
                    }
                }

                // Cancelling only stops the download and keeps the user on this screen.
                @Override
                public void onTaskCancel() {

                }
            };
        }
    };

    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Fails fast for any other host, because the cast below and both actions need this
        // activity and its building.
        if (getActivity() == null || !(getActivity() instanceof MigrateToQuatalorActivity)) {
            throw new IllegalStateException(MigrateToQuatalorFragment.class.getName() + " belong to " + MigrateToQuatalorActivity.class.getName());
        }
        activity = (MigrateToQuatalorActivity) getActivity();
        // The building is stored before initViews, so the click handlers that read it always find
        // it set.
        building = activity.getBuildings(true);
        final View rootView = inflater.inflate(R.layout.fragment_migrate_to_quatalor, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public int getTitleResId() {
        return R.string.activity_title_migrate_to_quatalor;
    }

    @Override
    public String getFragmentName() {
        return "MigrateToQuatalor";
    }

    private void onGuideButtonClicked() {
        // The task starts only when the storage check passes, so nothing is written otherwise.
        if (FileUtils.checkExternalStorage(activity, getFragmentManager())) {
            migrationGuideTask.execute();
        }
    }

    private void shareDownloadLink() {
        // The format string takes two arguments: the app download link first, then the building
        // code.
        String text = String.format(getString(R.string.download_link_and_building_code_text_to_share), getString(R.string.app_download_link), building.getCode());
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        // A chooser is shown on every share, rather than a remembered default app.
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_download_link_and_building_code_chooser_title)));
    }

    private void initViews(View rootView) {
        final Button guideButton = (Button) rootView.findViewById(R.id.get_printable_migration_guide);
        final Button shareDownloadLinkAndBuildingCodeButton = (Button) rootView.findViewById(R.id.share_download_link_and_building_code);
        // The light typeface goes over the whole view tree first. The two buttons then get the
        // medium typeface, which the later calls decide.
        DialogHelper.getInstance(activity).applyTypeface(rootView, DialogHelper.FontType.IranSansLight);
        guideButton.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
        shareDownloadLinkAndBuildingCodeButton.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
        guideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGuideButtonClicked();
            }
        });
        shareDownloadLinkAndBuildingCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDownloadLink();
            }
        });
    }
}
