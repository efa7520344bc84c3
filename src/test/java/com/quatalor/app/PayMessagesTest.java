/*
 * Drives the app's pay, notice-board, support, transactions and migration-guide screens under
 * Robolectric, against the server reached through the inherited server and backend() helpers. Each
 * test builds its state first with direct backend() calls and only then starts a screen, so the
 * screen loads data that already exists. manager() registers a fresh number and creates a current
 * building. resident() builds on that with a unit, a charge and a resident login, then makes the
 * resident's building current. The view helpers then drive the screen, and the assertions check
 * both what the screen shows and what the server recorded.
 */
package com.quatalor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quatalor.app.app.BuildingHomeActivity;
import com.quatalor.app.app.MessagesActivity;
import com.quatalor.app.app.MessagesListFragment;
import com.quatalor.app.app.MigrateToQuatalorActivity;
import com.quatalor.app.app.PayActivity;
import com.quatalor.app.app.PayFragment;
import com.quatalor.app.app.ResidentBuildingHomeFragment;
import com.quatalor.app.app.SendMessageFragment;
import com.quatalor.app.app.SupportActivity;
import com.quatalor.app.app.TransactionsActivity;
import com.quatalor.app.app.WebViewActivity;
import com.quatalor.app.app.events.MessageEvent;
import com.quatalor.app.data.BackendService;
import com.quatalor.app.old.R;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.service.webservice_domain.BuildingInfo_Web;
import com.quatalor.app.service.webservice_domain.ExpenseInfo_Web;
import com.quatalor.app.service.webservice_domain.Message_Web;
import com.quatalor.app.service.webservice_domain.ResidentRole;
import com.quatalor.app.service.webservice_domain.TargetUnits;
import com.quatalor.app.service.webservice_domain.TransactionAssign;
import com.quatalor.app.service.webservice_domain.TransactionType;
import com.quatalor.app.service.webservice_domain.UnitInfo_Web;
import com.quatalor.app.service.webservice_domain.UnitType;

import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.hashids.Hashids;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;

/** J42-J51: paying, the notice board, support, transactions and the migration guide. */
public class PayMessagesTest extends AppTest {

    /**
     * Shared counter that unique() and manager() both advance, so two calls within the same
     * millisecond or microsecond still give different values; it lives for the whole JVM run, not
     * per test.
     */
    private static int seq;

    private static String unique(String name) {
        // The server finds buildings and messages by title, so titles must differ across tests and
        // runs: with the clock ending in ...12345 and seq at 0, unique("Pay") gives "P8 Pay
        // 12345-1", and the next call in that millisecond gives "...-2".
        return "P8 " + name + " " + System.currentTimeMillis() % 100000 + "-" + (++seq);
    }

    /** A manager (fresh number) with a new building, which becomes the current one. */
    private static Buildings manager(String title) throws Exception {
        // Microseconds plus seq, kept to seven digits and zero-padded, after "0912": a value of 42
        // gives "09120000042"; the post-increment also advances the shared counter.
        String number = "0912" + String.format("%07d", (System.nanoTime() / 1000 + seq++) % 10000000);
        backend().checkSubscription(number);
        // The activation code is read back from the server for this number, so checkSubscription
        // must run first to have the server issue one.
        backend().activate(server.lastActivationCode(number));
        backend().createBuilding(new BuildingInfo_Web(0, title, null, null, null, null, null, false));
        // Looks the new building up by the id the server gave it, as a string ("" + int), then
        // makes it current so screens started afterwards open it.
        Buildings b = backend().findBuilding("" + server.buildingId(title));
        backend().setCurrentBuilding(b);
        return b;
    }

    /** The manager's building gets unit A1 and an announced charge of 300000; a resident joins it (as the landlord of A1 when withUnit). */
    private static Buildings resident(String title, boolean withUnit) throws Exception {
        Buildings m = manager(title);
        // Unit A1 is the only unit, so a charge split over all units lands entirely on it.
        backend().addUnit(m, new UnitInfo_Web(0, "A1", null, null, 1, 100, 2, 0, 0, false, UnitType.Residential,
                null, null, null, null, null, null, null));
        // 300000 split Equal over AllUnits and assigned to the landlord; with A1 alone this is the
        // "300,000 Rials" the pay and transactions tests expect.
        backend().addExpense(m, new ExpenseInfo_Web(0, "Water", "300000", TargetUnits.AllUnits, null,
                TransactionType.Equal, TransactionAssign.Landlord, false, false, null));
        backend().requestChargeCalculation(m, true);
        // Announcing needs the result of the calculation just requested, so the request must come
        // before this fetch of its last calculation info.
        backend().announceCharges(m, backend().fetchChargeCalculation(m).getData().getLastCalculateInfo(), "March", 2.5f, 10, false);
        // Joins by the building's code; the pair's second element is the resident-side building
        // record.
        Buildings r = backend().loginResident(server.buildingCode(title)).second;
        // Without withUnit, the resident has a building but no unit, which
        // payWithoutBuildingOrUnit relies on.
        if (withUnit)
            backend().loginResidentUnit(r, server.unitId(title, "A1"), "A1", ResidentRole.Landlord);
        // Replaces the manager's building as current, so later screens open in the resident role.
        backend().setCurrentBuilding(r);
        return r;
    }

    private static boolean visible(FragmentActivity a, int id) {
        View v = a.findViewById(id);
        // isShown is false unless the view and all its ancestors are visible; a null result means
        // the id is not in the current layout.
        return v != null && v.isShown();
    }

    /** The manager's notice board, then its add item: the compose form. */
    private static MessagesActivity compose() {
        MessagesActivity board = start(MessagesActivity.class, null);
        // Waits on the empty-list layout before using the menu, so this helper suits only a
        // building with no messages yet.
        waitFor(() -> visible(board, R.id.empty_list_layout));
        ((ViewGroup) board.findViewById(R.id.menu_items_container)).getChildAt(0).performClick();
        // The first toolbar menu item opens the compose form; the form must be shown before a
        // caller types into its fields.
        waitFor(() -> shown(board) instanceof SendMessageFragment);
        return board;
    }

    private static View dialogView(FragmentActivity a) {
        // Returns the root view of the first DialogFragment whose dialog exists; fragments without
        // a live dialog are skipped.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null)
                return ((DialogFragment) f).getDialog().getWindow().getDecorView();
        throw new AssertionError("no dialog");
    }

    private static void clickSpan(FragmentActivity a, int id) {
        TextView v = a.findViewById(id);
        Spanned text = (Spanned) v.getText();
        // Calls the first ClickableSpan directly, without a touch; the text must be Spanned and
        // must hold at least one span, or the cast or the index fails.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(v);
    }

    /**
     * A downward drag on the list, as a user pulls to refresh. The drag starts the spinner; the
     * spinner's view animation, whose end calls the refresh listener, is not ended under
     * Robolectric, so the listener is called here as that end would.
     */
    private static void pull(FragmentActivity a, int id) {
        SwipeRefreshLayout v = a.findViewById(id);
        long t = SystemClock.uptimeMillis();
        // Down at y=50, then moves at y=60,110,…,960 (19 events, each y milliseconds after the
        // down), then up at 1000: a drag of more than 900 pixels.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 1000; y += 50)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 100, 1000, 0));
        // Proves the gesture itself started the refresh before the listener is called by hand.
        assertTrue(v.isRefreshing());
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(v, "mListener")).onRefresh();
    }

    // J42
    @Test
    public void residentPaysOnlineFromHome() throws Exception {
        String title = unique("Pay");
        resident(title, true);
        BuildingHomeActivity home = start(BuildingHomeActivity.class, null);
        waitFor(() -> shown(home) instanceof ResidentBuildingHomeFragment);
        click(home, R.id.pay);
        PayActivity pay = (PayActivity) next(home);
        waitFor(() -> visible(pay, R.id.root_layout));
        // The whole 300000 charge set up in resident() is payable by A1's landlord.
        assertEquals("300,000 Rials", texts(pay.findViewById(R.id.payable_value)).trim());
        click(pay, R.id.pay);
        // Paying opens the bank page outside the app as an ACTION_VIEW intent on the server's pay
        // path; getNextStartedActivity also removes it from the queue.
        Intent bank = shadowOf(pay).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, bank.getAction());
        assertTrue(bank.getDataString().startsWith(server.baseUrl() + "pay/"));
        // The server recorded exactly one transaction for this building, with status "1".
        assertEquals(Collections.singletonList("1"), server.transactionStatuses(title));
    }

    // J42: without a building the pay screen shows nothing; a building without a unit goes back
    @Test
    public void payWithoutBuildingOrUnit() throws Exception {
        PayActivity nothing = start(PayActivity.class, null);
        // Before any building is set up, the pay screen still resumes its PayFragment instead of
        // finishing.
        waitFor(() -> shown(nothing) instanceof PayFragment && shown(nothing).isResumed());
        resident(unique("No unit"), false);
        PayActivity pay = start(PayActivity.class, null);
        // A resident with a building but no unit makes the pay screen finish.
        waitFor(pay::isFinishing);
    }

    // J43
    @Test
    public void payLinkOpensPayForOwnUnitElseOutside() throws Exception {
        String title = unique("Link");
        resident(title, true);
        // The link's path is the Hashids encoding of the pair (unit id, role value); the app
        // decodes it from the intent's data.
        Hashids hashids = new Hashids("HASHIDS_SALT_PLACEHOLDER");
        int unit = server.unitId(title, "A1");
        // Unit A1 with the Landlord role matches the resident's own login, so the pay form opens
        // inside the app.
        PayActivity pay = start(PayActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://shortlink.example/" + hashids.encode(unit, ResidentRole.Landlord.getValue()))));
        waitFor(() -> visible(pay, R.id.root_layout));
        assertTrue(shown(pay) instanceof PayFragment);
        assertEquals("300,000 Rials", texts(pay.findViewById(R.id.payable_value)).trim());

        // Same unit but the Tenant role, which the resident does not hold.
        Uri other = Uri.parse("http://shortlink.example/" + hashids.encode(unit, ResidentRole.Tenant.getValue()));
        PayActivity outside = start(PayActivity.class, new Intent(Intent.ACTION_VIEW, other));
        waitFor(outside::isFinishing);
        Intent browser = shadowOf(outside).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // For a unit the resident does not hold in that role, the activity finishes and hands the
        // same URI, unchanged, to an outside ACTION_VIEW.
        assertEquals(other, browser.getData());
    }

    // J44
    @Test
    public void residentReadsNoticeBoardAndPullsToRefresh() throws Exception {
        String title = unique("Board");
        resident(title, true);
        // The manager's building is looked up by server id so the message is sent as manager,
        // while the resident's building stays current.
        Buildings m = backend().findBuilding("" + server.buildingId(title));
        backend().sendMessage(m, "Lift repair", "On Monday");
        BuildingHomeActivity home = start(BuildingHomeActivity.class, null);
        waitFor(() -> shown(home) instanceof ResidentBuildingHomeFragment);
        click(home, R.id.notice_board);
        MessagesActivity board = (MessagesActivity) next(home);
        waitFor(() -> texts(board.findViewById(R.id.messages_list)).contains("Lift repair"));
        assertTrue(texts(board.findViewById(R.id.messages_list)).contains("On Monday"));

        // Sent after the board has loaded, so it can only appear through the refresh that the pull
        // starts.
        backend().sendMessage(m, "Water cut", "On Tuesday");
        pull(board, R.id.swipe_refresh);
        waitFor(() -> texts(board.findViewById(R.id.messages_list)).contains("Water cut"));
    }

    // J45
    @Test
    public void managerPostsMessage() throws Exception {
        String title = unique("Post");
        manager(title);
        MessagesActivity board = compose();
        type(board, R.id.title, "Garden party");
        type(board, R.id.text, "Saturday at five");
        click(board, R.id.send);
        // Waits for the list fragment to return, its list to be shown and the new title to appear,
        // because sending goes back to the list before the reload.
        waitFor(() -> shown(board) instanceof MessagesListFragment && visible(board, R.id.messages_list)
                && texts(board.findViewById(R.id.messages_list)).contains("Garden party"));
        // Also checks that the server stored the message, not only that the list shows it.
        assertTrue(server.hasMessage(title, "Garden party"));
    }

    // J46
    @Test
    public void managerSendsTicketFromComposeForm() throws Exception {
        manager(unique("Ticket"));
        MessagesActivity board = compose();
        ((Spinner) board.findViewById(R.id.message_target)).setSelection(1);
        // The target spinner (set just above to position 1) turns the form into a support ticket,
        // which hasTicket checks instead of hasMessage; the unique title keeps tickets from
        // earlier runs from matching.
        String ticket = unique("Broken link");
        type(board, R.id.title, ticket);
        type(board, R.id.text, "The help page is empty");
        click(board, R.id.send);
        waitFor(() -> shown(board) instanceof MessagesListFragment);
        assertTrue(server.hasTicket(ticket));
    }

    // J47
    @Test
    public void managerDeletesMessage() throws Exception {
        String title = unique("Delete");
        Buildings m = manager(title);
        backend().sendMessage(m, "Old notice", "Outdated");
        MessagesActivity board = start(MessagesActivity.class, null);
        waitFor(() -> texts(board.findViewById(R.id.messages_list)).contains("Old notice"));
        ((RecyclerView) board.findViewById(R.id.messages_list)).getChildAt(0).performClick();
        // Clicking the row opens a dialog with a list of actions; its first item is then clicked.
        waitFor(() -> dialogs(board).length() > 0);
        ((ListView) dialogView(board).findViewById(R.id.list_view)).getChildAt(0).findViewById(R.id.content).performClick();
        // That action opens a confirmation that names the message, which the positive button
        // accepts.
        waitFor(() -> dialogs(board).contains("Old notice"));
        press(board, R.id.positive_button);
        // The deletion must reach the server before the list is expected to drop the row.
        waitFor(() -> !server.hasMessage(title, "Old notice"));
        waitFor(() -> !texts(board.findViewById(R.id.messages_list)).contains("Old notice"));
    }

    // J48
    @Test
    public void supportShowsContacts() {
        // No building is needed: the contacts come from the screen itself.
        SupportActivity support = start(SupportActivity.class, null);
        String shown = texts(support.findViewById(R.id.fragment_container));
        assertTrue(shown.contains("555-0100-200"));
        assertTrue(shown.contains("support@service.example"));
        // Each span starts one activity, and getNextStartedActivity takes it off the queue, so
        // every assertion sees only the intent just started.
        clickSpan(support, R.id.support_note);
        Intent faq = shadowOf(support).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), faq.getComponent().getClassName());
        // The FAQ opens inside the app's WebViewActivity, with the page passed in the URL_TO_LOAD
        // extra.
        assertEquals("https://api.service.example/faq", faq.getStringExtra("URL_TO_LOAD"));
        clickSpan(support, R.id.phone_support);
        Intent dial = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100200", dial.getDataString());
        clickSpan(support, R.id.email_support);
        Intent mail = shadowOf(support).getNextStartedActivity();
        // Email goes through a chooser that wraps the mailto intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        assertEquals("mailto:support@service.example",
                ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    // J49, with the server's refusal of an empty ticket
    @Test
    public void supportTicketIsSent() throws Exception {
        manager(unique("Support"));
        SupportActivity support = start(SupportActivity.class, null);
        click(support, R.id.send_ticket);
        waitFor(() -> dialogs(support).length() > 0);
        // Sending the empty form makes the server refuse the ticket, which the app shows as an
        // error dialog.
        press(support, R.id.positive_button);
        waitFor(() -> dialogs(support).contains("Write a title or a text."));
        // The error is dismissed first, so the dialog found next is the ticket form.
        press(support, R.id.neutral_button);
        String ticket = unique("Wrong total");
        View form = dialogView(support);
        type(form, R.id.title_edit, ticket);
        type(form, R.id.text_edit, "The charge looks too high");
        type(form, R.id.email_edit, "me@example.org");
        press(support, R.id.positive_button);
        waitFor(() -> server.hasTicket(ticket));
        // A sent ticket closes every dialog.
        waitFor(() -> dialogs(support).isEmpty());
    }

    // J50: an answer without its response part ends the refresh quietly; one that does not parse is an error
    @Test
    public void brokenTransactionsAnswers() throws Exception {
        manager(unique("Broken"));
        // answering returns a running HttpServer, which is stopped in finally so that later parts
        // and tests do not reach it.
        HttpServer broken = answering("{\"data\":{\"transactions\":[]}}");
        try {
            TransactionsActivity txns = start(TransactionsActivity.class, null);
            String loading = txns.getString(R.string.get_transactions_list);
            long answered = System.currentTimeMillis() + 3000;
            // Waits at least three seconds and until the loading dialog is gone, so the first load
            // has ended before the refresh below.
            waitFor(() -> System.currentTimeMillis() > answered && !dialogs(txns).contains(loading));
            SwipeRefreshLayout spinner = txns.findViewById(R.id.swipe_refresh);
            // The refresh is started by setting the spinner and calling its listener directly (on
            // the next line), without a gesture.
            spinner.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(spinner, "mListener")).onRefresh();
            waitFor(() -> !spinner.isRefreshing());
            // A body without its response part only ends the refresh; no Retry dialog appears.
            assertFalse(dialogs(txns).contains("Retry"));
        } finally {
            broken.stop(0);
        }
        broken = answering("<html>Bad gateway</html>");
        try {
            TransactionsActivity txns = start(TransactionsActivity.class, null);
            // A body that is not JSON makes the load fail with a Retry dialog.
            waitFor(() -> dialogs(txns).contains("Retry"));
        } finally {
            broken.stop(0);
        }
    }

    // J44: a message sent while the board is still loading is shown
    @Test
    public void messageSentWhileTheBoardLoadsIsShown() throws Exception {
        manager(unique("Early"));
        MessagesActivity board = start(MessagesActivity.class, null);
        // Posted right after start, while the list is still loading; the app's Gson turns the JSON
        // into a message with id 7.
        EventBus.getDefault().post(new MessageEvent(BackendService.getGson().fromJson("{\"id\":7,\"title\":\"Early\"}", Message_Web.class)));
        // The building has no messages on the server, so a count of exactly 1 means the load that
        // finishes later kept the posted message.
        assertEquals(1, ((RecyclerView) board.findViewById(R.id.messages_list)).getAdapter().getItemCount());
    }

    // J50
    @Test
    public void managerSeesTransactions() throws Exception {
        String title = unique("Txn");
        Buildings r = resident(title, true);
        // The resident fetches payments for its own unit before the current building is switched
        // back to the manager's.
        backend().fetchPayments(r, r.getResidentUnitId());
        backend().setCurrentBuilding(backend().findBuilding("" + server.buildingId(title)));
        TransactionsActivity txns = start(TransactionsActivity.class, null);
        // Waits for the row of A1's owner before reading the whole list text, which the assertions
        // then print on failure.
        waitFor(() -> texts(txns.findViewById(R.id.transactions_list)).contains("A1 Owner"));
        String shown = texts(txns.findViewById(R.id.transactions_list));
        assertTrue(shown, shown.contains("300,000 Rials"));
        assertTrue(shown, shown.contains("Waiting"));
    }

    // J51
    @Test
    public void migrationGuideDownloadsAndLinkIsShared() throws Exception {
        String title = unique("Guide");
        manager(title);
        int code = server.buildingCode(title);
        // External files need mounted storage; without this, getExternalFilesDir has no place to
        // save.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MigrateToQuatalorActivity guide = start(MigrateToQuatalorActivity.class, null);
        click(guide, R.id.get_printable_migration_guide);
        waitFor(() -> dialogs(guide).contains("The migration guide has been downloaded."));
        // The file is named from the building code: code 1234 gives
        // PrintableMigrationGuide_1234.jpg.
        File file = new File(guide.getExternalFilesDir(null), "PrintableMigrationGuide_" + code + ".jpg");
        assertTrue(file.length() > 0);
        click(guide, R.id.share_download_link_and_building_code);
        Intent share = shadowOf(guide).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        String text = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text, inside a chooser, must carry both the download link and the building
        // code.
        assertTrue(text, text.contains("https://api.service.example/download") && text.contains(String.valueOf(code)));
    }
}
