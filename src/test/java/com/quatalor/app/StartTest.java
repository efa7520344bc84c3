package com.quatalor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatalor.app.app.IntroActivity;
import com.quatalor.app.app.ManagerOrResidentSelectionFragment;
import com.quatalor.app.app.StartActivity;
import com.quatalor.app.data.BackendService;
import com.quatalor.app.old.R;
import com.quatalor.app.util.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J01 start and routing, J02 intro. */
public class StartTest extends AppTest {

    @Test
    public void newInstallReachesTheRoleChoiceAndOpensTheIntro() {
        StartActivity start = start(StartActivity.class, null);
        waitFor(() -> shown(start) instanceof ManagerOrResidentSelectionFragment);
        assertTrue(texts(start.findViewById(R.id.register_manager)).length() > 0);
        waitFor(() -> org.robolectric.Shadows.shadowOf(start).peekNextStartedActivity() != null);
        assertEquals(IntroActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void removeAllDataFlagClearsTheCache() throws Exception {
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setRemoveAllData(true);
        StartActivity start = start(StartActivity.class, null);
        waitFor(() -> shown(start) instanceof ManagerOrResidentSelectionFragment);
        assertFalse(BackendService.getInstance(start).isAuthenticated());
        assertTrue(BackendService.getInstance(start).listBuildings().isEmpty());
    }

    @Test
    public void introStartClosesItForGood() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        click(intro, R.id.skip);
        assertTrue(intro.isFinishing());
        assertFalse(AppPreferences.getInstance(intro).isShowIntroPage());
        StartActivity start = start(StartActivity.class, null);
        waitFor(() -> shown(start) instanceof ManagerOrResidentSelectionFragment);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertNull(org.robolectric.Shadows.shadowOf(start).getNextStartedActivity());
    }
}
