/*
 * Drives the building list, the building form, the manager and resident home dashboards and the
 * home drawer through Robolectric, while the app's backend talks to a test server. Each test
 * builds its data in two ways. This app acts through backend() calls wrapped in call(). Other
 * managers act straight through api() requests with their own tokens. The screens are then
 * started, waited on with waitFor until their asynchronous loads show the expected text, and
 * checked through their texts, their dialogs and the next started activity. Every title carries
 * the run suffix, so data left on the server by other tests never matches.
 */
package com.quatalor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.onesignal.OneSignal;
import com.quatalor.app.app.BuildingFormFragment;
import com.quatalor.app.app.BuildingHomeActivity;
import com.quatalor.app.app.BuildingsActivity;
import com.quatalor.app.app.ManagerBuildingHomeFragment;
import com.quatalor.app.app.ManagerOrResidentSelectionFragment;
import com.quatalor.app.app.ResidentBuildingHomeFragment;
import com.quatalor.app.app.StartActivity;
import com.quatalor.app.data.DatabaseHelper;
import com.quatalor.app.data.UserSession;
import com.quatalor.app.old.R;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.service.db_domain.ManagerBuildingOverallInfo;
import com.quatalor.app.service.db_domain.ResidentBuildingOverallInfo;
import com.quatalor.app.service.webservice_domain.BuildingInfo_Web;
import com.quatalor.app.service.webservice_domain.ResidentRole;
import com.quatalor.app.util.AppPreferences;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import date.format.persian.PersianDateFormatter;
import standin.StandInServer;

/** J07-J15: the buildings list and form, the two home dashboards, and the drawer. */
public class BuildingsTest extends AppTest {

    /**
     * Shared by all instances. JUnit makes a new instance for each test, so ++seq gives each test
     * a different suffix even when two nanoTime readings agree.
     */
    private static int seq;
    /**
     * The Robolectric application. The tests use it for the default preferences, the user session
     * and the shadow that records started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Base 36 of nanoTime modulo 10,000,000, followed by seq. For example, nanoTime ending in
     * 1234567 with seq 1 gives "qglj1".
     */
    private final String run = Long.toString(System.nanoTime() % 10000000, 36) + (++seq);

    // ------------------------------------------------------------------ J07 J08

    @Test
    public void listShowsManagerAndResidentRows() throws Exception {
        // otherManager registers through the API. The resident building therefore belongs to
        // someone else and reaches the app only through the join.
        String other = otherManager();
        int r = building(other, "Resident house " + run);
        unit(other, r, "U5");
        // The join runs before loginManager, so the app holds a resident token and a manager
        // session at once, and the list must show both kinds of row.
        join("Resident house " + run, "U5", ResidentRole.Tenant);
        loginManager();
        createBuilding("Managed house " + run, null, null);

        // The list loads asynchronously, so the rows are read only after the managed building has
        // appeared.
        BuildingsActivity a = start(BuildingsActivity.class, null);
        waitFor(() -> texts(list(a)).contains("Managed house " + run));
        String rows = texts(list(a));
        // A managed row shows the building code issued by the server. A resident row shows the
        // role and the unit, as in "Tenant U5".
        assertTrue(rows, rows.contains("Code: " + server.buildingCode("Managed house " + run)));
        assertTrue(rows, rows.contains("Resident house " + run));
        assertTrue(rows, rows.contains("Tenant U5"));
    }

    /**
     * Checks that tapping a managed row makes that building current and opens the manager
     * dashboard, not the resident one.
     */
    @Test
    public void tappingABuildingOpensItsHome() throws Exception {
        String other = otherManager();
        unit(other, building(other, "Joined house " + run), "J1");
        loginManager();
        Buildings managed = createBuilding("Open house " + run, null, null);
        // a long-time resident: his local count of joined buildings has reached the managed building's id
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("LAST_RESIDENT_ID", Integer.parseInt(managed.getId()) - 2).commit();
        // The join runs after the preference is written, so it starts from the count set above.
        join("Joined house " + run, "J1", ResidentRole.Tenant);
        BuildingsActivity a = start(BuildingsActivity.class, null);
        waitFor(() -> texts(list(a)).contains("Joined house " + run));

        // The current building is checked right after the click with no wait, so the selection
        // must be made synchronously by the click.
        row(a, "Open house " + run).performClick();
        assertEquals("Open house " + run, backend().getCurrentBuilding().getTitle());
        // next returns the activity that the click started, which must be the home with the
        // manager fragment for the tapped title.
        FragmentActivity home = (FragmentActivity) next(a);
        assertTrue(home instanceof BuildingHomeActivity);
        assertTrue(shown(home) instanceof ManagerBuildingHomeFragment);
        assertTrue(texts(shown(home).getView()).contains("Open house " + run));
    }

    // ------------------------------------------------------------------ J09 J10

    @Test
    public void managerCreatesABuildingAndAnEmptyTitleIsRefused() throws Exception {
        // A fresh manager with no building gets a hint dialog first. Waiting for it also shows
        // that the empty list has finished loading.
        loginManager();
        BuildingsActivity a = start(BuildingsActivity.class, null);
        waitFor(() -> dialogs(a).length() > 0); // the hint to add a building
        // The add button offers a choice, and "Create a new building" opens the form in the same
        // activity.
        click(a, R.id.add_new_building);
        tap(a, "Create a new building");
        waitFor(() -> shown(a) instanceof BuildingFormFragment);

        View form = shown(a).getView();
        // Saving with a blank title must only show the refusal dialog and send nothing, so the
        // same form view is reused below.
        form.findViewById(R.id.save).performClick();
        waitFor(() -> dialogs(a).contains("The title cannot be empty."));
        tap(a, "OK");

        String title = "New house " + run;
        ((EditText) form.findViewById(R.id.title)).setText(title);
        ((EditText) form.findViewById(R.id.address)).setText("12 Park road");
        form.findViewById(R.id.save).performClick();

        // Waits both for the server to store the title and for the form to close, then for the
        // list to reload with the new row.
        waitFor(() -> server.buildingId(title) > 0 && !(shown(a) instanceof BuildingFormFragment));
        waitFor(() -> texts(list(a)).contains(title));
        // The saved message is looked for in the whole window, not among the dialogs.
        assertTrue(texts(a.getWindow().getDecorView()).contains("The building was saved."));
    }

    @Test
    public void managerEditsABuildingAndTheSurnameComesBack() throws Exception {
        loginManager();
        // createBuilding fills in a first name only when a last name is given, so this building
        // has a full owner name and an account number.
        createBuilding("Edit house " + run, "Karimi", "IR820540102680020817909002");
        BuildingsActivity a = start(BuildingsActivity.class, null);
        waitFor(() -> texts(list(a)).contains("Edit house " + run));

        // The row's action button opens the filled-in form for editing, whereas a plain tap opens
        // the home.
        row(a, "Edit house " + run).findViewById(R.id.action_button).performClick();
        waitFor(() -> shown(a) instanceof BuildingFormFragment);
        View form = shown(a).getView();
        assertEquals("Edit house " + run, text(form, R.id.title));
        // The surname sent at creation must come back from the server into the form.
        assertEquals("Karimi", text(form, R.id.last_name));

        ((EditText) form.findViewById(R.id.title)).setText("Edited house " + run);
        form.findViewById(R.id.save).performClick();
        waitFor(() -> server.buildingId("Edited house " + run) > 0);
        waitFor(() -> !(shown(a) instanceof BuildingFormFragment) && texts(list(a)).contains("Edited house " + run));
        // The old title is gone, so saving renamed the building rather than adding a second one.
        assertFalse(texts(list(a)).contains("Edit house " + run));
    }

    // ------------------------------------------------------------------ J11

    @Test
    public void managerDeletesHisBuildingButNotAnotherOwners() throws Exception {
        // The returned number is used below to add this app as a manager of a building it does not
        // own.
        String number = loginManager();
        createBuilding("Gone house " + run, null, null);
        String other = otherManager();
        int kept = building(other, "Kept house " + run);
        // The other owner adds this app's number as a manager, so "Kept house" appears in the list
        // without being owned by the app.
        api("POST", "buildings/" + kept + "/managers", other, "number", number, "role_id", "0");
        BuildingsActivity a = start(BuildingsActivity.class, null);
        waitFor(() -> texts(list(a)).contains("Kept house " + run));

        // A long press opens the row's menu, and both deletions confirm through "Yes".
        row(a, "Gone house " + run).performLongClick();
        tap(a, "Delete building");
        tap(a, "Yes");
        waitFor(() -> texts(a.getWindow().getDecorView()).contains("The building was deleted."));
        // buildingId returns -1 once the server no longer has a building with that title.
        assertEquals(-1, server.buildingId("Gone house " + run));
        waitFor(() -> !texts(list(a)).contains("Gone house " + run));

        row(a, "Kept house " + run).performLongClick();
        tap(a, "Delete building");
        tap(a, "Yes");
        // For a building owned by someone else, the refusal dialog appears and the building stays
        // both on the server and in the list.
        waitFor(() -> dialogs(a).contains("Only the building's owner can delete it."));
        assertEquals(kept, server.buildingId("Kept house " + run));
        assertTrue(texts(list(a)).contains("Kept house " + run));
    }

    // ------------------------------------------------------------------ J12

    @Test
    public void residentLeavesHisBuildingsAndTheLastRestartsTheApp() throws Exception {
        // Both buildings belong to the other manager. The app joins one as Landlord and one as
        // Tenant, so it holds two resident tokens.
        String other = otherManager();
        int first = building(other, "First home " + run);
        int second = building(other, "Second home " + run);
        unit(other, first, "A1");
        unit(other, second, "B1");
        join("First home " + run, "A1", ResidentRole.Landlord);
        join("Second home " + run, "B1", ResidentRole.Tenant);
        // Launching through StartActivity lets the app route itself to the list and register one
        // push tag for each joined building.
        StartActivity start = start(StartActivity.class, null);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        BuildingsActivity a = (BuildingsActivity) next(start);
        waitFor(() -> texts(list(a)).contains("Second home " + run));
        // The push tag is named after the server id of the joined building.
        assertTrue(OneSignal.tags().has("building_" + first));

        // On a resident row, the action button leaves the building after a "Yes".
        row(a, "First home " + run).findViewById(R.id.action_button).performClick();
        tap(a, "Yes");
        waitFor(() -> !texts(list(a)).contains("First home " + run));
        // One resident token remains after leaving the first of two buildings.
        assertEquals(1, UserSession.getInstance(app).getResidentTokens().size());
        // The clock is advanced two seconds so that any delayed restart would have fired. Leaving
        // a building that is not the last must start nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(app).getNextStartedActivity());

        // The long-press menu is the second way to leave, and here it is used on the last
        // building.
        row(a, "Second home " + run).performLongClick();
        tap(a, "Leave building");
        tap(a, "Yes");
        // Leaving the last building starts a new activity, and every resident token is gone by
        // then.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(UserSession.getInstance(app).getResidentTokens().isEmpty());
        // The restarted StartActivity shows the first-run selection, both push tags are removed
        // and no local building remains.
        StartActivity restarted = (StartActivity) next(a);
        waitFor(() -> shown(restarted) instanceof ManagerOrResidentSelectionFragment);
        assertFalse(OneSignal.tags().has("building_" + first));
        assertFalse(OneSignal.tags().has("building_" + second));
        assertTrue(backend().listBuildings().isEmpty());
    }

    /**
     * Checks that leaving while the server cannot be reached neither restarts the app nor asks for
     * the local data to be wiped.
     */
    @Test
    public void leavingWhileTheServerIsUnreachableKeepsTheData() throws Exception {
        String other = otherManager();
        int first = building(other, "Left home " + run);
        int second = building(other, "Kept home " + run);
        unit(other, first, "L1");
        unit(other, second, "K1");
        join("Left home " + run, "L1", ResidentRole.Landlord);
        join("Kept home " + run, "K1", ResidentRole.Tenant);
        BuildingsActivity a = start(BuildingsActivity.class, null);
        waitFor(() -> texts(list(a)).contains("Kept home " + run));
        // A server that is started and stopped at once leaves a base URL with nothing listening.
        // Setting the property points the app's next requests at it.
        StandInServer stopped = StandInServer.start();
        stopped.stop();
        System.setProperty("api.base.url", stopped.baseUrl());

        row(a, "Left home " + run).findViewById(R.id.action_button).performClick();
        tap(a, "Yes");
        // The success message must still appear even though the request to the server fails.
        waitFor(() -> texts(a.getWindow().getDecorView()).contains(app.getString(R.string.logout_building_as_resident_successfully)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(app).getNextStartedActivity());
        // No activity starts and the remove-all-data flag stays unset, so the other building and
        // the local data remain.
        assertFalse(AppPreferences.getInstance(app).isRemoveAllData());
    }

    // ------------------------------------------------------------------ J13 J14 drawer

    @Test
    public void exitBuildingReturnsToTheList() throws Exception {
        loginManager();
        // The home reads the current building, so it is set before the activity starts.
        backend().setCurrentBuilding(createBuilding("Exit house " + run, null, null));
        BuildingHomeActivity home = start(BuildingHomeActivity.class, null);
        // Exiting clears the current building and starts the list.
        click(home, R.id.exit_building);
        assertNull(backend().getCurrentBuilding());
        Intent intent = shadowOf(app).peekNextStartedActivity();
        assertEquals(BuildingsActivity.class.getName(), intent.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK must be set on the intent that starts the list, as well as its
        // class.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        BuildingsActivity a = (BuildingsActivity) next(home);
        waitFor(() -> texts(list(a)).contains("Exit house " + run));
    }

    @Test
    public void managerDashboardShowsTheServerFiguresAndOpensTheScreens() throws Exception {
        loginManager();
        Buildings b = createBuilding("Dash house " + run, null, null);
        String token = UserSession.getInstance(app).getManagerToken().getToken();
        // Two units are created, D1 and D2, and only D1's id is kept for the expense.
        int u1 = unit(token, b.getBuildingId(), "D1");
        unit(token, b.getBuildingId(), "D2");
        // The 900,000 expense targets only unit u1. After the announcement, D1 owes and D2 owes
        // nothing, which gives "1 units" for both the debtor count and the settled count.
        api("POST", "buildings/" + b.getBuildingId() + "/expenses", token, "title", "Lift", "value", "900000",
                "target_unit_type", "0", "specific_units", String.valueOf(u1));
        announce(token, b.getBuildingId(), 5);
        // The dashboard reads the building set here when it starts.
        backend().setCurrentBuilding(b);

        BuildingHomeActivity home = start(BuildingHomeActivity.class, null);
        // Amounts are shown with grouping separators and "Rials", so the 900,000 expense appears
        // as "900,000 Rials".
        waitFor(() -> texts(shown(home).getView()).contains("900,000 Rials"));
        String shownText = texts(shown(home).getView());
        assertTrue(shownText, shownText.contains(String.valueOf(server.buildingCode("Dash house " + run))));
        assertEquals("1 units", text(home, R.id.debater_units));
        assertEquals("1 units", text(home, R.id.settled_units));
        // Today's date in the Persian calendar. Only the first ten characters of the formatted
        // date are compared, so the time of day does not matter.
        String today = new PersianDateFormatter(new Locale("fa", "IR")).format(new Date()).substring(0, 10);
        assertTrue(text(home, R.id.last_update_time), text(home, R.id.last_update_time).contains(today));

        // The button ids and the screen names are parallel arrays. getNextStartedActivity removes
        // each intent it returns, so every loop pass sees only its own button's activity.
        int[] buttons = {R.id.expenses, R.id.incomes, R.id.finalizing_charge, R.id.billing, R.id.notice_board, R.id.units};
        String[] screens = {"Expenses", "Incomes", "FinalizingCharge", "Charges", "Messages", "Units"};
        for (int i = 0; i < buttons.length; i++) {
            click(home, buttons[i]);
            assertEquals("com.quatalor.app.app." + screens[i] + "Activity",
                    shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void drawerOpensTheOtherScreensAndTheBadgeFollowsUnreadCounts() throws Exception {
        loginManager();
        Buildings b = createBuilding("Drawer house " + run, null, null);
        backend().setCurrentBuilding(b);
        // The unread counts are stored as a JSON object that maps a building id to a count, here 3
        // for this building.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(AppPreferences.NOTICE_BOARD_UNREAD_COUNT, "{\"" + b.getId() + "\":3}").commit();

        BuildingHomeActivity home = start(BuildingHomeActivity.class, null);
        // The badge shows the stored count as soon as the home starts.
        assertEquals("3", text(home, R.id.total_unread_count));
        // The drawer items and their screen names are parallel arrays, like the dashboard buttons
        // above.
        int[] items = {R.id.drawer_managers, R.id.drawer_transactions, R.id.drawer_support, R.id.drawer_migrate};
        String[] screens = {"Managers", "Transactions", "Support", "MigrateToQuatalor"};
        for (int i = 0; i < items.length; i++) {
            // The drawer is opened again before each item, and drawerOpen runs its animation
            // before the item is checked and clicked.
            click(home, R.id.menu_button);
            assertTrue(drawerOpen(home));
            assertTrue(home.findViewById(items[i]).isShown());
            click(home, items[i]);
            assertEquals("com.quatalor.app.app." + screens[i] + "Activity",
                    shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }

        // The notice board clears the building's unread count: AppPreferences tells the screens.
        click(home, R.id.notice_board);
        // next starts the messages screen. The badge must then disappear without restarting the
        // home.
        next(home);
        waitFor(() -> home.findViewById(R.id.total_unread_count).getVisibility() == View.GONE);
    }

    // ------------------------------------------------------------------ J15

    @Test
    public void residentDashboardShowsHisUnitsFiguresAndOpensTheScreens() throws Exception {
        String other = otherManager();
        // Unit R9 is the building's only unit, so it receives every expense in full.
        int b = building(other, "Res dash " + run);
        unit(other, b, "R9");
        api("POST", "buildings/" + b + "/expenses", other, "title", "Paint", "value", "1000000");
        announce(other, b, 5);
        // shiftDays moves the server's clock 36 days ahead, past the first charge's 5-day
        // deadline. The finally block moves it back for the other tests.
        server.shiftDays(36);
        try {
            api("POST", "buildings/" + b + "/expenses", other, "title", "Water", "value", "500000");
            announce(other, b, 10);
            // The app joins as Occupant, which the dashboard labels "Owner and resident".
            backend().setCurrentBuilding(join("Res dash " + run, "R9", ResidentRole.Occupant));

            BuildingHomeActivity home = start(BuildingHomeActivity.class, null);
            assertTrue(shown(home) instanceof ResidentBuildingHomeFragment);
            // The total of 1,700,000 is the overdue 1,000,000, the current 500,000 and the 200,000
            // fine shown below.
            waitFor(() -> text(home, R.id.total_charge).equals("1,700,000 Rials"));
            assertEquals("Owner and resident R9", text(home, R.id.unit_title));
            assertEquals("1,000,000 Rials", text(home, R.id.debt));
            assertEquals("Charge of Announced", text(home, R.id.current_charge_label));
            assertEquals("500,000 Rials", text(home, R.id.current_charge));
            // The current charge was announced after the shift with a 10-day deadline, so all ten
            // days are left.
            assertEquals("10 days left", text(home, R.id.deadline));
            assertEquals("1 months", text(home, R.id.belated_months));
            assertEquals("200,000 Rials", text(home, R.id.fine));
            String today = new PersianDateFormatter(new Locale("fa", "IR")).format(new Date()).substring(0, 10);
            assertTrue(text(home, R.id.last_update_time).contains(today));

            click(home, R.id.pay);
            assertEquals("com.quatalor.app.app.PayActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            click(home, R.id.bills);
            Intent bills = shadowOf(app).getNextStartedActivity();
            assertEquals("com.quatalor.app.app.BillsActivity", bills.getComponent().getClassName());
            // The bills intent carries the unit's server id and a role id, and both are read with
            // -1 as the default.
            assertEquals(server.unitId("Res dash " + run, "R9"), bills.getIntExtra("UnitRemoteId", -1));
            assertEquals(2, bills.getIntExtra("RoleId", -1));
            click(home, R.id.notice_board);
            assertEquals("com.quatalor.app.app.MessagesActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Runs even if an assertion fails, so the server's clock is never left shifted.
            server.shiftDays(-36);
        }
    }

    /**
     * Runs the helper once with the manager dashboard and once with the resident one, each with
     * its own current building.
     */
    @Test
    public void dashboardsRefreshAfterACancelledFirstLoad() throws Exception {
        loginManager();
        backend().setCurrentBuilding(createBuilding("Cancel house " + run, null, null));
        refreshesAfterACancelledFirstLoad(ManagerBuildingOverallInfo.class);

        String other = otherManager();
        unit(other, building(other, "Cancel home " + run), "C1");
        backend().setCurrentBuilding(join("Cancel home " + run, "C1", ResidentRole.Tenant));
        refreshesAfterACancelledFirstLoad(ResidentBuildingOverallInfo.class);
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the home while its overview table is missing, cancels the failed first load, then resumes with the table back. */
    private void refreshesAfterACancelledFirstLoad(Class<?> table) throws Exception {
        // Dropping the overview table makes the home's first load fail, and that failure brings up
        // a dialog offering "Retry".
        ConnectionSource db = DatabaseHelper.getInstance(app).getConnectionSource();
        TableUtils.dropTable(db, table, false);
        ActivityController<BuildingHomeActivity> home = Robolectric.buildActivity(BuildingHomeActivity.class).setup();
        waitFor(() -> dialogs(home.get()).contains("Retry"));
        // The retry dialog is cancelled rather than answered, so the load is not restarted from
        // the dialog.
        for (Fragment f : home.get().getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null)
                ((DialogFragment) f).getDialog().cancel();
        // Idling lets the cancel callbacks run before the table is restored.
        shadowOf(Looper.getMainLooper()).idle();
        TableUtils.createTable(db, table);
        // Pausing and resuming the home must start a new load on its own, which now succeeds and
        // shows the info section.
        home.pause().resume();
        waitFor(() -> home.get().findViewById(R.id.info_section_parent).getVisibility() == View.VISIBLE);
    }

    /** Registers and activates this app as a manager; returns the number. */
    private String loginManager() throws Exception {
        // checkSubscription registers the number, and the server keeps the activation code that
        // activate then sends back.
        String number = number();
        call(() -> backend().checkSubscription(number));
        call(() -> backend().activate(server.lastActivationCode(number)));
        return number;
    }

    private Buildings createBuilding(String title, String lastName, String iban) throws Exception {
        // The first name is set only when a last name is given. The building is then looked up
        // locally by title, and get() throws if it was not stored.
        call(() -> backend().createBuilding(new BuildingInfo_Web(-1, title, "", null, lastName == null ? null : "Ali", lastName, iban, false)));
        return backend().listBuildings().stream().filter(x -> x.getTitle().equals(title)).findFirst().get();
    }

    /** Joins the building as this unit's resident, as this app. */
    private Buildings join(String title, String unit, ResidentRole role) throws Exception {
        // loginResident returns a pair whose second part is the local building. The unit login
        // then needs the unit's server id as well as its title.
        Buildings b = call(() -> backend().loginResident(server.buildingCode(title))).second;
        call(() -> backend().loginResidentUnit(b, server.unitId(title, unit), unit, role));
        return b;
    }

    /** The token of another manager, who works on his own phone (straight to the server). */
    private String otherManager() throws Exception {
        String number = number();
        // Creating the user returns its id and activation code directly, and the activation
        // response carries the token.
        JsonObject u = api("POST", "users", null, "number", number);
        return api("POST", "users/" + u.get("user_id").getAsInt() + "/activate", null, "number", number,
                "activation_code", u.get("activation_code").getAsString()).get("token").getAsString();
    }

    private static int building(String token, String title) throws Exception {
        // Returns the server id from the nested "building" object.
        return api("POST", "buildings", token, "title", title).getAsJsonObject("building").get("id").getAsInt();
    }

    private static int unit(String token, int building, String title) throws Exception {
        // Returns the server id from the nested "unit" object.
        return api("POST", "buildings/" + building + "/units", token, "title", title).getAsJsonObject("unit").get("id").getAsInt();
    }

    /** Calculates the building's new expenses and announces the charge, due in this many days, with a 10% fine. */
    private static void announce(String token, int building, int days) throws Exception {
        // The calculation is started by the POST, its id is read from the GET's last_calculate,
        // and that calculation is announced.
        api("POST", "buildings/" + building + "/calculate", token);
        int calc = api("GET", "buildings/" + building + "/calculate", token).getAsJsonObject("last_calculate").get("id").getAsInt();
        api("POST", "buildings/" + building + "/calculate/" + calc + "/announce", token, "deadline", days, "percent_fines", 10, "title", "Announced");
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.buildings_list);
    }

    /**
     * Only the children that are currently laid out are searched. The title must be followed by a
     * line break, so "Open house qglj1" does not match a row titled "Open house qglj12".
     */
    private static View row(Activity a, String title) {
        RecyclerView list = list(a);
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(title + "\n"))
                return list.getChildAt(i);
        // Fails with the whole list text, so a missing row can be diagnosed.
        throw new AssertionError("no row " + title + " in\n" + texts(list));
    }

    /** Whether the drawer is open once its animation has run (Robolectric draws no frames). */
    private static boolean drawerOpen(Activity a) {
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // Fifty steps of 20 ms run one second of the drawer's scroller, since computeScroll is
        // what advances it.
        for (int i = 0; i < 50; i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return drawer.isDrawerOpen(GravityCompat.START);
    }

    /**
     * Throws if the view is absent or not a TextView.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
