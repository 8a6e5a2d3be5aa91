// Stand-in for the SDK's content resource "venue" (LoganSquare JSON): id, last change (UTC) and maps.
package com.elderex.indoorlocation.implementation.content.resource;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.List;

@JsonObject
public class Venue {
    @JsonField
    public int id;
    @JsonField
    public String updated_at;
    @JsonField
    public List<Map> u_maps;
}
