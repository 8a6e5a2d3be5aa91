/*
 * The constructor keeps only a weak reference to the application context. onPreExecute tries to
 * put a test provider in place of the GPS provider on the UI thread. doInBackground pulls the GPX
 * points one by one on a worker thread, publishes each and waits between them. onProgressUpdate
 * stamps each point and hands it to the test provider when one was installed, otherwise to the
 * application.
 */
package com.aldenor.orpheodroidui.triggering;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Xml;

import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Replays the track of res/raw/fake_location_raw_gps.gpx, one point a second, as fixes of a test
 * GPS provider, so the GPS triggering and the maps follow it. Without the mock-location permission
 * (developer settings) the fixes only go to BrateriaApplication.setLocation. The test provider
 * stays in place of the GPS until the app ends.
 */
public class SimulateOnLocationChangedGPX extends AsyncTask<Void, Location, Void> {

    private static final long INTERVAL_MS = 1000;

    private Logger LOG = LoggerFactory.getLogger(SimulateOnLocationChangedGPX.class);

    private WeakReference<Context> contextWeakReference;
    /**
     * Set only when the test provider was added; while it is null, fixes go to the application
     * instead.
     */
    private LocationManager locationManager;

    public SimulateOnLocationChangedGPX(Context context) {
        // The application context outlives any activity, and the cast in onProgressUpdate relies
        // on it being BrateriaApplication.
        contextWeakReference = new WeakReference<Context>(context.getApplicationContext());
    }

    @Override
    protected void onPreExecute() {
        LocationManager manager = (LocationManager) contextWeakReference.get().getSystemService(Context.LOCATION_SERVICE);
        try {
            manager.addTestProvider(LocationManager.GPS_PROVIDER, false, true, false, false, true, true, true,
                    Criteria.POWER_HIGH, Criteria.ACCURACY_FINE);
            manager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
            // Stored only after both calls succeed, so a half-installed provider is never used.
            locationManager = manager;
        } catch (SecurityException | IllegalArgumentException e) {
            LOG.error("No test GPS provider, the track only sets the application location", e);
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Context context = contextWeakReference.get();
        if (context == null) return null;

        try (InputStream inputStream = context.getResources().openRawResource(R.raw.fake_location_raw_gps)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, null);
            Location location = null;
            // Cancellation is checked at each parser event, so a cancelled replay stops between
            // points.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                // A trkpt start opens a new fix from its lat and lon attributes; a point missing
                // either one throws and ends the replay through the generic catch.
                if (event == XmlPullParser.START_TAG && parser.getName().equals("trkpt")) {
                    location = new Location(LocationManager.GPS_PROVIDER);
                    location.setLatitude(Double.parseDouble(parser.getAttributeValue(null, "lat")));
                    location.setLongitude(Double.parseDouble(parser.getAttributeValue(null, "lon")));
                } else if (event == XmlPullParser.START_TAG && parser.getName().equals("ele") && location != null) {
                    // Altitude comes from the ele text, and only inside an open point.
                    location.setAltitude(Double.parseDouble(parser.nextText().trim()));
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("trkpt") && location != null) {
                    publishProgress(location);
                    // A fresh Location is made for each point, so the published one is not changed
                    // by later parsing while the UI thread reads it.
                    location = null;
                    Thread.sleep(INTERVAL_MS);
                }
            }
        } catch (InterruptedException e) {
            // cancelled
        } catch (Exception e) {
            LOG.error("Cannot replay the GPX track", e);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Location... locations) {
        Context context = contextWeakReference.get();
        if (context == null || isCancelled()) return;

        Location location = locations[0];
        // A test provider takes only complete fixes, so accuracy, wall time and elapsed realtime
        // are set at delivery. The GPX timestamps are not used, and accuracy is 5 metres.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        if (locationManager != null)
            locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, location);
        else
            ((BrateriaApplication) context).setLocation(location);
    }
}
