/*
 * Base activity for one tour stop. initActivity resolves the stop from the "stop" extra within the
 * current tour and may broadcast a pause to other stops. It then sets the title, lets the subclass
 * build its content, applies chaining rules and registers a receiver for stop broadcasts. When the
 * tour has chaining, starting another activity finishes this one unless the intent carries
 * "stack". checkChaining either unlocks the stop with a bubble notification and closes, or reopens
 * the last visited stop. The current stop in TourMLManager is set on resume and cleared on destroy
 * only by the activity that last set it.
 */
package com.aldenor.orpheodroidui.stop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.PropertySet;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;
import com.aldenor.orpheodroidui.scenarios.BubbleManager;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidui.stop.slideshow.StopSlideShowActivity;

import java.util.Objects;

/**
 * Base class of the stop activities.
 * The classe extends the {@link NavigationViewActivity}
 */
public abstract class StopActivity extends NavigationViewActivity {

    /**
     * Action of the stop broadcasts; their extras are boolean flags named by the next three
     * constants, plus an optional stop id that targets one activity.
     */
    public static final String BROADCAST_ACTION_STOP = "BROADCAST_ACTION_STOP";
    public static final String BROADCAST_ACTION_STOP_RESUME = "BROADCAST_ACTION_STOP_RESUME";
    public static final String BROADCAST_ACTION_STOP_PAUSE = "BROADCAST_ACTION_STOP_PAUSE";
    public static final String BROADCAST_ACTION_STOP_FINISH = "BROADCAST_ACTION_STOP_FINISH";
    public static final String BROADCAST_EXTRA_STOP_ID = "BROADCAST_EXTRA_STOP_ID";

    public static final String EXTRA_STOP_IS_INTRO = "EXTRA_STOP_IS_INTRO";
    public static final String EXTRA_STOP_PAUSE_AUDIO = "EXTRA_STOP_PAUSE_AUDIO";

    protected Tour mTour;
    protected Stop mStop;
    protected boolean isIntro;

    protected AlertDialog popupNoHeadphoneDetected = null;

    /**
     * Last activity that set the current stop, so a stop destroyed after another one resumed does
     * not clear the newer stop.
     */
    private static StopActivity sCurrentStopOwner;

    /**
     * Intents without extras are ignored. With a stop id, only the matching activity reacts;
     * without one, every registered stop activity does. The three flags are checked independently,
     * so one intent can trigger several of them in this order.
     */
    private BroadcastReceiver receiverStop = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }

            if (intent.hasExtra(BROADCAST_EXTRA_STOP_ID)) {
                String stopId = intent.getStringExtra(BROADCAST_EXTRA_STOP_ID);
                // mStop is non-null here because the receiver is registered only after the stop
                // has been resolved.
                if (!Objects.equals(stopId, mStop.getId()))
                    return;
            }

            if (bundle.getBoolean(BROADCAST_ACTION_STOP_RESUME)) {
                resume();
            }

            if (bundle.getBoolean(BROADCAST_ACTION_STOP_PAUSE)) {
                onPauseStop();
            }

            if (bundle.getBoolean(BROADCAST_ACTION_STOP_FINISH)) {
                finishActivity();
            }
        }
    };

    @Override
    protected void initActivity(Application application, Bundle savedInstanceState) {

        // Get the stop selected //
        if (getIntent() == null || getIntent().getExtras() == null) {
            // Returning here leaves mStop null and the receiver unregistered; onDestroy copes with
            // the latter.
            return;
        }
        Bundle bundle = getIntent().getExtras();

        String stopId = bundle.getString("stop");
        mTour = TourMLManager.getInstance().getCurrentTour();
        mStop = TourMLManager.getInstance().getStopById(mTour, stopId);
        isIntro = getIntent().getBooleanExtra(EXTRA_STOP_IS_INTRO, false);

        if (mStop == null)
            return;


        // Defaults to true. The pause carries no stop id, so it reaches every registered stop
        // activity, and it is sent before this activity's own receiver is registered.
        if (getIntent().getBooleanExtra(EXTRA_STOP_PAUSE_AUDIO, true)) {
            Intent intent = new Intent(StopActivity.BROADCAST_ACTION_STOP);
            intent.putExtra(StopActivity.BROADCAST_ACTION_STOP_PAUSE, true);
            sendBroadcast(intent);
        }

        initActionBar();

        // Subclass setup runs before chaining is checked, because checkChaining may finish this
        // activity or open another stop.
        initStopActivity(savedInstanceState);

        setupScoreAction();
        checkChaining();

        // From Android 13 a dynamic receiver says whether other apps reach it; the senders are in
        // this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiverStop, new IntentFilter(BROADCAST_ACTION_STOP), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiverStop, new IntentFilter(BROADCAST_ACTION_STOP));
    }

    private void initActionBar() {
        String keycode = null;
        boolean displayKeycode = false;
        final PropertySet propertySet = mStop.getPropertySet();
        if (propertySet != null && mStop.getPropertySet().getList() != null) {
            for (Property property : mStop.getPropertySet().getList()) {
                // If several properties match, the last one in the list wins; either name sets the
                // keycode.
                if (property.getName().equalsIgnoreCase("keycode") || property.getName().equalsIgnoreCase("poi_keycode")) {
                    keycode = property.getProperty();
                }
                if (property.getName().equalsIgnoreCase("poi_display_keycode")) {
                    displayKeycode = Boolean.parseBoolean(property.getProperty());
                }
            }
        }

        actionBar.setTitle(mStop.getTitle());
        // The resource flag to use the keycode alone takes precedence; otherwise the keycode is
        // prefixed when either flag asks. Example: keycode "12", title "Nave" and
        // poi_display_keycode true give "12 - Nave".
        if (keycode != null) {
            if (getResources().getBoolean(R.bool.title_use_keycode_instead_of_title)) {
                actionBar.setTitle(keycode);
            } else if (getResources().getBoolean(R.bool.title_display_keycode_before_title) || displayKeycode) {
                if (mStop.getTitle() != null && !mStop.getTitle().isEmpty()) {
                    actionBar.setTitle(keycode + " - " + mStop.getTitle());
                } else {
                    actionBar.setTitle(keycode);
                }
            }
        }

        actionBar.displayBack(true);
    }

    @Override
    protected void updateBackButtonVisibility() {
        // Intro stops and chained stops offer only a close button instead of back.
        if (isIntro || isChainedStop()) {
            // back navigation is disabled, only closing is offered
            actionBar.displayBack(false);
            actionBar.displayClose(true);
        } else {
            super.updateBackButtonVisibility();
        }
    }

    /**
     * Bag items and slideshow stops never count as chained, even in a chaining tour.
     */
    private boolean isChainedStop() {
        return ScenarioManager.hasChaining(mTour)
                && !ScenarioManager.isBagItem(mStop)
                && !(this instanceof StopSlideShowActivity);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The subclass layout is inflated into the shared stop_base frame. The chaining button is
        // set up here, so it relies on mStop and mTour being resolved before a subclass calls
        // setContentView.
        super.setContentView(R.layout.stop_base);
        View stopContent = findViewById(R.id.stop_content);
        LayoutInflater.from(this).inflate(layoutResID, (ViewGroup) stopContent, true);

        setupChainingButton();

        initNavigationView(R.id.navigation_view, R.id.drawer_layout);
    }

    /**
     * Init Stop activity, called inside {@link #initActivity(Application, Bundle)}
     *
     * @param savedInstanceState the savedInstanceState
     */
    protected abstract void initStopActivity(Bundle savedInstanceState);

    @Override
    public void onDestroy() {
        try {
            // The receiver is unregistered only if initActivity got as far as registering it;
            // otherwise the IllegalArgumentException is ignored.
            unregisterReceiver(receiverStop);
        } catch (IllegalArgumentException e) {
        }
        // The current stop is cleared here unless another stop has set it since, and set again in onResume.
        if (sCurrentStopOwner == this) {
            TourMLManager.getInstance().setCurrentStop(null);
            sCurrentStopOwner = null;
        }
        super.onDestroy();
    }

    /**
     * Pauses the stop.
     */
    public abstract void pause();

    /**
     * Resumes the stop.
     */
    public abstract void resume();

    /**
     * Called when a pause broadcast is received for this stop.
     * Calls {@link #pause()} by default.
     */
    protected void onPauseStop() {
        pause();
    }

    /**
     * Called to finish stop Activity.
     */
    public void finishActivity() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        final FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.analytics_screen_poi), getResources().getString(R.string.analytics_screen_poi));
        TourMLManager.getInstance().setCurrentStop(mStop);
        sCurrentStopOwner = this;
    }

    private void checkChaining() {
        // Applies only in chaining tours and not to bag items. A stop that is not the intro, not
        // yet visited and has a map marker is marked visited and announced through a bubble whose
        // intent reopens it. Then this activity closes.
        if (ScenarioManager.hasChaining(mTour) && !ScenarioManager.isBagItem(mStop)) {
            if (!ScenarioManager.isIntro(mTour, mStop.getId())
                    && !ScenarioManager.isVisited(this, mTour.getId(), mStop.getId())
                    && ScenarioManager.hasMapMarker(mTour, mStop)) {
                ScenarioManager.visitStop(this, mTour, mStop);

                String message = TranslationManager.getInstance().getTranslationForDefaultLocale(this, "poi_unlock_notification");
                Drawable image = getResources().getDrawable(R.drawable.unlocked);
                Intent intent = StopIntentFactory.createStopActivityIntent(this, mStop);
                BubbleManager.instance.push(this, message, image, intent);

                // This runs inside initActivity, so the receiver is still registered afterwards
                // and is released in onDestroy.
                finish();
            } else {
                // open the last visited stop
                ScenarioManager.visitStop(this, mTour, mStop);
                // The last visited id is read after this stop has been marked visited; only a
                // different id triggers a redirect.
                String lastVisitedStopId = ScenarioManager.getLastVisitedStopId(this, mTour.getId());
                if (lastVisitedStopId != null && !lastVisitedStopId.equals(mStop.getId())) {
                    Stop lastVisitedStop = TourMLManager.getInstance().getStopById(mTour, lastVisitedStopId);
                    if (lastVisitedStop != null) {
                        Intent intent = StopIntentFactory.createStopActivityIntent(this, lastVisitedStop);

                        if (intent != null) {
                            // Because chaining is on here, the overridden startActivity also
                            // finishes this activity unless the intent sets "stack".
                            startActivity(intent);
                        }
                    }
                }
            }
        }
    }

    private void setupChainingButton() {
        // The button is only made visible when a chaining target exists; otherwise it keeps its
        // layout visibility.
        Button chainingButton = (Button) findViewById(R.id.stop_chaining_next);
        Stop chainingStop = getChainingStop();

        if (chainingStop != null) {
            chainingButton.setVisibility(View.VISIBLE);

            String chainingLabel = TourMLManager.getInstance().getProperty(mStop, "chaining_label");
            // The "chaining_label" property, when set, overrides the target stop's title as the
            // button text.
            chainingButton.setText((chainingLabel == null) ? chainingStop.getTitle() : chainingLabel);
            ScenarioManager.styleChainingButton(this, mTour, mStop, chainingButton);
            chainingButton.setOnClickListener(view -> openNextStop());
        }
    }

    /**
     * With chaining, the current stop is finished unless the intent has the "stack" extra set.
     */
    @Override
    public void startActivity(Intent intent) {
        // This covers every startActivity call in the class, including the chaining redirect and
        // openNextStop.
        if (ScenarioManager.hasChaining(mTour)) {
            if (!intent.getBooleanExtra("stack", false)) {
                finish();
            }
        }

        super.startActivity(intent);
    }

    /**
     * Returns null when "chaining_ref" is unset or names no stop in the tour.
     */
    protected Stop getChainingStop() {
        final String chainingRef = TourMLManager.getInstance().getProperty(mStop, "chaining_ref");
        if (chainingRef == null) {
            return null;
        }

        return TourMLManager.getInstance().getStopById(mTour, chainingRef);
    }

    /**
     * Does nothing when there is no chaining target or no intent can be built for it.
     */
    protected void openNextStop() {
        Stop chainingStop = getChainingStop();
        if (chainingStop != null) {
            Intent intent = StopIntentFactory.createStopActivityIntent(this, chainingStop);
            if (intent != null) {
                startActivity(intent);
            }
        }
    }
}
