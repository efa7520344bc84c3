/*
 * Drives the manager's charge cycle against the test server, from calculation and announcement to
 * charges per unit, settling, bills and the printed PDF list. Each test gets a fresh manager and
 * building from building(), which brings the data to a chosen stage through BackendService calls.
 * Each screen is then opened with the building's local id as an extra. The results are checked
 * through the screen text, the dialog text and the calculation and transaction status that the
 * server reports for the title.
 */
package com.quatalor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.onesignal.OneSignal;
import com.quatalor.app.app.BillsActivity;
import com.quatalor.app.app.BuildingHomeActivity;
import com.quatalor.app.app.ChargesActivity;
import com.quatalor.app.app.ChargesListFragment;
import com.quatalor.app.app.FinalizingChargeActivity;
import com.quatalor.app.app.PrintChargesListActivity;
import com.quatalor.app.app.ResidentBuildingHomeFragment;
import com.quatalor.app.app.UnitChargesFragment;
import com.quatalor.app.data.BackendService;
import com.quatalor.app.old.R;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.service.webservice_domain.BuildingInfo_Web;
import com.quatalor.app.service.webservice_domain.ExpenseInfo_Web;
import com.quatalor.app.service.webservice_domain.ResidentRole;
import com.quatalor.app.service.webservice_domain.TargetUnits;
import com.quatalor.app.service.webservice_domain.TransactionAssign;
import com.quatalor.app.service.webservice_domain.TransactionType;
import com.quatalor.app.service.webservice_domain.UnitInfo_Web;
import com.quatalor.app.service.webservice_domain.UnitType;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** J33-J41: charge calculation, announcement, charges per unit, settling, bills, the printed list. */
public class ChargesTest extends AppTest {

    /**
     * Added to each phone number so that two buildings made in the same nanosecond window still
     * get different managers.
     */
    private static int seq;

    /**
     * A manager's building with two units (fixed: a landlord fixed charge of 500,000 each) and, from stage 0,
     * an expense of 300,000; stage 1 calculated, 2 announced, 3 a second month calculated and announced too.
     */
    private static Buildings building(String title, boolean fixed, int stage) throws Exception {
        // The number is 5,000,000 plus four times the last six digits of nanoTime plus seq. For
        // example, 123456 with seq 1 gives 5493825.
        String number = "+98912" + (5000000 + System.nanoTime() % 1000000 * 4 + ++seq);
        // The whole setup runs in one call(...), with a fresh manager registered and activated for
        // each building.
        return call(() -> {
            BackendService s = backend();
            s.checkSubscription(number);
            s.activate(server.lastActivationCode(number));
            // The last argument is the fixed flag. The building's server id is read from the
            // response and then used to find the local building.
            int id = s.createBuilding(new BuildingInfo_Web(0, title, null, null, null, null, null, fixed)).getData().getBuildingInfo().getId();
            Buildings b = s.findBuilding("" + id);
            for (String unit : new String[]{"Unit 1", "Unit 2"})
                s.addUnit(b, new UnitInfo_Web(0, unit, "Ali", "Reza", 1, 100, 2, 1, 0, false, UnitType.Residential,
                        null, null, fixed ? "500000" : null, null, null, null, null));
            // Stage -1 adds no expense. Stage 0 adds the expense, 1 also calculates, 2 also
            // announces "Charge of March", and 3 adds a calculated and announced "Charge of
            // April".
            if (stage >= 0)
                month(b, "Elevator", "300000", stage > 0, stage > 1 ? "Charge of March" : null);
            if (stage > 2)
                month(b, "Cleaning", "100000", true, "Charge of April");
            return b;
        });
    }

    private static void month(Buildings b, String expense, String value, boolean calculate, String announce) throws Exception {
        BackendService s = backend();
        // The expense is split equally over all units and charged to the landlord. With two units,
        // 300,000 becomes 150,000 each.
        s.addExpense(b, new ExpenseInfo_Web(0, expense, value, TargetUnits.AllUnits, null, TransactionType.Equal,
                TransactionAssign.Landlord, true, false, null));
        if (calculate)
            s.requestChargeCalculation(b, false);
        if (announce != null)
            s.announceCharges(b, s.fetchChargeCalculation(b).getData().getLastCalculateInfo(), announce, 10f, 5, false);
    }

    private static <T extends FragmentActivity> T open(Class<T> cls, Buildings b) {
        // The screens find the building through the "BuildingInfo" extra, which holds its local
        // id.
        return start(cls, new Intent().putExtra("BuildingInfo", b.getId()));
    }

    /** Taps the row at this position of the list. */
    private static void tap(FragmentActivity a, int listId, int position) {
        RecyclerView list = a.findViewById(listId);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        // Robolectric lays nothing out by itself. Without this measure and layout,
        // findViewHolderForAdapterPosition would find no holder to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Opens the charges list of the building and taps its first unit. */
    private static ChargesActivity unitCharges(Buildings b) {
        ChargesActivity a = open(ChargesActivity.class, b);
        tap(a, R.id.charges_list, 0);
        // Waits for the unit fragment to be shown and for its amounts to load.
        waitFor(() -> shown(a) instanceof UnitChargesFragment && screen(a).contains("Rials"));
        return a;
    }

    private static String screen(FragmentActivity a) {
        return texts(a.getWindow().getDecorView());
    }

    /**
     * Checks that the status screen updates itself when a "calculate_finished" push arrives,
     * without being reopened.
     */
    @Test
    public void calculationStatusReloadsWhenTheCalculationFinishes() throws Exception {
        Buildings b = building("J33 " + System.nanoTime(), false, 0);
        FinalizingChargeActivity a = open(FinalizingChargeActivity.class, b);
        waitFor(() -> a.findViewById(R.id.root_layout).getVisibility() == View.VISIBLE);
        assertTrue(screen(a), screen(a).contains("Not calculated yet") && screen(a).contains("Total charge\n300,000 Rials"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.calculate_charge).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.announce_charge).getVisibility());

        // The calculation finishes on the server (here: requested elsewhere), then its push arrives.
        call(() -> backend().requestChargeCalculation(b, false));
        // The push carries only its type, and that type alone must trigger the reload.
        OneSignal.deliver(new JSONObject().put("type", "calculate_finished"));
        waitFor(() -> screen(a).contains("not announced yet"));
        assertEquals(View.GONE, a.findViewById(R.id.calculate_charge).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.announce_charge).getVisibility());
    }

    @Test
    public void calculateAsksToBillTheFixedChargeAndCalculates() throws Exception {
        String title = "J34 " + System.nanoTime();
        // With stage -1 the building has no expense, so only the fixed charge is calculated.
        FinalizingChargeActivity a = open(FinalizingChargeActivity.class, building(title, true, -1));
        waitFor(() -> a.findViewById(R.id.root_layout).getVisibility() == View.VISIBLE);
        click(a, R.id.calculate_charge);
        press(a, R.id.positive_button);
        // After the first confirmation, the fixed building gets a second question about billing
        // the charge.
        waitFor(() -> dialogs(a).contains("Add the charge to the bills of the units?"));
        press(a, R.id.positive_button);
        waitFor(() -> screen(a).contains("not announced yet"));
        // The status now equals the one that a stage-1 building reports.
        assertEquals("2", server.calculationStatus(title));
        click(a, R.id.view_charges_info);
        ChargesActivity charges = (ChargesActivity) next(a);
        waitFor(() -> screen(charges).contains("Unit 2"));
        // Each unit's fixed charge of 500,000 appears in the charges list.
        assertTrue(screen(charges), screen(charges).contains("500,000 Rials"));
    }

    @Test
    public void announceSendsTitleFineAndDeadline() throws Exception {
        String title = "J35 " + System.nanoTime();
        Buildings b = building(title, false, 1);
        FinalizingChargeActivity a = open(FinalizingChargeActivity.class, b);
        waitFor(() -> a.findViewById(R.id.root_layout).getVisibility() == View.VISIBLE);
        ((EditText) a.findViewById(R.id.charge_title)).setText("Spring charge");
        ((EditText) a.findViewById(R.id.percent_fines)).setText("2.5");
        ((EditText) a.findViewById(R.id.deadline)).setText("7");
        click(a, R.id.announce_charge);
        // The confirmation repeats the deadline and the fine, with the fine's decimal kept.
        waitFor(() -> dialogs(a).contains("Deadline: 7 days. Fine after the deadline: 2.5%"));
        press(a, R.id.positive_button);
        waitFor(() -> screen(a).contains("Announced on"));
        assertEquals("3", server.calculationStatus(title));
        // Once the charge is announced, the calculate and announce buttons are hidden.
        assertEquals(View.GONE, a.findViewById(R.id.buttons_parent).getVisibility());
        String unit = screen(unitCharges(b));
        assertTrue(unit, unit.contains("Spring charge") && unit.contains("Deadline: 7 days left"));
    }

    @Test
    public void announceRefusesADeadlineOverFourDigitsAndAFineOverHundred() throws Exception {
        String title = "J35e " + System.nanoTime();
        FinalizingChargeActivity a = open(FinalizingChargeActivity.class, building(title, false, 1));
        waitFor(() -> a.findViewById(R.id.root_layout).getVisibility() == View.VISIBLE);
        ((EditText) a.findViewById(R.id.deadline)).setText("10000");
        // A five-digit deadline such as 10000 is refused, and the neutral button closes the
        // message.
        click(a, R.id.announce_charge);
        waitFor(() -> dialogs(a).contains("The deadline can have at most four digits."));
        press(a, R.id.neutral_button);
        ((EditText) a.findViewById(R.id.deadline)).setText("9999");
        ((EditText) a.findViewById(R.id.percent_fines)).setText("100.5");
        click(a, R.id.announce_charge);
        // 9999 passes the deadline check, so the fine check comes next. The status is unchanged,
        // so nothing was announced.
        waitFor(() -> dialogs(a).contains("The fine percent cannot be more than 100."));
        assertEquals("2", server.calculationStatus(title));
    }

    @Test
    public void removeDropsTheCalculatedCharge() throws Exception {
        String title = "J36 " + System.nanoTime();
        FinalizingChargeActivity a = open(FinalizingChargeActivity.class, building(title, false, 1));
        waitFor(() -> a.findViewById(R.id.root_layout).getVisibility() == View.VISIBLE);
        click(a, R.id.remove_calculated_charge);
        press(a, R.id.positive_button);
        waitFor(() -> screen(a).contains("Not calculated yet"));
        // A null status means the server holds no calculation for the building.
        assertNull(server.calculationStatus(title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.calculate_charge).getVisibility());
    }

    @Test
    public void chargesListShowsWhatEachUnitOwes() throws Exception {
        ChargesActivity a = open(ChargesActivity.class, building("J37 " + System.nanoTime(), false, 1));
        waitFor(() -> screen(a).contains("Unit 2"));
        // Unit 1's row lists its floor, name, residents, area and parking, then its equal share of
        // 150,000.
        assertTrue(screen(a), screen(a).contains("not been announced") && screen(a).contains("Unit 1\nFloor 1\nAli\n2 residents 100 m² area 1 parking\n150,000 Rials"));
        // The list also shows a hint dialog about long-pressing a unit.
        assertTrue(dialogs(a).contains("Long-press a unit"));
    }

    @Test
    public void unitChargesShowTheChargesAndTheFund() throws Exception {
        ChargesActivity a = unitCharges(building("J38 " + System.nanoTime(), true, 2));
        assertTrue(screen(a), screen(a).contains("Landlord fund\nOwner\n350,000 Rials\nCreditor")
                && screen(a).contains("Charge of March\nDeadline: 5 days left\n500,000 Rials\nNot paid"));
        // Back leaves the unit's charges and returns to the list fragment in the same activity.
        a.onBackPressed();
        waitFor(() -> shown(a) instanceof ChargesListFragment);
    }

    @Test
    public void settleMarksTheChargePaidAfterTwoConfirmations() throws Exception {
        String title = "J39 " + System.nanoTime();
        ChargesActivity a = unitCharges(building(title, false, 2));
        tap(a, R.id.unit_charges_list, 0);
        // The second menu option settles the charge, and it needs two confirmations.
        choose(a, 1);
        press(a, R.id.positive_button);
        press(a, R.id.positive_button);
        waitFor(() -> screen(a).contains("Settled by the manager"));
        // The building has exactly one transaction, and its status changed.
        assertEquals(Arrays.asList("9"), server.transactionStatuses(title));
    }

    @Test
    public void billsStepThroughTheChargePeriods() throws Exception {
        ChargesActivity a = unitCharges(building("J40 " + System.nanoTime(), true, 3));
        tap(a, R.id.unit_charges_list, 0);
        // The first menu option opens the unit's bills in a new activity.
        choose(a, 0);
        BillsActivity bills = (BillsActivity) next(a);
        waitFor(() -> screen(bills).contains("Charge of April"));
        assertTrue(screen(bills), screen(bills).contains("Cleaning") && screen(bills).contains("Balance\n450,000 Rials"));
        // The bills open on the newest period, April, so previous is disabled. Next steps back to
        // March, where next is disabled in turn.
        assertFalse(bills.findViewById(R.id.previous).isEnabled());
        click(bills, R.id.next);
        waitFor(() -> screen(bills).contains("Charge of March"));
        assertTrue(screen(bills), screen(bills).contains("Elevator\n"));
        assertFalse(bills.findViewById(R.id.next).isEnabled());
        click(bills, R.id.previous);
        waitFor(() -> screen(bills).contains("Charge of April"));
    }

    @Test
    public void residentWithoutABillSeesTheEmptyBillsList() throws Exception {
        String title = "J40r " + System.nanoTime();
        // The building is calculated but not announced, so a resident has no bill yet.
        building(title, false, 1);
        Buildings r = call(() -> {
            Buildings joined = backend().loginResident(server.buildingCode(title)).second;
            backend().loginResidentUnit(joined, server.unitId(title, "Unit 1"), "Unit 1", ResidentRole.Landlord);
            // The building is fetched again after the unit login, before the home is opened with
            // it.
            return backend().findBuilding(joined.getId());
        });
        BuildingHomeActivity home = open(BuildingHomeActivity.class, r);
        waitFor(() -> shown(home) instanceof ResidentBuildingHomeFragment);
        click(home, R.id.bills);
        BillsActivity bills = (BillsActivity) next(home);
        waitFor(() -> screen(bills).contains("Your building manager has not issued any bills yet."));
        // With no bill, both the previous and the next button are disabled.
        assertFalse(bills.findViewById(R.id.previous).isEnabled() || bills.findViewById(R.id.next).isEnabled());
    }

    @Test
    public void chargesListIsDownloadedAsPdfAndOpenedAndShared() throws Exception {
        ChargesActivity charges = open(ChargesActivity.class, building("J41 " + System.nanoTime(), false, 2));
        ((ViewGroup) charges.findViewById(R.id.menu_items_container)).getChildAt(0).performClick();
        PrintChargesListActivity a = (PrintChargesListActivity) next(charges);
        waitFor(() -> a.findViewById(R.id.root_layout).getVisibility() == View.VISIBLE);
        // Selecting the debtor filter makes the PDF say "units with debt only".
        click(a, R.id.debtor_text_view);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a device with its storage in place
        click(a, R.id.get_pdf_file);
        waitFor(() -> dialogs(a).contains("The charges list has been downloaded."));
        press(a, R.id.positive_button);
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The positive button opens the file with an ACTION_VIEW intent of type application/pdf.
        assertEquals(Intent.ACTION_VIEW + " application/pdf", view.getAction() + " " + view.getType());
        // ISO-8859-1 maps each byte to one character, so the text can be compared byte for byte.
        String pdf = new String(read(view.getData()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf, pdf.startsWith("%PDF") && pdf.contains("units with debt only") && pdf.contains("Unit 2"));
        // The negative button shares the same file through ACTION_SEND.
        press(a, R.id.negative_button);
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(pdf, new String(read(share.getParcelableExtra(Intent.EXTRA_STREAM)), StandardCharsets.ISO_8859_1));
    }

    /** The file another app is handed through the uri: the one the app's file provider names for it. */
    private static byte[] read(Uri uri) throws Exception {
        // The provider's first column is read as a file name under the app's external files
        // directory, and that file is then read.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            return Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), c.getString(0)).toPath());
        }
    }
}
