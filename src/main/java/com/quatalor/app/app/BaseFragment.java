/*
 * Wraps every screen's content in a shared frame of toolbar, left-edge swipe-back layout, unread
 * badge and tooltip overlay, and subclasses fill it through hooks. onCreateView inflates the frame
 * and wires its views in initViews, then asks the subclass for its content through
 * createContentView. It then builds the title and menu buttons from the getTitleText,
 * getTitleResId and getMenuItems hooks. The host must be a BaseDrawerActivity. The fragment calls
 * it to close on a finished swipe, to open the drawer and to refresh the unread count on resume.
 */
package com.quatalor.app.app;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.liuguangqiang.swipeback.SwipeBackLayout;
import com.nhaarman.supertooltips.ToolTip;
import com.quatalor.app.old.R;
import com.quatalor.app.util.DialogHelper;
import com.quatalor.app.util.StringUtils;
import com.quatalor.app.widgets.ToolTipRelativeLayoutEx;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFragment extends Fragment {

    /**
     * One toolbar button: getIcon becomes the button text drawn in the icon font, a non-empty
     * getHint becomes a long-press tooltip, and onClick runs on a tap.
     */
    public interface MenuItem {
        @Nullable
        CharSequence getHint();

        @NonNull
        CharSequence getIcon();

        void onClick();
    }

    /**
     * Called once per onCreateView, after the frame is inflated, with the content frame as
     * container; a null result leaves the frame empty, and a title set here is kept by
     * setupToolbar.
     */
    public abstract View createContentView(LayoutInflater inflater, @Nullable ViewGroup container,
                                           @Nullable Bundle savedInstanceState);

    public abstract String getFragmentName();

    /**
     * Host activity, assigned in onCreateView before initViews, which already reads it for fonts
     * and drawer state.
     */
    private BaseDrawerActivity activity;
    private FrameLayout toolbar, menuButtonParent, contentContainer;
    private SwipeBackLayout swipeBackLayout;
    private ToolTipRelativeLayoutEx tooltipLayout;
    private TextView toolbarTitle, unreadCountView;
    private LinearLayout menuItemsContainer;
    private boolean pullToBack;
    /**
     * Badge value kept apart from the view so a count set before the view exists is shown once
     * initViews runs.
     */
    private int unreadCount;

    protected void attachTooltipRes(@NonNull View view, @StringRes int textRes, boolean onLongClick) {
        attachTooltip(view, getString(textRes), onLongClick);
    }

    /**
     * Replaces the view's existing click or long-click listener; the long-click variant returns
     * true, so a long press does not also fire a click.
     */
    protected void attachTooltip(@NonNull View view, @NonNull final String text, boolean onLongClick) {
        if (onLongClick) {
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showTooltip(v, text);
                    return true;
                }
            });
        } else {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTooltip(v, text);
                }
            });
        }
    }

    /**
     * Clears every tooltip and hides the overlay; runs on an overlay tap and in onStop.
     */
    private void hideTooltip() {
        tooltipLayout.removeAllViews();
        tooltipLayout.setVisibility(View.GONE);
    }

    /**
     * Looks up the frame's views in the inflated fragment_base layout and attaches their
     * listeners.
     */
    private void initViews(View root) {
        swipeBackLayout = (SwipeBackLayout) root.findViewById(R.id.swipe_back);
        toolbar = (FrameLayout) root.findViewById(R.id.toolbar);
        toolbarTitle = (TextView) root.findViewById(R.id.toolbar_title);
        menuItemsContainer = (LinearLayout) root.findViewById(R.id.menu_items_container);
        menuButtonParent = (FrameLayout) root.findViewById(R.id.menu_button_parent);
        Button menuButton = (Button) root.findViewById(R.id.menu_button);
        unreadCountView = (TextView) root.findViewById(R.id.total_unread_count);
        contentContainer = (FrameLayout) root.findViewById(R.id.content_container);
        tooltipLayout = (ToolTipRelativeLayoutEx) root.findViewById(R.id.tooltip_relative_layout);

        toolbarTitle.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));
        menuButton.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IcoMoon));
        unreadCountView.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));

        // Must run after swipeBackLayout is assigned above, since setPullToBackEnabled calls into
        // it.
        setPullToBackEnabled(false);
        swipeBackLayout.setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        final View finalRoot = root;
        // Root width is only known after layout, and this listener runs on every layout pass; for
        // example, a 1080 px root gives a finish anchor of 324 px.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                swipeBackLayout.setFinishAnchor(finalRoot.getWidth() * 0.3F);
            }
        });

        swipeBackLayout.setOnSwipeBackListener(new SwipeBackLayout.SwipeBackListener() {
            @Override
            public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
                // Dims the backdrop as the page slides away, clamped to 0..0.5 alpha;
                // fractionScreen 0 gives 0.5, 0.2 gives 0.4 and 1 gives 0.
                float progress = Math.min(0.5F, Math.max((1 - fractionScreen) * 0.5F, 0));
                swipeBackLayout.setBackgroundColor(DialogHelper.getInstance(activity).withAlpha(
                        Color.BLACK, progress));
            }
        });

        swipeBackLayout.setFinishListener(new SwipeBackLayout.FinishListener() {
            @Override
            public void onFinish() {
                activity.popOrExit();
            }
        });

        // The menu button is shown only when the host has a drawer; otherwise it is GONE.
        menuButton.setVisibility(activity.isDrawerEnabled() ? View.VISIBLE : View.GONE);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.toggleDrawer(true);
            }
        });

        tooltipLayout.setNonConsumableOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideTooltip();
            }
        });

        // Shows a count that was set before the view existed.
        updateUnreadBadge();
    }

    public boolean isPullToBack() {
        return pullToBack;
    }

    public void setPullToBackEnabled(boolean enabled) {
        enabled = false; // pull-to-back always stays disabled
        this.pullToBack = enabled;
        swipeBackLayout.setEnablePullToBack(enabled);
    }

    /**
     * The overlay is made visible before the tooltip is added; text and background colours come
     * from resources, with no shadow or animation.
     */
    private void showTooltip(@NonNull View anchor, @NonNull String text) {
        tooltipLayout.setVisibility(View.VISIBLE);

        Resources res = anchor.getContext().getResources();

        ToolTip tooltip = new ToolTip();
        tooltip.withText(text);
        tooltip.withColor(res.getColor(R.color.tooltip_background_color));
        tooltip.withTextColor(res.getColor(R.color.tooltip_font_color));
        tooltip.withoutShadow();
        tooltip.withAnimationType(ToolTip.AnimationType.NONE);
        tooltip.withTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansLight));

        tooltipLayout.showToolTipForView(tooltip, anchor);
    }

    /**
     * Null check lets setUnreadCount run before initViews; for example, 7 shows "7", while 0 or a
     * negative count hides the badge.
     */
    private void updateUnreadBadge() {
        if (unreadCountView != null) {
            if (unreadCount > 0) {
                unreadCountView.setVisibility(View.VISIBLE);
                unreadCountView.setText(String.valueOf(unreadCount));
            } else {
                unreadCountView.setVisibility(View.GONE);
            }
        }
    }

    public void setUnreadCount(int count) {
        this.unreadCount = count;
        updateUnreadBadge();
    }

    /**
     * Hides the whole parent frame, not only the button.
     */
    public void setMenuButtonVisible(boolean visible) {
        menuButtonParent.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setupToolbar() {
        // getTitleText takes precedence, then a title that createContentView set (an edit form's
        // item). A negative getTitleResId, which is the default -1, falls back to app_name.
        CharSequence text = getTitleText();
        if (text != null) {
            setTitle(text);
        } else if (toolbarTitle.length() == 0) {
            int resId = getTitleResId();
            setTitleRes((resId < 0 ? R.string.app_name : resId));
        }

        // A null list from the hook becomes an empty list, so the container is still cleared.
        List<MenuItem> items = getMenuItems();
        setMenuItems((items == null ? new ArrayList<MenuItem>() : items));
    }

    /**
     * Rebuilds the container from scratch, one button per item in list order; null leaves it
     * empty.
     */
    public void setMenuItems(List<MenuItem> items) {
        menuItemsContainer.removeAllViews();

        if (items != null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            for (final MenuItem item : items) {
                Button button = (Button) inflater.inflate(R.layout.my_menu_item, menuItemsContainer, false);
                button.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IcoMoon));
                button.setText(item.getIcon());

                // The tooltip is bound to long press, so a tap still reaches item.onClick below.
                if (!StringUtils.isEmpty(item.getHint())) {
                    attachTooltip(button, item.getHint().toString(), true);
                }

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        item.onClick();
                    }
                });
                menuItemsContainer.addView(button);
            }
        }
    }

    public void setTitleRes(@StringRes int resId) {
        setTitle(getString(resId));
    }

    public void setTitle(CharSequence text) {
        toolbarTitle.setText(text);
    }

    public void setToolbarVisible(boolean visible) {
        toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Hook that overrides any other title when non-null.
     */
    public CharSequence getTitleText() {
        return null;
    }

    /**
     * Hook whose negative default makes setupToolbar fall back to app_name.
     */
    public int getTitleResId() {
        return -1;
    }

    /**
     * Hook for toolbar buttons; null means no buttons.
     */
    public List<MenuItem> getMenuItems() {
        return null;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getActivity() == null || !(getActivity() instanceof BaseDrawerActivity)) {
            throw new IllegalStateException("All fragments should be child of " + BaseFragment.class.getName());
        }

        activity = (BaseDrawerActivity) getActivity();

        // attachToRoot is false because the fragment manager adds the returned view itself.
        View root = inflater.inflate(R.layout.fragment_base, container, false);
        initViews(root);

        // Content is created after initViews so that contentContainer exists, and before
        // setupToolbar so that a title set here survives.
        View appContentView = createContentView(inflater, contentContainer, savedInstanceState);
        if (appContentView != null) {
            contentContainer.addView(appContentView);
        }

        setupToolbar();
        DialogHelper.getInstance(activity).attachHideKeyboardListener(activity, root);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.refreshUnreadCount(this);
    }

    @Override
    public void onStop() {
        // Clearing here means a tooltip is not still on screen when the fragment comes back.
        hideTooltip();
        super.onStop();
    }

    /**
     * Returns true when nothing needs asking: before API 23 (no runtime permissions) or when all
     * are granted, including an empty array. Otherwise it requests only the denied ones and
     * returns false, and the answer arrives in onRequestPermissionsResult with request code 9204.
     * For example, with CAMERA granted and a storage permission denied, only the storage
     * permission is requested.
     */
    public boolean requestPermissionsIfNeeded(String[] permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        List<String> deniedPermissions = new ArrayList<>();
        for (String p : permissions) {
            int result = getActivity().checkSelfPermission(p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(p);
            }
        }

        if (deniedPermissions.size() == 0) {
            return true;
        }

        String[] newPermissions = new String[deniedPermissions.size()];
        deniedPermissions.toArray(newPermissions);

        requestPermissions(newPermissions, 9204);
        return false;
    }
}
