/*
 * Used as a launch probe rather than a check: it waits until StartActivity either finishes, in
 * which case the activity it started is reported, or shows the role choice, and then prints that
 * screen's class, title and text.
 */
package com.quatalor.app;

import android.app.Activity;

import com.quatalor.app.app.ManagerOrResidentSelectionFragment;
import com.quatalor.app.app.StartActivity;

import org.junit.Test;

/**
 * The start command (README): the stand-in server on 127.0.0.1, then StartActivity launched as a
 * user launches it; prints the screen it reached.
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        System.out.println("server: " + server.baseUrl());
        StartActivity start = start(StartActivity.class, null);
        waitFor(() -> start.isFinishing() || shown(start) instanceof ManagerOrResidentSelectionFragment);
        Activity screen = start.isFinishing() ? next(start) : start;
        System.out.println("screen: " + screen.getClass().getSimpleName() + " - " + screen.getTitle());
        System.out.println(texts(screen.getWindow().getDecorView()));
    }
}
