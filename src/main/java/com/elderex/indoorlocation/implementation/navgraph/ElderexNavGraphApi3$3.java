package com.elderex.indoorlocation.implementation.navgraph;

import com.elderex.indoorlocation.obfuscated.GeoMath;

import java.util.HashMap;

/**
 * Builds the name-to-vertex map, then gives each edge a distance weight and attaches it to its
 * source vertex. Afterwards the vertex and edge lists are null and only the map holds the graph.
 */
final class ElderexNavGraphApi3$3 implements Runnable {
    private ElderexNavGraphApi3 navGraph;

    ElderexNavGraphApi3$3(ElderexNavGraphApi3 elderexNavGraphApi3) {
        this.navGraph = elderexNavGraphApi3;
    }

    @Override
    public final void run() {
        this.navGraph.verticesMap = new HashMap();
        for (Vertice vertice : this.navGraph.vertices) {
            this.navGraph.verticesMap.put(vertice.name, vertice);
        }
        for (Edge edge : this.navGraph.edges) {
            Vertice fromVertice = this.navGraph.getVerticeByName(edge.from);
            Vertice toVertice = this.navGraph.getVerticeByName(edge.to);
            edge.weight = GeoMath.distance(fromVertice.location(), toVertice.location());
            edge.targetVertice = this.navGraph.getVerticeByName(edge.to);
            fromVertice.addEdge(edge);
        }
        // The lists are cleared and nulled, so code reading vertices or edges must wait until
        // graphFullyReady is true.
        this.navGraph.vertices.clear();
        this.navGraph.vertices = null;
        this.navGraph.edges.clear();
        this.navGraph.edges = null;
        this.navGraph.graphFullyReady = true;
    }
}
