// Stand-in for the SDK's map zone as the map holds it; lists the ids of zones for the position logs.
package com.elderex.indoorlocation.implementation;

import java.util.List;

public class ElderexZone extends com.elderex.indoorlocation.ElderexZone {
    public ElderexZone(int id, List<String> tags) {
        super(id, tags);
    }

    static int[] getListOfIds(List<com.elderex.indoorlocation.ElderexZone> zones) {
        int[] ids = new int[zones.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = zones.get(i).getId();
        }
        return ids;
    }
}
