package com.quatalor.app.widgets.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rey.material.widget.ProgressView;
import com.quatalor.app.old.R;
import com.quatalor.app.util.DialogHelper;

/**
 * Simple dialog which shows a progress indicator.
 */
public class ProgressDialog extends DialogFragment {

    /**
     * Null until onCreateView runs, so updateProgress must not be called before the view exists.
     */
    private ProgressView progressView;

    /**
     * Creates a new dialog.
     */
    public static ProgressDialog newInstance(@NonNull CharSequence content,
                                             boolean cancelable
    ) {
        Bundle args = new Bundle();
        args.putCharSequence("Content", content);

        ProgressDialog dialog = new ProgressDialog();
        dialog.setCancelable(cancelable);

        dialog.setStyle(STYLE_NO_TITLE, R.style.Theme_AppCompat_Light_Dialog);

        dialog.setArguments(args);

        return dialog;
    }


    /**
     * Updates the progress shown by this progress bar.
     */
    public void updateProgress(float progress) {
        // Make this progress view determinate
        if (progressView.getProgressMode() == ProgressView.MODE_INDETERMINATE) {
            // The style is applied while the mode is indeterminate, so the indicator turns
            // determinate on the first update.
            progressView.applyStyle(R.style.CircularProgressWidget_Determinate);
        }

        progressView.setProgress(progress);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_progress, container, false);

        TextView content = (TextView) v.findViewById(R.id.content);
        progressView = (ProgressView) v.findViewById(R.id.progress_view);

        // Apply common changes
        DialogHelper.getInstance(getActivity()).applyTypeface(v, DialogHelper.FontType.IranSansLight);

        // Set texts and make them visible if necessary
        DialogHelper.getInstance(getActivity()).setTextAndVisibility(content, getArguments().getCharSequence("Content"), content);

        // Every newly created view starts indeterminate; only updateProgress makes it determinate.
        progressView.applyStyle(R.style.CircularProgressWidget);

        return v;
    }
}
