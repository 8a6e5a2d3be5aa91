// Stand-in for the SDK's navigation-graph edge between two named vertices; its weight is the distance.
package com.elderex.indoorlocation.implementation.navgraph;

public class Edge {
    public final String from;
    public final String to;
    double weight;
    Vertice targetVertice;

    public Edge(String from, String to) {
        this.from = from;
        this.to = to;
    }
}
