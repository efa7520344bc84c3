/*
 * Asks the user for a number. newInstance stores the title, content, hint and both button labels
 * in the arguments Bundle, while the dismiss flag and listener stay in fields. onCreateView
 * inflates the layout, fills it from those arguments and keeps the input EditText in a field for
 * onClick to read. Only the positive button reports input, and it reports the raw text of the
 * field rather than a parsed number, so an empty field yields an empty string.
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
import android.widget.EditText;
import android.widget.TextView;

import com.quatalor.app.old.R;
import com.quatalor.app.util.DialogHelper;
import com.quatalor.app.util.StringUtils;
import com.wrapp.floatlabelededittext.FloatLabeledEditText;

/**
 * Dialog which contains a number input field and two action buttons with custom text. Buttons
 * can be configured to dismiss the dialog after triggering the input listener.
 */
public class NumericInputDialog extends DialogFragment implements View.OnClickListener {

    private boolean dismissOnClick;

    /**
     * Receives the entered text on a positive click; onClick checks it for null before calling it.
     */
    private NumericInputListener inputListener;

    /**
     * Assigned in onCreateView and read in onClick, which can only run once the view exists,
     * because the buttons get their click listener there.
     */
    private EditText numberField;

    /**
     * Creates a new dialog.
     */
    public static NumericInputDialog newInstance(@Nullable CharSequence title,
                                                 @NonNull CharSequence content, boolean cancelable, boolean dismissOnClick,
                                                 @Nullable String hint,
                                                 @NonNull CharSequence positiveButton,
                                                 @NonNull CharSequence negativeButton,
                                                 @NonNull NumericInputListener listener
    ) {
        Bundle args = new Bundle();
        args.putCharSequence("Title", title);
        args.putCharSequence("Content", content);

        // Stored as a plain String, so onCreateView must read it back with getString under the
        // same key.
        args.putString("Hint", hint);

        args.putCharSequence("PositiveButton", positiveButton);
        args.putCharSequence("NegativeButton", negativeButton);

        NumericInputDialog dialog = new NumericInputDialog();
        dialog.setCancelable(cancelable);
        dialog.dismissOnClick = dismissOnClick;

        dialog.inputListener = listener;

        dialog.setStyle(STYLE_NO_TITLE, R.style.Theme_AppCompat_Light_Dialog);

        dialog.setArguments(args);

        return dialog;
    }


    @Override
    public void onClick(View v) {
        if (inputListener != null && v.getId() == R.id.positive_button) {
            // No parsing or validation happens here, so the listener gets exactly what the field
            // shows, for example "" when nothing was typed.
            inputListener.onInput(getDialog(), numberField.getText().toString());
        }

        // The negative button always closes the dialog. The positive one closes it only when
        // dismissOnClick is set, so with the flag off the dialog stays open after onInput runs.
        if (dismissOnClick || v.getId() == R.id.negative_button) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_numeric_input, container, false);

        TextView title = (TextView) v.findViewById(R.id.title);
        TextView content = (TextView) v.findViewById(R.id.content);
        FloatLabeledEditText numberFieldLayout = (FloatLabeledEditText) v.findViewById(R.id.number_float_label);
        numberField = (EditText) v.findViewById(R.id.number);
        Button positiveButton = (Button) v.findViewById(R.id.positive_button);
        Button negativeButton = (Button) v.findViewById(R.id.negative_button);

        // Apply common changes
        DialogHelper.getInstance(getActivity()).applyTypeface(v, DialogHelper.FontType.IranSansLight);
        title.setTypeface(DialogHelper.getInstance(getActivity()).getTypeface(DialogHelper.FontType.IranSansMedium));

        // Set texts and make them visible if necessary
        DialogHelper.getInstance(getActivity()).setTextAndVisibility(title, getArguments().getCharSequence("Title"), title);
        DialogHelper.getInstance(getActivity()).setTextAndVisibility(content, getArguments().getCharSequence("Content"), content);
        DialogHelper.getInstance(getActivity()).setTextAndVisibility(positiveButton, getArguments().getCharSequence("PositiveButton"), positiveButton);
        DialogHelper.getInstance(getActivity()).setTextAndVisibility(negativeButton, getArguments().getCharSequence("NegativeButton"), negativeButton);

        String hint = getArguments().getString("Hint");
        // A null or empty hint leaves the float label's hint unchanged.
        if (!StringUtils.isEmpty(hint)) {
            numberFieldLayout.setHint(hint);
        }

        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);

        // Hide keyboard when tapped anywhere except edit text
        DialogHelper.getInstance(getActivity()).attachHideKeyboardListener(getActivity(), v);

        return v;
    }


    /**
     * Callback for the positive button; number is the field's text at the moment of the click.
     */
    public interface NumericInputListener {
        void onInput(DialogInterface dialog, String number);
    }
}
