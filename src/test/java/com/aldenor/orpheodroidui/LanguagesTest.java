/*
 * Checks the language screen opened from boot(): the rows its adapter builds, and a tap that opens
 * the home screen and stores the choice in three places (the application, the default Locale and
 * shared preferences). A second test shows that a later language screen skips the list when a
 * language is saved, unless the "languages_force_display" extra is true.
 */
package com.aldenor.orpheodroidui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldenor.orpheodroidui.languages.LanguagesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

public class LanguagesTest extends AppTest {
    @Test
    public void listShowsTheLanguagesWithTheirFlagsAndTheChoiceSetsTheLanguage() {
        // boot() returns the intent the boot screen started, so the language screen opens as it
        // would after the boot.
        LanguagesActivity languages = Robolectric.buildActivity(LanguagesActivity.class, boot()).setup().get();
        assertEquals("Languages", languages.getBrateriaActionBar().getTitleTextView().getText().toString());
        ListView list = languages.findViewById(R.id.languages_list);
        assertEquals(2, list.getCount());
        // getView with a null convertView inflates a new row each time, so the rows can be checked
        // whether or not the list has laid out its children.
        View english = list.getAdapter().getView(0, null, list);
        View french = list.getAdapter().getView(1, null, list);
        assertEquals("English", ((TextView) english.findViewById(R.id.languages_item_text)).getText().toString());
        assertEquals("Français", ((TextView) french.findViewById(R.id.languages_item_text)).getText().toString());
        ImageView flag = french.findViewById(R.id.languages_item_image);
        assertEquals(View.VISIBLE, flag.getVisibility());
        // The flag is matched by the resource it was created from, not by its pixels.
        assertEquals(R.drawable.flag_fr, shadowOf(flag.getDrawable()).getCreatedFromResId());

        // Position 1 and id 1 call the list's item-click listener as a tap on the French row does.
        list.performItemClick(french, 1, 1);
        Intent next = shadowOf(languages).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(languages.isFinishing());
        BrateriaApplication application = (BrateriaApplication) RuntimeEnvironment.getApplication();
        // The application's language, the default Locale and the saved preference must all agree
        // after the choice.
        assertEquals("fr", application.getLanguage().getLang());
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertEquals("fr", application.getSharedPreferences(BrateriaApplication.SHARED_PREF_FILE, Context.MODE_PRIVATE)
                .getString("languages_locale", null));
    }

    @Test
    public void savedLanguageIsTakenAgainUnlessTheListIsAskedFor() {
        // The French choice is saved in the preferences, which the next language screen reads.
        chooseLanguage("fr");
        // A plain intent has no force extra, so the saved language sends the screen straight on to
        // the home screen.
        LanguagesActivity again = Robolectric.buildActivity(LanguagesActivity.class, new Intent()).setup().get();
        assertEquals(HomeActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        LanguagesActivity forced = Robolectric.buildActivity(LanguagesActivity.class,
                new Intent().putExtra("languages_force_display", true)).setup().get();
        // With the extra set, nothing is started and the screen stays open, showing both languages
        // again.
        assertNull(shadowOf(forced).getNextStartedActivity());
        assertFalse(forced.isFinishing());
        assertEquals(2, ((ListView) forced.findViewById(R.id.languages_list)).getCount());
    }
}
