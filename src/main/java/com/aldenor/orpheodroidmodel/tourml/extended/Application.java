/*
 * Maps the root Application element. It holds an id and a lastModified attribute, the
 * ApplicationMetadata with languages, home, menu and configs, the TourRef entries of the offered
 * tours, and the application's Assets. It reuses the tour Asset class, so asset lookups work the
 * same way for application and tour data.
 */
package com.aldenor.orpheodroidmodel.tourml.extended;

import com.aldenor.orpheodroidmodel.tourml.Asset;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * The application description: languages, home and menu blocks, theme config, the tours it offers
 * and the assets these use.
 */
@Root(name = "Application", strict = false)
public class Application {

    @Attribute(name = "id", required = false)
    private String id;

    /**
     * A raw string like Tour's lastModified. It is kept unparsed.
     */
    @Attribute(name = "lastModified", required = false)
    private String lastModified;

    /**
     * Starts as an empty ApplicationMetadata, with empty languages and configs and no home or
     * menu.
     */
    @Element(name = "ApplicationMetadata", required = false)
    private ApplicationMetadata applicationMetadata = new ApplicationMetadata();

    /**
     * The TourRef elements sit inline under Application, one per tour and language. They keep
     * document order.
     */
    @ElementList(inline = true, entry = "TourRef", required = false)
    private List<TourRef> tourRefList = new ArrayList<>();

    /**
     * The application's own Asset elements, referenced by id from Block and Config AssetRefs.
     */
    @ElementList(inline = true, entry = "Asset", required = false)
    private List<Asset> assetList = new ArrayList<>();

    public Application() {
    }

    public String getId() {
        return id;
    }

    public String getLastModified() {
        return lastModified;
    }

    public ApplicationMetadata getApplicationMetadata() {
        return applicationMetadata;
    }

    public List<TourRef> getTourRefList() {
        return tourRefList;
    }

    public List<Asset> getAssetList() {
        return assetList;
    }
}
