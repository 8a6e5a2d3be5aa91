package com.aldenor.orpheodroidui.languages;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.managers.DataIntegrityManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Language;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;
import com.aldenor.orpheodroidui.ActivityUtils;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;
import com.aldenor.orpheodroidui.presenters.TourPresenter;
import com.aldenor.orpheodroidutils.ClassUtils;
import com.aldenor.orpheodroidutils.Color;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Language picker. Depending on resource flags it may skip the list and go straight on with a
 * saved, single or device language.
 */
public class LanguagesActivity extends NavigationViewActivity implements DataIntegrityManager.DataIntegrityCallback {

    // Logger tag
    private static final String TAG = "LanguagesActivity";


    protected List<Language> languages = new ArrayList<>();

    private ListView list;
    private ImageView background;
    /**
     * Set when the launching intent has the languages_force_display extra. In that case the saved
     * or automatic choices are skipped and the list is always shown.
     */
    private boolean forceDisplayLanguages = false;

    // Saves the selected locale
    private SharedPreferences mPrefs;

    // Persistence
    protected IDataPersistence dataPersistence;

    @Override
    protected void initActivity(Application currentApplication, Bundle savedInstanceState) {
        this.setContentView(R.layout.languages);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.languages_layout);
        this.background = (ImageView) findViewById(R.id.languages_background);
        this.list = (ListView) findViewById(R.id.languages_list);

        // Init navigation view
        super.initNavigationView(R.id.navigation_view, R.id.drawer_layout);

        this.mPrefs = this.getSharedPreferences(BrateriaApplication.SHARED_PREF_FILE, Context.MODE_PRIVATE);

        if (this.getIntent() != null && this.getIntent().hasExtra("languages_force_display")) {
            this.forceDisplayLanguages = true;
        }

        // Title
        actionBar.setTitle(TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "title_languages"));

        // Setup the action bar
        // We hide the back & menu buttons
        actionBar.displayHome(false);
        actionBar.displayMenu(false);

        // We check if application id and server uri have been set when getting this activity
        // For that we get the translation of application_id
        // and default_server_uris that is in the resources
        // If those two values are not set, we display the scan button
        String translation = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "application_id");
        String serverUris[] = getResources().getStringArray(R.array.default_server_uris);
        // The scan button appears when no application id or no default server uri is configured.
        if (translation == null || translation.length() == 0 || serverUris.length == 0) {
            actionBar.displayScan(true);
        }

        Integer color = ThemeManager.getInstance().getProperty("theme_language_bg_color");
        if (color != null) {
            layout.setBackgroundColor(color);
        }

        AnimationSet set = new AnimationSet(true);
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f

        );

        animation.setDuration(300);
        set.addAnimation(animation);

        // Each row starts its slide-in half a duration (150 ms) after the previous one, and each
        // slide lasts 300 ms.
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
        this.list.setLayoutAnimation(controller);
        // languages is swapped for the application's list on load. Clicks index into whatever list
        // is current, which is the one the adapter shows.
        this.list.setOnItemClickListener((parent, view, position, id) -> startNextActivity(languages.get(position)));

        // Init the persistence
        this.dataPersistence = new DataFilesPersistence(this);

        // Load the views with data
        this.dataPersistence.getApplicationById(this.dataPersistence.getApplicationId(), new PersistenceHandler() {
            @Override
            public void onSuccessLoadApplication(Application application) {
                LanguagesActivity.this.onSuccessLoadApplication(application);
            }
        });
    }

    @Override
    protected void updateBackButtonVisibility() {
        // We hide the back button
        actionBar.displayBack(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this,
                getResources().getString(R.string.analytics_screen_languages),
                getResources().getString(R.string.analytics_screen_languages));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (VisioguideManager.isVisioguide(this)) {
            // Disable power button
            if (this.getResources().getBoolean(R.bool.visio_disable_power_button)) {
                // When a visioguide loses focus, system dialogs such as the power menu are closed,
                // provided the resource flag is set.
                if (!hasFocus) {
                    Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    sendBroadcast(closeDialog);
                }
            }
        }
    }

    private void startNextActivity(Language language) {
        Log.d(TAG, "selected language = " + language.getLang());
        BrateriaApplication application = (BrateriaApplication) getApplicationContext();
        application.setLanguage(language);
        // The language is set on the application before it is saved or any next screen starts, so
        // the next activity sees it.
        application.updateLocaleLanguage(language.getLang());
        if (getResources().getBoolean(R.bool.languages_save_selection)) {
            // Remember current language.
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString("languages_locale", language.getLang());
            editor.apply();
        }

        Class<?> nextClass = null;

        // Check if current Project have a Home ?
        Application currentApplication = TourMLManager.getInstance().getCurrentApplication();

        if (TourMLManager.getInstance().hasHome(currentApplication)) {
            
            // Class of next activity is defined in strings.xml
            nextClass = ClassUtils.getClassFromClassName(getResources().getString(R.string.intent_home));

            // To prevent crash we return immediately if next class is null
            if (nextClass == null) return;

            Intent intent = new Intent(LanguagesActivity.this, nextClass);

            // Clean back stack and start activity
            ActivityUtils.startActivityClearTask(LanguagesActivity.this, intent);
        } else {

            // Class of next activity is defined in strings.xml
            nextClass = ClassUtils.getClassFromClassName(getResources().getString(R.string.intent_languages_next_activity));

            // To prevent crash we return immediately if next class is null
            if (nextClass == null) return;

            Intent intent = new Intent(LanguagesActivity.this, nextClass);

            // Clean back stack and start activity
            ActivityUtils.startActivityClearTask(LanguagesActivity.this, intent);
        }

        // Runs after the next activity has been started, so the intro tour opens on top of it.
        startIntroTourIfNeeded();
    }


    private void startIntroTourIfNeeded() {
        // Is an intro tour set in the theme
        Integer tourIndex = ThemeManager.getInstance().getProperty("theme_intro_tour_index");
        if (tourIndex == null) {
            return;
        }

        // Get the list of tours with the index
        List<TourRef> tourRefList = TourMLManager.getInstance().getTourRefByIndex(tourIndex);

        // Try to select the tour matching the selected locale
        String locale = ((BrateriaApplication) getApplication()).getLanguage().getLang();
        // Falls back to the first tour at that index when no id ends with "-" plus the locale. For
        // example, with locale "fr", "intro-fr" wins over "intro-en".
        TourRef tourRef = (tourRefList.isEmpty()) ? null : tourRefList.get(0);
        for (TourRef nextTourRef : tourRefList) {
            if (nextTourRef.getId() != null && nextTourRef.getId().endsWith("-" + locale)) {
                // We found the correct tour ref
                tourRef = nextTourRef;
                break;
            }
        }

        // No tour found, return
        if (tourRef == null) {
            return;
        }

        // Outside a Visioguide, the tour may be set to open only once
        boolean openOnceOnly = !VisioguideManager.isVisioguide(this)
                && ThemeManager.getInstance().isProperty("theme_tour_intro_open_once");

        // Start the tour unless it should open only once and was already opened
        if (!openOnceOnly || !TourMLManager.getInstance().isTourOpened(tourRef, this)) {
            // When openOnceOnly is false the tour starts every time. Otherwise it starts only if
            // it was never opened.
            new TourPresenter().startTourDirectly(this, tourRef);
        }
    }



    protected void onSuccessLoadApplication(Application application) {
        // The integrity check runs before the null check, so it is also handed a null application.
        if (this.getResources().getBoolean(R.bool.touch1)) {
            DataIntegrityManager dataIntegrityManager = new DataIntegrityManager(this, this);
            dataIntegrityManager.checkDataIntegrity(application);
        }

        // If no application has been returned we return immediately
        if (application == null) return;

        // Background
        if (ThemeManager.getInstance().getAssetUri("theme_language_bg_image") != null) {
            this.dataPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_language_bg_image"), new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB source) {
                    if (source != null) {
                        Bitmap bitmap = ImageFactory.createBitmapFromFilePath(
                                LanguagesActivity.this, source.getFilePath());
                        if (bitmap != null) {
                            background.setImageBitmap(bitmap);
                        }
                    }
                }
            });
        }

        // Save the language list
        if (application.getApplicationMetadata() != null)
            this.languages = application.getApplicationMetadata().getLanguageList();

        // Check if we have to force the user to choose the language or not
        if (!this.forceDisplayLanguages) {
            // No, Check if the language list is available
            if (languages != null) {
                // Should we jump to the next activity if the project has only one language
                if (languages.size() == 1 && getResources().getBoolean(R.bool.languages_auto_select_if_only_one_language)) {
                    // A single language is picked automatically only when the resource flag allows
                    // it. This check comes before the saved and device-locale rules.
                    this.startNextActivity(this.languages.get(0));
                    // We return to prevent displaying the list
                    return;
                } else {
                    // Is there a locale saved or should the project load in the device langauge
                    String myLocale = mPrefs.getString("languages_locale", null);
                    // A saved locale wins over the device locale. If it no longer matches any
                    // language, the code falls through to show the list.
                    if (getResources().getBoolean(R.bool.languages_save_selection) && myLocale != null) {
                        // Check if this language is still available in current project languages
                        for (Language language : languages) {
                            if (language.getLang().equals(myLocale)) {
                                this.startNextActivity(language);
                                // We return to prevent displaying the list as we found a language
                                return;
                            }
                        }
                    } else if (getResources().getBoolean(R.bool.languages_auto_select_depending_on_device_locale)) {

                        // Look for a tour whose lang attribute matches the device language
                        boolean isLanguageAvailable = false;
                        if (application.getTourRefList() != null) {
                            for (TourRef tourRef : application.getTourRefList()) {
                                // Compares each tour's lang with the application's current
                                // language. A tour with a null lang would throw here.
                                if (tourRef.getLang().equals(((BrateriaApplication) getApplicationContext()).getLanguage().getLang())) {
                                    isLanguageAvailable = true;
                                }
                            }
                        }

                        // If there is a tour that matches the device language we set it
                        if (isLanguageAvailable) {
                            this.startNextActivity(((BrateriaApplication) getApplication()).getLanguage());
                        } else {
                            // If there is no tour that matches the device language, we use english
                            Language defaultLanguage = new Language();
                            defaultLanguage.setLang("en");
                            defaultLanguage.setValue("English");

                            // With no tour in the device language, English is used even if the
                            // project has no English.
                            this.startNextActivity(defaultLanguage);
                        }

                        // Returns in both branches, so the list is never shown once device-locale
                        // selection is enabled.
                        return;
                    }
                }
            }
        }

        // Set the adapter that displays the list of languages
        this.list.setAdapter(new MyListAdapter(LanguagesActivity.this));
    }


    public class MyListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        /**
         * If even one language lacks a flag_<lang> drawable, flags are hidden for every row so the
         * rows stay aligned.
         */
        private boolean flagMissing;

        MyListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            flagMissing = false;
            for (Language language : LanguagesActivity.this.languages) {
                if (LanguagesActivity.this.getResources().getIdentifier("flag_" + language.getLang(), "drawable", LanguagesActivity.this.getPackageName()) == 0) {
                    flagMissing = true;
                }
            }
        }

        /**
         * Reads the activity's current list, so a later reassignment of languages is reflected
         * here.
         */
        public int getCount() {
            return LanguagesActivity.this.languages.size();
        }

        public Language getItem(int position) {
            return LanguagesActivity.this.languages.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // The row keeps references to its children views as tags to avoid unnecessary calls
            // to findViewById() on each row.
            LinearLayout holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to reinflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                holder = (LinearLayout) mInflater.inflate(R.layout.languages_item, parent, false);

                // Store references to the two children views
                // we want to bind data to.
                ImageView image = (ImageView) holder.findViewById(R.id.languages_item_image);
                TextView text = (TextView) holder.findViewById(R.id.languages_item_text);
                holder.setTag(R.id.languages_item_image, image);
                holder.setTag(R.id.languages_item_text, text);
            } else {
                holder = (LinearLayout) convertView;
            }

            // Bind the data with the views stored as tags
            TextView itemText = (TextView) holder.getTag(R.id.languages_item_text);
            // The display name can be overridden per language code through the JSON resource.
            itemText.setText(LanguagesActivity.getLanguageName(parent.getContext(), LanguagesActivity.this.languages.get(position)));

            ImageView itemImage = (ImageView) holder.getTag(R.id.languages_item_image);
            String imageUri = LanguagesActivity.this.languages.get(position).getUri();
            // A language's own uri takes priority over the bundled flag drawable.
            if (!flagMissing && !LanguagesActivity.this.getResources().getBoolean(R.bool.languages_hide_flags)) {
                if (imageUri != null) {
                    Picasso.get().load(LanguagesActivity.this.languages.get(position).getUri()).into(itemImage);
                } else {
                    String language = LanguagesActivity.this.languages.get(position).getLang();
                    if (language != null) {
                        int id = LanguagesActivity.this.getResources().getIdentifier("flag_" + language, "drawable", LanguagesActivity.this.getPackageName());

                        if (id != 0) {
                            itemImage.setImageResource(id);
                        } else {
                            // In practice never reached, because flagMissing is already true
                            // whenever any flag is absent.
                            itemImage.setImageResource(R.drawable.flag_en);
                        }
                    }
                }
            } else {
                // The image is hidden and the text centered. Visibility is never set back, so a
                // recycled row stays without an image.
                itemImage.setVisibility(View.GONE);
                itemText.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            }

            // Text color
            if (ThemeManager.getInstance().getProperty("theme_languageitem_text_color") != null) {
                itemText.setTextColor(ThemeManager.getInstance().getProperty("theme_languageitem_text_color"));
            }

            // Background color
            if (ThemeManager.getInstance().getProperty("theme_languageitem_bg_color") != null) {
                int color = ThemeManager.getInstance().getProperty("theme_languageitem_bg_color");
                // The pressed, focused and selected states share a color shade derived from the
                // base color with factor 0.8. The empty state set must be added last, because the
                // first matching state wins.
                int colorPressed = Color.alterColor(color, 0.8f);
                StateListDrawable drawable = new StateListDrawable();
                drawable.addState(new int[] { android.R.attr.state_pressed },
                        new ColorDrawable(colorPressed));

                drawable.addState(new int[] { android.R.attr.state_focused },
                        new ColorDrawable(colorPressed));

                drawable.addState(new int[] { android.R.attr.state_selected },
                        new ColorDrawable(colorPressed));

                drawable.addState(new int[] { }, new ColorDrawable(color));

                holder.setBackground(drawable);
            }

            // Hide flags
            if (getResources().getBoolean(R.bool.languages_hide_flags)) {
                itemImage.setVisibility(View.GONE);
            }

            // Return the View for the position requested
            return holder;
        }
    }

    private static String getLanguageName(Context context, Language language) {
        String result = language.getValue();

        try {
            // The resource must be a JSON object keyed by language code. If it is not valid JSON,
            // the language's own value is kept.
            JSONObject json = new JSONObject(context.getString(R.string.languages_custom_locale_name));
            if (json.has(language.getLang())) {
                result = json.optString(language.getLang());
            }
        } catch (JSONException ignore) { }

        return result;
    }

    @Override
    public void onDataIntegrityFailed() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            View view = actionBar.getCustomView();
            // The failure is shown by turning the custom action bar view red. This assumes a
            // custom view was set.
            view.setBackgroundColor(android.graphics.Color.RED);
        }
    }
}
