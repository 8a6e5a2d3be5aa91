// Stand-in for the SDK's content resource "map" (LoganSquare JSON): uuid and last change (UTC).
package com.elderex.indoorlocation.implementation.content.resource;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

@JsonObject
public class Map {
    @JsonField
    public String uuid;
    @JsonField
    public String updated_at;
}
