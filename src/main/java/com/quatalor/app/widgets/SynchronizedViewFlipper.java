/*
 * A ViewFlipper in which every attached, flipping instance shows the same child index at the same
 * moment. The first instance created starts one static Timer. Every 5 seconds the timer advances a
 * shared index and posts an update to each attached flipper on its UI thread. Attaching and
 * detaching add or remove an instance from the shared list. startFlipping and stopFlipping only
 * set a flag that the posted updates check.
 */
package com.quatalor.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class SynchronizedViewFlipper extends ViewFlipper
{

    private static Timer timer;
    private static int sharedChildIndex;
    /**
     * CopyOnWriteArrayList lets the timer thread iterate the list while UI-thread attach and
     * detach calls add and remove instances.
     */
    private static List<SynchronizedViewFlipper> flippers;


    private boolean flipping = false;

    public SynchronizedViewFlipper(Context context)
    {
        super(context);
        initTimer();
    }

    // One shared timer advances all attached flippers in step every 5 seconds
    private void initTimer()
    {
        if(timer == null)
        {
            timer = new Timer();
            flippers = new CopyOnWriteArrayList<SynchronizedViewFlipper>();
            // Starts at -1 so the first tick, which runs with no delay, makes the index 0.
            sharedChildIndex = -1;

            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Wrapping at Integer.MAX_VALUE keeps the index from overflowing to a negative
                    // value, which would make the modulo below negative.
                    if(sharedChildIndex == Integer.MAX_VALUE){
                        sharedChildIndex = 0;
                    }else {
                        sharedChildIndex ++;
                    }

                    // Each tick's value is copied, so all runnables posted in this tick use the
                    // same index even if the field changes before they run.
                    final int childIndex = sharedChildIndex;

                    for (final SynchronizedViewFlipper v : flippers) {
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                if (v.flipping) {
                                    // The modulo maps the shared index onto this flipper's own
                                    // child count. For example, index 7 with 3 children shows
                                    // child 1. The flipper needs at least one child, or the
                                    // division fails.
                                    v.setDisplayedChild(childIndex % v.getChildCount());
                                }
                            }
                        });
                    }
                }
            }, 0, 5000);
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        flippers.add(this);
        // A newly attached flipper jumps straight to the current shared child, so it joins the
        // others in step.
        if(flipping){
            setDisplayedChild(sharedChildIndex % getChildCount());
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        flippers.remove(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void startFlipping()
    {
        // Super is not called, so ViewFlipper's own timed flipping stays off; only the shared
        // timer moves the children.
        flipping = true;
    }

    @Override
    public void stopFlipping()
    {
        flipping = false;
    }

    public SynchronizedViewFlipper(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initTimer();
    }

}
