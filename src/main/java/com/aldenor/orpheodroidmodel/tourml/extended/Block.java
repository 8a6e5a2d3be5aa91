/*
 * Maps one Block element of a Home or Menu group. It has no attributes of its own, so everything
 * that sets it apart comes from its AssetRefs and its PropertySet.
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
 * A home or menu entry; its properties say what it does (action, tour_ref, translation_key,
 * colours).
 */
@Root(name = "Block", strict = false)
public class Block {

    /**
     * The block's images, found through each AssetRef's usage.
     */
    @ElementList(inline = true, entry = "AssetRef", required = false)
    private List<AssetRef> assetRefList = new ArrayList<>();

    /**
     * Starts as an empty set. Block behaviour is read from these properties by name.
     */
    @Element(name = "PropertySet", required = false)
    private PropertySet propertySet = new PropertySet();

    public Block() {
    }

    public List<AssetRef> getAssetRefList() {
        return assetRefList;
    }

    public PropertySet getPropertySet() {
        return propertySet;
    }
}
