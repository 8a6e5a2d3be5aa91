/*
 * Maps a Stop element: id and view attributes, a Title child element, the AssetRefs that link the
 * stop to its media, and an optional PropertySet. Code elsewhere reads values such as keycode and
 * poi_zone_id from that PropertySet.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * A stop of a tour; its view names the screen that shows it.
 */
@Root(name = "Stop", strict = false)
public class Stop {

    @Attribute(name = "id", required = false)
    private String id;

    @Attribute(name = "view", required = false)
    private String view;

    /**
     * Read from the text of a Title child element, not from an attribute.
     */
    @Element(name = "Title", required = false)
    private String title;

    /**
     * Each AssetRef gives an asset id and a usage such as tab_icon. Lookups by usage therefore go
     * through this list.
     */
    @ElementList(inline = true, entry = "AssetRef", required = false)
    private List<AssetRef> assetRefList = new ArrayList<>();

    @Element(name = "PropertySet", required = false)
    private PropertySet propertySet = new PropertySet();

    public Stop() {
    }

    public String getId() {
        return id;
    }

    public String getView() {
        return view;
    }

    public String getTitle() {
        return title;
    }

    /** Title sent to analytics. */
    public String getGATitle() {
        // Returns the raw Title unchanged, the same value getTitle gives.
        return title;
    }

    public List<AssetRef> getAssetRefList() {
        return assetRefList;
    }

    public PropertySet getPropertySet() {
        return propertySet;
    }
}
