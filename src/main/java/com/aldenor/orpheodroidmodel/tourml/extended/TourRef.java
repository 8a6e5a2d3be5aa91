package com.aldenor.orpheodroidmodel.tourml.extended;

import com.aldenor.orpheodroidmodel.tourml.TourMetaData;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A tour as the application lists it: id ("base-lang"), language, path of its XML on the server
 * and the lastModified the saved tour is compared with, with the metadata of the tour itself.
 */
@Root(name = "TourRef", strict = false)
public class TourRef extends TourMetaData {

    /**
     * Combines the base id and language, e.g. "visit-en" for base "visit" and lang "en".
     */
    @Attribute(name = "id", required = false)
    private String id;

    @Attribute(name = "lang", required = false)
    private String lang;

    @Attribute(name = "lastModified", required = false)
    private String lastModified;

    /**
     * Appended to a server uri to fetch the tour XML.
     */
    @Attribute(name = "path", required = false)
    private String path;

    public TourRef() {
    }

    public String getId() {
        return id;
    }

    public String getLang() {
        return lang;
    }

    public String getLastModified() {
        return lastModified;
    }

    public String getPath() {
        return path;
    }
}
