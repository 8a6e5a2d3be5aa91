/*
 * Binds one Property element: its name attribute becomes name and its text body becomes property.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * A named value: {@code <Property name="x">value</Property>}.
 */
@Root(name = "Property", strict = false)
public class Property {

    @Attribute(name = "name", required = false)
    private String name;

    /**
     * Bound to the element's text content rather than to a child element or an attribute.
     */
    @Text(required = false)
    private String property;

    public Property() {
    }

    public String getName() {
        return name;
    }

    public String getProperty() {
        return property;
    }
}
