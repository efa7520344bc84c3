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
import android.widget.TextView;

import com.quatalor.app.data.BackendService;
import com.quatalor.app.data.DatabaseHelper;
import com.quatalor.app.data.UserSession;
import com.quatalor.app.util.AppPreferences;
import com.quatalor.app.util.DialogHelper;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Runs the app under Robolectric against the stand-in server, with a fresh app state per test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static final String CERT = "308201bd30820126a003020102020900916c385c759984ca300d06092a864886f70d01010b0500300f310d300b0603550403130474657374301e170d3236313231363032303431305a170d3237303332363032303431305a300f310d300b060355040313047465737430819f300d06092a864886f70d010101050003818d003081890281810084073bb9ddad887e9eff3df22291e51b45156d2a58c828dad4a0a46ade057cf080d17420808a2549be80084ed00a05e570fe04bbad1d86a34638af1fb72ad9397c2a84b581e11ef4c2e904d3feeffa5d898c67fa4a03ee494b22b263c4b4f7bfd7a8c17fb5c5b162ee5f6989b734e12cbad8333c8bcda05a7c5d84242d7a102d0203010001a321301f301d0603551d0e0416041448902a89b111d3a4d62ae3db934b1b39e3fedba0300d06092a864886f70d01010b050003818100685c02bd3a40e61963e3d4ce4477016e1966b297fdbd6c14ad29d27a07eb459bcca7941294f49ca9868cfd463ea314d24d254ff28708ae9eb86b1fc745e8e13ec734c7f5d4aea2549c4073b66e38831c258ed4d532e43c2fd833f332392fadb1200a0d98a45b22013a0495617612d81bddd4bcce967f3692f64c3431d1a17606";

    protected static StandInServer server;

    @Before
    public void freshApp() throws Exception {
        if (server == null) {
            server = StandInServer.start();
            System.setProperty("api.base.url", server.baseUrl());
        }
        for (Class<?> c : new Class<?>[]{BackendService.class, DatabaseHelper.class, UserSession.class,
                AppPreferences.class, DialogHelper.class})
            reset(c, "instance");
        reset(EventBus.class, "defaultInstance");
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
        info.signatures = new Signature[]{new Signature(CERT)};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static void reset(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Lets the main looper and the background tasks run until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The activity the app started last, started in its turn. */
    protected static Activity next(Activity from) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null)
            fail("no activity started");
        try {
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
        return activity.getSupportFragmentManager().findFragmentById(com.quatalor.app.old.R.id.fragment_container);
    }

    /** The texts of the dialogs the activity shows. */
    protected static String dialogs(FragmentActivity activity) {
        StringBuilder sb = new StringBuilder();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null)
                sb.append(texts(((DialogFragment) f).getDialog().getWindow().getDecorView()));
        return sb.toString();
    }

    protected static void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        if (v == null)
            fail("no view " + id);
        v.performClick();
    }
}
