/*
 * Parses a GeoJSON LineString the same way as the Mapbox task, but into Point values that go to a
 * MapFragment's displayLine with the geojson line color and width 2. Parsing runs in
 * doInBackground off the main thread; drawing happens in onPostExecute. Only the first feature's
 * LineString coordinates are read; anything else yields an empty list and no line.
 */
package com.aldenor.orpheodroidui.menu.fragments.map.mapbox;

import android.content.Context;
import android.os.AsyncTask;

import com.aldenor.orpheodroidui.R;

import fr.brateria.frameworks.maplibrary.MapFragment;
import fr.brateria.frameworks.maplibrary.drawingOptions.DrawingOptions;
import fr.brateria.frameworks.maplibrary.point.Point;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Parameters Type, Progress Type, Result Type
public class NewDrawGeoJsonTask extends AsyncTask<String, Void, List<Point>>{

    private static final Logger LOG = LoggerFactory.getLogger(NewDrawGeoJsonTask.class);

    /**
     * Weak so the task does not keep the application context alive; it is only needed for the line
     * color.
     */
    private WeakReference<Context> contextWeakReference;
    private MapFragment mapFragment;

    NewDrawGeoJsonTask(Context context,MapFragment mapFragment) {
        this.contextWeakReference = new WeakReference<>(context.getApplicationContext());
        this.mapFragment = mapFragment;
    }

    @Override
    protected List<Point> doInBackground(String... strings) {

        List<Point> points = new ArrayList<>();
        try {

            JSONObject json = new JSONObject(strings[0]);
            JSONArray features = json.getJSONArray("features");
            // A missing key or bad JSON throws and is logged in the catch, leaving the points read
            // until then.
            JSONObject geometry = features.getJSONObject(0).getJSONObject("geometry");
            if (geometry != null) {
                String type = geometry.getString("type");
                if (type      != null &&
                        !type .isEmpty() && type.equalsIgnoreCase("LineString")) {
                    JSONArray coordinates = geometry.getJSONArray("coordinates");
                    for (int i = 0; i < coordinates.length(); i++) {
                        JSONArray coord = coordinates.getJSONArray(i);
                        // GeoJSON stores longitude first, so index 1, the latitude, is passed
                        // first: [1.5, 40.0] becomes Point(40.0, 1.5).
                        points.add(new Point(coord.getDouble(1), coord.getDouble(0)));
                    }
                }
            }

        } catch(Exception exception) {
            LOG.error("Exception Loading GeoJSON",exception);
        }

        return points;
    }

    @Override
    protected void onPostExecute(List<Point> pointList) {
        super.onPostExecute(pointList);

        Context context = contextWeakReference.get();

        // Draws nothing if the context is gone or no point was parsed.
        if (context != null && !pointList.isEmpty()) {
            DrawingOptions options =new DrawingOptions();
            options.setMainColor(context.getResources().getColor(R.color.mapbox_geojson_line));
            options.setWidth(2);

            mapFragment.displayLine(pointList, "",options);
        }
    }
}
