/*
 * Drives the building's expense and income screens through their UI and checks both the rows they
 * show and the items the test server in `server` ends up holding. Each test first calls
 * building(...), which registers a new manager, creates a building and makes it current. Some
 * tests also add items through backend() calls. openFromHome then presses a button on the building
 * home and returns the screen it starts. The view, waitForRow and clickRow helpers look only
 * inside the fragment currently shown, so they follow the flow as forms and the unit picker
 * replace the list. Titles and names carry `tag` so lookups on the shared server match only this
 * test's data.
 */
package com.quatalor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.quatalor.app.app.AddEditExpenseFragment;
import com.quatalor.app.app.AddEditIncomeFragment;
import com.quatalor.app.app.BuildingHomeActivity;
import com.quatalor.app.app.ExpensesActivity;
import com.quatalor.app.app.IncomesActivity;
import com.quatalor.app.app.UnitsListToSelectForTransactionFragment;
import com.quatalor.app.old.R;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.service.webservice_domain.BuildingInfo_Web;
import com.quatalor.app.service.webservice_domain.ExpenseInfo_Web;
import com.quatalor.app.service.webservice_domain.IncomeInfo_Web;
import com.quatalor.app.service.webservice_domain.TargetUnits;
import com.quatalor.app.service.webservice_domain.TransactionAssign;
import com.quatalor.app.service.webservice_domain.TransactionType;
import com.quatalor.app.service.webservice_domain.UnitInfo_Web;
import com.quatalor.app.service.webservice_domain.UnitType;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

/** J20-J28: expenses and incomes of a building, and the units they apply to. */
public class ExpensesIncomesTest extends AppTest {

    /**
     * Base-36 `System.nanoTime()`, taken when JUnit creates the instance for a test; it is
     * appended to titles, item names and the manager number.
     */
    private final String tag = Long.toString(System.nanoTime(), 36);
    /**
     * Set by building(...); the backend() calls that add items and units use it, and it is also
     * made the current building for the home screen.
     */
    private Buildings building;

    @Test
    public void expensesListShowsTheBuildingsExpenses() {
        // The expense is added through the backend, not the form, so only the list's rendering of
        // it is checked here.
        building("J20", false);
        call(() -> backend().addExpense(building, new ExpenseInfo_Web(-1, "Lift " + tag, "1200000", TargetUnits.AllUnits,
                null, TransactionType.BasedOnArea, TransactionAssign.Landlord, true, false, null)));
        ExpensesActivity activity = (ExpensesActivity) openFromHome(R.id.expenses);
        String row = waitForRow(activity, "Lift " + tag);
        // The row has to show the timestamp the server stored for the item, read back by building
        // title and item name.
        assertTrue(row, row.contains((String) server.item(title("J20"), "Lift " + tag).get("timestamp")));
        // The value 1200000 is shown grouped as "1,200,000 Rials", `TransactionAssign.Landlord` is
        // shown as "For Owner" and `BasedOnArea` as "By area".
        assertTrue(row, row.contains("1,200,000 Rials") && row.contains("For Owner") && row.contains("By area"));
    }

    @Test
    public void addExpenseInAFundBuildingSendsTheFundBoxes() {
        // A fixed-charge building (true), so the form has to show both the "not fixed charge" box
        // and the fund box; the edit test checks that a plain building shows neither.
        building("J21", true);
        ExpensesActivity activity = (ExpensesActivity) openFromHome(R.id.expenses);
        // Waiting for the empty layout makes sure the list has finished loading before the add
        // button is pressed.
        waitFor(() -> activity.findViewById(R.id.empty_list_layout).getVisibility() == View.VISIBLE);
        view(activity, R.id.add_new_expense).performClick();
        waitFor(() -> shown(activity) instanceof AddEditExpenseFragment);
        assertTrue(view(activity, R.id.not_fixed_charge_check_box).isShown() && view(activity, R.id.use_fund_check_box).isShown());
        type(shown(activity).getView(), R.id.title, "Paint " + tag);
        type(shown(activity).getView(), R.id.value, "300000");
        // Clicking the text labels toggles their check boxes; the server item then has
        // `fixed_charge` false and `use_fund` true.
        view(activity, R.id.not_fixed_charge_text_view).performClick();
        view(activity, R.id.use_fund_text_view).performClick();
        view(activity, R.id.save).performClick();
        waitForRow(activity, "Paint " + tag);
        // The server's stored form of the item, keyed by JSON field name, with the value as a
        // string.
        Map<String, Object> item = server.item(title("J21"), "Paint " + tag);
        assertEquals("300000", item.get("value"));
        assertEquals(false, item.get("fixed_charge"));
        assertEquals(true, item.get("use_fund"));
    }

    @Test
    public void editExpenseSavesTheChangedForm() {
        building("J22", false);
        call(() -> backend().addExpense(building, new ExpenseInfo_Web(-1, "Gate " + tag, "50000", TargetUnits.AllUnits,
                null, TransactionType.Equal, TransactionAssign.Tenant, true, false, null)));
        ExpensesActivity activity = (ExpensesActivity) openFromHome(R.id.expenses);
        // Clicking the row opens a menu, and "Edit" in it opens the form over the list.
        clickRow(activity, "Gate " + tag);
        tap(activity, "Edit");
        waitFor(() -> shown(activity) instanceof AddEditExpenseFragment);
        // The form starts on the expense, as sent through its JSON.
        assertEquals("Gate " + tag, ((EditText) view(activity, R.id.title)).getText().toString());
        assertEquals("Gate " + tag, text(shown(activity).getView(), R.id.toolbar_title));
        // Not a fixed-charge building: neither the "not fixed charge" box nor the fund box.
        assertFalse(view(activity, R.id.not_fixed_charge_check_box).isShown() || view(activity, R.id.use_fund_check_box).isShown());
        type(shown(activity).getView(), R.id.title, "Gate repair " + tag);
        view(activity, R.id.save).performClick();
        String row = waitForRow(activity, "Gate repair " + tag);
        // waitForRow matches the end of one text, so "Gate repair …" is not taken for "Gate …";
        // the row must not keep the old title either.
        assertFalse(row.contains("Gate " + tag));
        // The edit renames the server's item instead of adding one, and the untouched value 50000
        // is sent unchanged.
        assertFalse(server.hasItem(title("J22"), "Gate " + tag));
        assertEquals("50000", server.item(title("J22"), "Gate repair " + tag).get("value"));
    }

    @Test
    public void deleteExpenseAfterConfirming() {
        building("J23", false);
        call(() -> backend().addExpense(building, new ExpenseInfo_Web(-1, "Roof " + tag, "70000", TargetUnits.AllUnits,
                null, TransactionType.Equal, TransactionAssign.Tenant, true, false, null)));
        ExpensesActivity activity = (ExpensesActivity) openFromHome(R.id.expenses);
        clickRow(activity, "Roof " + tag);
        tap(activity, "Delete");
        // The confirmation dialog quotes the expense title.
        waitFor(() -> dialogs(activity).contains("Delete the expense \"Roof " + tag + "\"?"));
        press(activity, R.id.positive_button);
        // The expense screen reports deletion with a toast, which ShadowToast records.
        waitFor(() -> "The expense was deleted.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(server.hasItem(title("J23"), "Roof " + tag));
        assertFalse(texts(activity.findViewById(R.id.expenses_list)).contains("Roof " + tag));
    }

    @Test
    public void incomesListShowsTheBuildingsIncomes() {
        building("J24", false);
        call(() -> backend().addIncome(building, new IncomeInfo_Web(-1, "Rent " + tag, "800000", TargetUnits.AllUnits,
                null, TransactionType.BasedOnResidents, TransactionAssign.Tenant, true, null)));
        IncomesActivity activity = (IncomesActivity) openFromHome(R.id.incomes);
        String row = waitForRow(activity, "Rent " + tag);
        // `BasedOnResidents` is shown as "By residents" and `TransactionAssign.Tenant` as "For
        // Tenant".
        assertTrue(row, row.contains("800,000 Rials") && row.contains("For Tenant") && row.contains("By residents"));
    }

    @Test
    public void cancellingTheLoadLeavesTheLists() {
        building("cancel", false);
        // A server started and stopped at once gives a base URL nothing listens on.
        StandInServer stopped = StandInServer.start();
        String unreachable = stopped.baseUrl();
        stopped.stop();
        // The app is pointed at that URL, so both screens fail to load and show a "Retry" dialog;
        // the finally block points it back at the test server.
        System.setProperty("api.base.url", unreachable);
        try {
            for (int id : new int[]{R.id.expenses, R.id.incomes}) {
                Activity activity = openFromHome(id);
                waitFor(() -> dialogs((FragmentActivity) activity).contains("Retry"));
                // Cancels every dialog the screen shows, as a back press would; only
                // DialogFragments that still hold a dialog are touched.
                for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
                    if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null)
                        ((DialogFragment) f).getDialog().cancel();
                // A cancelled retry dialog must end the screen instead of leaving an empty list.
                waitFor(activity::isFinishing);
            }
        } finally {
            // Restored in finally so that later tests reach the test server even if this one
            // fails.
            System.setProperty("api.base.url", server.baseUrl());
        }
    }

    @Test
    public void addIncome() {
        building("J25", true);
        IncomesActivity activity = (IncomesActivity) openFromHome(R.id.incomes);
        waitFor(() -> activity.findViewById(R.id.empty_list_layout).getVisibility() == View.VISIBLE);
        view(activity, R.id.add_new_income).performClick();
        waitFor(() -> shown(activity) instanceof AddEditIncomeFragment);
        type(shown(activity).getView(), R.id.title, "Parking " + tag);
        // Typed with a grouping comma; the server receives "90000", so the comma is removed before
        // sending.
        type(shown(activity).getView(), R.id.value, "90,000");
        ((Spinner) view(activity, R.id.assign)).setSelection(0);
        // Position 0 of the assign spinner, selected above, is sent as assign "0" and shown as
        // "For Owner".
        view(activity, R.id.not_fixed_charge_text_view).performClick();
        view(activity, R.id.save).performClick();
        String row = waitForRow(activity, "Parking " + tag);
        assertTrue(row, row.contains("For Owner"));
        Map<String, Object> item = server.item(title("J25"), "Parking " + tag);
        assertEquals("90000", item.get("value"));
        assertEquals("0", item.get("assign"));
        assertEquals(false, item.get("fixed_charge"));
    }

    @Test
    public void editIncomeSavesTheChangedForm() {
        building("J26", false);
        call(() -> backend().addIncome(building, new IncomeInfo_Web(-1, "Ads " + tag, "40000", TargetUnits.AllUnits,
                null, TransactionType.Equal, TransactionAssign.Tenant, true, null)));
        IncomesActivity activity = (IncomesActivity) openFromHome(R.id.incomes);
        clickRow(activity, "Ads " + tag);
        tap(activity, "Edit");
        waitFor(() -> shown(activity) instanceof AddEditIncomeFragment);
        // The edit form shows the stored 40000 grouped as "40,000".
        assertEquals("40,000", ((EditText) view(activity, R.id.value)).getText().toString());
        type(shown(activity).getView(), R.id.value, "45000");
        view(activity, R.id.save).performClick();
        // The list shows the new value grouped, as "45,000 Rials", once the save has reloaded it.
        waitFor(() -> texts(activity.findViewById(R.id.incomes_list)).contains("45,000 Rials"));
        assertEquals("45000", server.item(title("J26"), "Ads " + tag).get("value"));
    }

    @Test
    public void deleteIncomeAfterConfirming() {
        building("J27", false);
        call(() -> backend().addIncome(building, new IncomeInfo_Web(-1, "Sale " + tag, "10000", TargetUnits.AllUnits,
                null, TransactionType.Equal, TransactionAssign.Tenant, true, null)));
        IncomesActivity activity = (IncomesActivity) openFromHome(R.id.incomes);
        clickRow(activity, "Sale " + tag);
        tap(activity, "Delete");
        press(activity, R.id.positive_button);
        // The income screen's deletion message is looked up among the window's texts, not as a
        // toast as for expenses.
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains("The income was deleted."));
        assertFalse(server.hasItem(title("J27"), "Sale " + tag));
        assertFalse(texts(activity.findViewById(R.id.incomes_list)).contains("Sale " + tag));
    }

    @Test
    public void specificUnitsComeFromThePicker() {
        // Two residential units, so the picker has rows to choose from.
        building("J28", false, "Unit A", "Unit B");
        ExpensesActivity activity = (ExpensesActivity) openFromHome(R.id.expenses);
        waitFor(() -> activity.findViewById(R.id.empty_list_layout).getVisibility() == View.VISIBLE);
        view(activity, R.id.add_new_expense).performClick();
        waitFor(() -> shown(activity) instanceof AddEditExpenseFragment);
        type(shown(activity).getView(), R.id.title, "Door " + tag);
        type(shown(activity).getView(), R.id.value, "20000");
        // Nothing picked: the server refuses, and its message is shown.
        Spinner target = (Spinner) view(activity, R.id.target_units);
        // Position 3 of the target-units spinner opens the unit picker over the form.
        target.setSelection(3);
        waitFor(() -> shown(activity) instanceof UnitsListToSelectForTransactionFragment);
        waitForRow(activity, "Unit B");
        // Saving the picker with nothing chosen returns to the form.
        view(activity, R.id.save).performClick();
        waitFor(() -> shown(activity) instanceof AddEditExpenseFragment);
        view(activity, R.id.save).performClick();
        // The server rejects an expense aimed at specific units when none is chosen, and its
        // message is shown in a dialog.
        waitFor(() -> dialogs(activity).contains("Choose at least one unit."));
        // The neutral button closes the error dialog and leaves the form open.
        press(activity, R.id.neutral_button);
        // Picking again reopens the picker; one unit chosen hides the type row.
        target.setSelection(3);
        waitFor(() -> shown(activity) instanceof UnitsListToSelectForTransactionFragment);
        // Clicking the row marks Unit B as chosen before the picker is saved.
        clickRow(activity, "Unit B");
        view(activity, R.id.save).performClick();
        waitFor(() -> shown(activity) instanceof AddEditExpenseFragment);
        // With one unit chosen, the transaction-type row is hidden.
        assertEquals(View.GONE, view(activity, R.id.type_parent).getVisibility());
        view(activity, R.id.save).performClick();
        waitForRow(activity, "Door " + tag);
        Map<String, Object> item = server.item(title("J28"), "Door " + tag);
        // The server stores `target_unit_type` "0" and a list that holds only Unit B's server id.
        assertEquals("0", item.get("target_unit_type"));
        assertEquals(Collections.singletonList(server.unitId(title("J28"), "Unit B")), item.get("specific_units"));
    }

    // ---------------------------------------------------------------- helpers

    private String title(String job) {
        // The building title for a job; both the app and the server lookups (item, hasItem,
        // unitId) use it.
        return job + " " + tag;
    }

    /** A registered manager whose current building has this title, these units and no items. */
    private void building(String job, boolean fixedCharge, String... units) {
        // The manager's number is made from `tag` and the job, so each test registers a new
        // manager.
        String number = "0912" + tag + job;
        // checkSubscription makes the server issue an activation code for the number; activate has
        // to come after it to read that code.
        call(() -> backend().checkSubscription(number));
        call(() -> backend().activate(server.lastActivationCode(number)));
        // Id 0 and nulls for the unspecified fields; only the title and the fixed-charge flag
        // matter to these tests.
        call(() -> backend().createBuilding(new BuildingInfo_Web(0, title(job), null, null, null, null, null, fixedCharge)));
        // The new building's id is read from the server by title and passed to findBuilding as a
        // string.
        building = call(() -> backend().findBuilding("" + server.buildingId(title(job))));
        // Made current so that BuildingHomeActivity, opened later with no intent, shows this
        // building.
        backend().setCurrentBuilding(building);
        // Each unit is residential and has the same fixed numeric fields; only its title differs.
        for (String unit : units)
            call(() -> backend().addUnit(building, new UnitInfo_Web(-1, unit, "", "", 1, 100, 2, 1, 0, false,
                    UnitType.Residential, null, null, "", "", null, null, null)));
    }

    /** Opens the building's home and presses one of its buttons; returns the screen it opens. */
    private static Activity openFromHome(int button) {
        // Started with no intent, so the home shows the current building set by building(...).
        BuildingHomeActivity home = start(BuildingHomeActivity.class, null);
        // Waits until the button is in the layout before clicking it.
        waitFor(() -> home.findViewById(button) != null);
        click(home, button);
        // Returns the activity the click started, as reported by next(home).
        return next(home);
    }

    /** The view with this id on the screen shown (a form or a list can lie beneath it). */
    private static View view(FragmentActivity activity, int id) {
        // Looks only in the fragment shown, because a form and the list beneath it can both hold a
        // view with the same id.
        return shown(activity).getView().findViewById(id);
    }

    /** The texts of the list row holding this text, once it is shown (flipped-away texts included). */
    private static String waitForRow(FragmentActivity activity, String text) {
        // An AtomicReference lets the polled lambda hand the matching row back out.
        AtomicReference<String> row = new AtomicReference<>();
        waitFor(() -> {
            // shown() can be null while fragments change, and then this poll finds no row.
            RecyclerView recycler = shown(activity) == null ? null : recycler(shown(activity).getView());
            for (int i = 0; recycler != null && i < recycler.getChildCount(); i++) {
                String all = allTexts(recycler.getChildAt(i));
                // allTexts ends every text with "\n", so this matches a text that ends with
                // `text`: "Gate X\n" does not match in "Gate repair X\n". When several rows match,
                // the last one is returned.
                if (all.contains(text + "\n"))
                    row.set(all);
            }
            return row.get() != null;
        });
        return row.get();
    }

    private static void clickRow(FragmentActivity activity, String text) {
        // Waits first, so the row is bound before the children are scanned.
        waitForRow(activity, text);
        RecyclerView recycler = recycler(shown(activity).getView());
        // Clicks every row that matches, not only the first.
        for (int i = 0; i < recycler.getChildCount(); i++)
            if (allTexts(recycler.getChildAt(i)).contains(text + "\n"))
                recycler.getChildAt(i).performClick();
    }

    /**
     * Depth-first search that returns the first RecyclerView found, the view itself included, or
     * null if there is none.
     */
    private static RecyclerView recycler(View view) {
        if (view instanceof RecyclerView)
            return (RecyclerView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = recycler(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Pre-order walk that appends each TextView's text followed by "\n", whatever its visibility.
     */
    private static String allTexts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView)
            sb.append(((TextView) view).getText()).append('\n');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            sb.append(allTexts(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }
}
