package com.aldenor.orpheodroidui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.extended.Language;
import com.aldenor.orpheodroidui.languages.LanguagesActivity;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.fragments.list.viewholder.BaseItemViewHolder;
import com.aldenor.orpheodroidui.presenters.TourPresenter;
import com.aldenor.orpheodroidui.triggering.ShadowBuildFlags;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import contentserver.ContentServer;

/** Base of the app's job tests: the real application, the content server stand-in on a free port, the boot. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ContentServer server;
    protected DataFilesPersistence persistence;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startServer() throws Exception {
        // Each test is a new run of the app: no stop on screen or played yet, no receiver left by an earlier test
        TourMLManager.getInstance().setCurrentStop(null);
        // These static sets outlive a test, so a stop played earlier would otherwise count as
        // played.
        BrateriaApplication.alreadyPlayedIntroStopIds.clear();
        BrateriaApplication.alreadyPlayedStopIds.clear();
        // This resets the private singleton field of the androidx class by reflection. If the
        // library renames mInstance, getDeclaredField throws.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);

        // Android creates the manifest's providers when the process starts; Robolectric leaves it to the test
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Port 0 takes a free port, so tests do not clash with AppStart or with each other.
        server = ContentServer.start(0);
        persistence = new DataFilesPersistence(RuntimeEnvironment.getApplication());
        // The stand-in first, then the configured server that the sample's asset URIs name (the
        // app rewrites them to the server that answers)
        persistence.saveServerURIs(new String[]{server.getUri(), persistence.getServerURIs()[0]});
    }

    /** Content of the test's own: the server serves a copy of the sample with the file at that path changed. */
    protected void serveChangedSample(String path, UnaryOperator<String> change) throws IOException {
        // The sample folder is copied whole, so that only the changed file differs.
        Path sample = Paths.get(ContentServer.DEFAULT_FOLDER), copy = folder.getRoot().toPath();
        try (Stream<Path> files = Files.walk(sample)) {
            // Files.walk yields the root first, hence skip(1). Parents come before children, so
            // each copied directory exists before its files.
            for (Path file : (Iterable<Path>) files.skip(1)::iterator) Files.copy(file, copy.resolve(sample.relativize(file).toString()));
        }
        Path changed = copy.resolve(path);
        Files.write(changed, change.apply(new String(Files.readAllBytes(changed), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        // The new server gets a new free port, so the URI list is saved again.
        server.stop();
        server = ContentServer.start(0, copy.toFile());
        // Index 1 is the configured server that startServer put second.
        persistence.saveServerURIs(new String[]{server.getUri(), persistence.getServerURIs()[1]});
    }

    /** The run ends: the tour's menu and service close, the build's switches are the default ones again. */
    @After
    public void endRun() {
        // A menu already destroyed by the test is not driven through its lifecycle again.
        if (menu != null && !menu.get().isDestroyed()) menu.pause().stop().destroy();
        if (triggeringService != null) triggeringService.destroy();
        menu = null;
        triggeringService = null;
        // This returns the build switches to their defaults for the next test.
        ShadowBuildFlags.values.clear();
        server.stop();
    }

    /** Runs the main looper until the condition holds (background downloads answer on it). */
    public static void await(BooleanSupplier condition) {
        // The limit is 20 s of real time; the main looper's clock is not advanced here.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                // The sleep gives background threads time to post their answers.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the condition while the clock goes on (Picasso hands its images over in batches, animations end). */
    public static void awaitOverTime(BooleanSupplier condition) {
        await(() -> {
            // Each poll moves the clock 10 ms so that delayed tasks come due; the 20 s real-time
            // limit still applies.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return condition.getAsBoolean();
        });
    }

    /** Starts the launcher activity as Android does and returns the screen it opens once the boot is over. */
    protected static Intent boot() {
        // ACTION_MAIN starts the boot screen as the launcher does.
        ActivityController<BootActivity> boot = Robolectric.buildActivity(BootActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        await(boot.get()::isFinishing);
        Intent next = shadowOf(boot.get()).getNextStartedActivity();
        boot.pause().stop().destroy(); // Android ends the finished screen
        return next;
    }

    /** The triggering service and the menu of the last tour started. */
    protected static ServiceController<TriggeringService> triggeringService;
    protected static ActivityController<MenuActivity> menu;

    /** Boots, then downloads and starts the tour as the app does after a download; returns its menu. */
    protected static MenuActivity startTour(String tourId) {
        // The intent returned by boot opens the language screen.
        ActivityController<LanguagesActivity> languages = Robolectric.buildActivity(LanguagesActivity.class, boot()).setup();
        Activity from = languages.get();
        new TourPresenter().startTourDirectly(from, TourMLManager.getInstance().getTourRef(TourMLManager.getInstance().getCurrentApplication(), tourId));
        Intent[] next = new Intent[1];
        // Started intents are consumed one by one until the menu's, so screens started before it
        // are passed over.
        await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                && new ComponentName(from, MenuActivity.class).equals(next[0].getComponent()));
        // The language screen is stopped but not destroyed, since it stays under the menu.
        languages.pause().stop(); // under the menu
        return openMenu(next[0]);
    }

    /** Opens the menu of the tour started with that intent; returns it. */
    protected static MenuActivity openMenu(Intent intent) {
        // Robolectric only records the triggering service that the application starts: run it, for the menu to bind
        Intent service = new Intent(RuntimeEnvironment.getApplication(), TriggeringService.class);
        // The service is only created. Its binder is registered so that the menu's bindService
        // reaches it.
        triggeringService = Robolectric.buildService(TriggeringService.class, service).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service.getComponent(),
                triggeringService.get().onBind(service));
        menu = Robolectric.buildActivity(MenuActivity.class, intent).setup();
        return menu.get();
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
        // This is null when no listed language matches.
        return shadowOf(languages).getNextStartedActivity();
    }

    /** Boots, opens the home screen and clicks its block at that index; returns the intent it starts. */
    protected static Intent clickHomeBlock(int index) {
        boot();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewGroup rows = home.findViewById(R.id.home_layout);
        // The index counts blocks across rows in order. With rows of 2 and 3 blocks, index 3 is
        // the second row's block 1.
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            if (index < row.getChildCount()) {
                row.getChildAt(index).performClick();
                return shadowOf(home).getNextStartedActivity();
            }
            index -= row.getChildCount();
        }
        throw new AssertionError("no such block");
    }

    /** Shows the menu's tab at the index, as a tap on it does. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T tab(MenuActivity menu, int index) {
        ((ViewGroup) menu.findViewById(R.id.menu_tabs)).getChildAt(index).performClick();
        // The tag must match the one MenuActivity gives its tab fragments.
        Fragment fragment = menu.getSupportFragmentManager().findFragmentByTag("MenuActivity.TAB_" + index);
        await(() -> fragment.isVisible());
        return (T) fragment;
    }

    /** The row at the position, scrolled into view. */
    protected static BaseItemViewHolder row(RecyclerView items, int position) {
        // RecyclerView creates holders only during layout, so the list is measured and laid out at
        // a 1080×1920 screen. The result is null if the position is not laid out.
        items.scrollToPosition(position);
        items.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        items.layout(0, 0, 1080, 1920);
        return (BaseItemViewHolder) items.findViewHolderForAdapterPosition(position);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The device has a back camera. */
    protected static void backCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is the back camera.
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    /** The host's media reader stands in for the device's: the sample video lasts a second. */
    protected void sampleVideoLastsASecond() {
        // The URI is the one under the configured server, since saved sources keep that name. The
        // duration is registered only if the source is already saved.
        persistence.getSourceByUri("http://127.0.0.1:8765/media/museum/restoration.mp4", new PersistenceHandler() {
            @Override
            public void onSuccessLoadSource(SourceDB source) {
                ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                        Uri.parse(source.getFilePath())), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
            }
        });
    }

    /** The device's GPS gives a fix (accurate to 5 m), handed over on the main looper. */
    protected static void gpsFix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // The fix is stamped with both the wall clock and elapsed realtime of now.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling delivers the fix to listeners registered on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
