/*
 * Maps the TourMetadata element. Title and Description come from child element text, and
 * tour-level AssetRefs and properties are kept alongside them. TourRef extends this class, so an
 * application's tour entry carries the same fields.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * Title, description, tour-level properties and asset refs of a tour.
 */
@Root(name = "TourMetadata", strict = false)
public class TourMetaData {

    @Element(name = "Title", required = false)
    private String title;

    @Element(name = "Description", required = false)
    private String description;

    /**
     * The AssetRef elements sit inline under TourMetadata. Their usages identify the tour's own
     * images.
     */
    @ElementList(inline = true, entry = "AssetRef", required = false)
    private List<AssetRef> assetRefList = new ArrayList<>();

    /**
     * Tour-level settings are read from here by property name, for example
     * tour_poi_introduction_keycode.
     */
    @Element(name = "PropertySet", required = false)
    private PropertySet propertySet = new PropertySet();

    public TourMetaData() {
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public List<AssetRef> getAssetRefList() {
        return assetRefList;
    }

    public PropertySet getPropertySet() {
        return propertySet;
    }
}
