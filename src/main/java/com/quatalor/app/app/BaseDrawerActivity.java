/*
 * Subclasses get one fragment container and a start-side drawer whose four items start other
 * activities. Fragments go in through addFragment or replaceFragment, which push a back-stack
 * entry only when the container already holds a fragment, so popOrExit finishes the activity once
 * only the first fragment is left. While the activity is started, it listens on the default
 * EventBus for DataChangedEvent and pushes the stored notice-board count into the fragment shown.
 * getBuildings resolves the building from the launch intent and the backend, and toggleDrawer uses
 * it to choose which items to show.
 */
package com.quatalor.app.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.quatalor.app.app.events.DataChangedEvent;
import com.quatalor.app.data.BackendService;
import com.quatalor.app.old.R;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.util.AppPreferences;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Hosts the app's fragments in one container, with a drawer that opens the screens the home
 * screens do not: managers, transactions, support and the migration guide.
 */
public abstract class BaseDrawerActivity extends BaseActivity {

    private DrawerLayout drawerLayout;
    private boolean drawerEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Applies the lock mode now that drawerLayout exists; a setDrawerEnabled call made earlier
        // only stored the flag, because its null check skipped the layout.
        setDrawerEnabled(drawerEnabled);
        bindDrawerItem(R.id.drawer_managers, ManagersActivity.class);
        bindDrawerItem(R.id.drawer_transactions, TransactionsActivity.class);
        bindDrawerItem(R.id.drawer_support, SupportActivity.class);
        bindDrawerItem(R.id.drawer_migrate, MigrateToQuatalorActivity.class);
    }

    /**
     * Closes the drawer without animation before starting the target, so the drawer is already
     * shut when the user returns.
     */
    private void bindDrawerItem(int viewId, final Class<?> activityClass) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrawer(false);
                startActivity(new Intent(BaseDrawerActivity.this, activityClass));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so events arrive only while the activity is
        // started. EventBus refuses a second register of the same subscriber, so both calls must
        // stay in these two callbacks.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Delivered on the main thread, so the fragment can be touched. An empty container, or a
     * fragment that is not a BaseFragment, is left alone.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DataChangedEvent event) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof BaseFragment)
            ((BaseFragment) fragment).setUnreadCount(AppPreferences.getInstance(this).getNoticeBoardUnreadCount("-2"));
    }

    /**
     * add keeps the previous fragment in the container underneath the new one, unlike
     * replaceFragment. commitAllowingStateLoss lets this run after the state is saved without
     * throwing, at the cost that the change may be missing after a restore.
     */
    public void addFragment(BaseFragment fragment, boolean animate) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (animate)
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                    android.R.anim.fade_in, android.R.anim.fade_out);
        transaction.add(R.id.fragment_container, fragment);
        // The first fragment is the screen itself; later ones go back to it.
        if (fm.findFragmentById(R.id.fragment_container) != null)
            transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Same back-stack rule as addFragment, but the old fragment is removed, and popping the entry
     * brings it back.
     */
    public void replaceFragment(BaseFragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction().replace(R.id.fragment_container, fragment);
        if (fm.findFragmentById(R.id.fragment_container) != null)
            transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    public void clearBackStack() {
        // Pops every entry at once and synchronously, leaving only the fragment that was added
        // without an entry, which is the screen's first.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * With entries left, back returns to the previous fragment asynchronously; with none, only the
     * first fragment is showing, so the activity closes.
     */
    public void popOrExit() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
        else
            finish();
    }

    public boolean isDrawerEnabled() {
        return drawerEnabled;
    }

    public void setDrawerEnabled(boolean enabled) {
        drawerEnabled = enabled;
        if (drawerLayout != null)
            drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Needs onCreate to have run, because drawerLayout is used without a check. An open drawer is
     * closed even when the drawer is disabled, but opening is skipped when it is disabled.
     */
    public void toggleDrawer(boolean animate) {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START, animate);
        } else if (drawerEnabled) {
            // Managers and transactions are only for the current building's managers.
            Buildings building = getBuildings(false);
            int managerItems = building != null && building.isManager() ? View.VISIBLE : View.GONE;
            findViewById(R.id.drawer_managers).setVisibility(managerItems);
            findViewById(R.id.drawer_transactions).setVisibility(managerItems);
            // The migrate entry needs only some building, manager or not; the support item's
            // visibility is left to the layout.
            findViewById(R.id.drawer_migrate).setVisibility(building != null ? View.VISIBLE : View.GONE);
            drawerLayout.openDrawer(GravityCompat.START, animate);
        }
    }

    /**
     * Gives the same value onEvent gives, to a fragment the caller passes directly, which need not
     * be the one in the container.
     */
    public void refreshUnreadCount(BaseFragment fragment) {
        fragment.setUnreadCount(AppPreferences.getInstance(this).getNoticeBoardUnreadCount("-2"));
    }

    /**
     * The building this screen is for: the one named by the "BuildingInfo" extra (which becomes
     * the current building), else the current one. A required building that is missing closes
     * the screen.
     */
    public Buildings getBuildings(boolean required) {
        BackendService backend = BackendService.getInstance(this);
        // A set extra wins only if the backend finds that id; an unknown id falls back to the
        // current building instead of failing.
        String buildingId = getIntent().getStringExtra("BuildingInfo");
        Buildings building = null;
        try {
            // The assignment inside the condition keeps the found building, which is also made
            // current, so later screens without the extra get the same one.
            if (buildingId != null && (building = backend.findBuilding(buildingId)) != null)
                backend.setCurrentBuilding(building);
            else
                building = backend.getCurrentBuilding();
        } catch (Exception e) {
            // Any backend failure leaves building null, which then counts as missing.
            e.printStackTrace();
        }
        // finish() does not end this method and null is still returned, so a caller passing true
        // must check the result before using it.
        if (building == null && required)
            finish();
        return building;
    }
}
