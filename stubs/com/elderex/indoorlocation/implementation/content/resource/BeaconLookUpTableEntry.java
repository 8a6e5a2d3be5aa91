// Stand-in for the SDK's beacon look-up table entry (LoganSquare JSON): which map a beacon id belongs to.
package com.elderex.indoorlocation.implementation.content.resource;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

@JsonObject
public class BeaconLookUpTableEntry {
    @JsonField
    public int major;
    @JsonField
    public int minor;
    @JsonField
    public boolean isRectified;
    @JsonField
    public String map_uuid;
}
