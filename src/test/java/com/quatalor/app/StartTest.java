/*
 * Covers what StartActivity does on launch and how the intro behaves. A new install lands on the
 * role choice and then opens IntroActivity, while a set remove-all-data flag wipes the database,
 * preferences, push tags and app user data before routing. With the server unreachable, cancelling
 * leaves no task queued on the main looper after the activity is destroyed. Skipping the intro
 * keeps it from opening on later launches. Accounts are set up through backend() before the screen
 * starts, so each launch sees a stored session.
 */
package com.quatalor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.onesignal.OneSignal;
import com.quatalor.app.app.IntroActivity;
import com.quatalor.app.app.ManagerOrResidentSelectionFragment;
import com.quatalor.app.app.StartActivity;
import com.quatalor.app.old.R;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.service.webservice_domain.BuildingInfo_Web;
import com.quatalor.app.util.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import standin.StandInServer;

/** J01 start and routing, J02 intro. */
public class StartTest extends AppTest {

    @Test
    public void newInstallReachesTheRoleChoiceAndOpensTheIntro() {
        StartActivity start = start(StartActivity.class, null);
        waitFor(() -> shown(start) instanceof ManagerOrResidentSelectionFragment);
        assertTrue(texts(start.findViewById(R.id.register_manager)).length() > 0);
        // The intro is started only after the role choice is shown, so the test waits for it
        // rather than checking at once.
        waitFor(() -> org.robolectric.Shadows.shadowOf(start).peekNextStartedActivity() != null);
        assertEquals(IntroActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void removeAllDataFlagClearsTheCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String title = "Wiped " + System.nanoTime();
        String number = number();
        call(() -> backend().checkSubscription(number));
        call(() -> backend().activate(server.lastActivationCode(number)));
        call(() -> backend().createBuilding(new BuildingInfo_Web(0, title, null, null, null, null, null, false)));
        Buildings b = call(() -> backend().findBuilding("" + server.buildingId(title)));
        backend().setCurrentBuilding(b);
        // These preconditions make sure the nulls asserted after the launch come from the wipe and
        // not from missing setup.
        assertEquals(title, backend().getCurrentBuilding().getTitle());
        assertNotNull(AppPreferences.getInstance(app).getTokens());

        // The flag must be set before StartActivity starts, since the wipe happens during that
        // launch.
        AppPreferences.getInstance(app).setRemoveAllData(true);
        StartActivity start = start(StartActivity.class, null);
        waitFor(() -> shown(start) instanceof ManagerOrResidentSelectionFragment);
        // The database, the preferences (the stored session and the flag itself) and the push tags are emptied.
        assertNull(backend().getCurrentBuilding());
        assertNull(backend().findBuilding(b.getId()));
        assertNull(AppPreferences.getInstance(app).getTokens());
        assertFalse(AppPreferences.getInstance(app).isRemoveAllData());
        assertEquals(0, OneSignal.tags().length());
        // Robolectric's ActivityManager shadow records that clearApplicationUserData was called.
        assertTrue(shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).isApplicationUserDataCleared());
    }

    @Test
    public void cancellingAFailedLoadEndsThePolling() {
        String number = number();
        call(() -> backend().checkSubscription(number));
        call(() -> backend().activate(server.lastActivationCode(number)));
        StandInServer stopped = StandInServer.start();
        stopped.stop();
        // A server that has been started and then stopped gives a real base URL with nothing
        // listening, so every load from StartActivity fails.
        System.setProperty("api.base.url", stopped.baseUrl());
        // setup() drives the activity through create, start and resume, so the failed load and its
        // cancel option are in place.
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity start = controller.get();
        tap(start, start.getString(R.string.cancel));
        assertTrue(start.isFinishing());
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After destroy and two seconds of idle time, a next scheduled time of zero means nothing
        // is left queued, so polling did not reschedule itself.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void introStartClosesItForGood() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Skipping both finishes the intro and clears the show-intro preference.
        click(intro, R.id.skip);
        assertTrue(intro.isFinishing());
        assertFalse(AppPreferences.getInstance(intro).isShowIntroPage());
        StartActivity start = start(StartActivity.class, null);
        waitFor(() -> shown(start) instanceof ManagerOrResidentSelectionFragment);
        // Gives any delayed launch two seconds to happen; none should start, because the intro was
        // closed for good.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertNull(org.robolectric.Shadows.shadowOf(start).getNextStartedActivity());
    }
}
