// Stand-in for the SDK's content resource "application" (LoganSquare JSON): its venues.
package com.elderex.indoorlocation.implementation.content.resource;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.List;

@JsonObject
public class Application {
    @JsonField
    public List<Venue> u_venues;
}
