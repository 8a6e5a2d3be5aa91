package com.aldenor.orpheodroidcontroller.managers.translation;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Looks UI texts up by key among the app's string resources, in the current default locale.
 */
public class TranslationManager {

    /**
     * Lazily created; getInstance is synchronized so that concurrent first calls still share a
     * single instance.
     */
    private static TranslationManager instance;

    private TranslationManager() {
    }

    public static synchronized TranslationManager getInstance() {
        if (instance == null) {
            instance = new TranslationManager();
        }
        return instance;
    }

    /** The string resource named key, null when there is none. */
    public String getTranslationForDefaultLocale(Context context, String key) {
        Resources resources = context.getResources();
        // getIdentifier resolves the name at runtime and returns 0 when the package has no string
        // resource of that name.
        int id = resources.getIdentifier(key, "string", context.getPackageName());
        if (id == 0) {
            return null;
        }
        // The context's Resources can carry a locale other than Locale.getDefault(). A context for
        // the default locale is built only when the two differ.
        if (!Locale.getDefault().equals(resources.getConfiguration().locale)) {
            Configuration configuration = new Configuration(resources.getConfiguration());
            configuration.setLocale(Locale.getDefault());
            resources = context.createConfigurationContext(configuration).getResources();
        }
        return resources.getString(id);
    }
}
