/*
 * Walks through onboarding: a manager registering and activating, a resident joining a building by
 * its code and picking a unit, update offers, and the terms and FAQ pages. Tests read the server's
 * side of each step (activation codes, building codes, ids) from `server` and wait on the fragment
 * shown, dialog texts or the next started activity. The @Before turns off the intro page, so
 * StartActivity opens on its own screens. The static building(title) uses raw API calls to set up
 * another manager's building. The update tests set the server's offered version and reset it in
 * finally so that other tests get no offer.
 */
package com.quatalor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.quatalor.app.app.BuildingHomeActivity;
import com.quatalor.app.app.BuildingsActivity;
import com.quatalor.app.app.ManagerActivationFragment;
import com.quatalor.app.app.ManagerOrResidentSelectionFragment;
import com.quatalor.app.app.ManagerRegisterFragment;
import com.quatalor.app.app.ResidentBuildingHomeFragment;
import com.quatalor.app.app.ResidentLoginFragment;
import com.quatalor.app.app.StartActivity;
import com.quatalor.app.app.SupportActivity;
import com.quatalor.app.app.UnitsListToSelectByResidentsFragment;
import com.quatalor.app.app.WebViewActivity;
import com.quatalor.app.data.BackendService;
import com.quatalor.app.old.R;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/** J03 register, J04 activate, J05 resident joins, J06 resident picks a unit, J52 update, J53 terms/FAQ. */
public class OnboardingTest extends AppTest {

    /**
     * Starts at `(nanoTime % 1000) * 1000` (for example 123 gives 123000) and is incremented for
     * each title, so titles like "Join 123001" differ between tests.
     */
    private static final AtomicInteger SEQ = new AtomicInteger((int) (System.nanoTime() % 1000) * 1000);

    @Before
    public void noIntro() {
        // Turning off the intro page lets startAt wait directly for the role choice or the
        // activation screen.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setShowIntroPage(false);
    }

    @Test
    public void managerRegistersWithMobileNumber() {
        StartActivity start = startAt(ManagerOrResidentSelectionFragment.class);
        click(start, R.id.register_manager);
        waitFor(() -> shown(start) instanceof ManagerRegisterFragment);
        // "abc" fails the app's format check, and the error is shown in a dialog.
        type(start, R.id.mobile_number, "abc");
        click(start, R.id.register);
        waitFor(() -> dialogs(start).contains(start.getString(R.string.error_mobile_number_format_is_invalid)));
        String number = number();
        // The number typed is number() with its first three characters replaced by "0"; the server
        // records the activation code under number() itself.
        type(start, R.id.mobile_number, "0" + number.substring(3));
        click(start, R.id.register);
        waitFor(() -> shown(start) instanceof ManagerActivationFragment);
        assertNotNull(server.lastActivationCode(number));
        assertTrue(start.findViewById(R.id.activate).isShown());
    }

    @Test
    public void managerActivatesWithTheIssuedCode() throws Exception {
        String number = number();
        // checkSubscription makes the server issue a code for the number.
        backend().checkSubscription(number);
        // The recent request time makes StartActivity open on the activation screen, which startAt
        // then waits for.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setLastActivationRequestTimeForManager(System.currentTimeMillis());
        StartActivity start = startAt(ManagerActivationFragment.class);
        click(start, R.id.activate);
        waitFor(() -> dialogs(start).contains(start.getString(R.string.error_activation_code_cant_be_empty)));
        type(start, R.id.activation_code, "1");
        click(start, R.id.activate);
        // A wrong code is rejected by the server, and its message is shown.
        waitFor(() -> dialogs(start).contains("The activation code is wrong."));
        type(start, R.id.activation_code, server.lastActivationCode(number));
        click(start, R.id.activate);
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        // After a correct code, the backend holds a session and the buildings list is started.
        assertTrue(BackendService.getInstance(start).isAuthenticated());
        assertTrue(next(start) instanceof BuildingsActivity);
    }

    @Test
    public void residentJoinsBuildingByCodeFromTheRoleChoice() throws Exception {
        String title = "Join " + SEQ.incrementAndGet();
        int code = building(title);
        StartActivity start = startAt(ManagerOrResidentSelectionFragment.class);
        click(start, R.id.login_resident);
        waitFor(() -> shown(start) instanceof ResidentLoginFragment);
        click(start, R.id.login);
        // An empty building code is refused with an error dialog.
        waitFor(() -> dialogs(start).contains(start.getString(R.string.error_enter_building_code)));
        type(start, R.id.building_code, "7");
        click(start, R.id.login);
        // An unknown code is rejected by the server, which names the code in its message.
        waitFor(() -> dialogs(start).contains("No building has the code 7."));
        type(start, R.id.building_code, String.valueOf(code));
        click(start, R.id.login);
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        BuildingHomeActivity home = (BuildingHomeActivity) next(start);
        // The resident lands on the unit picker, which lists "Unit 1" made by building(title).
        waitFor(() -> shown(home) instanceof UnitsListToSelectByResidentsFragment && texts(home.getWindow().getDecorView()).contains("Unit 1"));
        assertTrue(texts(home.getWindow().getDecorView()).contains(title));
    }

    @Test
    public void residentJoinsBuildingFromTheBuildingsAddMenu() throws Exception {
        String title = "Menu " + SEQ.incrementAndGet();
        int code = building(title);
        String number = number();
        backend().checkSubscription(number);
        backend().activate(server.lastActivationCode(number));
        BuildingsActivity buildings = start(BuildingsActivity.class, null);
        waitFor(() -> buildings.findViewById(R.id.add_new_building).isShown());
        click(buildings, R.id.add_new_building);
        // Item 1 of the add-building menu is the join-as-resident choice.
        String join = buildings.getResources().getStringArray(R.array.add_new_building_menu)[1];
        waitFor(() -> dialogs(buildings).contains(join));
        tap(buildings, join);
        waitFor(() -> dialogs(buildings).contains(buildings.getString(R.string.login_building_as_resident_dialog_text)));
        // Enters the building code in the numeric dialog and confirms it.
        enter(buildings, String.valueOf(code));
        waitFor(() -> shadowOf(buildings).peekNextStartedActivity() != null);
        BuildingHomeActivity home = (BuildingHomeActivity) next(buildings);
        waitFor(() -> shown(home) instanceof UnitsListToSelectByResidentsFragment);
        // The joined building's id has to match the server's id for the title.
        assertEquals(server.buildingId(title), home.getBuildings(true).getBuildingId());
    }

    @Test
    public void residentPicksUnitAndRoleThenSeesTheHome() throws Exception {
        String title = "Pick " + SEQ.incrementAndGet();
        // The second element of the loginResident result is the joined building.
        Buildings joined = backend().loginResident(building(title)).second;
        // The home is opened on that building through its id in the "BuildingInfo" extra.
        BuildingHomeActivity home = start(BuildingHomeActivity.class, new Intent().putExtra("BuildingInfo", joined.getId()));
        RecyclerView units = home.findViewById(R.id.units_list);
        waitFor(() -> units.getChildCount() > 0);
        units.getChildAt(0).performClick();
        waitFor(() -> !dialogs(home).isEmpty());
        // The landlord choice is labelled by two strings joined with a space.
        tap(home, home.getString(R.string.resident_role_landlord) + " " + home.getString(R.string._are));
        waitFor(() -> dialogs(home).contains(home.getString(R.string.yes)));
        tap(home, home.getString(R.string.yes));
        waitFor(() -> shown(home) instanceof ResidentBuildingHomeFragment);
        // The chosen unit is saved as the resident's unit, with Unit 1's server id.
        assertEquals(Integer.valueOf(server.unitId(title, "Unit 1")), home.getBuildings(true).getResidentUnitId());
    }

    @Test
    public void mandatoryUpdateOpensTheStore() {
        try {
            // Version 99 marked as mandatory; the app's update check happens when registering.
            server.setUpdate(99, true);
            StartActivity start = startAt(ManagerOrResidentSelectionFragment.class);
            click(start, R.id.register_manager);
            waitFor(() -> shown(start) instanceof ManagerRegisterFragment);
            type(start, R.id.mobile_number, "0" + number().substring(3));
            click(start, R.id.register);
            waitFor(() -> dialogs(start).contains(start.getString(R.string.force_update_dialog_text)));
            tap(start, start.getString(R.string.yes));
            Intent store = shadowOf(start).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            // The mandatory update opens the store page for this package through a market URL.
            assertEquals("market://details?id=" + start.getPackageName(), store.getDataString());
        } finally {
            server.setUpdate(0, false);
        }
    }

    @Test
    public void optionalUpdateDownloadsTheServedFileWithoutAStore() {
        try {
            server.setUpdate(98, false);
            // With activity checking on, starting an intent that no activity handles throws, so
            // the download has to work without opening a store.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            // Mounted external storage, so the downloaded file can be written.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            StartActivity start = startAt(ManagerOrResidentSelectionFragment.class);
            click(start, R.id.register_manager);
            waitFor(() -> shown(start) instanceof ManagerRegisterFragment);
            type(start, R.id.mobile_number, "0" + number().substring(3));
            click(start, R.id.register);
            waitFor(() -> dialogs(start).contains(start.getString(R.string.optional_update_dialog_text)));
            tap(start, start.getString(R.string.yes));
            // The download is expected under the name quatalor-98.apk in the app's external files
            // directory.
            File apk = new File(start.getExternalFilesDir(null), "quatalor-98.apk");
            waitFor(() -> texts(start.getWindow().getDecorView()).contains(start.getString(R.string.app_update_downloaded_successfully)));
            assertTrue(apk.length() > 0);
        } finally {
            server.setUpdate(0, false);
        }
    }

    @Test
    public void aNewerVersionIsOfferedAfterAnOlderOneWasDeclinedOrPutOff() {
        // Version 98 was ignored and 99 is known locally, so the offer for 99 appears at start.
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        prefs.setIgnoredVersion(98);
        prefs.setLatestVersion(99);
        StartActivity start = startAt(ManagerOrResidentSelectionFragment.class);
        String offer = start.getString(R.string.optional_update_dialog_text);
        waitFor(() -> dialogs(start).contains(offer));
        // Putting off 99 must not stop an offer for 100 when the server reports it at register.
        tap(start, start.getString(R.string.later));
        try {
            server.setUpdate(100, false);
            click(start, R.id.register_manager);
            waitFor(() -> shown(start) instanceof ManagerRegisterFragment);
            type(start, R.id.mobile_number, "0" + number().substring(3));
            click(start, R.id.register);
            waitFor(() -> dialogs(start).contains(offer));
        } finally {
            server.setUpdate(0, false);
        }
    }

    @Test
    public void termsAndFaqOpenInTheWebView() {
        StartActivity start = startAt(ManagerOrResidentSelectionFragment.class);
        click(start, R.id.register_manager);
        waitFor(() -> shown(start) instanceof ManagerRegisterFragment);
        click(start, R.id.terms_agreement);
        assertWebPage(next(start), R.string.terms_title, R.string.terms_url);
        SupportActivity support = start(SupportActivity.class, null);
        TextView note = support.findViewById(R.id.support_note);
        Spanned text = (Spanned) note.getText();
        // Clicks the first link in the support note, which opens the FAQ page.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(note);
        assertWebPage(next(support), R.string.faq_title, R.string.faq_url);
    }

    private static void assertWebPage(Activity page, int title, int url) {
        assertTrue(page instanceof WebViewActivity);
        assertTrue(texts(page.getWindow().getDecorView()).contains(page.getString(title)));
        // The WebView loaded exactly the URL string given.
        assertEquals(page.getString(url), shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    private static StartActivity startAt(Class<? extends Fragment> screen) {
        StartActivity start = start(StartActivity.class, null);
        // isInstance is false while no fragment is shown, so the wait continues.
        waitFor(() -> screen.isInstance(shown(start)));
        return start;
    }

    /** Types into the shown numeric input dialog and presses its button. */
    private static void enter(FragmentActivity activity, String number) {
        // Uses the first dialog that has a number field, then returns; if there is none, the test
        // fails.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().findViewById(R.id.number) != null) {
                ((EditText) ((DialogFragment) f).getDialog().findViewById(R.id.number)).setText(number);
                ((DialogFragment) f).getDialog().findViewById(R.id.positive_button).performClick();
                return;
            }
        fail("no input dialog");
    }

    /** Another manager's building with one unit, "Unit 1", made on the server; returns its code. */
    private static int building(String title) throws Exception {
        String number = number();
        // Registering needs no token; the returned user id is used to activate.
        int user = api("POST", "users", null, "number", number).get("user_id").getAsInt();
        // Activating with the server's last code for the number returns the token that the later
        // calls use.
        String token = api("POST", "users/" + user + "/activate", null, "activation_code", server.lastActivationCode(number)).get("token").getAsString();
        int id = api("POST", "buildings", token, "title", title).getAsJsonObject("building").get("id").getAsInt();
        // Adds one unit titled "Unit 1" on floor 1 with type "1"; the resident tests look for this
        // unit.
        api("POST", "buildings/" + id + "/units", token, "title", "Unit 1", "floor", "1", "type", "1");
        // The join code is read from the server by title.
        return server.buildingCode(title);
    }
}
