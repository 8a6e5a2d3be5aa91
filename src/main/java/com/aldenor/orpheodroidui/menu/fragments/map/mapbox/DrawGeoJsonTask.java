/*
 * Parses a GeoJSON string off the main thread into a list of LatLng points, then draws them on the
 * main thread as a polyline of width 2 on the given Mapbox map. Only the first feature is read,
 * and only when its geometry type is LineString, ignoring case. Other input gives an empty list,
 * and nothing is drawn.
 */
package com.aldenor.orpheodroidui.menu.fragments.map.mapbox;

import android.content.Context;
import android.os.AsyncTask;

import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.aldenor.orpheodroidui.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Parameters Type, Progress Type, Result Type
public class DrawGeoJsonTask extends AsyncTask<String, Void, List<LatLng>> {


    private static final Logger LOG = LoggerFactory.getLogger(DrawGeoJsonTask.class);

    /**
     * Holds the application context weakly so the task does not keep it alive; the line color
     * needs it at draw time.
     */
    private WeakReference<Context> contextWeakReference;
    private MapboxMap mapboxMap;

    DrawGeoJsonTask(Context context,MapboxMap mapboxMap) {
        this.contextWeakReference = new WeakReference<>(context.getApplicationContext());
        this.mapboxMap = mapboxMap;
    }

    @Override
    protected List<LatLng> doInBackground(String... strings) {

        List<LatLng> points = new ArrayList<>();
        try {

            JSONObject json = new JSONObject(strings[0]);
            JSONArray features = json.getJSONArray("features");
            // A missing key or non-JSON input throws; the exception is logged below, and parsing
            // ends with the points gathered so far.
            JSONObject geometry = features.getJSONObject(0).getJSONObject("geometry");
            if (geometry != null) {
                String type = geometry.getString("type");
                if (type      != null &&
                        !type .isEmpty() && type.equalsIgnoreCase("LineString")) {
                    JSONArray coordinates = geometry.getJSONArray("coordinates");
                    for (int i = 0; i < coordinates.length(); i++) {
                        JSONArray coord = coordinates.getJSONArray(i);
                        // GeoJSON positions are longitude then latitude, so [1.5, 40.0] becomes
                        // LatLng(40.0, 1.5).
                        LatLng latLng = new LatLng(coord.getDouble(1), coord.getDouble(0));
                        points.add(latLng);
                    }
                }
            }

        } catch(Exception exception) {
            LOG.error("Exception Loading GeoJSON",exception);
        }

        return points;
    }

    @Override
    protected void onPostExecute(List<LatLng> latLngs) {
        super.onPostExecute(latLngs);

        Context context = contextWeakReference.get();

        // Skips drawing for an empty list or once the context has been collected.
        if (latLngs.size() > 0) {
            if (context != null) {
                mapboxMap.addPolyline(new PolylineOptions()
                        .addAll(latLngs)
                        .color(context.getResources().getColor(R.color.mapbox_geojson_line))
                        .width(2));
            }
        }
    }
}
