/*
 * Builds a one-button hint dialog. newInstance packs the title, content and button text into the
 * arguments Bundle, and keeps the dismiss flag and click listener in fields. onCreateView reads
 * those texts back to fill the inflated layout. onClick forwards the press to the listener and
 * then may dismiss. The flag and listener are plain fields rather than Bundle entries, so they
 * exist only on the instance this factory returns.
 */
package com.quatalor.app.widgets.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quatalor.app.old.R;
import com.quatalor.app.util.DialogHelper;

/**
 * Dialog which shows a hint text and a button. Button can be configured to
 * dismiss the dialog after triggering the click listener.
 */
public class HintDialog extends DialogFragment implements View.OnClickListener {

    /**
     * When true, onClick dismisses after notifying the listener; when false, the dialog stays open
     * until it is cancelled or dismissed elsewhere.
     */
    private boolean dismissOnClick;

    private DialogInterface.OnClickListener clickListener;

    /**
     * Creates a new dialog.
     */
    public static HintDialog newInstance(@Nullable CharSequence title,
                                         @NonNull CharSequence content, boolean cancelable, boolean dismissOnClick,
                                         @NonNull CharSequence buttonText,
                                         @Nullable DialogInterface.OnClickListener clickListener
    ) {
        Bundle args = new Bundle();
        args.putCharSequence("Title", title);
        args.putCharSequence("Content", content);
        args.putCharSequence("Button", buttonText);

        HintDialog dialog = new HintDialog();
        dialog.setCancelable(cancelable);
        dialog.dismissOnClick = dismissOnClick;

        dialog.clickListener = clickListener;

        // STYLE_NO_TITLE drops the window's own title bar, and the inflated layout supplies a
        // title view in its place.
        dialog.setStyle(STYLE_NO_TITLE, R.style.Theme_AppCompat_Light_Dialog);

        dialog.setArguments(args);

        return dialog;
    }


    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            // The switch leaves this value unchanged for every id, so the listener always receives
            // BUTTON_NEUTRAL together with the shown Dialog.
            int returnValue = DialogInterface.BUTTON_NEUTRAL;
            switch (v.getId()) {
                case R.id.button:
                default:
                    break;
            }

            clickListener.onClick(getDialog(), returnValue);
        }

        // Dismissal runs after the listener, so getDialog() still returns the showing dialog while
        // the listener runs.
        if (dismissOnClick) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_hint, container, false);

        TextView title = (TextView) v.findViewById(R.id.title);
        TextView content = (TextView) v.findViewById(R.id.content);
        Button button = (Button) v.findViewById(R.id.button);

        // Apply common changes
        DialogHelper.getInstance(getActivity()).applyTypeface(v, DialogHelper.FontType.IranSansLight);
        // This runs after applyTypeface has styled the whole tree, so the title ends up with the
        // medium typeface instead of the light one.
        title.setTypeface(DialogHelper.getInstance(getActivity()).getTypeface(DialogHelper.FontType.IranSansMedium));

        // Set texts and make them visible if necessary
        DialogHelper.getInstance(getActivity()).setTextAndVisibility(title, getArguments().getCharSequence("Title"), title);
        DialogHelper.getInstance(getActivity()).setTextAndVisibility(content, getArguments().getCharSequence("Content"), content);
        button.setText(getArguments().getCharSequence("Button"));

        button.setOnClickListener(this);

        return v;
    }
}
