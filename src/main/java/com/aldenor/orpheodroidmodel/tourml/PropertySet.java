/*
 * Holds the Property children listed directly under a PropertySet element, in document order. The
 * list starts empty.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

@Root(name = "PropertySet", strict = false)
public class PropertySet {

    @ElementList(inline = true, entry = "Property", required = false)
    private List<Property> list = new ArrayList<>();

    public PropertySet() {
    }

    public List<Property> getList() {
        return list;
    }
}
