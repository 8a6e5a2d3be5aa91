package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Points from a stop, tour, block or config to an asset, with the usage it is used for.
 */
@Root(name = "AssetRef", strict = false)
public class AssetRef {

    /**
     * Both attributes are optional and may be null. id is matched against Asset ids.
     */
    @Attribute(name = "id", required = false)
    private String id;

    @Attribute(name = "usage", required = false)
    private String usage;

    public AssetRef() {
    }

    public String getId() {
        return id;
    }

    public String getUsage() {
        return usage;
    }
}
