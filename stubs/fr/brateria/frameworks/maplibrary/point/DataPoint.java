package fr.brateria.frameworks.maplibrary.point;

import com.google.gson.JsonObject;

/**
 * Replacement for the maker's map library (not available): a point shown as an image on the map,
 * with an id and properties (such as the text drawn over it).
 */
public class DataPoint extends Point {

    private final JsonObject properties;
    private final String id;

    public DataPoint(double latitude, double longitude, JsonObject properties, String id) {
        super(latitude, longitude);
        this.properties = properties;
        this.id = id;
    }

    public JsonObject getProperties() {
        return properties;
    }

    public String getId() {
        return id;
    }
}
