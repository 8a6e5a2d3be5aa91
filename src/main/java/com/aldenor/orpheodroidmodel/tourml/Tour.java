/*
 * Maps the root Tour element of a tour document. Stops, assets and connections are flat sibling
 * lists that refer to one another only by id: a Connection names stops by srcId and destId, and an
 * AssetRef names an Asset by id. Graph walks such as next stops therefore need the whole Tour, not
 * a single Stop.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * A tour: its stops, the assets they use and the connections between them.
 */
@Root(name = "Tour", strict = false)
public class Tour {

    @Attribute(name = "id", required = false)
    private String id;

    @Attribute(name = "lang", required = false)
    private String lang;

    /**
     * Kept as the raw string from the XML. No date parsing happens here.
     */
    @Attribute(name = "lastModified", required = false)
    private String lastModified;

    /**
     * The element name is TourMetadata, with a lower-case d. The XML must use that exact spelling
     * to be bound.
     */
    @Element(name = "TourMetadata", required = false)
    private TourMetaData tourMetaData = new TourMetaData();

    /**
     * The stop, asset and connection lists are all inline, so their elements sit directly under
     * Tour. Each list keeps document order.
     */
    @ElementList(inline = true, entry = "Stop", required = false)
    private List<Stop> stopList = new ArrayList<>();

    @ElementList(inline = true, entry = "Asset", required = false)
    private List<Asset> assetList = new ArrayList<>();

    @ElementList(inline = true, entry = "Connection", required = false)
    private List<Connection> connectionList = new ArrayList<>();

    public Tour() {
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

    /** Title sent to analytics. */
    public String getGATitle() {
        // Falls back to null instead of throwing when the metadata object is null.
        return tourMetaData != null ? tourMetaData.getTitle() : null;
    }

    public TourMetaData getTourMetaData() {
        return tourMetaData;
    }

    public List<Stop> getStopList() {
        return stopList;
    }

    public List<Asset> getAssetList() {
        return assetList;
    }

    public List<Connection> getConnectionList() {
        return connectionList;
    }
}
