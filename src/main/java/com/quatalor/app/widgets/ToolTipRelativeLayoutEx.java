/*
 * A ToolTipRelativeLayout that reports touches to a click listener without taking them from its
 * children. The instance initializer requests that parents not intercept its touch events.
 * onInterceptTouchEvent calls the listener and always returns false, so children still receive the
 * events.
 */
package com.quatalor.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.nhaarman.supertooltips.ToolTipRelativeLayout;

public class ToolTipRelativeLayoutEx extends ToolTipRelativeLayout
{

    {
        // An instance initializer runs in both constructors, right after the super call.
        disallowInterception();
    }

    private View.OnClickListener clickListener;

    // Reports the touch to the listener without consuming it
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // This runs for each event that reaches interception, not only for a completed tap, so the
        // listener may fire more than once per gesture.
        if(clickListener != null)
            clickListener.onClick(this);
        return false;
    }

    public ToolTipRelativeLayoutEx(Context context)
    {
        super(context);
    }

    public ToolTipRelativeLayoutEx(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private void disallowInterception()
    {
        requestDisallowInterceptTouchEvent(true);
    }

    public void setNonConsumableOnClickListener(View.OnClickListener listener)
    {
        this.clickListener = listener;
    }
}
