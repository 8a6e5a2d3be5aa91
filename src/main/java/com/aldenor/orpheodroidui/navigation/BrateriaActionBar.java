/*
 * Builds and drives a custom app bar for an activity: it inflates one custom view, wires the
 * built-in buttons, applies theme colours and shows each icon according to a set of visibility
 * flags. initActionBar must run first, since every other method uses the views, the ActionBar and
 * the activity reference it stores. Each display method changes one flag and then calls
 * updateTitleUi, which recomputes every icon's visibility and the title padding from the whole set
 * of flags. initMenuPlus builds the overflow popup for a stop (favourites toggle and image
 * sharing), using the theme for custom icons and the persistence layer to resolve files. A
 * repeating timer refreshes the Bluetooth status icon, and seven quick taps on the bar open a
 * debug keyboard screen.
 */
package com.aldenor.orpheodroidui.navigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.ActivityUtils;
import com.aldenor.orpheodroidui.BootActivity;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.debug.DebugKeyboardActivity;
import com.aldenor.orpheodroidui.menu.trigger.api.BleTriggeringManager;
import com.aldenor.orpheodroidui.presenters.FavoritePresenter;
import com.aldenor.orpheodroidutils.AudioOutputUtils;
import com.aldenor.orpheodroidutils.ClassUtils;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.aldenor.orpheodroidutils.ResourceUtils;
import com.aldenor.orpheodroidutils.ui.CustomTypefaceSpan;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class BrateriaActionBar implements IBrateriaActionBar {

    /**
     * Number of taps that must land before the pending two-second reset in onActionBarClicked
     * clears the count; reaching it opens the debug keyboard screen.
     */
    protected static final int NB_CLICK_FOR_DEBUG = 7;

    /**
     * Held weakly so the bar does not keep a finished activity alive; get() can therefore return
     * null once the activity has been collected, which onActionBarClicked, onSoundClicked and the
     * Bluetooth timer check for.
     */
    protected WeakReference<Activity> activityReference;

    protected ImageView menuView;
    protected ImageView homeView;
    protected ImageView backView;
    protected ImageView closeView;
    protected ImageView searchView;
    protected ImageView scanView;
    protected ImageView soundView;
    protected ImageView bleView;
    protected ImageView menuPlusView;
    protected ImageView scoreView;
    protected ImageView restartView;
    protected ImageView keyboardView;

    /**
     * These flags are what updateTitleUi reads: an icon is visible only while its flag is true,
     * and the count of true flags on each side sets the title padding. Close and scan are never
     * set in initActionBar, so they keep Java's default false until a display call changes them.
     */
    protected boolean isTitleBarVisible;
    protected boolean isMenuVisible;
    protected boolean isHomeVisible;
    protected boolean isBackVisible;
    protected boolean isCloseVisible;
    protected boolean isSearchVisible;
    protected boolean isScanVisible;
    protected boolean isSoundVisible;
    protected boolean isBleVisible;
    protected boolean isMenuPlusVisible;
    protected boolean isScoreVisible;
    protected boolean isRestartVisible;
    protected boolean isKeyboardVisible;

    protected ActionBar actionbar;

    protected TextView viewTitle;

    /**
     * Built from the activity in initActionBar; used to turn theme asset URIs and the share image
     * URI into files on disk.
     */
    private IDataPersistence dataPersistence;

    /**
     * Icons for the favourites entry; each starts as a bundled drawable in initMenuPlus and is
     * replaced by the theme's custom image when its file loads. updateMenuItem uses whichever
     * drawable the field holds at the moment it runs.
     */
    private Drawable iconFavoritesAddTo;
    private Drawable iconFavoritesRemoveFrom;
    private Drawable iconShare;

    private AudioManager audioManager;
    /**
     * Rebuilt on every tap of the menu-plus icon so the popup always shows the current state of
     * menuPlus.
     */
    private MenuPopupHelper menuPopupHelper;

    /**
     * Menu inflated from the popup in initMenuPlus; updateMenuItem looks items up in it, so it
     * must be set before any updateMenuItem call.
     */
    private Menu menuPlus;

    /**
     * URI of the stop's first share image source; while it is null the share entry is hidden, and
     * the menu-plus button is hidden too unless favourites are enabled.
     */
    private String poiShareImageUri = null;

    private FavoritePresenter favoritePresenter = new FavoritePresenter();

    /**
     * Taps counted toward NB_CLICK_FOR_DEBUG; each tap also posts its own reset two seconds later.
     */
    private int clickCount = 0;
    /**
     * Cleared for good by disableDebugMode; while false, taps on the bar are ignored.
     */
    private boolean canEnableDebugMode = true;

    /**
     * Kept so a second initActionBar call on the same instance can cancel the previous Bluetooth
     * refresh timer before starting a new one.
     */
    private Timer bleTimer;


    @Override
    public void initActionBar(final Activity activity, final ActionBar actionbar) {

        // The persistence object and every later callback reach the activity through this
        // reference, so it has to be set before anything else.
        this.activityReference = new WeakReference<>(activity);
        this.dataPersistence = new DataFilesPersistence(activityReference.get());
        this.actionbar = actionbar;

        final View v = LayoutInflater.from(activity).inflate(R.layout.actionbar_custom_view, null, false);


        // A long press loads the current application record and shows its last-modified time as a
        // toast. Returning false leaves the long press unconsumed, so the view's click listener
        // can also run when the touch ends. With no stored application id nothing is loaded.
        v.setOnLongClickListener(view -> {
            final DataFilesPersistence dataFilesPersistence = new DataFilesPersistence(activityReference.get());
            final String appId = dataFilesPersistence.getApplicationId();

            if (appId == null) {
                return false;
            }

            dataFilesPersistence.getApplicationById(appId, new PersistenceHandler() {
                @Override
                public void onSuccessLoadApplication(Application application) {
                    if (application == null){
                        return;
                    }

                    String dateStr = application.getLastModified();
                    String result = dateStr;

                    // The stored timestamp is parsed as local date-time with milliseconds and
                    // reformatted for the device locale; on any parse failure the exception is
                    // logged and the raw string is shown unchanged.
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                        Date date = sdf.parse(dateStr);
                        result = date.toLocaleString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Toast.makeText(activityReference.get(), "Last modified : " + result, Toast.LENGTH_LONG).show();
                }
            });

            return false;
        });

        // Every tap on the bar background feeds the debug tap counter.
        v.setOnClickListener(v1 -> onActionBarClicked());

        viewTitle = (TextView) v.findViewById(R.id.actionbar_custom_view_title);
        menuView = (ImageView) v.findViewById(R.id.actionbar_custom_view_menu_icon);

        backView = (ImageView) v.findViewById(R.id.actionbar_custom_view_back_icon);
        closeView = (ImageView) v.findViewById(R.id.actionbar_custom_view_close_icon);
        homeView = (ImageView) v.findViewById(R.id.actionbar_custom_view_home_icon);
        scanView = (ImageView) v.findViewById(R.id.actionbar_custom_view_scan_icon);
        searchView = (ImageView) v.findViewById(R.id.actionbar_custom_view_search_icon);
        soundView = (ImageView) v.findViewById(R.id.actionbar_custom_view_sound_icon);
        bleView = (ImageView) v.findViewById(R.id.actionbar_custom_view_ble_icon);
        menuPlusView = (ImageView) v.findViewById(R.id.actionbar_custom_view_menu_plus);
        scoreView = (ImageView) v.findViewById(R.id.actionbar_custom_view_score);
        restartView = (ImageView) v.findViewById(R.id.actionbar_custom_view_restart);
        keyboardView = (ImageView) v.findViewById(R.id.actionbar_custom_view_keyboard);


        // Showing only the custom view hides the default title, home-as-up and logo, so the
        // inflated layout is the whole bar.
        actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionbar.setCustomView(v);

        // Sinon on a une marge autour de la toolbar
        Toolbar parent = (Toolbar)v.getParent();
        // The cast requires the custom view's parent to be a Toolbar, which holds when the
        // ActionBar is backed by an AppCompat Toolbar; any other parent type throws
        // ClassCastException here.
        parent.setContentInsetsAbsolute(0,0);
        parent.setPadding(0, 0, 0, 0);

        // On etend la taille du custom a tout le width
        View view = actionbar.getCustomView();
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Without MATCH_PARENT the custom view would wrap its content, and the icons at both edges
        // would not reach the sides of the bar.
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        view.setLayoutParams(layoutParams);


        // Back and close both act like the system back key by default; setOnClickBackListener and
        // setOnClickCloseListener replace these handlers.
        backView.setOnClickListener(v1 -> activityReference.get().onBackPressed());

        closeView.setOnClickListener(v1 -> activityReference.get().onBackPressed());

        // Default home handlers; setOnClickHomeListener and setOnLongClickHomeListener replace
        // them.
        homeView.setOnClickListener(this::onHomeClicked);
        homeView.setOnLongClickListener(this::onHomeLongClick);

        scanView.setOnClickListener(this::onScanClicked);

        soundView.setOnClickListener(this::onSoundClicked);

        // Override les themes si besoin
        if(ThemeManager.getInstance().getProperty("theme_nav_bar_bg_color")!=null){
            v.setBackgroundColor(ThemeManager.getInstance().getProperty("theme_nav_bar_bg_color"));
        }

        int textColor = activity.getResources().getColor(R.color.title_text);
        if(ThemeManager.getInstance().getProperty("theme_nav_bar_text_color")!=null){
            textColor = ThemeManager.getInstance().getProperty("theme_nav_bar_text_color");
        }
        viewTitle.setTextColor(textColor);

        menuView.setColorFilter(textColor);
        backView.setColorFilter(textColor);
        closeView.setColorFilter(textColor);
        homeView.setColorFilter(textColor);
        scanView.setColorFilter(textColor);
        searchView.setColorFilter(textColor);
        soundView.setColorFilter(textColor);
        menuPlusView.setColorFilter(textColor);
        scoreView.setColorFilter(textColor);
        restartView.setColorFilter(textColor);
        keyboardView.setColorFilter(textColor);

        // All icons share one selectable background resource, which gives them the same touch
        // feedback.
        final int resId = ResourceUtils.getSelectableBackgroundId(activity, true);
        menuView.setBackgroundResource(resId);
        backView.setBackgroundResource(resId);
        closeView.setBackgroundResource(resId);
        homeView.setBackgroundResource(resId);
        scanView.setBackgroundResource(resId);
        searchView.setBackgroundResource(resId);
        soundView.setBackgroundResource(resId);
        menuPlusView.setBackgroundResource(resId);
        scoreView.setBackgroundResource(resId);
        restartView.setBackgroundResource(resId);
        keyboardView.setBackgroundResource(resId);


        // Fields start from fixed defaults, then sound, home and menu are taken from boolean
        // resources so each build can choose them; isSoundVisible is assigned twice and the
        // resource value is the one kept.
        this.isTitleBarVisible = true;
        this.isKeyboardVisible = false;
        this.isRestartVisible = false;
        this.isScoreVisible = false;
        this.isMenuPlusVisible = false;
        this.isSoundVisible = false;
        this.isBleVisible = false;
        this.isSearchVisible = false;
        this.isBackVisible = false;

        this.isSoundVisible = activityReference.get().getResources().getBoolean(R.bool.title_display_sound_control);
        this.isHomeVisible = !activityReference.get().getResources().getBoolean(R.bool.menu_hide_home);
        this.isMenuVisible = activityReference.get().getResources().getBoolean(R.bool.menu_display_menu);

        // Mise a jour de l'ui selon les params
        updateTitleUi();

        // The Bluetooth status icon is refreshed only when the ble_display_icon_pb resource is
        // true.
        boolean isBlePb = activityReference.get().getResources().getBoolean(R.bool.ble_display_icon_pb);
        if (isBlePb) {
            if (bleTimer != null) {
                bleTimer.cancel();
            }
            final Timer timer = new Timer();
            bleTimer = timer;
            // Runs at once and then every 3000 ms on the timer's background thread. The task
            // cancels its own timer when the activity is gone, finishing or destroyed, so the
            // timer stops without an explicit teardown call.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {

                    final Activity current = activityReference.get();
                    if (current == null || current.isFinishing() || current.isDestroyed()) {
                        timer.cancel();
                        return;
                    }

                    // Sets (again on each tick) the icon's click handler, which turns the
                    // Bluetooth adapter on directly.
                    bleView.setOnClickListener(view -> {
                        Toast.makeText(activityReference.get(), "Force enable bluetooth", Toast.LENGTH_SHORT).show();
                        BluetoothManager bluetoothManager = (BluetoothManager) activityReference.get().getSystemService(Context.BLUETOOTH_SERVICE);
                        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                        bluetoothAdapter.enable();
                    });

                    // View changes must happen on the UI thread. The icon is first hidden, then
                    // shown with the disabled drawable if the adapter is off, or with the timeout
                    // drawable if the adapter is on and the scan service reports a timeout.
                    // Example: adapter on and no timeout means the icon stays hidden.
                    current.runOnUiThread(() -> {

                        displayBle(false);
                        BluetoothManager bluetoothManager = (BluetoothManager) current.getSystemService(Context.BLUETOOTH_SERVICE);
                        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                        if (!bluetoothAdapter.isEnabled()) {
                            displayBle(true);
                            bleView.setImageResource(R.drawable.title_ble_disabled);
                        } else {
                            if (BleTriggeringManager.getInstance().getBleScan() != null && BleTriggeringManager.getInstance().getBleScan().isServiceInTimeOut()) {
                                displayBle(true);
                                bleView.setImageResource(R.drawable.title_ble_timeout);
                            }
                        }

                    });
                }
            }, 0, 3000);
        }

        // The home icon is hidden when the application's menu already offers a HOME action,
        // overriding the menu_hide_home resource value set above.
        final Application application = TourMLManager.getInstance().getCurrentApplication();

        if(TourMLManager.getInstance().hasMenuAction(application, "HOME")) {
            displayHome(false);
        }
    }

    /**
     * Counts taps toward the debug screen. Each tap posts a reset two seconds later, and whichever
     * reset fires first clears the count, so the seven taps must fall within two seconds of the
     * first one. Example: taps at 0, 0.2, …, 1.2 s reach 7 before the reset at 2.0 s and open
     * DebugKeyboardActivity; a seventh tap at 2.1 s finds the count already back at 0.
     */
    private void onActionBarClicked() {
        if (!canEnableDebugMode) {
            return;
        }

        clickCount++;

        // The Handler is bound to the current thread's looper; this runs from a click listener, so
        // that is the main thread.
        new Handler().postDelayed(() -> clickCount = 0, 2000);

        if (clickCount < NB_CLICK_FOR_DEBUG) {
            return;
        }

        final Activity activity = activityReference.get();

        if (activity == null) {
            return;
        }

        final Intent intent = new Intent(activity, DebugKeyboardActivity.class);
        activity.startActivity(intent);
    }


    /**
     * The setters below replace any listener already on the icon, including the defaults from
     * initActionBar, because a View keeps only one click listener and one long-click listener.
     */
    @Override
    public void setOnClickHomeListener(View.OnClickListener onClickListener) {
        this.homeView.setOnClickListener(onClickListener);
    }

    @Override
    public void setOnClickSearchListener(View.OnClickListener onClickListener) {
        this.searchView.setOnClickListener(onClickListener);
    }

    @Override
    public void setOnClickBackListener(View.OnClickListener onClickListener) {
        this.backView.setOnClickListener(onClickListener);
    }

    @Override
    public void setOnLongClickHomeListener(View.OnLongClickListener onLongClickListener) {
        this.homeView.setOnLongClickListener(onLongClickListener);
    }

    @Override
    public void setOnClickMenuListener(View.OnClickListener onClickListener) {
        this.menuView.setOnClickListener(onClickListener);
    }

    @Override
    public void setOnClickScanListener(View.OnClickListener onClickListener) {
        this.scanView.setOnClickListener(onClickListener);
    }

    @Override
    public void setOnClickCloseListener(View.OnClickListener onClickListener) {
        this.closeView.setOnClickListener(onClickListener);
    }

    @Override
    public void setOnScoreListener(View.OnClickListener onScoreListener) {
        this.scoreView.setOnClickListener(onScoreListener);
    }

    @Override
    public void setOnRestartListener(View.OnClickListener onRestartListener) {
        this.restartView.setOnClickListener(onRestartListener);
    }

    @Override
    public void setOnKeyboardListener(View.OnClickListener onKeyboardListener) {
        this.keyboardView.setOnClickListener(onKeyboardListener);
    }

    @Override
    public ImageView getBackImageView() {
        return backView;
    }

    @Override
    public ImageView getCloseImageView() {
        return closeView;
    }

    @Override
    public ImageView getSearchImageView() {
        return searchView;
    }

    @Override
    public TextView getTitleTextView() {
        return this.viewTitle;
    }

    @Override
    public ImageView getHomeImageView() {
        return this.homeView;
    }

    /**
     * Runs whichever listener is currently attached to the home icon, whether it is the default
     * onHomeClicked or one set by setOnClickHomeListener.
     */
    @Override
    public void clickHome() {
        this.homeView.performClick();
    }

    /**
     * Triggers the back icon's current listener, which by default calls onBackPressed on the
     * activity.
     */
    @Override
    public void goBack() {
        this.backView.performClick();
    }

    @Override
    public ActionBar getActionBar() {
        return this.actionbar;
    }

    @Override
    public void setTitle(String title) {
        this.viewTitle.setText(title);
    }

    /**
     * Each display method changes one flag and then redraws the whole bar through updateTitleUi,
     * so calls can come in any order and the last value set for a flag wins.
     */
    @Override
    public void displayMenu(boolean displayMenu) {
        this.isMenuVisible = displayMenu;
        updateTitleUi();
    }

    @Override
    public void displayScan(boolean displayScan) {
        this.isScanVisible = displayScan;
        updateTitleUi();
    }

    @Override
    public void displayHome(boolean displayHome) {
        this.isHomeVisible = displayHome;
        updateTitleUi();
    }

    @Override
    public void displayTitleBar(boolean displayTitleBar) {
        this.isTitleBarVisible = displayTitleBar;
        updateTitleUi();
    }

    @Override
    public void displaySearch(boolean displaySearch) {
        this.isSearchVisible = displaySearch;
        updateTitleUi();
    }

    @Override
    public void displaySound(boolean displaySound) {
        this.isSoundVisible = displaySound;
        updateTitleUi();
    }

    @Override
    public void displayBack(boolean displayBack) {
        this.isBackVisible = displayBack;
        updateTitleUi();
    }

    @Override
    public void displayClose(boolean displayClose) {
        this.isCloseVisible = displayClose;
        updateTitleUi();
    }

    @Override
    public void displayBle(boolean displayBle) {
        this.isBleVisible = displayBle;
        updateTitleUi();
    }

    @Override
    public void displayMenuPlus(boolean displayMenuPlus) {
        this.isMenuPlusVisible = displayMenuPlus;
        updateTitleUi();
    }

    @Override
    public void displayScore(boolean displayScore) {
        this.isScoreVisible = displayScore;
        updateTitleUi();
    }

    @Override
    public void displayRestart(boolean displayRestart) {
        this.isRestartVisible = displayRestart;
        updateTitleUi();
    }

    @Override
    public void displayKeyboard(boolean displayKeyboard) {
        this.isKeyboardVisible = displayKeyboard;
        updateTitleUi();
    }

    /**
     * The title is centred by padding both sides by the wider side's button width, 48 dp per
     * visible button. Example: menu and home on the left (2) and sound only on the right (1) give
     * max(96 dp, 48 dp), so 96 dp of padding on each side; the title then stays centred however
     * unevenly the icons are split.
     */
    @Override
    public void updateTitleUi() {

        int leftButtons = 0;
        int rightButtons = 0;

        if(this.isMenuVisible){
            leftButtons ++;
        }

        if(this.isBackVisible) {
            leftButtons ++;
        }

        if(this.isHomeVisible) {
            leftButtons++;
        }

        if(this.isKeyboardVisible) {
            rightButtons++;
        }

        if(this.isSearchVisible) {
            rightButtons ++;
        }

        if(this.isSoundVisible) {
            rightButtons ++;
        }

        if(this.isBleVisible) {
            rightButtons ++;
        }

        if(this.isMenuPlusVisible) {
            rightButtons ++;
        }

        if(this.isScanVisible) {
            rightButtons++;
        }

        if(this.isCloseVisible) {
            rightButtons++;
        }

        if(this.isScoreVisible) {
            rightButtons++;
        }

        if(this.isRestartVisible) {
            rightButtons++;
        }

        // convertDpToPixel uses the activity's display metrics, so this needs a live activity
        // reference.
        final int leftPadding = (int) (leftButtons * ImageFactory.convertDpToPixel(activityReference.get(), 48));
        final int rightPadding = (int) (rightButtons * ImageFactory.convertDpToPixel(activityReference.get(), 48));
        int paddingToUse = Math.max(leftPadding, rightPadding);
        viewTitle.setPadding(paddingToUse, 0, paddingToUse, 0);

        homeView.setVisibility(this.isHomeVisible ? View.VISIBLE : View.GONE);
        searchView.setVisibility(this.isSearchVisible ? View.VISIBLE : View.GONE);
        backView.setVisibility(this.isBackVisible ? View.VISIBLE : View.GONE);
        closeView.setVisibility(this.isCloseVisible ? View.VISIBLE : View.GONE);
        menuView.setVisibility(this.isMenuVisible ? View.VISIBLE : View.GONE);
        scanView.setVisibility(this.isScanVisible ? View.VISIBLE : View.GONE);
        soundView.setVisibility(this.isSoundVisible ? View.VISIBLE : View.GONE);
        bleView.setVisibility(this.isBleVisible ? View.VISIBLE : View.GONE);
        menuPlusView.setVisibility(this.isMenuPlusVisible ? View.VISIBLE : View.GONE);
        scoreView.setVisibility(this.isScoreVisible ? View.VISIBLE : View.GONE);
        restartView.setVisibility(this.isRestartVisible ? View.VISIBLE : View.GONE);
        keyboardView.setVisibility(this.isKeyboardVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Decides which menu-plus entries apply to this stop, loads their icons, builds the popup and
     * shows or hides the menu-plus button. Favourites need a FAVORITES menu or home action in the
     * application and no poi_disable_favorites property on the stop; sharing needs a
     * poi_share_image asset on the stop.
     */
    @Override
    public void initMenuPlus(Application application, Tour tour, final Stop stop) {
        boolean needFavoritesFeature = false;

        // Feature est activée dans le conf
        if (TourMLManager.getInstance().hasMenuAction(application, "FAVORITES") || TourMLManager.getInstance().hasHomeAction(application, "FAVORITES")) {
            // Et POI soit pas a false dans le conf
            if (!TourMLManager.getInstance().isProperty(stop, "poi_disable_favorites")) {
                needFavoritesFeature = true;
                // init icon

                //noinspection deprecation
                iconFavoritesAddTo = activityReference.get().getResources().getDrawable(R.drawable.menu_plus_favorite);

                // Get custom icon
                final String iconUri = ThemeManager.getInstance().getAssetUri("theme_favorites_icon_add_to");
                if (iconUri != null) {

                    // The theme asset URI is resolved to a local file and decoded into a drawable
                    // that replaces the bundled icon; a null source or a missing file leaves the
                    // bundled icon in place.
                    this.dataPersistence.getSourceByUri(iconUri, new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(SourceDB source) {
                            if (source == null) {
                                return;
                            }

                            Drawable d;
                            final TypedValue value = new TypedValue();
                            // Density 0 is TypedValue.DENSITY_DEFAULT; together with null
                            // resources, createFromResourceStream decodes the image without
                            // density scaling.
                            value.density = 0;

                            try {
                                InputStream inputStream = new FileInputStream(source.getFilePath());
                                d = Drawable.createFromResourceStream(null, value, inputStream, "icon");

                                iconFavoritesAddTo = d;
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                //noinspection deprecation
                iconFavoritesRemoveFrom = activityReference.get().getResources().getDrawable(R.drawable.menu_plus_favorite_added);

                // Get custom icon
                final String iconRemoveFromUri = ThemeManager.getInstance().getAssetUri("theme_favorites_icon_remove_from");

                if (iconRemoveFromUri != null) {

                    this.dataPersistence.getSourceByUri(iconRemoveFromUri, new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(SourceDB source) {
                            if (source == null) {
                                return;
                            }

                            Drawable d;
                            final TypedValue value = new TypedValue();
                            value.density = 0;

                            try {
                                InputStream inputStream = new FileInputStream(source.getFilePath());
                                d = Drawable.createFromResourceStream(null, value, inputStream, "icon");

                                iconFavoritesRemoveFrom = d;

                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

            }
        } // FIN FEATURE FAVORIS


        Asset poiShareAsset = TourMLManager.getInstance().getAsset(tour, stop, "poi_share_image");
        if (poiShareAsset != null) {
            try {
                // Only the asset's first source is used. An empty source list makes get(0) throw,
                // and the catch below logs it, so this call leaves the share URI unchanged.
                Source source = poiShareAsset.getSourceList().get(0);

                poiShareImageUri = source.getUri();

                //noinspection deprecation
                iconShare = activityReference.get().getResources().getDrawable(R.drawable.menu_plus_share);

                // Get custom icon
                final String iconShareUri = ThemeManager.getInstance().getAssetUri("theme_share_icon");

                if (iconShareUri != null) {

                    this.dataPersistence.getSourceByUri(iconShareUri, new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(SourceDB source) {
                            if (source == null) {
                                return;
                            }

                            Drawable d;
                            final TypedValue value = new TypedValue();
                            value.density = 0;

                            try {
                                InputStream inputStream = new FileInputStream(source.getFilePath());
                                d = Drawable.createFromResourceStream(null, value, inputStream, "icon");

                                iconShare = d;

                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The menu-plus button is shown when at least one entry applies; otherwise the popup is
        // not built at all, and menuPlus keeps whatever value it had before.
        if (!needFavoritesFeature && poiShareImageUri == null) {
            displayMenuPlus(false);
        } else {
            displayMenuPlus(true);

            final PopupMenu popup = new PopupMenu(activityReference.get(), menuPlusView);

            // Popup item handler. Share resolves the image URI to a file, has the media scanner
            // index it to get a content URI, opens a share chooser with that URI and logs a share
            // analytics event for the stop. Favourites flips the stop's membership and relabels
            // the entry with the opposite action.
            popup.setOnMenuItemClickListener(item -> {
                int itemId = item.getItemId();

                if (itemId == R.id.item_share) {
                    Log.i(getClass().getSimpleName(), "item_share");

                    dataPersistence.getSourceByUri(poiShareImageUri, new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(SourceDB source) {

                            if (source == null) {
                                return;
                            }

                            String path = source.getFilePath();

                            // The scanner callback supplies the content URI that other apps can
                            // open; the chooser only starts once the scan has finished.
                            MediaScannerConnection.scanFile(activityReference.get(), new String[]{path}, new String[]{"image/*"}, (path1, uri) -> {
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("image/*");
                                intent.putExtra(Intent.EXTRA_STREAM, uri);

                                activityReference.get().startActivity(Intent.createChooser(intent, "Partager l'image"));
                            });

                            // The event carries the stop's analytics title as item id, the tour
                            // language and the POI content type.
                            Bundle b = new Bundle();
                            b.putString(FirebaseAnalytics.Param.ITEM_ID, stop.getGATitle());
                            b.putString(activityReference.get().getResources().getString(R.string.analytics_parameter_tour_locale),tour.getLang());
                            b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, activityReference.get().getResources().getString(R.string.analytics_content_type_poi));
                            FirebaseAnalytics.getInstance(activityReference.get()).logEvent("share", b);
                        }
                    });

                } else if (itemId == R.id.item_favorites) {
                    Log.i(getClass().getSimpleName(), "item_favorites");

                    // After adding or removing, the entry switches to the label and icon of the
                    // reverse action, so the menu always offers what a tap would do next.
                    if (favoritePresenter.isStopAlreadyInFavorites(activityReference.get(), stop)) {
                        favoritePresenter.removeStopFromFavorites(activityReference.get(), tour, stop);
                        updateMenuItem(R.id.item_favorites, TranslationManager.getInstance().getTranslationForDefaultLocale(activityReference.get(), "menu_plus_add_to_favorites"), iconFavoritesAddTo, true);
                    } else {
                        favoritePresenter.addStopToFavorites(activityReference.get(), tour, stop);
                        updateMenuItem(R.id.item_favorites, TranslationManager.getInstance().getTranslationForDefaultLocale(activityReference.get(), "menu_plus_remove_from_favorites"), iconFavoritesRemoveFrom, true);
                    }
                }

                // Gives the clicked item an empty collapsible action view whose listeners return
                // false, which by the OnActionExpandListener contract vetoes both expansion and
                // collapse; any failure here is logged and ignored.
                try {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                    item.setActionView(new View(activityReference.get()));
                    MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem arg0) {
                            return false; // Return true to collapse action view
                        }

                        @Override
                        public boolean onMenuItemActionExpand(MenuItem arg0) {
                            return false; // Return true to expand action view
                        }
                    });
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }

                // Returning false tells the popup that the item click was not consumed.
                return false;
            });

            popup.inflate(R.menu.mediacontroller_menu);

            this.menuPlus = popup.getMenu();

            menuPlusView.setOnClickListener(v -> {
                // The cast requires the popup's Menu to be a MenuBuilder. The helper is used
                // instead of popup.show() so that setForceShowIcon can make the entry icons
                // visible.
                menuPopupHelper = new MenuPopupHelper(activityReference.get(), (MenuBuilder) this.menuPlus, v);
                menuPopupHelper.setForceShowIcon(true);
                menuPopupHelper.show();
            });

            // Mise a jour du menu grace au presenter pour savoir si on doit avoir "ajouter aux favorites" ou "supprimer des favorites"
            if(needFavoritesFeature){
                if (favoritePresenter.isStopAlreadyInFavorites(activityReference.get(), stop)) {
                    updateMenuItem(R.id.item_favorites, TranslationManager.getInstance().getTranslationForDefaultLocale(activityReference.get(), "menu_plus_remove_from_favorites"), iconFavoritesRemoveFrom, true);
                } else {
                    updateMenuItem(R.id.item_favorites, TranslationManager.getInstance().getTranslationForDefaultLocale(activityReference.get(), "menu_plus_add_to_favorites"), iconFavoritesAddTo, true);
                }
            } else {
                // Par défaut le item_favorites est rendu caché... donc on réutilise share pour remettre la valeur par defaut
                // Probablement tres sale de toute facon. A Refaire.
                updateMenuItem(R.id.item_favorites, TranslationManager.getInstance().getTranslationForDefaultLocale(activityReference.get(), "menu_plus_share"), iconFavoritesAddTo, false);
            }

            // The share entry's visibility follows the share URI; its icon is iconShare, which
            // stays null when the stop had no share asset.
            if(this.poiShareImageUri != null){
                updateMenuItem(R.id.item_share, TranslationManager.getInstance().getTranslationForDefaultLocale(activityReference.get(), "menu_plus_share"), iconShare, true);
            } else {
                updateMenuItem(R.id.item_share, TranslationManager.getInstance().getTranslationForDefaultLocale(activityReference.get(), "menu_plus_share"), iconShare, false);
            }

        }

    }

    /**
     * Sets a menu entry's title, icon and visibility, and renders the title in the bundled default
     * font. The id must exist in menuPlus, because findItem returns null for unknown ids and the
     * next calls would then throw.
     */
    private void updateMenuItem(int menuId, String title, Drawable icon, boolean visible) {
        final MenuItem menuItem = menuPlus.findItem(menuId);
        Typeface font = Typeface.DEFAULT;

        try {
            // The font is loaded again on each call; if the asset is missing, createFromAsset
            // throws and the system default typeface is kept.
            font = Typeface.createFromAsset(activityReference.get().getAssets(), "fonts/default.ttf");
        } catch(Exception e) {
            // Pas de font personnalisé, on utilise la default
        }

        CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan("", font);
        SpannableStringBuilder spannableTitle = new SpannableStringBuilder(title);
        // The span covers the whole title, so every character gets the custom typeface.
        spannableTitle.setSpan(typefaceSpan, 0, spannableTitle.length(), 0);
        menuItem.setTitle(spannableTitle);
        menuItem.setIcon(icon);
        menuItem.setVisible(visible);
    }

    /**
     * Disables the tap counter permanently for this bar; it cannot be turned back on.
     */
    @Override
    public void disableDebugMode() {
        canEnableDebugMode = false;
    }

    /**
     * Restarts the boot activity with a flag that asks it to show the QR code screen, and finishes
     * the current activity so it does not stay under it.
     */
    private void onScanClicked(View view) {
        final Intent intent = new Intent(activityReference.get(), BootActivity.class);
        intent.putExtra("FORCE_SHOW_QRCODE", true);
        activityReference.get().startActivity(intent);
        activityReference.get().finish();
    }


    /**
     * Opens a dialog with a volume slider for the music stream, plus an optional row of buttons
     * that route audio to the speaker, earpiece or headset.
     */
    private void onSoundClicked(View v){

        final Activity activity = activityReference.get();

        if (activity == null) return;

        final View soundControlView = LayoutInflater.from(activity).inflate(R.layout.sound_control, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(soundControlView);
        SeekBar seekbar = (SeekBar) soundControlView.findViewById(R.id.sound_control_seekbar);

        audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The slider runs from 0 to the stream's maximum and starts at the current volume, so
        // slider positions map one-to-one to volume steps.
        seekbar.setMax(max);
        seekbar.setProgress(current);

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change, whether from the user or from code, is written straight to the
                // stream; flags 0 means the system volume panel is not shown.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The output routing row stays hidden unless the visio_title_display_toggle_output_sound
        // resource is true.
        if (activity.getResources().getBoolean(R.bool.visio_title_display_toggle_output_sound)) {
            final LinearLayout toggleSoundLayout = (LinearLayout) soundControlView.findViewById(R.id.sound_control_toggle_layout);
            toggleSoundLayout.setVisibility(View.VISIBLE);

            soundControlView.findViewById(R.id.sound_control_speaker).setOnClickListener(toggleView -> AudioOutputUtils.forceUseSpeaker(activityReference.get()));
            soundControlView.findViewById(R.id.sound_control_earpiece).setOnClickListener(toggleView -> AudioOutputUtils.forceUseEarpiece(activityReference.get()));
            soundControlView.findViewById(R.id.sound_control_headset).setOnClickListener(toggleView -> AudioOutputUtils.forceUseHeadset(activityReference.get()));
        }
        AlertDialog alertDialog = builder.create();
        // A transparent window background lets the sound_control layout draw its own shape instead
        // of sitting on the dialog's default frame.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        alertDialog.show();
    }

    /**
     * Opens the activity whose class name is stored in the intent_home_click string, clearing the
     * task so it becomes the only screen. If the name does not resolve to a class, nothing
     * happens. Returning false leaves the long press unconsumed.
     */
    private boolean onHomeLongClick(View v) {

        Class<?> activityClass = ClassUtils.getClassFromClassName(activityReference.get().getResources().getString(R.string.intent_home_click));
        if(activityClass == null) {
            return false;
        }

        Intent intent = new Intent(activityReference.get(), activityClass);
        ActivityUtils.startActivityClearTask(activityReference.get(), intent);

        return false;
    }

    /**
     * Closes the current screen, then starts the configured home activity on a cleared task.
     * finish() only schedules the close, so the activity can still be used to start the next one.
     * If the class name does not resolve, the current screen still closes and nothing else is
     * started.
     */
    private void onHomeClicked(View v) {

        activityReference.get().finish();

        Class<?> activityClass = ClassUtils.getClassFromClassName(activityReference.get().getResources().getString(R.string.intent_home_click));
        if(activityClass == null) {
            return;
        }

        Intent intent = new Intent(activityReference.get(), activityClass);
        ActivityUtils.startActivityClearTask(activityReference.get(), intent);

    }
}
