/*
 * Shows a language-switch screen for the locale passed in the launch intent, applies that language
 * to the app, then opens a tour. onCreate reads the current application from TourMLManager, finds
 * the matching Language, and stores it on BrateriaApplication (and in shared preferences when a
 * resource flag allows). It then loads the given tour ref id, or the only visible tour for the
 * locale, or forwards to a configurable next screen. Tour data is read on a worker thread through
 * DataFilesPersistence, and a loaded Tour is handed to TourPresenter after a 300 ms delay on the
 * main handler.
 */
package com.aldenor.orpheodroidui.languages.uart;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Language;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.TourPresenter;
import com.aldenor.orpheodroidutils.ClassUtils;

import java.util.ArrayList;
import java.util.List;

public class UartLanguageSwitchActivity extends AppCompatActivity {

    private static final String LOG_TAG = UartLanguageSwitchActivity.class.getSimpleName();

    private static final String EXTRA_LOCALE = "LOCALE";
    private static final String EXTRA_TOUR_REF_ID = "TOUR_REF_ID";
    /**
     * Created while the activity is constructed on the main thread, so the delayed posts in
     * showToursScreen and startTour run there.
     */
    private final Handler handler = new Handler();
    private Application application;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as the Application object used by
     * UartLanguageSwitchManager, launch this screen. A null tourRefId means the tour is chosen
     * from the locale's tour list.
     */
    public static void startActivity(final Context context, final String locale, final String tourRefId) {
        final Intent intent = new Intent(context, UartLanguageSwitchActivity.class);
        intent.putExtra(EXTRA_LOCALE, locale);
        intent.putExtra(UartLanguageSwitchActivity.EXTRA_TOUR_REF_ID, tourRefId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.language_switch_activity);

        // Without a loaded application there are no languages or tour refs to look up, so the
        // screen closes at once.
        application = TourMLManager.getInstance().getCurrentApplication();
        if (application == null) {
            Log.w(LOG_TAG, "Application not loaded");
            finish();
            return;
        }

        final String locale = getIntent().getStringExtra(UartLanguageSwitchActivity.EXTRA_LOCALE);
        if (locale == null) {
            Log.w(LOG_TAG, "Locale is mandatory");
            finish();
            return;
        }

        ((TextView) findViewById(R.id.switch_language)).setText(locale);
        // The flag drawable is looked up by name, e.g. locale "fr" gives "flag_fr". getIdentifier
        // returns 0 when no such drawable exists, and the layout's default image then stays.
        final int flagId = getResources().getIdentifier("flag_" + locale, "drawable", getPackageName());
        if (flagId != 0) {
            ((ImageView) findViewById(R.id.switch_flag)).setImageResource(flagId);
        }

        // An unknown locale only shows an error message; the activity stays open.
        final Language language = findLanguage(locale);
        if (language == null) {
            showError("No language found for '" + locale + "'");
        } else {
            loadLanguage(language);

            final String tourRefId = getIntent().getStringExtra(UartLanguageSwitchActivity.EXTRA_TOUR_REF_ID);
            if (tourRefId == null) {
                final List<TourRef> languageTours = getLanguageTours(locale);
                Log.d(LOG_TAG, "Tour not provided => found " + languageTours.size() + " tours for locale '" + locale + "'");

                // Exactly one visible tour opens directly. Zero or several tours fall through to
                // the tours screen.
                if (languageTours.size() == 1) {
                    loadTour(languageTours.get(0).getId());

                } else {
                    showToursScreen();
                }
            } else {
                Log.d(LOG_TAG, "Tour provided: " + tourRefId);
                loadTour(tourRefId);
            }
        }
    }

    /**
     * Exact, case-sensitive match on getLang; the first match wins, and null means no language in
     * the metadata has this locale.
     */
    private Language findLanguage(final String locale) {
        Log.d(LOG_TAG, "loadLanguage(" + locale + ")");
        final List<Language> languageList = application.getApplicationMetadata().getLanguageList();
        for (final Language language : languageList) {
            if (language.getLang().equals(locale)) {
                return language;
            }
        }
        return null;
    }

    /**
     * Replaces the raw locale text set in onCreate with the language's display value, then makes
     * it the app's current language and locale.
     */
    private void loadLanguage(final Language language) {
        Log.d(LOG_TAG, "loadLanguage(" + language + ")");
        ((TextView) findViewById(R.id.switch_language)).setText(language.getValue());
        ((BrateriaApplication) getApplicationContext()).setLanguage(language);
        ((BrateriaApplication) getApplicationContext()).updateLocaleLanguage(language.getLang());

        // The choice is persisted only when languages_save_selection is true; apply writes the
        // preference asynchronously.
        if (getResources().getBoolean(R.bool.languages_save_selection)) {
            final SharedPreferences.Editor editor = getSharedPreferences(BrateriaApplication.SHARED_PREF_FILE, Context.MODE_PRIVATE).edit();
            editor.putString("languages_locale", language.getLang());
            editor.apply();
        }
    }

    /**
     * Keeps the locale's tour refs in the application's order, minus ids listed in
     * tours_skip_tour_ids and tours whose tour_hide_from_default_list property parses as true.
     * Boolean.parseBoolean accepts only "true", ignoring case, so any other value leaves the tour
     * visible.
     */
    private List<TourRef> getLanguageTours(final String locale) {
        final String[] skipTourRefIds = getResources().getStringArray(R.array.tours_skip_tour_ids);
        final List<TourRef> languageTours = new ArrayList<>();
        for (final TourRef tourRef : application.getTourRefList()) {
            if (tourRef.getLang().equals(locale)) {

                boolean skipTour = false;
                for (final String skipTourId : skipTourRefIds) {
                    if (skipTourId != null && skipTourId.equals(tourRef.getId())) {
                        skipTour = true;
                    }
                }
                if (skipTour) {
                    continue;
                }

                if (tourRef.getPropertySet() != null && tourRef.getPropertySet().getList() != null) {
                    for (final Property property : tourRef.getPropertySet().getList()) {
                        if (property.getName().equals("tour_hide_from_default_list") && Boolean.parseBoolean(property.getProperty())) {
                            skipTour = true;
                            break;
                        }
                    }
                }
                if (skipTour) {
                    continue;
                }

                languageTours.add(tourRef);
            }
        }
        return languageTours;
    }

    private void showToursScreen() {
        // The next activity is named in a string resource and resolved at runtime. If ClassUtils
        // returns null, nothing starts and this screen stays up. This screen is not finished here.
        handler.postDelayed(() -> {
            final Class<?> nextClazz = ClassUtils.getClassFromClassName(getResources().getString(R.string.intent_languages_next_activity));
            if (nextClazz != null) {
                startActivity(new Intent(UartLanguageSwitchActivity.this, nextClazz));
            }
        }, 300);
    }

    private void loadTour(final String tourRefId) {
        Log.d(LOG_TAG, "loadTour(" + tourRefId + ")");

        // An id that TourMLManager cannot resolve leaves the screen showing an error instead of
        // loading.
        final TourRef tourRef = TourMLManager.getInstance().getTourRef(application, tourRefId);
        if (tourRef == null) {
            showError("Tour not found: '" + tourRefId + "'");

        } else {
            ((TextView) findViewById(R.id.switch_tour_title)).setText(tourRef.getTitle());

            // Loading runs off the main thread. startTour only posts to the handler, so it works
            // from whatever thread calls it. showError touches views, so the failure path switches
            // to the UI thread. The isFinishing/isDestroyed checks drop results that arrive after
            // the screen has closed.
            new Thread() {
                @Override
                public void run() {
                    new DataFilesPersistence(UartLanguageSwitchActivity.this).getTourById(tourRefId, new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadTour(final Tour tour) {
                            if (!isFinishing() && !isDestroyed()) {
                                startTour(tour);
                            }
                        }

                        @Override
                        public void onFailure(final Throwable error) {
                            if (!isFinishing() && !isDestroyed()) {
                                runOnUiThread(() -> showError("Tour data not available locally"));
                            }
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Hides the progress indicator so the message replaces it.
     */
    private void showError(final String msg) {
        findViewById(R.id.switch_progress).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.switch_error_msg)).setText(msg);
    }

    /**
     * After 300 ms, a tour whose tour_display_tour_details property is set opens its details
     * activity; any other tour starts directly. finish() then removes this screen from the back
     * stack.
     */
    private void startTour(final Tour tour) {
        handler.postDelayed(() -> {

            final TourPresenter tourPresenter = new TourPresenter();

            if (TourMLManager.getInstance().isProperty(tour, "tour_display_tour_details")) {
                Log.d(LOG_TAG, "startTour(" + tour + ") => startTourActivity");
                tourPresenter.startTourActivity(this, tour.getId());
            } else {
                Log.d(LOG_TAG, "startTour(" + tour + ") => startTourDirectly");
                tourPresenter.startTourDirectly(this, tour);
            }

            finish();

        }, 300);
    }

}
