/*
 * Every setter below ignores its argument, whereas the library's layout uses them to drive and
 * report its swipe-to-close drag.
 */
package com.liuguangqiang.swipeback;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the swipe-back library's layout (the library is not served here; see the README).
 * A plain FrameLayout with no drag gesture: the app keeps pull-to-back disabled, so the settings
 * and listeners BaseFragment gives it are not needed.
 */
public class SwipeBackLayout extends FrameLayout {

    public enum DragEdge {
        LEFT
    }

    /** Told when the swipe has finished the screen. */
    public interface FinishListener {
        void onFinish();
    }

    /** Told of the swipe's progress. */
    public interface SwipeBackListener {
        void onViewPositionChanged(float fractionAnchor, float fractionScreen);
    }

    public SwipeBackLayout(Context context) {
        super(context);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragEdge(DragEdge dragEdge) {
    }

    public void setFinishAnchor(float finishAnchor) {
    }

    public void setEnablePullToBack(boolean enablePullToBack) {
    }

    public void setOnSwipeBackListener(SwipeBackListener listener) {
    }

    public void setFinishListener(FinishListener listener) {
    }
}
