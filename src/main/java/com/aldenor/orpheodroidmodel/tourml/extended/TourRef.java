package com.aldenor.orpheodroidmodel.tourml.extended;

import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.PropertySet;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * A tour as the application lists it: id ("base-lang"), language, path of its XML on the server
 * and the lastModified the saved tour is compared with.
 */
@Root(name = "TourRef", strict = false)
public class TourRef {

    @Attribute(name = "id", required = false)
    private String id;

    @Attribute(name = "lang", required = false)
    private String lang;

    @Attribute(name = "lastModified", required = false)
    private String lastModified;

    @Attribute(name = "path", required = false)
    private String path;

    @Element(name = "Title", required = false)
    private String title;

    @Element(name = "Description", required = false)
    private String description;

    @ElementList(inline = true, entry = "AssetRef", required = false)
    private List<AssetRef> assetRefList = new ArrayList<>();

    @Element(name = "PropertySet", required = false)
    private PropertySet propertySet = new PropertySet();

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
