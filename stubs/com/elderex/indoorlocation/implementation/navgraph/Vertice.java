// Stand-in for the SDK's navigation-graph vertex: a named map point and its outgoing edges.
package com.elderex.indoorlocation.implementation.navgraph;

import com.elderex.indoorlocation.ElderexPoint;

import java.util.ArrayList;
import java.util.List;

public class Vertice {
    public final String name;
    private final ElderexPoint location;
    final List<Edge> edges = new ArrayList<>();

    public Vertice(String name, ElderexPoint location) {
        this.name = name;
        this.location = location;
    }

    public ElderexPoint location() {
        return location;
    }

    void addEdge(Edge edge) {
        edges.add(edge);
    }
}
