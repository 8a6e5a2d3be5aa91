/*
 * Builds a tab bar from the current tour and keeps one fragment per tab, showing the selected one
 * and hiding the rest. Fragments are tagged with their tab index, so a recreated activity finds
 * them again instead of building new ones. Stops chosen in the tabs, from a trigger popup or as
 * the introduction open either as a popup fragment on the back stack over the tabs, or as an
 * activity. The activity binds to TriggeringService, resets its tour only on fresh creation,
 * forwards zone triggers to the map tabs, and asks for the needed permissions before telling the
 * service they are granted.
 */
package com.aldenor.orpheodroidui.menu;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.triggering.Trigger;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.fragments.map.mapbox.StopMapBoxCustomFragment;
import com.aldenor.orpheodroidui.menu.fragments.map.tileview.maplist.MapListFragment;
import com.aldenor.orpheodroidui.menu.fragments.popup.StopPopupFragment;
import com.aldenor.orpheodroidui.menu.tab.MenuTabFactory;
import com.aldenor.orpheodroidui.menu.tab.MenuTabView;
import com.aldenor.orpheodroidui.menu.trigger.api.BleTriggeringManager;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.StopIntentFactory;
import com.aldenor.orpheodroidui.stop.StopLauncher;
import com.aldenor.orpheodroidui.triggering.TriggerPopupActivity;
import com.aldenor.orpheodroidui.triggering.observers.ITriggeringServiceObserver;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Menu of the current tour: one tab per next stop of the tour's "Menu" stop (its first stop when
 * there is none), each showing the fragment MenuTabFactory picks for its tab_type. It opens the
 * stops the tabs choose, the introduction stop once, and hands the tour to the triggering service.
 */
public class MenuActivity extends NavigationViewActivity implements IMenuActivity, IMenuActivityCallback, ServiceConnection {

    /**
     * Bundle key for selectedTab. It is written in onSaveInstanceState and read back in
     * initActivity before the tabs are built.
     */
    private static final String STATE_SELECTED_TAB = "MenuActivity.STATE_SELECTED_TAB";
    /**
     * Tab i's fragment is tagged with this prefix plus i, for example "MenuActivity.TAB_2".
     * Recreation looks fragments up by these tags, so the tags must follow tab order.
     */
    private static final String TAG_TAB = "MenuActivity.TAB_";
    /**
     * Matched in onRequestPermissionsResult so that only this request leads on to starting the
     * triggering managers.
     */
    private static final int REQUEST_TRIGGERING_PERMISSIONS = 1;

    /**
     * Parallel to tabViews: the same index gives a tab's fragment and its view, and selectedTab
     * indexes both lists.
     */
    private final List<MenuFragment> fragments = new ArrayList<>();
    private final List<MenuTabView> tabViews = new ArrayList<>();
    /**
     * Index of the shown tab. It defaults to 0 and is restored after recreation.
     */
    private int selectedTab = 0;

    /**
     * Holds the result of bindService. onDestroy unbinds only when this is true.
     */
    private boolean serviceBound;
    /**
     * True only for a freshly created menu. onServiceConnected clears it after the first reset, so
     * a later reconnection does not reset the tour again.
     */
    private boolean resetTourOnConnect;
    /**
     * Null until the service connects and again after it disconnects. The code that uses it later
     * checks for null first.
     */
    private TriggeringService.TriggeringBinder triggeringBinder;

    /**
     * Zone triggers go to the map on display, which follows them and opens their stops; a trigger
     * it consumed needs no popup.
     */
    private final ITriggeringServiceObserver zoneObserver = new ITriggeringServiceObserver() {
        @Override
        public boolean triggerStop(Trigger trigger) {
            // Only stops with a poi_zone_id property are zone triggers. Any other stop returns
            // false, leaving the trigger unconsumed.
            String zoneId = TourMLManager.getInstance().getProperty(trigger.stop, "poi_zone_id");
            // While the activity is not resumed the map is not on screen, so the trigger is left
            // unconsumed.
            if (zoneId == null || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                return false;
            }
            // Fragments may only be touched on the main thread. A call from another thread reruns
            // this method there through a FutureTask and blocks until it answers; the rerun checks
            // the lifecycle again.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                FutureTask<Boolean> task = new FutureTask<>(() -> triggerStop(trigger));
                runOnUiThread(task);
                try {
                    return task.get();
                } catch (ExecutionException e) {
                    return false;
                } catch (InterruptedException e) {
                    // Cancels the task without interrupting it if it is running, and restores the
                    // interrupt flag so the calling thread still sees it.
                    task.cancel(false);
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            // Only the two map fragment types can take a zone. Any other tab, or no tab, returns
            // false.
            Fragment fragment = getCurrentFragment();
            if (fragment instanceof MapListFragment) {
                return ((MapListFragment) fragment).consumeTrigger(zoneId);
            } else if (fragment instanceof StopMapBoxCustomFragment) {
                return ((StopMapBoxCustomFragment) fragment).consumeTrigger(zoneId);
            }
            return false;
        }

        @Override
        public void exitTrigger(Trigger trigger) {
            // No lifecycle check here. The exit is posted to the main thread without waiting, and
            // the shown tab is read only when the runnable runs.
            String zoneId = TourMLManager.getInstance().getProperty(trigger.stop, "poi_zone_id");
            if (zoneId == null) {
                return;
            }
            // Posting to the main thread keeps the fragment access on that thread, as triggerStop
            // requires.
            runOnUiThread(() -> {
                Fragment fragment = getCurrentFragment();
                if (fragment instanceof MapListFragment) {
                    ((MapListFragment) fragment).exitTrigger(zoneId);
                } else if (fragment instanceof StopMapBoxCustomFragment) {
                    ((StopMapBoxCustomFragment) fragment).exitTrigger(zoneId);
                }
            });
        }
    };

    /**
     * The visitor chose to play the stop a trigger popup showed.
     */
    private final BroadcastReceiver triggerPopupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing result extra defaults to RESULT_CANCELED. Only an explicit RESULT_OK opens
            // the stop.
            if (intent.getIntExtra(TriggerPopupActivity.EXTRA_RESULT, RESULT_CANCELED) != RESULT_OK) {
                return;
            }
            Tour tour = TourMLManager.getInstance().getCurrentTour();
            // The stop is looked up by id in the current tour. If no stop matches, openStop
            // receives null and returns false.
            Stop stop = TourMLManager.getInstance().getStopById(tour, intent.getStringExtra(TriggerPopupActivity.EXTRA_STOP_ID));
            // Marked as triggered so onStopOpened knows a trigger, not a tap, opened it.
            openStop(tour, stop, false, true);
        }
    };

    @Override
    protected void initActivity(Application application, Bundle savedInstanceState) {
        setContentView(R.layout.activity_menu);
        initNavigationView(R.id.navigation_view, R.id.drawer_layout);
        setupScoreAction();

        Tour tour = TourMLManager.getInstance().getCurrentTour();
        if (savedInstanceState != null) {
            // Restored before initTabs, which uses selectedTab to decide which fragment stays
            // visible and which tab view is marked.
            selectedTab = savedInstanceState.getInt(STATE_SELECTED_TAB, 0);
        }
        // Fragments are built only on first creation. After recreation the fragment manager has
        // already restored them.
        initTabs(tour, savedInstanceState == null);

        // A popup takes the touches over the tabs while it is shown
        FragmentManager.OnBackStackChangedListener popupListener = () ->
                findViewById(R.id.menu_popup_container).setClickable(getSupportFragmentManager().getBackStackEntryCount() > 0);
        // The back stack holds only popups added by openStop, so its count tells whether a popup
        // is shown.
        getSupportFragmentManager().addOnBackStackChangedListener(popupListener);
        // Runs the listener once now so the container's clickability matches a back stack that was
        // restored with the activity.
        popupListener.onBackStackChanged();

        // Registered with the local broadcast manager, so only broadcasts from inside the app
        // reach it. onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(triggerPopupReceiver, new IntentFilter(TriggerPopupActivity.BROADCAST_TRIGGER_POPUP_FINISH));

        // A new menu starts the tour for the triggering service; a recreated one keeps its state
        resetTourOnConnect = savedInstanceState == null;
        // BIND_AUTO_CREATE starts the service if it is not running. The binder arrives later in
        // onServiceConnected.
        serviceBound = bindService(new Intent(this, TriggeringService.class), this, BIND_AUTO_CREATE);

        if (savedInstanceState == null) {
            // Only on first creation, so rotating the screen does not open the introduction again.
            openIntroStop(tour);
        }
    }

    private void initTabs(Tour tour, boolean createFragments) {
        TourMLManager manager = TourMLManager.getInstance();
        // The tab source is the stop whose view is "Menu". Its next stops become the candidate
        // tabs.
        Stop menuStop = manager.getStopByView(tour, "Menu");
        // Falls back to the first stop when no Menu stop exists. With a null tour or no stops,
        // menuStop stays null.
        if (menuStop == null && tour != null && !tour.getStopList().isEmpty()) {
            menuStop = tour.getStopList().get(0);
        }

        // MenuTabFactory leaves out tabs without a next stop: the same tabs are left out here, so
        // that each tab view stays with its fragment.
        List<Stop> tabStops = new ArrayList<>();
        for (Stop stop : manager.getNextStops(tour, menuStop)) {
            // A candidate becomes a tab only if it has next stops of its own. For example, next
            // stops A, B and C, where only B has none, give two tabs, A and C.
            if (!manager.getNextStops(tour, stop).isEmpty()) {
                tabStops.add(stop);
            }
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (createFragments) {
            List<MenuFragment> tabFragments = MenuTabFactory.getTabsFragment(this, tabStops);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            for (int i = 0; i < tabFragments.size(); i++) {
                // All fragments go in one transaction. Every one except the selected tab is
                // hidden; with three tabs and selectedTab 0, tabs 1 and 2 are hidden.
                transaction.add(R.id.menu_fragment_container, tabFragments.get(i), TAG_TAB + i);
                if (i != selectedTab) {
                    transaction.hide(tabFragments.get(i));
                }
            }
            // commit is asynchronous. The fragments list below is filled at once, so selectTab can
            // refer to them before the transaction runs.
            transaction.commit();
            // The list is kept in tab order, matching the tags just assigned.
            fragments.addAll(tabFragments);
        } else {
            // The fragment manager brought the retained fragments back
            for (int i = 0; i < tabStops.size(); i++) {
                // Looks each fragment up by its index tag. The tour must yield the same number of
                // tabs as before recreation for the indexes to line up.
                fragments.add((MenuFragment) fragmentManager.findFragmentByTag(TAG_TAB + i));
            }
        }

        // Falls back to white for the active text and gray for the inactive text when the theme
        // sets no colour.
        int activeColor = ThemeManager.getInstance().getColor("theme_tabs_text_color", Color.WHITE);
        int inactiveColor = ThemeManager.getInstance().getColor("theme_tabs_inactive_color", Color.GRAY);
        LinearLayout tabBar = findViewById(R.id.menu_tabs);
        // The bar gets a background only when the theme defines this property. Otherwise it keeps
        // the layout's background.
        Integer tabBarColor = ThemeManager.getInstance().getProperty("theme_nav_bar_bg_color");
        if (tabBarColor != null) {
            tabBar.setBackgroundColor(tabBarColor);
        }

        // Views are added in the same order as fragments, keeping the two lists parallel.
        for (int i = 0; i < tabStops.size(); i++) {
            Stop tabStop = tabStops.get(i);
            MenuTabView tabView = new MenuTabView(this);

            // The tab stop's own icons, else the icon of its tab_type
            Asset icon = manager.getAsset(tour, tabStop, "tab_icon");
            if (icon != null) {
                // The inactive icon may be null. It is passed on as it is.
                tabView.setupTabIcon(icon, manager.getAsset(tour, tabStop, "tab_icon_inactive"));
            } else {
                tabView.setupTabIcon(MenuTabFactory.getDefaultTabIcon(tabStop));
            }
            tabView.setupTabText(tabStop.getTitle(), activeColor, inactiveColor);
            tabView.setTabSelected(i == selectedTab);

            // The loop variable is copied to a final local so the click lambda can capture it.
            final int index = i;
            tabView.setOnClickListener(v -> selectTab(index));
            // A width of 0 with weight 1 gives every tab an equal share of the bar's width.
            tabBar.addView(tabView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            tabViews.add(tabView);
        }
    }

    private void selectTab(int index) {
        // Tapping the tab already shown does nothing, so it does not clear or refresh.
        if (index == selectedTab) {
            return;
        }

        MenuFragment previous = fragments.get(selectedTab);
        MenuFragment next = fragments.get(index);
        // Hides the old fragment and shows the new one rather than replacing it, so each tab's
        // fragment stays alive.
        getSupportFragmentManager().beginTransaction().hide(previous).show(next).commit();

        tabViews.get(selectedTab).setTabSelected(false);
        tabViews.get(index).setTabSelected(true);
        // Updated after both views are restyled, since the lines above use the old index to find
        // the previous view.
        selectedTab = index;

        // The tab just hidden is cleared once the new one is shown.
        previous.clear();
        // The tab on display shows its title, also where refresh() leaves the action bar alone
        next.updateActionBar();
        next.refresh();
    }

    private Fragment getCurrentFragment() {
        // Returns null when there are no tabs, or when a restored index no longer has a matching
        // fragment.
        return selectedTab < fragments.size() ? fragments.get(selectedTab) : null;
    }

    @Override
    public boolean isCurrentFragment(Fragment fragment) {
        // A null fragment is never current, even when there is no current fragment.
        return fragment != null && fragment == getCurrentFragment();
    }

    /**
     * The stop of the tour's tour_poi_introduction_keycode, once a run of the app.
     */
    private void openIntroStop(Tour tour) {
        // With no tour_poi_introduction_keycode property, keycode is null and no introduction
        // opens.
        Integer keycode = TourMLManager.parseInteger(TourMLManager.getInstance().getProperty(tour, "tour_poi_introduction_keycode"));
        Stop intro = keycode == null ? null : TourMLManager.getInstance().getStopByKeycode(tour, keycode);
        // Set.add returns false for an id already present. A stop that already served as
        // introduction is therefore skipped, and the intro opens only the first time.
        if (intro != null && BrateriaApplication.alreadyPlayedIntroStopIds.add(intro.getId())) {
            openStop(tour, intro, true, false);
        }
    }

    /**
     * Like StopLauncher, except that the menu stays open under the stop (also in a chaining tour),
     * and a stop with a popup_description_text shows as a popup over the tabs.
     */
    @Override
    public boolean openStop(Tour tour, Stop stop, boolean isIntro, boolean isTriggered) {
        if (stop == null) {
            // A null stop, for example one the popup receiver could not find by id, opens nothing
            // and reports false.
            return false;
        }

        // The presence of popup_description_text, whatever its value, picks the popup path over an
        // activity.
        if (TourMLManager.getInstance().getProperty(stop, "popup_description_text") != null) {
            StopPopupFragment popup = new StopPopupFragment();
            Bundle args = new Bundle();
            // Only the stop id is passed. The popup finds the stop from it.
            args.putString(MenuFragment.ARG_STOP_ID, stop.getId());
            popup.setArguments(args);
            // Putting the popup on the back stack lets Back or closeLastPopUpFragment remove it.
            // The back-stack listener then makes the tabs touchable again.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.menu_popup_container, popup)
                    .addToBackStack(null)
                    .commitAllowingStateLoss(); // a trigger popup may open it while a stop is in front
        } else {
            Intent intent = StopIntentFactory.createStopActivityIntent(this, stop);
            // A stop StopIntentFactory cannot map to an activity goes to StopLauncher.
            if (intent == null) {
                // StopLauncher tells of the stop it cannot show
                return StopLauncher.openStop(this, stop, tour, isIntro, isTriggered);
            }
            intent.putExtra(StopActivity.EXTRA_STOP_IS_INTRO, isIntro);
            startActivity(intent);
        }

        // Recorded only after a popup or activity has been started. The delegated path returns
        // before this line.
        BrateriaApplication.alreadyPlayedStopIds.add(stop.getId());

        // Told whether a trigger opened the stop.
        StopLauncher.onStopOpened(this, stop, isTriggered);
        return true;
    }

    @Override
    public void closeLastPopUpFragment() {
        // popBackStack is asynchronous, and only the top popup is removed.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved after super, so the index is stored with the rest of the state and restored in
        // initActivity.
        outState.putInt(STATE_SELECTED_TAB, selectedTab);
    }

    @Override
    protected void onDestroy() {
        // Every registration made in initActivity and onServiceConnected is undone before
        // super.onDestroy.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(triggerPopupReceiver);
        if (triggeringBinder != null) {
            triggeringBinder.unRegisterObserver(zoneObserver);
        }
        if (serviceBound) {
            unbindService(this);
            // Cleared so a second call cannot unbind twice.
            serviceBound = false;
        }
        super.onDestroy();
    }

    //region Triggering service

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast holds because the service is in this process and returns its TriggeringBinder.
        triggeringBinder = (TriggeringService.TriggeringBinder) service;
        if (resetTourOnConnect) {
            // Resets only for a freshly created menu, then clears the flag so a reconnection keeps
            // the service's state.
            triggeringBinder.resetTour(TourMLManager.getInstance().getCurrentTour());
            resetTourOnConnect = false;
        }
        // Registered on every connection. onDestroy removes it, provided the binder is still set.
        triggeringBinder.registerObserver(zoneObserver);
        // The permission flow starts only here, because the needed permissions come from the
        // binder.
        requestTriggeringPermissions();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Cleared so later permission answers stop at the null check instead of using a dead
        // binder.
        triggeringBinder = null;
    }

    /**
     * The permissions of the triggering managers, and the BLE scan's when the build uses BLE.
     */
    private Set<String> getTriggeringPermissions() {
        // A set, so a permission asked for by more than one manager, or also added for BLE, is
        // requested once.
        Set<String> permissions = new HashSet<>(triggeringBinder.getPermissionsNeeded());
        // A boolean resource decides whether the BLE scan permission is added.
        if (getResources().getBoolean(R.bool.ble)) {
            permissions.add(BleTriggeringManager.SCAN_PERMISSION);
        }
        return permissions;
    }

    private void requestTriggeringPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : getTriggeringPermissions()) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }

        if (missing.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
            missing.add(Manifest.permission.ACCESS_COARSE_LOCATION); // from Android 12 the fine location is asked with it
        }
        // With nothing missing, the dialog is skipped and the flow goes straight on. Otherwise the
        // answer arrives in onRequestPermissionsResult.
        if (missing.isEmpty()) {
            onTriggeringPermissionsAnswered();
        } else {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_TRIGGERING_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_TRIGGERING_PERMISSIONS) {
            // Continues whatever the user answered. Each permission is checked again in
            // onTriggeringPermissionsAnswered.
            onTriggeringPermissionsAnswered();
        }
    }

    /**
     * The managers start once all their permissions are granted; the BLE scan starts if it may.
     */
    private void onTriggeringPermissionsAnswered() {
        // The service may have disconnected while the permission dialog was shown.
        if (triggeringBinder == null) {
            return;
        }

        boolean granted = true;
        for (String permission : triggeringBinder.getPermissionsNeeded()) {
            // Only the binder's own permissions are checked, not the BLE scan permission. For
            // example, if location is granted but the BLE scan is refused, the managers still
            // start.
            granted &= ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            triggeringBinder.onPermissionGranted();
        }

        // Called whether or not the managers' permissions were granted.
        BleTriggeringManager.getInstance().startScan(this);
    }

    //endregion
}
