/*
 * Maps a Source element of an asset: three attributes plus an optional nested PropertySet for
 * extra per-file values.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One file of an asset: absolute URI, MIME format and size in bytes.
 */
@Root(name = "Source", strict = false)
public class Source {

    @Attribute(name = "uri", required = false)
    private String uri;

    @Attribute(name = "format", required = false)
    private String format;

    /**
     * Kept as a long, so file sizes above about 2 GB still fit. An absent attribute leaves the
     * primitive default of 0.
     */
    @Attribute(name = "filesize", required = false)
    private long filesize;

    /**
     * Starts as an empty set. It holds any per-file Property values that the XML gives.
     */
    @Element(name = "PropertySet", required = false)
    private PropertySet propertySet = new PropertySet();

    public Source() {
    }

    public String getUri() {
        return uri;
    }

    public String getFormat() {
        return format;
    }

    public long getFilesize() {
        return filesize;
    }

    public PropertySet getPropertySet() {
        return propertySet;
    }
}
