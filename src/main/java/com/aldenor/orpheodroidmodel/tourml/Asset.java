/*
 * Maps an Asset element with Simple XML. Because strict is false, unknown attributes and children
 * are skipped rather than failing the parse. Its Source children and optional PropertySet become a
 * list and a nested object.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * A media item; its type is the usage it is referenced with, its first source the main file.
 */
@Root(name = "Asset", strict = false)
public class Asset {

    @Attribute(name = "id", required = false)
    private String id;

    @Attribute(name = "type", required = false)
    private String type;

    /**
     * Inline means the Source elements sit directly under Asset with no wrapper element. They keep
     * document order, so index 0 is the first Source in the XML.
     */
    @ElementList(inline = true, entry = "Source", required = false)
    private List<Source> sourceList = new ArrayList<>();

    @Element(name = "PropertySet", required = false)
    private PropertySet propertySet = new PropertySet();

    /**
     * Simple XML builds the object through this no-argument constructor and then fills in the
     * annotated fields.
     */
    public Asset() {
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public List<Source> getSourceList() {
        return sourceList;
    }

    public PropertySet getPropertySet() {
        return propertySet;
    }
}
