package com.aldenor.orpheodroidui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.extended.Language;
import com.aldenor.orpheodroidui.languages.LanguagesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import contentserver.ContentServer;

/** Base of the app's job tests: the real application, the content server stand-in on a free port, the boot. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ContentServer server;
    protected DataFilesPersistence persistence;

    @Before
    public void startServer() throws Exception {
        server = ContentServer.start(0);
        persistence = new DataFilesPersistence(RuntimeEnvironment.getApplication());
        // The stand-in first, then the configured server that the sample's asset URIs name (the
        // app rewrites them to the server that answers)
        persistence.saveServerURIs(new String[]{server.getUri(), persistence.getServerURIs()[0]});
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (background downloads answer on it). */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the launcher activity as Android does and returns the screen it opens once the boot is over. */
    protected static Intent boot() {
        Activity boot = Robolectric.buildActivity(BootActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        await(boot::isFinishing);
        return shadowOf(boot).getNextStartedActivity();
    }

    /** Boots, taps the language on the language screen and returns the intent of the screen it opens. */
    protected static Intent chooseLanguage(String lang) {
        Activity languages = Robolectric.buildActivity(LanguagesActivity.class, boot()).setup().get();
        ListView list = languages.findViewById(R.id.languages_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (lang.equals(((Language) list.getItemAtPosition(i)).getLang())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        return shadowOf(languages).getNextStartedActivity();
    }
}
