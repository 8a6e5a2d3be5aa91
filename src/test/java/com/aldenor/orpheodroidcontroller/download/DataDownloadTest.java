/*
 * Runs the app's download chain against a local ContentServer under Robolectric. setUp starts the
 * server, saves its URI as the first server, and waits until ServerManager has checked it. Each
 * test then calls TourMLDownload or DownloadManager with a handler that fills an atomic reference
 * or flag, and polls with await until the callback has fired. The main test passes results along
 * the chain: the parsed application yields the tour ref, and the saved tour yields the asset list
 * to download and verify.
 */
package com.aldenor.orpheodroidcontroller.download;

import static com.aldenor.orpheodroidui.AppTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.download.tourml.TourMLDownload;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import contentserver.ContentServer;

/**
 * Application, tour and media downloads from the content server stand-in, as the app chains them:
 * server check, XML download + parse + save, then the tour's assets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataDownloadTest {

    private ContentServer server;
    private Context context;
    private DataFilesPersistence persistence;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back later through getUri.
        server = ContentServer.start(0);
        context = RuntimeEnvironment.getApplication();
        persistence = new DataFilesPersistence(context);
        // The stand-in listens on a free port; the content names the default server, which the
        // app swaps for the checked one.
        persistence.saveServerURIs(new String[]{server.getUri(), "http://127.0.0.1:8765/"});
        AtomicBoolean checked = new AtomicBoolean();
        // The check result arrives through a callback, so the flag is polled. The assertion then
        // confirms the local server was picked, so later downloads reach it.
        ServerManager.getInstance().checkServers(context, s -> checked.set(true));
        await(checked::get);
        assertEquals(server.getUri(), ServerManager.getInstance().getCheckedServer().getUri());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadsParsesAndSavesApplicationThenTourThenTourAssets() {
        // Fully qualified because android.app.Application is already imported for @Config.
        AtomicReference<com.aldenor.orpheodroidmodel.tourml.extended.Application> app = new AtomicReference<>();
        new TourMLDownload().downloadApplication(context, server.getUri() + "applications/demo.xml", persistence, new DownloadHandler() {
            @Override
            public void onDownloadedApplication(com.aldenor.orpheodroidmodel.tourml.extended.Application application) {
                app.set(application);
            }
        });
        // Only onDownloadedApplication is overridden, so the test simply waits until it has stored
        // a value.
        await(() -> app.get() != null);
        assertEquals("demo", app.get().getId());
        assertTrue(persistence.isApplicationSaved("demo"));
        // The "museum-en" ref from the parsed application supplies the tour's path and its
        // last-modified value, both used below.
        TourRef tourRef = TourMLManager.getInstance().getTourRef(app.get(), "museum-en");

        AtomicReference<Tour> downloaded = new AtomicReference<>();
        new TourMLDownload().downloadTour(context, server.getUri() + tourRef.getPath(), persistence, new DownloadHandler() {
            @Override
            public void onDownloadedTour(Tour tour) {
                downloaded.set(tour);
            }
        });
        await(() -> downloaded.get() != null);
        // The stored last-modified value of the tour must equal the one given in its ref.
        assertEquals(tourRef.getLastModified(), persistence.getTourLastModified("museum-en"));
        AtomicReference<Tour> saved = new AtomicReference<>();
        // saved is read right after this call with no await, so this step expects the handler to
        // run before getTourById returns.
        persistence.getTourById(tourRef.getId(), new PersistenceHandler() {
            @Override
            public void onSuccessLoadTour(Tour tour) {
                saved.set(tour);
            }
        });
        Tour tour = saved.get();
        // The stop count of the reloaded tour is compared with the tour handed to
        // onDownloadedTour.
        assertEquals(downloaded.get().getStopList().size(), tour.getStopList().size());
        assertEquals("1", TourMLManager.getInstance().getProperty(TourMLManager.getInstance().getStopById(tour, "p-audio"), "keycode"));

        List<String> downloadedAssets = new ArrayList<>();
        AtomicBoolean complete = new AtomicBoolean();
        DownloadManager.getInstance().downloadTourAssets(context, tour, persistence, new DownloadAssetHandler() {
            @Override
            public void onDownloadedAsset(DownloadAsset downloadAsset) {
                // Adds under a lock on the list, so callbacks running on different threads do not
                // corrupt the ArrayList.
                synchronized (downloadedAssets) {
                    downloadedAssets.add(downloadAsset.getAsset().getId());
                }
            }

            @Override
            public void onDownloadedAllAssets() {
                complete.set(true);
            }
        });
        await(complete::get);
        // Every asset of the tour must have reported exactly one onDownloadedAsset before
        // completion.
        assertEquals(tour.getAssetList().size(), downloadedAssets.size());
        for (Asset asset : tour.getAssetList()) {
            for (Source source : asset.getSourceList()) {
                AtomicReference<SourceDB> sourceDB = new AtomicReference<>();
                // Each source's saved record gives the local file path. The file's length must
                // match the filesize declared in the tour.
                persistence.getSourceByUri(source.getUri(), new PersistenceHandler() {
                    @Override
                    public void onSuccessLoadSource(SourceDB s) {
                        sourceDB.set(s);
                    }
                });
                assertEquals(source.getFilesize(), new File(sourceDB.get().getFilePath()).length());
            }
        }
        // Zips are extracted where the map screen reads them.
        String mapPath = null;
        // The loop keeps the path built from the last source of the "a-plan" asset.
        for (Source source : TourMLManager.getInstance().getAsset(tour, "a-plan").getSourceList()) {
            mapPath = new File(context.getExternalFilesDir(null), "assets/" + new File(source.getUri()).getName()).getPath();
        }
        // The path is rewritten from the assets folder to the zips folder without the extension.
        // Example: ".../assets/plan.zip" becomes ".../zips/plan", where ImageProperties.xml must
        // exist. replace changes every "assets" in the path, not only the folder name.
        assertTrue(new File(mapPath.replace("assets", "zips").replace(".zip", "") + "/ImageProperties.xml").exists());
    }

    @Test
    public void unknownPathReachesOnFailure() {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // Only onFailure is overridden. The test passes once any throwable reaches it for a path
        // the server does not serve.
        new TourMLDownload().downloadTour(context, server.getUri() + "tours/unknown.xml", persistence, new DownloadHandler() {
            @Override
            public void onFailure(Throwable throwable) {
                failure.set(throwable);
            }
        });
        await(() -> failure.get() != null);
        assertNotNull(failure.get());
    }
}
