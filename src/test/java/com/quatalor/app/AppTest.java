/*
 * Base class for Robolectric tests of the app. Each test starts with reset singletons and the API
 * URL pointed at StandInServer, drives real activities, and reaches the server either through the
 * app or directly over HTTP. The helpers fall into three groups: lifecycle (start, next, waitFor),
 * view reading and input (texts, dialogs, click, type, tap, press, choose), and server access
 * (backend, call, api, answering). Background work and main-thread callbacks advance only while
 * waitFor pumps the main looper, so any step that waits on the app goes through waitFor or a
 * helper built on it.
 */
package com.quatalor.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quatalor.app.data.BackendService;
import com.quatalor.app.data.DatabaseHelper;
import com.quatalor.app.data.UserSession;
import com.quatalor.app.old.R;
import com.quatalor.app.util.AppPreferences;
import com.quatalor.app.util.DialogHelper;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import standin.StandInServer;

/**
 * Runs the app under Robolectric against the stand-in server, with a fresh app state per test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Hex text handed to the Signature constructor in freshApp, so the package manager reports it
     * as the app's only signature.
     */
    private static final String CERT = "308201bd30820126a003020102020900916c385c759984ca300d06092a864886f70d01010b0500300f310d300b0603550403130474657374301e170d3236313231363032303431305a170d3237303332363032303431305a300f310d300b060355040313047465737430819f300d06092a864886f70d010101050003818d003081890281810084073bb9ddad887e9eff3df22291e51b45156d2a58c828dad4a0a46ade057cf080d17420808a2549be80084ed00a05e570fe04bbad1d86a34638af1fb72ad9397c2a84b581e11ef4c2e904d3feeffa5d898c67fa4a03ee494b22b263c4b4f7bfd7a8c17fb5c5b162ee5f6989b734e12cbad8333c8bcda05a7c5d84242d7a102d0203010001a321301f301d0603551d0e0416041448902a89b111d3a4d62ae3db934b1b39e3fedba0300d06092a864886f70d01010b050003818100685c02bd3a40e61963e3d4ce4477016e1966b297fdbd6c14ad29d27a07eb459bcca7941294f49ca9868cfd463ea314d24d254ff28708ae9eb86b1fc745e8e13ec734c7f5d4aea2549c4073b66e38831c258ed4d532e43c2fd833f332392fadb1200a0d98a45b22013a0495617612d81bddd4bcce967f3692f64c3431d1a17606";

    /**
     * Started lazily by the first test, then reused by every later test in the same JVM.
     */
    protected static StandInServer server;

    /**
     * Seeded from the clock to a value below 4,000,000, so separate runs start from different
     * numbers; each number() call takes the next value.
     */
    private static final AtomicInteger NUMBERS = new AtomicInteger((int) Math.floorMod(System.nanoTime(), 4000000L));

    @Before
    public void freshApp() throws Exception {
        // Only the first test pays the cost of starting the server.
        if (server == null)
            server = StandInServer.start();
        // Set on every test, because answering() points the property elsewhere and that value
        // would otherwise carry over.
        System.setProperty("api.base.url", server.baseUrl());
        // Clearing the private static "instance" fields makes the next getInstance build a new
        // object, so no singleton keeps state from the previous test.
        for (Class<?> c : new Class<?>[]{BackendService.class, DatabaseHelper.class, UserSession.class,
                AppPreferences.class, DialogHelper.class})
            reset(c, "instance");
        // EventBus keeps its default bus in "defaultInstance"; dropping it also drops
        // subscriptions an earlier activity left registered.
        reset(EventBus.class, "defaultInstance");
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
        // Replaces the reported signatures with CERT; reinstalling the package makes later
        // package-manager queries return it.
        info.signatures = new Signature[]{new Signature(CERT)};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static void reset(Class<?> c, String name) throws Exception {
        // Works only on static fields, because set is called with a null target; a missing name
        // throws NoSuchFieldException and fails the setup.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Lets the main looper and the background tasks run until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        // The timeout is 60 seconds of wall-clock time, not of the looper's virtual clock.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            // Advances the main looper's clock by 50 ms, running tasks that fall due, then sleeps
            // briefly in real time so worker threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start, resume and becoming visible before it
        // is returned.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The activity the app started last, started in its turn. */
    protected static Activity next(Activity from) {
        // Takes the intent out of the recorded queue, so two calls start two different activities;
        // the test fails when none was recorded.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null)
            fail("no activity started");
        try {
            // The class comes from the intent's component, so only explicit intents can be
            // followed; the same intent, extras included, goes to the new activity.
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The visible texts of the view tree, one a line. */
    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    /**
     * Depth-first. A view that is not VISIBLE hides its whole subtree, and empty TextViews add
     * nothing; EditTexts add what was typed.
     */
    private static void collect(View view, StringBuilder sb) {
        if (view == null || view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), sb);
    }

    /** The top fragment in the activity's container. */
    protected static Fragment shown(FragmentActivity activity) {
        // null when the container is empty; after addFragment, this is the fragment added last.
        return activity.getSupportFragmentManager().findFragmentById(com.quatalor.app.old.R.id.fragment_container);
    }

    /** The texts of the dialogs the activity shows. */
    protected static String dialogs(FragmentActivity activity) {
        StringBuilder sb = new StringBuilder();
        // Only dialog fragments whose Dialog exists are read, so one not yet created or already
        // torn down adds nothing.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null)
                sb.append(texts(((DialogFragment) f).getDialog().getWindow().getDecorView()));
        return sb.toString();
    }

    protected static void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        // fail throws, so performClick below never runs on null.
        if (v == null)
            fail("no view " + id);
        v.performClick();
    }

    protected static BackendService backend() {
        // A new service object each test, because freshApp clears its instance field.
        return BackendService.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Runs a backend call off the main thread, as the app's tasks do, while the main looper idles (Ion answers through it). */
    protected static <T> T call(Callable<T> work) {
        // The work runs on its own thread while this thread keeps the main looper moving through
        // waitFor, so a call that needs a main-thread answer can finish.
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        waitFor(task::isDone);
        try {
            return task.get();
        } catch (ExecutionException e) {
            // Unchecked exceptions and Errors, failed assertions included, are rethrown as they
            // are; checked ones are wrapped.
            if (e.getCause() instanceof RuntimeException)
                throw (RuntimeException) e.getCause();
            if (e.getCause() instanceof Error)
                throw (Error) e.getCause();
            throw new RuntimeException(e.getCause());
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A mobile number no test has used yet. */
    protected static String number() {
        // The modulo keeps seven digits, zero-padded: counter 42 gives "+989120000042" and counter
        // 1234567 gives "+989121234567".
        return String.format("+98912%07d", NUMBERS.incrementAndGet() % 10000000);
    }

    /** A request straight to the stand-in server; returns its data and fails on a refusal. */
    protected static JsonObject api(String method, String path, String token, Object... kv) throws Exception {
        // Keys and values alternate in kv, keys as strings and values turned into strings: token t
        // with ("name", "A", "floor", 3) gives {"token":t,"name":"A","floor":"3"}. An odd count
        // throws.
        JsonObject body = new JsonObject();
        if (token != null)
            body.addProperty("token", token);
        for (int i = 0; i < kv.length; i += 2)
            body.addProperty((String) kv[i], String.valueOf(kv[i + 1]));
        // A GET sends no body, so the token goes in the query instead.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path
                + (method.equals("GET") ? "?token=" + token : "")).openConnection();
        c.setRequestMethod(method);
        if (!method.equals("GET")) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // An HTTP error status makes getInputStream throw IOException, which ends the test before
        // the status check.
        JsonObject r = JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
        if (!r.getAsJsonObject("response").get("status").getAsBoolean())
            fail(r.toString());
        // A data value that is JSON null or an array comes back as null.
        return r.get("data").isJsonObject() ? r.getAsJsonObject("data") : null;
    }

    /** Points the app at a server that answers every request with this body, an answer the stand-in never gives. */
    protected static HttpServer answering(String body) throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            // The content length is the UTF-8 byte count, not the string length, so non-ASCII
            // bodies are sent whole.
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().add("Content-Type", "application/json");
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        // The server is returned for the caller to stop; the next freshApp points the property
        // back at StandInServer.
        System.setProperty("api.base.url", "http://127.0.0.1:" + s.getAddress().getPort() + "/v1/");
        return s;
    }

    /**
     * Throws ClassCastException when the id names a view that is not an EditText.
     */
    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Presses the button or list entry with this text in the dialog shown. */
    protected static void tap(FragmentActivity activity, String label) {
        // The wait matches any substring, but the search below needs the whole text to equal the
        // label, so a label found only inside longer text passes the wait and then fails.
        waitFor(() -> dialogs(activity).contains(label));
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                View v = find(((DialogFragment) f).getDialog().getWindow().getDecorView(), label);
                if (v != null) {
                    v.performClick();
                    // Runs what the click posted, such as dismissing the dialog, before the test
                    // goes on.
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        fail("no dialog button " + label);
    }

    private static View find(View v, String label) {
        // isShown also needs every ancestor visible, so a hidden view with the same text is
        // skipped; the first match in child order wins.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(label) && v.isShown())
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), label);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Clicks the button with this id in the dialog shown last that shows one. */
    protected static void press(FragmentActivity activity, int id) {
        inDialog(activity, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the item at this position in the single-choice dialog shown last. */
    protected static void choose(FragmentActivity activity, int position) {
        ListView list = (ListView) inDialog(activity, R.id.list_view);
        // getView builds a new row instead of returning the one on screen, so this relies on the
        // adapter setting the content view's click listener inside getView.
        list.getAdapter().getView(position, null, list).findViewById(R.id.content).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown view with this id in the dialog shown last that has one, once there is one. */
    private static View inDialog(FragmentActivity activity, int id) {
        // Idling first runs pending fragment transactions, so a dialog that was just requested
        // exists before the search.
        shadowOf(Looper.getMainLooper()).idle();
        AtomicReference<View> found = new AtomicReference<>();
        waitFor(() -> {
            // Each pass checks every showing dialog and a later match replaces an earlier one, so
            // with several dialogs the last in getFragments order wins; isShowing skips dismissed
            // dialogs whose fragment remains.
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                        && ((DialogFragment) f).getDialog().isShowing()) {
                    View v = ((DialogFragment) f).getDialog().findViewById(id);
                    if (v != null && v.isShown())
                        found.set(v);
                }
            return found.get() != null;
        });
        return found.get();
    }
}
