/*
 * Base activity that wraps every subclass layout in navigation_base, which holds the drawer, the
 * content area and a bubble container. In onCreate it may load a saved tour named by the intent,
 * builds the custom action bar from a class name in resources and sets its title. It then either
 * restarts at BootActivity when no application is loaded or hands setup to the subclass through
 * initActivity. Subclasses call initNavigationView after setContentView to wire the drawer, the
 * menu button and the drawer items. While resumed it redraws bubbles on each local bubble-update
 * broadcast. When it finishes, it makes the loaded tour current again.
 */
package com.aldenor.orpheodroidui.navigation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.ActivityUtils;
import com.aldenor.orpheodroidui.BootActivity;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.scenarios.BubbleManager;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidui.scenarios.score.ScoreActivity;
import com.aldenor.orpheodroidutils.ClassUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NavigationViewActivity extends AppCompatActivity implements IBrateriaActivity {

    /**
     * Intent extra holding a tour id; if that tour is saved, it becomes the current tour when this
     * activity finishes.
     */
    public static final String EXTRA_RESTORE_TOUR_ID = "NavigationViewActivity.EXTRA_RESTORE_TOUR_ID";

    private final Logger LOG = LoggerFactory.getLogger(getClass());

    protected NavigationView navigationView;
    protected DrawerLayout mDrawerLayout;
    /**
     * Tracks whether the navigation drawer is open; both the drawer callbacks and the menu-button
     * toggle write it.
     */
    protected boolean isNavViewOpened = false;
    /**
     * Set by either setContentView overload; stays null if no content view was set or the layout
     * lacks R.id.bubbles, and onResume then skips bubbles.
     */
    private ViewGroup bubbleContainer;
    /**
     * Loaded in onCreate and applied only in onDestroy.
     */
    private Tour tourToRestore;

    /**
     * Created in onCreate before initActivity runs, so subclasses can already use it there.
     */
    protected IBrateriaActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LOG.debug("onCreate");

        IDataPersistence dataPersistence = new DataFilesPersistence(this);
        String tourId = this.getIntent().getStringExtra(EXTRA_RESTORE_TOUR_ID);
        if(tourId != null) {
            if(dataPersistence.isTourSaved(tourId)) {
                // The loaded tour is only remembered here; it is made current in onDestroy.
                dataPersistence.getTourById(tourId, new PersistenceHandler() {
                    @Override
                    public void onSuccessLoadTour(Tour tour) {
                        tourToRestore = tour;
                    }
                });
            }
        }

        // The implementation class is named by a string resource; a class that does not implement
        // IBrateriaActionBar makes this cast throw ClassCastException.
        actionBar = (IBrateriaActionBar) ClassUtils.newInstanceFromClassName(getString(R.string.class_navigation_actionbar));
        actionBar.initActionBar(this, getSupportActionBar());

        String translation = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "app_name_title_bar");
        actionBar.setTitle(translation);

        // Without a loaded application, the task is cleared and restarted at BootActivity, and
        // initActivity is not called. The orientation check below still runs in both branches.
        if (TourMLManager.getInstance().getCurrentApplication() == null) {
            Intent intent = new Intent(this, BootActivity.class);
            ActivityUtils.startActivityClearTask(this, intent);
        } else {
            initActivity(TourMLManager.getInstance().getCurrentApplication(), savedInstanceState);
        }

        if (shouldLockScreenToPortrait()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        }
    }

    /**
     * When using setContentView, we must base our view on the 'navigation_base.xml' layout that contains
     * the navigator and the drawer handler
     *
     * @param layoutResID The content view to display
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.navigation_base);
        // attachToRoot is true, so the subclass layout is added directly as a child of
        // navigation_content.
        LayoutInflater.from(this).inflate(layoutResID, (ViewGroup) findViewById(R.id.navigation_content), true);

        bubbleContainer = findViewById(R.id.bubbles);
    }

    @Override
    public void setContentView(View view) {
        // Same wrapping as the layout-id overload, but the caller supplies an already built view.
        super.setContentView(R.layout.navigation_base);
        ViewGroup layoutContent = findViewById(R.id.navigation_content);
        layoutContent.addView(view);
        bubbleContainer = findViewById(R.id.bubbles);
    }

    /**
     * Redraws the bubbles on each BubbleManager.ACTION_UPDATE local broadcast; it is registered
     * only between onResume and onPause.
     */
    private final BroadcastReceiver bubbleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkBubbles();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        if (bubbleContainer != null) {
            LocalBroadcastManager.getInstance(this).registerReceiver(bubbleReceiver, new IntentFilter(BubbleManager.ACTION_UPDATE));

            // Check if bubbles should be displayed once the container is laid out
            bubbleContainer.post(() -> checkBubbles());
        } else {
            LOG.warn("No bubble container available");
        }
    }

    @Override
    protected void onPause() {
        // Also runs when onResume skipped registration; LocalBroadcastManager ignores a receiver
        // that was never registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bubbleReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing excludes destruction for configuration changes, so the tour is only swapped
        // when the activity really ends.
        if(tourToRestore != null && isFinishing())
            TourMLManager.getInstance().setCurrentTour(tourToRestore, this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);


        // Runs on every focus change, gained or lost; the back button is re-evaluated 400 ms later
        // on the thread that created the Handler.
        new Handler().postDelayed(() -> updateBackButtonVisibility(), 400);

        if (VisioguideManager.isVisioguide(this)) {

            final boolean isDisabledPowerButton = getResources().getBoolean(R.bool.visio_disable_power_button);

            // Only in visioguide mode with visio_disable_power_button set, and only when focus is
            // lost, does this close any open system dialog.
            if (isDisabledPowerButton && !hasFocus) {
                // We close the popup that has opened (because of the power button usually)
                Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                sendBroadcast(closeDialog);
            }
        }
    }

    /**
     * Returns null, without touching the action bar, when either view is missing from the layout.
     * The drawer is locked closed first, so it cannot be swiped open before the menu decision
     * below.
     */
    protected NavigationView initNavigationView(final int idNavigationView, int idDrawerLayout) {
        /*
         * The drawer layout contains the whole layout of the activity and it shows the
         * navigator view when swiping
         */
        mDrawerLayout = findViewById(idDrawerLayout);
        navigationView = findViewById(idNavigationView);

        if (mDrawerLayout == null || navigationView == null) {
            return null;
        }

        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, navigationView);

        Integer menuBgColor = ThemeManager.getInstance().getProperty("theme_menu_bg_color");
        if (menuBgColor != null) {
            navigationView.setBackgroundColor(menuBgColor);
        }

        /*
         * This action bar toggle is the UI object that open or close the drawer layout
         */
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.menu_drawer_open, R.string.menu_drawer_close) {
            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                // Only the navigation drawer updates the flag; other drawers in the same layout
                // leave it unchanged.
                if (view.getId() == idNavigationView) {
                    isNavViewOpened = false;
                }
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                if (drawerView.getId() == idNavigationView) {
                    isNavViewOpened = true;
                }
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // The flag is flipped immediately instead of waiting for the drawer callbacks, which later
        // set the same value.
        actionBar.setOnClickMenuListener((View v) -> {
            // Menu icon clicked: toggle the navigation drawer
            if (isNavViewOpened) {
                isNavViewOpened = false;
                mDrawerLayout.closeDrawer(navigationView);
            } else {
                isNavViewOpened = true;
                mDrawerLayout.openDrawer(navigationView);
            }
        });

        // The drawer can be swiped open and the menu button shows only when shouldShowMenu is
        // true; otherwise the drawer stays locked closed.
        if (shouldShowMenu()) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, navigationView);
            actionBar.displayMenu(true);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, navigationView);
            actionBar.displayMenu(false);
        }

        Application application = TourMLManager.getInstance().getCurrentApplication();

        // Items are built only when the application defines a menu; if only the resource flag
        // enables the menu, the drawer shows just what the layout's NavigationView holds.
        if (TourMLManager.getInstance().hasMenu(application)) {
            IMenuFactory menuFactory = (IMenuFactory) ClassUtils.newInstanceFromClassName(getResources().getString(R.string.class_menu_factory));

            if (menuFactory != null) {
                menuFactory.createMenu(navigationView.getMenu(), this);
            }
        }

        // Home is shown exactly when the menu button is not.
        if (shouldShowHome()) {
            actionBar.displayHome(true);
        } else {
            actionBar.displayHome(false);
        }

        return navigationView;
    }

    private void checkBubbles() {
        BubbleManager.instance.display(this, bubbleContainer);
    }

    protected void updateBackButtonVisibility() {
        // A task root has nothing beneath it in the task, so the back button is hidden.
        if (isTaskRoot()) {
            actionBar.displayBack(false);
        } else {
            actionBar.displayBack(true);
        }
    }

    /**
     * Called from onCreate only when a current application exists, after the action bar has been
     * created and titled.
     */
    protected abstract void initActivity(Application application, Bundle savedInstanceState);

    private boolean shouldShowHome() {
        return !shouldShowMenu();
    }

    /**
     * Either source enables the menu: for example, an application without a menu but with
     * menu_display_menu true still gets the menu button and hides home.
     */
    private boolean shouldShowMenu() {
        Application application = TourMLManager.getInstance().getCurrentApplication();
        boolean hasMenu = TourMLManager.getInstance().hasMenu(application);
        boolean shouldShowMenu = getResources().getBoolean(R.bool.menu_display_menu);
        return hasMenu || shouldShowMenu;
    }

    /**
     * The score button is shown only when the current tour has a score stop; it is never hidden
     * here.
     */
    protected void setupScoreAction() {
        Tour currentTour = TourMLManager.getInstance().getCurrentTour();
        if (currentTour != null) {
            final Stop scoreStop = ScenarioManager.findScoreStop(currentTour);
            if (scoreStop != null) {
                actionBar.displayScore(true);
                actionBar.setOnScoreListener((view) -> {
                    ScoreActivity.startActivity(this, scoreStop.getId());
                });
            }
        }
    }

    /**
     * Any manifest orientation other than USER or FULL_USER returns false. For those two, the
     * result is true only when lock_portrait_on_phone is set and the device is not a tablet. If
     * the activity info cannot be found, the stack trace is printed and the same resource check
     * decides.
     */
    protected boolean shouldLockScreenToPortrait() {
        boolean enableLockPortrait = false;

        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getIntent().getComponent(), 0);
            switch (info.screenOrientation) {
                case ActivityInfo.SCREEN_ORIENTATION_USER:
                case ActivityInfo.SCREEN_ORIENTATION_FULL_USER:
                    break;
                default:
                    return false;
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (getResources().getBoolean(R.bool.lock_portrait_on_phone) && !getResources().getBoolean(R.bool.isTablet)) {
            return true;
        }
        return enableLockPortrait;
    }

    @Override
    public IBrateriaActionBar getBrateriaActionBar() {
        return actionBar;
    }

    @Override
    public boolean isCurrentFragment(Fragment fragment) {
        // Every fragment is reported as current.
        return true;
    }
}
