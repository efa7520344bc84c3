/*
 * Shared helper for dialogs, snackbars, toasts, fonts, keyboard hiding and small view chores.
 * Dialog methods come in pairs: the FromResources variant resolves string ids through the stored
 * application context and delegates to the text variant. The text variant builds a SimpleDialog,
 * HintDialog, TwoInputDialog, NumericInputDialog or SingleChoiceDialog and shows it on the given
 * FragmentManager under a fixed tag. Typefaces are loaded from assets once and cached, and
 * applyTypeface and attachHideKeyboardListener walk view trees recursively.
 */
package com.quatalor.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.IBinder;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.quatalor.app.app.BaseDrawerActivity;
import com.quatalor.app.old.R;
import com.quatalor.app.widgets.dialog.HintDialog;
import com.quatalor.app.widgets.dialog.NumericInputDialog;
import com.quatalor.app.widgets.dialog.SimpleDialog;
import com.quatalor.app.widgets.dialog.SingleChoiceDialog;
import com.quatalor.app.widgets.dialog.TwoInputDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A single instance holds the application context, so string lookups and asset loading outlive any
 * activity.
 */
public class DialogHelper {

    /**
     * Created on the first getInstance call from that caller's application context; the context
     * passed on later calls is ignored.
     */
    private static DialogHelper instance = null;

    private Context context;
    /**
     * Filled with all three typefaces on the first getTypeface call and reused after that.
     */
    private Map<FontType, Typeface> fontCache;

    private DialogHelper(Context context) {
        this.context = context;
    }

    public static DialogHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DialogHelper(context.getApplicationContext());
        }
        return instance;
    }

    public void showThreeButtonDialog(@NonNull FragmentManager fm, @Nullable CharSequence title,
                                      @NonNull CharSequence message, boolean cancelable, boolean dismissOnClick,
                                      @NonNull CharSequence positiveText, @NonNull CharSequence negativeText,
                                      @NonNull CharSequence neutralText, @Nullable final DialogInterface.OnClickListener listener) {
        // Delegates with no cancel listener, which in turn delegates with no button background.
        showThreeButtonDialogWithCancel(fm, title, message, cancelable, dismissOnClick, positiveText, negativeText,
                neutralText, listener, null);
    }

    public void showThreeButtonDialogWithCancel(@NonNull FragmentManager fm, @Nullable CharSequence title,
                                                @NonNull CharSequence message, boolean cancelable, boolean dismissOnClick,
                                                @NonNull CharSequence positiveText, @NonNull CharSequence negativeText,
                                                @NonNull CharSequence neutralText, @Nullable final DialogInterface.OnClickListener listener,
                                                @Nullable DialogInterface.OnCancelListener cancelListener) {
        showThreeButtonDialogWithButtonsBackground(fm, title, message, cancelable, dismissOnClick, positiveText, negativeText,
                neutralText, listener, cancelListener, null);
    }

    public void showThreeButtonDialogWithButtonsBackground(@NonNull FragmentManager fm, @Nullable CharSequence title,
                                                           @NonNull CharSequence message, boolean cancelable, boolean dismissOnClick,
                                                           @NonNull CharSequence positiveText, @NonNull CharSequence negativeText,
                                                           @NonNull CharSequence neutralText, @Nullable final DialogInterface.OnClickListener listener,
                                                           @Nullable DialogInterface.OnCancelListener cancelListener,
                                                           @Nullable @DrawableRes Integer buttonsBackgroundRes) {
        // SimpleDialog.newInstance takes the neutral text before the positive and negative texts;
        // the neutral-only and two-button variants below rely on this order.
        SimpleDialog dialog = SimpleDialog.newInstance(title, message, cancelable, dismissOnClick, neutralText, positiveText,
                negativeText, listener, cancelListener, buttonsBackgroundRes);
        dialog.show(fm, "ThreeButtonDialog");
    }

    public void showTwoButtonDialog(@NonNull FragmentManager fm, @Nullable CharSequence title,
                                    @NonNull CharSequence message, boolean cancelable, boolean dismissOnClick,
                                    @NonNull CharSequence positiveText, @NonNull CharSequence negativeText,
                                    @Nullable final DialogInterface.OnClickListener listener) {
        // Passing null for the neutral slot gives a dialog with only positive and negative
        // buttons.
        SimpleDialog dialog = SimpleDialog.newInstance(title, message, cancelable, dismissOnClick, null,
                positiveText, negativeText, listener, null, null);
        dialog.show(fm, "TwoButtonDialog");
    }

    public void showTwoInputDialogFromResources(@NonNull FragmentManager fm, @StringRes int titleRes,
                                                @StringRes int msgRes, boolean cancelable, boolean dismissOnClick,
                                                @StringRes int edit1Res, @StringRes int edit2Res, boolean showEmailField,
                                                @StringRes int posTextRes, @StringRes int negTextRes, @NonNull final TwoInputDialog.TwoInputListener listener) {
        // A title id of zero or less means no title, while the message and both button ids are
        // always resolved and must be valid. The same rule holds for the other FromResources
        // methods.
        String title = titleRes > 0 ? context.getString(titleRes) : null;
        String msg = context.getString(msgRes);
        // Field ids of zero or less pass null, so that input field gets no preset text.
        String edit1 = edit1Res > 0 ? context.getString(edit1Res) : null;
        String edit2 = edit2Res > 0 ? context.getString(edit2Res) : null;
        String posText = context.getString(posTextRes);
        String negText = context.getString(negTextRes);
        showTwoInputDialog(fm, title, msg, cancelable, dismissOnClick, edit1, edit2, showEmailField, posText, negText, listener);
    }


    public void showTwoInputDialog(@NonNull FragmentManager fm, @Nullable CharSequence title,
                                   @NonNull CharSequence message, boolean cancelable, boolean dismissOnClick,
                                   @Nullable String edit1, @Nullable String edit2, boolean showEmailField,
                                   @NonNull CharSequence positiveText, @NonNull CharSequence negativeText, @NonNull final TwoInputDialog.TwoInputListener listener) {
        TwoInputDialog dialog = TwoInputDialog.newInstance(title, message, cancelable, dismissOnClick, edit1, edit2,
                showEmailField, positiveText, negativeText, listener);
        dialog.show(fm, "TwoInputDialog");
    }

    public void showYesNoDialogFromResources(@NonNull FragmentManager fm, @StringRes int titleRes,
                                             @StringRes int msgRes, boolean cancelable, boolean dismissOnClick,
                                             @Nullable final DialogInterface.OnClickListener listener) {
        String title = titleRes > 0 ? context.getString(titleRes) : null;
        String message = context.getString(msgRes);

        showYesNoDialog(fm, title, message, cancelable, dismissOnClick, listener);
    }

    public void showYesNoDialog(@NonNull FragmentManager fm, @Nullable CharSequence title,
                                @NonNull CharSequence message, boolean cancelable, boolean dismissOnClick,
                                @Nullable final DialogInterface.OnClickListener listener) {
        // The button texts always come from R.string.yes and R.string.no; there is no neutral
        // button or background.
        SimpleDialog dialog = SimpleDialog.newInstance(title, message, cancelable, dismissOnClick, null,
                context.getString(R.string.yes), context.getString(R.string.no), listener, null, null);
        dialog.show(fm, "YesNoDialog");
    }

    /**
     * Scales the color's existing alpha rather than replacing it, and keeps red, green and blue.
     * Example: alpha 255 and amount 0.5 give round(127.5) = 128.
     */
    public int withAlpha(int color, float amount) {
        amount = Math.round(Color.alpha(color) * amount);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb((int) amount, r, g, b);
    }

    public Typeface getDefaultTypeface() {
        return getTypeface(FontType.IranSansLight);
    }

    /**
     * All enum values are loaded together on the first call, so the result is null only for a
     * FontType that has no put below.
     */
    public Typeface getTypeface(FontType fontType) {
        if (fontCache == null) {
            fontCache = new HashMap<>(FontType.values().length);
            fontCache.put(FontType.IranSansLight, Typeface.createFromAsset(context.getAssets(), "fonts/IRANSansMobile(FaNum)_Light.ttf"));
            fontCache.put(FontType.IranSansMedium, Typeface.createFromAsset(context.getAssets(), "fonts/IRANSansMobile(FaNum)_Medium.ttf"));
            fontCache.put(FontType.IcoMoon, Typeface.createFromAsset(context.getAssets(), "fonts/icomoon.ttf"));
        }
        return fontCache.get(fontType);
    }

    public void hideKeyboard(@NonNull Activity activity) {
        IBinder windowToken = null;

        // The focused view's window token is preferred. Otherwise a BaseDrawerActivity falls back
        // to the view of its last fragment. With neither, the keyboard is left alone.
        if (activity.getCurrentFocus() != null) {
            windowToken = activity.getCurrentFocus().getWindowToken();
        } else if (activity instanceof BaseDrawerActivity) {
            List<Fragment> fragments = ((BaseDrawerActivity) activity).getSupportFragmentManager().getFragments();
            Fragment fragmentOnTop = fragments != null && fragments.size() > 0 ?
                    fragments.get(fragments.size() - 1) : null;
            windowToken = fragmentOnTop != null && fragmentOnTop.getView() != null ?
                    fragmentOnTop.getView().getWindowToken() : null;
        }

        if (windowToken != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    public Snackbar makeSnackbar(@NonNull BaseDrawerActivity activity, @StringRes int messageRes, int duration) {
        // An action id of -1 fails the actionRes > 0 test, so no action is attached.
        return makeSnackbarWithAction(activity, messageRes, duration, -1, null);
    }

    public Snackbar makeSnackbarWithAction(@NonNull BaseDrawerActivity activity, @StringRes int messageRes,
                                           int duration, @StringRes int actionRes, @Nullable View.OnClickListener listener) {
        // The snackbar is anchored to R.id.content_container, so the activity's layout must
        // contain that view.
        Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.content_container), messageRes, duration);

        if (actionRes > 0 && listener != null) {
            snackbar.setAction(actionRes, listener);
        }

        // The message text is restyled with the default font, the snackbar color and centered
        // gravity.
        TextView snackbarMessage = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        snackbarMessage.setTypeface(getDefaultTypeface());
        snackbarMessage.setTextColor(activity.getResources().getColor(R.color.snack_bar_font_color));
        snackbarMessage.setGravity(Gravity.CENTER);

        TextView snackbarAction = (TextView) snackbar.getView().findViewById(R.id.snackbar_action);
        if (snackbarAction != null) {
            // Snack action view may be null
            snackbarAction.setTypeface(getDefaultTypeface());
            snackbarAction.setTextColor(activity.getResources().getColor(R.color.snack_bar_font_color));
        }

        return snackbar;
    }

    public Toast makeToastFromResource(@NonNull Context context, @StringRes int messageRes, int duration) {
        String message = context.getString(messageRes);
        // The string is resolved with the given context, not the stored application context.
        return makeToast(context, message, duration);
    }

    public Toast makeToast(@NonNull Context context, @NonNull CharSequence message, int duration) {
        Toast toast = Toast.makeText(context, message, duration);
        // The Light font is applied across the toast's view tree; applyTypeface does nothing when
        // the view is null.
        applyTypeface(toast.getView(), FontType.IranSansLight);
        return toast;
    }

    public void selectSpinnerItem(Spinner spinner, Object item) {
        SpinnerAdapter adapter = spinner.getAdapter();
        // Selects the first adapter position whose item equals the given one. When none matches,
        // the selection is left unchanged.
        for (int i = 0; i < adapter.getCount(); ++i) {
            if (adapter.getItem(i).equals(item)) {
                spinner.setSelection(i);
                return;
            }
        }
    }

    public void setRefreshColors(SwipeRefreshLayout refreshLayout) {
        // The refresh indicator cycles through these three colors in this order.
        refreshLayout.setColorSchemeResources(
                R.color.orange,
                R.color.yellow
                , R.color.red);
    }

    public void setTextOrHide(TextView textView, CharSequence value) {
        // The TextView itself is the only view whose visibility changes.
        setTextAndVisibility(textView, value, textView);
    }

    public void setTextAndVisibility(TextView textView, CharSequence value, View... visibleViews) {
        // An empty value hides every listed view and leaves the old text in place. A non-empty
        // value shows them and sets the text. With no listed views, only the text is set.
        if (StringUtils.isEmpty(value)) {
            for (View v : visibleViews) {
                v.setVisibility(View.GONE);
            }
        } else {
            for (View v : visibleViews) {
                v.setVisibility(View.VISIBLE);
            }
            textView.setText(value);
        }
    }

    public void setFlipperTexts(ViewFlipper vf, List<CharSequence> texts) {
        List<TextView> tvList = new ArrayList<>();
        // Every child must be a TextView, or the method throws before changing anything.
        for (int i = 0; i < vf.getChildCount(); i++) {
            View view = vf.getChildAt(i);
            if (view != null && view instanceof TextView) {
                tvList.add((TextView) view);
            } else {
                throw new IllegalArgumentException("All children of view flipper should be TextView");
            }
        }

        List<CharSequence> textsRemainder = new ArrayList<>();
        // A null list and empty entries are dropped, so ["a", "", "b"] leaves ["a", "b"].
        if (texts != null) {
            for (CharSequence cs : texts) {
                if (!StringUtils.isEmpty(cs)) {
                    textsRemainder.add(cs);
                }
            }
        }

        // With no TextViews or no usable texts, the flipper is hidden and its children are not
        // touched.
        if (tvList.size() == 0 || textsRemainder.size() == 0) {
            vf.setVisibility(View.GONE);
            return;
        }

        // More texts than TextViews throws. Fewer is allowed, and the extra TextViews keep
        // whatever text they had before.
        if (tvList.size() < textsRemainder.size()) {
            throw new IllegalArgumentException("TextViews counts is less than values count!");
        }

        // Flipping stops before the texts change and restarts from child 0 afterwards.
        vf.stopFlipping();
        vf.setVisibility(View.VISIBLE);
        for (int i = 0; i < textsRemainder.size(); i++) {
            TextView tv = tvList.get(i);
            CharSequence text = textsRemainder.get(i);
            tv.setText(text);
        }
        vf.setDisplayedChild(0);
        // A single text stays still. Two or more start automatic flipping, as in the ["a", "b"]
        // example.
        if (textsRemainder.size() > 1) {
            vf.startFlipping();
        }
    }

    public void applyTypeface(View parent, FontType fontType) {
        if (parent == null) {
            return;
        }
        // This check is not chained with else, so a TextInputLayout gets the typeface and also
        // passes through the ViewGroup branch below.
        if(parent instanceof TextInputLayout) {
            ((TextInputLayout) parent).setTypeface(getTypeface(fontType));
        }
        // A ViewGroup is never styled itself; only TextView leaves reached through the recursion
        // get the typeface.
        if (parent instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) parent;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                // ***CAUTION*** do not pass vg instead of child as next param otherwise it won't run!!!
                applyTypeface(child, fontType);
            }
        } else if (parent instanceof TextView) {
            ((TextView) parent).setTypeface(getTypeface(fontType));
        }
    }

    public void attachHideKeyboardListener(@NonNull final Activity activity, @NonNull View parent) {
        // Every view except an EditText gets a touch listener, replacing any touch listener it
        // already had. Touching a field therefore does not close the keyboard, while touching
        // anything else does.
        if (!(parent instanceof EditText)) {
            parent.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(activity);
                    // Returning false leaves the touch unconsumed, so the view's normal click and
                    // scroll handling still runs.
                    return false;
                }
            });
        }

        // Children of every ViewGroup are visited, including any inside an EditText that is also a
        // ViewGroup.
        if (parent instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
                View child = ((ViewGroup) parent).getChildAt(i);
                // ***CAUTION*** do not pass parent instead of child as next param otherwise it won't run!!!
                attachHideKeyboardListener(activity, child);
            }
        }
    }

    public void showHintDialogFromResources(@NonNull FragmentManager fm, @StringRes int titleRes,
                                            @StringRes int msgRes, boolean cancelable, boolean dismissOnClick,
                                            @StringRes int okTextRes, @Nullable final DialogInterface.OnClickListener listener) {
        String title = titleRes > 0 ? context.getString(titleRes) : null;
        String msg = context.getString(msgRes);
        // An OK text id of zero or less passes null, and showHintDialog then uses R.string.ok.
        String okText = okTextRes > 0 ? context.getString(okTextRes) : null;
        showHintDialog(fm, title, msg, cancelable, dismissOnClick, okText, listener);
    }

    public void showHintDialog(@NonNull FragmentManager fm, @Nullable CharSequence title,
                               @NonNull CharSequence message, boolean cancelable, boolean dismissOnClick,
                               @Nullable CharSequence okText, @Nullable final DialogInterface.OnClickListener listener) {
        CharSequence okButton = okText == null ? context.getString(R.string.ok) : okText;
        HintDialog dialog = HintDialog.newInstance(title, message, cancelable, dismissOnClick, okButton, listener);
        dialog.show(fm, "HintDialog");
    }

    public void showNeutralDialogFromResources(@NonNull FragmentManager fm, @StringRes int titleRes,
                                               @StringRes int msgRes, boolean cancelable, boolean dismissOnClick,
                                               @StringRes int okTextRes, @Nullable final DialogInterface.OnClickListener listener) {
        String title = titleRes > 0 ? context.getString(titleRes) : null;
        String msg = context.getString(msgRes);
        String okText = okTextRes > 0 ? context.getString(okTextRes) : null;
        showNeutralDialog(fm, title, msg, cancelable, dismissOnClick, okText, listener);
    }

    public void showNeutralDialog(@NonNull FragmentManager fm, @Nullable CharSequence title,
                                  @NonNull CharSequence message, boolean cancelable, boolean dismissOnClick,
                                  @Nullable CharSequence okText, @Nullable final DialogInterface.OnClickListener listener) {
        // Delegates with no cancel listener.
        showNeutralDialogWithCancel(fm, title, message, cancelable, dismissOnClick, okText, listener, null);
    }

    public void showNeutralDialogWithCancel(@NonNull FragmentManager fm, @Nullable CharSequence title,
                                            @NonNull CharSequence message, boolean cancelable, boolean dismissOnClick,
                                            @Nullable CharSequence okText, @Nullable final DialogInterface.OnClickListener listener,
                                            @Nullable DialogInterface.OnCancelListener cancelListener) {
        CharSequence okButton = okText == null ? context.getString(R.string.ok) : okText;
        // Only the neutral slot is filled, so the dialog has a single button labelled with
        // okButton.
        SimpleDialog dialog = SimpleDialog.newInstance(title, message, cancelable, dismissOnClick, okButton, null,
                null, listener, cancelListener, null);
        dialog.show(fm, "NeutralDialog");
    }

    public void showNumericInputDialogFromResources(@NonNull FragmentManager fm, @StringRes int titleRes,
                                                    @StringRes int msgRes, boolean cancelable, boolean dismissOnClick, @StringRes int editRes,
                                                    @StringRes int posTextRes, @StringRes int negTextRes, @NonNull final NumericInputDialog.NumericInputListener listener) {
        String title = titleRes > 0 ? context.getString(titleRes) : null;
        String message = context.getString(msgRes);
        // An edit id of zero or less passes null, so the input field gets no preset text.
        String edit = editRes > 0 ? context.getString(editRes) : null;
        String posText = context.getString(posTextRes);
        String negText = context.getString(negTextRes);
        showNumericInputDialog(fm, title, message, cancelable, dismissOnClick, edit, posText, negText, listener);
    }

    public void showNumericInputDialog(@NonNull FragmentManager fm, @Nullable CharSequence title,
                                       @NonNull CharSequence message, boolean cancelable, boolean dismissOnClick,
                                       @Nullable String edit, @NonNull CharSequence positiveText,
                                       @NonNull CharSequence negativeText, @NonNull final NumericInputDialog.NumericInputListener listener) {
        NumericInputDialog dialog = NumericInputDialog.newInstance(title, message, cancelable, dismissOnClick, edit,
                positiveText, negativeText, listener);
        dialog.show(fm, "NumericInputDialog");
    }

    public void showSingleChoiceDialog(@NonNull FragmentManager fm, boolean cancelable, boolean dismissOnClick,
                                       @NonNull String[] items, @NonNull DialogInterface.OnClickListener listener) {
        ArrayList<String> itemsList = new ArrayList<>();
        // The array is copied into an ArrayList because SingleChoiceDialog.newInstance takes a
        // list.
        itemsList.addAll(Arrays.asList(items));
        SingleChoiceDialog dialog = SingleChoiceDialog.newInstance(itemsList, cancelable, dismissOnClick, listener);
        dialog.show(fm, "SingleChoiceDialog");
    }

    public void showThreeButtonDialogFromResources(@NonNull FragmentManager fm, @StringRes int titleRes,
                                                   @StringRes int msgRes, boolean cancelable, boolean dismissOnClick,
                                                   @StringRes int posTextRes, @StringRes int negTextRes, @StringRes int neTextRes, @Nullable final DialogInterface.OnClickListener listener) {
        String title = titleRes > 0 ? context.getString(titleRes) : null;
        String message = context.getString(msgRes);
        String posText = context.getString(posTextRes);
        String negText = context.getString(negTextRes);
        // All three button ids are always resolved and must be valid; only the title id may be
        // zero.
        String neText = context.getString(neTextRes);

        showThreeButtonDialog(fm, title, message, cancelable, dismissOnClick, posText, negText, neText, listener);
    }

    public void showThreeButtonDialogFromResourcesWithButtonsBackground(@NonNull FragmentManager fm, @StringRes int titleRes,
                                                                        @StringRes int msgRes, boolean cancelable, boolean dismissOnClick,
                                                                        @StringRes int posTextRes, @StringRes int negTextRes,
                                                                        @StringRes int neTextRes, @Nullable final DialogInterface.OnClickListener listener,
                                                                        @Nullable @DrawableRes Integer buttonsBackgroundRes) {
        String title = titleRes > 0 ? context.getString(titleRes) : null;
        String message = context.getString(msgRes);
        String posText = context.getString(posTextRes);
        String negText = context.getString(negTextRes);
        String neText = context.getString(neTextRes);

        // Unlike showThreeButtonDialogFromResources, this passes the background drawable straight
        // through, with no cancel listener.
        showThreeButtonDialogWithButtonsBackground(fm, title, message, cancelable, dismissOnClick, posText,
                negText, neText, listener, null, buttonsBackgroundRes);
    }

    /**
     * Keys for fontCache. A new value needs a matching put in getTypeface, or getTypeface returns
     * null for it.
     */
    public enum FontType {
        IranSansLight,
        IranSansMedium,
        IcoMoon
    }

}
