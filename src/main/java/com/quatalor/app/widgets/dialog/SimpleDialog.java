/*
 * Shows a title, content and up to three labelled buttons, and reports which button was pressed.
 * newInstance puts every text, plus an optional button background resource, into the arguments
 * Bundle, and keeps the dismiss flag and both listeners in fields. onCreateView rebuilds the view
 * from those arguments and routes all three buttons to onClick, which maps the pressed view id to
 * a DialogInterface button constant. When the dialog is cancelled, for example by back press while
 * it is cancelable, onCancel passes this to the separate cancel listener instead.
 */
package com.quatalor.app.widgets.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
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
 * Simple dialog with up to three buttons which can be configured to dismiss the dialog
 * after triggering the click listener.
 */
public class SimpleDialog extends DialogFragment implements View.OnClickListener {

    private boolean dismissOnClick;

    private DialogInterface.OnClickListener clickListener;
    /**
     * Called only from onCancel. The framework invokes onCancel when the dialog is cancelled, not
     * when dismiss() closes it after a button press.
     */
    private DialogInterface.OnCancelListener cancelListener;

    /**
     * Creates a new dialog.
     */
    public static SimpleDialog newInstance(@Nullable CharSequence title,
                                           @NonNull CharSequence content, boolean cancelable, boolean dismissOnClick,
                                           @Nullable CharSequence neutralButton, @Nullable CharSequence positiveButton,
                                           @Nullable CharSequence negativeButton,
                                           @Nullable DialogInterface.OnClickListener clickListener,
                                           @Nullable DialogInterface.OnCancelListener cancelListener,
                                           @Nullable @DrawableRes Integer buttonsBackground
    ) {
        Bundle args = new Bundle();
        args.putCharSequence("Title", title);
        args.putCharSequence("Content", content);

        args.putCharSequence("NeutralButton", neutralButton);
        args.putCharSequence("PositiveButton", positiveButton);
        args.putCharSequence("NegativeButton", negativeButton);

        // The key is written only for a non-null resource, so the default of -1 read in
        // onCreateView means no custom background.
        if (buttonsBackground != null) {
            args.putInt("ButtonsBackground", buttonsBackground);
        }

        SimpleDialog dialog = new SimpleDialog();
        dialog.setCancelable(cancelable);
        dialog.dismissOnClick = dismissOnClick;

        dialog.clickListener = clickListener;
        dialog.cancelListener = cancelListener;

        dialog.setStyle(STYLE_NO_TITLE, R.style.Theme_AppCompat_Light_Dialog);

        dialog.setArguments(args);

        return dialog;
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }


    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            // Example: a tap on positive_button yields BUTTON_POSITIVE (-1) and negative_button
            // yields BUTTON_NEGATIVE (-2); neutral_button or any other id keeps BUTTON_NEUTRAL
            // (-3).
            int returnValue = DialogInterface.BUTTON_NEUTRAL;
            switch (v.getId()) {
                case R.id.positive_button:
                    returnValue = DialogInterface.BUTTON_POSITIVE;
                    break;
                case R.id.negative_button:
                    returnValue = DialogInterface.BUTTON_NEGATIVE;
                    break;
                case R.id.neutral_button:
                default:
                    break;
            }

            clickListener.onClick(getDialog(), returnValue);
        }

        // The flag applies to all three buttons alike; with it off, every button leaves the dialog
        // open, and closing is left to the caller or to cancellation.
        if (dismissOnClick) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_simple, container, false);

        TextView title = (TextView) v.findViewById(R.id.title);
        TextView content = (TextView) v.findViewById(R.id.content);
        Button neutralButton = (Button) v.findViewById(R.id.neutral_button);
        Button positiveButton = (Button) v.findViewById(R.id.positive_button);
        Button negativeButton = (Button) v.findViewById(R.id.negative_button);

        // Apply common changes
        DialogHelper.getInstance(getActivity()).applyTypeface(v, DialogHelper.FontType.IranSansLight);
        title.setTypeface(DialogHelper.getInstance(getActivity()).getTypeface(DialogHelper.FontType.IranSansMedium));

        // Set texts and make them visible if necessary
        DialogHelper.getInstance(getActivity()).setTextAndVisibility(title, getArguments().getCharSequence("Title"), title);
        DialogHelper.getInstance(getActivity()).setTextAndVisibility(content, getArguments().getCharSequence("Content"), content);
        DialogHelper.getInstance(getActivity()).setTextAndVisibility(neutralButton, getArguments().getCharSequence("NeutralButton"), neutralButton);
        DialogHelper.getInstance(getActivity()).setTextAndVisibility(positiveButton, getArguments().getCharSequence("PositiveButton"), positiveButton);
        DialogHelper.getInstance(getActivity()).setTextAndVisibility(negativeButton, getArguments().getCharSequence("NegativeButton"), negativeButton);

        // Example: when newInstance got null, the key is absent, getInt returns -1 and the buttons
        // keep their layout background. Any value of zero or more is applied to all three buttons.
        int buttonsBackground = getArguments().getInt("ButtonsBackground", -1);
        if (buttonsBackground >= 0) {
            neutralButton.setBackgroundResource(buttonsBackground);
            positiveButton.setBackgroundResource(buttonsBackground);
            negativeButton.setBackgroundResource(buttonsBackground);
        }

        // All three buttons share this fragment as their listener, and onClick tells them apart by
        // view id.
        neutralButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);

        return v;
    }
}
