// Stand-in for the SDK's navigation graph: vertices joined by weighted edges. Its index task (the
// SDK's own code) indexes it on a background thread and sets graphFullyReady.
package com.elderex.indoorlocation.implementation.navgraph;

import com.elderex.indoorlocation.obfuscated.GeoMath;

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
        new Thread(new IndexTask(this)).start();
    }

    Vertice getVerticeByName(String name) {
        return verticesMap.get(name);
    }

    /**
     * Builds the name-to-vertex map, then gives each edge a distance weight and attaches it to its
     * source vertex. Afterwards the vertex and edge lists are null and only the map holds the graph.
     */
    private static final class IndexTask implements Runnable {
        private ElderexNavGraphApi3 navGraph;

        IndexTask(ElderexNavGraphApi3 elderexNavGraphApi3) {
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
}
