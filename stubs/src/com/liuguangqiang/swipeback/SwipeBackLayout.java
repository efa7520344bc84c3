package com.liuguangqiang.swipeback;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the swipe-back library's layout (the library is not served here; see the README).
 * A plain FrameLayout that keeps the settings and listeners BaseFragment gives it. It has no
 * drag gesture: the app keeps pull-to-back disabled, so the listeners are never called.
 */
public class SwipeBackLayout extends FrameLayout {

    public enum DragEdge {
        LEFT
    }

    /** Told when the swipe has finished the screen. */
    public interface c_2 {
        void a();
    }

    /** Told of the swipe's progress. */
    public interface d_2 {
        void a(float fractionAnchor, float fractionScreen);
    }

    private DragEdge dragEdge = DragEdge.LEFT;
    private float finishAnchor;
    private boolean enablePullToBack = true;
    private d_2 swipeBackListener;
    private c_2 finishListener;

    public SwipeBackLayout(Context context) {
        super(context);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragEdge(DragEdge dragEdge) {
        this.dragEdge = dragEdge;
    }

    public void setFinishAnchor(float finishAnchor) {
        this.finishAnchor = finishAnchor;
    }

    public void setEnablePullToBack(boolean enablePullToBack) {
        this.enablePullToBack = enablePullToBack;
    }

    public void setOnSwipeBackListener(d_2 listener) {
        this.swipeBackListener = listener;
    }

    public void setFinishListener(c_2 listener) {
        this.finishListener = listener;
    }
}
