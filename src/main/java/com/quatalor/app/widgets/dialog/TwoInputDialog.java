/*
 * Collects a title, a body text and, optionally, an email address. newInstance stores the texts,
 * both hints and the email-field switch in the arguments Bundle, keeping the dismiss flag and
 * listener in fields. onCreateView fills the layout from these, shows or hides the email field,
 * and pre-fills it from AppPreferences. onClick checks any typed email, saves a valid one back to
 * AppPreferences, then passes all three strings to the listener. The three EditText fields are
 * assigned in onCreateView and read in onClick, so clicks depend on the view having been created.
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
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quatalor.app.old.R;
import com.quatalor.app.util.AppPreferences;
import com.quatalor.app.util.DialogHelper;
import com.quatalor.app.util.StringUtils;
import com.wrapp.floatlabelededittext.FloatLabeledEditText;

public class TwoInputDialog extends DialogFragment implements View.OnClickListener {

    private boolean dismissOnClick;

    private TwoInputListener inputListener;

    private EditText titleField;
    private EditText textField;

    /**
     * This field is looked up even when its layout is hidden. Hidden, it is never pre-filled and
     * stays empty, so onClick skips the email check.
     */
    private EditText emailField;

    /**
     * Creates a new dialog.
     */
    public static TwoInputDialog newInstance(@Nullable CharSequence title,
                                             @NonNull CharSequence content, boolean cancelable, boolean dismissOnClick,
                                             @Nullable String titleHint,
                                             @Nullable String textHint,
                                             boolean showEmailField,
                                             @NonNull CharSequence positiveButton,
                                             @NonNull CharSequence negativeButton,
                                             @NonNull TwoInputListener listener
    ) {
        Bundle args = new Bundle();
        args.putCharSequence("Title", title);
        args.putCharSequence("Content", content);

        // Both hints are stored as Strings and read back with getString. A null or empty hint
        // leaves the matching float label's hint unchanged.
        args.putString("TitleHint", titleHint);
        args.putString("TextHint", textHint);

        args.putBoolean("ShowEmailField", showEmailField);

        args.putCharSequence("PositiveButton", positiveButton);
        args.putCharSequence("NegativeButton", negativeButton);

        TwoInputDialog dialog = new TwoInputDialog();
        dialog.setCancelable(cancelable);
        dialog.dismissOnClick = dismissOnClick;

        dialog.inputListener = listener;

        dialog.setStyle(STYLE_NO_TITLE, R.style.Theme_AppCompat_Light_Dialog);

        dialog.setArguments(args);

        return dialog;
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.positive_button) {
            String email = emailField.getText().toString();
            // An empty email skips validation and is still handed to the listener as ""; only a
            // non-empty, badly formed address blocks submission.
            if (!StringUtils.isEmpty(email)) {
                // An invalid address is neither stored in AppPreferences nor passed to the
                // listener.
                if (!StringUtils.isValidEmail(email)) {
                    // Show a dialog which tells the user the email format is incorrect
                    DialogHelper.getInstance(getActivity()).showNeutralDialogFromResources(getFragmentManager(), -1, R.string.email_format_is_incorrect, true, true, -1, null);
                    // Then return and don't dismiss dialog
                    return;
                } else {
                    // A valid address is saved before the listener runs, so the next dialog opened
                    // with the email field shown pre-fills it.
                    AppPreferences.getInstance(getActivity()).setUserEmail(email);
                }
            }

            if (inputListener != null && v.getId() == R.id.positive_button) {
                // Title and text go out exactly as typed, with no trimming or checks here.
                inputListener.onSubmit(getDialog(), titleField.getText().toString(), textField.getText().toString(), email);
            }
        }

        // The negative button always closes the dialog. The positive one closes it only with
        // dismissOnClick set, and only after the email check above has passed.
        if (dismissOnClick || v.getId() == R.id.negative_button) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_two_input, container, false);

        TextView title = (TextView) v.findViewById(R.id.title);
        TextView content = (TextView) v.findViewById(R.id.content);
        FloatLabeledEditText titleFieldLayout = (FloatLabeledEditText) v.findViewById(R.id.title_edit_float_label);
        titleField = (EditText) v.findViewById(R.id.title_edit);
        FloatLabeledEditText textFieldLayout = (FloatLabeledEditText) v.findViewById(R.id.text_edit_float_label);
        textField = (EditText) v.findViewById(R.id.text_edit);
        FloatLabeledEditText emailFieldLayout = (FloatLabeledEditText) v.findViewById(R.id.email_edit_float_label);
        emailField = (EditText) v.findViewById(R.id.email_edit);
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

        String titleHint = getArguments().getString("TitleHint");
        if (!StringUtils.isEmpty(titleHint)) {
            titleFieldLayout.setHint(titleHint);
        }

        String textHint = getArguments().getString("TextHint");
        if (!StringUtils.isEmpty(textHint)) {
            textFieldLayout.setHint(textHint);
        }

        // Defaults to false when the key is missing, which keeps the email field hidden.
        boolean showEmailField = getArguments().getBoolean("ShowEmailField", false);

        if (showEmailField) {
            emailFieldLayout.setVisibility(View.VISIBLE);
            // With the email field shown, the text field's keyboard action becomes Next instead of
            // Done, since another input follows it.
            textField.setImeOptions(EditorInfo.IME_ACTION_NEXT);

            // Show email if it's stored before
            if (!StringUtils.isEmpty(AppPreferences.getInstance(getActivity()).getUserEmail())) {
                // Runs only for a non-empty stored address, so an empty preference leaves the
                // field's text as the layout defines it.
                emailField.setText(AppPreferences.getInstance(getActivity()).getUserEmail());
            }
        } else {
            emailFieldLayout.setVisibility(View.GONE);
            textField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        // Set listeners
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);

        // Hide keyboard when tapped anywhere except edit text
        DialogHelper.getInstance(getActivity()).attachHideKeyboardListener(getActivity(), v);

        return v;
    }


    /**
     * Called for the positive button after the email check; email is "" when the field is empty or
     * hidden.
     */
    public interface TwoInputListener {
        void onSubmit(DialogInterface dialog, String title, String text, String email);
    }
}
