package com.aldenor.orpheodroidui.stop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidui.AppTest;
import com.aldenor.orpheodroidui.languages.LanguagesActivity;
import com.aldenor.orpheodroidui.presenters.TourPresenter;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Stop screens opened in a started tour, as the app opens them. */
public abstract class StartedTourTest extends AppTest {

    /** Boots and starts the tour (downloaded with its assets) from the language screen, which it returns. */
    protected Activity startTourFromLanguages(String tourId) {
        Activity languages = Robolectric.buildActivity(LanguagesActivity.class, boot()).setup().get();
        new TourPresenter().startTourDirectly(languages,
                TourMLManager.getInstance().getTourRef(TourMLManager.getInstance().getCurrentApplication(), tourId));
        await(() -> shadowOf(languages).getNextStartedActivity() != null);
        // The host's media reader stands in for the device's: the sample video lasts a second
        persistence.getSourceByUri("http://127.0.0.1:8765/media/museum/restoration.mp4", new PersistenceHandler() {
            @Override
            public void onSuccessLoadSource(SourceDB source) {
                if (source != null) ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(languages,
                        Uri.parse(source.getFilePath())), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
            }
        });
        return languages;
    }

    /** Opens the stop through StopLauncher and starts the screen it asks for. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Activity from, String stopId) {
        if (!StopLauncher.openStop(from, stopId)) throw new AssertionError("not opened: " + stopId);
        return (T) started(from);
    }

    /** Starts and shows the screen the activity asked for, as Android does. */
    protected static Activity started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().windowFocusChanged(true).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
