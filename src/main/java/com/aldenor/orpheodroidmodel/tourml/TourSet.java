package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Root;

/**
 * A set of tours; parsed by TourMLApi, nothing is read from it.
 */
@Root(name = "TourSet", strict = false)
public class TourSet {

    /**
     * No fields: with strict = false any content parses and is ignored.
     */
    public TourSet() {
    }
}
