/*
 * Tests the units and managers screens of a building. Each test first calls setUp, which registers
 * a new manager, creates the building and makes it current. The data a test needs is then added
 * through backend(), before the screen starts. list, row and menu read views of the fragment
 * currently shown, and they follow the screen as it moves between its list and form fragments. The
 * Contacts provider answers the phone picker with one fixed number, so the number the form shows
 * is known in advance.
 */
package com.quatalor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.quatalor.app.app.AddEditManagerFragment;
import com.quatalor.app.app.AddEditUnitFragment;
import com.quatalor.app.app.BuildingHomeActivity;
import com.quatalor.app.app.ManagerBuildingHomeFragment;
import com.quatalor.app.app.ManagersActivity;
import com.quatalor.app.app.ManagersListFragment;
import com.quatalor.app.app.UnitsActivity;
import com.quatalor.app.app.UnitsListFragment;
import com.quatalor.app.old.R;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.service.webservice_domain.BuildingInfo_Web;
import com.quatalor.app.service.webservice_domain.ManagerInfo_Web;
import com.quatalor.app.service.webservice_domain.ManagerRole;
import com.quatalor.app.service.webservice_domain.UnitInfo_Web;
import com.quatalor.app.service.webservice_domain.UnitType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J16-J19 units of a building, J29-J32 its managers. */
public class UnitsManagersTest extends AppTest {

    /**
     * JUnit creates a new instance for each test, so every test gets its own building title, which
     * the server lookups by title rely on.
     */
    private final String title = "UM " + System.nanoTime();
    /**
     * Set only by setUp; addUnit and addManager use it, so setUp must run before them.
     */
    private Buildings building;

    // ---------------------------------------------------------------- units

    @Test
    public void managerHomeUnitsButtonListsTheUnitsByFloor() {
        setUp(false);
        addUnit("Upper", 3);
        // Added after the higher floor, so finding "Lower" before "Upper" in the list proves it is
        // ordered by floor, not by insertion.
        addUnit("Lower", 1);
        BuildingHomeActivity home = start(BuildingHomeActivity.class, null);
        waitFor(() -> shown(home) instanceof ManagerBuildingHomeFragment);
        click(home, R.id.units);
        UnitsActivity units = (UnitsActivity) next(home);
        waitFor(() -> list(units).contains("Upper"));
        assertTrue(list(units).indexOf("Lower") < list(units).indexOf("Upper"));
    }

    @Test
    public void addUnitFromButtonMenuAndRow() {
        // A building created with the fixed-charge option, which makes the form show the landlord
        // and tenant fixed-charge fields.
        setUp(true);
        // Registers the provider under the contacts authority, so the app's query for the picked
        // URI reaches it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        UnitsActivity units = start(UnitsActivity.class, null);
        waitFor(() -> units.findViewById(R.id.empty_list_layout).getVisibility() == View.VISIBLE);
        click(units, R.id.add_new_unit);
        waitFor(() -> shown(units) instanceof AddEditUnitFragment);
        View form = shown(units).getView();
        assertEquals(View.VISIBLE, form.findViewById(R.id.landlord_fixed_charge_parent).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.tenant_fixed_charge_parent).getVisibility());
        form.findViewById(R.id.empty_text_view).performClick();
        // The first click on the empty-text view hides the tenant section, and the second click
        // shows it again.
        assertEquals(View.GONE, form.findViewById(R.id.tenant_number_parent).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.tenant_fixed_charge_parent).getVisibility());
        form.findViewById(R.id.empty_text_view).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.tenant_number_parent).getVisibility());

        form.findViewById(R.id.take_landlord_number).performClick();
        Intent pick = shadowOf(units).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked entry is handed back as an OK result; the app reads its number through the
        // provider registered above.
        shadowOf(units).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://" + ContactsContract.AUTHORITY + "/data/1")));
        assertEquals("0912 345 6789", text(form, R.id.landlord_number));

        type(form, R.id.title, "A1");
        type(form, R.id.floor, "2");
        type(form, R.id.landlord_fixed_charge, "500000");
        click(units, R.id.save);
        waitFor(() -> shown(units) instanceof UnitsListFragment);
        waitFor(() -> list(units).contains("A1"));
        int id = server.unitId(title, "A1");
        // unitId gives -1 when the server has no unit with that title.
        assertNotEquals(-1, id);

        // the toolbar menu and the list's add row open the form too
        menu(units).performClick();
        // The toolbar's first menu item opens the add form too.
        waitFor(() -> shown(units) instanceof AddEditUnitFragment);
        units.popOrExit();
        waitFor(() -> shown(units) instanceof UnitsListFragment);
        RecyclerView rv = units.findViewById(R.id.units_list);
        // The add row is bound after the list is, so the test waits for it before clicking.
        waitFor(() -> rv.findViewById(R.id.add_new_item) != null);
        rv.findViewById(R.id.add_new_item).performClick();
        waitFor(() -> shown(units) instanceof AddEditUnitFragment);
    }

    @Test
    public void editUnitFromItsRowSavesThroughPut() {
        setUp(false);
        int id = addUnit("B1", 1);
        UnitsActivity units = start(UnitsActivity.class, null);
        waitFor(() -> list(units).contains("B1"));
        row(units, R.id.units_list, "B1").findViewById(R.id.action_button).performClick();
        waitFor(() -> shown(units) instanceof AddEditUnitFragment);
        View form = shown(units).getView();
        assertEquals("B1", text(form, R.id.title));
        // In a building without the fixed-charge option, the landlord fixed charge is hidden.
        assertEquals(View.GONE, form.findViewById(R.id.landlord_fixed_charge_parent).getVisibility());
        type(form, R.id.title, "B1 renamed");
        click(units, R.id.save);
        waitFor(() -> shown(units) instanceof UnitsListFragment && list(units).contains("B1 renamed"));
        // The renamed unit keeps its id and the old title is gone, so the edit changed the
        // existing unit instead of adding one.
        assertEquals(id, server.unitId(title, "B1 renamed"));
        assertEquals(-1, server.unitId(title, "B1"));
    }

    @Test
    public void deleteUnitFromItsMenuAfterConfirmation() {
        setUp(false);
        addUnit("C1", 1);
        addUnit("C2", 2);
        UnitsActivity units = start(UnitsActivity.class, null);
        waitFor(() -> list(units).contains("C2"));
        row(units, R.id.units_list, "C1").performLongClick();
        // In the long-click menu, index 1 deletes; a confirmation naming the unit follows.
        choose(units, 1);
        waitFor(() -> dialogs(units).contains("C1"));
        press(units, R.id.positive_button);
        waitFor(() -> !list(units).contains("C1"));
        assertTrue(list(units).contains("C2"));
        assertEquals(-1, server.unitId(title, "C1"));
    }

    @Test
    public void recreatedUnitsScreenKeepsOneList() {
        setUp(false);
        addUnit("D1", 1);
        ActivityController<UnitsActivity> controller = Robolectric.buildActivity(UnitsActivity.class).setup();
        waitFor(() -> list(controller.get()).contains("D1"));
        controller.recreate();
        waitFor(() -> list(controller.get()).contains("D1"));
        // After recreation there must be exactly one list fragment, not a restored one plus a
        // newly added one.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof UnitsListFragment).count());
    }

    // ---------------------------------------------------------------- managers

    @Test
    public void managersListShowsNumbersAndRoles() {
        String me = setUp(false);
        String other = addManager(ManagerRole.Accountant);
        ManagersActivity managers = start(ManagersActivity.class, null);
        waitFor(() -> list(managers).contains(other));
        // setUp's number is the manager's own, listed next to the added one.
        assertTrue(list(managers).contains(me));
        assertTrue(texts(row(managers, R.id.managers_list, other)).contains("Accountant"));
    }

    @Test
    public void addManagerRejectsABadNumberThenSaves() {
        setUp(false);
        ManagersActivity managers = start(ManagersActivity.class, null);
        // The menu belongs to the list fragment's view, so the test waits for the list to load
        // before using it.
        waitFor(() -> shown(managers) instanceof ManagersListFragment && list(managers).contains("+98"));
        menu(managers).performClick();
        waitFor(() -> shown(managers) instanceof AddEditManagerFragment);
        View form = shown(managers).getView();
        type(form, R.id.mobile_number, "not a number");
        click(managers, R.id.save);
        waitFor(() -> dialogs(managers).contains("The mobile number is not valid."));
        // The neutral button closes the error and leaves the same form, with its fields, for the
        // second try.
        press(managers, R.id.neutral_button);

        String number = number();
        // The number is typed with its first three characters replaced by "0", yet the list is
        // then expected to show it as number() returned it. The role spinner is then set by
        // ManagerRole ordinal, which assumes the spinner lists the roles in declaration order.
        type(form, R.id.mobile_number, "0" + number.substring(3));
        ((Spinner) form.findViewById(R.id.manager_role)).setSelection(ManagerRole.Observer.ordinal());
        click(managers, R.id.save);
        waitFor(() -> shown(managers) instanceof ManagersListFragment && list(managers).contains(number));
        // The server keeps the role as a string, and "5" is the value expected after choosing
        // Observer here and in the role change.
        assertEquals("5", server.managerRole(title, number));
    }

    @Test
    public void changeManagerRoleFromItsMenu() {
        setUp(false);
        String number = addManager(ManagerRole.Accountant);
        ManagersActivity managers = start(ManagersActivity.class, null);
        waitFor(() -> list(managers).contains(number));
        row(managers, R.id.managers_list, number).performClick();
        // In the row's menu, index 0 opens the edit form.
        choose(managers, 0);
        waitFor(() -> shown(managers) instanceof AddEditManagerFragment);
        View form = shown(managers).getView();
        // When editing, the mobile number cannot be changed, so its field is hidden.
        assertEquals(View.GONE, form.findViewById(R.id.mobile_number_parent).getVisibility());
        ((Spinner) form.findViewById(R.id.manager_role)).setSelection(ManagerRole.Observer.ordinal());
        click(managers, R.id.save);
        waitFor(() -> shown(managers) instanceof ManagersListFragment
                && texts(row(managers, R.id.managers_list, number)).contains("Observer"));
        assertEquals("5", server.managerRole(title, number));
    }

    @Test
    public void removeManagerFromItsMenuAfterConfirmation() {
        setUp(false);
        String number = addManager(ManagerRole.Observer);
        ManagersActivity managers = start(ManagersActivity.class, null);
        waitFor(() -> list(managers).contains(number));
        row(managers, R.id.managers_list, number).performLongClick();
        choose(managers, 1);
        waitFor(() -> dialogs(managers).contains(number));
        press(managers, R.id.positive_button);
        waitFor(() -> !list(managers).contains(number));
        // A null role means the server no longer has this manager in the building.
        assertEquals(null, server.managerRole(title, number));
    }

    // ---------------------------------------------------------------- helpers

    /** A new manager, activated, with a new current building; returns the manager's number. */
    private String setUp(boolean fixedCharge) {
        String number = number();
        building = call(() -> {
            backend().checkSubscription(number);
            backend().activate(server.lastActivationCode(number));
            // The building id comes from the create response and is then used as a string to find
            // the local record.
            int id = backend().createBuilding(new BuildingInfo_Web(0, title, null, null, null, null, null, fixedCharge))
                    .getData().getBuildingInfo().getId();
            Buildings b = backend().findBuilding(String.valueOf(id));
            backend().setCurrentBuilding(b);
            return b;
        });
        return number;
    }

    private int addUnit(String unitTitle, int floor) {
        // An id of -1 marks a new unit; the method returns the id the server assigned in its
        // response.
        return call(() -> backend().addUnit(building, new UnitInfo_Web(-1, unitTitle, "", "", floor, 100, 2, 1, 0,
                false, UnitType.Residential, null, null, "", "", "", "", null)).getData().getUnitInfo().getId());
    }

    private String addManager(ManagerRole role) {
        String number = number();
        call(() -> backend().addManager(building, new ManagerInfo_Web(-1, number, role)));
        return number;
    }

    private static String list(FragmentActivity activity) {
        View v = shown(activity) == null ? null : shown(activity).getView();
        // Returns "" while no fragment or view exists yet, so waitFor conditions can poll before
        // the screen is ready without a NullPointerException.
        return v == null ? "" : texts(v);
    }

    private static View row(FragmentActivity activity, int listId, String text) {
        // Only rows attached as children are scanned, so a row scrolled off the RecyclerView is
        // not found and gives an AssertionError.
        RecyclerView rv = shown(activity).getView().findViewById(listId);
        for (int i = 0; i < rv.getChildCount(); i++)
            if (texts(rv.getChildAt(i)).contains(text))
                return rv.getChildAt(i);
        throw new AssertionError("no row " + text);
    }

    private static View menu(FragmentActivity activity) {
        // The first item in the shown fragment's menu container is its add action.
        return ((ViewGroup) shown(activity).getView().findViewById(R.id.menu_items_container)).getChildAt(0);
    }

    /** A contacts stand-in: every picked phone entry holds the same number. */
    public static class Contacts extends ContentProvider {
        /**
         * Returning true marks the provider as ready to answer queries.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * The URI, projection and selection are ignored: every query gets a one-row cursor with
         * only the phone data column.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DATA});
            c.addRow(new Object[]{"0912 345 6789"});
            return c;
        }
        /**
         * The remaining operations do nothing; the picker only queries.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
