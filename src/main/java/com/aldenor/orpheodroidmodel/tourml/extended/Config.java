/*
 * Maps a Config element: AssetRefs pointing to the application's image assets, and a PropertySet
 * of named settings. It has no attributes, so it is found by its content rather than by an id.
 */
package com.aldenor.orpheodroidmodel.tourml.extended;

import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.PropertySet;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * Application-wide settings (theme colours, images, options) read by ThemeManager.
 */
@Root(name = "Config", strict = false)
public class Config {

    @ElementList(inline = true, entry = "AssetRef", required = false)
    private List<AssetRef> assetRefList = new ArrayList<>();

    @Element(name = "PropertySet", required = false)
    private PropertySet propertySet = new PropertySet();

    public Config() {
    }

    /**
     * The list of AssetRef elements inside the Config, in document order.
     */
    public List<AssetRef> getAssetRefList() {
        return assetRefList;
    }

    public PropertySet getPropertySet() {
        return propertySet;
    }
}
