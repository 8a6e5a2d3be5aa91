// Stand-in for the SDK's navigation graph: vertices joined by weighted edges. The first-commit task
// ElderexNavGraphApi3$3 indexes it on a background thread and sets graphFullyReady.
package com.elderex.indoorlocation.implementation.navgraph;

import java.util.HashMap;
import java.util.List;

public class ElderexNavGraphApi3 {
    HashMap<String, Vertice> verticesMap;
    List<Vertice> vertices;
    List<Edge> edges;
    public volatile boolean graphFullyReady;

    public ElderexNavGraphApi3(List<Vertice> vertices, List<Edge> edges) {
        this.vertices = vertices;
        this.edges = edges;
        new Thread(new ElderexNavGraphApi3$3(this)).start();
    }

    Vertice getVerticeByName(String name) {
        return verticesMap.get(name);
    }
}
