// Stand-in for the SDK's public map zone: an id and its tags (e.g. "transition", "outdoor_border_zone").
package com.elderex.indoorlocation;

import java.util.List;

public class ElderexZone {
    private final int id;
    private final List<String> tags;

    public ElderexZone(int id, List<String> tags) {
        this.id = id;
        this.tags = tags;
    }

    public int getId() {
        return id;
    }

    public List<String> getTags() {
        return tags;
    }
}
