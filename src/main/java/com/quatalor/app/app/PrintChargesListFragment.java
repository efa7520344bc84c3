/*
 * Lets the user of a PrintChargesListActivity get a PDF of the building's charges list, optionally
 * for debtors only, and then download it. Three runners run in a chain. createContentView starts
 * pdfInfoTask, which learns whether export is allowed and loads a note. The PDF button checks
 * storage and runs pdfRequestTask, which posts the debtor flag and stores the returned link in
 * pdfLink. On success it starts pdfDownloadTask, which writes the file into the app's external
 * files directory and offers to view, share or save it. pdfLink is the state shared by the last
 * two tasks, so a download must come after a request has set it.
 */
package com.quatalor.app.app;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.rey.material.widget.Button;
import com.rey.material.widget.CheckBox;
import com.quatalor.app.data.BackendService;
import com.quatalor.app.exception.AppException;
import com.quatalor.app.exception.ResponseException;
import com.quatalor.app.old.R;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.service.webservice_domain.AbstractWebResult;
import com.quatalor.app.service.webservice_domain.ChargesPdfInfo_Get;
import com.quatalor.app.service.webservice_domain.ChargesPdfInfo_Post;
import com.quatalor.app.util.AsyncTaskRunner;
import com.quatalor.app.util.BaseTask;
import com.quatalor.app.util.DialogHelper;
import com.quatalor.app.util.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

public class PrintChargesListFragment extends BaseFragment {
    /**
     * The host activity, stored in createContentView. It is the Context for all three tasks and
     * the target of popOrExit.
     */
    private PrintChargesListActivity activity;
    private Buildings building;
    private LinearLayout rootLayout;
    private TextView noteView;
    /**
     * Its checked state becomes the debtor flag posted by pdfRequestTask.
     */
    private CheckBox debtorCheckBox;
    private Button getPdfButton;
    /**
     * Written by pdfRequestTask's onResult just before pdfDownloadTask starts, and read by that
     * task's doWork.
     */
    private String pdfLink;
    private AsyncTaskRunner pdfInfoTask = new AsyncTaskRunner() {
        @Override
        protected AsyncTask createTask() {
            return new BaseTask<AbstractWebResult<ChargesPdfInfo_Get>>(activity, R.string.get_pdf_file_info, pdfInfoTask) {
                @Override
                public void onTaskCancel() {
                    // Cancelling the first load leaves the screen, since the button and note would
                    // stay unset.
                    activity.popOrExit();
                }

                @Override
                public AbstractWebResult<ChargesPdfInfo_Get> doWork() throws ResponseException, AppException, InterruptedException, ExecutionException {
                    return BackendService.getInstance(activity).fetchChargesPdf(building);
                }

                @Override
                public void onResult(final AbstractWebResult<ChargesPdfInfo_Get> result) {
                    if (result != null && result.getResponse() != null) {
                        if (result.getResponse().getMessage() != null) {
                            // After the message is dismissed with a click, a failed status leaves
                            // the screen and a successful one stays.
                            DialogHelper.getInstance(activity).showNeutralDialog(getFragmentManager(), result.getResponse().getMessage().getTitle(), result.getResponse().getMessage().getText(), true, true, null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!result.getResponse().getStatus()) {
                                        activity.popOrExit();
                                    }
                                }
                            });
                        }
                        if (result.getResponse().getStatus() && result.getData() != null) {
                            // Export is allowed or blocked by the server flag, so a successful
                            // response can still leave the button disabled.
                            getPdfButton.setEnabled(result.getData().canExportPDF());
                            noteView.setText(result.getData().getText());
                            // The content is made visible only on this success path.
                            rootLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            };
        }
    };
    private AsyncTaskRunner pdfRequestTask = new AsyncTaskRunner() {
        @Override
        protected AsyncTask createTask() {
            // This task shows the same progress message resource as the info task.
            return new BaseTask<AbstractWebResult<ChargesPdfInfo_Post>>(activity, R.string.get_pdf_file_info, pdfRequestTask) {
                @Override
                public void onTaskCancel() {

                }

                @Override
                public AbstractWebResult<ChargesPdfInfo_Post> doWork() throws ResponseException, AppException, InterruptedException, ExecutionException {
                    // The debtor flag is read from the checkbox when doWork runs.
                    return BackendService.getInstance(activity).postChargesPdf(building, debtorCheckBox.isChecked());
                }

                @Override
                public void onResult(AbstractWebResult<ChargesPdfInfo_Post> result) {
                    if (result != null && result.getResponse() != null) {
                        if (result.getResponse().getMessage() != null) {
                            DialogHelper.getInstance(activity).showNeutralDialog(getFragmentManager(), result.getResponse().getMessage().getTitle(), result.getResponse().getMessage().getText(), true, true, null, null);
                        }
                        if (result.getResponse().getStatus() && result.getData() != null) {
                            // The link is stored before the download starts, because the download
                            // task reads it from this field rather than receiving it as an
                            // argument.
                            pdfLink = result.getData().getFile().getLink();
                            pdfDownloadTask.execute();
                        }
                    }
                }
            };
        }
    };
    private AsyncTaskRunner pdfDownloadTask = new AsyncTaskRunner() {
        @Override
        public BaseTask createTask() {
            return new BaseTask<File>(activity, R.string.download_pdf_file, pdfDownloadTask) {
                @Override
                public File doWork() throws InterruptedException, ExecutionException {
                    // Locale.ENGLISH keeps the digits in the stamp ASCII. The stamp goes down to
                    // the minute, so two downloads of the same building in the same minute share a
                    // file name.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.ENGLISH);
                    String formattedDateTime = sdf.format(Calendar.getInstance().getTime());
                    File dir = activity.getExternalFilesDir(null);
                    final File file = new File(dir.getAbsolutePath() + File.separator + "ChargesList_" + building.getCode() + "_" + formattedDateTime + ".pdf");
                    Ion.with(activity)
                            .load(pdfLink)
                            .progressHandler(new ProgressCallback() {
                                @Override
                                public void onProgress(long downloaded, long total) {
                                    // Reports progress as a fraction of bytes, so 500 of 2000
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
                    if (result != null) {
                        // This uses the same three-button layout as the guide download: positive
                        // views, negative shares, neutral saves. Here the PDF type is used.
                        DialogHelper.getInstance(activity).showThreeButtonDialogFromResourcesWithButtonsBackground(getFragmentManager(), -1, R.string.printable_charges_list_downloaded_successfully, true, false, R.string.view, R.string.share, R.string.save_to_downloads,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                FileUtils.openFile(activity, getFragmentManager(), result, "application/pdf");
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                FileUtils.shareFile(activity, getFragmentManager(), result, "application/pdf");
                                                break;
                                            case DialogInterface.BUTTON_NEUTRAL:
                                                FileUtils.saveToDownloads(PrintChargesListFragment.this, result);
                                                break;
                                        }
                                    }
                                }, R.drawable.buttons_background);
                    }
                }

                // Cancelling the download keeps the user on this screen. pdfLink keeps its value.
                @Override
                public void onTaskCancel() {

                }
            };
        }
    };

    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getActivity() == null || !(getActivity() instanceof PrintChargesListActivity)) {
            throw new IllegalStateException(PrintChargesListFragment.class.getName() + " belong to " + PrintChargesListActivity.class.getName());
        }
        activity = (PrintChargesListActivity) getActivity();
        building = activity.getBuildings(true);
        View rootView = inflater.inflate(R.layout.fragment_print_charges_list, container, false);
        initViews(rootView);
        // The info fetch starts every time the view is created, so the button state and the note
        // come from the server each time.
        pdfInfoTask.execute();
        return rootView;
    }

    @Override
    public int getTitleResId() {
        return R.string.activity_title_print_charges_list;
    }

    @Override
    public String getFragmentName() {
        return "PrintChargesList";
    }

    private void initViews(View rootView) {
        rootLayout = (LinearLayout) rootView.findViewById(R.id.root_layout);
        noteView = (TextView) rootView.findViewById(R.id.print_charges_list_note);
        debtorCheckBox = (CheckBox) rootView.findViewById(R.id.debtor_check_box);
        TextView debtorTextView = (TextView) rootView.findViewById(R.id.debtor_text_view);
        getPdfButton = (Button) rootView.findViewById(R.id.get_pdf_file);
        DialogHelper.getInstance(activity).applyTypeface(rootView, DialogHelper.FontType.IranSansLight);
        getPdfButton.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
        // Tapping the label toggles the checkbox, so both controls change the same flag.
        debtorTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                debtorCheckBox.toggle();
            }
        });
        getPdfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A PDF is requested only when the storage check passes. This avoids asking the
                // server for a file that could not be saved.
                if (FileUtils.checkExternalStorage(activity, getFragmentManager())) {
                    pdfRequestTask.execute();
                }
            }
        });
    }
}
