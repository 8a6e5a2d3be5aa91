// Stand-in for the SDK's beacon region: a monitored region known by its unique id.
package com.elderex.beacon;

public class Region {
    private final String uniqueId;

    public Region(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getUniqueId() {
        return uniqueId;
    }
}
